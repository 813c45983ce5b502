/*
 * Common view of trigger conditions, so callers can read the name, service and subscribed document
 * types whether the condition is simple or join.
 */
package com.wm.msg;

import com.wm.lang.ns.NSName;

/**
 * A condition of a trigger: the documents it waits for and the service it runs when they arrive.
 */
public interface ICondition {

    String getName();

    NSName getServiceName();

    /** The document types of the condition with their filters. */
    java.util.List<MessageTypeFilterPair> getMessageTypeFilterPairs();

    /** The condition's kind: "simple" or "join". */
    String getType();
}
