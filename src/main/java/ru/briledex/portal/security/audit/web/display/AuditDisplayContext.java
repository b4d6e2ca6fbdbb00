/*
 * Builds the view model for an audit-event listing portlet. The constructor stores the filter and
 * sort inputs, falls back to createDate ascending when either sort value is blank, and runs the
 * index search once through getSearchContainer. The resulting AuditEventSearch is cached, and the
 * URL and dropdown getters read the current sort column and direction back from it. Static helpers
 * turn an event's className and classPK into a readable target name and an edit or view link,
 * trying users, organizations, message-board threads and messages, user groups, and then asset
 * entries. createSearchContext turns the date range, author, event type and target type into
 * search attributes, and the date and time getters split the filter strings into form field
 * values.
 */
package ru.briledex.portal.security.audit.web.display;

import com.liferay.asset.kernel.AssetRendererFactoryRegistryUtil;
import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.model.AssetRenderer;
import com.liferay.asset.kernel.model.AssetRendererFactory;
import com.liferay.asset.kernel.service.AssetEntryLocalServiceUtil;
import com.liferay.frontend.taglib.clay.servlet.taglib.util.DropdownItem;
import com.liferay.frontend.taglib.clay.servlet.taglib.util.DropdownItemList;
import com.liferay.message.boards.model.MBMessage;
import com.liferay.message.boards.model.MBThread;
import com.liferay.message.boards.service.MBMessageLocalServiceUtil;
import com.liferay.message.boards.service.MBThreadLocalServiceUtil;
import com.liferay.petra.string.StringBundler;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.audit.AuditFieldConstants;
import com.liferay.portal.kernel.dao.orm.Criterion;
import com.liferay.portal.kernel.dao.orm.ProjectionFactoryUtil;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.dao.orm.Type;
import com.liferay.portal.kernel.dao.search.SearchContainer;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Contact;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.GroupConstants;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.model.ResourcePermission;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.model.UserGroup;
import com.liferay.portal.kernel.portlet.LiferayPortletRequest;
import com.liferay.portal.kernel.portlet.LiferayPortletResponse;
import com.liferay.portal.kernel.portlet.PortalPreferences;
import com.liferay.portal.kernel.portlet.PortletPreferencesFactoryUtil;
import com.liferay.portal.kernel.portlet.PortletProvider;
import com.liferay.portal.kernel.portlet.PortletProviderUtil;
import com.liferay.portal.kernel.portlet.PortletURLFactoryUtil;
import com.liferay.portal.kernel.portlet.PortletURLUtil;
import com.liferay.portal.kernel.search.Document;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistryUtil;
import com.liferay.portal.kernel.search.SearchContext;
import com.liferay.portal.kernel.search.SearchException;
import com.liferay.portal.kernel.search.Sort;
import com.liferay.portal.kernel.search.SortFactoryUtil;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.OrganizationLocalServiceUtil;
import com.liferay.portal.kernel.service.UserGroupLocalServiceUtil;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.HttpUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.kernel.util.ResourceBundleUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.security.audit.storage.model.AuditEvent;
import com.liferay.portal.security.audit.storage.service.AuditEventLocalServiceUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.portlet.PortletException;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.servlet.http.HttpServletRequest;

import ru.briledex.portal.security.audit.web.portlet.action.ExportXSLXResourceCommand;
import ru.briledex.portal.security.audit.web.search.AuditEventSearch;
import ru.briledex.portal.security.audit.web.search.index.AuditTimeRange;

/**
 * Each instance belongs to one render request, because it holds that request's response, theme
 * display and filter values, and it runs its search as soon as it is constructed.
 */
public class AuditDisplayContext {

    private static final Log LOG = LogFactoryUtil.getLog(AuditDisplayContext.class);

    private static final String USERS_ADMIN_EDIT_ORGANIZATION = "/users_admin/edit_organization";
    private static final String ORGANIZATION_ID_PARAMETER_NAME = "organizationId";
    private static final String USER_GROUP_ID_PARAMETER_NAME = "userGroupId";
    private static final String USER_GROUP_ADMIN_EDIT = "/edit_user_group_assignments.jsp";
    private static final String DEFAULT_DISPLAY_STYLE = "list";
    /**
     * Regex used to check a filter string before it is split at "T", so the split is known to
     * yield a date part and a time part, for example "dd.MM.yyyy" and "09:30".
     */
    private static final String dateFormatPattern = "\\d{2}.\\d{2}.\\d{4}T\\d{2}:\\d{2}";
    public static final String USERS_ADMIN_EDIT_USER = "/users_admin/edit_user";
    public static final String USER_ID_PARAMETER_NAME = "p_u_i_d";

