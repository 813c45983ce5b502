package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;

/**
 * The triggers of the server, and the user their internal invokes (resource monitoring
 * services) run as.
 */
public class TriggerManager {

    private static final TriggerManager DEFAULT = new TriggerManager();

    private final java.util.Map<String, Trigger.ErrorType> triggerErrors =
            new java.util.concurrent.ConcurrentHashMap<String, Trigger.ErrorType>();

    /** The server's trigger manager. */
    public static TriggerManager getDefault() {
        return DEFAULT;
    }

    /** Notes that a trigger could not subscribe for the given reason. */
    public void setTriggerError(String triggerName, Trigger.ErrorType errorType) {
        triggerErrors.put(triggerName, errorType);
    }

    /**
     * Registers again the triggers that failed for the given reason (for example, a document type
     * they subscribe to did not exist yet); returns their names.
     */
    public java.util.List<String> reregisterAssociatedTriggers(Trigger.ErrorType errorType) {
        java.util.List<String> names = new java.util.ArrayList<String>();
        for (java.util.Map.Entry<String, Trigger.ErrorType> e : triggerErrors.entrySet()) {
            if (e.getValue() == errorType && triggerErrors.remove(e.getKey(), errorType)) {
                names.add(e.getKey());
            }
        }
        return names;
    }

    /** The server's administrator, whom trigger monitoring services run as. */
    public static User getTriggerUser() {
        return UserManager.getUser("Administrator");
    }
}
