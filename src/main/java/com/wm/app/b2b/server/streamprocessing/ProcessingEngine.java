package com.wm.app.b2b.server.streamprocessing;

import com.talrero.eventstreaming.api.EventId;
import com.talrero.eventstreaming.api.StreamingEvent;
import com.talrero.eventstreaming.api.TopicPartition;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.ilive.ILiveUserManager;
import com.wm.app.b2b.server.streaming.StreamingSubsystemException;
import com.wm.app.b2b.server.streamprocessing.operations.Calculate;
import com.wm.app.b2b.server.streamprocessing.operations.Collect;
import com.wm.app.b2b.server.streamprocessing.operations.Intermediate;
import com.wm.app.b2b.server.streamprocessing.operations.IntermediateOperationResult;
import com.wm.app.b2b.server.streamprocessing.operations.Transform;
import com.wm.app.b2b.server.streamprocessing.util.ImportExportIDataUtil;
import com.wm.app.b2b.server.streamprocessing.util.WindowBlock;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.flow.MapWmPathInfo;
import com.wm.lang.ns.NSStreamingTrigger;
import com.wm.streamprocessing.operations.CalculateConfig;
import com.wm.streamprocessing.operations.CollectConfig;
import com.wm.streamprocessing.windowing.WindowConfig;
import com.wm.util.JournalLogger;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * ProcessingEngines are designed to implement the processing rules from a single
 * StreamProcessingTrigger. The ProcessingRules specify both the windowing behavior
 * (determining how / when data is flushed downstream) along with defining operations
 * to be performed on the data. The pre-processing step processes events as
 * they trickle into the StreamingProcessingTrigger.
 * The results of the performed pre-processing operations are then stored in an internal
 * buffer and flushed when the aggregate window behavior criteria is met. 
 * The ProcessingEngine is also responsible for building the resulting IData pipline with the processed data
 * during the pipeline building phase, which occurs during each flushing window.
 */
public abstract class ProcessingEngine {

    /**
     * The processing rules for handling received events..
     */
    final ProcessingRules _rules;

    /**
     * The invokeState containing the info on the scope where the StreamProcessingTrigger will operate (user, session etc).
     */
    InvokeState _sharedState;

    /**
     * The handler for dealing with result of the {@link ProcessingEngine}'s processing.
     */
    final ProcessingResultHandler _handler;

    /**
     * The buffer where the results of processed events go.
     * This contains the results of intermediate operations and collect operations.
     */
    List<IData> _resultBuffer;

    /**
     * The total size of all the time block buffers (number of events pre-processed - across all buffered results).
     */
    long _windowBufferSize;

    /**
     * The number of events pre-processed in the current flushing window.
     */
    long _preprocessingCount;

    /**
     * The number of events processed (since engine instantiation).
     */
    long _processingCount;

    /**
     * The last flush count. May be re-set each flushing window.
     */
    long _lastFlushCount;

    /**
     * The total number of flushes over the engine's lifetime.
     */
    long _totalFlushCount;

    /**
     * The total number of flushes to be dropped in the current flushing window.
     * Reset automatically for each new flushing window.
     */
    long _lastDroppedCount;

    /**
     * The total number of flushes dropped since engine startup.
     */
    long _totalDroppedCount;

    /**
     * The total error count for all flushed windows.
     * Reset automatically for each new flushing window.
     */
    long _lastErrorCount;

    /**
     * The total error count since engine startup.
     */
    long _totalErrorCount;

    /**
     * The total number of flushes filtered-out during pre-processing for the current flushing window.
     * Reset automatically for each new flushing window.
     */
    long _lastFilteredCount;

    /**
     * The total number of flushes filtered-out during pre-processing since engine startup.
     */
    long _totalFilteredCount;
    
    /**
     * The total number of flushes dropped during processing (due to duplication) for the current flushing window.
     * Reset automatically for each new flushing window.
     */
    long _lastDuplicateDroppedCount;

    /**
     * The total number of flushes dropped during processing (due to duplication) since engine startup.
     */
    long _totalDuplicateDroppedCount;

    /**
     * The total number of events calculated over the engine's lifetime.
     */
    long _totalCalculatedCount;

    /**
     * The calculate step's last sent results.
     */
    List<IData> _lastSentCalcTable;

    /**
     * The engine is running (true) or closing / closed (false).
     */
    boolean _isRunning;

    /**
     * The topic partition being consumed by this engine.
     */
    TopicPartition _topicPartition;

    /**
     * For diagnostic purposes.
     */
    EventId _lastEventId;

    /**
     * The last successfully flushed pipeline (for testing purposes).
     */
    IData _lastFlushedPipeline;

    /**
     * For diagnostic purposes.
     */
    boolean _diagnosticModeEnabled;

    /**
     * Debug logging allowed.
     */
    boolean _logDebug;

    /**
     * Trace logging allowed.
     */
    boolean _logTrace;

    /**
     * This is stored as given and may be null.
     */
    NSStreamingTrigger.FailureAction _failureAction;


    /**
     * A {@link ProcessingEngineSnapshot} is a lighter-weight version of {@link ProcessingEngineState}, but also doesn't include 
     * the heavier contents like lastSentCalcTableString and lastFlushPipelineXmlString. It is meant for sharing info on the state of the {@link ProcessingEngine} 
     * across multiple threads.
     */
    ProcessingEngineSnapshot engineSnapshot;
  
    /**
     * Group 1 is taken as the tenant ID. The stage must be exactly two digits.
     */
    public static final Pattern PATTERN_EVENTTRIGGERS_WITH_SERVICE = Pattern.compile(
            "^fld_(.*)_(stage\\d\\d).projects.([^.]*).eventtriggers:(.*)$");

    /**
     * Returns a single instance of a {@link ProcessingEngine} based on the type of window specified.
     * 
     * @param rules The processing rules to define the processing engine's operation
     * @param lastProcessedEventTimestamp Allows the engine to resume from an event that was processed
     * @param topicPartition The topic partition that the engine is consuming events from
     * @return A new processing engine 
     * @throws Exception
     */
    public static ProcessingEngine newInstance(ProcessingRules rules, ProcessingResultHandler handler, long lastProcessedEventTimestamp, TopicPartition topicPartition, NSStreamingTrigger.FailureAction failureAction) throws Exception {

        // The window type picks the concrete engine. A type with no engine is rejected here.
        if (rules == null) throw new IllegalArgumentException("No Processing Rules configured.");
        switch (rules.getWindow().getType()) {
            case SINGLE_EVENT: {
                return new SingleEventProcessingEngine(rules, handler, lastProcessedEventTimestamp, topicPartition, failureAction);
            }
            case COUNT_BASED: {
                return new CountBasedProcessingEngine(rules, handler, lastProcessedEventTimestamp, topicPartition, failureAction);
            }
            case TIME_BASED: {
                return new TimeBasedProcessingEngine(rules, handler, lastProcessedEventTimestamp, topicPartition, failureAction);
            }
            default: {
                throw new IllegalArgumentException("No Processing Engine found for window type: " + rules.getWindow().getType());
            }
        }
    }

