/*
 * Base for triggers that read from JMS: holds the name of the JMS connection alias and a list of
 * routing rules, and adds the alias to the IData form that NSTrigger builds. Subclasses supply
 * register.
 */
package com.wm.lang.ns;

import com.wm.msg.JMSRoutingRule;
import com.wm.util.Values;

import java.util.ArrayList;

/**
 * A trigger that receives messages from JMS destinations through a JMS connection alias.
 */
public abstract class NSJMSTrigger extends NSTrigger {

    private String aliasName;

    /**
     * The getter returns this live list, so callers change the rules in place; toData here writes
     * only the alias.
     */
    private ArrayList<JMSRoutingRule> routingRules = new ArrayList<>();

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
    public ArrayList<JMSRoutingRule> getRoutingRules() {
        return routingRules;
    }

    @Override
    protected Values toData() {
        Values v = super.toData();
        // A null alias removes the key from the written data.
        putOpt(v, "aliasName", aliasName);
        return v;
    }

    @Override
    protected void fromData(Values v) {
        super.fromData(v);
        aliasName = v.getString("aliasName");
    }
}
