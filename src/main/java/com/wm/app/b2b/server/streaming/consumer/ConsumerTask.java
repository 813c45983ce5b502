/*
 * Runs a polling loop over one stream consumer and routes each batch to processing engines kept
 * per partition. When a count window merges partitions, a single engine handles all events. The
 * poll timeout is short after a non-empty batch and long after an empty one. Engines that get no
 * events in a round are called with null. After processing, the assigned partition count decides
 * whether to ask the dispatcher to add or remove consumers. The task shares state with its callers
 * through a suspend latch, the active flag, the status and the partition fields. Engines call back
 * into the result-handler methods, which acknowledge events or disable the trigger. Shutdown
 * happens in a fixed order: close the consumer, close the engines, then notify the thread pool.
 */
package com.wm.app.b2b.server.streaming.consumer;

import com.talrero.eventstreaming.api.Consumer;
import com.talrero.eventstreaming.api.EventId;
import com.talrero.eventstreaming.api.StreamingEvent;
import com.talrero.eventstreaming.api.StreamingEvents;
import com.talrero.eventstreaming.api.TopicPartition;
import com.talrero.eventstreaming.api.exceptions.StreamingException;
import com.talrero.eventstreaming.api.exceptions.WakeupException;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.resources.StreamingBundle;
import com.wm.app.b2b.server.streaming.LocalTopicPartition;
import com.wm.app.b2b.server.streaming.ProcessingInterruptedException;
import com.wm.app.b2b.server.streaming.StreamingSubsystemException;
import com.wm.app.b2b.server.streamprocessing.ProcessingEngine;
import com.wm.app.b2b.server.streamprocessing.ProcessingEngineSnapshot;
import com.wm.app.b2b.server.streamprocessing.ProcessingResultHandler;
import com.wm.app.b2b.server.streamprocessing.ProcessingRules;
import com.wm.lang.ns.NSStreamingTrigger;
import com.wm.streamprocessing.windowing.CountWindowConfig;
import com.wm.streamprocessing.windowing.WindowConfig;
import com.wm.util.JournalLogger;
import com.wm.util.synch.LatchedSemaphore;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

 /*
 * ConsumerTask is a runnable that loops polling its stream consumer and hands the
 * received events to processing engines, one per partition (or a single engine for
 * all partitions when a count window merges partitions).
 * ConsumerTaskDispatcher controls the available consumers.
 * */
public class ConsumerTask implements Runnable, ProcessingResultHandler {

    /**
     * Resource bundle name that Status.toString uses to turn each status key into display text.
     */
    private static final String _bundleName = "com.wm.app.b2b.server.resources.StreamingBundle";
    
    /**
     * Enumeration representing the possible statuses of a ConsumerTask.
     */
    public enum Status {
        INIT      ("TRIGGER_STATUS_INIT"),          // constructed
        STARTING  ("TRIGGER_STATUS_STARTING"),      // starting to execute
        POLLING   ("TRIGGER_CONSUMER_STATUS_POLLING"), // calling receive() on stream consumer
        BLOCKING  ("TRIGGER_STATUS_SUSPENDED"),     // waiting on suspend latch
        PROCESSING("TRIGGER_CONSUMER_STATUS_PROCESSING"), // passing consumed events to processing engine
        STOPPING  ("TRIGGER_STATUS_STOPPING"),      // closing the consumer and processing engines
        STOPPED   ("TRIGGER_STATUS_STOPPED");       // stopped
        
        /**
         * Bundle key, not the text shown; the text is looked up each time toString runs.
         */
        private final String displayName;
        
        Status(String display) {
            displayName = display;
        }
        
        public String toString() {
            return BundleUtil.getString(BundleUtil.getBundle(ConsumerTask._bundleName), displayName);
        }
    }
    /**
     * Written only through setStatus; forceClosed reads it to choose between waking the poll and
     * closing the consumer.
     */
    private Status _status;
    private Instant _lastStatusChangeTime;
    private int _activeEventCount;                  // Number of events received in the
                                                    // current batch; reset to 0 once the
                                                    // batch has been processed.
    private long  _sessionEventCount;               // Count of all events received by the consumer
                                                    // since it was started. 
	
    private boolean _active = true;                 // this task's active flag 
    private int     _inactivePollingAttempts;       // Count of poll attempts which receive 0 - cumulative count since last receive instance
    /**
     * Stays null until the first poll that returns a non-empty batch.
     */
    private Instant     _lastReceiveTime = null;        //  time Receive last received > 1 event
    // Holds the partitions currently assigned to the consumer
    private Collection<TopicPartition> _partitions = null;
    /**
     * Drives scaling in run: 0 leads to a cleanup request once the cleanup delay has passed, and
     * more than 1 leads to an expansion request once the expansion delay has passed.
     */
    private int _partitionCount = -1; // -1 is uninitialized, 0 means no partitions assigned
    
