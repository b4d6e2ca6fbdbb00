/*
 * Renders AuditPortlet through the host with a mocked indexer and configuration. Every
 * SearchContext passed to the indexer is recorded, and the test inspects both the display context
 * left in the request and the recorded searches. The indexer reports 25000 hits while the
 * configuration caps the result window at 5000, which lets the tests see the cap applied.
 */
package ru.briledex.portal.security.audit.web.portlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.module.configuration.ConfigurationProvider;
import com.liferay.portal.kernel.search.Document;
import com.liferay.portal.kernel.search.DocumentImpl;
import com.liferay.portal.kernel.search.HitsImpl;
import com.liferay.portal.kernel.search.SearchContext;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.search.elasticsearch6.configuration.ElasticsearchConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.portlet.MockRenderRequest;
import org.springframework.mock.web.portlet.MockRenderResponse;

import ru.briledex.portal.security.audit.web.LiferayHost;
import ru.briledex.portal.security.audit.web.display.AuditDisplayContext;
import ru.briledex.portal.security.audit.web.search.index.AuditTimeRange;

class AuditPortletTest {

    /**
     * JUnit builds a new test instance per test, so each test gets the host with freshly cleared
     * data.
     */
    private final LiferayHost host = LiferayHost.get();
    /**
     * Every SearchContext handed to searchCount or search, in call order.
     */
    private final List<SearchContext> searches = new ArrayList<>();

    @Test
    void rendersTheListOfFilteredEvents() throws Exception {
        host.user(7L, "Ivan", "", "Petrov");

        // The author is given by id 7; the search is expected to carry that user's full name.
        MockRenderRequest request = render("eventType", "LOGIN", "targetType", User.class.getName(), "authorUserId", "7",
                "fromDateTime", "01.03.2024T00:00", "untilDateTime", "05.03.2024T12:00", "keywords", "admin");

        AuditDisplayContext auditDisplayContext = (AuditDisplayContext) request.getAttribute(AuditDisplayContext.class.getName());
        assertEquals(User.class.getName(), auditDisplayContext.getTargetTypeValue());
        assertEquals("01.03.2024", auditDisplayContext.getStartDateValue());
        assertEquals("12:00", auditDisplayContext.getEndTimeValue());
        // The total is capped at the search engine's index.max_result_window.
        assertEquals(5000, auditDisplayContext.getSearchContainer().getTotal());
        // The one stubbed hit, whose document holds only auditEventId.
        assertEquals("1", auditDisplayContext.getSearchContainer().getResults().get(0).get("auditEventId"));

        // The last recorded search holds the filters the list actually ran with.
        SearchContext searchContext = searches.get(searches.size() - 1);
        assertEquals(LiferayHost.COMPANY_ID, searchContext.getCompanyId());
        // The default order, createDate "asc", is not reversed.
        assertFalse(searchContext.getSorts()[0].isReverse());
        assertEquals("admin", searchContext.getKeywords());
        assertEquals("LOGIN", searchContext.getAttribute("eventType"));
        assertEquals(User.class.getName(), searchContext.getAttribute("className"));
        assertEquals("Ivan Petrov", searchContext.getAttribute("userName"));
        AuditTimeRange dateRange = (AuditTimeRange) searchContext.getAttribute("dateRange");
        assertEquals("01.03.2024T00:00 05.03.2024T12:00", dateRange.getStartDate() + " " + dateRange.getEndDate());
    }

    @Test
    void reversedDatesFlagAnErrorAndFilterNoDates() throws Exception {
        // The from date lies after the until date.
        MockRenderRequest request = render("fromDateTime", "05.03.2024T12:00", "untilDateTime", "01.03.2024T00:00");

        assertTrue(SessionErrors.contains(request, "error-validation-dates"));
        // The first recorded search is checked; it carries neither the date range nor a default
        // event type.
        assertNull(searches.get(0).getAttribute("dateRange"));
        assertNull(searches.get(0).getAttribute("eventType"));
    }

    private MockRenderRequest render(String... parameters) throws Exception {
        Document document = new DocumentImpl();
        document.addKeyword("auditEventId", "1");
        // List.add returns true, so every count reports 25000, well above the configured window of
        // 5000.
        when(host.searchIndexer.searchCount(any())).thenAnswer(i -> searches.add(i.getArgument(0)) ? 25000L : 0L);
        // Returns the same one-document page whatever the query.
        when(host.searchIndexer.search(any())).thenAnswer(i -> {
            searches.add(i.getArgument(0));
            HitsImpl hits = new HitsImpl();
            hits.setDocs(new Document[] {document});
            return hits;
        });
        ElasticsearchConfiguration elasticsearchConfiguration = mock(ElasticsearchConfiguration.class);
        // Sets the 5000 cap that getTotal is expected to report.
        when(elasticsearchConfiguration.additionalIndexConfigurations()).thenReturn("{\"index.max_result_window\": 5000}");
        ConfigurationProvider configurationProvider = mock(ConfigurationProvider.class);
        when(configurationProvider.getSystemConfiguration(ElasticsearchConfiguration.class)).thenReturn(elasticsearchConfiguration);
        // The init parameters of AuditPortlet's component properties.
        AuditPortlet portlet = host.component(new AuditPortlet(), configurationProvider);
        portlet.init(host.portletConfig("template-path", "/", "view-template", "/view.jsp"));
        MockRenderRequest request = host.request(new MockRenderRequest(), parameters);
        MockRenderResponse response = new MockRenderResponse();

        // No mvcRenderCommandName is set, so the portlet builds the list context before MVCPortlet
        // renders.
        portlet.render(request, response);

        // The view template from the init parameters is what gets included.
        assertEquals("/view.jsp", response.getIncludedUrl());
        return request;
    }
}
