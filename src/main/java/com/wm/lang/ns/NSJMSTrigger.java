package com.wm.lang.ns;

import com.wm.util.Values;

/**
 * A trigger that receives messages from JMS destinations through a JMS connection alias.
 */
public abstract class NSJMSTrigger extends NSTrigger {

    private String aliasName;

    private java.util.ArrayList<com.wm.msg.JMSRoutingRule> routingRules = new java.util.ArrayList<>();

    protected NSJMSTrigger(Namespace ns, String triggerType) {
        super(ns, triggerType);
    }

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    /** Makes the trigger known to the server once it is in the namespace, and starts it if its alias is connected. */
    public abstract boolean register();

    /** The routing rules that send received messages to services. */
    public java.util.ArrayList<com.wm.msg.JMSRoutingRule> getRoutingRules() {
        return routingRules;
    }

    @Override
    protected Values toData() {
        Values v = super.toData();
        putOpt(v, "aliasName", aliasName);
        return v;
    }

    @Override
    protected void fromData(Values v) {
        super.fromData(v);
        aliasName = v.getString("aliasName");
    }
}