    /**
     * Constructor for the {@link ProcessingEngine} abstract class.
     * @param rules
     * @param topicPartition
     * @param handler
     * @throws Exception
     */
    public ProcessingEngine(ProcessingRules rules, ProcessingResultHandler handler, long lastProcessedEventTimestamp, TopicPartition topicPartition, NSStreamingTrigger.FailureAction failureAction) throws Exception {
        // Null rules, partition or handler fail at construction, so later code can read these
        // fields without checks.
        if (rules == null) throw new Exception("No Processing Rules configured.");
        if (topicPartition == null) throw new Exception("No topicPartition configured.");
        if (handler == null) throw new Exception("No handler configured (internal error).");
        _rules = rules;
        _handler = handler;
        _topicPartition = topicPartition;
        _isRunning = true;
        _failureAction = failureAction;
        logCheck();

        _lastFlushCount = 0;
        _totalFlushCount = 0;
        _lastDroppedCount = 0;
        _totalDroppedCount = 0;
        _lastErrorCount = 0;
        _totalErrorCount = 0;
        _lastFilteredCount = 0;
        _totalFilteredCount = 0;
        _lastDuplicateDroppedCount = 0;
        _totalDuplicateDroppedCount = 0;
        _totalCalculatedCount = 0;
        _windowBufferSize = 0;
        _preprocessingCount = 0;
        _processingCount = 0;

        // The snapshot starts at all zeros until the first update.
        this.engineSnapshot = new ProcessingEngineSnapshot(0, 0, 0, 0, 0, 0, 0, 0);

    }

    
    /**
     * Enable diagnostic mode for the engine. Intended to be used only for diagnostic / development environment use.
     */
    void enableDiagnosticMode(){
        _diagnosticModeEnabled = true;
    }

    
    /**
     * Disable diagnositic mode for the engine.
     */
    void disableDiagnosticMode(){
        _diagnosticModeEnabled = false;
    }

    
    /**
     * Prepares the {@link ProcessingEngine} object to begin getting events.
     */
    void initEngine(){
        // Log levels are read again at each init, so level changes apply after the engine
        // restarts.
        logCheck();
        prepareInvokeState();
    }

    
    /**
     * Prepares the invokeState for the trigger's operations.
     */
    private void prepareInvokeState() {
        // An existing state is reused; only the trigger flag is made sure of, so user and session
        // are fixed at first init.
        if (_sharedState != null) {
            if (!_sharedState.isFromTrigger()) _sharedState.setFromTrigger(true);
            return;
        }

        _sharedState = new InvokeState();

        _sharedState.setProtocolInfoIf(new StreamProcessingProtocolInfoIf(createTransportInfo()));
        _sharedState.setUser(new User(this._rules.getExecuteUser()));
        _sharedState.setFromTrigger(true);
        _sharedState.setSession(this._rules.getSession());
        _sharedState.setLoanedMeteringDurationTotal(0L);

        // An iLive authorization failure is logged as critical but does not stop init. The state
        // keeps the rules' execute user.
        if (Server.inILive()) {
            try {
                setupILiveAuthorization(_sharedState);
            } catch (Exception e) {
                JournalLogger.logCritical(996, 179, new Object[]{this._rules.getName(), e});
            }
        }
    }


    /**
     * Extracts the tenant ID from the trigger name.
     * 
     * @param eventTrigger The name of the event trigger
     * @return A string with the tenant ID
     */
    private static String getTenantIdFromEventTrigger(String eventTrigger)
	{
		Matcher m = PATTERN_EVENTTRIGGERS_WITH_SERVICE.matcher(eventTrigger);
		if (m.matches()) {
			return m.group(1);
		} else {
			return null;
		}
	}

    /**
     * This method extracts the Tenant ID, gets the run-as user and creates ACLs
     * 
     * @param iState
     */
	private void setupILiveAuthorization(InvokeState iState) throws Exception {
		String triggerName = this._rules.getName();
		String tenantId = getTenantIdFromEventTrigger(triggerName);
		// If the trigger name does not match the pattern, tenantId is null and the names become
		// "null_stage00_…".
		String tenantAdministratorGroupName = tenantId + "_stage00_Administrator";

		iState.setTenantID(tenantId);
		iState.setStageID("stage00");

		// the Administrator user is used as run-as user
		User runAsUser = extractUser();

		createTenantExecutorsACLIfNotPresent(tenantId, runAsUser);

		// The administrator group is added to the user on every init, even when the ACL already
		// existed.
		runAsUser.add(tenantAdministratorGroupName);

		iState.setUser(runAsUser);

		// This also sets the current thread's user, not just the state's.
		InvokeState.setCurrentUser(runAsUser);
	}
 
    /**
     * Creates required user administrator and executor ACLs using the provided
     * tenant ID. This will be used for any Tenant ID that doesn't currently have
     * an existing IntegrationLiveTenantExecutors ACL.
     *
     * @param tenantId - tenant ID taken from the trigger name
     * @throws Exception
     */

    static void createTenantExecutorsACLIfNotPresent( String tenantId, User runAsUser ) throws Exception
    {
        String tenantIntegrationLiveExecutorsACL = tenantId + "_stage00_IntegrationLiveTenantExecutors";

        // The check runs against the executors ACL, not the group. If the ACL is missing, the
        // administrator group is added again and the user placed in it.
        if( ACLManager.getGroup( tenantIntegrationLiveExecutorsACL ) == null )
        {
            String tenantAdministratorGroupName = tenantId + "_stage00_Administrator";
            Group tenantAdministratorGroup = UserManager.addGroup( tenantAdministratorGroupName );

            tenantAdministratorGroup.add( runAsUser );

            Group[] allowGroups = { tenantAdministratorGroup };
            Group[] denyGroups = { };

            ACLManager.addGroup( tenantIntegrationLiveExecutorsACL, allowGroups, denyGroups );
        }
    }

    private User extractUser() {
        // the Administrator user is used for processing
        // the messages against the Tenant rules

        String userName =  "Administrator";
        User runAsUser = ILiveUserManager.getUser(userName);

        // A newly added user gets iLiveUserID here, and an existing user without it gets it below.
        if (runAsUser == null) {
            runAsUser = ILiveUserManager.addUser(userName);
            runAsUser.setProperty("iLiveUserID", userName);
        }

        if (runAsUser != null && runAsUser.getProperty("iLiveUserID") == null) {
            runAsUser.setProperty("iLiveUserID", userName);
        }

        return runAsUser;
    }


