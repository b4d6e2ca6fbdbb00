/*
 * Turns stored audit events into search documents and shapes queries over them. doGetDocument
 * copies the event's fields and adds a groupId, a readable targetName and a localized targetType,
 * all derived from the event's class name, class PK and the JSON in additionalInfo. The three
 * doReindex variants feed those documents to the index for one event or for every event of each
 * company. postProcessSearchQuery turns each search context attribute into a required filter or
 * term clause. It then adds keyword wildcard clauses only over text fields those attributes did
 * not already constrain.
 */
package ru.briledex.portal.security.audit.web.search.index;

import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.service.AssetEntryLocalService;
import com.liferay.message.boards.model.MBThread;
import com.liferay.message.boards.service.MBThreadLocalService;
import com.liferay.portal.kernel.audit.AuditFieldConstants;
import com.liferay.portal.kernel.dao.orm.IndexableActionableDynamicQuery;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Contact;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.model.ResourcePermission;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.model.UserGroup;
import com.liferay.portal.kernel.search.BaseIndexer;
import com.liferay.portal.kernel.search.BooleanClauseOccur;
import com.liferay.portal.kernel.search.BooleanQuery;
import com.liferay.portal.kernel.search.Document;
import com.liferay.portal.kernel.search.IndexWriterHelper;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.ParseException;
import com.liferay.portal.kernel.search.SearchContext;
import com.liferay.portal.kernel.search.Summary;
import com.liferay.portal.kernel.search.filter.BooleanFilter;
import com.liferay.portal.kernel.search.generic.BooleanQueryImpl;
import com.liferay.portal.kernel.search.generic.WildcardQueryImpl;
import com.liferay.portal.kernel.service.OrganizationLocalService;
import com.liferay.portal.kernel.service.ResourcePermissionLocalService;
import com.liferay.portal.kernel.service.UserGroupLocalService;
import com.liferay.portal.kernel.service.UserLocalService;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.ResourceBundleUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.search.filter.DateRangeFilterBuilder;
import com.liferay.portal.search.filter.FilterBuilders;
import com.liferay.portal.security.audit.storage.model.AuditEvent;
import com.liferay.portal.security.audit.storage.service.AuditEventLocalService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

import ru.briledex.portal.security.audit.web.constants.AuditEventSearchConstants;

/**
 * Additional indexing is used for:
 * 1) better representation of liferay model class and id by human readable targetName and targetType
 * 2) building summary
 * 3) adding targetName and targetType to the indexed document.
 *
 */
@Component(
        immediate = true,
        property = "indexer.class.name=com.liferay.portal.security.audit.storage.model.AuditEvent",
        service = Indexer.class
)
public class AuditEventIndexer extends BaseIndexer<AuditEvent> {
    private static final Log LOG = LogFactoryUtil.getLog(AuditEventIndexer.class);
    /**
     * Loaded once for the default locale when the class loads, so targetType and the fallback
     * targetName are stored in that language whatever the searcher's locale.
     */
    private static final ResourceBundle RESOURCE_BUNDLE =
            ResourceBundleUtil.getBundle(LocaleUtil.getDefault(), AuditEventIndexer.class);

    @Reference
    private UserLocalService userLocalService;
    @Reference
    private IndexWriterHelper indexWriterHelper;
    /**
     * Used by doReindex to load a single event by its id.
     */
    @Reference
    private AuditEventLocalService auditEventLocalService;
    @Reference
    private ResourcePermissionLocalService resourcePermissionLocalService;
    /**
     * The organization, message-board thread, user group and asset services below serve
     * getTargetName's entity lookups.
     */
    @Reference
    private OrganizationLocalService organizationLocalService;
    @Reference
    private MBThreadLocalService mbThreadLocalService;
    @Reference
    private UserGroupLocalService userGroupLocalService;
    @Reference
    private AssetEntryLocalService assetEntryLocalService;
    /**
     * Supplies the builder for the createDate range filter in postProcessSearchQuery.
     */
    @Reference
    private FilterBuilders filterBuilders;

    @Override
    protected void doDelete(final AuditEvent auditEvent) throws Exception {
        // Removes the document keyed by the event's primary key within its company.
        deleteDocument(auditEvent.getCompanyId(), auditEvent.getAuditEventId());
    }