    // Latch toggled by suspend()/resume() to make the consumer pause/resume consuming.
    // The latch is used only when the consumer enters BLOCKING state, and falls thru otherwise
    protected LatchedSemaphore _suspendLatch = new LatchedSemaphore(true); // true = initially signaled
    /**
     * Start of the expansion delay clock; reset at run start, by setPartitions and
     * clearPartitions, and after each expansion request.
     */
    private Instant _previousAddCheck;
    /**
     * Start of the cleanup delay clock; reset at run start, by setPartitions and clearPartitions,
     * and after each cleanup request.
     */
    private Instant _previousDeleteCheck;
    
    // Processing engines by partition
    private final Map<TopicPartition, ProcessingEngine> _engineMap = new HashMap<TopicPartition, ProcessingEngine>();

    // References to associated entities
    private final ConsumerTaskDispatcher _dispatcher;
    /**
     * Built once from the trigger; every engine this task creates gets the same rules object.
     */
    private final ProcessingRules _rules;
    private final Consumer<byte[], byte[]> _streamConsumer;
    /**
     * Used as the partition number of the merged key and in error log messages.
     */
    private final int _consumerIndex;
    /**
     * Taken from the provider consumer; used in the thread name, in log lines and as the argument
     * to removeExtraConsumers.
     */
    private final long _consumerId;
    private final ConsumerThreadPool _threadPool;
    private final Duration ACTIVE_POLLING_DURATION; // short interval while events are arriving
    /**
     * Clamped into the range from MIN_POLLING_INTERVAL_IN_MS to MAX_POLLING_INTERVAL_IN_MS in the
     * constructor.
     */
    private final Duration INACTIVE_POLLING_DURATION; // use the trigger polling interval for consumers that are inactive
    
    // guards receive() and close() on the stream consumer
    private final Object _streamConsumerLock = new Object();
    
    private static final int ACTIVE_POLLING_INTERVAL_IN_MS = 50;
    private static final long MIN_POLLING_INTERVAL_IN_MS = 1000;    // 1 second
    private static final long MAX_POLLING_INTERVAL_IN_MS = 10000;   // 10 seconds
    /**
     * Sleep used by forceClosed after wakeup(), giving the interrupted receive() time to return.
     */
    private static final int WAIT_FOR_POLLING_AFTER_WAKE_IN_MS = 100;
    
    
    /**
     * Refreshed by logCheck at construction and at the top of every loop pass, so log-level
     * changes apply without a restart.
     */
    boolean logEventTrackingAtDebug;
    boolean logEventTrackingAtTrace;
    
    /**
     * Set only in the constructor, and only for a count-based window whose config asks to merge
     * partitions.
     */
    boolean mergePartitions;
    
    // this is for countwindow processing where we read from all assigned partitions if processing rule is merge window 
    private TopicPartition localPartition;
    
    /**
     * Any exception from creating the processing rules or reading the consumer identifier escapes
     * the constructor, so no task is built.
     */
    ConsumerTask (ConsumerTaskDispatcher dispatcher, Consumer<byte[], byte[]> streamConsumer, ConsumerThreadPool threadPool, int consumerIndex) throws Exception {
        logCheck();
        _dispatcher = dispatcher;
        _rules = _dispatcher.getTrigger().createProcessingRules();
        _streamConsumer = streamConsumer;
        _consumerId = _streamConsumer.getIdentifier();
        _consumerIndex = consumerIndex; // Mapped with positioning index for dispatcher
        _threadPool = threadPool;
        ACTIVE_POLLING_DURATION = Duration.ofMillis(ACTIVE_POLLING_INTERVAL_IN_MS);
        // Worked example: a trigger interval of 500 ms becomes 1000 ms, 30000 ms becomes 10000 ms,
        // and 4000 ms stays 4000 ms.
        INACTIVE_POLLING_DURATION = Duration.ofMillis(Math.max(Math.min(_dispatcher.getTrigger().getPollingIntervalMillis(), MAX_POLLING_INTERVAL_IN_MS), MIN_POLLING_INTERVAL_IN_MS));
        if (_rules.getWindow().getType().equals(WindowConfig.WindowType.COUNT_BASED)) {
            CountWindowConfig countWindow = (CountWindowConfig) _rules.getWindow();
            if (countWindow.isMergePartitions()) {
                mergePartitions = true;
                // A synthetic key made of "*" and this consumer's index; the single merged engine
                // is stored in _engineMap under it.
                localPartition = new LocalTopicPartition("*", getConsumerIndex());
            }
        }
        // Also stamps _lastStatusChangeTime.
        setStatus(Status.INIT);
    }
    
