package ru.briledex.portal.security.audit.web.search;

import com.liferay.portal.kernel.dao.search.DisplayTerms;
import com.liferay.portal.kernel.util.ParamUtil;

import javax.portlet.PortletRequest;

/**
 * Contains search terms used for UI rendering business logic.
 *
 */
public class AuditEventDisplayTerms extends DisplayTerms {
    /**
     * Request parameter names read by the constructor and written back onto the iterator URL by
     * AuditEventSearch, so both sides must keep the same strings.
     */
    public final static String DESCRIPTION_REQUEST_PARAMETER_NAME = "description";
    public final static String NAME_REQUEST_PARAMETER_NAME = "name";

    /**
     * Contains search term
     */
    protected String description;
    /**
     * Contains search term
     */
    protected String name;

    /**
     * get search term
     *
     * @return value of search term
     */
    public String getDescription() {
        return description;
    }

    /**
     * get search term
     *
     * @return value of search term
     */
    public String getName() {
        return name;
    }

    /**
     * constructor
     *
     * @param portletRequest from which search params will be got
     */
    @SuppressWarnings("unused")
    public AuditEventDisplayTerms(final PortletRequest portletRequest) {
        super(portletRequest);

        // ParamUtil.getString yields an empty string, not null, when the parameter is absent, so
        // getters never return null here.
        this.description = ParamUtil.getString(portletRequest, DESCRIPTION_REQUEST_PARAMETER_NAME);
        this.name = ParamUtil.getString(portletRequest, NAME_REQUEST_PARAMETER_NAME);
    }
}
