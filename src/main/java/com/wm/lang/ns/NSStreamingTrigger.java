/*
 * Holds an event trigger's settings, stored as one IData under "trigger" inside the node's data.
 * fromData reads that IData into the fields; each scalar setting falls back to its current value
 * when its key is missing. toData writes all the fields back. Sources, processing definitions,
 * window and target are rebuilt from their own IData forms on every load. The getters then expose
 * these settings, including millisecond conversions and the "first" source or processing
 * definition that the processing rules and labels depend on.
 */
package com.wm.lang.ns;

import com.wm.app.b2b.server.streamprocessing.ProcessingRules;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.streamprocessing.ConfigData;
import com.wm.streamprocessing.ProcessDefinition;
import com.wm.streamprocessing.SourceDefinition;
import com.wm.streamprocessing.operations.IntermediateConfig;
import com.wm.streamprocessing.operations.TargetConfig;
import com.wm.streamprocessing.operations.TerminalConfig;
import com.wm.streamprocessing.windowing.WindowConfig;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * An event trigger: it consumes the events of an event specification of a streaming connection
 * alias, processes them (window, filter, transform, collect, calculate) and hands the result to
 * its target. Its node.ndf form keeps the settings in the IData "trigger".
 */
public abstract class NSStreamingTrigger extends NSTrigger implements AuditableNSNode {

    public static final NSType TYPE = NSType.create("streaming-trigger");

    static final String KEY_TRIGGER = "trigger";

    /** What a trigger does with the event that failed: commit or roll it back, then suspend; or go on. */
    public enum FailureAction { COMMIT_AND_CONTINUE, COMMIT_AND_SUSPEND, ROLLBACK_AND_SUSPEND }

    /** What a trigger does with the events buffered in its windows when it disconnects. */
    public enum OnDisconnect { FLUSH, DISCARD }

    /** How consumed events are committed: by the provider itself, or by the trigger after each event. */
    public enum CommitMode { AUTO, SYNC, ASYNC }

    /**
     * These initial values are the defaults. fromData passes the current value as each key's
     * fallback, so a missing key keeps the default, except for useParallelStreams.
     */
    protected boolean _enabled = true;
    protected String _aliasName;
    protected String _clientId;
    protected String _executeUser;
    protected int _pollingRequestSize = 100;
    protected long _pollingInterval = 1;
    protected TimeUnit _pollingIntervalUnit = TimeUnit.SECONDS;
    protected CommitMode _commitMode = CommitMode.SYNC;
    protected int _minConsumers = 1;
    protected int _maxConsumers = 1;
    protected long _consumerCleanupDelay = 60;
    protected TimeUnit _consumerCleanupDelayUnit = TimeUnit.SECONDS;
    protected long _consumerExpansionDelay = 60;
    protected TimeUnit _consumerExpansionDelayUnit = TimeUnit.SECONDS;
    protected boolean _useParallelStreams;
    protected int _parallelStreamsPoolSize = 10;
    protected OnDisconnect _onDisconnect = OnDisconnect.FLUSH;
    protected FailureAction _failureAction = FailureAction.COMMIT_AND_CONTINUE;
    protected FailureAction _transientFailureAction = FailureAction.COMMIT_AND_CONTINUE;
    protected NSName _streamingResourceMonitoringSvc;

    protected List<SourceDefinition> _sources = new ArrayList<>();
    /**
     * A LinkedHashMap keeps the definitions in the order they were read, which decides what the
     * getFirst* methods return.
     */
    protected Map<String, ProcessDefinition> _processDefinitions = new LinkedHashMap<>();
    protected WindowConfig _window;
    protected TargetConfig _target;

    protected NSStreamingTrigger(Namespace ns, IData data) {
        // The trigger_type is always "streaming-trigger". With null data, every field keeps the
        // default declared above.
        super(ns, TYPE.getValue());
        if (data != null) {
            setFromData(data);
        }
    }

    /** Starts the trigger (when enabled and its alias runs) and registers it with the streaming subsystem. */
    public abstract boolean register();

    /** The processing rules of the trigger's first processing definition, for its engines. */
    public abstract ProcessingRules createProcessingRules() throws Exception;