    public void run() {
        Thread.currentThread().setName("Event trigger " + _dispatcher.getTrigger().getName() + " consumer-" + _consumerId);
        setStatus(Status.STARTING);
        JournalLogger.logInfo(998, 179, "Event trigger " + _dispatcher.getTrigger().getName() +
                " is starting consumer-" + _consumerId + " from index " + _consumerIndex +
                " on thread \"" + Thread.currentThread().getName() + "\"");
        // Calls Server.waitForStartup before the first poll.
        initialize();
        // One shared timestamp starts both delay clocks and the status clock at the same instant.
        long nowInMs = System.currentTimeMillis();
        _previousAddCheck = Instant.ofEpochMilli(nowInMs);
        _previousDeleteCheck = Instant.ofEpochMilli(nowInMs);
        _lastStatusChangeTime = Instant.ofEpochMilli(nowInMs);
        // The first poll uses the long timeout; the loop switches to 50 ms after a non-empty batch
        // and back after an empty one.
        Duration pollingTime = ConsumerTask.this.INACTIVE_POLLING_DURATION;
        // Requires the dispatcher to be runnable and _active to be true; stop() clears _active, so
        // the loop ends after the current pass.
        while (isRunnable()) {
            logCheck();
            // True while suspend() has reset the latch; the thread then blocks in semWait until
            // resume() or stop() posts it.
            if (isSuspended()) {
                setStatus(Status.BLOCKING);
                waitWhileSuspended();
                // After stop() posts the latch, this check leaves the loop instead of polling one
                // more time.
                if (!isRunnable()) {
                    break; // break out of the loop!
                }
            }
            
            setStatus(Status.POLLING);
            if (logEventTrackingAtTrace) {
                JournalLogger.logDebugPlus(4, 0, 181, new String[] {_dispatcher.getTrigger().getName(), String.valueOf(_consumerId)});
            }
            // Stays null when wakeup() interrupts receive(); that case is counted as an empty poll
            // below.
            StreamingEvents<byte[], byte[]> events = null;
            try {
                // the lock keeps receive() and close() from running at the same time
                synchronized(_streamConsumerLock) {
                    try {
                        events = _streamConsumer.receive(pollingTime);
                    } catch (WakeupException ignore) {
                        // receive() was interrupted by wakeup(), e.g. from forceClosed()
                        JournalLogger.logInfo(998, 179, "Event trigger " + _dispatcher.getTrigger().getName() + "/consumer-" + _consumerId + " was interrupted with wakeup call.");
                    }
                }
                // An empty or woken poll raises the inactive count and restores the long timeout
                // for the next receive().
                if (events == null || events.isEmpty()) {
                    _inactivePollingAttempts++;
                    pollingTime = ConsumerTask.this.INACTIVE_POLLING_DURATION;
                    if (logEventTrackingAtTrace) {
                        JournalLogger.logDebugPlus(4, 2, 181, new String[] {_dispatcher.getTrigger().getName(), String.valueOf(_consumerId)});
                    }
                } else { // events consumed > 0
                    // Any non-empty batch resets the inactivity count and switches to the short
                    // timeout, so bursts are drained quickly.
                    _inactivePollingAttempts = 0;
                    _lastReceiveTime = Instant.now();
                    pollingTime = ConsumerTask.this.ACTIVE_POLLING_DURATION;
                    if (logEventTrackingAtDebug) {
                        JournalLogger.logDebugPlus(2, 1, 181, new String[] {_dispatcher.getTrigger().getName(), String.valueOf(_consumerId), String.valueOf(events.count())});
                    }
                }
                // Only process if the dispatcher is still running after the poll.
                if (isRunning()) {
                    // processEvents is called even for an empty batch, so every existing engine
                    // still gets its null call this round.
                    setStatus(Status.PROCESSING);
                    processEvents(events);
                    // Scaling is checked only after processing, and only while the dispatcher
                    // reports running.
                    if (_partitionCount == 0)
                    {
                        // does not have partitions and its time for cleanup
                        if (ChronoUnit.MILLIS.between(_previousDeleteCheck, Instant.now())> _dispatcher.getTrigger().getConsumerCleanupDelayMillis()) 
                        {
                            _dispatcher.removeExtraConsumers(_consumerId);
                            // Here _partitionCount is 0, so the value passed is -1.
                            _dispatcher.addConsumers(_partitionCount -1);
                            _previousDeleteCheck = Instant.now();
                        }
                       
                    } else if (_partitionCount > 1 && ChronoUnit.MILLIS.between(_previousAddCheck,Instant.now()) > _dispatcher.getTrigger().getConsumerExpansionDelayMillis()) 
                    // more than one partition assigned and its time for expansion
                    {
                        // Worked example: with 4 assigned partitions, the value passed is 3.
                        _dispatcher.addConsumers(_partitionCount -1);
                        _previousAddCheck = Instant.now();
                    }
                }
            } catch (StreamingException | StreamingSubsystemException se) {
                 // Provider failures are logged and the loop keeps polling with the current
                 // timeout.
                 JournalLogger.logInfo(998, 179, "Event trigger " + _dispatcher.getTrigger().getName() +
                         " consumer-" + _consumerIndex + " failed to consume events from provider: " + se);
            } catch (Throwable t) {
                JournalLogger.logError(998, 179, "Event trigger " + _dispatcher.getTrigger().getName() +
                        " consumer-" + _consumerIndex + " experienced an unexpected error. Stopping trigger: " + t);
                // Any other throwable ends the loop and goes straight to the shutdown sequence
                // below.
                break;
            }
        }
        JournalLogger.logInfo(998, 179, "Event trigger " + _dispatcher.getTrigger().getName() +
                " consumer-" + _consumerId + " is stopping thread \"" + Thread.currentThread().getName() + "\"");
        setStatus(Status.STOPPING);
        // The consumer is closed before the engines; onComplete comes last, after the status
        // reaches STOPPED.
        closeConsumers();
        closeProcessingEngines();
        setStatus(Status.STOPPED);
        _threadPool.onComplete();
    }
    
