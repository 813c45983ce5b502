/*
 * Immutable value object: every setting is fixed by the constructor and read back through a
 * getter, with nothing checked or defaulted, so null values pass straight through.
 */
package com.wm.msg;

/**
 * A destination a JMS trigger receives from: its name and type (QUEUE or TOPIC), the durable
 * subscriber of a topic and the message selector.
 */
public class JMSDestinationFilterPair {

    private final String destinationName;
    private final String destinationType;
    private final String durableSubscriberName;
    private final boolean durableSubscriberNoLocal;
    private final String messageSelector;

    /**
     * Arguments are stored in order: destination name, destination type, durable subscriber, its
     * no-local flag and selector. Pass null for a setting that does not apply.
     */
    public JMSDestinationFilterPair(String destinationName, String destinationType, String durableSubscriberName,
            boolean durableSubscriberNoLocal, String messageSelector) {
        this.destinationName = destinationName;
        this.destinationType = destinationType;
        this.durableSubscriberName = durableSubscriberName;
        this.durableSubscriberNoLocal = durableSubscriberNoLocal;
        this.messageSelector = messageSelector;
    }

    public String getDestinationName() {
        return destinationName;
    }

    public String getDestinationType() {
        return destinationType;
    }

    public String getDurableSubscriberName() {
        return durableSubscriberName;
    }

    public boolean getDurableSubscriberNoLocal() {
        return durableSubscriberNoLocal;
    }

    public String getMesageSelector() {
        return messageSelector;
    }
}