    @Override
    protected Values toData() {
        Values v = super.toData();
        // The keys alternate with their values. Enum and TimeUnit fields are passed as constants,
        // the monitoring service as its full name, and sources and processing definitions as IData
        // arrays in list order. An unset window or target is passed as null.
        IData t = ConfigData.of(
                "enabled", _enabled,
                "aliasName", _aliasName,
                "clientId", _clientId,
                "executeUser", _executeUser,
                "pollingRequestSize", _pollingRequestSize,
                "pollingInterval", _pollingInterval,
                "pollingIntervalUnit", _pollingIntervalUnit,
                "commitMode", _commitMode,
                "minConsumers", _minConsumers,
                "maxConsumers", _maxConsumers,
                "consumerCleanupDelay", _consumerCleanupDelay,
                "consumerCleanupDelayUnit", _consumerCleanupDelayUnit,
                "consumerExpansionDelay", _consumerExpansionDelay,
                "consumerExpansionDelayUnit", _consumerExpansionDelayUnit,
                "useParallelStreams", _useParallelStreams,
                "parallelStreamsPoolSize", _parallelStreamsPoolSize,
                "onDisconnect", _onDisconnect,
                "failureAction", _failureAction,
                "transientFailureAction", _transientFailureAction,
                "streamingResourceMonitoringSvc", _streamingResourceMonitoringSvc == null ? null : _streamingResourceMonitoringSvc.getFullName(),
                "source", _sources.stream().map(SourceDefinition::getAsData).toArray(IData[]::new),
                "process", _processDefinitions.values().stream().map(ProcessDefinition::getAsData).toArray(IData[]::new),
                "window", _window == null ? null : _window.getAsData(),
                "target", _target == null ? null : _target.getAsData());
        v.put(KEY_TRIGGER, t);
        return v;
    }

    @Override
    protected void fromData(Values v) {
        super.fromData(v);
        Object o = v.get(KEY_TRIGGER);
        // With no "trigger" IData, fromData returns after the inherited fields, so every setting
        // keeps its current value.
        if (!(o instanceof IData)) {
            return;
        }
        IData t = (IData) o;
        IDataCursor c = t.getCursor();
        // enabled is read through a cursor with the current value as the fallback, and the cursor
        // is destroyed before the ConfigData reads that follow.
        _enabled = IDataUtil.getBoolean(c, "enabled", _enabled);
        c.destroy();
        _aliasName = ConfigData.string(t, "aliasName");
        _clientId = ConfigData.string(t, "clientId");
        _executeUser = ConfigData.string(t, "executeUser");
        // ConfigData.number takes and returns a long, so the int settings are cast back. A stored
        // value outside the int range would be truncated by the cast.
        _pollingRequestSize = (int) ConfigData.number(t, "pollingRequestSize", _pollingRequestSize);
        _pollingInterval = ConfigData.number(t, "pollingInterval", _pollingInterval);
        _pollingIntervalUnit = ConfigData.constant(t, "pollingIntervalUnit", TimeUnit.class, _pollingIntervalUnit);
        _commitMode = ConfigData.constant(t, "commitMode", CommitMode.class, _commitMode);
        _minConsumers = (int) ConfigData.number(t, "minConsumers", _minConsumers);
        _maxConsumers = (int) ConfigData.number(t, "maxConsumers", _maxConsumers);
        _consumerCleanupDelay = ConfigData.number(t, "consumerCleanupDelay", _consumerCleanupDelay);
        _consumerCleanupDelayUnit = ConfigData.constant(t, "consumerCleanupDelayUnit", TimeUnit.class, _consumerCleanupDelayUnit);
        _consumerExpansionDelay = ConfigData.number(t, "consumerExpansionDelay", _consumerExpansionDelay);
        _consumerExpansionDelayUnit = ConfigData.constant(t, "consumerExpansionDelayUnit", TimeUnit.class, _consumerExpansionDelayUnit);
        // parseBoolean gives true only for the text "true", ignoring case. A missing entry
        // therefore sets false instead of keeping the current value, as the other settings do.
        _useParallelStreams = Boolean.parseBoolean(ConfigData.string(t, "useParallelStreams"));
        _parallelStreamsPoolSize = (int) ConfigData.number(t, "parallelStreamsPoolSize", _parallelStreamsPoolSize);
        _onDisconnect = ConfigData.constant(t, "onDisconnect", OnDisconnect.class, _onDisconnect);
        _failureAction = ConfigData.constant(t, "failureAction", FailureAction.class, _failureAction);
        _transientFailureAction = ConfigData.constant(t, "transientFailureAction", FailureAction.class, _transientFailureAction);
        String svc = ConfigData.string(t, "streamingResourceMonitoringSvc");
        // An empty or missing name clears the monitoring service instead of keeping the old one.
        _streamingResourceMonitoringSvc = svc == null || svc.isEmpty() ? null : NSName.create(svc);
        // Both lists are replaced, not appended to, so loading twice does not duplicate sources or
        // processing definitions.
        _sources = new ArrayList<>();
        IData[] list = ConfigData.array(t, "source");
        if (list != null) {
            for (IData s : list) {
                _sources.add(new SourceDefinition(s));
            }
        }
        _processDefinitions = new LinkedHashMap<>();
        list = ConfigData.array(t, "process");
        if (list != null) {
            for (IData p : list) {
                ProcessDefinition pd = new ProcessDefinition(p);
                // A null label is stored under "". A later definition with the same label replaces
                // the earlier one but keeps the earlier one's place in the map's order.
                _processDefinitions.put(pd.getLabel() == null ? "" : pd.getLabel(), pd);
            }
        }
        o = IDataUtil.get(t.getCursor(), "window");
        // A missing or non-IData window or target sets the field to null, even if one was set
        // before.
        _window = o instanceof IData ? WindowConfig.newInstance((IData) o) : null;
        o = IDataUtil.get(t.getCursor(), "target");
        _target = o instanceof IData ? TargetConfig.newInstance((IData) o) : null;
    }

