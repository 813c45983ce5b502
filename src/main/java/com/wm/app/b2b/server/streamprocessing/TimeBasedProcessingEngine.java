/*
 * Groups streaming events into fixed-length time windows, buffers per-window results, and sends
 * each window to the configured target once it falls behind a cutoff. processEvents maps each
 * event to a window block and drops events that are too old. It then decodes and preprocesses each
 * block's events and merges them into that block's collect list and/or calculation table. Finally
 * it calls flushTimeBasedWindowEvents, which sends every block that is before the cutoff or
 * flagged for a forced flush. The cutoff is the latest driver timestamp minus the grace period.
 * The driver timestamp is the highest event timestamp seen, or the wall-clock time when a batch is
 * empty. _timeWindowBlockSizes is the map that drives flushing; sending a block removes its size,
 * last-event, forced-flush and duration entries together.
 */
package com.wm.app.b2b.server.streamprocessing;

import com.talrero.eventstreaming.api.StreamingEvent;
import com.talrero.eventstreaming.api.TopicPartition;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.streaming.ProcessingInterruptedException;
import com.wm.app.b2b.server.streamprocessing.operations.Calculate;
import com.wm.app.b2b.server.streamprocessing.operations.Collect;
import com.wm.app.b2b.server.streamprocessing.operations.Target;
import com.wm.app.b2b.server.streamprocessing.util.TimeBasedWindowUtil;
import com.wm.app.b2b.server.streamprocessing.util.WindowBlock;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.flow.MapWmPathInfo;
import com.wm.lang.ns.NSStreamingTrigger;
import com.wm.streamprocessing.operations.CollectConfig;
import com.wm.streamprocessing.windowing.TimeWindowConfig;
import com.wm.streamprocessing.windowing.WindowConfig;
import com.wm.util.JournalLogger;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Fields used here but not declared here, such as _rules, _handler, _sharedState and the
 * _last/_total counters, come from the ProcessingEngine hierarchy. updateEngineSnapshot must be
 * called after counters change, so the shared snapshot reflects them.
 */
public class TimeBasedProcessingEngine extends ProcessingEngine {

    private final ReentrantLock _lock = new ReentrantLock();
    /**
     * Length of one window in milliseconds; TimeBasedWindowUtil.getWindowBlock uses it to map an
     * event timestamp to its block.
     */
    private long _eventWindowSpanMillis;
    /**
     * A TreeMap, so processing and flushing visit blocks in WindowBlock.compareTo order. The value
     * is the block's counted items: the collect list size, plus the preprocessed event count when
     * calc ops run.
     */
    private SortedMap<WindowBlock,Long> _timeWindowBlockSizes; // key is the window block; long is the buffer size.
    /**
     * Intermediate-operation duration accumulated for each block across batches. It is handed to
     * _sharedState only while that block is sent to the target.
     */
    private Map<WindowBlock,Long> _timeWindowBlockLoanDurations;
    /** holds those window blocks that exceeded their max collection size and need to be flushed immediately */
    private List<String> _timeWindowBlockForcedFlush; // need to maintain this separately because when flushed, an entry will be removed from timeWindowBlockSizes
    /**
     * Keyed by WindowBlock.toString() rather than the block itself. For each block it keeps the
     * event with the highest timestamp, and that event's id is reported to the handler when the
     * block is sent.
     */
    private Map<String, StreamingEvent> _timeWindowBlockLastEventMap; // map to hold the last-processed batch event for each windowBlock; this is needed if want to use the 'last' event in the batch
    /**
     * Per-block merged collect results, carried across batches until the block is flushed.
     */
    private Map<WindowBlock, List<IData>> _timeWindowCollectListBuffers;
    /**
     * Per-block calculation rows keyed by row key, merged across batches with
     * mergePartialCalcTables.
     */
    private Map<WindowBlock, Map<String, IData>> _timeWindowCalcTableBuffers;
    /**
     * Subtracted from the driver timestamp to get the cutoff, both for dropping late events and
     * for deciding which blocks to flush.
     */
    private long _gracePeriodMillis;
    private long _latestDriverTimestamp; // the ts in the latest batch, used to determine if old windows are ready to be flushed
    private boolean _driverIsWallClockTime; // flag to indicate that _latestDriverTimestamp was based on wallclock time and not on an event timestamp
    private long _previousInstanceLastProcessedEventTimestamp; // for multinode deployment.  When this processingengine starts, it will need to know the lastprocessed timestamp of the previous instance in order to avoid processing the same windows that were processed before.
    /**
     * True until the first non-empty batch arrives. Empty batches return before it is cleared, so
     * the previous-instance exclusion is applied to the first batch that actually has events.
     */
    private boolean _isFirstBatch;
    /**
     * Replaced with a fresh counter for each block and passed to preProcess for every event. An
     * AtomicLong can be updated from the worker threads of a parallel stream.
     */
    private AtomicLong totalIntermediateOpsDuration =  new AtomicLong(0);
    /**
     * Non-null only when parallel streams are enabled and the capped pool size is positive.
     * Parallel stages submitted to this pool run on its threads instead of the common pool.
     */
    private ForkJoinPool _customForkJoinPool = null;

