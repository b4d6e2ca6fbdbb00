/*
 * Immutable holder for the date range entered on the search form. The indexer reads it from the
 * dateRange search attribute and builds a createDate filter from the start and end strings, which
 * are parsed with the pattern.
 */
package ru.briledex.portal.security.audit.web.search.index;

import java.io.Serializable;

/**
 * Model object for input date range from search ui
 */
public class AuditTimeRange implements Serializable {
    private final String _endDate;
    private final String _startDate;
    private final String _pattern;

    public AuditTimeRange(String startDate, String endDate, String pattern) {
        _startDate = startDate;
        _endDate = endDate;
        _pattern = pattern;
    }

    public String getEndDate() {
        return _endDate;
    }

    public String getStartDate() {
        return _startDate;
    }

    public String getPattern() {
        return _pattern;
    }
}