    @Override
    protected Document doGetDocument(final AuditEvent evt) {
        LOG.debug("INDEXING | create document for auditEvent id=" + evt.getAuditEventId());

        // The base document carries the standard model fields; the lines below add the
        // audit-specific ones.
        final Document doc = getBaseModelDocument(getClassName(), evt);

        // These lookups may call several local services and parse the additionalInfo JSON for
        // every indexed event; groupId falls back to 0 when the JSON has none.
        final long groupId = getGroupId(evt);
        final String targetName = getTargetName(evt);
        final String targetType = getTargetType(evt);

        doc.addNumber("groupId", groupId);
        doc.addNumber("auditEventId", evt.getAuditEventId());
        doc.addText("targetName", targetName);
        doc.addNumber("userId", evt.getUserId());
        doc.addNumber("serverPort", evt.getServerPort());
        doc.addText("className", evt.getClassName());
        doc.addText("message", evt.getMessage());
        doc.addText("clientHost", evt.getClientHost());
        doc.addText("clientIP", evt.getClientIP());
        doc.addText("serverName", evt.getServerName());
        doc.addText("sessionID", evt.getSessionID());
        doc.addText("additionalInfo", evt.getAdditionalInfo());
        doc.addText("serverIP", evt.getServerIP());
        doc.addDate("createDate", evt.getCreateDate());
        doc.addText("targetType", targetType);
        doc.addNumber("classPK", evt.getClassPK());

        // Sortable
        doc.addTextSortable("userName", evt.getUserName());
        // Together with userName above, these back the userName and eventType columns that
        // AuditEventSearch lets users order by.
        doc.addTextSortable("eventType", evt.getEventType());

        return doc;
    }

    @Override
    protected Summary doGetSummary(final Document document, final Locale locale, final String snippet,
                                   final PortletRequest portletRequest, final PortletResponse portletResponse)
            throws Exception {
        final Summary summary = createSummary(document);

        // Caps the summary content at 200 characters.
        summary.setMaxContentLength(200);

        return summary;
    }

    @Override
    protected void doReindex(final String className, final long classPK) throws Exception {
        // className is not consulted because this indexer handles only AuditEvent; getAuditEvent
        // throws when no event has this id, so reindexing a missing event fails instead of being
        // skipped.
        final AuditEvent auditEvent = auditEventLocalService.getAuditEvent(classPK);

        doReindex(auditEvent);
    }

    @Override
    protected void doReindex(final String[] ids) throws Exception {
        // Each id is read as a company id, and one actionable query per company walks all of that
        // company's audit events.
        for (final String idString : ids) {
            final IndexableActionableDynamicQuery query = auditEventLocalService.getIndexableActionableDynamicQuery();

            query.setCompanyId(GetterUtil.getLong(idString));
            query.setPerformActionMethod(
                    (final AuditEvent auditEvent) -> {
                        try {
                            query.addDocuments(getDocument(auditEvent));
                        } catch (PortalException pe) {
                            if (LOG.isWarnEnabled()) {
                                LOG.warn("Unable to index auditEvent " + auditEvent.getAuditEventId(), pe);
                            }
                        }
                    });
            // Sends the collected documents to the same search engine this indexer writes to.
            query.setSearchEngineId(getSearchEngineId());

            query.performActions();
        }
    }

    @Override
    protected void doReindex(final AuditEvent auditEvent) throws Exception {
        // Replaces any existing document for this event; isCommitImmediately decides whether the
        // write is committed at once.
        indexWriterHelper.updateDocument(getSearchEngineId(), auditEvent.getCompanyId(), getDocument(auditEvent),
                isCommitImmediately());
    }

    @Override
    public void postProcessSearchQuery(final BooleanQuery query, final BooleanFilter filter, final SearchContext ctx)
            throws Exception {
        // Every attribute name handled below is recorded here, so the keyword pass does not also
        // run free-text matching on a field the form already constrained.
        final List<String> excludedKeys = new ArrayList<>();

        for (final String name : ctx.getAttributes().keySet()) {
            //if date range was filled on search form
            if (name.equals("dateRange")) {
                // The form must store an AuditTimeRange under dateRange; any other type there
                // throws ClassCastException. Both bounds are exclusive, so for a range from 10:00
                // to 12:00 an event created exactly at 10:00 is left out.
                final AuditTimeRange range = (AuditTimeRange) ctx.getAttribute(name);
                final DateRangeFilterBuilder dateRangeFilterBuilder = filterBuilders.dateRangeFilterBuilder();

                dateRangeFilterBuilder.setFieldName("createDate");
                dateRangeFilterBuilder.setFrom(range.getStartDate());
                dateRangeFilterBuilder.setFormat(range.getPattern());
                dateRangeFilterBuilder.setTo(range.getEndDate());
                dateRangeFilterBuilder.setIncludeLower(false);
                dateRangeFilterBuilder.setIncludeUpper(false);

                // Added to the filter rather than the query, so it narrows results without
                // affecting relevance scoring.
                filter.add(dateRangeFilterBuilder.build(), BooleanClauseOccur.MUST);
            } else {
                // exact term for userName, plain term for other attributes
                final BooleanQueryImpl attributeQuery = new BooleanQueryImpl();
                // Example: userName=jdoe adds an exact term that must match the whole value, while
                // eventType=LOGIN adds an ordinary term. Values become strings by concatenation,
                // so a null attribute is searched as the text null.
                if ("userName".equals(name)) {
                    attributeQuery.addExactTerm(name, ctx.getAttribute(name) + "");
                } else {
                    attributeQuery.addTerm(name, ctx.getAttribute(name) + "");
                }
                // Each attribute clause is MUST, so every attribute must match at once.
                query.add(attributeQuery, BooleanClauseOccur.MUST);
            }

            excludedKeys.add(name);
        }

        // Called last, so excludedKeys already holds every attribute name.
        addKeyWordsWildCardQueries(query, ctx, excludedKeys);
    }

