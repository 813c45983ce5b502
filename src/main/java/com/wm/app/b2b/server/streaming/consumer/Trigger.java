package com.wm.app.b2b.server.streaming.consumer;

import com.talrero.eventstreaming.api.serialization.Deserializer;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.PackageStore;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.globalvariables.GlobalVariablesManager;
import com.wm.app.b2b.server.invoke.HotDeploymentLifecycleHandler;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.StreamingBundle;
import com.wm.app.b2b.server.streaming.RuntimeConfiguration;
import com.wm.app.b2b.server.streaming.StreamingSubsystem;
import com.wm.app.b2b.server.streaming.StreamingSubsystemException;
import com.wm.app.b2b.server.streaming.admin.ConnectionAlias;
import com.wm.app.b2b.server.streaming.admin.EventSource;
import com.wm.app.b2b.server.streamprocessing.Invokable;
import com.wm.app.b2b.server.streamprocessing.ProcessingRules;
import com.wm.app.b2b.server.streamprocessing.operations.Intermediate;
import com.wm.app.b2b.server.streamprocessing.operations.Target;
import com.wm.app.b2b.server.streamprocessing.operations.Terminal;
import com.wm.app.b2b.server.streamprocessing.util.ServiceUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSStreamingTrigger;
import com.wm.streamprocessing.ProcessDefinition;
import com.wm.streamprocessing.SourceDefinition;
import com.wm.streamprocessing.operations.CalculateConfig;
import com.wm.streamprocessing.operations.CollectConfig;
import com.wm.streamprocessing.operations.IntermediateConfig;
import com.wm.streamprocessing.operations.InvokeServiceConfig;
import com.wm.streamprocessing.operations.TargetConfig;
import com.wm.streamprocessing.operations.TerminalConfig;
import com.wm.streamprocessing.operations.TransformConfig;
import com.wm.streamprocessing.windowing.WindowConfig;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Represent the run-time event trigger. Instances of this class are registered in the TriggerConfiguration.
 *
 */
