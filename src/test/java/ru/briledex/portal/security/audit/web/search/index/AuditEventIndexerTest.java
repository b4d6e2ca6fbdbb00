/*
 * Tests the audit event indexer in three roles. It turns an AuditEvent into a search Document with
 * a resolved target name and type. It reindexes a company through the local service's indexable
 * actionable dynamic query. It adds attribute, date range and keyword clauses to a search query.
 * The indexer helper builds a new AuditEventIndexer per call with a mocked AssetEntryLocalService
 * and a FilterBuilders mock, whose date range builder comes from LiferayHost.bean, so the
 * resulting filter can be read back.
 */
package ru.briledex.portal.security.audit.web.search.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.liferay.asset.kernel.service.AssetEntryLocalService;
import com.liferay.portal.kernel.dao.orm.ActionableDynamicQuery;
import com.liferay.portal.kernel.dao.orm.IndexableActionableDynamicQuery;
import com.liferay.portal.kernel.model.ResourcePermission;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.search.BooleanQuery;
import com.liferay.portal.kernel.search.Document;
import com.liferay.portal.kernel.search.SearchContext;
import com.liferay.portal.kernel.search.filter.BooleanFilter;
import com.liferay.portal.kernel.search.generic.BooleanQueryImpl;
import com.liferay.portal.search.filter.DateRangeFilter;
import com.liferay.portal.search.filter.DateRangeFilterBuilder;
import com.liferay.portal.search.filter.FilterBuilders;
import com.liferay.portal.security.audit.storage.model.AuditEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import ru.briledex.portal.security.audit.web.LiferayHost;

class AuditEventIndexerTest {

    private final LiferayHost host = LiferayHost.get();

    @Test
    void documentNamesTheTarget() throws Exception {
        host.user(7L, "Ivan", "", "Petrov");

        // classPK 7 on a User event resolves to the stored user's full name. targetType is the
        // simple class name, and groupId is taken from additionalInfo.
        Document user = document(host.event(1L, "className", User.class.getName(), "classPK", "7",
                "eventType", "LOGIN", "userName", "Ivan Petrov", "additionalInfo", "{\"groupId\":\"42\"}"));

        assertEquals("Ivan Petrov", user.get("targetName"));
        assertEquals("User", user.get("targetType"));
        assertEquals("42", user.get("groupId"));
        assertEquals("1", user.get("auditEventId"));
        assertEquals("LOGIN", user.get("eventType"));
    }