    /**
     * Create a basic transport informational object for use with the invokeState's ProtocolInfoIf.
     * This is the lightweight version, since we don't know the actual server info, channel etc. that the trigger
     * might be listening to or firing from.
     */
     IData createTransportInfo() {
		IData transport = IDataFactory.create();
		IDataCursor transportCr = transport.getCursor();
		IDataUtil.put(transportCr, "protocol", "streaming");
		// _topicPartition is always non-null after construction, so the streaming block is always
		// present.
		if (_topicPartition != null) {
			IData streamData = IDataFactory.create();
			IDataCursor streamDataCr = streamData.getCursor();
			IDataUtil.put(streamDataCr, "topic", _topicPartition.getTopic());
			IDataUtil.put(streamDataCr, "partition", String.valueOf(_topicPartition.getPartition()));
			streamDataCr.destroy();
			IDataUtil.put(transportCr, "streaming", streamData);
			// The transport cursor is closed only inside this branch.
			transportCr.destroy();
		}
        IData info = IDataFactory.create();
        IDataCursor infoCr = info.getCursor();
        IDataUtil.put(infoCr, "transport", transport);
        infoCr.destroy();

        return info;
    }

    /**
     * Takes a list of IData objects as the results of an operation and combines them into one into a single final response pipeline.
     * Pipline will be appropriate according to which operations were performed (collect vs calculate), if any.
     * @param eventsToSend The list of IData objects to be included in the final pipeline.
     * @throws Exception 
     */
    IData buildFinalPipelineForTarget(List<IData> eventsToSend, List<IData> calcResult) throws Exception {
        IData pipeline = IDataFactory.create();
        IDataCursor pipelineIc = pipeline.getCursor();
        // Collect takes priority over calculate when both are configured.
        if (_rules.collectRequested()) {
            // An empty collect or calc result gives an empty pipeline, not an error.
            if (eventsToSend != null && eventsToSend.size() > 0) {
                Collect collectOp = _rules.getCollectOperation();
                String groupByKey = collectOp.getGroupByField();
                String docToIncludeName = collectOp.getDocumentToIncludeLeafName();
                String groupSuffix = "";
                if (groupByKey != null && !groupByKey.isEmpty()){
                    groupSuffix = "_group";
                }
                // The output key is the document leaf name, with "_group" added when collect
                // groups by a field.
                IDataUtil.put(pipelineIc, docToIncludeName+groupSuffix, eventsToSend.toArray(new IData[0]));
            } else if (_logTrace) logTrace("collect operation failed: no events to collect.");
        } else if (_rules.calcRequested()) {
            if (calcResult != null && calcResult.size() > 0) {
                List<Calculate> _calculateOps = _rules.getCalculateOperations();
                // Only the first calculate operation's groupBy decides the layout. With no
                // groupBy, only the first result row is used, and it becomes the whole pipeline.
                String groupByKey = _calculateOps.get(0).getGroupByField();
                if (groupByKey != null && !groupByKey.isEmpty()){
                    IDataUtil.put(pipelineIc, _rules.getLabel() + "_group", calcResult.toArray(new IData[0]));
                } else {
                    pipeline = calcResult.get(0);
                }
            } else if (_logTrace) logTrace("calculate operation failed: no calculate results available.");
        } else {
            // Both branches throw; the window type only chooses the message.
            if (_rules.getWindow().getType() != WindowConfig.WindowType.SINGLE_EVENT){
                throw new Exception("Missing required terminal step.");
            }
            throw new Exception("Cannot perform final pipeline building for single event mode.");
        }
        pipelineIc.destroy();
        return pipeline;
    }


    /**
     * This step is necessary in order to remove the wrapper object added to the pipeline for consumption by
     * intermediate operations, so that the collect and calculate operations can operate on unwrapped
     * IData. The wrapper object is typically a stream label, but if the operation is a collect step, then
     * a document label can be specified, and that is the name of the wrapper object that will need to be
     * unwrapped.
     * @param wrappedEvents the list of wrapped events that need to be unwrapped
     * @return a list of unwrapped events
     */
    List<IData> unwrapEvents(List<IData> wrappedEvents) {
        Collect c = _rules.getCollectOperation();
        String wrapperName;
        if (c != null) {
            // Collect unwraps by the full document path, while the other operations unwrap by the
            // stream label.
            wrapperName = c.getDocumentToInclude();
        } else {
            wrapperName = _rules.getLabel();
        }

        // Events whose wrapper path is missing come back as null and are filtered out, so the
        // returned list may be shorter than the input.
        return wrappedEvents.stream()
            .map(e -> unwrapSingleEvent(e, wrapperName))
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }


    /**
     * This unwraps a single event - removes the wrapping object.
     * @param wrappedEvent the event that needs to be unwrapped.
     * @return the unwrapped event
     * @throws UnsupportedOperationException if the wrapping field is not a document.
     */
    private IData unwrapSingleEvent(IData wrappedEvent, String wrapperName) {
        MapWmPathInfo pathInfo = MapWmPathInfo.create(wrapperName);
        Object result = null;
        if (wrappedEvent != null && pathInfo != null) {
            result = IDataWmPathProcessor.getNode(wrappedEvent, pathInfo.getPathItems());
        }

        if (result instanceof IData) {
            return (IData) result;
        } else if (result != null) {
            // The message always reads the collect path, even when the label was used as the
            // wrapper.
            throw new UnsupportedOperationException("The data being collected is not a document. Path: " + _rules.getCollectOperation().getDocumentToInclude());
        } else {
            return null;
        }
    }


