package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.lang.ns.NSBrokerLocalTrigger;
import com.wm.lang.ns.Namespace;
import com.wm.msg.ICondition;

/**
 * A trigger on publishable document types, run by the messaging provider or locally: its
 * conditions name the documents it waits for and the services it runs.
 */
public class Trigger extends NSBrokerLocalTrigger {

    /** Why a trigger cannot subscribe; triggers with such an error are registered again when it is mended. */
    public enum ErrorType {
        PDT_DOES_NOT_EXIST
    }

    private ICondition[] conditions;
    private boolean executeEnabled = true;

    public Trigger(Namespace ns) {
        super(ns, "broker-trigger");
    }

    public ICondition[] getConditions() {
        return conditions;
    }

    public void setConditions(ICondition[] conditions) {
        this.conditions = conditions;
    }

    /** Whether the trigger runs the services of the documents it receives. */
    public boolean getExecuteEnabled() {
        return executeEnabled;
    }

    public void setExecuteEnabled(boolean executeEnabled) {
        this.executeEnabled = executeEnabled;
    }
}
