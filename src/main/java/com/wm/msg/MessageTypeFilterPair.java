/*
 * Immutable triple of document type, local Filter and provider-side filter text, stored as given
 * and possibly null; JoinCondition creates them with both filters null.
 */
package com.wm.msg;

/**
 * A document type a trigger condition subscribes to, with its local filter and the filter the
 * messaging provider applies.
 */
public class MessageTypeFilterPair {

    private final String messageType;
    private final Filter filter;
    private final String umFilter;

    public MessageTypeFilterPair(String messageType, Filter filter, String umFilter) {
        this.messageType = messageType;
        this.filter = filter;
        this.umFilter = umFilter;
    }

    public String getMessageType() {
        return messageType;
    }

    public Filter getFilter() {
        return filter;
    }

    public String getUMFilter() {
        return umFilter;
    }
}
