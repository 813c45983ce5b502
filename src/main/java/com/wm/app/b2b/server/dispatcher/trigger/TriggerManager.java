/*
 * Tracks triggers whose subscription failed, keyed by name together with the error type, and
 * registers them again once the cause is gone, for example when a document type comes into
 * existence. A failed re-registration puts the error back, so that trigger is tried again on the
 * next call. The class also checks a trigger's subscribed document types against the namespace,
 * stops triggers and removes their transports, and resolves the user that trigger services run as.
 * One shared instance comes from getDefault.
 */
package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.msg.ICondition;
import com.wm.msg.MessageTypeFilterPair;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The triggers of the server, and the user their internal invokes (resource monitoring
 * services) run as.
 */
public class TriggerManager {

    private static final TriggerManager DEFAULT = new TriggerManager();

    /**
     * A concurrent map, so setTriggerError and a re-registration pass can run on different
     * threads. There is one entry per name, and a later error replaces an earlier one.
     */
    private final Map<String, Trigger.ErrorType> triggerErrors =
            new ConcurrentHashMap<String, Trigger.ErrorType>();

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
    public List<String> reregisterAssociatedTriggers(Trigger.ErrorType errorType) {
        return reregister(errorType, null);
    }

    /** Registers again the triggers that failed on a document type that now exists; returns their names. */
    public List<String> reregisterAssociatedTriggers(String docTypeName) {
        return reregister(Trigger.ErrorType.PDT_DOES_NOT_EXIST, docTypeName);
    }

    /** Registers again the triggers of the error (of the document type, when one is named); one that fails again keeps its error. */
    private List<String> reregister(Trigger.ErrorType errorType, String docTypeName) {
        List<String> names = new ArrayList<String>();
        // Iterates over a snapshot of the entries, since entries are removed and may be put back
        // during the loop.
        for (Map.Entry<String, Trigger.ErrorType> e : new ArrayList<Map.Entry<String, Trigger.ErrorType>>(
                triggerErrors.entrySet())) {
            NSNode node = Namespace.current().getNode(e.getKey());
            // Skips entries with a different error, names that no longer resolve to a Trigger and,
            // when a document type is given, triggers that do not subscribe to it. The conditional
            // remove(key, errorType) is evaluated last and claims the entry; if another thread
            // changed or took the entry in the meantime, this pass leaves it alone.
            if (e.getValue() != errorType || !(node instanceof Trigger)
                    || docTypeName != null && !subscribesTo((Trigger) node, docTypeName)
                    || !triggerErrors.remove(e.getKey(), errorType)) {
                continue;
            }
            try {
                ((Trigger) node).register();
                names.add(e.getKey());
            } catch (CommException ex) {
                // Puts the entry back under the same error, so the next call tries this trigger
                // again; its name is not returned.
                setTriggerError(e.getKey(), errorType);
                JournalLogger.logError(998, 153, "trigger " + e.getKey() + " did not subscribe: " + ex);
            }
        }
        return names;
    }

    private static boolean subscribesTo(Trigger trigger, String docTypeName) {
        ICondition[] conditions = trigger.getConditions();
        // A null conditions array means the trigger has no subscriptions, so the result is false.
        for (int i = 0; conditions != null && i < conditions.length; i++) {
            for (MessageTypeFilterPair pair : conditions[i].getMessageTypeFilterPairs()) {
                // An exact name match. docTypeName is never null here, because reregister only
                // calls this method when a type is named.
                if (docTypeName.equals(pair.getMessageType())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Stops the trigger's consumer and closes its Broker client; with deleteSubscription its subscription goes too. */
    public void unregisterTrigger(Trigger trigger, boolean deleteSubscription) {
        // The trigger is stopped before its transport is removed. The transport is found by the
        // name that resolveTriggerName derives from the trigger's namespace name.
        trigger.stopTrigger(deleteSubscription);
        BrokerTransportFactory btf =
                (BrokerTransportFactory)
                CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
        btf.removeTransport(btf.resolveTriggerName(trigger.getNSName()));
    }

    /** Subscribes the trigger's Broker client to its document types. */
    public void registerTrigger(Trigger trigger) throws CommException {
        trigger.register();
    }

    /** Checks that each document type the trigger's conditions name exists and is publishable. */
    public void validateTrigger(Trigger trigger) throws InvalidDocumentException {
        ICondition[] conditions = trigger.getConditions();
        for (int i = 0; conditions != null && i < conditions.length; i++) {
            for (MessageTypeFilterPair pair : conditions[i].getMessageTypeFilterPairs()) {
                NSNode node = Namespace.current().getNode(pair.getMessageType());
                // A name that resolves to nothing, to a node that is not a record or to a record
                // not marked publishable fails on the first such pair, and the exception carries
                // that document type name.
                if (!(node instanceof NSRecord) || !((NSRecord) node).isPublishable()) {
                    throw new InvalidDocumentException(
                            DispatchExceptionBundle.class,
                            DispatchExceptionBundle.INVALID_DOCUMENT, null, pair.getMessageType());
                }
            }
        }
    }

    /** The server's administrator, whom trigger monitoring services run as. */
    public static User getTriggerUser() {
        // TriggerFacade.getExecuteUser allows for this returning null.
        return UserManager.getUser("Administrator");
    }

    /** The user a trigger's services run as: the execute user its node names, else the trigger user. */
    public static User getExecuteUser(String executeUser) {
        // Null and empty both mean no execute user is set; otherwise a new User is built from the
        // given name.
        return executeUser == null || executeUser.isEmpty() ? getTriggerUser() : new User(executeUser);
    }
}