    /**
     * Instance field shared by createSearchContext and getCriterion; its pattern is also passed,
     * via toPattern, to AuditTimeRange so the range is parsed with the same layout.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy'T'HH:mm");

    private final HttpServletRequest _httpServletRequest;
    private final RenderResponse _renderResponse;
    private final RenderRequest _renderRequest;
    /**
     * Looked up once per instance from the indexer registry; getSearchContainer uses it for both
     * the count query and the page query.
     */
    private final Indexer<AuditEvent> _indexer = IndexerRegistryUtil.getIndexer(AuditEvent.class);
    private final ThemeDisplay _themeDisplay;
    private final PortletURL _currentURL;
    private final String _untilDateString;
    private final String _fromDateString;
    private final String _authorUserId;
    private final String _targetType;
    private final String _eventType;
    /**
     * Not final because the constructor replaces both sort fields with createDate ascending when
     * either one is blank.
     */
    private String _orderByCol;
    private String _orderByType;
    /**
     * Set once by the constructor; getSearchContainer returns it when non-null, and getOrderByCol
     * and getOrderByType read the sort state from it.
     */
    private final AuditEventSearch _auditEventSearch;

    /**
     * Holds the link text and URL of an event target for the view; only getTargetHref creates
     * instances here.
     */
    public static class TargetHref {

        private String hrefText;
        private String hrefURL;

        TargetHref(String hrefText, String hrefURL) {
            this.hrefText = hrefText;
            this.hrefURL = hrefURL;
        }

        public String getHrefText() {
            return this.hrefText;
        }

        private void setHrefText(String hrefText) {
            this.hrefText = hrefText;
        }

        public String getHrefURL() {
            return this.hrefURL;
        }

        private void setHrefURL(String hrefURL) {
            this.hrefURL = hrefURL;
        }
    }

    /**
     * Chooses a link for the target by className: the Users Admin edit page for User and Contact,
     * organization edit, find_message for message-board threads and messages, user-group
     * assignments, or an asset's edit URL. A classPK that does not parse is logged and left at 0,
     * and the final fallback then returns blank because it rejects keys of 0 or less.
     */
    public static String getTargetUrl(
            ThemeDisplay themeDisplay, Document document, RenderRequest renderRequest, RenderResponse renderResponse) {
        String classPK = document.get("classPK");
        String className = document.get("className");
        long classPKLongValue = 0;
        try {
            classPKLongValue = Long.parseLong(classPK);
        } catch (NumberFormatException e) {
            LOG.error("Can't parse classPK to long", e);
        }
        // User and Contact targets are both looked up with fetchUser on the same classPK and
        // linked through the user-id parameter.
        if (!(User.class.getName().equals(className) || Contact.class.getName().equals(className))) {
            if (Organization.class.getName().equals(className)) {
                Organization organization = OrganizationLocalServiceUtil.fetchOrganization(classPKLongValue);
                if (Validator.isNotNull(organization)) {
                    // Builds a control-panel link to the Users Admin organization editor with the
                    // raw classPK string as organizationId.
                    return getRowURL(
                            themeDisplay,
                            USERS_ADMIN_EDIT_ORGANIZATION,
                            ORGANIZATION_ID_PARAMETER_NAME,
                            classPK,
                            renderRequest);
                }
            } else if (MBThread.class.getName().equals(className)) {
                MBThread mbThread = MBThreadLocalServiceUtil.fetchMBThread(classPKLongValue);
                if (Validator.isNotNull(mbThread)) {
                    // Threads link to the portal's relative find_message path using the thread's
                    // root message id rather than the thread id.
                    return "/c/message_boards/find_message?messageId=" + mbThread.getRootMessageId();
                }
            } else if (MBMessage.class.getName().equals(className)) {
                MBMessage mbMessage = MBMessageLocalServiceUtil.fetchMBMessage(classPKLongValue);
                if (Validator.isNotNull(mbMessage)) {
                    // Messages link through their root message id as well, so the link resolves to
                    // the start of the thread.
                    return "/c/message_boards/find_message?messageId=" + mbMessage.getRootMessageId();
                }
            } else if (!UserGroup.class.getName().equals(className)) {
                try {
                    AssetEntry assetEntry = AssetEntryLocalServiceUtil.fetchEntry(className, classPKLongValue);
                    if (Validator.isNotNull(assetEntry)) {
                        AssetRenderer<?> assetRenderer = assetEntry.getAssetRenderer();
                        if (Validator.isNotNull(assetRenderer)) {
                            // The edit URL is built from the theme display's servlet request; a
                            // null URL also leads to the fallback.
                            PortletURL urlEdit = assetRenderer.getURLEdit(themeDisplay.getRequest());
                            if (Validator.isNotNull(urlEdit)) {
                                return urlEdit.toString();
                            }
                        }
                    }
                } catch (Exception e) {
                    LOG.error("Can't get assetEntry for auditEvent", e);
                }
            } else {
                // User groups have no render command, so the link uses the user-groups admin
                // portlet id and the assignments JSP as mvcPath.
                UserGroup userGroup = UserGroupLocalServiceUtil.fetchUserGroup(classPKLongValue);
                if (Validator.isNotNull(userGroup)) {
                    return getRowURL(
                            themeDisplay,
                            StringPool.BLANK,
                            USER_GROUP_ID_PARAMETER_NAME,
                            classPK,
                            renderRequest,
                            "com_liferay_user_groups_admin_web_portlet_UserGroupsAdminPortlet",
                            USER_GROUP_ADMIN_EDIT);
                }
            }
        } else {
            User user = UserLocalServiceUtil.fetchUser(classPKLongValue);
            if (Validator.isNotNull(user)) {
                return getRowURL(
                        themeDisplay, USERS_ADMIN_EDIT_USER, USER_ID_PARAMETER_NAME, classPK, renderRequest);
            }
        }
        // Reached when no branch returned, for example when the target no longer exists; the
        // result may be blank.
        return getSearchResultViewURL(renderRequest, renderResponse, className, classPKLongValue,
                themeDisplay.getURLCurrent());
    }

