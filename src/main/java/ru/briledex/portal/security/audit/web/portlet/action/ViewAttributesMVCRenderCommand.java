/*
 * Renders the detail page for one audit event. It sets a back link and loads the event by id, then
 * puts its message, IPs, server name and parsed additionalInfo JSON into request attributes. A
 * headers map and an HTML stack trace are added when the raw text mentions them. Any
 * PortalException is stored in SessionErrors, and view_attributes.jsp is rendered either way.
 */
package ru.briledex.portal.security.audit.web.portlet.action;

import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCRenderCommand;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.theme.PortletDisplay;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.ResourceBundleUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.security.audit.storage.model.AuditEvent;
import com.liferay.portal.security.audit.storage.service.AuditEventLocalService;

import java.util.ResourceBundle;

import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

import ru.briledex.portal.security.audit.web.constants.AuditPortletKeys;
import ru.briledex.portal.security.audit.web.constants.DBAuditEventTableConstants;

@Component(
        immediate = true,
        property = {
                "javax.portlet.name=" + AuditPortletKeys.AUDIT,
                "mvc.command.name=" + AuditPortletKeys.VIEW_ATTRIBUTES
        },
        service = MVCRenderCommand.class
)
public class ViewAttributesMVCRenderCommand implements MVCRenderCommand {

    // Resolved once, with the default locale, so the placeholder texts do not follow the current
    // user's locale.
    private final ResourceBundle resourceBundle = ResourceBundleUtil.getBundle(LocaleUtil.getDefault(),
            ViewAttributesMVCRenderCommand.class);

    @Reference
    private AuditEventLocalService auditEventLocalService;

    @Override
    public String render(RenderRequest renderRequest, RenderResponse renderResponse) throws PortletException {

        ThemeDisplay themeDisplay = (ThemeDisplay) renderRequest.getAttribute(WebKeys.THEME_DISPLAY);
        // Defaults to 0 when missing; getAuditEvent then throws a PortalException, handled by the
        // catch.
        long auditEventId = ParamUtil.getLong(renderRequest, DBAuditEventTableConstants.AUDIT_EVENT_ID, 0l);
        String unavailableIP = LanguageUtil.get(resourceBundle, "ip-address-not-available");
        String unavailableServerURL = LanguageUtil.get(resourceBundle, "server-url-not-available");


        try {
            PortletDisplay portletDisplay = themeDisplay.getPortletDisplay();
            // The back icon links to the redirect parameter as given, which may be null.
            String redirect = renderRequest.getParameter(WebKeys.REDIRECT);
            portletDisplay.setShowBackIcon(true);
            portletDisplay.setURLBack(redirect);

            AuditEvent auditEvent = auditEventLocalService.getAuditEvent(auditEventId);
            renderRequest.setAttribute(DBAuditEventTableConstants.MESSAGE, auditEvent.getMessage());

            JSONObject additionalInfoJson = null;
            String additionalInfo = GetterUtil.getString(auditEvent.getAdditionalInfo());

            // A blank additionalInfo becomes an empty object, so the page gets a JSON object to
            // read. Malformed text throws JSONException, a PortalException, which ends in the
            // catch.
            if (Validator.isNull(additionalInfo)) {
                additionalInfoJson = JSONFactoryUtil.createJSONObject();
            } else {
                additionalInfoJson = JSONFactoryUtil.createJSONObject(additionalInfo);
            }

            if (Validator.isNotNull(auditEvent.getClientIP())) {
                renderRequest.setAttribute(DBAuditEventTableConstants.CLIENT_IP, auditEvent.getClientIP());
            } else {
                // When the client IP is missing, both the client IP and INITIATOR_IP get
                // placeholders; INITIATOR_IP gets the server-url text.
                renderRequest.setAttribute(DBAuditEventTableConstants.CLIENT_IP, unavailableIP);
                renderRequest.setAttribute(DBAuditEventTableConstants.INITIATOR_IP, unavailableServerURL);
            }

            if (Validator.isNotNull(auditEvent.getServerIP())) {
                renderRequest.setAttribute(DBAuditEventTableConstants.SERVER_IP, auditEvent.getServerIP());
            } else {
                renderRequest.setAttribute(DBAuditEventTableConstants.SERVER_IP, unavailableIP);
            }

            if (Validator.isNotNull(auditEvent.getServerName())) {
                renderRequest.setAttribute(DBAuditEventTableConstants.SERVER_NAME, auditEvent.getServerName());
            } else {
                renderRequest.setAttribute(DBAuditEventTableConstants.SERVER_NAME, unavailableServerURL);
            }

            // additionalInfo here is the raw text, blank when the event has none. The checks match
            // substrings anywhere, not JSON keys.
            if (additionalInfo.contains(AuditPortletKeys.HASH_MAP)) {
                // The headers value is itself JSON text, so it is parsed a second time before its
                // map object is taken.
                String headersString = additionalInfoJson.getString(AuditPortletKeys.HEADERS);
                JSONObject headersObject = JSONFactoryUtil.createJSONObject(headersString);
                JSONObject additionalInfoMapObject = headersObject.getJSONObject(AuditPortletKeys.MAP);
                renderRequest.setAttribute(DBAuditEventTableConstants.ADDITIONAL_INFO_MAP_OBJECT,
                        additionalInfoMapObject);
            }

            if (additionalInfo.contains(AuditPortletKeys.STACK_TRACE)) {
                String stackTraceString = additionalInfoJson.getString(AuditPortletKeys.STACK_TRACE);
                // Splits on newline characters and ends each line with <br>, so "a\nb" becomes
                // "a<br>b<br>".
                String[] stackTraceLines = stackTraceString.split("\\n");
                StringBuilder formattedStackTrace = new StringBuilder();

                for (String line : stackTraceLines) {
                    formattedStackTrace.append(line).append("<br>");
                }
                renderRequest.setAttribute(AuditPortletKeys.STACK_TRACE, formattedStackTrace.toString());
            }
            // Set on every successful load, whether or not the headers map or stack trace was
            // found.
            renderRequest.setAttribute(DBAuditEventTableConstants.ADDITIONAL_INFO, additionalInfoJson);

        } catch(PortalException e) {
            // Attributes set before the failure stay on the request, so the page may show part of
            // the event next to the error.
            SessionErrors.add(renderRequest, DBAuditEventTableConstants.SERVICE_ERROR_DETAILS, e);
        }
        // The same view is returned on success and on error.
        return "/view_attributes.jsp";
    }
}