    /**
     * adds a wildcard query per keyword over the text fields not already used as search attributes
     */
    private void addKeyWordsWildCardQueries(final BooleanQuery query, final SearchContext ctx,
                                            final List<String> excludedKeys) throws ParseException {
        // excluded keys are fields that were used as search attributes, so add to query only if something left
        final String keywords = ctx.getKeywords();
        if (Validator.isNotNull(keywords)) {
            // Splitting on single spaces turns runs of spaces into empty entries, which the check
            // below skips.
            final String[] preparedKeywords = keywords.trim().toLowerCase().split(" ");

            for (final String keyword : preparedKeywords) {
                if (!keyword.isEmpty()) {
                    // Example: keywords "Login Admin" give two clauses, *login* and *admin*; both
                    // must match, but each may match in any text field not excluded.
                    final BooleanQueryImpl keywordQuery = new BooleanQueryImpl();

                    for (final String field : AuditEventSearchConstants.ALL_TEXT_FIELDS) {
                        if (!excludedKeys.contains(field)) {
                            keywordQuery.add(new WildcardQueryImpl(field, "*" + keyword + "*"),
                                    BooleanClauseOccur.SHOULD);
                        }
                    }
                    query.add(keywordQuery, BooleanClauseOccur.MUST);
                }
            }
        }
    }

    @Override
    public String getClassName() {
        return AuditEvent.class.getName();
    }

    /**
     * get targetType to display
     *
     * @param evt from which targetType will be returned
     * @return target type string to display
     */
    private String getTargetType(final AuditEvent evt) {
        // Example: class name com.liferay.portal.kernel.model.User looks up the key
        // model.resource.com.liferay.portal.kernel.model.User; without that key the raw class name
        // is indexed.
        final String resourceClassName = "model.resource." + evt.getClassName();
        if (RESOURCE_BUNDLE.containsKey(resourceClassName)) {
            return RESOURCE_BUNDLE.getString(resourceClassName);
        }

        return evt.getClassName();
    }

