/*
 * Builds the paged, sortable list of indexed audit event documents shown in the UI. The
 * constructor passes display and search terms parsed from the same request to SearchContainer. It
 * then copies the name and description filters onto the iterator URL and registers the three
 * sortable columns. Last it applies the requested sort column and direction.
 */
package ru.briledex.portal.security.audit.web.search;

import com.liferay.portal.kernel.dao.search.SearchContainer;
import com.liferay.portal.kernel.search.Document;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.portlet.PortletRequest;
import javax.portlet.PortletURL;

/**
 * Used for representation in ui Liferay Audit Events
 *
 */
public class AuditEventSearch extends SearchContainer<Document> {
    public static final String EMPTY_RESULTS_MESSAGE = "no-audit-events-were-found";

    protected static final List<String> headerNames;
    protected static final Map<String, String> orderableHeaders;

    static {
        headerNames = new ArrayList<>();

        headerNames.add("userName");
        headerNames.add("eventType");
        headerNames.add("classPK");

        // Each column maps to an index field of the same name, so sorting on a column sorts on
        // that field of the documents the indexer writes.
        orderableHeaders = new HashMap<>();

        orderableHeaders.put("userName", "userName");
        orderableHeaders.put("eventType", "eventType");
        orderableHeaders.put("classPK", "classPK");
    }

    public AuditEventSearch(final PortletRequest portletRequest, final PortletURL iteratorURL,
                            final String orderByCol, final String orderByType) {
        super(portletRequest, new AuditEventDisplayTerms(portletRequest), new AuditEventSearchTerms(portletRequest),
                DEFAULT_CUR_PARAM, DEFAULT_DELTA, iteratorURL, headerNames, EMPTY_RESULTS_MESSAGE);

        // The cast holds because the constructor call above always supplies an
        // AuditEventDisplayTerms instance.
        final AuditEventDisplayTerms displayTerms = (AuditEventDisplayTerms) getDisplayTerms();

        // Runs after super has parsed the request, so paging and sorting links built from the
        // iterator URL keep the current name and description filters.
        iteratorURL.setParameter(AuditEventDisplayTerms.DESCRIPTION_REQUEST_PARAMETER_NAME,
                displayTerms.getDescription());
        iteratorURL.setParameter(AuditEventDisplayTerms.NAME_REQUEST_PARAMETER_NAME, displayTerms.getName());

        // The orderable headers must be set before the sort column, so the chosen column can be
        // matched against them.
        setOrderableHeaders(orderableHeaders);
        setOrderByCol(orderByCol);
        setOrderByType(orderByType);
    }
}
