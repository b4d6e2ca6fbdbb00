package com.liferay.portal.security.audit.storage.model;

import com.liferay.portal.kernel.model.PersistedModel;

/**
 * Stand-in for the audit event model of the customized Liferay 7.2 portal this module was written
 * for: Liferay 7.2's AuditEvent plus the server IP that its audit storage records. Placed before
 * release.portal.api on the compile and test classpaths so that it replaces Liferay's interface.
 */
public interface AuditEvent extends AuditEventModel, PersistedModel {

    String getServerIP();
}
