/*
 * Checks the OSGi Declarative Services descriptors bnd generated under target/classes, so the
 * module must be built first. The test reads the portlet's javax.portlet.name from its descriptor.
 * It requires the control panel app to target that name, to sit in the control_panel.configuration
 * category and to return it from getPortletId.
 */
package ru.briledex.portal.security.audit.web.portlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class AuditPortletControlPanelAppTest {

    @Test
    void controlPanelEntryBindsTheAuditPortlet() throws Exception {
        // The Declarative Services descriptors that bnd writes for Liferay, read as Liferay reads them.
        String app = descriptor("AuditPortletControlPanelApp");
        String portlet = descriptor("AuditPortlet");
        // Captures the value of the javax.portlet.name property as bnd writes it.
        Matcher name = Pattern.compile("name=\"javax.portlet.name\" type=\"String\" value=\"([^\"]+)\"").matcher(portlet);

        assertTrue(name.find());
        assertTrue(portlet.contains("<provide interface=\"javax.portlet.Portlet\"/>"));
        // The category key the control panel app's descriptor must declare.
        assertTrue(app.contains("value=\"control_panel.configuration\""));
        assertTrue(app.contains("interface=\"com.liferay.portal.kernel.model.Portlet\" target=\"(javax.portlet.name="
                + name.group(1) + ")\""));
        assertEquals(name.group(1), new AuditPortletControlPanelApp().getPortletId());
    }

    private static String descriptor(String component) throws Exception {
        // Descriptor files are named by the component's fully qualified class name.
        return new String(Files.readAllBytes(Paths.get(
                "target/classes/OSGI-INF/ru.briledex.portal.security.audit.web.portlet." + component + ".xml")), "UTF-8");
    }
}
