/*
 * Serves the XLSX download of audit events. The filters are read from the request and applied to a
 * DynamicQuery limited to the current company. The results become a localized header row plus one
 * row per event. That table goes to ExportFileService, and the returned temporary file is sent as
 * "audit-<date>.xlsx" and then deleted.
 */
package ru.briledex.portal.security.audit.web.portlet.action;

import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.PortletResponseUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;
import com.liferay.portal.kernel.service.UserLocalService;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.ResourceBundleUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.security.audit.storage.model.AuditEvent;
import com.liferay.portal.security.audit.storage.service.AuditEventLocalService;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.portlet.PortletException;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.apache.commons.lang3.StringUtils;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

import ru.briledex.portal.security.audit.web.constants.AuditPortletKeys;
import ru.briledex.portal.security.audit.web.constants.DBAuditEventTableConstants;
import ru.briledex.portal.security.audit.web.display.AuditDisplayContext;
import ru.briledex.portal.security.audit.web.export.ExportFileService;

@Component(
        immediate = true,
        property = {
                "javax.portlet.name=" + AuditPortletKeys.AUDIT,
                "mvc.command.name=" + AuditPortletKeys.EXPORT_XSLX
        },
        service = MVCResourceCommand.class
)
public class ExportXSLXResourceCommand implements MVCResourceCommand {

    private static final Log LOG = LogFactoryUtil.getLog(ExportXSLXResourceCommand.class);

    @Reference
    private ExportFileService exportFileService;

    @Reference
    private AuditEventLocalService auditEventLocalService;

    @Reference
    private UserLocalService userLocalService;