    /**
     * Returns blank when className is blank, classPK is 0 or less, no renderer factory is
     * registered, the renderer gives no view URL, or any exception occurs. Otherwise it appends
     * p_l_back_url with the current URL, so the view page can link back to this listing.
     */
    private static String getSearchResultViewURL(
            RenderRequest renderRequest, RenderResponse renderResponse, String className,
            long classPK, String currentURL) {

        try {
            if (Validator.isNull(className) || classPK <= 0) {
                return StringPool.BLANK;
            }

            AssetRendererFactory<?> assetRendererFactory =
                    AssetRendererFactoryRegistryUtil.getAssetRendererFactoryByClassName(className);

            if (assetRendererFactory == null) {
                return StringPool.BLANK;
            }

            // Failures from the factory here are caught by the outer handler and turn into a blank
            // result.
            AssetRenderer<?> assetRenderer = assetRendererFactory.getAssetRenderer(classPK);

            LiferayPortletRequest liferayPortletRequest = PortalUtil.getLiferayPortletRequest(renderRequest);
            LiferayPortletResponse liferayPortletResponse = PortalUtil.getLiferayPortletResponse(renderResponse);

            String viewURL = assetRenderer.getURLViewInContext(
                    liferayPortletRequest, liferayPortletResponse, currentURL);

            if (!Validator.isNotNull(viewURL)) {
                return StringPool.BLANK;
            }

            return HttpUtil.setParameter(viewURL, "p_l_back_url", currentURL);
        } catch (Exception exception) {

            LOG.error(StringBundler.concat(
                    "Unable to get search result view URL for class ",
                    className, " with primary key ", classPK),
                    exception);

            return StringPool.BLANK;
        }
    }

