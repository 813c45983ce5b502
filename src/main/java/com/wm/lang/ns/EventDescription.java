/*
 * Keeps a publishable document type's publishing facts as text pairs in a Values record. The
 * five-argument create fills a new record through the setters and writes clientValidation directly
 * as "true" or "false". create(IData) and getAsData move between the record and IData through
 * Values.clone, and the getters turn the text back into a Name or an int.
 */
package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.util.Name;
import com.wm.util.Values;

/**
 * The publishing facts of a publishable document type: the event type name on the messaging
 * provider, the connection alias, storage type (0 volatile, else guaranteed), time to live and
 * whether the client validates documents.
 */
public class EventDescription {

    private final Values data;

    public EventDescription() {
        this(new Values());
    }

    private EventDescription(Values data) {
        this.data = data;
    }

    public static EventDescription create(String connectionAliasName, Name brokerEventTypeName, int timeToLive,
            int storageType, boolean clientValidation) {
        EventDescription ed = new EventDescription();
        ed.setConnectionAliasName(connectionAliasName);
        ed.setBrokerEventTypeName(brokerEventTypeName);
        ed.setTimeToLive(timeToLive);
        ed.setStorageType(storageType);
        ed.data.put("clientValidation", String.valueOf(clientValidation));
        return ed;
    }

    public static EventDescription create(IData data) {
        return new EventDescription((Values) Values.use(data).clone());
    }

    public IData getAsData() {
        return (Values) data.clone();
    }

    public Name getBrokerEventTypeName() {
        String s = data.getString("brokerEventTypeName");
        // Builds a new Name from the stored text on each call; an absent value gives null.
        return s == null ? null : Name.create(s);
    }

    public void setBrokerEventTypeName(Name name) {
        // Stored as the Name's toString text, which getBrokerEventTypeName passes back to
        // Name.create.
        data.put("brokerEventTypeName", name == null ? null : name.toString());
    }

    public String getConnectionAliasName() {
        return data.getString("connectionAliasName");
    }

    public void setConnectionAliasName(String alias) {
        data.put("connectionAliasName", alias);
    }

    public int getStorageType() {
        String s = data.getString("storageType");
        // An absent value reads as 0, and text that is not an integer throws
        // NumberFormatException; the time to live reads the same way.
        return s == null ? 0 : Integer.parseInt(s);
    }

    public void setStorageType(int type) {
        data.put("storageType", String.valueOf(type));
    }

    public int getTimeToLive() {
        String s = data.getString("timeToLive");
        return s == null ? 0 : Integer.parseInt(s);
    }

    public void setTimeToLive(int ttl) {
        data.put("timeToLive", String.valueOf(ttl));
    }
}