    /**
     * Counts the batch, then sends events to the engines, either one merged engine or one engine
     * per partition. Every remaining engine is called with null so that each engine is invoked
     * once per poll. An empty batch only makes the null calls.
     */
    private void processEvents(StreamingEvents<byte[], byte[]> receivedEvents) {
        List<StreamingEvent<byte[], byte[]>> allEvents = null;
        if (receivedEvents != null && receivedEvents.count() > 0) {
        	// Visible through getActiveEventCount while the batch is processed; set back to 0
        	// after processing.
        	_activeEventCount = receivedEvents.count();
        	_sessionEventCount = _sessionEventCount + _activeEventCount;
        	// merge all partitions
            if (mergePartitions) 
            {
            	// only count window has this requirement at this moment
            	allEvents = new ArrayList<>();
            	// Null entries in the batch are skipped, so the merged engine only sees real
            	// events.
            	for(StreamingEvent<byte[], byte[]> event : receivedEvents )
            	{
            		if (event != null)
            			allEvents.add(event);
            	}
            	
            	// a single engine processes the events of all partitions
            	final ProcessingEngine engine = getEngine(localPartition, allEvents);
                // Put all the events through allEvents.
                try {
                    engine.processEvents(allEvents);
                } catch (Throwable t) {
                    JournalLogger.logError(998, 179, "Event processing failed: " + t + " - for all partitions ");
                    Server.logError(t); 
                }
                // finally the secondary processing engines
                for (Map.Entry<TopicPartition, ProcessingEngine> entry : _engineMap.entrySet()) 
                {
                    final TopicPartition key = entry.getKey();
                    final ProcessingEngine value = entry.getValue();     
    			    // Every engine kept under another key gets a null call for this round.
    			    if (!localPartition.equals(key)) {
                       // for all other engine keys, send null list
	                   try {
			               value.processEvents(null);
	                   } catch (Exception e) {
	    	               JournalLogger.logError(998, 179, "Event processing failed on secondary consumers: " + e);
	    	           }
		            }
                }

            } else {
                // Only partitions present in this batch get their events; the rest are handled by
                // the null pass below.
                Set<TopicPartition> receivedPartitions = receivedEvents.partitions();
	            receivedPartitions.forEach(partition -> {
	                List<StreamingEvent<byte[], byte[]>> receivedEventsPerPartition = receivedEvents.events(partition);
	                // Creates the partition's engine on its first events; a creation failure
	                // propagates out of forEach and stops the task.
	                final ProcessingEngine partitionEngine = getEngine(partition, receivedEventsPerPartition);
	                try {
	                    // A failure in one partition's engine is logged and does not prevent the
	                    // other partitions from being processed.
	                    partitionEngine.processEvents(receivedEventsPerPartition);
	                } catch (Throwable partitionError) {
	                    JournalLogger.logError(998, 179, "Event processing failed: " + partitionError + " - for partition " + partition);
	                    Server.logError(partitionError);
	                }
	            });
	          
	            // now send zero events to engines whose partition received nothing in the last batch
	            _engineMap.forEach((engineKey, engineValue) -> {
			    // Engines whose partition is absent from this batch get null, so each engine is
			    // still called once per poll.
			    if (!receivedPartitions.contains(engineKey)) {
		            try {
		                engineValue.processEvents(null);
		            } catch (Exception secondaryError) {
		                JournalLogger.logError(998, 179, "Event processing failed on secondary consumers: " + secondaryError);
		            }
		          }
 	            }); 
            }
            	  
            _activeEventCount = 0;
        }else
        { 
		    // if there are no incoming events, then send zero events to all engines
            try {
                // The try surrounds the whole loop, so once an engine throws, the engines after it
                // are not called for this batch.
                for (Map.Entry<TopicPartition, ProcessingEngine> engine : _engineMap.entrySet()) {
                    engine.getValue().processEvents(null);
                }
            } catch (Throwable t) {
                JournalLogger.logError(998, 179, "Event processing failed for empty batch: " + t);
                Server.logError(t);
            }
        }
    }
    