    /**
     * Reads additionalInfo as JSON shaped like
     * {"attributes":[{"name":...,"newValue":...,"oldValue":...}]} and returns the value of the
     * first attribute whose name matches. newValue is preferred; when it is blank the oldValue is
     * used, so {"name":"userName","newValue":"","oldValue":"x"} yields "x". Returns null when
     * there is no info, no attributes array, no match or invalid JSON.
     */
    private static String getFromAdditionalInfo(AuditEvent auditEvent, String attributeName) {
        try {
            String additionalInfo = auditEvent.getAdditionalInfo();
            if (Validator.isNotNull(additionalInfo)) {
                JSONObject jsonObject = JSONFactoryUtil.createJSONObject(additionalInfo);
                JSONArray attributes = jsonObject.getJSONArray("attributes");
                if (Validator.isNotNull(attributes)) {
                    for (int i = 0; i < attributes.length(); i++) {
                        JSONObject o = attributes.getJSONObject(i);
                        if (Validator.isNotNull(o) && (o.getString("name").equals(attributeName))) {
                            return Validator.isNull(o.getString("newValue")) ? o.getString("oldValue") : o.getString("newValue");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            LOG.error(e);
        }
        return null;
    }

    /**
     * Resolves a display name for the event target, falling back to the localized class name. For
     * ResourcePermission events, the real resource name and id are read from additionalInfo when
     * both are present. This method also fills a blank event message with "eventType | className |
     * classPK", for example "UPDATE | <className> | 42", and that change is made on the passed
     * event object.
     */
    public static String getTargetName(ThemeDisplay themeDisplay, AuditEvent auditEvent) {
        String classPK = auditEvent.getClassPK();
        String className = auditEvent.getClassName();
        long classPKLongValue = 0;
        // The bundle is resolved against the export command's class, so both the listing and the
        // export share the "model.resource." keys used by getLocalizedClassName.
        ResourceBundle resourceBundle = ResourceBundleUtil.getBundle(
                themeDisplay.getLocale(), ExportXSLXResourceCommand.class);

        // Swapping className and classPK here must come before the parse and before the message is
        // built, so that both use the underlying resource rather than ResourcePermission.
        if (Objects.equals(className, ResourcePermission.class.getName())) {
            String resourceName = getFromAdditionalInfo(auditEvent, AuditFieldConstants.RESOURCE_NAME);
            String resourceId = getFromAdditionalInfo(auditEvent, AuditFieldConstants.RESOURCE_ID);
            if (Validator.isNotNull(resourceName) && Validator.isNotNull(resourceId)) {
                className = resourceName;
                classPK = resourceId;
            }
        }
        try {
            classPKLongValue = Long.parseLong(classPK);
        } catch (NumberFormatException e) {
            LOG.error("Can't parse classPK to long", e);
        }
        // Because the message is filled after the substitution, it names the resolved resource
        // class; the ResourcePermission branch below returns this message when no substitution
        // took place.
        if (Validator.isNull(auditEvent.getMessage())) {
            auditEvent.setMessage(String.format("%s | %s | %d",
                    auditEvent.getEventType(), className, classPKLongValue));
        }
        if (Objects.equals(className, User.class.getName())) {
            User user = UserLocalServiceUtil.fetchUser(classPKLongValue);
            if (Validator.isNotNull(user)) {
                return user.getFullName();
            } else {
                // When the user no longer exists, the name recorded in the event's userName
                // attribute is used instead.
                String usernameFromAttributes = getFromAdditionalInfo(auditEvent, "userName");
                if (Validator.isNotNull(usernameFromAttributes)) {
                    return usernameFromAttributes;
                }
            }
        } else if (Objects.equals(className, Organization.class.getName())) {
            Organization organization = OrganizationLocalServiceUtil.fetchOrganization(classPKLongValue);
            if (Validator.isNotNull(organization)) {
                return organization.getName();
            }
        } else if (Objects.equals(className, MBThread.class.getName())) {
            MBThread mbThread = MBThreadLocalServiceUtil.fetchMBThread(classPKLongValue);
            if (Validator.isNotNull(mbThread)) {
                return mbThread.getTitle();
            }
        } else if (Objects.equals(className, Contact.class.getName())) {
            User user = UserLocalServiceUtil.fetchUser(classPKLongValue);
            if (Validator.isNotNull(user)) {
                return user.getFullName();
            }
        } else if (Objects.equals(className, UserGroup.class.getName())) {
            UserGroup userGroup = UserGroupLocalServiceUtil.fetchUserGroup(classPKLongValue);
            if (Validator.isNotNull(userGroup)) {
                return userGroup.getName();
            }
            // A deleted user group falls back to the name attribute recorded in the event.
            String userGroupFromAttributes = getFromAdditionalInfo(auditEvent, "name");
            if (Validator.isNotNull(userGroupFromAttributes)) {
                return userGroupFromAttributes;
            }
        } else if (Objects.equals(className, ResourcePermission.class.getName())) {
            return auditEvent.getMessage();
        } else {
            // Any other class is resolved as an asset, and its title is taken in the current
            // user's locale; a blank title falls through to the class name.
            AssetEntry assetEntry = AssetEntryLocalServiceUtil.fetchEntry(className, classPKLongValue);
            if (Validator.isNotNull(assetEntry)) {
                String title = assetEntry.getTitle(themeDisplay.getLocale());
                if (Validator.isNotNull(title)) {
                    return title;
                }
            }
        }
        // Reached whenever no branch returned a name, including unparsable keys and missing
        // targets.
        return getLocalizedClassName(className, resourceBundle);
    }

    /**
     * Shortcut that targets the Users Admin portlet with no mvcPath.
     */
    public static String getRowURL(
            ThemeDisplay themeDisplay, String mvcRenderCommandName,
            String idParameterName, String id, RenderRequest renderRequest) {
        return getRowURL(themeDisplay, mvcRenderCommandName, idParameterName, id, renderRequest, "com_liferay_users_admin_web_portlet_UsersAdminPortlet", StringPool.BLANK);
    }

    /**
     * Builds a render-phase URL on the control-panel group's default private layout (the true
     * argument selects private layouts). Render command and mvcPath are set only when non-blank,
     * and redirect is set to the request's current URL so the editor can return here. A
     * PortalException while resolving the group or layout yields blank, with a warning when warn
     * logging is on.
     */
    public static String getRowURL(
            ThemeDisplay themeDisplay, String mvcRenderCommandName, String idParameter, String id,
            RenderRequest request, String portletId, String mvcPath) {

        String result = StringPool.BLANK;

        try {
            Group controlPanelGroup = GroupLocalServiceUtil.getGroup(
                    themeDisplay.getCompanyId(), GroupConstants.CONTROL_PANEL);

            long controlPanelPlid = LayoutLocalServiceUtil.getDefaultPlid(
                    controlPanelGroup.getGroupId(),
                    true
            );

            PortletURL editURL = PortletURLFactoryUtil.create(
                    request, portletId, controlPanelPlid, "RENDER_PHASE");

            if (Validator.isNotNull(mvcRenderCommandName)) {
                editURL.setParameter("mvcRenderCommandName", mvcRenderCommandName);
            }
            editURL.setParameter("redirect", PortalUtil.getCurrentURL(request));
            editURL.setParameter(idParameter, id);

            if (Validator.isNotNull(mvcPath)) {
                editURL.setParameter("mvcPath", mvcPath);
            }
            result = editURL.toString();
        } catch (PortalException portalException) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(portalException);
            }

        }
        return result;
    }

    /**
     * Parses value as a localization map and tries the requested locale, then the portal default
     * locale. If neither gives a non-blank entry, the raw value is returned unchanged, so plain
     * non-localized text passes straight through.
     */
    public static String getLocalizedValue(Locale locale, String value) {
        Map<Locale, String> localizationMap = LocalizationUtil.getLocalizationMap(value);
        String localizedValue = localizationMap.get(locale);

        if (Validator.isNull(localizedValue)) {
            localizedValue = localizationMap.get(LocaleUtil.getDefault());
        }

        return Validator.isNull(localizedValue) ? value : localizedValue;
    }

    /**
     * Projects distinct className values across all stored audit events through a database dynamic
     * query, not the search index.
     */
    public static List<String> getDistinctClassNames() {
        return AuditEventLocalServiceUtil.dynamicQuery(
            AuditEventLocalServiceUtil.dynamicQuery().setProjection(
                    ProjectionFactoryUtil.distinct(
                            ProjectionFactoryUtil.property("className"))));
    }

    /**
     * Looks up the key "model.resource." plus the class name, for example
     * "model.resource.com.liferay.portal.kernel.model.User", and returns the class name itself
     * when the bundle lacks it.
     */
    private static String getLocalizedClassName(String className, ResourceBundle resourceBundle) {
        final String resourceClassName = "model.resource." + className;
        return resourceBundle.containsKey(resourceClassName) ? resourceBundle.getString(resourceClassName) : className;
    }



    /**
     * Every field must be assigned before getSearchContainer runs at the end, because it reads
     * them; at that point the cached search is still null, so the search always runs here and any
     * SearchException reaches the caller.
     */
    public AuditDisplayContext(
            final HttpServletRequest servletRequest, final RenderResponse response, final RenderRequest request,
            final String eventType, final String targetType, final ThemeDisplay themeDisplay,
            final String fromDateTime, final String untilDateTime, final String authorUserId,
            final String orderByCol, final String orderByType) throws SearchException {
        this._currentURL = PortletURLUtil.getCurrent(request, response);
        this._httpServletRequest = servletRequest;
        this._themeDisplay = themeDisplay;
        this._renderResponse = response;
        this._renderRequest = request;
        this._targetType = targetType;
        this._eventType = eventType;
        this._fromDateString = fromDateTime;
        this._untilDateString = untilDateTime;
        this._authorUserId = authorUserId;
        this._orderByType = orderByType;
        this._orderByCol = orderByCol;
        // Either blank value resets both, so a column given without a direction still becomes
        // createDate ascending.
        if (Validator.isNull(_orderByCol) || Validator.isNull(_orderByType)) {
            _orderByCol = "createDate";
            _orderByType = "asc";
        }
        _auditEventSearch = getSearchContainer();
    }


    /**
     * Returns a fresh URL on each call, so callers can set parameters without affecting each
     * other. It clones the current URL and adds the sort column and direction as held by the
     * search container; if the container is null or cloning fails, a plain render URL without
     * parameters is returned.
     */
    public PortletURL getPortletURL() {
        PortletURL result = _renderResponse.createRenderURL();
        if (_auditEventSearch != null) {
            try {
                PortletURL portletURL = PortletURLUtil.clone(_currentURL, _renderResponse);
                portletURL.setParameter(SearchContainer.DEFAULT_ORDER_BY_COL_PARAM, getOrderByCol());
                portletURL.setParameter(SearchContainer.DEFAULT_ORDER_BY_TYPE_PARAM, getOrderByType());
                result = portletURL;
            } catch (PortletException portletException) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(portletException);
                }
            }
        }
        return result;
    }

