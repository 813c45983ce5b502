package com.wm.app.b2b.server.jms;

/**
 * JMS state of an invoke (transacted sessions, on-demand consumers, wait-for-reply contexts).
 * The messaging code that creates it adds its members.
 */
public class JMSInvokeState {

    /** The JMS trigger whose message started the invoke, if any. */
    private String jmsTriggerName;

    public String getJMSTriggerName() {
        return jmsTriggerName;
    }

    public void setJMSTriggerName(String name) {
        jmsTriggerName = name;
    }
}
