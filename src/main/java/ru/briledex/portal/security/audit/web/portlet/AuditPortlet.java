/*
 * Renders the audit list screen and its filters. When a render carries no MVC render command name,
 * it builds an AuditDisplayContext from the request's filter and sort parameters and stores it in
 * the request under the context's class name. It then lets MVCPortlet pick the template. Before
 * the context is built, it copies the search engine's additional index configurations from system
 * configuration into a request attribute. A search failure while building the context fails the
 * render as a PortletException, while a configuration failure is only logged.
 */
package ru.briledex.portal.security.audit.web.portlet;

import com.liferay.portal.kernel.dao.search.SearchContainer;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.module.configuration.ConfigurationException;
import com.liferay.portal.kernel.module.configuration.ConfigurationProvider;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.search.SearchException;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.Portal;
import com.liferay.portal.kernel.util.StringPool;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.search.elasticsearch6.configuration.ElasticsearchConfiguration;

import java.io.IOException;

import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

import ru.briledex.portal.security.audit.web.constants.AuditPortletKeys;
import ru.briledex.portal.security.audit.web.display.AuditDisplayContext;

/**
 * The audit portlet, reached from the Control Panel; its view lists the audit events with the
 * filters taken from the request.
 */
@Component(
        immediate = true,
        property = {
                "com.liferay.portlet.display-category=category.hidden",
                "com.liferay.portlet.instanceable=false",
                "javax.portlet.display-name=Audit Events",
                "javax.portlet.init-param.template-path=/",
                "javax.portlet.init-param.view-template=/view.jsp",
                "javax.portlet.name=" + AuditPortletKeys.AUDIT,
                "javax.portlet.resource-bundle=content.Language",
                "javax.portlet.security-role-ref=administrator"
        },
        service = Portlet.class
)
public class AuditPortlet extends MVCPortlet {

    private static final Log LOG = LogFactoryUtil.getLog(AuditPortlet.class);
    // The parameter MVCPortlet uses to choose a render command; when it has any non-blank value,
    // the list context is not built.
    private static final String MVC_RENDER_COMMAND_NAME = "mvcRenderCommandName";

    // Read on every list render, so the index settings the pager sees follow the current system
    // configuration.
    @Reference
    private ConfigurationProvider configurationProvider;

    // Supplies the servlet request over which the display context is built.
    @Reference
    private Portal portal;

    @Override
    public void render(RenderRequest renderRequest, RenderResponse renderResponse)
            throws IOException, PortletException {

        // The list screen's state; an MVC render command, such as the details screen, makes its
        // own.
        if (Validator.isNull(ParamUtil.getString(renderRequest, MVC_RENDER_COMMAND_NAME))) {
            setAuditDisplayContext(renderRequest, renderResponse);
        }

        // Runs after the attribute is set, so the view template finds the context when MVCPortlet
        // includes it.
        super.render(renderRequest, renderResponse);
    }

    private void setAuditDisplayContext(RenderRequest renderRequest, RenderResponse renderResponse)
            throws PortletException {

        // Set by the portal on each render request and passed to the context as found, without a
        // null check.
        ThemeDisplay themeDisplay = (ThemeDisplay) renderRequest.getAttribute(WebKeys.THEME_DISPLAY);

        // Read by AuditDisplayContext.getSearchContainer, so it must be set before the context is
        // built.
        setAdditionalIndexConfigurations(renderRequest);

        try {
            // Missing event and target types fall back to ALL_TYPES and missing dates and author
            // to blank, so an unfiltered request lists everything; the two order parameters
            // default to ParamUtil's empty string.
            AuditDisplayContext auditDisplayContext = new AuditDisplayContext(
                    portal.getHttpServletRequest(renderRequest), renderResponse, renderRequest,
                    ParamUtil.getString(renderRequest, AuditPortletKeys.EVENT_TYPE, AuditPortletKeys.ALL_TYPES),
                    ParamUtil.getString(renderRequest, AuditPortletKeys.TARGET_TYPE, AuditPortletKeys.ALL_TYPES),
                    themeDisplay,
                    ParamUtil.getString(renderRequest, AuditPortletKeys.FROM_DATE_TIME, StringPool.BLANK),
                    ParamUtil.getString(renderRequest, AuditPortletKeys.UNTIL_DATE_TIME, StringPool.BLANK),
                    ParamUtil.getString(renderRequest, AuditPortletKeys.AUTHOR_USER_ID, StringPool.BLANK),
                    ParamUtil.getString(renderRequest, SearchContainer.DEFAULT_ORDER_BY_COL_PARAM),
                    ParamUtil.getString(renderRequest, SearchContainer.DEFAULT_ORDER_BY_TYPE_PARAM));

            // The view and the tests look the context up by this class-name key.
            renderRequest.setAttribute(AuditDisplayContext.class.getName(), auditDisplayContext);
        } catch (SearchException e) {
            // Building the context runs the search, so a search failure aborts the whole render
            // rather than showing an empty list.
            throw new PortletException(e);
        }
    }

    private void setAdditionalIndexConfigurations(RenderRequest renderRequest) {
        try {
            // Read at system scope, not per company.
            ElasticsearchConfiguration elasticsearchConfiguration =
                    configurationProvider.getSystemConfiguration(ElasticsearchConfiguration.class);

            // Stored as the raw string the configuration holds, such as a JSON object like
            // {"index.max_result_window": 5000}; parsing it is left to the reader of the
            // attribute.
            renderRequest.setAttribute(AuditPortletKeys.ADDITIONAL_INDEX_CONFIGURATIONS,
                    elasticsearchConfiguration.additionalIndexConfigurations());
        } catch (ConfigurationException e) {
            // Without it the pager is capped by the portal property alone.
            LOG.warn(e);
        }
    }
}
