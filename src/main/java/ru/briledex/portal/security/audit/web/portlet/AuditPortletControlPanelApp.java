/*
 * Adds the audit portlet as an app in the control panel's configuration category. The portal
 * injects the Portlet whose name matches the audit id, and the ranking of 100 orders this app
 * among the other apps there.
 */
package ru.briledex.portal.security.audit.web.portlet;

import com.liferay.application.list.BasePanelApp;
import com.liferay.application.list.PanelApp;
import com.liferay.application.list.constants.PanelCategoryKeys;
import com.liferay.portal.kernel.model.Portlet;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

import ru.briledex.portal.security.audit.web.constants.AuditPortletKeys;

@Component(
        immediate = true,
        property = {
                "panel.category.key=" + PanelCategoryKeys.CONTROL_PANEL_CONFIGURATION,
                "service.ranking:Integer=100"
        },
        service = PanelApp.class
)
public class AuditPortletControlPanelApp extends BasePanelApp {

    @Override
    public String getPortletId() {
        return AuditPortletKeys.AUDIT;
    }

    // The target filter binds only the Portlet named with the audit id; "-" declares no unbind
    // method.
    @Override
    @Reference(
            target = "(javax.portlet.name=" + AuditPortletKeys.AUDIT + ")",
            unbind = "-"
    )
    public void setPortlet(Portlet portlet) {
        super.setPortlet(portlet);
    }
}