    /**
     * Returns the engine cached for the partition or creates and caches one. Creation passes this
     * task as the result handler, so the engine's outcomes come back through onSuccess,
     * onFatalError and onTransientError. Creation failures are logged and rethrown as
     * RuntimeException.
     */
    private ProcessingEngine getEngine(final TopicPartition partition, List<StreamingEvent<byte[], byte[]>> events) {
        ProcessingEngine engine = _engineMap.get(partition);
        if (engine == null) {
            try {
                engine = ProcessingEngine.newInstance(_rules, this, 0L, partition,_dispatcher.getTrigger().getFailureAction());
                _engineMap.put(partition, engine);
            } catch (Throwable t) {
                JournalLogger.logError(998, 179, "Failed to create/register new processing engine: " + t);
                throw new RuntimeException(t);
            }
        }
        // The debug message reads events.size(), so it needs a non-null list whenever this log
        // level is enabled.
        if (JournalLogger.isLogEnabledDebugPlus(4, 998, 179)) {
            JournalLogger.logDebugPlus(4, 998, 179, "Obtained engine of type '" + engine.getClass() + "' for partition " + partition +
                    "; sessionEventCount=" + _sessionEventCount + "; activeEventCount=" + _activeEventCount + "; receivedEventsPerPartition count=" + events.size() + "; engine's current snapshot: " + engine.getEngineSnapshot());
        }
        return engine;
    }
    
    /**
     * Trace tracking is enabled only when debug tracking is also enabled; otherwise both flags are
     * false.
     */
    private void logCheck() {
        logEventTrackingAtDebug = JournalLogger.isLogEnabledDebugPlus(2, 0, 181);
        if (logEventTrackingAtDebug) {
            logEventTrackingAtTrace = JournalLogger.isLogEnabledDebugPlus(4, 0, 181);
        } else {
            logEventTrackingAtTrace = false;
        }
    }
    
    /**
     * Takes effect at the top of the next loop pass; a receive() or processing step already
     * running completes first.
     */
    public void suspend() {
        _suspendLatch.semReset(); // makes suspend latch wait
    }
    
    public void resume() { 
        // Posting the latch also frees a thread blocked in waitWhileSuspended.
        _suspendLatch.semPost(); // makes suspend latch drop through.
    }
    
    /**
     * The loop ends only after the current receive() returns, which can take up to the polling
     * timeout; forceClosed can shorten that wait.
     */
    public void stop() {
        _active = false;
        _suspendLatch.semPost(); // if currently suspended, the post ensures the thread will run one more time to process the stop 
        _sessionEventCount = 0;
    }
    
    /**
     * Acts only after stop() has cleared _active and before the task reaches STOPPED. When
     * polling, wakeup() makes receive() return early. When processing, the consumer is closed at
     * once; no receive() holds the lock at that time.
     */
    public void forceClosed() {
    	if(this._active || this._status.equals(Status.STOPPED)) {
    		return;
    	}
        if (this._status.equals(Status.POLLING)) {
            _streamConsumer.wakeup();
            try {
                // give the woken poll time to return before going on
                Thread.sleep(WAIT_FOR_POLLING_AFTER_WAKE_IN_MS);
            } catch (InterruptedException ignored) {
                // ignore
            }
        } else if (this._status.equals(Status.PROCESSING)) {
            closeConsumers();
        }
    }
    
