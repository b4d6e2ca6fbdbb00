/*
 * Column names of the audit event table, used both as DynamicQuery property names and as request
 * parameter and attribute names.
 */
package ru.briledex.portal.security.audit.web.constants;

public interface DBAuditEventTableConstants {
    String AUDIT_AUDITEVENT_TABLE_NAME = "AUDIT_AUDITEVENT";

    String AUDIT_EVENT_ID = "auditEventId";
    String COMPANY_ID = "companyId";
    String USER_ID = "userId";
    String USER_NAME = "userName";
    String CREATE_DATE = "createDate";
    String ATTRIBUTES = "attributes";
    String VIEW_ADDITIONAL_INFO = "view-additional-info";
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
    /**
     * Set by the attributes view only when the event has no client IP, and then filled with the
     * unavailable-server text.
     */
    String INITIATOR_IP = "initiatorIP";
    /**
     * Request attribute for the headers map parsed from additionalInfo; present only when the raw
     * text contains the HashMap marker.
     */
    String ADDITIONAL_INFO_MAP_OBJECT = "additionalInfoMapObject";
    /**
     * SessionErrors key under which the attributes view stores a lookup or parse failure.
     */
    String SERVICE_ERROR_DETAILS = "serviceErrorDetails";
}