public class Trigger extends NSStreamingTrigger
    implements HotDeploymentLifecycleHandler, Invokable {

    private static final String _bundleName = "com.wm.app.b2b.server.resources.StreamingBundle";
    private RuntimeConfiguration getRtConfig() {
        return StreamingSubsystem.getInstance().getRuntimeConfiguration();
    }

    private static final String TIME_HR = BundleUtil.getString(BundleUtil.getBundle(_bundleName), "TIME_HR");
    private static final String TIME_MIN = BundleUtil.getString(BundleUtil.getBundle(_bundleName), "TIME_MIN");
    private static final String TIME_SEC = BundleUtil.getString(BundleUtil.getBundle(_bundleName), "TIME_SEC");
    private static final String TIME_MS = BundleUtil.getString(BundleUtil.getBundle(_bundleName), "TIME_MS");
    private static final String TIME_HOURS = BundleUtil.getString(BundleUtil.getBundle(_bundleName), "TIME_HOURS");
    private static final String TIME_MINUTES = BundleUtil.getString(BundleUtil.getBundle(_bundleName), "TIME_MINUTES");
    private static final String TIME_SECONDS = BundleUtil.getString(BundleUtil.getBundle(_bundleName), "TIME_SECONDS");
    private static final String TIME_MILLISECONDS = BundleUtil.getString(BundleUtil.getBundle(_bundleName), "TIME_MILLISECONDS");

    private static final String KEY_TRIGGER_RUNTIME_DATA = "triggerRuntimeData";
    private static final String KEY_ALIAS_RUTIME_DATA = "aliasRuntimeData";
    private static final String KEY_STATUS = "status";
    private static final String KEY_STATUS_DISPLAY_VALUE = "status_display";
    private static final String KEY_CONNECTED = "connected";
    private static final String KEY_CONSUMER_COUNT = "consumerCount";
    private static final String KEY_LAST_ERROR = "lastError";
    private static final String KEY_LAST_ERROR_DISPLAY = "lastError_display";
    private static final String KEY_ERROR_REASON = "errorReason";
    private static final String KEY_ERROR_REASON_DISPLAY = "errorReason_display";
    private static final String KEY_COMBINED_STATUS = "combinedStatus";

    private static final String KEY_STATE = "state";
    private static final String KEY_STATE_DISPLAY = "state_display";

    /** 
     * Lock guarding updates of the stored node data (the enabled flag written to disk).
     */
    private static final Object _nodeDataLock = new Object();

    /**
     * The state of the trigger.
     */
	public enum State {
		// enabled = true, and dispatcher does NOT report status of 'suspended'.
		ENABLED("TRIGGER_STATE_ENABLED"),

		// enabled = true, and dispatcher status is reported as 'suspended'.
		SUSPENDED("TRIGGER_STATE_SUSPENDED"),

		// enabled = false.
		DISABLED("TRIGGER_STATE_DISABLED"),

		TEMP_DISABLED("TRIGGER_STATE_TEMP_DISABLED"); 


		private final String displayName;
		
		private State(String display) { 
			this.displayName = display;
		}

		public String toString() {
			return BundleUtil.getString(BundleUtil.getBundle(_bundleName), displayName);
		}
    }
    
    enum FailureType {
    	PROCESSING_ERROR ("Processing Failure"),
    	RUNTIME_ERROR ("Trigger Failure"),
    	ALIAS_ERROR ("Connection Alias Error"),
    	INVALID ("Invalid Configuration");

    	private final String display;
    	private FailureType (String value) { display = value; }

    	public String toString() {
    		return display;
    	}
    }

    /** The throwable from the last attempt to start the trigger. Set to null if trigger starts successfully. */
	private Throwable _lastError;

	/** The reason for the failure categorized as an enum value. */
	private FailureType _errorReason = null;

    /** The dispatcher that manages the consumers. Null while the trigger is stopped. */
    private ConsumerTaskDispatcher _dispatcher = null;

	/** The Server Session of this trigger. */
	private Session _serverSession;

	/** The lock for getServerSession method to keep the server session as a singleton for a Trigger instance. */
	private final Object _serverSessionLock = new Object();
	
	/**
	 * Timeout in seconds used when stopping the consumers.
	 */
	private static final int STOP_REQUEST_TIMEOUT_DEFAULT = 10; // default 10
	private static final int STOP_REQUEST_TIMEOUT = Config.getPositiveIntProperty(STOP_REQUEST_TIMEOUT_DEFAULT, "watt.server.streaming.trigger.stopRequestTimeout");

	/** The time this trigger instance was created. */
	private final Instant _createdAt = Instant.now();

	/** The time of the most recent stop. Null if never stopped. */
	private Instant _stoppedAt = null;

    /**
     * The constructor.
     *
     * @param ns the namespace that contains this trigger
     * @param data the IData document describing the trigger
     */
    public Trigger(Namespace ns, IData data) {
        super(ns, data);
    }

    /** 
     * IData document to create the trigger. 
     */
    public void setFromData(IData data) {
        IDataCursor dc = data.getCursor();
        IDataUtil.put(dc, "trigger_type", "streaming-trigger");

        super.setFromData(data);
	}

    /**
     * Builds the consumer properties needed to create
     * a consumer, using the active trigger properties.
     *
     * @return a map containing the consumer configuration properties
     */
    public Map<String, Object> getConsumerConfig() {
        return getConsumerConfig(true);
    }

    /**
     * @param isRuntime if wanting the configuration to be used for a consumer in the runtime.
     *
     * @return a map containing the consumer configuration properties
     */
    public Map<String, Object> getConsumerConfig(boolean isRuntime) {

		try {
			String referenceId = getFirstSourceReferenceId();
			if(referenceId == null || referenceId.length() < 1) {
				throw new IllegalArgumentException("Invalid trigger: Missing Event Specification name");
			}
			ConnectionAlias alias = null;
			try {
				alias = getRtConfig().getConnectionAlias(getAliasName());
			}
	        catch(Exception e) {
	        	throw new IllegalArgumentException("Invalid Trigger alias configuration: " + e);
	        }

	        EventSource source = alias.getEventSource(referenceId);

			if (source == null) {
				throw new IllegalArgumentException("Invalid Trigger: No event source specification found with name " + referenceId);
			}
			
			source.validate();

	        // The runtime configuration needs a live dispatcher to act as partition assignment
	        // handler. Display callers pass false to skip this check.
	        if (isRuntime && _dispatcher == null) {
	        	throw new RuntimeException("Dispatcher not created yet");
	        }

	        // getClientIdValue returns null for an alias client id of "$none", in which case
	        // no group id is added to the configuration.
	        var configMap = new HashMap<String, Object>(Map.<String, Object>of(
					"streaming.topic", source.getTopicName(),
					"enable.auto.commit", Boolean.valueOf(getAutoCommitProperty()),
					"key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer",
					"value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer",
					"max.poll.records", String.valueOf(getPollingRequestSize()),
					"streaming.consumer.partition.assignment.handler", _dispatcher != null ? _dispatcher : "disabled-trigger-dispatcher",
					"streaming.consumer.commit.mode", getCommitModeProperty()
			));
	        String groupId = getClientIdValue();
	        if (groupId != null) {
	        	configMap.put("group.id", groupId);
	        }
	        
	        return configMap;
		}
		catch (Throwable t) {
			JournalLogger.logError(998, 180, "Event trigger " + getName() + " failed to load Consumer Configuration: " + t);
			throw new RuntimeException("Event trigger " + getName() + " failed to load Consumer Configuration: " + t);
		}
    }

    /**
     * If substitution variables are present within the clientId value, then the resulting 
     * string is invalid and exception is thrown.
     * @throws Exception
     */
    public void validateClientIdValue() throws Exception {
    	String clientIdValue = getClientIdValue();
    	// Test that no global variables are in clientIdValue string
    	if(clientIdValue != null && clientIdValue.contains("$")) {
    		throw new Exception("Event trigger " + getName() + " has a clientId with unsupported substitution variable. Supported variables are '$none' and '$default'. Value = " + _clientId);
    	}
    }
    
    /**
     * Returns the clientIdValue for this trigger, after substitution of any global variables. Can't just substitute on alias clientId, because
     * then can't tell if alias clientId was $default. Depending on if the alias config uses "$default", the trigger could end up with the global variable
     * value or the full trigger name as its clientId, neither of which is the same as the trigger clientId, although the trigger clientId value is causing the
     * issue.
     * @return String clientIdValue after variable substitution
     */
    public String getClientIdValue()
    {
    	String packageName = null;
		String aliasClientId = "";
    	
		// If the alias lookup fails, the alias client id stays "" and the package stays null. The
		// result then falls back to the trigger-only client id.
		try {
			ConnectionAlias alias = getRtConfig().getConnectionAlias(getAliasName());
        	aliasClientId = alias.getClientId();
        	packageName = alias.getPackage();
       	} catch (Exception e) {
       		// Leave values as default, can't do anything
        }
        
    	// Substitute global variables in trigger clientId (if blank, it matches the $default token used in alias)
    	String triggerClientId;
    	if(_clientId != null && _clientId.length() >= 1)
    	{
    		triggerClientId = GlobalVariablesManager.getInstance().substituteVariables(_clientId, packageName, false);
    	}
    	else
    	{
    		// Use trigger name (periods substituted with underscores, colons with double underscores) as token value
    	    triggerClientId = getName().replaceAll("\\.", "_").replace(":", "__");
    	}
    	
    	String groupId;
    	if(aliasClientId != null && aliasClientId.length() >= 1)
    	{
    		// "$none" means there is no group id at all, so the method returns null.
    		if (aliasClientId.equals("$none"))
    		{
    			groupId = null;
    		}
    		else
    		{
    			// Substitute global variables in alias clientId, and prepend to result
    			groupId = GlobalVariablesManager.getInstance().substituteVariables(aliasClientId, packageName, false) + "_" + triggerClientId;
    		}
    	}
    	else // alias config == $default or empty
    	{
    		groupId = triggerClientId;
    	}
    	
    	return groupId;	
    }
    
    /**
     * Returns an IData representation of this Trigger.
     * @return IData representation of this Trigger.
     */
    public IData getAsData() {
    	return getAsData(false);
    }
    
    /**
     * Returns an IData representation of this Trigger.
     * @param forDisplay if the data should have display-friendly names for fields.
     * @return IData representation of this Trigger.
     */
    public IData getAsData(boolean forDisplay)
    {
        IData data = super.getAsData();
        
        if(forDisplay) {
	
	        IDataCursor dc = data.getCursor();
	        
			// A missing "trigger" entry makes the display variant return null instead of data.
			if (!dc.first("trigger")) {
				return null;
			}
			
			IData localInfo = (IData) dc.getValue();
			IDataCursor trigDc = localInfo.getCursor();
	
	        String clientIdValue = getClientIdValue();
			trigDc.insertAfter("clientIdValue", clientIdValue);
	        
	        // Insert display value
	        if(_clientId != null && _clientId.length() >= 1 && (!_clientId.equals(clientIdValue)))
	        {
	        	 trigDc.insertAfter("clientIdDisplay", "[" + _clientId + "] " + clientIdValue);
	        }
	        else // User value is blank or same as resolved value
	        {
	        	 trigDc.insertAfter("clientIdDisplay", clientIdValue);
	        }
	        
	        // Inserts "clientIdValue" a second time, after the display key.
	        trigDc.insertAfter("clientIdValue", clientIdValue);
	        
	        // Update display for various time duration settings
	        trigDc.insertAfter("consumerExpansionDelayDisplay", formatTimeAndTimeUnit(getConsumerExpansionDelay(), getConsumerExpansionDelayUnit()));
	        trigDc.insertAfter("consumerCleanupDelayDisplay", formatTimeAndTimeUnit(getConsumerCleanupDelay(), getConsumerCleanupDelayUnit()));
	        trigDc.insertAfter("pollingIntervalDisplay", formatTimeAndTimeUnit(getPollingInterval(), getPollingIntervalUnit()));

	        String aliasStatusCombinedString =null;
	        Map<String, Object> connectionConfig = null;

	        String aliasStatusName, aliasStatusString, aliasProviderStatusName, aliasProviderStatusString;
	        boolean aliasConnected;
	        IData aliasData = IDataFactory.create();
	        dc = aliasData.getCursor();
	        try
	        {
	        	ConnectionAlias alias = getRtConfig().getConnectionAlias(getAliasName());
	        	aliasStatusName = alias.getStatus().name();
	        	aliasStatusString = alias.getStatus().toString();
	        	
	        	aliasConnected = alias.isConnected();
	        	aliasProviderStatusName = alias.getProviderStatus().name();
	        	aliasProviderStatusString = alias.getProviderStatus().toString();
	        
	        	if(!alias.getStatus().equals(ConnectionAlias.ConnectionStatus.RUNNING))
	        	{
	        		aliasStatusCombinedString = aliasStatusString; // Set combined status if other than RUNNING
	        	}
	        	
	        	connectionConfig = alias.getConnectionConfig();

	        	// Add Event Specification definition to trigger item
	        	IData[] sourceDataArray = IDataUtil.getIDataArray(trigDc, "source");
	        	IDataCursor srcCr;
		        if(sourceDataArray != null && sourceDataArray.length > 0)
		        {
		        	for(IData sourceData : sourceDataArray) {
		        		if(sourceData != null)
		        		{
		        			srcCr = sourceData.getCursor();
		        			String referenceId = IDataUtil.getString(srcCr, "referenceId");
		        			if(referenceId != null && referenceId.length() > 0) {
		        				EventSource source = alias.getEventSource(referenceId);
		        				if(source != null)
		        					IDataUtil.put(srcCr, "specification", source.getAsData());
		        			}
		        		}
		        	}
		        }

	        }
	        catch(Exception e)
	        {
	        	aliasStatusName = ConnectionAlias.ConnectionStatus.UNDEFINED.name();
	        	aliasStatusString = ConnectionAlias.ConnectionStatus.UNDEFINED.toString();
	        	aliasStatusCombinedString = ConnectionAlias.ConnectionStatus.UNDEFINED.toString();
	        	aliasProviderStatusName = ConnectionAlias.ProviderStatus.UNKNOWN.name();
	        	aliasProviderStatusString = ConnectionAlias.ProviderStatus.UNKNOWN.toString();
	        	aliasConnected = false;
	        }
	
	        dc.insertAfter(KEY_STATUS, aliasStatusName);
	        dc.insertAfter(KEY_STATUS_DISPLAY_VALUE, aliasStatusString);
	        dc.insertAfter("provider_status", aliasProviderStatusName);
	        dc.insertAfter("provider_status_display", aliasProviderStatusString);
	        dc.insertAfter(KEY_CONNECTED, aliasConnected);
	
	        trigDc.insertAfter(KEY_ALIAS_RUTIME_DATA, aliasData);
	        
	        IData runtimeData = IDataFactory.create();
	        dc = runtimeData.getCursor();
	
	        dc.insertAfter(KEY_STATUS, getStatus().name());
	        dc.insertAfter(KEY_STATUS_DISPLAY_VALUE, getStatus().toString());
	        dc.insertAfter(KEY_CONNECTED, getStatus().equals(ConsumerTaskDispatcher.Status.RUNNING));
	        dc.insertAfter(KEY_CONSUMER_COUNT, getConsumerCount());
	
	        dc.insertAfter(KEY_LAST_ERROR, getLastError());
	        // This assumes _errorReason is non-null whenever a last error exists; setLastError
	        // always sets both together. Alias errors get no display text here.
	        if(getLastError() != null && !_errorReason.equals(FailureType.ALIAS_ERROR))
	        	dc.insertAfter(KEY_LAST_ERROR_DISPLAY, getLastError().getLocalizedMessage() != null ? getLastError().getLocalizedMessage() : getLastError().toString());

	        dc.insertAfter(KEY_ERROR_REASON, _errorReason != null ? _errorReason.name() : null);
	        dc.insertAfter(KEY_ERROR_REASON_DISPLAY, _errorReason != null ? _errorReason.toString() : null);
	        
	        // Provide a status combining either alias status or issues starting trigger together
			State state = getState();
	        dc.insertAfter(KEY_STATE, state.name());
	        dc.insertAfter(KEY_STATE_DISPLAY, state.toString());
	        
	        String combinedStatus = getStatus().toString();
	        
	        if(combinedStatus != null)
	        {
	        	// An ENABLED trigger shows an alias status other than RUNNING first, and otherwise
	        	// its failure reason. A DISABLED trigger shows the reason only for processing
	        	// failures.
	        	if (state.equals(State.ENABLED)) {
	        		if(aliasStatusCombinedString !=null && aliasStatusCombinedString.length() > 0)
	        		{
	        			combinedStatus += " (Connection Alias " + aliasStatusCombinedString + ")";
	        		}
	        		else if (_errorReason != null && _errorReason.toString() != null) {
	        			combinedStatus += " (" + _errorReason + ")";
	        		}
	        	} else if (state.equals(State.DISABLED) 
	        			&& _errorReason != null && _errorReason.equals(FailureType.PROCESSING_ERROR)) {
        			combinedStatus += " (" + _errorReason + ")";
        			
        		} else // SUSPENDED, or DISABLED without a processing failure
	        	{
	        		combinedStatus += " (Trigger " + state + ")";
	        	}
	        	
	        	dc.insertAfter(KEY_COMBINED_STATUS, combinedStatus);
	        }
	        
	        trigDc.insertAfter(KEY_TRIGGER_RUNTIME_DATA, runtimeData);
	
	        Map<String, Object> consumerConfig = null;
	        
	        try {
	        	consumerConfig = getConsumerConfig(false);
	        }
	        catch(Throwable t) {
	        	// Building the consumer config for display can replace the last error with
	        	// INVALID, even on a read-only call.
	        	setLastError(t, FailureType.INVALID);
	        }
	        
	        // The array is sized for both maps so that the two loops below fill it exactly.
	        int configSize = (consumerConfig != null ? consumerConfig.size() : 0) + (connectionConfig != null ? connectionConfig.size() : 0);
	        IData[] configurationParameters = new IData[configSize];
	        
		    	int i = 0;
	        if (connectionConfig != null)
	        {
	      		   // sort the config map for display - provider config & resolved consumer config
	        	Map<String, Object> treeMap = new TreeMap<String, Object>(connectionConfig);
	        	for (Map.Entry<String, Object> entry : treeMap.entrySet()) {
	        		configurationParameters[i] = IDataFactory.create();
	        		dc = configurationParameters[i++].getCursor();
	        		// Any key containing "password", in any case, is masked for display.
	        		if(entry.getKey().toLowerCase().contains("password")) {
	        			IDataUtil.put(dc, entry.getKey(), "*****");
	        		}
	        		else {
	        			IDataUtil.put(dc, entry.getKey(), entry.getValue()); 
	        		}
	        	}
	        }
        
	        if (consumerConfig != null)
	        {
	        	Map<String, Object> treeMap = new TreeMap<String, Object>(consumerConfig);
	        	for (Map.Entry<String, Object> entry : treeMap.entrySet()) {
	        		configurationParameters[i] = IDataFactory.create();
	        		dc = configurationParameters[i++].getCursor();
	        		if(entry.getKey().toLowerCase().contains("password")) {
	        			IDataUtil.put(dc, entry.getKey(), "*****");
	        		}
	        		else {
	        			IDataUtil.put(dc, entry.getKey(), entry.getValue()); 
	        		}
	        	}
	        }
	        
	        IDataUtil.put(trigDc, "configurationParameters", configurationParameters);
	        
	        // Add the Consumers report if the dispatcher has started it.
	        IData[] triggerConsumers = getConsumersReport();
	        IDataUtil.put(trigDc, "triggerConsumers", triggerConsumers);
	    
	        Duration duration = getLastDispatcherStatusChange();
	        IDataUtil.put(trigDc, "lastDispatcherStatusChange", duration.toMillis());
	        IDataUtil.put(trigDc, "lastDispatcherStatusChangeDisplay", formatDurationDisplay(duration));
	
	        dc.destroy();
	        trigDc.destroy();
        }
        
        return data;
    }

    /**
     * Returns the time elapsed since the last dispatcher status change, the last stop of the trigger,
     * or the creation of the trigger, whichever applies.
     * @return Duration since last status change
     */
    public Duration getLastDispatcherStatusChange()
    {
    	Duration duration;
    	if (_dispatcher != null) // started, so use last time it stopped or started
    	{
    		duration = Duration.between(_dispatcher.getLastStatusChangeTime(), Instant.now());
    	}
    	else if (_stoppedAt != null) // stopped previously
    	{
    		duration = Duration.between(_stoppedAt, Instant.now());
    	}
    	else // never run
    	{
        	duration = Duration.between(_createdAt, Instant.now());
    	}
    	
    	return duration;
    }
    
    /**
     * Returns the consumer report of the dispatcher.
     * return Consumer IData[] or an empty IData array if no dispatcher exists.
     */
    public IData[] getConsumersReport()
    {
    	IData[] triggerConsumers;
    	if (_dispatcher != null)
    	{
    		triggerConsumers = _dispatcher.getConsumerReport();
    	}
    	else
    	{
    		triggerConsumers = new IData[0];
    	}
    	return triggerConsumers;
    }
    
    /**
     * Returns the name assigned to this Trigger.
     *
     * @return The name assigned to this Trigger.
     */
    public String getName() {
        return getNSName() != null ? getNSName().getFullName() : null;
    }

    /**
     * Indicate if the parallel processing is enabled for this Trigger.
     *
     * @return boolean<br>
     *         - <code>true</code>  indicates use of parallel streams<br>
     *         - <code>false</code> indicates only the traditional processing
     */
    public boolean useParallelStreams() {
    	return _useParallelStreams;
    }

    /**
     * Indicate if remaining items should be flushed on disconnect.
     *
     * @return boolean<br>
     *         - <code>true</code>  indicates the on-disconnect setting is FLUSH
     *         - <code>false</code> otherwise
     */
    public boolean flushOnDisconnect() {
		return _onDisconnect != null && _onDisconnect.equals(NSStreamingTrigger.OnDisconnect.FLUSH);
	}

    /**
     * Forward the indicated events to the indicated event destination specification
     * by invoking the wm.server.streaming:forward service.
     * 
     * @param events The events to forward. Not null.
     * @param eventSourceName The name of the event destination specification in which to store the events. Not null.
     * @throws StreamingSubsystemException if the forward service fails.
     */
    public void forward(IData[] events, String eventSourceName) throws StreamingSubsystemException {
    	IData input = IDataFactory.create();
    	IDataCursor ic = input.getCursor();

    	IDataUtil.put(ic, "connectionAliasName", getAliasName());
    	IDataUtil.put(ic, "eventSourceName", eventSourceName);
    	IDataUtil.put(ic, "events", events);
    	ic.destroy();
		try {
			Service.doInvoke("wm.server.streaming", "forward", input);
		} catch (Exception e) {
			throw new StreamingSubsystemException(e);
		}

        JournalLogger.logDebugPlus(2, 998, 180, "Event trigger " + getName() + " forwarded " + events.length + " event(s) using event source " + eventSourceName);
    }

	/**
	 * First half of a non-immediate stopping of a trigger; asks the dispatcher to prepare to stop.
	 */
	public void prepareToStopTrigger() {
		if (_dispatcher != null) {
			_dispatcher.prepareToStop();
		}
	}
	
	public void stopTrigger(boolean force) {
		JournalLogger.logDebugPlus(4, 998, 179, "[DEBUG " + getName() + "]: stop trigger: force = " + force);

		// A forced stop waits at most the default of 10 seconds, even when the configured
		// stopRequestTimeout is larger. A smaller configured value still wins, e.g. a setting of
		// 30 gives 10 and a setting of 5 gives 5.
		if (force)
			stopTrigger(Math.min(STOP_REQUEST_TIMEOUT, STOP_REQUEST_TIMEOUT_DEFAULT));
		else
			stopTrigger(STOP_REQUEST_TIMEOUT);
	}
	
    /**
     * Stop the trigger from running. The trigger will still be enabled.
     * @param timeoutInSeconds maximum time to wait for the consumers to stop.
     */
    public void stopTrigger(int timeoutInSeconds) {
    	
		if (_dispatcher != null) {
			_dispatcher.stopConsumers(timeoutInSeconds);
		}
		
		// The stop time is recorded even when there was no dispatcher to stop.
		// getLastDispatcherStatusChange then measures from this moment instead of from creation.
		_stoppedAt = Instant.now(); // track the latest time the dispatcher was stopped, even if not due to running before.
		// Clearing the dispatcher makes the next startTrigger build a fresh
		// ConsumerTaskDispatcher. It also makes getStatus report STOPPED and getConsumerCount
		// report 0.
		_dispatcher = null; // subsequent register needs a new instance
    }

    /**
     * Suspend the trigger, so that it stops processing events until it is resumed.
     */
    public void suspend() {
		if (_dispatcher != null) {
			_dispatcher.suspendAllTasks();
			JournalLogger.logDebug(212, 180, getName());
		}
    } 

    public int getConsumerCount() {
    	if (_dispatcher != null) {
        	return _dispatcher.count();        		
    	}
    	return 0;
    }
    
    /**
     * If the trigger is in a running, active state.
     * @return true if any consumers are running, false otherwise
     */
    public boolean isRunning() {
    	if (_dispatcher != null) {
        	return _dispatcher.areAnyConsumersRunning();        		
    	}
    	
    	return false;
    }
    
    /**
     * Enable the trigger, and start it so that it begins or continues processing events.
     * @throws Exception Thrown if there is an error validating the connection or starting the trigger.
     */
    public void enable() throws Exception {
    	enable(true);
    }
    
    public void enable(boolean internalCall) throws Exception {
    	// A suspended dispatcher is resumed in place rather than recreated. Because of the null
    	// check, a SUSPENDED status can only come from an existing dispatcher anyway.
    	if (getStatus().equals(ConsumerTaskDispatcher.Status.SUSPENDED)
    			&& _dispatcher != null) {
    		resume();
    	}
    	else if (isEnabled() && isRunning()) {
    		// make sure tasks are resumed
    		_dispatcher.resumeAllTasks();
    	}
    	else { // enable and start trigger, but it might not be running if the connection is still starting
        	setEnabled(true);

        	try {
        		// start the trigger if the connection is available; otherwise, let it start when the connection is ready
        		validate();
        		ConnectionAlias alias = getRtConfig().getConnectionAlias(getAliasName());
        		if (alias.isConnected()) {
        			startTrigger(alias);
        		}
        	}
        	catch(Exception ex) {
        		// Enabled is switched back off in memory before the rethrow. setEnabledOnDisk
        		// below is then skipped, so the stored flag is never set to true for a failed
        		// enable.
        		setEnabled(false);
        		// startTrigger sets RUNTIME_ERROR itself before rethrowing. This check keeps that
        		// value, and only validation or alias-lookup failures are tagged here.
        		if (getLastError() == null) { // otherwise, startTrigger() tagged the exact type.
        			setLastError(ex, FailureType.RUNTIME_ERROR);
        		}
        		throw ex;
        	}
        	
        	// The enabled flag is persisted only after validation and any start attempt have
        	// passed. If the alias is not yet connected, the trigger is still saved as enabled,
        	// and it is left to start once the connection is ready.
        	setEnabledOnDisk(true); 

			if (!internalCall) {
				TriggerResourceMonitor.getInstance().removeTriggerAfterManualRestart(this);
			}
    	}
    	JournalLogger.logInfo(998, 179, "Event trigger " + getName() + " has been enabled");
    }
    
    /**
     * Disable the trigger.
     * @throws Exception Thrown if there is an error.
     */
    public void disable() throws Exception {
    	setEnabled(false);
    	stopTrigger(false);
    	setEnabledOnDisk(false); 
        JournalLogger.logInfo(998, 179, "Event trigger " + getName() + " has been disabled");
    }
    
    /**
     * Disable the trigger in memory because of a processing failure.
     * @param t the Thrown exception
     */
    public void disableForFailure(Throwable t) {
    	setEnabled(false);
    	stopTrigger(false); 
    	setLastError(t, FailureType.PROCESSING_ERROR);
        JournalLogger.logInfo(998, 179, "Event trigger " + getName() + " has been disabled because of trigger failure: " + t);
    }
    
    public ConsumerTaskDispatcher.Status getStatus() {
        if (_dispatcher != null) {
        	return _dispatcher.getStatus();
        	
        }
        return ConsumerTaskDispatcher.Status.STOPPED;
    }
    
    /**
     * Returns an IData containing messaging source specific information.
     *
     * @return an IData containing information unique to the protocol type.
     */
	public IData getProtocolInfo() {
        IData kafkaData = IDataFactory.create();
        IDataCursor kafkaCr = kafkaData.getCursor();
        IDataUtil.put(kafkaCr, "connectionAliasName", getAliasName());
        IDataUtil.put(kafkaCr, "triggerName", getName());
        IDataUtil.put(kafkaCr, "topic", "");
        kafkaCr.destroy();
        return kafkaData;
	}

    /**
     * Returns the name of the protocol type.
     *
     * @return the name of the protocol type.
     */
	public String getProtocolType() {
		return "";
	}

    /**
     * Implementation of callback interface used to interrupt server
     * for initiation of hot deployment.
     */
	public void hotDeploymentStarted() { }
	
    /**
     * Implementation of callback interface used to resume the server
     * after completion of a hot deployment operation is completed.
     */
	public void hotDeploymentEnded() { }
	
    /**
     * Implementation of callback interface used to resume the server
     * after a hot deployment operation is cancelled.
     */
	public void hotDeploymentCancelled() { }

    /**
     * Start this trigger from running.
     */
	public void startTrigger() throws Exception
	{
		ConnectionAlias alias = getRtConfig().getConnectionAlias(getAliasName());
		startTrigger(alias);
	}

	/**
     * Creates the dispatcher if needed and starts its consumers.
     *
     * @param alias the connection alias.
     */
	private void startTrigger(ConnectionAlias alias) throws Exception {
		if (JournalLogger.isLogEnabled(179, 5)) {
			JournalLogger.logDebugPlus(2, 222, 179, 
				new Object[] { this.getName(), getStatus(),
							   alias == null ? "null" : alias.getName(),
							   alias == null ? "null" : alias.getProviderType(),
							   getMinConsumers(),
							   getLastError() });
		}
		else {
			JournalLogger.logInfo(221, 179, getName());
		}
		// Check current state, values, connection etc
		if (alias == null || ! alias.isConnected() || !alias.isEnabled()) {
			return;
		}

		// Calling this again on a runnable dispatcher is a no-op apart from logging. It does not
		// start consumers a second time.
		if (_dispatcher != null && _dispatcher.isRunnable()) {
    		JournalLogger.logInfo(306, 179, new String[] { getName(), _dispatcher.getStatus().toString() });
			return;
		}

		try {
			// An existing dispatcher that is not runnable is reused and restarted here. Only
			// stopTrigger clears it so that a new one gets built.
			if (_dispatcher == null) {
				ConsumerThreadPool threadPool = StreamingSubsystem.getInstance().getTriggerConfiguration().getThreadPool();
				_dispatcher = new ConsumerTaskDispatcher(alias, this, threadPool);
			}
			_dispatcher.startConsumers();

    		// The last error and its reason are cleared only after the consumers have started
    		// without throwing.
    		resetError();

			JournalLogger.logInfo(210, 179, getName());
		}
		catch(Exception ex) {
    		setLastError(ex, FailureType.RUNTIME_ERROR);
    		throw ex;
    	}
    	catch(Throwable t) {
    		setLastError(t, FailureType.RUNTIME_ERROR);
    		t.printStackTrace();
    		Server.logError(t);
    		throw new Exception("Starting Event trigger failed: " + t);
    	}
	}

	public Throwable getLastError() {
		return _lastError;
	}

	public void setLastError(Throwable lastError, FailureType errorReason) {
		_lastError = lastError;
		_errorReason = errorReason;
	}

	private void setEnabledOnDisk(boolean enabledValue) throws Exception {
		// This is a static lock, so disk updates of the enabled flag are serialized across all
		// triggers, not just this one.
		synchronized (_nodeDataLock) {
    		IDataCursor dc = getAsData().getCursor();
    		if (!dc.first("trigger")) {
    			throw new StreamingSubsystemException(StreamingBundle.UNEXPECTED_ERROR, new String[] {getName(), "[StreamingTrigger#setEnabledOnDisk] nodedata not formatted correctly."});
    		}
    		IData localInfo = (IData) dc.getValue();
    		dc.destroy();
    		dc = localInfo.getCursor();
    		// The value is written into the IData returned by getAsData(). The second getAsData()
    		// call below is expected to reflect that put; if getAsData() returns a fresh copy, the
    		// written value is lost.
    		IDataUtil.put(dc, "enabled", enabledValue);
    		dc.destroy();

    		try {
	    		com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(getPackage().getName());
	    		PackageStore pkgStore = pkg.getStore();
	    		pkgStore.updateDescription(getNSName(), getAsData());
    		}
    		catch(Exception ex) {
    			Server.logError(ex);
    		}
		}
	}
	
	/**
	 * Resume a suspended trigger to running. Only called if the dispatcher exists.
	 */
	private void resume() {
		_dispatcher.resumeAllTasks();
		setEnabled(true);

		resetError();

		JournalLogger.logDebug(213, 179,  getName());
	}

	private void resetError() {
		_lastError = null;
		_errorReason = null;
	}
	
    /**
     * Register this trigger; Start the trigger if enabled.
     */
	public boolean register() {
		// Registration is refused for a missing or empty alias name. Note that unregister uses "<=
		// 1", which also rejects one-character names.
		if (_aliasName == null || _aliasName.length() <= 0) {
			return false;
		}
		
		ConnectionAlias alias = null;
		JournalLogger.logInfo(998, 179, "Registering Event trigger " + getName() + " using alias " + _aliasName);
		
		// For a disabled trigger no alias lookup or start is attempted, but it is still registered
		// with the trigger configuration.
		if (isEnabled()) {
			try {
				alias = getRtConfig().getConnectionAlias(getAliasName());
			}
			catch(Exception ex) {
				JournalLogger.logError(206, 179, getName(), ex);
				setLastError(ex, FailureType.ALIAS_ERROR);
			}

			if (alias != null) {
				if (alias.isConnected()) {
					try {
						startTrigger(alias);
					}
					catch(Exception ex) {
						JournalLogger.logError(205, 179, getName(), ex);
						setLastError(ex, FailureType.RUNTIME_ERROR);
						// The alias is told about the failure, along with the failed state code.
						alias.addFailedTrigger(getName(), ConnectionAlias.FailedStateCode.TRIGGER_FAILED_WHILE_REGISTERING);
					}
                    JournalLogger.logInfo(998, 179, "Trigger "+getName()+"is now registered.");
				}
				else {
			    JournalLogger.logInfo(998, 179, "Event trigger "+getName()+ " was not started during registration because alias "+alias.getName()+" is "+(alias.isEnabled() ? "still starting (alias status = "+alias.getStatus()+")" : "disabled."));
			    if (alias.isEnabled()) {
			    	// Only an enabled alias that is still starting records the trigger as failed.
			    	// A disabled alias records nothing.
			    	alias.addFailedTrigger(getName(), ConnectionAlias.FailedStateCode.TRIGGER_FAILED_WHILE_REGISTERING);
			    }
				}
			}
		}
		try {
			StreamingSubsystem.getInstance().getTriggerConfiguration().registerTrigger(this);
			
			return true;
		}
		catch(Exception ex) {
			JournalLogger.logError(303, 179, getName(), ex);
			return false;
		}		
    }
    
    /**
     * Unregister this trigger.
     */
    public boolean unregister() {
    	JournalLogger.logDebugPlus(4, 998, 179, "[DEBUG " + getName() + "] unregistering: enabled = " + isEnabled() + ", aliasName = " + _aliasName + ", dispatcher = " + _dispatcher);

    	if (_aliasName == null || _aliasName.length() <= 1) {
			return false;
		} 
    	
    	// Only an enabled trigger with a runnable dispatcher is disabled in memory and
    	// force-stopped. A disabled flag set here is never written to disk.
    	if (isEnabled() && _dispatcher != null && _dispatcher.isRunnable()) {
    		// if unregister is called, set enabled to false.
    		setEnabled(false);
			stopTrigger(true);
		}

		try {
			StreamingSubsystem.getInstance().getTriggerConfiguration().unregisterTrigger(this);
			
			return true;
		}
		catch(Exception ex) {
			JournalLogger.logError(303, 179, getName(), ex);
			return false;
		}
    }
    
    /**
     * Verify whether this Trigger is ready for registration into the runtime configuration.
     * @throws StreamingSubsystemException a wrapped exception from lower validation
     */
	public void validateForRuntime() throws StreamingSubsystemException {
		if (! isEnabled()) { // don't bother
			return;
		}

		validate();
		
		if (getAliasName() != null && getAliasName().length() >= 1) {
    		getRtConfig().getConnectionAlias(getAliasName());
		}
		else { // validate() should already have caught this
			throw new StreamingSubsystemException(StreamingBundle.INVALID_RUNTIME_TRIGGER, new String[] {getName(), "missing alias name"});
		}
	}

	@Override
	public Session getServerSession() {
		// The lock makes sure concurrent callers create at most one session per Trigger. If
		// creation throws, the field stays null, null is returned, and the next call tries again.
		synchronized (_serverSessionLock) {
			if (_serverSession == null) {
				try {
					final SessionManager ssnMgr = SessionManager.create();
					// Uses Long.MAX_VALUE as the session timeout, and the trigger's full name as
					// the context name.
					_serverSession = ssnMgr.createContext(Long.MAX_VALUE, getNSName().getFullName());
					_serverSession.setTriggerSessionType(Session.TriggerSessionType.Reusable);
					_serverSession.setKeepSession();
				}
				catch(Exception e) {
		            JournalLogger.logCritical(9998, 179, e);
		        }
			}
		}
		return _serverSession;
	}
	
	@Override
	public ProcessingRules createProcessingRules() throws Exception {
		List<Intermediate> intermediateRuntimeOperations = null;
		List<IntermediateConfig> intermediateConfigOperations = getFirstIntermediateConfigList();
		if (intermediateConfigOperations != null) {
			intermediateRuntimeOperations = new LinkedList<Intermediate>();
			for (IntermediateConfig entry : intermediateConfigOperations) {
				intermediateRuntimeOperations.add(Intermediate.newInstance(entry));
			}
		}
		
		List<Terminal> terminalRuntimeOperations = null;
		List<TerminalConfig> terminalConfigOperations = getFirstTerminalConfigList();
		if (terminalConfigOperations != null) {
			terminalRuntimeOperations = new LinkedList<Terminal>();
			for (TerminalConfig entry : terminalConfigOperations) {
				terminalRuntimeOperations.add(Terminal.newInstance(entry));
			}
		}
		
		String referenceId = getFirstSourceReferenceId();
		if(referenceId != null && referenceId.length() >= 1) {
			ConnectionAlias alias;
			try {
				alias = getRtConfig().getConnectionAlias(getAliasName());
			}
	        catch(Exception e) {
	        	throw new IllegalArgumentException("Processing Rule has invalid Trigger alias configuration: " + e);
	        }

	        EventSource source = alias.getEventSource(referenceId);

			if (source == null) {
				throw new IllegalArgumentException("Processing Rule has invalid Trigger: No event source found");
			}
			
			// Both coders come from the alias's event source, and the target is created fresh from
			// _target on each call.
			return new ProcessingRules(getFirstLabel(), source.getKeyCoder(), source.getValueCoder(), _window, intermediateRuntimeOperations, terminalRuntimeOperations, Target.newInstance(_target), this);
		}

		throw new IllegalArgumentException("Processing Rule has invalid trigger: Missing Event Specification name");
	}

	/**
	 * Returns the State of this trigger.
	 * @return the state of the trigger
	 */
	public State getState() {
		State state;

		// Only these three states are derived here; TEMP_DISABLED is never returned by this
		// method.
		if (!isEnabled()) {
			state = State.DISABLED;
		} else if (getStatus().equals(ConsumerTaskDispatcher.Status.SUSPENDED)) {
			state = State.SUSPENDED;
		} else {
			state = State.ENABLED;
		}

		return state;
	}

	public static String formatDurationDisplay(Duration duration) {
		if (duration == null)
			return "";
		
		long millis = duration.toMillis();
		
		String display;
		// 3600000 ms is one hour. Example: 3725 s gives "1 hr 2 min 5 sec", using the localized
		// labels.
		if (millis >= 3600000L) { // hours 
			long hoursPart = duration.toHours();
            long minutesPart = duration.minusHours(hoursPart).toMinutes();
            long secondsPart = duration.minusHours(hoursPart).minusMinutes(minutesPart).getSeconds();
            
            display = hoursPart + " " + TIME_HR + " " + minutesPart + " " + TIME_MIN + " " + secondsPart + " " + TIME_SEC + " ";
		}
		else if(millis >= 60000L) { // minutes
			long minutesPart = duration.toMinutes();
            long secondsPart = duration.minusMinutes(minutesPart).getSeconds();
            
            display = minutesPart + " " + TIME_MIN + " " + secondsPart + " " + TIME_SEC + " ";
		}
		else { // else seconds + milliseconds
			// Example: 1500 ms gives "1 sec 500 ms", using the localized labels.
			long secondsPart = duration.getSeconds();
			long milliPart = duration.minusSeconds(secondsPart).toMillis();
			
			display = secondsPart + " " + TIME_SEC + " " + milliPart + " " + TIME_MS;
		}
		return display;
	}
	
    public static class StringDeserializer implements Deserializer<String> {
        public String deserialize(String topic, byte[] data) {
            if (data == null) {
                return null;
            }

            // Uses the platform default charset.
            return new String(data);
        }
    }
    
	/**
     * Formats a string for display based on time and unit. Time unit values are localized
     * and read properly in singular [second] and plural [seconds].
     * @param time the time value to display
     * @param timeUnit the unit for time value
     * @return the string value
     */
    public String formatTimeAndTimeUnit(long time, TimeUnit timeUnit)
    {
    	String display;
    	switch (timeUnit) {
    	case HOURS:
    	    display = time + " " + TIME_HOURS;
    	    break;
    	case MINUTES:
    	    display = time + " " + TIME_MINUTES;
    	    break;
        case SECONDS:
            display = time + " " + TIME_SECONDS;
            break;
        case MILLISECONDS:
            display = time + " " + TIME_MILLISECONDS;
            break;
        default:
            display = time + " " + timeUnit.name().toLowerCase();
	    }
    	
    	// Drops the last character when time is exactly 1, so the localized plural unit reads
    	// singular, e.g. 1 "seconds" becomes 1 "second". This assumes every unit string, including
    	// the lower-cased TimeUnit name in the default branch, forms its plural with a single
    	// trailing character.
    	display = time == 1 ? display.substring(0, display.length() - 1) : display; // remove the plural ending for a value of one
    	
    	
    	return display;
    }

	public void validate() throws StreamingSubsystemException {
		// Disabled triggers skip all validation, so invalid disabled triggers load without error.
		if (!isEnabled()) { // don't bother
			return;
		}
		
		if (_aliasName == null || _aliasName.length() < 1) {
			throw new StreamingSubsystemException(StreamingBundle.INVALID_TRIGGER_CONFIGURATION, "Trigger must contain a connection alias name." );
		}
		
		// Look up the connection alias to ensure a correct configuration
		ConnectionAlias alias;
        try {
        	alias = StreamingSubsystem.getInstance().getRuntimeConfiguration().getConnectionAlias(_aliasName);
		}
		catch(Exception e) {
			throw new StreamingSubsystemException(StreamingBundle.INVALID_TRIGGER_CONFIGURATION, e.getMessage());
		}
         
        Optional<SourceDefinition> sourceDefOptional = getFirstSourceDefinition();
        if (sourceDefOptional.isEmpty()) {
        	throw new StreamingSubsystemException(StreamingBundle.INVALID_TRIGGER_CONFIGURATION, "Trigger must contain an entry in the Receive and Decode table." );
        }
        
        if (_window == null) {
        	throw new StreamingSubsystemException(StreamingBundle.INVALID_TRIGGER_MISSING_PARAMETER, "window configuration" );
        }
        
        Optional<ProcessDefinition> processDefOptional = getFirstProcessDefinition();
        if (processDefOptional.isEmpty()) {
        	throw new StreamingSubsystemException(StreamingBundle.INVALID_TRIGGER_MISSING_PARAMETER, "process definition" );
        }
    
        try {
        	sourceDefOptional.get().validate();
        }
		catch(IllegalArgumentException ia) {
			throw new StreamingSubsystemException(StreamingBundle.INVALID_TRIGGER_CONFIGURATION, ia.getMessage());
		}

        // validate that the alias contains the referenced event specification
    	
        if (!alias.containsEventSource(sourceDefOptional.get().getSourceReferenceId())) {
        	throw new StreamingSubsystemException(StreamingBundle.INVALID_TRIGGER_CONFIGURATION, "Streaming connection alias " + _aliasName + " does not contain event specification " + sourceDefOptional.get().getSourceReferenceId() );
        }
        
        if (_target == null) {
        	throw new StreamingSubsystemException(StreamingBundle.INVALID_TRIGGER_CONFIGURATION, "Trigger must contain an 'Invoke' or 'Forward' step." );
        }
     
        try {
        	_window.validate();
        	// The process definition is checked against the window, so the window is validated
        	// first.
        	processDefOptional.get().validate(_window);
        	_target.validate();
        }
		catch(IllegalArgumentException ia) {
			throw new StreamingSubsystemException(StreamingBundle.INVALID_TRIGGER_CONFIGURATION, ia.getMessage());
		}
	}

	public NSNode[] createAssets(Trigger oldTrigger) throws StreamingSubsystemException {
		if(getPackage() == null) {
    		JournalLogger.logWarning(998, 180, "Cannot update or create target service for trigger " + getName() + ": missing package name");
    		return null;
    	}
    	
    	if (getAliasName() == null) {
    		JournalLogger.logWarning(998, 180, "Streaming trigger " + getName() + " cannot update or create its service with the correct inputs because the connection alias is not configured.");
    	}

    	String label = null, oldLabel = null;
    	if(oldTrigger != null) {
			oldLabel = oldTrigger.getFirstLabel();
		}
    	
    	label = getFirstLabel();
		if(label == null) {
			label = "stream";
		}
    	
    	ArrayList<NSName> serviceList = new ArrayList<>();

		// Find the transform service name of the old trigger, if any
		NSName transformServiceName = null;
		NSName oldTransformServiceName = null;
		if(oldTrigger != null) { // existing trigger
			List<IntermediateConfig> oldIntermediateConfigList = oldTrigger.getFirstIntermediateConfigList();
			if (oldIntermediateConfigList != null) {
    			for(IntermediateConfig config : oldIntermediateConfigList) {
    				if(config instanceof TransformConfig) {
		    			oldTransformServiceName = ((TransformConfig)config).getServiceName();
		    			break;
    				}
    			}
			}
		}
    	
		// This defaults to collect when there are no terminal operations. Only the first terminal
		// entry decides; any type other than collect is cast as a calculate config.
		boolean isCollect = true;
    	
    	// Need the Document include, if there, for collect, and if grouping is from the content.
		boolean isGroupBy = false;
    	String documentToInclude = null;
    	List<TerminalConfig> terminalConfigList = getFirstTerminalConfigList();
		if (terminalConfigList != null) {
			for(TerminalConfig config : terminalConfigList) {
				// Collect or calculate?
				if(config instanceof CollectConfig) {
					isCollect = true;
					documentToInclude = ((CollectConfig) config).getDocumentToInclude();
					isGroupBy = ((CollectConfig)config).getGroupBy() == CollectConfig.GroupBy.CONTENT;
					break;
				}
				else { // Calculate
					isCollect = false;
					isGroupBy = ((CalculateConfig)config).getGroupBy() == CalculateConfig.GroupBy.CONTENT;
					break;
				}
			}
		}
    	
		List<IntermediateConfig> intermediateConfigList = getFirstIntermediateConfigList();
		if (intermediateConfigList != null) {
			for(IntermediateConfig config : intermediateConfigList) {
				if(config instanceof TransformConfig && label.length() > 0) {
					transformServiceName = ((TransformConfig)config).getServiceName();
					

					// The transform service is renamed when the label changes or no name is set,
					// as "<interface>.<node>_:<label>_transform".
					if (transformServiceName == null || !label.equals(oldLabel)) { // oldLabel can be null
						transformServiceName = NSName.create(getNSName().getInterfaceName() + "." + getNSName().getNodeName() + "_:" + label + "_transform");
						((TransformConfig)config).setServiceName(transformServiceName);
					}
					
					if(transformServiceName != null) {
						if(oldTransformServiceName != null && !transformServiceName.getFullName().equals(oldTransformServiceName.getFullName())) {
							ServiceUtil.renameService(oldTransformServiceName, getPackage().getName(), transformServiceName);
						}
						ServiceUtil.setForStandardTransform(transformServiceName, getPackage().getName(), getAliasName(), getFirstSourceReferenceId(), label, documentToInclude);
						serviceList.add(transformServiceName);
					}
					
					break;
				}
			}
		}

		// Manage target service
		NSName oldTargetServiceName = null;
		if(oldTrigger != null) { // existing trigger
			TargetConfig oldTargetConfig = oldTrigger.getTarget();
			if(oldTargetConfig != null && oldTargetConfig instanceof InvokeServiceConfig) {
				oldTargetServiceName = ((InvokeServiceConfig) oldTargetConfig).getServiceName();
			}
		}
		if(_target != null && (_target instanceof InvokeServiceConfig) && label.length() > 0) {
			WindowConfig.WindowType windowType = _window == null ? null : _window.getType();
			
			InvokeServiceConfig invokeServiceConfig = (InvokeServiceConfig) _target;

			NSName serviceName = NSName.create(getNSName().getInterfaceName() + "." + getNSName().getNodeName() + "_:" + label + "_target");
			// This compares references, not names, so the service name is reset whenever the
			// objects differ.
			if(serviceName != invokeServiceConfig.getServiceName()) {
				invokeServiceConfig.setServiceName(serviceName);
			}
			if(oldTargetServiceName != null && !serviceName.getFullName().equals(oldTargetServiceName.getFullName())) {
				ServiceUtil.renameService(oldTargetServiceName, getPackage().getName(), serviceName);
			}
			
			if(isCollect) {
				// Create collect service based on Document include or lack thereof
				if(documentToInclude != null && documentToInclude.length() > 0 && !documentToInclude.equals(label)) {
					// normalize Document include to its last path segment
					
					if(documentToInclude.equals("/"))
						documentToInclude = "unknown";
					else if (documentToInclude.contains("/")) {
						// Keeps the last path segment, e.g. "a/b/doc" gives "doc". A trailing "/"
						// instead keeps only the final character.
						int index = documentToInclude.lastIndexOf("/") + 1;
						if (index < documentToInclude.length())
							documentToInclude = documentToInclude.substring(index);
						else
							documentToInclude = documentToInclude.substring(documentToInclude.length() - 1);
					}
					
					ServiceUtil.setForCustomCollect(serviceName, getPackage().getName(), documentToInclude, isGroupBy, windowType);
				}
				else { // no Document include: standard collect
					// A missing window or a single-event window means single processing, and the
					// standard collect is then told it is not batched.
					boolean isSingleProcessing = _window == null || _window.getType().equals(WindowConfig.WindowType.SINGLE_EVENT);
					ServiceUtil.setForStandardCollect(serviceName, getPackage().getName(), getAliasName(), getFirstSourceReferenceId(), label, isGroupBy, !isSingleProcessing, windowType);
				}
			}
			else { // calculate service
				ServiceUtil.setForStandardCalculate(serviceName, getPackage().getName(), getAliasName(), getFirstSourceReferenceId(), label, isGroupBy, windowType);
			}
			
			serviceList.add(serviceName);
		}

		// Always returns null; serviceList is built but not returned.
		return null;
	}
}