    public Status getStatus() {
        return _status;
    }
    
    public Instant getLastStatusChangeTime() {
        return _lastStatusChangeTime;
    }
    
    /**
     * Reset to 0 by any poll that returns events.
     */
    public int getInactivePollingAttempts() {
        return this._inactivePollingAttempts;
    }
    
    public Instant getLastReceiveTime() {
        return _lastReceiveTime;
   }
    
    public long getConsumerId() {
        return _consumerId;
    }
    
    public int getConsumerIndex() {
        return _consumerIndex;
    }
     
    public Collection<TopicPartition> getPartitions() {
        return _partitions;
    }
    
    /**
     * Worked example: partitions 0 and 3 of topic "orders" give "orders:0, orders:3".
     */
    public String getPartitionsDisplay() {
        if (_partitions == null || _partitions.isEmpty()) {
            return "";
        }
        return _partitions.stream().map(tp -> tp.getTopic() + ":" + tp.getPartition()).collect(Collectors.joining(", "));
    }

    /**
     * null means no assignment has been set yet, an empty collection means "passive", and any
     * partition means "active".
     */
    public String getPartitionsState() {
        if (_partitions == null) {
            return "initializing";
        }
        if (_partitions.isEmpty()) {
            return "passive";
        }
        return "active";
    }
    public int getPartitionCount()
    {
        return _partitionCount;
    }
    
    /**
     * null maps to -1, meaning uninitialized. Both delay clocks restart, so scaling requests wait
     * a full delay after each reassignment.
     */
    public void setPartitions(Collection<TopicPartition> partitions) {
        _partitionCount = partitions == null ? -1 : partitions.size();
        _previousAddCheck = _previousDeleteCheck = Instant.now();
        _partitions = partitions;
    }
    
    /**
     * Removes the given partitions from the held collection in place and recounts them. Reaching 0
     * starts the cleanup path in run once the cleanup delay passes. Nothing happens if either
     * collection is null.
     */
    public void clearPartitions(Collection<TopicPartition> partitionsToClear) 
    {
        if (partitionsToClear != null && _partitions != null) 
        {
        	partitionsToClear.forEach(partitionToClear ->
            { _partitions.remove(partitionToClear);
        	});
        	_partitionCount = _partitions.size();
            _previousAddCheck = Instant.now();
            _previousDeleteCheck = Instant.now();
        } 
    }

    public int getActiveEventCount() {
        return _activeEventCount;
    }
    
    public long getSessionEventCount() {
        return _sessionEventCount;
    }
    
    /**
     * A signaled latch means the task is running; a reset latch means suspended.
     */
    private boolean isSuspended() {
        return !_suspendLatch.isSignaled();
    }
    
    /**
     * An interrupt is swallowed; the loop re-checks isRunnable, and if the latch is still reset,
     * blocks again on the next pass.
     */
    private void waitWhileSuspended() {
        try {
            _suspendLatch.semWait();
        } catch (InterruptedException ignored) {
            // ignore
        }
    }
    
    private void initialize() {
        // any initialization tasks go here
        Server.waitForStartup();
    }
    
    /**
     * Controls whether the loop continues; isRunning only decides whether a polled batch is
     * processed.
     */
    private boolean isRunnable() {
    	return _dispatcher.isRunnable() && _active;
    }
    
    private boolean isRunning() {
        return _dispatcher.isRunning();
    }
    
    /**
     * Taking the lock makes close() wait for any receive() in progress. An IOException is logged;
     * any other throwable is logged and rethrown to the caller.
     */
    private void closeConsumers() {
        JournalLogger.logInfo(998, 179, "Event trigger " + _dispatcher.getTrigger().getName() + " consumer-" + _consumerId + " is closing the provider's Consumer object");

        try {
            // the lock keeps receive() and close() from running at the same time
            synchronized(_streamConsumerLock) {
                _streamConsumer.close();
            }
        } catch (IOException e) {
            JournalLogger.logError(998, 179, "Event trigger " + _dispatcher.getTrigger().getName() + " consumer-" + _consumerId + " was unable to close the provider's Consumer object: " + e);
        } catch (Throwable t) {
            Server.logError(t);
            throw t;
        }
    }