    /**
     * Decodes the incoming {@link StreamingEvent} into an {@link IData} object for further
     * processing. The basic structure of the {@link IData} object is as follows:
     * <p>
     * <label>
     *     |--header(IData)
     *     |--key(optional)
     *     |--value(optional)
     * </p>
     * The header IData object will be as follows:
     * <p>
     * header
     * |-timestamp
     * |-eventId(EventId)
     * </p>
     * The function first gets the key and value objects from the event, then performs the decoding
     * on them with the rules' key / value coders. If the objects aren't byte arrays
     * then they are left as-is (no conversion). After the events data is extracted, it is appended
     * into the final IData object along with any other Stream-related information stored in the header object.
     * This architecture allows the rules to handle events which contain simple Strings without an exception on parsing.
     * @param event The event object from the event store
     * @return The decoded IData event with a metadata header
     */
    IData decode(StreamingEvent<?, ?> event) throws Exception {

        // A null event gives null, and _lastEventId is left as it was.
        if (event == null) return null;
        _lastEventId = event.getEventId();

        if (_logTrace) logTrace("decoding event " + _lastEventId);


        Object keyObj = null;
        Object valueObj = null;
        try {

            try {
                if (event.getKey() instanceof byte[]) {
                    // A byte[] key with no key coder stays null and is left out of the document.
                    // The same applies to the value below.
                    if (_rules.getKeyCoder() != null) keyObj = _rules.getKeyCoder().genericDecode((byte[])event.getKey());
                } else {
                    keyObj = event.getKey();
                }
            } catch (Exception e) {
                // Decode failures are logged and thrown again, so the caller decides whether the
                // batch goes on.
                JournalLogger.logError(1, 180, new Object[]{_rules.getName(), e});
                Server.logError(e);
                throw e;
            }

            try {
                if (event.getValue() instanceof byte[]) {
                    if (_rules.getValueCoder() != null) valueObj = _rules.getValueCoder().genericDecode((byte[])event.getValue());
                } else {
                    valueObj = event.getValue();
                }
            } catch (Exception e) {
                JournalLogger.logError(2, 180, new Object[]{_rules.getName(), e});
                Server.logError(e);
                throw e;
            }

            // If the objects were byte arrays and couldn't be decoded, the exception is thrown.
            // If the objects weren't byte arrays (ie. they were simple strings) then they are left as-is.

        } catch (Throwable t) {
            throw t;
        }
        
        
        IData eventHeader = IDataFactory.create();
        IDataCursor ic = eventHeader.getCursor();
        IDataUtil.put(ic, "timestamp", event.getTimestamp());
        EventId eid = event.getEventId();
        IDataUtil.put(ic, "eventId", eid);

        IData data = IDataFactory.create();
        ic = data.getCursor();
        IDataUtil.put(ic, "header", eventHeader);
        // Null key or value fields are left out instead of stored as null.
        if (keyObj != null) IDataUtil.put(ic, "key", keyObj);
        if (valueObj != null) IDataUtil.put(ic, "value", valueObj);

        IData finalObject = IDataFactory.create();
        ic = finalObject.getCursor();
         // Important - the SP trigger rules must always use the label as root in the doc path.
         // Same if using a document as root.
        IDataUtil.put(ic, _rules.getLabel(), data);
        ic.destroy();

        return finalObject;
    }


    
    /** Merges two Lists of IData objects (from seperate collect operations in the buffer) into one List to be included in the final pipeline.
     * Handles all groupby and record duplicate removal functionality of the collect step
     * 
     * @param list1 one of the lists to merge together (typically the list already inside the buffer)
     * @param list2 the second list to merge together
     * @returns a list containing the 2 merged lists without duplicates or groups
     * @throws StreamingSubsystemException
     */
    List<IData> mergePartialCollectLists(List<IData> list1, List<IData> list2) throws StreamingSubsystemException {
        String groupByKey = _rules.getCollectOperation().getGroupByField();
        if(groupByKey != null && !groupByKey.isBlank()) { //if using groupby
            // With groupBy, both lists are simply joined. Duplicate removal inside groups is left
            // to performGroupByOnCollectListReturnDupsRemoved.
            list1.addAll(list2);
        } else { // if not using groupby
            CollectConfig.Retain retainPolicy = _rules.getCollectOperation().getRetainPolicy();
            if (retainPolicy == CollectConfig.Retain.ALL) { //if retain all then don't need to filter out duplicates
                list1.addAll(list2);
            } else {
                // Dedup compares each incoming item only against list1, which grows as items are
                // added, so duplicates inside list2 are also caught.
                for (IData item : list2) { //go through list of items in seperate list being merged in and decide whether or not to add it
                    String key = getFieldStringValue(_rules.getCollectOperation().getDocumentKey(),item);
                    switch (retainPolicy) {
                        case FIRST:
                            //check if doc key isn't equal to any doc key inside the list. 
                            //If so add to list 
                            if (key != null) {
                                if (findDocKeyIndex(list1, key) == -1) {
                                    list1.add(item);
                                } else {
                                    // Only the lifetime duplicate counter goes up here;
                                    // _lastDuplicateDroppedCount is not touched.
                                    _totalDuplicateDroppedCount = _totalDuplicateDroppedCount + 1;
                                }
                            } else {
                                list1.add(item);
                            }
                            break;
                        case LAST:
                            if (key != null) {                       
                                int dupIndex = findDocKeyIndex(list1, key);
                                if (dupIndex > -1) {
                                    // For LAST, the earlier copy is removed and the new item goes
                                    // to the end, so the retained item's position moves.
                                    list1.remove(dupIndex);
                                    _totalDuplicateDroppedCount = _totalDuplicateDroppedCount + 1;
                                } 
                                list1.add(item);
                            } else {
                                list1.add(item);
                            }
                            break;
                        default:
                            throw new StreamingSubsystemException("Invalid retain policy: " + retainPolicy);
                    }
                }
            }
        }
        // list1 is changed in place and returned, so the caller's buffered list is the merged
        // list.
        return list1;
    }

    /**Returns index of the first instance that a docKey exists in a list, if docKey doesn't then returns -1
     * 
     * @param list the list of IData to search
     * @param searchDocKey the docKey to search for
     * @return the index of the first object with the docKey
     */
    private int findDocKeyIndex(List<IData> list, String searchDocKey) {
        // This is a linear scan that resolves the path again for every element, so dedup is
        // quadratic in the list size.
        for (int i = 0; i < list.size(); i++) {
            IData item = list.get(i);
            String itemDocKey = getFieldStringValue(_rules.getCollectOperation().getDocumentKey(),item);
            // Keys are compared by their string values, so 1 and "1" count as duplicates.
            if (searchDocKey != null && searchDocKey.equals(itemDocKey)) {
                return i;
            }
        }
        return -1;
    }

    /**Returns an objects' field's value as a string
     * 
     * @param field the name of the field that needs value 
     * @return field's Object value as string (if the value is null then returns null)
     */
    private String getFieldStringValue(String field, IData data) {
        // The groupBy and document key fields are written as %path%. The percent signs are removed
        // before the path is resolved.
        field = field.replace("%","");
        // result starts as a placeholder object, so when data or pathInfo is null the returned
        // string is that object's toString and never equals a real key.
        Object result = new Object();
        MapWmPathInfo pathInfo = MapWmPathInfo.create(field);
        if (data != null && pathInfo != null) {
            result = IDataWmPathProcessor.getNode(data, pathInfo.getPathItems());
        }
        // A path that resolves to null gives a Java null, so the key != null checks in the callers
        // keep every item with a missing key.
        return result == null ? null : String.valueOf(result);
    }

    /** Merges two maps of calc tables from seperate calc operations into one to be included in the final pipeline
     * 
     * @param table1 a map of whose key values are the groupby field values and value are the table results. Can also be size 0
     * @param table2 a map of whose key values are the groupby field values and value are the table results
     * @param calcOps the calculate operations
     */
    Map<String, IData> mergePartialCalcTables(Map<String, IData> table1, Map<String, IData> table2, List<Calculate> calcOps) {
        // table1 is copied, not changed. Keys found only in table2 are added as they are, and
        // shared keys are merged into the row value already in the copy. MergeCalcTableRows
        // changes that row in place, so the row objects in table1 are changed too.
        Map<String, IData> mergedTable = new HashMap<>(table1);
        // For each shared group key, table1's row is passed as row1 and table2's as row2. This
        // order decides the result of first and last.
        table2.forEach((key, value) -> mergedTable.merge(key, value, (v1, v2) -> MergeCalcTableRows(v1, v2, calcOps)));
        return mergedTable;
    }