    /**
     * display target(Model classPK) name according to corresponding entity human readable name if possible by
     * className and classPK
     *
     * @param evt based on which targetName will be resolved
     * @return target name
     */
    private String getTargetName(final AuditEvent evt) {
        // Resolves a readable name in steps: swap in the real resource for ResourcePermission
        // events, parse the PK, try an entity-specific lookup, then fall back to the localized
        // class name and finally the raw one.
        String className = evt.getClassName();
        String classPkString = evt.getClassPK();
        //for resource permission take classPK from additionalInfo
        if (ResourcePermission.class.getName().equals(className)) {
            final String resourceName = getFromAdditionalInfo(evt, AuditFieldConstants.RESOURCE_NAME);
            final String resourceId = getFromAdditionalInfo(evt, AuditFieldConstants.RESOURCE_ID);
            //if resourceName and resourceId is not empty use them
            if (Validator.isNotNull(resourceName) && Validator.isNotNull(resourceId)) {
                // Both values must be present; otherwise the event keeps the ResourcePermission
                // class name and PK.
                className = resourceName;
                classPkString = resourceId;
            }
        }

        // An unparsable PK is logged and left at 0, and the lookups below then run with 0.
        long classPK = 0;
        try {
            classPK = Long.parseLong(classPkString);
        } catch (final NumberFormatException e) {
            LOG.error("Can't parse classPK=" + classPkString + " to long");
        }

        //try to display a human readable name by classPK
        if (User.class.getName().equals(className)) {
            final User user = userLocalService.fetchUser(classPK);
            //if user not found by classPK, then try to find additional info attributes
            if (Validator.isNotNull(user)) {
                return user.getFullName();
            } else {
                // A deleted user is shown by the userName stored in the event, if it has one.
                final String userNameFromAttributes = getFromAdditionalInfo(evt, "userName");
                if (Validator.isNotNull(userNameFromAttributes)) {
                    return userNameFromAttributes;
                }
            }
        } else if (Organization.class.getName().equals(className)) {
            final Organization organization = organizationLocalService.fetchOrganization(classPK);
            if (Validator.isNotNull(organization)) {
                return organization.getName();
            }
        } else if (MBThread.class.getName().equals(className)) {
            final MBThread mbThread = mbThreadLocalService.fetchMBThread(classPK);
            if (Validator.isNotNull(mbThread)) {
                return mbThread.getTitle();
            }
        } else if (Contact.class.getName().equals(className)) {
            // A Contact event is looked up as a user with the same PK, not as a contact record.
            final User user = userLocalService.fetchUser(classPK);
            if (Validator.isNotNull(user)) {
                return user.getFullName();
            }
        } else if (UserGroup.class.getName().equals(className)) {
            final UserGroup userGroup = userGroupLocalService.fetchUserGroup(classPK);
            if (Validator.isNotNull(userGroup)) {
                return userGroup.getName();
            } else {
                // A deleted user group falls back to the name attribute stored in additionalInfo.
                final String userGroupFromAttributes = getFromAdditionalInfo(evt, "name");
                if (Validator.isNotNull(userGroupFromAttributes)) {
                    return userGroupFromAttributes;
                }
            }
        } else {   //now trying with assets or resource permissions
            // Reached when className is still ResourcePermission, because additionalInfo lacked a
            // resource name or id; the event message then serves as the name.
            if (ResourcePermission.class.getName().equals(className)) {
                return evt.getMessage();
            } else {
                // Any other class is tried as an asset, taking the title in the default locale to
                // match the bundle's locale.
                final AssetEntry assetEntry = assetEntryLocalService.fetchEntry(className, classPK);
                if (Validator.isNotNull(assetEntry)) {
                    final String title = assetEntry.getTitle(LocaleUtil.getDefault());
                    if (Validator.isNotNull(title)) {
                        return title;
                    }
                }
            }
        }
        // if human readable name not found render back to simple class name
        final String resourceClassName = "model.resource." + className;
        // Same lookup as getTargetType, used when no entity or stored name was found.
        if (RESOURCE_BUNDLE.containsKey(resourceClassName)) {
            return RESOURCE_BUNDLE.getString(resourceClassName);
        }

        return className;
    }

    /**
     * get the attribute value from additional info.
     *
     * @return attribute value. Returns empty string if can't find value
     */
    private String getFromAdditionalInfo(final AuditEvent auditEvent, final String attributeName) {
        // Expects additionalInfo to be a JSON object with an attributes array whose entries have
        // name, newValue and oldValue. The first entry whose name matches wins, and its newValue
        // is used unless null or empty, so the old value of a deleted entity can still be found.
        String attributeValue = "";
        try {
            final String additionalInfo = auditEvent.getAdditionalInfo();
            if (Validator.isNotNull(additionalInfo)) {
                final JSONArray attributes = JSONFactoryUtil.createJSONObject(additionalInfo).getJSONArray("attributes");
                if (Validator.isNotNull(attributes)) {
                    for (int i = 0; i < attributes.length(); i++) {
                        final JSONObject object = attributes.getJSONObject(i);
                        // Example: asking for userName in [{name:userName, oldValue:jdoe,
                        // newValue:""}] returns jdoe.
                        if (!Validator.isNull(object) && object.getString("name").equals(attributeName)) {
                            attributeValue = Validator.isNull(object.getString("newValue")) ?
                                    object.getString("oldValue") : object.getString("newValue");
                            break;
                        }
                    }
                }
            }
        } catch (final JSONException e) {
            // Malformed JSON is logged and yields the empty string, which callers treat as not
            // found.
            LOG.error(e);
        }

        return attributeValue;
    }

    /**
     * get the group id from additional info.
     *
     * @return groupId. Returns 0 if can't find value
     */
    private long getGroupId(final AuditEvent auditEvent) {
        long groupId = 0;
        try {
            // groupId is read as a string from the top-level object; a missing key gives a value
            // that fails parsing, which leaves 0.
            groupId = Long.parseLong(
                    JSONFactoryUtil.createJSONObject(auditEvent.getAdditionalInfo()).getString("groupId"));
        } catch (final JSONException | NumberFormatException e) {
            //not log as error because not all events related to group
            LOG.debug(String.format("auditEvent id=%d has no groupId property. 0L will be used.", auditEvent.getAuditEventId()));
        }
        return groupId;
    }
}