    /**
     * Each engine is closed with its partition key's string; one engine's failure is logged
     * without stopping the others.
     */
    private void closeProcessingEngines() {
        _engineMap.forEach((key, engine) -> {
            try {
                engine.close(key.toString());
            } catch (Exception e) {
                Server.logError(e);
                JournalLogger.logError(999, 179, "Event trigger " + _dispatcher.getTrigger().getName() + " consumer-" + _consumerId + " failed to close: " + e);
            }
        });
    }
    
    /**
     * Sums each counter across engine snapshots; engines whose snapshot throws are logged and left
     * out. AtomicLong gives the lambdas mutable totals. Worked example: buffer sizes of 3 and 5
     * add up to a bufferedSize of 8.
     */
    public ProcessingEngineSnapshot getCumulativeEngineSnapshot() {
        List<ProcessingEngineSnapshot> snapshots = new ArrayList<>();
        _engineMap.forEach((key, engine) -> {
            try {
                snapshots.add(engine.getEngineSnapshot());
            } catch (Exception e) {
                Server.logError(e);
                JournalLogger.logError(999, 179, "Event trigger " + _dispatcher.getTrigger().getName() + " consumer-" + _consumerId + " failed to obtain snapshot: " + e);
            }
        });
        AtomicLong flushCount = new AtomicLong();
        AtomicLong preprocessingCount = new AtomicLong();
        AtomicLong bufferedSize = new AtomicLong();
        AtomicLong filteredCount = new AtomicLong();
        AtomicLong errorCount = new AtomicLong();
        AtomicLong droppedCount = new AtomicLong();
        AtomicLong duplicateDroppedCount = new AtomicLong();
        AtomicLong processingCount = new AtomicLong();
        snapshots.forEach(snapshot -> {
            flushCount.addAndGet(snapshot.getTotalInvokeCount());
            preprocessingCount.addAndGet(snapshot.getTotalPreprocessingCount());
            bufferedSize.addAndGet(snapshot.getWindowBufferSize());
            filteredCount.addAndGet(snapshot.getTotalFilteredCount());
            errorCount.addAndGet(snapshot.getTotalErrorCount());
            droppedCount.addAndGet(snapshot.getTotalDroppedCount());
            duplicateDroppedCount.addAndGet(snapshot.getTotalDuplicateDroppedCount());
            processingCount.addAndGet(snapshot.getTotalProcessingCount());
        });
        return new ProcessingEngineSnapshot(flushCount.longValue(), preprocessingCount.longValue(), bufferedSize.longValue(),
                filteredCount.longValue(), errorCount.longValue(), droppedCount.longValue(), duplicateDroppedCount.longValue(),
                processingCount.longValue());
    }
    
    /**
     * Partitions with no engine in this task are skipped.
     */
    public void interruptProcessingEngines(Collection<TopicPartition> partitions) {
        partitions.forEach(partition -> {
            ProcessingEngine engine = _engineMap.get(partition);
            if (engine != null) {
                JournalLogger.logDebug(998, 179, "Interrupting processing for engine with partition '" + partition + "'.");
                engine.interruptProcessing(partition.toString());
            }
        });
    }
    
    /**
     * Used on the commit-and-suspend path of onFatalError, where buffered events are flushed
     * rather than dropped.
     */
    public void flushEnginesBufferBeforeDisablingTrigger() {
        JournalLogger.logDebug(998, 179, "Interrupting processing for all engines of trigger '" + _dispatcher.getTrigger().getName() + "'.");
        _engineMap.forEach((partition, engine) -> {
            if (engine != null) {
                engine.flushAll();
            }
        });
    }
    
    /**
     * Used on the rollback-and-suspend path of onFatalError, where buffered events are emptied
     * instead of flushed.
     */
    public void emptyEnginesBufferBeforeDisablingTrigger() {
	    JournalLogger.logDebug(998, 179, "Interrupting processing for all engines of trigger '" + _dispatcher.getTrigger().getName() + "'.");
	    _engineMap.forEach((partition, engine) -> {
	        if (engine != null) {
	            engine.emptyAllBuffers();
	        }
	    });
	}
    
    /**
     * Every status change also records its time, which getLastStatusChangeTime exposes.
     */
    private void setStatus(Status status) {
        _status = status;
        _lastStatusChangeTime = Instant.now();
    }
    
    // ProcessingResultHandler interface:
    
