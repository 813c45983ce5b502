/*
 * Holds a filter step's expression, read from and written to IData under "filterExpression".
 */
package com.wm.streamprocessing.operations;

import com.wm.data.IData;
import com.wm.streamprocessing.ConfigData;

/**
 * A filter step: events for which the expression is false are dropped.
 */
public class FilterConfig implements IntermediateConfig {

    private String filterExpression;

    public FilterConfig(IData data) {
        setFromData(data);
    }

    public OperationType getType() {
        return OperationType.FILTER;
    }

    public String getFilterExpression() {
        return filterExpression;
    }

    public void setFromData(IData data) {
        // An absent key or a null IData leaves the expression null, which validate rejects.
        filterExpression = ConfigData.string(data, "filterExpression");
    }

    public IData getTypeData() {
        return ConfigData.of("filterExpression", filterExpression);
    }

    public IData getAsData() {
        // Unlike getTypeData, this adds the step kind under "type", written through the enum's
        // toString by ConfigData.of.
        return ConfigData.of("type", getType(), "filterExpression", filterExpression);
    }

    public void validate() {
        // An expression of only whitespace counts as missing.
        if (filterExpression == null || filterExpression.trim().isEmpty()) {
            throw new IllegalArgumentException("Filter step is missing its expression.");
        }
    }
}
