package com.wm.app.b2b.server.jms.consumer;

import com.wm.lang.ns.NSJMSTrigger;
import com.wm.lang.ns.Namespace;

/**
 * A JMS trigger: consumes messages from JMS destinations and hands them to services. The thread
 * manager looks for it on the stack to tell trigger threads apart.
 */
public class JMSTrigger extends NSJMSTrigger {

    /** Standard JMS trigger. */
    public static final int TYPE_STANDARD = 0;
    /** SOAP-JMS trigger (web service endpoint). */
    public static final int TYPE_SOAP_JMS = 1;

    private int jmsTriggerType;

    public JMSTrigger(Namespace ns, int jmsTriggerType) {
        super(ns, "jms-trigger");
        this.jmsTriggerType = jmsTriggerType;
    }

    public int getJmsTriggerType() {
        return jmsTriggerType;
    }
}