    /**
     * Merges two calculate table rows from 2 seperate calculate table maps generate from two seperate calculate spread sheets
     * row1 is modified in place and returned.
     * 
     * @param row1 A single row of an IData List
     * @param row2 A second row in a different IData List that corresponds to the same set of event(s) that happened in the same timeframe as the first IData 
     * @return A merged single row of an IData List. The retuned row will be a superset of the two rows and will have the value under each element
     * correspond to the appropriate function. Ex: calculate row for an corresponding groups that calculate average and sum on temp element: <br>
     * row1: <br>
     * elementName, String : temperature_department1<br>
     * runningCount: Integer : 3 <br>
     * temperature_sum: String : "26.7" (6.7 + 10 + 10) <br>
     * temperature_average: String : "8.9" (6.7 + 10 + 10) / 3 <br>
     * <br>
     * row2: <br>
     * elementName, String : temperature_department1<br>
     * runningCount: Integer : 2 <br>
     * temperature_sum: String : "50" (20 + 30) <br>
     * temperature_average: String : "25" (20 + 30) / 2 <br>
     * <br>
     * output row: <br>
     * elementName, String : temperature_department1<br>
     * runningCount: Integer : 5 <br>
     * temperature_sum: String : "76.7" (6.7 + 10 + 10 + 20 + 30) <br>
     * temperature_average: String : "15.34" (6.7 + 10 + 10 + 20 + 30) / 5 <br>
     * 
     */
    private IData MergeCalcTableRows(IData row1, IData row2, List<Calculate> calcOps) {

        String runningCountFieldName = "runningCount";

        IDataCursor row1Cursor = row1.getCursor();
        IDataCursor row2Cursor = row2.getCursor();

        int row1RunningCount = 0;
        int row2RunningCount = 0;

        // A row with no runningCount counts as 0, which makes its average carry no weight in the
        // merge.
        if(row1Cursor.first(runningCountFieldName)){
            row1RunningCount = IDataUtil.getInt(row1Cursor);
        }
        if(row2Cursor.first(runningCountFieldName)){
            row2RunningCount = IDataUtil.getInt(row2Cursor);
        }

        // The merged runningCount is written back to row1 before the per-function loop, and count
        // reads this same total.
        int newRunningCount = row1RunningCount + row2RunningCount;
        IDataUtil.put(row1Cursor, runningCountFieldName, newRunningCount);

        for (Calculate op : calcOps) { //one full spreadsheet of calculations
           if (op != null){
                List<CalculateConfig.ElementAndFunctionPair> elementFunctionPairs = op.getElementFunctionPairs();
                for (CalculateConfig.ElementAndFunctionPair elementFunctionPair : elementFunctionPairs) { //for each individual calculation specified by function and element field
                    CalculateConfig.FunctionType function = elementFunctionPair.getFunction();
                    String calcElementName = elementFunctionPair.getCalcElementFunctionPairName();                    

                    String row1FieldValueStr = null;
                    Object row1FieldValueObj = null;
                    if (row1Cursor.first(calcElementName)) { 
                        row1FieldValueObj = row1Cursor.getValue();
                        row1FieldValueStr = String.valueOf(row1FieldValueObj);
                    } 
                    String row2FieldValueStr = null;
                    Object row2FieldValueObj = null;
                    if (row2Cursor.first(calcElementName)) {
                        row2FieldValueObj = row2Cursor.getValue();
                        row2FieldValueStr = String.valueOf(row2FieldValueObj);
                    }

                    BigDecimal row1FieldValue = new BigDecimal(0);
                    BigDecimal row2FieldValue = new BigDecimal(0);

                    // count, first and last skip numeric parsing, so non-numeric values for those
                    // functions never reach BigDecimal.
                    if (function != CalculateConfig.FunctionType.count && function != CalculateConfig.FunctionType.first && function != CalculateConfig.FunctionType.last){
                        // A value that fails to parse is logged and then treated as 0, so sum,
                        // min, max and average go on with a zero in its place.
                        if (row1FieldValueStr != null && row1FieldValueStr.length() >= 0){
                            try {
                                row1FieldValue = new BigDecimal(row1FieldValueStr);
                            } catch (NumberFormatException nfe) {
                                JournalLogger.logError(4, 180, new Object[]{_rules.getName(), "data: " + row1FieldValueStr + " / function: " + function, nfe});
                            }
                        }
                        if (row2FieldValueStr != null && row2FieldValueStr.length() >= 0){
                            try {
                                row2FieldValue = new BigDecimal(row2FieldValueStr);
                            } catch (NumberFormatException nfe) {
                                JournalLogger.logError(4, 180, new Object[]{_rules.getName(), "data: " + row2FieldValueStr + " / function: " + function, nfe});
                            }
                        }
                    }

                    switch (function) {
                        case sum:
                            // Trailing zeros are stripped, then a whole number gets one decimal
                            // place. Example: 20 + 30 becomes "50.0" instead of "5E+1" or "50".
                            BigDecimal valueToPut = row1FieldValue.add(row2FieldValue).stripTrailingZeros();
                            // The same scale rule is applied after average, min and max, so every
                            // numeric result is written in plain form with at least one decimal.
                            if (valueToPut.scale() < 1)
                                valueToPut = valueToPut.setScale(1);
                            IDataUtil.put(row1Cursor, calcElementName, valueToPut.toPlainString());
                            break;
                        case count:
                            // count is not summed per element; it is set to the merged
                            // runningCount of the whole row.
                            IDataUtil.put(row1Cursor, calcElementName, newRunningCount);
                            break;
                        case average:
                            BigDecimal newAverage = new BigDecimal(0);
                            // A combined runningCount of zero leaves the average at 0 instead of
                            // dividing by zero.
                            if (newRunningCount != 0)
                                newAverage = ((row1FieldValue.multiply(BigDecimal.valueOf(row1RunningCount))).add(row2FieldValue.multiply(BigDecimal.valueOf(row2RunningCount)))).divide(BigDecimal.valueOf(newRunningCount), 5, RoundingMode.HALF_UP);
                            valueToPut = newAverage.stripTrailingZeros();
                            if (valueToPut.scale() < 1)
                                valueToPut = valueToPut.setScale(1);
                            IDataUtil.put(row1Cursor, calcElementName, valueToPut.toPlainString());
                            break;
                        case min:
                            valueToPut = row1FieldValue.min(row2FieldValue).stripTrailingZeros();
                            if (valueToPut.scale() < 1)
                                valueToPut = valueToPut.setScale(1);
                            IDataUtil.put(row1Cursor, calcElementName, valueToPut.toPlainString());
                            break;
                        case max:
                            valueToPut = row1FieldValue.max(row2FieldValue).stripTrailingZeros();
                            if (valueToPut.scale() < 1)
                                valueToPut = valueToPut.setScale(1);
                            IDataUtil.put(row1Cursor, calcElementName, valueToPut.toPlainString());
                            break;
                        case first:
                            // first keeps row1's value and last takes row2's, so table1 must hold
                            // the earlier window's rows.
                            IDataUtil.put(row1Cursor, calcElementName, row1FieldValueObj);
                            break;
                        case last:
                            // If row2 has no value for this element, last writes null over row1's
                            // value.
                            IDataUtil.put(row1Cursor, calcElementName, row2FieldValueObj);
                            break;
                    }
                }
            }
        }

        return row1;
    }


    /**
     * Each subclass decides its own window behavior for the batch.
     */
    abstract public void processEvents(List<StreamingEvent<byte[], byte[]>> array) throws Exception;

