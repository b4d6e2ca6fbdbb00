/*
 * Shared keys for the audit portlet: its portlet id, MVC command names, request parameter and JSON
 * key names, and export settings, read by the control panel app and the portlet commands.
 */
package ru.briledex.portal.security.audit.web.constants;

public interface AuditPortletKeys {
    /**
     * The same id ties together the control panel entry, the Portlet reference and every MVC
     * command registered below.
     */
    String AUDIT = "ru_briledex_audit_AuditPortlet";
    String MODEL_LANGUAGE_PROPERTY_PREFIX = "model.resource.";
    String VIEW_ATTRIBUTES = "/attributes";
    String SEARCH_USER_ACTION = "/search_user_action";
    String EXPORT_XSLX = "/export_xslx";
    /**
     * The export command appends "'T'HH:mm" to this, giving "dd.MM.yyyy'T'HH:mm": day, month,
     * four-digit year, a literal T, then hours and minutes.
     */
    String DATE_FORMAT = "dd.MM.yyyy";
    String EMAIL = "email";
    String NAME = "name";
    String ID = "id";
    String UTF_8 = "UTF-8";
    /**
     * User search stops as soon as this many matching users have been collected.
     */
    int AMOUNT_USERS_LIMIT = 10;
    String USER_FULL_NAME = "userFullName";
    String AUTHOR_USER_ID = "authorUserId";
    String XLSX = "xlsx";
    String SHEET_NAME = "Data";
    String FROM_DATE_TIME = "fromDateTime";
    String TARGET_TYPE = "targetType";
    String TARGET = "target";
    String UNTIL_DATE_TIME = "untilDateTime";
    String EVENT_TYPE = "eventType";
    /**
     * Default for the eventType and targetType parameters; when a filter holds this value, the
     * export adds no restriction for it.
     */
    String ALL_TYPES = "ALL";
    String KEYWORDS_AUTHOR = "keywordsAuthor";
    String LAST_NAME = "lastName";
    String FIRST_NAME = "firstName";
    String MIDDLE_NAME = "middleName";
    String KEYWORDS = "keywords";
    String USER_NAME = "userName";
    String CLASS_NAME = "className";
    String NEW_VALUE = "newValue";
    String OLD_VALUE = "oldValue";
    /**
     * The attributes view matches this as a substring of the raw additionalInfo text before it
     * parses a nested headers map.
     */
    String HASH_MAP = "java.util.HashMap";
    String STACK_TRACE = "StackTrace";
    String HEADERS = "headers";
    String MAP = "map";
    String MAX_WINDOW_ELASTIC_PROPERTY = "index.max_result_window";
    String ADDITIONAL_INDEX_CONFIGURATIONS = "additionalIndexConfigurations";
}