    /**
     * The window config is cast to TimeWindowConfig, so rules with any other window type fail here
     * with a ClassCastException. lastProcessedTimestamp is kept so the first batch can skip
     * windows an earlier instance already handled.
     */
    public TimeBasedProcessingEngine(final ProcessingRules rules, ProcessingResultHandler handler, long lastProcessedTimestamp, TopicPartition topicPartition, NSStreamingTrigger.FailureAction failureAction) throws Exception
    {
        super(rules, handler, lastProcessedTimestamp, topicPartition, failureAction);
        TimeWindowConfig intervalConfig = (TimeWindowConfig)rules.getWindow();
        _eventWindowSpanMillis = intervalConfig.getWindowSizeMillis(); //aka window time span
        _gracePeriodMillis = intervalConfig.getGracePeriodMillis();
        _previousInstanceLastProcessedEventTimestamp = lastProcessedTimestamp;
        _isFirstBatch = true;

        // New emply data structures
        _timeWindowBlockSizes = new TreeMap<>();
        _timeWindowBlockLoanDurations = new HashMap<>();
        _timeWindowBlockLastEventMap = new HashMap<>();
        _timeWindowCalcTableBuffers = new HashMap<>();
        _timeWindowCollectListBuffers = new HashMap<>();
        _timeWindowBlockForcedFlush = new ArrayList<>();

        // The pool size is capped at 100 threads. A size of zero or less creates no pool, and
        // parallel streams then fall back to the branch that runs without the custom pool.
        int parallelThreadPoolSize = Math.min(_rules.getParallelStreamsPoolSize(), 100);
        if (_rules.useParallelStreams() && (parallelThreadPoolSize > 0)) {
            _customForkJoinPool = new ForkJoinPool(parallelThreadPoolSize);
        }
    }