    /**Pre-processes the incoming pipeline in preparation for flushing.
     * Returns the pipeline, or null if it was filtered out.
     * @param data The pipeline to pre-process.
     * @param runningDurationTotal
     * @throws Exception
     */
     IData preProcess(IData data, AtomicLong runningDurationTotal) throws Exception {
        PreprocessingResult result = preProcessEvent(data);
        // The duration is added before the success check, so failed events still count toward the
        // running total.
        runningDurationTotal.addAndGet(result.getPreProcessingDurationMs());
        if (result.isSuccess()) {

            // Filtering counts as success, and null tells the caller to drop the event.
            if (result.isFiltered()) {
                return null;
            } else {
                return data;
            }
        } else {
            throw new Exception("Pre-processing failed due to error: " + result.getErrorMessage());
        }

    }

    /**Performs the 1st step of pre-processing on an event: performing any intermediate operations.
     * This happens to incoming pipelines before they are included in the result buffers.
     */
    PreprocessingResult preProcessEvent(IData pipeline) throws Exception {
        long totalPreprocessingDuration = 0;
        String errorMessage = "";
        List<Intermediate> intermediateOperations = _rules.getIntermediateOperations();
        boolean failureOccured = false;
        boolean isFiltered = false;
        String lastStepPerformed = "";

        // Honour any intermediate steps if specified:
        loop: if (intermediateOperations != null) {
            //Assumption: operations are currently in-order.
            for (Intermediate i : intermediateOperations) {
                lastStepPerformed = i.getType().name();
                // Operations run in list order on the same pipeline, so each step sees what the
                // earlier steps changed.
                IntermediateOperationResult result = i.performOperation(pipeline, _rules, _sharedState);
                if (i instanceof Transform) {
                    // Only Transform steps add to the reported pre-processing duration.
                    totalPreprocessingDuration += result.getIntermediateOpDurationMs();
                }

                // Only the last failure's message is kept, since later steps keep running after a
                // failure.
                if (!result.isSuccess()) {
                    failureOccured = true;
                    errorMessage = result.getErrorMessage();
                }
                // a failed step does not stop the loop, only filtering does
                if (result.isFiltered()) {
                    isFiltered = true;
                    // Only the per-window filtered counter goes up here.
                    _lastFilteredCount = _lastFilteredCount + 1;
                    break loop;
                }
            }
        }

        if (_logTrace) {
            String id = "na";
            if (pipeline != null) {
                IDataCursor ic = pipeline.getCursor();
                if (_rules.getLabel() != null && _rules.getLabel().length() > 0) {
                    IData labelData = IDataUtil.getIData(ic, _rules.getLabel());
                    if (labelData != null) {
                        ic = labelData.getCursor();
                        IData header = IDataUtil.getIData(ic, "header");
                        if (header != null) {
                            ic = header.getCursor();
                            id = String.valueOf(IDataUtil.get(ic, "eventId"));
                        }
                    }
                }
            }
            if (_logTrace) {
                if (failureOccured) logTrace("intermediate processing for event " + id + " has ended after step " + lastStepPerformed);
                else logTrace("intermediate processing for event " + id + " is complete");
            }
        }
        
        // success is false if any step failed, even when the event was also filtered.
        PreprocessingResult result = new PreprocessingResult(!failureOccured, totalPreprocessingDuration, isFiltered, errorMessage);
        return result;

    }

