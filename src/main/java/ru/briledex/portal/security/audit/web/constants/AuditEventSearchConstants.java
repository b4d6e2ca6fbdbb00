/*
 * Names of audit event fields used for searching, kept as shared string constants so every caller
 * spells a field the same way.
 */
package ru.briledex.portal.security.audit.web.constants;

public interface AuditEventSearchConstants {
    String AUDIT_EVENT_ID = "auditEventId";
    String COMPANY_ID = "companyId";
    String USER_ID = "userId";
    String USER_NAME = "userName";
    String CREATE_DATE = "createDate";
    String EVENT_TYPE = "eventType";
    String CLASS_NAME = "className";
    String CLASS_PK = "classPK";
    String MESSAGE = "message";
    String CLIENT_HOST = "clientHost";
    String CLIENT_IP = "clientIP";
    String SERVER_NAME = "serverName";
    String SERVER_PORT = "serverPort";
    String SESSION_ID = "sessionID";
    String ADDITIONAL_INFO = "additionalInfo";
    String SERVER_IP = "serverIP";
    String GROUP_ID = "groupId";
    String TARGET_NAME = "targetName";
    String TARGET_TYPE = "targetType";
    String DATE_RANGE = "dateRange";

    /**
     * Groups the single fields matched as text, including numeric ones such as COMPANY_ID and
     * SERVER_PORT; CREATE_DATE, ADDITIONAL_INFO and DATE_RANGE are left out.
     */
    String[] ALL_TEXT_FIELDS = {
            AUDIT_EVENT_ID, COMPANY_ID, USER_ID, USER_NAME, EVENT_TYPE, CLASS_NAME, CLASS_PK, MESSAGE,
            CLIENT_HOST, CLIENT_IP, SERVER_NAME, SERVER_PORT, SESSION_ID, SERVER_IP, TARGET_NAME, GROUP_ID, TARGET_TYPE
    };
}