    /**
     * Each call resets the per-batch counters, assigns events to blocks, and folds each block's
     * results into the buffers. It always ends with a non-forced flush against the current driver
     * timestamp, so closed windows are sent even when a batch adds nothing to them.
     */
    @Override
    public void processEvents(List<StreamingEvent<byte [], byte []>> eventBatch) throws Exception {
        // A stopped engine ignores the batch completely; nothing is buffered or flushed.
        if (!_isRunning) {
            return; // don't do anything more
        }

        initEngine();
        _lastFilteredCount = 0;
        _lastDroppedCount = 0;
        _lastFlushCount = 0;
        _lastDuplicateDroppedCount = 0;
        _lastErrorCount = 0;
        _lastFilteredCount = 0;
        // Starts as the raw batch size and is reduced block by block below, so the snapshot shows
        // how much of the batch is still being worked on.
        this._preprocessingCount = eventBatch == null? 0: eventBatch.size();
        updateEngineSnapshot();

        if (_logTrace)
            JournalLogger.logDebugPlus(4, 60, 180, new Object[]{_rules.getName(),eventBatch == null? "0": eventBatch.size(), _topicPartition.getTopic(), _topicPartition.getPartition(), getLDTFromLong(_latestDriverTimestamp) });

        // With no events the driver only advances to wall-clock time, and only if that moves it
        // forward. For example, a driver of 10,000 ms and a current time of 15,000 ms gives a
        // driver of 15,000, which can release blocks before 15,000 minus the grace period.
        if (eventBatch == null || eventBatch.isEmpty())
        {
            // no event from broker, just process whatever windows that are in the buffer
            if (System.currentTimeMillis() > _latestDriverTimestamp)
            {
                // no new data from broker to determine the latest clock, use wallclock
                _latestDriverTimestamp = System.currentTimeMillis();
                // Marks the driver as wall-clock based, so the next real event replaces it even if
                // that event's timestamp is lower.
                this._driverIsWallClockTime = true;
            }
            flushTimeBasedWindowEvents(false, _latestDriverTimestamp);
            updateEngineSnapshot();
            return;
        }

        WindowBlock excludedWindowBlock;
        // The exclusion applies only on the first non-empty batch and only when a previous
        // instance reported a nonzero last-processed timestamp. Every block up to and including
        // that timestamp's block is then dropped.
        if (_isFirstBatch && _previousInstanceLastProcessedEventTimestamp != 0) {
            excludedWindowBlock = TimeBasedWindowUtil.getWindowBlock(_previousInstanceLastProcessedEventTimestamp, _eventWindowSpanMillis);
        }
        else {
            excludedWindowBlock = null;
            }
        _isFirstBatch = false;

        // Sorted by WindowBlock so blocks in this batch are aggregated in block order.
        SortedMap<WindowBlock,List<StreamingEvent<?, ?>>> rawEventBlocks = new TreeMap<WindowBlock,List<StreamingEvent<?, ?>>>();
        List<StreamingEvent<?, ?>> droppedEvents = new ArrayList<>();
        // assignEventToWindowBlock advances _latestDriverTimestamp as it goes, so each event is
        // judged against the highest timestamp seen so far in the batch. An old-window event that
        // follows a much newer one can be dropped, while the same event placed earlier in the
        // batch would be kept.
        eventBatch.forEach(
            (e) -> {
                assignEventToWindowBlock(e, rawEventBlocks, droppedEvents, excludedWindowBlock);
            }
        );
        _lastDroppedCount = droppedEvents.size();
        _totalDroppedCount += _lastDroppedCount;

        if (_logTrace)
            logTrace("has dropped " + _lastDroppedCount + " event(s) due to age");

        // Each windowBlock is processed individually.
        // Get the current timeBasedWindowData, append the new batch data, then process it.
        Iterator<Map.Entry<WindowBlock,List<StreamingEvent<?, ?>>>> rawIt = rawEventBlocks.entrySet().iterator();
        while (rawIt.hasNext())
        {
            List<IData> preProcessedCurrentList;
           Map.Entry<WindowBlock,List<StreamingEvent<?, ?>>> entry = rawIt.next();
            List<StreamingEvent<?, ?>> rawEvents = entry.getValue();
            // Recomputed from the first event, which yields the same block as the map key because
            // every event in the list was grouped by the same call.
            WindowBlock thisWindowBlock = TimeBasedWindowUtil.getWindowBlock(rawEvents.get(0).getTimestamp(),_eventWindowSpanMillis);
            long currentWindowBlockBufferSize = 0;

            // A block seen in an earlier batch starts from its stored size; a new block starts at
            // zero.
            if (_timeWindowBlockSizes.containsKey(thisWindowBlock)) // this window already has some data processed from earlier
                currentWindowBlockBufferSize = _timeWindowBlockSizes.get(thisWindowBlock);
            if (_logTrace)
                logTrace("performing aggregation for window block '" + thisWindowBlock + "' with current size of " + currentWindowBlockBufferSize + " and additional size of "  + rawEvents.size() + " (raw events.)");

            StreamingEvent<?, ?> lastEvent = getLastEvent(rawEvents); // the last event in raw events
            StreamingEvent<?, ?> currentLastEvent = _timeWindowBlockLastEventMap.get(thisWindowBlock.toString());

            // Keeps whichever event has the latest timestamp across all batches for this block. On
            // equal timestamps the event from the newer batch wins.
            if (currentLastEvent == null)
                _timeWindowBlockLastEventMap.put(thisWindowBlock.toString(), lastEvent);
            else if (currentLastEvent.getTimestamp() <= lastEvent.getTimestamp())
                _timeWindowBlockLastEventMap.put(thisWindowBlock.toString(), lastEvent);

            // A decoding failure increments _lastErrorCount, is reported to the handler, and
            // leaves a null in the list. If the handler throws ProcessingInterruptedException, it
            // is rethrown unchecked because the lambda cannot throw checked exceptions.
            List<IData> decodedCurrentList = rawEvents.stream().map(s -> {
                try {
                    return this.decode(s);
                } catch (Exception e) {
                    try {
                        _lastErrorCount++;
                        _handler.onFatalError(_lastEventId, e, getWindowType().toString()+" decoding");
                        return null; // will be filtered out later.
                    } catch (ProcessingInterruptedException ex) {
                        throw new RuntimeException("Error occurred handling fatal error during decoding. Handling exception was: " + ex.getClass() + "|" + ex.getMessage() + "; Decoding exception was: " + e.getClass() + "|" + e.getMessage());
                    }
                }
            }).collect(Collectors.toList());

            // A fresh counter per block, seeded with the duration this block accumulated in
            // earlier batches, so the stored total keeps growing until the block is flushed.
            totalIntermediateOpsDuration =  new AtomicLong(0);
            if (_timeWindowBlockLoanDurations.containsKey(thisWindowBlock)) {
                totalIntermediateOpsDuration.set(_timeWindowBlockLoanDurations.get(thisWindowBlock));
            }

            if (_rules.useParallelStreams()) {
                if (_customForkJoinPool != null)   {
                    // Submitting to the custom pool and waiting with get() makes the parallel
                    // stream run on that pool's threads. A failure inside comes back wrapped in an
                    // ExecutionException.
                    preProcessedCurrentList = _customForkJoinPool.submit(() -> processIntermediateStream (decodedCurrentList.stream().parallel(), totalIntermediateOpsDuration)).get();
                } else {
                    preProcessedCurrentList = processIntermediateStream (decodedCurrentList.stream().parallel(), totalIntermediateOpsDuration);
                }
            } else {
                preProcessedCurrentList = processIntermediateStream (decodedCurrentList.stream(), totalIntermediateOpsDuration);
            }

            // The accumulated duration is stored back per block before the shared field is
            // cleared.
            _timeWindowBlockLoanDurations.put(thisWindowBlock, totalIntermediateOpsDuration.get());
            totalIntermediateOpsDuration = null;
            // The count includes decode failures, preprocessing failures and events removed by
            // preprocessing. For example, 10 raw events give a decoded list of 10 even if one
            // decode failed; if 7 survive preprocessing, 3 are reported dropped.
            long droppedCount = decodedCurrentList.size() - preProcessedCurrentList.size();
            if (_logTrace && droppedCount > 0) {
                String droppedMsg = "Dropped " + droppedCount + " event(s) from this chunk.";
                if (_lastFilteredCount > 0) {
                    droppedMsg += "; " + _lastFilteredCount+" event(s) were filtered out.";
                }
                if (_lastErrorCount > 0) {
                    droppedMsg += "; " + _lastErrorCount+" event(s) were dropped due to errors.";
                }
                logTrace(droppedMsg);
            }
            
            // Error and filter counts are added to the totals and reset for each block, so the
            // _last values cover only the block just processed.
            _totalErrorCount += _lastErrorCount;
            _totalFilteredCount += _lastFilteredCount;
            updateEngineSnapshot();
            _lastErrorCount = 0; //reset for next batch
            _lastFilteredCount = 0; //reset for next batch
            // A block with nothing left after preprocessing gets no buffer or size entry from this
            // batch. The last-event and duration entries recorded above stay in place.
            if (preProcessedCurrentList.size() == 0)
            {
                if (_logTrace)
                    logTrace("For window block " + thisWindowBlock + ": After pre-processing, the list is empty. Nothing to send. Moving on to next block.");
                continue;
            }
            if (_logTrace)
                logTrace("has dropped " + _lastFilteredCount + " event(s) due to filtering/processing (" + decodedCurrentList.size() + ", " + preProcessedCurrentList.size() + ")");

            // When collect is requested, the block's collected results are merged into its collect
            // buffer.
            if (_rules.collectRequested())
            {
                Collect collectOp = _rules.getCollectOperation();
                Stream<IData> preProcessedCurrentListStream;
                // Parallel collection is used only for the ALL retain policy; every other retain
                // policy collects sequentially.
                if (_rules.useParallelStreams() && collectOp.getRetainPolicy() == CollectConfig.Retain.ALL) {
                    preProcessedCurrentListStream = preProcessedCurrentList.parallelStream();
                } else {
                    preProcessedCurrentListStream = preProcessedCurrentList.stream();                
                }
				// The collector can return fewer items than it received; the difference is counted
				// below as duplicates dropped.
				List<IData> newPartialCollectList = preProcessedCurrentListStream.collect(ProcessedResultCollector.toProcessedResultCollector(_rules.getCollectOperation()));
                // An empty collect result is logged as an error, and the block is skipped without
                // touching its buffers or size.
                if (newPartialCollectList.size() == 0) {
                    JournalLogger.logError(5, 180, new Object[]{_rules.getName(), _rules.getCollectOperation().getDocumentToInclude()});
                    continue;
                }

                _lastDuplicateDroppedCount += (preProcessedCurrentList.size() - newPartialCollectList.size());
                // Merges with the list buffered from earlier batches when there is one; otherwise
                // the new list becomes the buffer.
                List<IData> currentWindowBlockPartialCollectList = _timeWindowCollectListBuffers.get(thisWindowBlock);
                if (currentWindowBlockPartialCollectList == null)
                    currentWindowBlockPartialCollectList = newPartialCollectList;
                else
                    currentWindowBlockPartialCollectList = mergePartialCollectLists(currentWindowBlockPartialCollectList, newPartialCollectList);

                if (currentWindowBlockPartialCollectList.size() > 0)
                {
                    // if previous buffer is null then this means it's a new windowBlock, so add to sizeTable and set its size
                    _timeWindowCollectListBuffers.put(thisWindowBlock, currentWindowBlockPartialCollectList);
                    // The size is set to the merged list length, replacing the stored value rather
                    // than adding to it.
                    currentWindowBlockBufferSize = currentWindowBlockPartialCollectList.size();
                    _timeWindowBlockSizes.put(thisWindowBlock, currentWindowBlockBufferSize);
                }

                // check against max collection size
                if (currentWindowBlockPartialCollectList.size() > collectOp.getMaxCollectionCount())
                {
                    this._timeWindowBlockForcedFlush.add(thisWindowBlock.toString());
                    logTrace("Sending window " + thisWindowBlock + " because its collection size of " + currentWindowBlockPartialCollectList.size() + " exceeds max collection size of " + collectOp.getMaxCollectionCount());
                }
            }

            // When calc ops are requested, the block's calculation rows are merged into its calc
            // table buffer.
            if (_rules.calcRequested())
            {
                List<Calculate> calcOps = _rules.getCalculateOperations();
                // Builds one row per calculation key from this block's preprocessed events.
                Map<String, IData> newPartialCalcTable = preProcessedCurrentList.stream().collect(CalcResultTableCollector.toCalcResultTableCollector(calcOps));

                // if previous buffer is null then this means it's a new windowBlock, so add to sizeTable and set its size
                Map<String, IData> currentWindowBlockPartialCalcTable = _timeWindowCalcTableBuffers.get(thisWindowBlock);
                if (currentWindowBlockPartialCalcTable == null)
                    currentWindowBlockPartialCalcTable = newPartialCalcTable;
                else
                    currentWindowBlockPartialCalcTable = mergePartialCalcTables(currentWindowBlockPartialCalcTable, newPartialCalcTable, calcOps);

                if (currentWindowBlockPartialCalcTable.size() > 0)
                {
                    _timeWindowCalcTableBuffers.put(thisWindowBlock, currentWindowBlockPartialCalcTable);
                }
                _totalCalculatedCount += preProcessedCurrentList.size();
                // Adds this batch's preprocessed count to the size. With collect also on, a block
                // with 3 buffered items that receives 5 new unique events is first set to 8 by
                // collect, then raised to 13 here.
                currentWindowBlockBufferSize += preProcessedCurrentList.size();
                _timeWindowBlockSizes.put(thisWindowBlock, currentWindowBlockBufferSize);
            }

            // entire windowBlock is processed, so reduce the preprocessing count accordingly.
            _windowBufferSize = getCurrentTotalWindowBufferSize();
            // Removes the block's counted size from the work-in-progress count; the count is
            // zeroed after the loop anyway.
            this._preprocessingCount -= currentWindowBlockBufferSize;
            updateEngineSnapshot();
        } // end of loop over this batch's windowBlocks


        // Done processing this batch; now flush any expired timeBasedWindowData
        _preprocessingCount = 0; // all raw current events are processed individually, so don't need to keep them around
        this._windowBufferSize = getCurrentTotalWindowBufferSize();        
        updateEngineSnapshot();
        // Uses the driver timestamp as advanced by this batch's events.
        flushTimeBasedWindowEvents(false, _latestDriverTimestamp);
    }