    /**
     * Flips the direction: "asc" becomes "desc", and any other value, including "desc", becomes
     * "asc".
     */
    public String getSortingURL() throws SearchException {
        PortletURL sortingURL = getPortletURL();
        final boolean isAsc = "asc".equals(this.getOrderByType());
        if (isAsc) {
            sortingURL.setParameter(SearchContainer.DEFAULT_ORDER_BY_TYPE_PARAM, "desc");
        } else {
            sortingURL.setParameter(SearchContainer.DEFAULT_ORDER_BY_TYPE_PARAM, "asc");
        }
        return sortingURL.toString();
    }

    /**
     * Sets cur to 1 so a new search starts from the first page.
     */
    public String getSearchActionURL() {
        PortletURL searchActionURL = getPortletURL();
        searchActionURL.setParameter("cur", "1");
        return searchActionURL.toString();
    }

    public String getClearResultURL() {
        PortletURL url = getPortletURL();
        url.setParameter("keywords", StringPool.BLANK);
        return url.toString();
    }

    /**
     * "ALL" is the value createSearchContext treats as no event-type or target-type filter, and
     * the empty values leave the dates and author unset.
     */
    public String getDropFiltersURL() {
        PortletURL url = getPortletURL();
        url.setParameter("eventType", "ALL");
        url.setParameter("targetType", "ALL");
        url.setParameter("fromDateTime", "");
        url.setParameter("untilDateTime", "");
        url.setParameter("authorUserId", "");
        return url.toString();
    }

