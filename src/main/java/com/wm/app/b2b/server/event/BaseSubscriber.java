/*
 * For each BaseEvent whose signature matches the wildcard filter, invokes the configured service
 * with the event's data. The call runs under a fresh invoke state with access checks off and the
 * Administrator user. The caller's state and user are put back in finally, even when the service
 * fails. Service errors are logged and reported as false instead of being thrown to the queue.
 */
package com.wm.app.b2b.server.event;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.lang.ns.NSName;
import com.wm.util.event.Event;
import com.wm.util.event.EventSubscriber;

import java.util.regex.Pattern;

/**
 * Runs a service for each event whose signature matches the filter ("*" any text), with the
 * event's data as input, as Administrator.
 */
public class BaseSubscriber extends EventSubscriber {

    private static final long serialVersionUID = 1L;

    private final String filter;
    private final String service;
    private final String comment;

    public BaseSubscriber(String filter, String service, String comment, boolean enabled) {
        this.filter = filter;
        this.service = service;
        this.comment = comment;
        setEnabled(enabled);
    }

    public String getFilter() {
        return filter;
    }

    public String getService() {
        return service;
    }

    public String getComment() {
        return comment;
    }

    boolean matches(String signature) {
        // A null filter or exactly "*" matches every signature, even a null one.
        if (filter == null || filter.equals("*")) {
            return true;
        }
        // Example: filter "a.b*" becomes "\Qa.b\E.*\Q\E", so "." is literal and "*" stands for any
        // text. "a.bX" matches but "aXb" does not, and the whole signature must match.
        String regex = ("\\Q" + filter + "\\E").replace("*", "\\E.*\\Q");
        // A null signature never matches a filter other than null or "*".
        return signature != null && Pattern.matches(regex, signature);
    }

    @Override
    public boolean processEvent(Event e) {
        if (!(e instanceof BaseEvent) || !matches(((BaseEvent) e).getSignature())) {
            return false;
        }
        // Saved before anything changes, so finally can restore exactly what the calling thread
        // had.
        InvokeState saved = InvokeState.getCurrentState();
        User savedUser = InvokeState.getCurrentUser();
        try {
            InvokeState state = InvokeState.create();
            state.setCheckAccess(false);
            InvokeState.setCurrentState(state);
            InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
            Service.doInvoke(NSName.create(service), ((BaseEvent) e).getEventData());
            return true;
        } catch (Exception ex) {
            Server.logError(ex);
            return false;
        } finally {
            InvokeState.setCurrentState(saved);
            InvokeState.setCurrentUser(savedUser);
        }
    }
}
