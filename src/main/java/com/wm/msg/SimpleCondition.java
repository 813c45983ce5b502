package com.wm.msg;

import com.wm.lang.ns.NSName;

import java.util.ArrayList;
import java.util.List;

/**
 * A trigger condition on single documents: any document of one of its subscribed types runs
 * the service.
 */
public class SimpleCondition implements ICondition {

    private final String name;
    private final NSName serviceName;
    private final List<String> subscriptionEntries;

    public SimpleCondition(String name, NSName serviceName, List<String> subscriptionEntries) {
        this.name = name;
        this.serviceName = serviceName;
        this.subscriptionEntries = subscriptionEntries == null ? new ArrayList<>() : subscriptionEntries;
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
        List<MessageTypeFilterPair> pairs = new ArrayList<>();
        for (String type : subscriptionEntries) {
            pairs.add(new MessageTypeFilterPair(type, null, null));
        }
        return pairs;
    }

    /** The document types the condition subscribes to. */
    public List<String> getSubscriptionEntries() {
        return subscriptionEntries;
    }
}