    public String getDisplayStyle() {
        return DEFAULT_DISPLAY_STYLE;
    }

    /**
     * Two groups: event-type filters first, then sort columns, each labelled from language keys.
     */
    public List<DropdownItem> getFilterDropdownItems() {
        DropdownItemList dropdownItems = new DropdownItemList();
        dropdownItems.addGroup(item -> {
            item.setDropdownItems(getFilterNavigationDropdownItems());
            item.setLabel(LanguageUtil.get(_httpServletRequest, "filter-by-type"));
        });
        dropdownItems.addGroup(item -> {
            item.setDropdownItems(getOrderByDropdownItems());
            item.setLabel(LanguageUtil.get(_httpServletRequest, "order-by"));
        });
        return dropdownItems;
    }

    /**
     * Returns the cached container when present. Otherwise it counts the matches, caps the
     * reported total at the index result window and fetches only the current page. The window
     * comes from index.search.limit (default 10000) and is overridden by index.max_result_window
     * in the additionalIndexConfigurations request attribute. For example, 25000 matches with a
     * window of 10000 reports 10000, so paging stops at the window.
     */
    public AuditEventSearch getSearchContainer() throws SearchException {

        if (_auditEventSearch != null) {
            return _auditEventSearch;
        }

        AuditEventSearch search = new AuditEventSearch(_renderRequest, createUrl(), _orderByCol, _orderByType);

        // The reported total is capped by the index's maximum result window
        int elasticMaxWindow = GetterUtil.getInteger(PropsUtil.get("index.search.limit"), 10000);

        // Invalid JSON here is logged and the window keeps its property-based value.
        final String additionalIndexConfig = String.valueOf(_renderRequest.getAttribute("additionalIndexConfigurations"));

        if (Validator.isNotNull(additionalIndexConfig)) {
            try {
                final JSONObject additionalIndexConfigurations = JSONFactoryUtil.createJSONObject(additionalIndexConfig);
                elasticMaxWindow = additionalIndexConfigurations.getInt("index.max_result_window", elasticMaxWindow);
            } catch (JSONException e) {
                LOG.error(e);
            }
        }

        SearchContext context = createSearchContext(search.getSearchTerms().getKeywords());
        long total = _indexer.searchCount(context);
        if (elasticMaxWindow < total) {
            search.setTotal(elasticMaxWindow);
        } else {
            // This branch runs only when total is at most elasticMaxWindow, an int, so the cast
            // cannot overflow.
            search.setTotal((int) total);
        }

        // A fresh context is built for the page query, with start, end and sorts taken from the
        // container, which has just been given its total.
        context = createSearchContext(search.getSearchTerms().getKeywords());

        context.setStart(search.getStart());
        context.setEnd(search.getEnd());
        context.setSorts(getSorts());

        List<Document> list = Arrays.asList(_indexer.search(context).getDocs());

        search.setResults(list);

        return search;
    }

    /**
     * Link text comes from the indexed targetName field, and the URL from getTargetUrl using this
     * instance's request and response.
     */
    public TargetHref getTargetHref(ThemeDisplay themeDisplay, Document document) {
        return new TargetHref(document.get("targetName"), getTargetUrl(themeDisplay, document, _renderRequest, _renderResponse));
    }

    public String getTargetTypeValue() {
        return _targetType;
    }

    /**
     * Defaults to ten days before now when the from-filter does not match the pattern; otherwise
     * returns the date part before "T".
     */
    public String getStartDateValue() {
        String result = DateTimeFormatter.ofPattern("dd.MM.yyyy").format(LocalDateTime.now().minus(10, ChronoUnit.DAYS));
        if (Validator.isNotNull(_fromDateString) && _fromDateString.matches(dateFormatPattern)) {
            result = _fromDateString.split("T")[0];
        }
        return result;
    }

    /**
     * Defaults to today's date when the until-filter does not match the pattern.
     */
    public String getEndDateValue() {
        String result = DateTimeFormatter.ofPattern("dd.MM.yyyy").format(LocalDateTime.now());
        if (Validator.isNotNull(_untilDateString) && _untilDateString.matches(dateFormatPattern)) {
            result = _untilDateString.split("T")[0];
        }
        return result;
    }

