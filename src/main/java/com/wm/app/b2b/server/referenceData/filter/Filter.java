package com.wm.app.b2b.server.referenceData.filter;

import com.wm.data.IData;
import com.wm.util.ValidationException;

/**
 * The Filter interface is for implementation by FilterChain and FilterCriteria.
 *
 */
public interface Filter {
    /**
     * Returns true when the document passes this filter.
     */
    boolean doFilter(IData dataToFilter) throws ValidationException;
}
