package ru.briledex.portal.security.audit.web.search;

import com.liferay.portal.kernel.util.Validator;

import javax.portlet.PortletRequest;

/**
 * Base class to handle search terms for clauses of Audit Event search form.
 *
 */
public class AuditEventSearchTerms extends AuditEventDisplayTerms {
    /**
     * constructor
     *
     * @param portletRequest from which search params will be got
     */
    @SuppressWarnings("unused")
    public AuditEventSearchTerms(final PortletRequest portletRequest) {
        super(portletRequest);
    }

    /**
     * @return true if the search form (advanced or keywords) was filled by user
     */
    public boolean hasSearchTerms() {
        // Advanced mode looks only at name and description; keyword mode looks only at keywords,
        // so a filled field of the other mode is ignored.
        if (isAdvancedSearch()) {
            return Validator.isNotNull(name) || Validator.isNotNull(description);
        } else {
            return Validator.isNotNull(keywords);
        }
    }
}