    /**
     * Defaults to the start of the day, so an unset range covers whole days.
     */
    public String getStartTimeValue() {
        String result = "00:00";
        if (Validator.isNotNull(_fromDateString) && _fromDateString.matches(dateFormatPattern)) {
            result = _fromDateString.split("T")[1];
        }
        return result;
    }

    /**
     * Defaults to the last minute of the day, pairing with the start default.
     */
    public String getEndTimeValue() {
        String result = "23:59";
        if (Validator.isNotNull(_untilDateString) && _untilDateString.matches(dateFormatPattern)) {
            result = _untilDateString.split("T")[1];
        }
        return result;
    }


//region Private methods

    private Sort[] getSorts() {
        String orderByCol = _orderByCol;
        String orderByType = _orderByType;

        // Direction "desc" reverses the sort, and any other value sorts ascending. auditEventId,
        // createDate and classPK are sorted as longs; other columns use the "_String_sortable"
        // field, so userName sorts on "userName_String_sortable".
        if (!Validator.isNull(orderByCol) && !Validator.isNull(orderByType)) {
            boolean reverse = false;
            if (orderByType.equals("desc")) {
                reverse = true;
            }
            Sort sort;
            switch(orderByCol) {
                case "auditEventId":
                    sort = SortFactoryUtil.create("auditEventId", Sort.LONG_TYPE, reverse);
                    break;
                case "createDate":
                    sort = SortFactoryUtil.create("createDate", Sort.LONG_TYPE, reverse);
                    break;
                case "classPK":
                    sort = SortFactoryUtil.create("classPK", Sort.LONG_TYPE, reverse);
                    break;
                default:
                    sort = SortFactoryUtil.create(orderByCol + "_String_sortable", reverse);
                    break;
            }
            return new Sort[] { sort };
        }
        // Reached only when a sort field is blank, which the constructor's defaults rule out for
        // instances it builds.
        return SortFactoryUtil.getDefaultSorts();
    }

    /**
     * Offers five sort columns; each entry sets orderByCol and resetCur on a fresh portlet URL.
     */
    private List<DropdownItem> getOrderByDropdownItems() {
        DropdownItemList items = new DropdownItemList();
        List<String > sortingTypes = Arrays.asList("auditEventId", "userName", "eventType",
                "createDate", "classPK");
        for (String type : sortingTypes) {
            items.add(item -> fillItem(item, type));
        }
        return items;
    }

    /**
     * Reads from the container instead of the raw field, so links reflect the container's resolved
     * sort state; the container must already exist.
     */
    private String getOrderByType() {
        return this._auditEventSearch.getOrderByType();
    }

    private String getOrderByCol() {
        return this._auditEventSearch.getOrderByCol();
    }

    /**
     * The entry is marked active when its field is the current sort column.
     */
    private void fillItem(DropdownItem item, String fieldName) {
        item.setHref(getPortletURL(), "orderByCol", fieldName, "resetCur", true);
        item.setLabel(LanguageUtil.get(_httpServletRequest, fieldName));
        item.setActive(Objects.equals(getOrderByCol(), fieldName));
    }

    /**
     * "ALL" comes first and clears the event-type filter; the other entries are event-type values
     * passed unchanged as the eventType parameter.
     */
    private List<DropdownItem> getFilterNavigationDropdownItems() {
        DropdownItemList items = new DropdownItemList();
        List<String> types = Arrays.asList("ALL", "ORGANIZATION_IMPORT_ERROR",
                "USER_IMPORT_ERROR", "SHAREPOINT_IMPORT", "LOGIN_FAILURE",
                "IMPERSONATE",
                "ADD_COMMENT",
                "ADD_RATING",
                "UNASSIGN",
                "LOGOUT",
                "UPDATE",
                "ASSIGN",
                "DELETE",
                "LOGIN",
                "ADD");
        for (String type : types) {
            items.add(item -> fillDropDown(item, type));
        }
        return items;
    }

    /**
     * The entry is active when it equals the current event-type filter, and its link resets
     * paging.
     */
    private void fillDropDown(DropdownItem item, String type) {
        item.setActive(type.equals(_eventType));
        item.setHref(getPortletURL(), "eventType", type, "resetCur", true);
        item.setLabel(LanguageUtil.get(_httpServletRequest, type));
    }

