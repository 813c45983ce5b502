/*
 * Exposes the streaming subsystem's runtime configuration as services. Through them, connection
 * aliases are created, changed, enabled, disabled, tested, listed and deleted, event
 * specifications are added to or removed from aliases, events are sent, and event triggers change
 * state. Nearly every service reads its inputs from an IDataMap over the pipeline and runs its
 * work through call, so any failure reaches the caller as a ServiceException. runtime is fetched
 * anew on each use and fails until the subsystem has started, so every alias and
 * event-specification service depends on that start.
 */
package wm.server;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.streaming.RuntimeConfiguration;
import com.wm.app.b2b.server.streaming.StreamingSubsystem;
import com.wm.app.b2b.server.streaming.admin.EventSource;
import com.wm.app.b2b.server.streaming.consumer.TriggerFacade;
import com.wm.app.b2b.server.streaming.producer.ProducerFacade;
import com.wm.data.IData;

/**
 * The wm.server.streaming services of WmStreaming: streaming connection aliases and their event
 * specifications, sending events, and the control of event triggers.
 */
public class streaming {

    private streaming() {
    }

    /**
     * Looked up on every use, so a subsystem that starts later is seen on the next call.
     */
    private static RuntimeConfiguration runtime() throws ServiceException {
        RuntimeConfiguration rc = StreamingSubsystem.getInstance().getRuntimeConfiguration();
        if (rc == null) {
            throw new ServiceException("The streaming subsystem is not started.");
        }
        return rc;
    }

    /**
     * Lets call take work that throws checked exceptions, as the lambdas below do.
     */
    private interface Action {
        void run() throws Exception;
    }

    /** Runs the action; its failure is the service's. */
    private static void call(Action action) throws ServiceException {
        try {
            action.run();
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /** Sends events (key, value, header/timestamp) through an event specification of an alias. */
    public static void forward(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        // Events, alias and event specification names go to the producer as given; absent ones
        // arrive as null.
        call(() -> ProducerFacade.sendEvents(p.getAsIDataArray("events"), p.getAsString("connectionAliasName"), p.getAsString("eventSourceName")));
    }

    /** Creates a connection alias of the given type from the pipeline's settings (name, package, host, ...). */
    public static void createConnectionAlias(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        // The whole pipeline goes to the runtime as the alias settings; only the type is read
        // here.
        call(() -> runtime().createConnectionAlias(pipeline, p.getAsString("type")));
    }

    /** Changes the settings of a disabled connection alias (name). */
    public static void updateConnectionAlias(IData pipeline) throws ServiceException {
        // The alias is looked up by name, and the whole pipeline becomes its new settings.
        call(() -> runtime().updateConnectionAlias(new IDataMap(pipeline).getAsString("name"), pipeline));
    }

    public static void deleteConnectionAlias(IData pipeline) throws ServiceException {
        call(() -> runtime().deleteConnectionAlias(new IDataMap(pipeline).getAsString("name")));
    }

    public static void enableConnectionAlias(IData pipeline) throws ServiceException {
        call(() -> runtime().enableAndStartConnectionAlias(new IDataMap(pipeline).getAsString("name")));
    }

    public static void disableConnectionAlias(IData pipeline) throws ServiceException {
        call(() -> runtime().disableAndStopConnectionAlias(new IDataMap(pipeline).getAsString("name")));
    }

    /** Connects with the alias's settings and disconnects; fails when the broker cannot be reached. */
    public static void testConnectionAlias(IData pipeline) throws ServiceException {
        call(() -> runtime().getConnectionAlias(new IDataMap(pipeline).getAsString("name")).testConnection());
    }

    /** aliasDataList: the connection aliases with their settings and status. */
    public static void getConnectionAliasReport(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        // Not run through call, so a subsystem that has not started fails here directly; the alias
        // list is taken from the runtime's data view under aliasDataList.
        p.put("aliasDataList", new IDataMap(runtime().getAsData()).getAsIDataArray("aliasDataList"));
        p.put("providers", runtime().getAvailableProviders());
    }

    /** Adds an event specification (referenceId, topicName, keyCoder, valueCoder) to an alias (aliasName). */
    public static void addEventSource(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        call(() -> {
            // The specification is built from the pipeline itself, and its own referenceId becomes
            // the key it is stored under on the alias.
            EventSource source = new EventSource(pipeline);
            runtime().addEventSource(p.getAsString("aliasName"), source.getReferenceId(), source);
        });
    }

    public static void deleteEventSource(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        // Removal goes by reference id, not by topic name.
        call(() -> runtime().deleteSubjectFromAlias(p.getAsString("aliasName"), p.getAsString("referenceId")));
    }

    /** Enables, disables or suspends an event trigger (triggerName, action); answers its state. */
    public static void setTriggerState(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        call(() -> {
            TriggerFacade trigger = new TriggerFacade(p.getAsString("triggerName"));
            // A missing action becomes the empty string, which falls to the default case and fails
            // as unknown.
            String action = p.getAsString("action", "");
            switch (action) {
                case "enable" -> trigger.enable(false);
                case "disable" -> trigger.disable();
                case "suspend" -> trigger.suspend();
                default -> throw new ServiceException("Unknown trigger action: " + action);
            }
            // The state is reported only after the action succeeded; a failed action leaves no
            // state in the pipeline.
            p.put("state", trigger.getState().name());
        });
    }
}