    public boolean isEnabled() {
        return _enabled;
    }

    public void setEnabled(boolean enabled) {
        _enabled = enabled;
    }

    public String getAliasName() {
        return _aliasName;
    }

    public String getExecuteUser() {
        return _executeUser;
    }

    public int getPollingRequestSize() {
        return _pollingRequestSize;
    }

    public long getPollingInterval() {
        return _pollingInterval;
    }

    public TimeUnit getPollingIntervalUnit() {
        return _pollingIntervalUnit;
    }

    public long getPollingIntervalMillis() {
        // Example: the defaults, interval 1 in SECONDS, give 1000.
        return _pollingIntervalUnit.toMillis(_pollingInterval);
    }

    public CommitMode getCommitMode() {
        return _commitMode;
    }

    /** Whether the provider commits consumed events itself. */
    public boolean getAutoCommitProperty() {
        // Only AUTO counts as the provider committing; both SYNC and ASYNC leave committing to the
        // trigger.
        return _commitMode == CommitMode.AUTO;
    }

    /** The commit mode as the provider's consumer setting names it. */
    public String getCommitModeProperty() {
        // Example: the default SYNC gives "sync".
        return _commitMode.name().toLowerCase();
    }

    public int getMinConsumers() {
        return _minConsumers;
    }

    public int getMaxConsumers() {
        return _maxConsumers;
    }

    public long getConsumerCleanupDelay() {
        return _consumerCleanupDelay;
    }

    public TimeUnit getConsumerCleanupDelayUnit() {
        return _consumerCleanupDelayUnit;
    }

    public long getConsumerCleanupDelayMillis() {
        // Example: the defaults, 60 in SECONDS, give 60000; the expansion delay below works the
        // same way.
        return _consumerCleanupDelayUnit.toMillis(_consumerCleanupDelay);
    }

    public long getConsumerExpansionDelay() {
        return _consumerExpansionDelay;
    }

    public TimeUnit getConsumerExpansionDelayUnit() {
        return _consumerExpansionDelayUnit;
    }

    public long getConsumerExpansionDelayMillis() {
        return _consumerExpansionDelayUnit.toMillis(_consumerExpansionDelay);
    }

    public int getParallelStreamsPoolSize() {
        return _parallelStreamsPoolSize;
    }

    public OnDisconnect getOnDisconnect() {
        return _onDisconnect;
    }

    public FailureAction getFailureAction() {
        return _failureAction;
    }

    public FailureAction getTransientFailureAction() {
        return _transientFailureAction;
    }

    public NSName getStreamingResourceMonitoringSvc() {
        return _streamingResourceMonitoringSvc;
    }

    public Optional<SourceDefinition> getFirstSourceDefinition() {
        // The first source is the first one read from the stored "source" array. This is empty
        // when no sources were read.
        return _sources.stream().findFirst();
    }

    public String getFirstSourceReferenceId() {
        return getFirstSourceDefinition().map(SourceDefinition::getSourceReferenceId).orElse(null);
    }

    /** The label of the events: the first source's, else the first processing's. */
    public String getFirstLabel() {
        // The first source's label is used when it is not null; otherwise the label of the first
        // processing definition, or null if there is neither.
        String label = getFirstSourceDefinition().map(SourceDefinition::getLabel).orElse(null);
        if (label == null) {
            label = getFirstProcessDefinition().map(ProcessDefinition::getLabel).orElse(null);
        }
        return label;
    }

    public Map<String, ProcessDefinition> getProcessDefinitionMap() {
        // The live map is returned, so changes to it change the trigger and what toData writes.
        return _processDefinitions;
    }

    public Optional<ProcessDefinition> getFirstProcessDefinition() {
        // The first definition is the first label inserted. A later duplicate of that label still
        // sits in that first position.
        return _processDefinitions.values().stream().findFirst();
    }

    public List<IntermediateConfig> getFirstIntermediateConfigList() {
        // Null, not an empty list, when there is no processing definition;
        // getFirstTerminalConfigList below behaves the same way.
        return getFirstProcessDefinition().map(ProcessDefinition::getIntermediateOperations).orElse(null);
    }

    public List<TerminalConfig> getFirstTerminalConfigList() {
        return getFirstProcessDefinition().map(ProcessDefinition::getTerminalOperations).orElse(null);
    }

    public WindowConfig getWindowConfig() {
        return _window;
    }

    public TargetConfig getTarget() {
        return _target;
    }
}