    /**
     * Builds the shared filter context for both count and page queries. Dates are applied only
     * when both strings are non-empty and from is strictly before until; an inverted or equal
     * range adds the error-validation-dates session error and no range. A parse failure is logged
     * at debug level and also adds no range.
     */
    private SearchContext createSearchContext(String keywords) {
        SearchContext context = new SearchContext();
        context.setCompanyId(_themeDisplay.getCompanyId());
        context.setKeywords(keywords);

        if (!_fromDateString.isEmpty() && !_untilDateString.isEmpty()) {
            try {
                Date from = format.parse(_fromDateString);
                Date to = format.parse(_untilDateString);
                if (from.before(to)) {
                    // The raw strings and the pattern are passed, not the parsed dates, so
                    // AuditTimeRange parses them itself.
                    context.setAttribute("dateRange", new AuditTimeRange(_fromDateString, _untilDateString, format.toPattern()));
                } else {
                    SessionErrors.add(_renderRequest, "error-validation-dates");
                }
            } catch (ParseException e) {
                LOG.debug(e);
            }
        }

        // A non-blank author id must be numeric. It is resolved to a user, and the filter matches
        // on that user's full name through the userName attribute, not on the id.
        if (Validator.isNotNull(this._authorUserId)) {
            User user = UserLocalServiceUtil.fetchUser(Long.parseLong(_authorUserId));
            if (Validator.isNotNull(user)) {
                context.setAttribute("userName", user.getFullName());
            }
        }

        // "ALL" means no filter; any other value, including null, is set as an attribute.
        if (!"ALL".equals(_eventType)) {
            context.setAttribute("eventType", _eventType);
        }

        if (!"ALL".equals(_targetType)) {
            context.setAttribute("className", _targetType);
        }

        return context;
    }

    /**
     * Iterator URL for the search container, so paging keeps the filters. eventType is always set;
     * the other filters are copied from the request parameters, not the fields, and only when
     * non-empty.
     */
    private PortletURL createUrl() {
        PortletURL portletURL = _renderResponse.createRenderURL();
        portletURL.setParameter("eventType", _eventType);
        List<String> paramNames = Arrays.asList("untilDateTime", "fromDateTime", "authorUserId", "targetType");
        for (String paramName : paramNames) {
            String paramValue = ParamUtil.getString(_renderRequest, paramName);
            if (!paramValue.isEmpty()) {
                portletURL.setParameter(paramName, paramValue);
            }
        }
        return portletURL;
    }

    /**
     * Stores the current sort column and direction in portal preferences under the portlet id
     * registered for viewing AuditEvent.
     */
    private void setPortletOrderPreferences() {
        PortalPreferences preferences =
                PortletPreferencesFactoryUtil.getPortalPreferences(_renderRequest);

        String portletId = PortletProviderUtil.getPortletId(AuditEvent.class.getName(), PortletProvider.Action.VIEW);

        preferences.setValue(portletId, "audit-events-order-by-col", _orderByCol);
        preferences.setValue(portletId, "audit-events-order-by-type", _orderByType);
    }

    /**
     * Builds a database criterion in which the keyword matches userName, className or message
     * case-insensitively, or equals classPK or the auditEventId cast to text. The event type,
     * dates, target type and author are then ANDed on. The from-date is exclusive (gt) and the
     * until-date inclusive (le).
     */
    @Deprecated
    private Criterion getCriterion(String keywords) {
        String like = "%" + keywords + "%";
        Criterion criterion = RestrictionsFactoryUtil.ilike("userName", like);
        criterion = RestrictionsFactoryUtil.or(criterion, RestrictionsFactoryUtil.eq("classPK", keywords));
        criterion = RestrictionsFactoryUtil.or(criterion, RestrictionsFactoryUtil
                .sqlRestriction("CAST(auditEventId AS TEXT) = ?", keywords, Type.STRING));
        criterion = RestrictionsFactoryUtil.or(criterion, RestrictionsFactoryUtil.ilike("className", like));
        criterion = RestrictionsFactoryUtil.or(criterion, RestrictionsFactoryUtil.ilike("message", like));
        if (!Objects.equals(_eventType, "ALL")) {
            criterion = RestrictionsFactoryUtil.and(criterion, RestrictionsFactoryUtil.eq("eventType", _eventType));
        }
        try {
            Date fromDate = null;
            if (!this._fromDateString.isEmpty()) {
                fromDate = format.parse(this._fromDateString);
                criterion = RestrictionsFactoryUtil.and(criterion, RestrictionsFactoryUtil.gt("createDate", fromDate));
            }
            if (!this._untilDateString.isEmpty()) {
                Date untilDate = format.parse(this._untilDateString);
                criterion = RestrictionsFactoryUtil.and(criterion, RestrictionsFactoryUtil.le("createDate", untilDate));
                // An inverted range adds the session error, but both date restrictions stay
                // applied, so such a query matches nothing.
                if (fromDate != null && untilDate.before(fromDate)) {
                    SessionErrors.add(_renderRequest, "error-validation-dates");
                }
            }
        } catch (ParseException e) {
            LOG.error("Can't parse date for range", e);
        }
        if (!_targetType.equals("ALL")) {
            criterion = RestrictionsFactoryUtil.and(criterion, RestrictionsFactoryUtil.eq("className", _targetType));
        }
        if (Validator.isNotNull(_authorUserId)) {
            User user = UserLocalServiceUtil.fetchUser(Long.parseLong(_authorUserId));
            if (Validator.isNotNull(user)) {
                criterion = RestrictionsFactoryUtil.and(criterion, RestrictionsFactoryUtil.eq("userName", user.getFullName()));
            }
        }
        return criterion;
    }
//endregion
}