    @Test
    void documentResolvesDeletedUsersPermissionsAndUnknownClasses() throws Exception {
        host.user(7L, "Ivan", "", "Petrov");

        // No user 9 exists, so the name comes from the userName attribute's oldValue. With no
        // groupId in additionalInfo the field is 0.
        Document deletedUser = document(host.event(1L, "className", User.class.getName(), "classPK", "9",
                "additionalInfo", "{\"attributes\":[{\"name\":\"userName\",\"oldValue\":\"Old Name\",\"newValue\":\"\"}]}"));
        // A ResourcePermission event is resolved through its name and primKey attributes to User
        // 7, so the name is Ivan Petrov while the type reads Permission.
        Document permission = document(host.event(2L, "className", ResourcePermission.class.getName(),
                "classPK", "500", "message", "permission changed", "additionalInfo", "{\"attributes\":["
                        + "{\"name\":\"name\",\"newValue\":\"" + User.class.getName() + "\"},"
                        + "{\"name\":\"primKey\",\"newValue\":\"7\"}]}"));
        // An unresolvable class uses its class name for both the target name and the type.
        Document unknown = document(host.event(3L, "className", "com.example.Thing", "classPK", "77"));

        assertEquals("Old Name", deletedUser.get("targetName"));
        assertEquals("0", deletedUser.get("groupId"));
        assertEquals("Ivan Petrov", permission.get("targetName"));
        assertEquals("Permission", permission.get("targetType"));
        assertEquals("com.example.Thing", unknown.get("targetName"));
        assertEquals("com.example.Thing", unknown.get("targetType"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void reindexingACompanyIndexesItsEvents() throws Exception {
        host.event(1L, "className", "com.example.Thing", "classPK", "1");
        host.event(2L, "className", "com.example.Thing", "classPK", "2");
        // The mocked query stores the perform-action method the indexer registers, runs it over
        // every host event when performActions is called, and captures each Document passed to
        // addDocuments.
        IndexableActionableDynamicQuery query = mock(IndexableActionableDynamicQuery.class);
        List<ActionableDynamicQuery.PerformActionMethod<AuditEvent>> method = new ArrayList<>();
        List<Document> indexed = new ArrayList<>();
        doAnswer(i -> method.add(i.getArgument(0))).when(query).setPerformActionMethod(any());
        doAnswer(i -> {
            for (AuditEvent auditEvent : host.events) {
                method.get(0).performAction(auditEvent);
            }
            return null;
        }).when(query).performActions();
        doAnswer(i -> indexed.add(i.getArgument(0))).when(query).addDocuments(any(Document.class));
        when(host.auditEventLocalService.getIndexableActionableDynamicQuery()).thenReturn(query);

        // The company id goes in as a string and must reach setCompanyId as a long.
        indexer().reindex(new String[] {String.valueOf(LiferayHost.COMPANY_ID)});

        verify(query).setCompanyId(LiferayHost.COMPANY_ID);
        // Both events are indexed in host order, so the second document carries auditEventId 2.
        assertEquals(2, indexed.size());
        assertEquals("2", indexed.get(1).get("auditEventId"));
    }

    @Test
    void searchQueryRequiresAttributesDateRangeAndEachKeyword() throws Exception {
        SearchContext context = new SearchContext();
        context.setAttribute("userName", "Ivan Petrov");
        context.setAttribute("eventType", "LOGIN");
        // The range is built from two date strings and their pattern. It is expected on createDate
        // with both bounds exclusive.
        context.setAttribute("dateRange", new AuditTimeRange("01.03.2024T00:00", "05.03.2024T12:00", "dd.MM.yyyy'T'HH:mm"));
        // The leading, trailing and doubled spaces must yield just two keywords, which are
        // lowercased to admin and login.
        context.setKeywords(" Admin  login ");
        BooleanQuery query = new BooleanQueryImpl();
        BooleanFilter filter = new BooleanFilter();

        indexer().postProcessSearchQuery(query, filter, context);

        // The date range lands as the first must clause of the filter, not of the query.
        DateRangeFilter dateRange = (DateRangeFilter) filter.getMustBooleanClauses().get(0).getClause();
        assertEquals("createDate 01.03.2024T00:00 05.03.2024T12:00 dd.MM.yyyy'T'HH:mm false false",
                String.join(" ", dateRange.getFieldName(), dateRange.getFrom(), dateRange.getTo(), dateRange.getFormat(),
                        String.valueOf(dateRange.isIncludeLower()), String.valueOf(dateRange.isIncludeUpper())));

        List<String> clauses = new ArrayList<>();
        query.clauses().forEach(clause -> clauses.add(clause.getBooleanClauseOccur() + " " + clause.getClause()));
        // The four clauses are one for userName, one for eventType and one for each of the two
        // keywords.
        assertEquals(4, clauses.size());
        // userName is matched as an exact term inside a nested boolean query.
        assertTrue(clauses.contains("MUST {booleanClauses=[{SHOULD({className=TermQueryImpl, queryTerm={field=userName, "
                + "value=Ivan Petrov}})}], className=BooleanQueryImpl}"));
        // Other attributes go through the search engine's field query.
        assertTrue(clauses.stream().anyMatch(clause -> clause.matches("MUST .*MatchQuery.* field=eventType.* value=LOGIN.*")));
        // Each keyword must appear as a *keyword* wildcard should clause over exactly these
        // fields, in this order.
        List<String> fields = List.of("auditEventId", "companyId", "userId", "className", "classPK", "message",
                "clientHost", "clientIP", "serverName", "serverPort", "sessionID", "serverIP", "targetName", "groupId",
                "targetType");
        for (String keyword : List.of("admin", "login")) {
            List<String> searched = new ArrayList<>();
            // The keyword clauses are the last two, admin before login, so they are picked by
            // counting from the end.
            Matcher matcher = Pattern.compile("SHOULD\\(\\{className=WildcardQueryImpl, queryTerm=\\{field=(\\w+), value=\\*"
                    + keyword + "\\*}").matcher(clauses.get(clauses.size() - (keyword.equals("admin") ? 2 : 1)));
            while (matcher.find()) {
                searched.add(matcher.group(1));
            }
            assertEquals(fields, searched);
        }
    }

    private Document document(AuditEvent auditEvent) throws Exception {
        return indexer().getDocument(auditEvent);
    }

    private AuditEventIndexer indexer() throws Exception {
        FilterBuilders filterBuilders = mock(FilterBuilders.class);
        // thenAnswer gives each call a new builder over a new empty map, so filters do not share
        // state.
        when(filterBuilders.dateRangeFilterBuilder()).thenAnswer(i -> LiferayHost.bean(DateRangeFilterBuilder.class, new HashMap<>()));
        return host.component(new AuditEventIndexer(), mock(AssetEntryLocalService.class), filterBuilders);
    }
}