    public void onSuccess(EventId eventId) {
        // A null id is ignored. With auto-commit the event is only logged; otherwise it is
        // acknowledged explicitly on the provider consumer.
        if (eventId != null) {
            if (_dispatcher.getTrigger().getAutoCommitProperty()) {
                if (logEventTrackingAtTrace) {
                    JournalLogger.logDebugPlus(2, 5, 181, new String[] {_dispatcher.getTrigger().getName(), String.valueOf(_consumerId), eventId.toString()});
                }
            } else {
                if (logEventTrackingAtTrace) {
                    JournalLogger.logDebugPlus(4, 3, 181, new String[] {_dispatcher.getTrigger().getName(), String.valueOf(_consumerId), eventId.toString(), _dispatcher.getTrigger().getCommitModeProperty()});
                }
                acknowledge(eventId);
                if (logEventTrackingAtDebug) {
                    JournalLogger.logDebugPlus(2, 4, 181, new String[] {_dispatcher.getTrigger().getName(), String.valueOf(_consumerId), String.valueOf(eventId.toString())});
                }
            }
        }
    }
    
    /**
     * Chooses by the trigger's failure action. Commit-and-suspend acknowledges the event, flushes
     * engine buffers, disables the trigger and throws. Rollback-and-suspend empties the buffers,
     * disables the trigger and throws without acknowledging. Any other action only logs and
     * returns normally.
     */
    public void onFatalError(EventId eventId, Throwable triggerError, String step) throws ProcessingInterruptedException {
        StreamingSubsystemException lastError = new StreamingSubsystemException(StreamingBundle.TRIGGER_PROCESSING_ERROR,
                new String[] {"fatal", step, eventId == null ? "null" : eventId.toString(), triggerError.toString()});
        JournalLogger.logError(218, 179, new String[] {_dispatcher.getTrigger().getName(), String.valueOf(_consumerId), "fatal", step, eventId == null ? "null" : eventId.toString(), triggerError.toString()});
        if (NSStreamingTrigger.FailureAction.COMMIT_AND_SUSPEND.equals(_dispatcher.getTrigger().getFailureAction())) {
            if (eventId != null) {
                acknowledge(eventId);
            }
                flushEnginesBufferBeforeDisablingTrigger();
            disableForFailure(lastError);
            throw new ProcessingInterruptedException(triggerError);
        } else if (NSStreamingTrigger.FailureAction.ROLLBACK_AND_SUSPEND.equals(_dispatcher.getTrigger().getFailureAction())) {
            emptyEnginesBufferBeforeDisablingTrigger();
            disableForFailure(lastError);
            throw new ProcessingInterruptedException(triggerError);
        }
    }
    
    /**
     * Same pattern as onFatalError, but driven by the transient failure action, and engine buffers
     * are left as they are.
     */
    public void onTransientError(EventId eventId, Throwable triggerError, String step) throws ProcessingInterruptedException {
        StreamingSubsystemException lastError = new StreamingSubsystemException(StreamingBundle.TRIGGER_PROCESSING_ERROR,
                new String[] {"transient", step, eventId == null ? "null" : eventId.toString(), triggerError.toString()});
        JournalLogger.logError(218, 179, new String[] {_dispatcher.getTrigger().getName(), String.valueOf(_consumerId), "transient", step, eventId == null ? "null" : eventId.toString(), triggerError.toString()});
        if (NSStreamingTrigger.FailureAction.COMMIT_AND_SUSPEND.equals(_dispatcher.getTrigger().getTransientFailureAction())) {
            if (eventId != null) {
                acknowledge(eventId);
            }
            disableForFailure(lastError);
            throw new ProcessingInterruptedException(triggerError);
        } else if (NSStreamingTrigger.FailureAction.ROLLBACK_AND_SUSPEND.equals(_dispatcher.getTrigger().getTransientFailureAction())) {
            disableForFailure(lastError);
            throw new ProcessingInterruptedException(triggerError);
        }
    }
    
    /**
     * Acknowledge failures are logged and not rethrown, so the callback that called this continues
     * with its next step.
     */
    private void acknowledge(EventId eventId) {
        try {
            _streamConsumer.acknowledge(eventId);
        } catch (Throwable t) {
            JournalLogger.logError(219, 179, new String[] {_dispatcher.getTrigger().getName(), String.valueOf(_consumerId), eventId.toString(), t.toString()});
            Server.logError(t);
        }
    }
    
    /**
     * If disabling throws, the error is logged at info level and the trigger is not registered
     * with the resource monitor.
     */
    private void disableForFailure(Throwable error) {
        try {
            _dispatcher.getTrigger().disableForFailure(error);
            // register the disabled trigger with the trigger resource monitor
            TriggerResourceMonitor.getInstance().addTrigger(_dispatcher.getTrigger());
        } catch(Exception e) {
            JournalLogger.logInfo(220, 179, new String[] {_dispatcher.getTrigger().getName(), String.valueOf(_consumerId), e.toString()});
        }
    }
}
