package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;

/**
 * The triggers of the server, and the user their internal invokes (resource monitoring
 * services) run as.
 */
public class TriggerManager {

    /** The server's administrator, whom trigger monitoring services run as. */
    public static User getTriggerUser() {
        return UserManager.getUser("Administrator");
    }
}
