/*
 * Holds a simple trigger condition over a fixed set of type and filter pairs, given in order at
 * construction.
 */
package com.wm.msg;

import com.wm.lang.ns.NSName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A trigger condition on single documents: any document of one of its subscribed types (that
 * passes the type's filters) runs the service.
 */
public class SimpleCondition implements ICondition {

    private final String name;
    private final NSName serviceName;
    private final List<MessageTypeFilterPair> pairs;

    /** A condition on the document types of the pairs, each with its filters. */
    public SimpleCondition(String name, NSName serviceName, MessageTypeFilterPair[] pairs) {
        this.name = name;
        this.serviceName = serviceName;
        // Arrays.asList wraps the caller's array without copying, so later writes to that array
        // show through here.
        this.pairs = Arrays.asList(pairs);
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return "simple";
    }

    public NSName getServiceName() {
        return serviceName;
    }

    public List<MessageTypeFilterPair> getMessageTypeFilterPairs() {
        // Returns a copy, so callers can change the list without affecting the condition; the pair
        // objects themselves are shared.
        return new ArrayList<>(pairs);
    }

    /** The document types the condition subscribes to. */
    public List<String> getSubscriptionEntries() {
        // Keeps the order of the pairs; a type listed in two pairs appears twice.
        List<String> types = new ArrayList<>();
        for (MessageTypeFilterPair pair : pairs) {
            types.add(pair.getMessageType());
        }
        return types;
    }
}
