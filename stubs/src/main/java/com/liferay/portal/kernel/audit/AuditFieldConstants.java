package com.liferay.portal.kernel.audit;

/**
 * Stand-in for the class of the customized Liferay 7.2 portal this module was written for; no
 * served artifact has it. It names the entries of an audit event's additionalInfo "attributes"
 * array that carry, for a ResourcePermission event, the permission's resource name and resource
 * primary key: the audit attributes are named after the model properties "name" and "primKey".
 */
public interface AuditFieldConstants {
    String RESOURCE_NAME = "name";
    String RESOURCE_ID = "primKey";
}