    /**
     * Performs intermediate stream operations on a decoded list of IData
     */
    private List<IData> processIntermediateStream(Stream<IData> decodedCurrentListStream, AtomicLong totalIntermediateOpsDuration) {
        // Runs preProcess on each event with the shared duration counter. An exception is counted,
        // reported as fatal and turned into null, and the filter then removes every null,
        // including events preProcess itself rejects.
        return decodedCurrentListStream.map(s -> {
            try {
                return this.preProcess(s, totalIntermediateOpsDuration);
            } catch (Exception e) {
                try {
                    _lastErrorCount++;
                    _handler.onFatalError(_lastEventId, e, getWindowType().toString()+" preprocessing");
                    return null;  // will be filtered out later.
                } catch (ProcessingInterruptedException ex) {
                    throw new RuntimeException("Error occurred handling fatal error during decoding. Handling exception was: " + ex.getClass() + "|" + ex.getMessage() + "; Preprocessing exception was: " + e.getClass() + "|" + e.getMessage());
                }
            }
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }


    /**
     * Converts epoch milliseconds to a UTC LocalDateTime for trace logging.
     */
    private static LocalDateTime getLDTFromLong(Long longvalue) {

        Instant instant = Instant.ofEpochMilli(longvalue);

        // convert based on UTC
        return LocalDateTime.from(instant.atZone(ZoneId.of("UTC")));
    }

    /**
     * Flush all remaining data in the timeBasedWindow buffer.
     */
    public void flushAllTimeBasedWindowEvents()  throws Exception
    {
        // The driver value of -1 has no effect, because flushAll skips the cutoff check.
        flushTimeBasedWindowEvents(true, -1);    // don't care about grace period, just flush everything
    }

    /**
     * Iterate over data table and flush all windows whose windowtime are before the defined window cutoff time, based on grace period
     */
    private void flushTimeBasedWindowEvents(boolean flushAll, long driverTimestamp) throws Exception
    {
        // Each candidate block is sent to this target operation.
        Target targetOp = _rules.getTarget();
        Instant instant = Instant.ofEpochMilli(driverTimestamp);
        LocalDateTime latestBatchTimestampDateTime =  LocalDateTime.from(instant.atZone(ZoneId.of("UTC")));
        // For example, a driver of 12:00:10.000 UTC with a grace period of 5,000 ms gives a cutoff
        // of 12:00:05.000. A block is due when its isBefore check against that cutoff passes.
        LocalDateTime cutOffDateTime = latestBatchTimestampDateTime.minusNanos(_gracePeriodMillis * 1000000);
        long lastFlushedCount = 0;
        // Declared outside the loop and only reassigned when collect is requested; otherwise it
        // stays null and only the calc table is sent.
        List<IData> eventsToSend = null;
        _lastSentCalcTable = new ArrayList<>();
        
        // Blocks are removed through the iterator, because removing them from the map directly
        // while iterating would throw ConcurrentModificationException.
        Iterator<Map.Entry<WindowBlock,Long>> it = _timeWindowBlockSizes.entrySet().iterator();   // Declare an iterator and call on set
        while (it.hasNext()){
            this._processingCount = 0L;
            Map.Entry<WindowBlock,Long> entry = it.next();
            WindowBlock thisWindowBlock = entry.getKey();
            lastFlushedCount = entry.getValue();
            boolean doSendThisWindowBlock = false;
            // The checks run in order: a flush-all request, then the cutoff, then the forced-flush
            // flag.
            if (flushAll)
            {
                doSendThisWindowBlock = true;
                logTrace("Sending window " + thisWindowBlock + " because flush-all was requested.");
            }
            else if (thisWindowBlock.isBefore(cutOffDateTime))
                doSendThisWindowBlock = true;
            else if (_timeWindowBlockForcedFlush.contains(thisWindowBlock.toString()))
            {
                doSendThisWindowBlock = true;
                logTrace("Sending window " + thisWindowBlock + " because its collection size exceeded max collection size.");
            }
            else
                logTrace("Not sending window " + thisWindowBlock + " yet, because cutofftime is " + cutOffDateTime);

            if (doSendThisWindowBlock)
            {
                if (_logTrace)
                    logTrace("Sending pre-processed events for windowBlock " + thisWindowBlock);

                if (_rules.collectRequested())
                {
                    // The buffered collect list for this block; it is empty or missing when every
                    // batch's collect result was empty.
                    eventsToSend = _timeWindowCollectListBuffers.get(thisWindowBlock);
                    if (eventsToSend == null || eventsToSend.size() == 0)
                    {
                        lastFlushedCount = 0;
                        if (_logTrace)
                            logTrace("Collect op result is empty for window " + thisWindowBlock);
                    }
                    else
                    {
                        List<Object> resultPair = null;
                        try {
                            // The result holds the grouped list at index 0 and the number of items
                            // removed by grouping at index 1.
                            resultPair = performGroupByOnCollectListReturnDupsRemoved(eventsToSend);
                        } catch (java.lang.UnsupportedOperationException uoe) {
                            // Every item in the block's list is counted as an error.
                            _lastErrorCount+=eventsToSend.size();

                            try {
                                // Only the two SUSPEND failure actions stop processing. For those,
                                // every buffer, map and counter is cleared before the handler is
                                // told, and the loop breaks, so later blocks are discarded unsent.
                                // Under any other action only this block's collect list and size
                                // entry are removed, and the loop moves on.
                                boolean ignoreFatalError = !_failureAction.equals(NSStreamingTrigger.FailureAction.COMMIT_AND_SUSPEND) && !_failureAction.equals(NSStreamingTrigger.FailureAction.ROLLBACK_AND_SUSPEND);
                                if (!ignoreFatalError) {
                                    // empty all buffers before reporting the fatal error
                                    _timeWindowCollectListBuffers = new HashMap<>();
                                    _timeWindowCalcTableBuffers = new HashMap<>();
                                    _sharedState.setLoanedMeteringDurationTotal(0);
                                    _timeWindowBlockLoanDurations = new HashMap<>();
                                    this._processingCount = 0;
                                    it.remove();
                                    this._timeWindowBlockForcedFlush = new ArrayList<>();
                                    this._timeWindowBlockLastEventMap = new HashMap<>();
                                    this._timeWindowBlockSizes = new TreeMap<>();
                                    this._windowBufferSize = 0;
                                    updateEngineSnapshot();
                                }
                                this._handler.onFatalError(_lastEventId, uoe, getWindowType().toString()+" collect step");
                                JournalLogger.logError(5, 180, new Object[] { _rules.getName(), "Fatal - " + uoe.getClass().toString() + " : " + uoe.getMessage() });
                                if (ignoreFatalError){
                                    _timeWindowCollectListBuffers.remove(thisWindowBlock);
                                    it.remove();
                                    continue; // move on to next windowblock
                                } 
                                else 
                                    break;
                            } catch (ProcessingInterruptedException ex) {
                                // An interruption raised while the handler reports the error is
                                // rethrown unchecked, together with both exception messages.
                                throw new RuntimeException("Error occurred handling fatal error during collect step. Handling exception was: " + ex.getClass() + "|" + ex.getMessage() + "; Collect exception was: " + uoe.getClass() + "|" + uoe.getMessage());
                            }
                        }
                        if (resultPair != null) {
                            // For example, 10 buffered events of which grouping removes 3 gives a
                            // flushed count of 7 and adds 3 to the duplicate count.
                            int groupingDroppedCount = (int) resultPair.get(1);
                            eventsToSend = (List<IData>) resultPair.get(0);
                            lastFlushedCount -= groupingDroppedCount;
                            _lastDuplicateDroppedCount+=groupingDroppedCount;
                        }                        
                    }
                    //blindly remove regardless of having data
                    _timeWindowCollectListBuffers.remove(thisWindowBlock);
                }

                // Each row is deep-cloned before its map key is inserted as a "key" field, so the
                // buffered rows are never modified. The result is then passed through
                // reformatCalctable.
                if (_timeWindowCalcTableBuffers.containsKey(thisWindowBlock))
                {
                    Map<String, IData> thisWindowBlockCalcTable = _timeWindowCalcTableBuffers.get(thisWindowBlock);
                    _lastSentCalcTable = new ArrayList<>();
                    for(Map.Entry<String, IData> row : thisWindowBlockCalcTable.entrySet())
                    {
                        if (row != null)
                        {
                            IData newrow = IDataUtil.deepClone(row.getValue());
                            IDataCursor cursor = newrow.getCursor();
                            cursor.insertBefore("key", row.getKey());
                            cursor.destroy();
                    
                            _lastSentCalcTable.add(newrow);
                        }
                    }
                    if (_logTrace)
                        logTrace("sending calc table for windowBlock " + thisWindowBlock.toString());

                    _timeWindowCalcTableBuffers.remove(thisWindowBlock);

                    _lastSentCalcTable = reformatCalctable(_lastSentCalcTable);
                }

                // An empty block is not removed from _timeWindowBlockSizes here, so it is
                // considered again on the next flush.
                if ((eventsToSend == null || eventsToSend.size() == 0) &&
                    (_lastSentCalcTable == null || _lastSentCalcTable.size() == 0))
                {
                    if (_logTrace)
                        logTrace("Window " + thisWindowBlock + " is not flushed because it has no data.");
                }
                else
                {
                    // send calcops, collectops, or both
                    try {
                        // The last event's id is read before the finally block deletes its entry.
                        _lastEventId = _timeWindowBlockLastEventMap.get(thisWindowBlock.toString()).getEventId(); // need to store this now before it gets deleted
                        _lastFlushedPipeline = buildFinalPipelineForTarget(eventsToSend, _lastSentCalcTable);

                        // The message counts calc rows when a calc table exists. Otherwise it
                        // counts groups when a group-by field is set, or plain events when none
                        // is.
                        String rowCountMessage = "";
                        if (_lastSentCalcTable != null && _lastSentCalcTable.size() > 0)
                            rowCountMessage += " with a calc table of " + _lastSentCalcTable.size() + " rows.";
                        else if (_rules.getCollectOperation().getGroupByField() != null)
                            rowCountMessage += " with a collection of " + eventsToSend.size() + " groups.";
                        else
                            rowCountMessage += " with a collection of " + eventsToSend.size() + " events.";

                        // begin is the block's start in epoch milliseconds (UTC). end is the end
                        // time's second times 1000 plus 999, so it covers the whole final second.
                        // For example, an end time of 12:00:59 gives an end of 12:00:59.999.
                        IData windowInfo = IDataFactory.create();
                        IDataCursor ic = windowInfo.getCursor();
                        IDataUtil.put(ic, "begin", (thisWindowBlock.getStartTime().atDate(thisWindowBlock.getDate())).toEpochSecond(ZoneOffset.UTC)  * 1000);
                        IDataUtil.put(ic, "end", (thisWindowBlock.getEndTime().toEpochSecond(thisWindowBlock.getDate(), ZoneOffset.UTC) * 1000) + 999);

                        ic = _lastFlushedPipeline.getCursor();
                        IDataUtil.put(ic, "windowData", windowInfo);
                        ic.destroy();                    

                        // The block's accumulated duration is visible to the target only for this
                        // call; finally resets it to 0.
                        _sharedState.setLoanedMeteringDurationTotal(_timeWindowBlockLoanDurations.get(thisWindowBlock));                        
                        // While the target runs, the block's count is shown as being processed and
                        // taken out of the buffer size.
                        this._processingCount = lastFlushedCount;
                        _windowBufferSize -= _processingCount;
                        updateEngineSnapshot();
                        targetOp.performOperation(_lastFlushedPipeline, rowCountMessage, _rules, _sharedState);
                        // In diagnostic mode the pipeline and calc table are kept so
                        // getEngineState can report them.
                        if (!_diagnosticModeEnabled) {
                            _lastFlushedPipeline = null;
                            _lastSentCalcTable = null; // clear this since it's no longer needed
                        }
                        _handler.onSuccess(_lastEventId);
                        _lastFlushCount = lastFlushedCount;
                        _totalFlushCount += _lastFlushCount;
                        updateEngineSnapshot();
                    } catch (ISRuntimeException e) {
                        _lastErrorCount += lastFlushedCount;
                        _handler.onTransientError(_lastEventId, e, getWindowType().toString()+" target processing");
                        JournalLogger.logError(6, 180, new Object[] { _rules.getName(), "Transient - " + e.getClass().toString() + " : " + e.getMessage() });

                    }catch (Throwable t){
                        _lastErrorCount += lastFlushedCount;
                        _handler.onFatalError(_lastEventId, t, getWindowType().toString()+" target processing");
                        JournalLogger.logError(6, 180, new Object[] { _rules.getName(), "Fatal - " + t.getClass().toString() + " : " + t.getMessage() });
                    } finally {
                        _sharedState.setLoanedMeteringDurationTotal(0);
                        _timeWindowBlockLoanDurations.remove(thisWindowBlock);                        
                        this._processingCount = 0;
                        it.remove();
                        _timeWindowBlockForcedFlush.remove(thisWindowBlock.toString());
                        _timeWindowBlockLastEventMap.remove(thisWindowBlock.toString());
                        this._windowBufferSize = getCurrentTotalWindowBufferSize();
                        updateEngineSnapshot();
                    }
                }
            }
            else // don't flush this window block yet
            {
                if (_logTrace)
                    logTrace("Window " + thisWindowBlock + " is not flushed yet because its end time " + thisWindowBlock.getEndTime() + " is NOT before nor same as cutoff time of " + cutOffDateTime);
            }
        }
        // Adds the duplicates counted since processEvents last reset the per-batch counter.
        this._totalDuplicateDroppedCount += _lastDuplicateDroppedCount;
        this._windowBufferSize = getCurrentTotalWindowBufferSize();

        this._totalErrorCount += this._lastErrorCount;
        updateEngineSnapshot();
    }

    /**
     * Treats the value as local time in the JVM default zone and returns the same instant as a UTC
     * local time. For example, 14:00 in a UTC+2 default zone becomes 12:00.
     */
    private LocalDateTime convertToUtc(LocalDateTime time){
        return time.atZone(ZoneId.systemDefault())
                .withZoneSameInstant(ZoneOffset.UTC)
               .toLocalDateTime();
    }

    /**
     * Besides grouping the event, this updates _latestDriverTimestamp. Later events in the same
     * batch are therefore judged against a cutoff that includes this event's timestamp.
     */
    private void assignEventToWindowBlock(StreamingEvent<?, ?> event, SortedMap<WindowBlock,List<StreamingEvent<?, ?>>> rawEventBlocks, List<StreamingEvent<?, ?>> droppedEvents, WindowBlock excludeWindowBlock)
    {
        WindowBlock thisEventWindowBlock = TimeBasedWindowUtil.getWindowBlock(event.getTimestamp(),_eventWindowSpanMillis);
        WindowBlock key = thisEventWindowBlock;
        long newDriverTimestamp = event.getTimestamp();
        // After a wall-clock interval, the first event always becomes the driver, even when it is
        // older. For example, a wall-clock driver of 15,000 ms and an event at 12,000 ms give a
        // driver of 12,000.
        if (_driverIsWallClockTime) {
            // old data was based on wallclock; now new data is coming, so switch to the event timestamp
            _latestDriverTimestamp = newDriverTimestamp;
            _driverIsWallClockTime = false;
        }
        else if (_latestDriverTimestamp < newDriverTimestamp){
            _latestDriverTimestamp = newDriverTimestamp;
            _driverIsWallClockTime = false;
        }
        // A block that compares at or before the previous instance's last-processed block is
        // dropped.
        if (excludeWindowBlock != null && thisEventWindowBlock.compareTo(excludeWindowBlock) <= 0) { // windows up to the one already processed by the previous instance are skipped
            if (droppedEvents == null) {
                droppedEvents = new ArrayList<>();
            }
            droppedEvents.add(event);
            if (_logTrace)
                logTrace("dropping events from window " + thisEventWindowBlock + " since its window was already processed by another instance, indicated by lastProcessedTime of " + this._previousInstanceLastProcessedEventTimestamp);
        } else {
            // The cutoff is rebuilt from the driver after this event's update. For example, a
            // driver of 10:00:30 UTC with a 2,000 ms grace gives a cutoff of 10:00:28, and an
            // event whose block passes isBefore for that time is dropped as late.
            Instant instant = Instant.ofEpochMilli(_latestDriverTimestamp);
            LocalDateTime latestBatchTimestampDateTime = LocalDateTime.from(instant.atZone(ZoneId.of("UTC")));
            LocalDateTime cutOffDateTime = latestBatchTimestampDateTime.minusNanos(this._gracePeriodMillis * 1000000);
            if (thisEventWindowBlock.isBefore(cutOffDateTime)) {
                if (droppedEvents == null)
                    droppedEvents = new ArrayList<>();
                droppedEvents.add(event);
                if (_logTrace)
                    logTrace("Dropping events from window " + thisEventWindowBlock + " since its window is behind cutoff time of " + cutOffDateTime);
            } else {
                // Events that survive are appended to their block's list in batch order.
                if (rawEventBlocks.containsKey(key)) {
                    rawEventBlocks.get(key).add(event);
                } else {
                    List<StreamingEvent<?, ?>> events = new ArrayList<>();
                    events.add(event);
                    rawEventBlocks.put(key, events);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty list; otherwise returns the event with the greatest
     * timestamp.
     */
    private StreamingEvent<?, ?> getLastEvent(List<StreamingEvent<?, ?>> rawEvents)
    {
        if (rawEvents == null || rawEvents.size() == 0)
            return null;

        return Collections.max(rawEvents, Comparator.comparing(s -> s.getTimestamp()));
    }

    /**
     * Every '%' is stripped before the rest is parsed as a path. With null data or an unparsable
     * path, the result is the string form of a new plain Object; a path that resolves to null
     * gives "null".
     */
    private String getFieldStringValue(String field, IData data){
        field = field.replace("%", "");

        Object result = new Object();
        MapWmPathInfo pathInfo = MapWmPathInfo.create(field);
        if (data != null && pathInfo != null) {
            result = IDataWmPathProcessor.getNode(data, pathInfo.getPathItems());
        }

        return String.valueOf(result);
    }

    /**
     * Gets the total number of events in the bufferMap.
     */
    private long getCurrentTotalWindowBufferSize()
    {
        // Sums the per-block sizes, so the result follows whatever _timeWindowBlockSizes currently
        // holds.
        long totalBufferSize = 0;
        for (Long bufferSize : _timeWindowBlockSizes.values())
        {
            totalBufferSize += bufferSize;
        }
        return totalBufferSize;
    }

    @Override
    public WindowConfig.WindowType getWindowType() {
        return WindowConfig.WindowType.TIME_BASED;
    }

    /**
     * Clears the result, size, calc and collect buffers, logging each non-empty one. The
     * last-event, duration and forced-flush maps are left as they are.
     */
    @Override
    public void close(String id) {
        if (_resultBuffer != null && _resultBuffer.size() > 0)
        {
            JournalLogger.logInfo(998, 180, "Processing Engine for resource " + _rules.getName() + "/" + id + " clearing " + _resultBuffer.size() + " events from resultBuffer.");
            _resultBuffer.clear();
        }
        if (_timeWindowBlockSizes != null && _timeWindowBlockSizes.size() > 0)
        {
            JournalLogger.logInfo(998, 180, "Processing Engine for resource " + _rules.getName() + "/" + id + " clearing " + _timeWindowBlockSizes.size() + " events from timeWindowBuffer.");
            _timeWindowBlockSizes.clear();
        }
        if (_timeWindowCalcTableBuffers != null && _timeWindowCalcTableBuffers.size() > 0)
        {
            JournalLogger.logInfo(998, 180, "Processing Engine for resource " + _rules.getName() + "/" + id + " clearing " + _timeWindowCalcTableBuffers.size() + " events from timeWindowCalcTableBuffer.");
            _timeWindowCalcTableBuffers.clear();
        }
        if (_timeWindowCollectListBuffers != null && _timeWindowCollectListBuffers.size() > 0)
        {
            JournalLogger.logInfo(998, 180, "Processing Engine for resource " + _rules.getName() + "/" + id + " clearing " + _timeWindowCollectListBuffers.size() + " events from timeWindowCollectListBuffer.");
            _timeWindowCollectListBuffers.clear();
        }
    }

/**
 * If the invokable asks for a flush on disconnect, every buffered window is sent first, and any
 * failure is only logged. close then clears the buffers in every case.
 */
@Override
public void interruptProcessing(final String id) {
	if (_rules.getInvokable().flushOnDisconnect()) {
		JournalLogger.logInfo(63, 180, new String[] { _rules.getName(), id });
		try {
			flushAllTimeBasedWindowEvents();
			_windowBufferSize = getCurrentTotalWindowBufferSize();
		}catch (final Throwable t) {
			Server.logError(t);
			JournalLogger.logError(61, 180, new Object[] { _rules.getName(), id, t });
		}
	} else {
		JournalLogger.logInfo(62, 180, new String[] { _rules.getName(), id });
	}
	// clear the internal buffers:
	close(id);
}

    /**
     * Sends every buffered window regardless of the cutoff; any failure is logged and not
     * rethrown.
     */
    @Override
    public void flushAll() {
        try{
            flushAllTimeBasedWindowEvents();
        }
        catch (final Throwable t) {
            Server.logError(t);
            JournalLogger.logError(55, 180, new Object[] { _rules.getName(), t });
        }
    }

    /**
     * Only the result, collect and calc buffers are replaced. The size map keeps its blocks, so a
     * later flush finds them with no data and does not send them.
     */
    @Override
    public void emptyAllBuffers() {
        try {
            _resultBuffer = new ArrayList<>();
            _timeWindowCollectListBuffers = new HashMap<>();
            _timeWindowCalcTableBuffers = new HashMap<>();

        } catch (final Throwable t) {
            Server.logError(t);
            JournalLogger.logError(55, 180, new Object[] { _rules.getName(), t });
        }
    }

    @Override
    public ProcessingEngineSnapshot getEngineSnapshot(){
        // Returns the shared snapshot object itself, not a copy, so the caller sees later updates
        // made under the same lock.
        synchronized (this.engineSnapshot) {
            return this.engineSnapshot;
        }
    }

    @Override
    public void updateEngineSnapshot() {
        // All values are set together while holding the snapshot's lock, so getEngineSnapshot
        // never hands out a half-updated set under that lock.
        synchronized (this.engineSnapshot) {
            this.engineSnapshot.setAllValues(_totalFlushCount,
                    _preprocessingCount,
                    _windowBufferSize,
                    _totalFilteredCount,
                    _totalErrorCount,
                    _totalDroppedCount,
                    _totalDuplicateDroppedCount,
                    _processingCount);
        }
    }

    @Override
    public ProcessingEngine.ProcessingEngineState getEngineState()
    {
        // Combines the per-batch and total counters with the current buffers and the last sent
        // calc table and pipeline.
        ProcessingEngine.ProcessingEngineState engineState = new ProcessingEngine.ProcessingEngineState(_windowBufferSize,
                _lastFlushCount,
                _totalFlushCount,
                _lastDroppedCount,
                _totalDroppedCount,
                _lastFilteredCount,
                _totalFilteredCount,
                _lastErrorCount,
                _totalErrorCount,
                _lastDuplicateDroppedCount,
                _totalDuplicateDroppedCount,
                _totalCalculatedCount,
                _timeWindowBlockSizes,
                _timeWindowCollectListBuffers,
                _lastSentCalcTable,
                _lastFlushedPipeline);

        // after handing the state to the caller, drop the reported calc table/pipeline so the same data isn't reported twice
        _lastSentCalcTable = null;
        _lastFlushedPipeline = null;

        return engineState;
    }
}