    /**Calls performGroupByOnCollectListReturnDupsRemoved without returning the duplicates removed count
     * @see com.wm.app.b2b.server.streamprocessing.ProcessingEngine#performGroupByOnCollectListReturnDupsRemoved(List)
     */
@SuppressWarnings("unchecked")
List<IData> performGroupByOnCollectList(List<IData> collectList) {
    List<Object> resultPair = performGroupByOnCollectListReturnDupsRemoved(collectList);
    return (List<IData>) resultPair.get(0);
}

/** Performs a groupby operation on a list of events using the collect step. If no group by field is specified, 
 *  will unwrap events from the stream label root if the doc to include is not specified. 
 *  Or from any doc if it is specified and return a list of IData
 * 
 * @param collectList list of events returned by the Collect operation. Can be of size 0
 * @returns a pair of the resulting list (partitioned by the resulting groups if Collect is using group by)
 * and the number of dropped duplicate events
 */
List<Object> performGroupByOnCollectListReturnDupsRemoved(List<IData> collectList) {

    // Slot 0 holds the resulting List<IData>, and slot 1 holds the Integer count of dropped
    // duplicates.
    List<Object> resultPair = new ArrayList<>(); 
    int droppedEventsCount = 0;
    // A null or empty list is returned as it is, paired with a zero count. Callers may get null in
    // slot 0.
    if (collectList == null || collectList.size() == 0) {
        resultPair.add(collectList);
        resultPair.add(droppedEventsCount);
    } else {
        Collect collectOp = _rules.getCollectOperation();
        if (collectOp == null) {
            resultPair.add(collectList);
            resultPair.add(droppedEventsCount);
        } else {
            String groupByKey = collectOp.getGroupByField(); // String in this format %department/office/name%
            String docToInclude = collectOp.getDocumentToIncludeLeafName();
            if (groupByKey != null && !groupByKey.isBlank()) {
                // The groups sit in a HashMap, so the order of groups in the output is not the
                // order of arrival.
                HashMap<String, List<IData>> groupedIDataMap = new HashMap<>();
                CollectConfig.Retain retainPolicy = _rules.getCollectOperation().getRetainPolicy();
                for (IData item : collectList) {
                    try {
                        String groupByValue = String.valueOf(getFieldStringValue(groupByKey,item));
                        if (!groupedIDataMap.containsKey(groupByValue)) {
                            List<IData> group = new ArrayList<IData>();
                            group.add(item);
                            groupedIDataMap.put(groupByValue, group);
                        } else {
                            List<IData> group = groupedIDataMap.get(groupByValue);
                            if (retainPolicy == CollectConfig.Retain.ALL) {
                                group.add(item);
                            } else {
                                // Duplicates are compared only within the same group.
                                String dupRemovalKey = getFieldStringValue(_rules.getCollectOperation().getDocumentKey(),item);
                                switch (retainPolicy) {
                                    case FIRST:
                                        //check if doc key isn't equal to any doc key inside the list. 
                                        //If so add to list 
                                        if (dupRemovalKey != null) {
                                            if (findDocKeyIndex(group, dupRemovalKey) == -1) {
                                                group.add(item);
                                            } else {
                                                droppedEventsCount = droppedEventsCount + 1;
                                            }
                                        } else {
                                            group.add(item);
                                        }
                                        break;
                                    case LAST:
                                        if (dupRemovalKey != null) { 
                                            int dupIndex = findDocKeyIndex(group, dupRemovalKey);     
                                            if (dupIndex > -1) {
                                                group.remove(dupIndex);
                                                droppedEventsCount = droppedEventsCount + 1;
                                            }                  
                                            group.add(item);
                                        } else {
                                            group.add(item);
                                        }
                                        break;
                                    default:     
                                        throw new StreamingSubsystemException("Invalid retain policy: " + retainPolicy);                       

                                }
                            }
                            
                        }
                    } catch (Exception e) {
                        JournalLogger.logError(3, 180, new Object[]{_rules.getName(), e});
                        Server.logError(e);
                    }
                    
                }
                List<IData> groupedByList = new ArrayList<>();
                for (Map.Entry<String, List<IData>> entry : groupedIDataMap.entrySet()) {
                    String groupId = entry.getKey();
                    List<IData> groupItems = entry.getValue();
                    // Items are unwrapped after grouping, because both the groupBy and doc key
                    // paths resolve against the wrapped form. Items without the wrapper are
                    // dropped here.
                    groupItems = unwrapEvents(groupItems);
                    // Create a new document containing the group name and an array of original documents
                    IData group = IDataFactory.create();
                    IDataCursor gc = group.getCursor();
                    IDataUtil.put(gc, "groupName", groupId);
                    IData[] groupArray = groupItems.toArray(new IData[0]);
                    // Each group becomes a document with groupName and an array stored under the
                    // leaf name of the document to include.
                    IDataUtil.put(gc, docToInclude, groupArray);
                    gc.destroy();
                    groupedByList.add(group);
                }
                resultPair.add(groupedByList);
                resultPair.add(droppedEventsCount);
            } else {
                // Without groupBy, no duplicate removal is done here and the count stays 0.
                collectList = unwrapEvents(collectList);
                resultPair.add(collectList);
                resultPair.add(droppedEventsCount);
            }      
        } 
    }   
    return resultPair;
}

/** Reformats the calculate table. Each resulting row holds the group name (when grouping by a field)
 * and a &lt;label&gt;_calculations list with one document per element; each document holds the
 * element name under "element" and one field per function (e.g. min, max, sum) with its result.
 */
List<IData> reformatCalctable(List<IData> calcTable) {
    if (calcTable != null && calcTable.size() != 0) {
        List<Calculate> _calculateOps = _rules.getCalculateOperations();
        // The groupBy setting of the first calculate operation applies to the whole table.
        String groupByKey = _calculateOps.get(0).getGroupByField();
        String streamLabel = _rules.getLabel();
        List<IData> formatedCalcTable = new ArrayList<IData>();
        IData newRowData;
        IDataCursor rc; //row cursor
        IDataCursor newrdc; 
        for (IData row : calcTable) {
            try {
                newRowData = IDataFactory.create();
                newrdc = newRowData.getCursor();
                rc = row.getCursor();
                // The first field of each calc row is taken as the row's key (the group value), so
                // the field order of a row matters.
                rc.next(); 
                String eventKey = (String) rc.getValue(); //rowKey from calculate spreadsheet (%department/office/name%)
                List<IData> newRowDataResults = new ArrayList<>();
                String lastField = null;
                IData newResultSet = IDataFactory.create();
                IDataCursor nrsc = newResultSet.getCursor();
                while (rc.next()) { //for every function / value under the calculate docKey
                    String funcResultKey = rc.getKey();
                    // Only fields named element_function are reformatted. Fields without an
                    // underscore, such as runningCount, are left out.
                    if (funcResultKey.contains("_")) {
                        String[] elementAndFunc = CalculateConfig.ElementAndFunctionPair.getElementAndFuncArray(funcResultKey); //returns a 2 element array where elementAndFunc[0] = element name, elementAndFunc[1] = function name
                        String field = elementAndFunc[0];
                        String func = elementAndFunc[1]; //ex min, max
                        Object resultObj = rc.getValue();
                        Object result;
                        try {
                            if ("first".equalsIgnoreCase(func) || "last".equalsIgnoreCase(func)) {
                                // first and last keep their original objects, except numeric
                                // types, which become strings like all other functions.
                                if (resultObj instanceof Integer || resultObj instanceof Long || resultObj instanceof BigDecimal) {
                                    result = resultObj.toString();
                                } else {
                                    result = resultObj;
                                }
                            } else {
                                // A null result throws here, and the value falls back to an empty
                                // string.
                                result = resultObj.toString();
                            }
                        } catch (Exception e) {
                            JournalLogger.logError(4, 180, new Object[]{_rules.getName(), "data: " + String.valueOf(resultObj) + " / function: " + func, e});
                            result = "";
                        }
                        // Results for the same element must sit next to each other in the row. A
                        // new element document starts each time the element name changes, so
                        // interleaved elements would produce split entries.
                        if (lastField != null && !lastField.equals(field)) {
                            newRowDataResults.add(newResultSet);
                            newResultSet = IDataFactory.create();
                            nrsc = newResultSet.getCursor();
                            IDataUtil.put(nrsc, "element", field);
                        } else if (lastField == null) {
                            IDataUtil.put(nrsc, "element", field);
                        }
                        IDataUtil.put(nrsc, func, result);
                        lastField = field;
                    }
                }
                rc.destroy();
                nrsc.destroy();
                newRowDataResults.add(newResultSet);
                if (groupByKey != null && !groupByKey.isEmpty()) {
                    IDataUtil.put(newrdc, "groupName", eventKey);
                }
                IDataUtil.put(newrdc, streamLabel + "_calculations", newRowDataResults.toArray(new IData[0]));
                newrdc.destroy();
                formatedCalcTable.add(newRowData);
            } catch (Exception e) {
                JournalLogger.logError(4, 180, new Object[]{_rules.getName(), row, e});
            }
        }
        return formatedCalcTable;
    }
    // A null or empty table is returned unchanged.
    return calcTable;
}


    /**Gracefully closes the engine. First flushes the buffer, then
     * closes all processing objects and resources.
     * @param reason The reason for closing the processing engine.
     */
    abstract public void close(String reason);


    /** Interrupt-closes the engine. Immediately closes all processing
     * objects and resources, not flushing buffers.
     * @param reason The reason for closing the processing engine.
     */
    abstract public void interruptProcessing(String reason);

    /**
     * Flushes all buffers (if buffered mode of flushing is specified).
     * This is meant to be used during a server shutdown, since regular
     * flushes depend on a time or count criteria, having those aspects shut
     * down prior to firing the flush would result in a never-firing flush!
     */
    abstract public void flushAll();

    public abstract WindowConfig.WindowType getWindowType();
    
    /**
     * Logically empties all buffers, without performing operations or invoking services on the data. This may be used during a queue overflow incident
     * to effectively dump the current engine's buffer contents in hopes of re-starting processing at a later time. The engine resets
     * the window buffer sizes to 0, discarding any aggregate operation results and re-sets the internal counters.
     */
    abstract public void emptyAllBuffers();
    
    /**
     * Returns the current runtime state info of the engine.
     * @return A representation of the engine's state (contains information like buffer sizes, total flush counts, etc.)
     */
    public abstract ProcessingEngineSnapshot getEngineSnapshot();

    
    /**
     * Updates the engine's snapshot of its current runtime state.
     */
    public abstract void updateEngineSnapshot();
    
