/*
 * Tests the render command for one audit event. It takes auditEventId from the request and puts
 * the message, addresses, parsed additionalInfo, headers map and formatted stack trace on request
 * attributes. It turns the redirect parameter into the back URL, and records a session error for
 * an unknown id. Every case tested returns /view_attributes.jsp.
 */
package ru.briledex.portal.security.audit.web.portlet.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.WebKeys;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.portlet.MockRenderRequest;
import org.springframework.mock.web.portlet.MockRenderResponse;

import ru.briledex.portal.security.audit.web.LiferayHost;

class ViewAttributesMVCRenderCommandTest {

    private final LiferayHost host = LiferayHost.get();

    @Test
    void setsTheEventDetailsForTheView() throws Exception {
        // headers is itself a JSON string of a serialized HashMap, with a javaClass and a map, and
        // StackTrace holds a newline and a tab.
        host.event(5L, "message", "Role assigned", "clientIP", "10.0.0.7", "serverIP", "10.0.0.1",
                "serverName", "portal.briledex.ru", "additionalInfo", "{\"groupId\":\"42\","
                        + "\"headers\":\"{\\\"javaClass\\\":\\\"java.util.HashMap\\\",\\\"map\\\":{\\\"user-agent\\\":\\\"curl\\\"}}\","
                        + "\"StackTrace\":\"java.lang.Exception\\n\\tat Foo.bar\"}");

        MockRenderRequest request = render("auditEventId", "5", WebKeys.REDIRECT, "/back");

        // The redirect parameter becomes the back URL of the portlet display in the ThemeDisplay
        // on the request.
        assertEquals("/back", ((ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY)).getPortletDisplay().getURLBack());
        assertEquals("Role assigned", request.getAttribute("message"));
        assertEquals("10.0.0.7", request.getAttribute("clientIP"));
        // With a clientIP present, initiatorIP is not set at all.
        assertNull(request.getAttribute("initiatorIP"));
        assertEquals("10.0.0.1", request.getAttribute("serverIP"));
        assertEquals("portal.briledex.ru", request.getAttribute("serverName"));
        assertEquals("42", ((JSONObject) request.getAttribute("additionalInfo")).getString("groupId"));
        // The headers string is parsed again, and only its inner map, without the javaClass
        // wrapper, is exposed.
        assertEquals("curl", ((JSONObject) request.getAttribute("additionalInfoMapObject")).getString("user-agent"));
        // Each newline becomes <br> and tabs are kept. A trailing <br> is added even though the
        // input has no final newline.
        assertEquals("java.lang.Exception<br>\tat Foo.bar<br>", request.getAttribute("StackTrace"));
    }

    @Test
    void missingAddressesAreNamedFromTheBundle() throws Exception {
        // An event with only an id has no addresses, server name, headers or stack trace.
        host.event(5L);

        MockRenderRequest request = render("auditEventId", "5");

        // The client and server IPs fall back to one bundle text, and the initiator IP and server
        // name fall back to another.
        assertEquals("IP address not available", request.getAttribute("clientIP"));
        assertEquals("Server URL not available", request.getAttribute("initiatorIP"));
        assertEquals("IP address not available", request.getAttribute("serverIP"));
        assertEquals("Server URL not available", request.getAttribute("serverName"));
        assertNull(request.getAttribute("additionalInfoMapObject"));
        assertNull(request.getAttribute("StackTrace"));
    }

    @Test
    void unknownEventRecordsServiceError() throws Exception {
        // No event has id 404, so serviceErrorDetails is recorded and no details are set, yet the
        // same JSP is named.
        MockRenderRequest request = render("auditEventId", "404");

        assertTrue(SessionErrors.contains(request, "serviceErrorDetails"));
        assertNull(request.getAttribute("additionalInfo"));
    }

    /**
     * Every render, including a failed lookup, must name /view_attributes.jsp. The request is
     * returned so the tests can read the attributes the command set.
     */
    private MockRenderRequest render(String... parameters) throws Exception {
        MockRenderRequest request = host.request(new MockRenderRequest(), parameters);

        assertEquals("/view_attributes.jsp", host.component(new ViewAttributesMVCRenderCommand())
                .render(request, new MockRenderResponse()));
        return request;
    }
}