    @Override
    public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse)
            throws PortletException {
        try {
            // The header row is always present, so data is never empty; export returns null only
            // when the workbook cannot be written.
            List<List<String>> data = getData(resourceRequest);
            File file = exportFileService.export(data);
            // The suffix is Date.toString(), so the name holds the weekday, the time with colons
            // and the zone.
            String fileName = "audit-" + new Date();
            try {
                PortletResponseUtil.sendFile(
                        resourceRequest,
                        resourceResponse,
                        fileName + "." + AuditPortletKeys.XLSX,
                        FileUtil.getBytes(file));
            } finally {
                // The temporary file is deleted whether or not its bytes could be sent.
                FileUtil.delete(file);
            }
        } catch (Exception e) {
            // Any failure, including a date that cannot be parsed or a null file, is logged and
            // passed on to the portal, so the download fails instead of coming back empty.
            LOG.error(e);
            throw new PortletException(e);
        }
        return true;
    }

    // Header first, then events in the order the query returns them; ThemeDisplay supplies the
    // locale for the headings and the context for target names.
    private List<List<String>> getData(ResourceRequest resourceRequest) throws ParseException {
        ThemeDisplay themeDisplay = (ThemeDisplay) resourceRequest.getAttribute(WebKeys.THEME_DISPLAY);
        Locale locale = themeDisplay.getLocale();
        List<List<String>> result = new ArrayList<>();
        addHeader(locale, result);
        List<AuditEvent> auditEvents = getAuditEvents(resourceRequest);
        for (AuditEvent auditEvent : auditEvents) {
            addRow(result, auditEvent, themeDisplay);
        }
        return result;
    }

    // The indices 0 to 7 must line up with the columns in addHeader; a column changed in one
    // method must be changed in the other.
    private void addRow(List<List<String>> result, AuditEvent auditEvent, ThemeDisplay themeDisplay) {
        List<String> list = new ArrayList<>();
        list.add(0, Long.toString(auditEvent.getAuditEventId()));
        list.add(1, auditEvent.getEventType());
        list.add(2, auditEvent.getClassName());
        list.add(3, auditEvent.getClassPK());
        list.add(4, AuditDisplayContext.getTargetName(themeDisplay, auditEvent));
        list.add(5, auditEvent.getUserName());
        // Date.toString() is used here, not DATE_FORMAT, so the export shows the JVM's default
        // date text.
        list.add(6, auditEvent.getCreateDate().toString());
        list.add(7, auditEvent.getMessage());
        result.add(list);
    }

    // The headings come from the resource bundle for the user's locale; ResourceBundle.getString
    // throws MissingResourceException for a missing key, which serveResource turns into a
    // PortletException.
    private void addHeader(Locale locale, List<List<String>> result) {
        List<String> list = new ArrayList<>();
        ResourceBundle bundle = ResourceBundleUtil.getBundle(locale,ExportXSLXResourceCommand.class);
        list.add(0, bundle.getString(DBAuditEventTableConstants.AUDIT_EVENT_ID));
        list.add(1, bundle.getString(DBAuditEventTableConstants.EVENT_TYPE));
        list.add(2, bundle.getString(DBAuditEventTableConstants.CLASS_NAME));
        list.add(3, bundle.getString(DBAuditEventTableConstants.CLASS_PK));
        list.add(4, bundle.getString(AuditPortletKeys.TARGET));
        list.add(5, bundle.getString(DBAuditEventTableConstants.USER_NAME));
        list.add(6, bundle.getString(DBAuditEventTableConstants.CREATE_DATE));
        list.add(7, bundle.getString(DBAuditEventTableConstants.MESSAGE));
        result.add(list);
    }

    private List<AuditEvent> getAuditEvents(ResourceRequest resourceRequest) throws ParseException {
        ThemeDisplay themeDisplay = (ThemeDisplay) resourceRequest.getAttribute(WebKeys.THEME_DISPLAY);
        String eventType = ParamUtil.getString(resourceRequest, DBAuditEventTableConstants.EVENT_TYPE,
                AuditPortletKeys.ALL_TYPES);
        String targetType = ParamUtil.getString(resourceRequest, AuditPortletKeys.TARGET_TYPE,
                AuditPortletKeys.ALL_TYPES);
        // 0 means no author was chosen; the author filter below applies only if fetchUser finds a
        // user for this id.
        long authorUserId = ParamUtil.getLong(resourceRequest, AuditPortletKeys.AUTHOR_USER_ID, 0L);
        String fromDateTime = ParamUtil.getString(resourceRequest, AuditPortletKeys.FROM_DATE_TIME, "");
        String untilDateTime = ParamUtil.getString(resourceRequest, AuditPortletKeys.UNTIL_DATE_TIME, "");
        DynamicQuery dynamicQuery = auditEventLocalService.dynamicQuery();
        // The company restriction is always added first, so the export never spans companies
        // whatever the other filters are.
        dynamicQuery.add(RestrictionsFactoryUtil.eq(DBAuditEventTableConstants.COMPANY_ID,
                themeDisplay.getCompanyId()));
        // A new formatter on each call, in the server's default time zone; a value such as
        // "05.03.2021T14:30" parses, while an empty or blank value skips its bound.
        SimpleDateFormat format = new SimpleDateFormat(AuditPortletKeys.DATE_FORMAT + "'T'HH:mm");
        if (StringUtils.isNotBlank(fromDateTime)) {
            Date fromDate = format.parse(fromDateTime);
            // The lower bound is strict and the upper bound inclusive. An event stamped exactly at
            // the from minute is left out, one exactly at the until minute is kept, and one later
            // within the until minute is left out, because the bound has zero seconds.
            dynamicQuery.add(RestrictionsFactoryUtil.gt(DBAuditEventTableConstants.CREATE_DATE, fromDate));
        }
        if (StringUtils.isNotBlank(untilDateTime)) {
            Date untilDate = format.parse(untilDateTime);
            dynamicQuery.add(RestrictionsFactoryUtil.le(DBAuditEventTableConstants.CREATE_DATE, untilDate));
        }
        if (!targetType.equals(AuditPortletKeys.ALL_TYPES)) {
            // The target type is matched against the event's className column.
            dynamicQuery.add(RestrictionsFactoryUtil.eq(DBAuditEventTableConstants.CLASS_NAME, targetType));
        }
        User user = userLocalService.fetchUser(authorUserId);
        if (Validator.isNotNull(user)) {
            // Authors are matched by the stored userName equalling the user's current full name,
            // not by user id.
            dynamicQuery.add(RestrictionsFactoryUtil.eq(DBAuditEventTableConstants.USER_NAME, user.getFullName()));
        }
        if (!eventType.equals(AuditPortletKeys.ALL_TYPES)) {
            dynamicQuery.add(RestrictionsFactoryUtil.eq(DBAuditEventTableConstants.EVENT_TYPE, eventType));
        }
        // No paging is applied, so every matching event is loaded into memory and exported.
        return auditEventLocalService.dynamicQuery(dynamicQuery);
    }
}