    /**
     * Provides the underlying processing engine's current state data. Only for use in diagnostics / testing environments 
     * to get valid information on the engine's inner workings.
     * @return a ProcessingEngineState object which contains important runtime state information about the engine.
     */
    public abstract ProcessingEngineState getEngineState();


    /**
     * If a {@link ProcessingEngine#getEngineState()} call should be made to freeze state for validating engine operations, it is
     * important to store all relevant engine state data at the instant the function is called, since the underlying engine may
     * continue to process and change its internal state and data.
     */
    public class ProcessingEngineState {

        //Internal
        private long _engineStateWindowBufferSize;
        /**
         * These maps and lists are kept by reference, unlike the XML strings.
         */
        private Map<WindowBlock, Long> _engineStateTimeWindowBlockSizes;
        private Map<WindowBlock, List<IData>> _engineStateTimeWindowCollectListBuffers;
        private List<IData> _engineStateLastSentCalcTable;
        private long _engineStateTotalFlushCount;
        private long _engineStateLastFlushCount;
        private long _engineStateLastDroppedCount;
        private long _engineStateTotalDroppedCount;
        private long _engineStateLastFilteredCount;
        private long _engineStateTotalFilteredCount;
        private long _engineStateLastErrorCount;
        private long _engineStateTotalErrorCount;
        private long _engineStateLastDuplicateDroppedCount;
        private long _engineStateTotalDuplicateDroppedCount;
        private long _engineStateTotalCalculatedCount;
        
        //Externalized
        private String _engineStateLastSentCalcTableString;
        private String _engineStateLastFlushPipelineXmlString;



        /**
         * Constructor - used to create the engine state.
         * 
         * @param windowBufferSize Total window buffer size (overall)
         * @param lastFlushCount Latest flush count
         * @param totalFlushCount Total flush count
         * @param timeBasedWindowBufferSizes The total buffer sizes across all time blocks for a collect or calculate operation
         * @param timeWindowCollectListBuffers The actual buffered pipelines for a collect or calculate operation
         * @param lastSentCalcTable The Calculate step's latest results
         * @param lastFlushedPipeline The last flushed pipeline, stored as its XML string representation
         */
        protected ProcessingEngineState(long windowBufferSize, long lastFlushCount, long totalFlushCount, long lastDroppedCount, long totalDroppedCount, long lastFilteredCount, long totalFilteredCount, long lastErrorCount, long totalErrorCount, long lastDuplicateDroppedCount, long totalDuplicateDroppedCount, long totalCalculatedCount, Map<WindowBlock, Long> timeBasedWindowBufferSizes, Map<WindowBlock, List<IData>> timeWindowCollectListBuffers, List<IData> lastSentCalcTable, IData lastFlushedPipeline) {
            _engineStateWindowBufferSize = windowBufferSize;
            _engineStateLastFlushCount = lastFlushCount;
            _engineStateTotalFlushCount = totalFlushCount;
            _engineStateLastDroppedCount = lastDroppedCount;
            _engineStateTotalDroppedCount = totalDroppedCount;
            _engineStateLastDuplicateDroppedCount = lastDuplicateDroppedCount;
            _engineStateTotalDuplicateDroppedCount = totalDuplicateDroppedCount;
            _engineStateLastFilteredCount = lastFilteredCount;
            _engineStateTotalFilteredCount = totalFilteredCount;
            _engineStateLastErrorCount = lastErrorCount;
            _engineStateTotalErrorCount = totalErrorCount;
            _engineStateTotalCalculatedCount = totalCalculatedCount;
            _engineStateTimeWindowBlockSizes = timeBasedWindowBufferSizes;
            _engineStateTimeWindowCollectListBuffers = timeWindowCollectListBuffers;
            _engineStateLastSentCalcTable = lastSentCalcTable;
            // The pipeline is turned into XML when the snapshot is taken, so later changes to the
            // engine do not show up in it. A failed conversion leaves the string null.
            if (lastFlushedPipeline != null) {
                try {
                    _engineStateLastFlushPipelineXmlString = ImportExportIDataUtil.getXMLStringFromIData(lastFlushedPipeline);
                } catch (Exception ignored) { }
                lastFlushedPipeline = null;
            }
            _engineStateLastSentCalcTableString = "";
            if (_engineStateLastSentCalcTable != null) {
                for (IData row : _engineStateLastSentCalcTable) {
                    try {
                        // Rows that cannot be turned into XML are skipped without notice. Each row
                        // that is written ends with a newline.
                        _engineStateLastSentCalcTableString = _engineStateLastSentCalcTableString + ImportExportIDataUtil.getXMLStringFromIData(row) + "\n";
                    } catch (Exception ignored) { }
                }
                lastSentCalcTable = null;
            }

        }


        public long getWindowBufferSize() {
            return _engineStateWindowBufferSize;
        }


        public long getLastFlushCount() {
            return _engineStateLastFlushCount;
        }


        public long getTotalFlushCount() {
            return _engineStateTotalFlushCount;
        }


        public long getLastDroppedCount() {
            return _engineStateLastDroppedCount;
        }


        public long getTotalDroppedCount() {
            return _engineStateTotalDroppedCount;
        }


        public long getLastFilteredCount () {
            return _engineStateLastFilteredCount;
        }


        public long getTotalFilteredCount () {
            return _engineStateTotalFilteredCount;
        }


        public long getLastErrorCount () {
            return _engineStateLastErrorCount;
        }


        public long getTotalErrorCount () {
            return _engineStateTotalErrorCount;
        }


        public long getLastDuplicateDroppedCount () {
            return _engineStateLastDuplicateDroppedCount;
        }


        public long getTotalDuplicateDroppedCount () {
            return _engineStateTotalDuplicateDroppedCount;
        }


        public long getTotalCalculatedCount() {
            return _engineStateTotalCalculatedCount;
        }


        public List<IData> getLastSentCalcTable () {
            return _engineStateLastSentCalcTable;
        }


        public String getLastSentCalcTableString () {
            return _engineStateLastSentCalcTableString;
        }


        public Map<WindowBlock, Long> getTimeWindowBlockSizes () {
            return _engineStateTimeWindowBlockSizes;
        }


        public Map<WindowBlock, List<IData>> getTimeWindowCollectListBuffers () {
            return _engineStateTimeWindowCollectListBuffers;
        }


        public String getLastFlushPipelineXMLString () {
            return _engineStateLastFlushPipelineXmlString;
        }

    }

    /**
     * Checks if log levels are enabled
     */
    private void logCheck(){
        // Trace is on only when debug is on as well.
        _logDebug = JournalLogger.isLogEnabledDebugPlus(2, 0, 180);
        if (_logDebug) {
            _logTrace = JournalLogger.isLogEnabledDebugPlus(4, 0, 180);
        } else {
            _logTrace = false;
        }
    }

     /**
     * Wrapper for logTrace
     * @param message The message to log.
     */
    void logTrace(String message){
        JournalLogger.logDebugPlus(4, 997, 180, new String[]{this._rules.getName(), message});
    }

}
