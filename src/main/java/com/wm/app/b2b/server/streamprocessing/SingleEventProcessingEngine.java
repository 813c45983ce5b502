/*
 * Processes a batch of streaming events one at a time. Each event is decoded and preprocessed;
 * unless it fails or is filtered, it is placed alone in the result buffer and flushed straight to
 * the target operation. Outcomes go to the ProcessingResultHandler: onSuccess after a target run,
 * onTransientError for ISRuntimeException from the target, and onFatalError for other failures.
 * Inherited counters are pushed into the engine snapshot under its lock after each step.
 * getEngineState hands out and then clears the last flushed pipeline and calculation table.
 */
package com.wm.app.b2b.server.streamprocessing;

import com.talrero.eventstreaming.api.EventId;
import com.talrero.eventstreaming.api.StreamingEvent;
import com.talrero.eventstreaming.api.TopicPartition;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.streaming.ProcessingInterruptedException;
import com.wm.app.b2b.server.streamprocessing.operations.Target;
import com.wm.data.IData;
import com.wm.lang.ns.NSStreamingTrigger;
import com.wm.streamprocessing.windowing.WindowConfig;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("rawtypes")
public class SingleEventProcessingEngine extends ProcessingEngine
{
	/**
	 * Set before each processSingleEvent call so that handler callbacks in flush and on the
	 * preprocessing error path report the current event.
	 */
	EventId _lastEventId;
	/**
	 * 
	 * @param rules ProcessingRules that define processing behavior for this engine
	 * @param handler ProcessingResultHandler for event processing post processing
	 * @param lastProcessedEventTimestamp timestamp of the last processed event
	 * @param topicPartition TopicPartition associated with this ProcessingEngine
	 * @param failureAction action to take on failure
	 * @throws Exception
	 */
	public SingleEventProcessingEngine(ProcessingRules rules, ProcessingResultHandler handler, long lastProcessedEventTimestamp, TopicPartition topicPartition, NSStreamingTrigger.FailureAction failureAction) throws Exception
	{
		super(rules, handler, lastProcessedEventTimestamp, topicPartition, failureAction);
		// The buffer holds at most one decoded event at a time, since each added event is flushed
		// immediately and flush clears it.
		_resultBuffer = new ArrayList<IData>();
	}

	@Override
	public void processEvents(List<StreamingEvent<byte[], byte[]>> eventBatch) throws Exception
	{
		// update the engine snapshot with the batch size as preprocessing count before the engine is initialised
		_processingCount = 0;
		// Publishing the batch size first lets the snapshot show pending work even when the engine
		// is stopped or the batch is empty; a null batch counts as 0.
		_preprocessingCount = eventBatch == null ? 0 : eventBatch.size();
		updateEngineSnapshot();
		
		// Returns before initEngine, so nothing is decoded and no handler is called.
		if(!_isRunning || eventBatch == null || eventBatch.size() < 1)
		{
			return;
		}
		initEngine();
		
		if(_logTrace)
		{
			// Start processing,triggerName,number of docs in batch,topic,partition
			JournalLogger.logDebugPlus(4, 30, 180, new Object[] {_rules.getName(),eventBatch.size(), _topicPartition.getTopic(), _topicPartition.getPartition()});
		}
		
		for (StreamingEvent<byte[], byte[]> singleEvent : eventBatch)
		{
			this._lastEventId = singleEvent.getEventId();
			processSingleEvent(singleEvent);
		}
	}
	
	private void processSingleEvent(StreamingEvent<byte[], byte[]> event) throws Exception
	{
		// The last-event counters describe only the current event and are reset here, while the
		// total counters keep accumulating across events and batches.
		_lastFilteredCount = 0;
		_lastFlushCount = 0;
		_lastErrorCount = 0;
		PreprocessingResult result = null;
		IData decodedEvent = null;
		try
		{
			decodedEvent = this.decode(event);
			result = super.preProcessEvent(decodedEvent);
		}
		catch (Exception e) 
		{
			try {
				_lastErrorCount++;
				// If the handler throws ProcessingInterruptedException, it is rethrown as a
				// RuntimeException, which leaves processEvents and skips the batch's remaining
				// events.
				_handler.onFatalError(this._lastEventId, e, getWindowType().toString() + " preprocessing");
			} catch (ProcessingInterruptedException ex) 
			{
				throw new RuntimeException("Error occurred handling fatal error during preprocessing. Handling exception was: " + ex.getClass() + "|" + ex.getMessage() + "; Preprocessing exception was: " + e.getClass() + "|" + e.getMessage());
			}
		} 
		
		// Also reached after a caught exception, since result then stays null, so the total error
		// count rises for that case too.
		if (result == null || !result.isSuccess() || decodedEvent == null)
		{
			_lastErrorCount++;
			_totalErrorCount++;
		}
		else
		{	
			// Preprocessing time is added to the shared metering total, which flush resets to 0 in
			// its finally block.
			_sharedState.incrementLoanedMeteringDurationTotal(result.getPreProcessingDurationMs());
			if (result.isFiltered()) 
			{
				_lastFilteredCount++;
				_totalFilteredCount++;
			}	
			else
			{
				_resultBuffer.add(decodedEvent);
				// Zeroing the preprocessing count before the flush lets the snapshot show the
				// event as processing during the target call.
				_preprocessingCount = 0;
				updateEngineSnapshot();
				flush();
			}
		}
		
		_preprocessingCount = 0;
		updateEngineSnapshot();
	}
	
	public void flush() throws Exception
	{
		if (_resultBuffer.isEmpty())
		{
			return;
		}
		if(_logDebug)
		{
			logTrace("performing a flush for window type " + this.getWindowType());
		}

		Target targetOp = _rules.getTarget();
		
		// The one buffered event becomes the pipeline passed to the target.
		_lastFlushedPipeline = _resultBuffer.get(0);
		
		try
		{	
			// The processing count is the buffer size, 1 here, and becomes the flush count on
			// success, so _totalFlushCount grows by one per successful event.
			_processingCount = _resultBuffer.size();
			updateEngineSnapshot();
			
			targetOp.performOperation(_lastFlushedPipeline, " with " + this._resultBuffer.size() + " event.", _rules, this._sharedState);
			
			// keep the last flushed pipeline only in diagnostic mode
			if(!_diagnosticModeEnabled)
			{
				_lastFlushedPipeline = null;
			}
			_lastFlushCount = this._processingCount;
			_totalFlushCount += _lastFlushCount;
			_handler.onSuccess(this._lastEventId);
		}  
		catch (ISRuntimeException e)
		{
			_lastErrorCount++;
			_totalErrorCount++;
			_handler.onTransientError(this._lastEventId, e, this.getWindowType().toString() + " target processing");
		}
		catch (Throwable t)
		{
			_lastErrorCount++;
			_totalErrorCount++;
			_handler.onFatalError(this._lastEventId, t, this.getWindowType().toString() + " target processing");
		}
		finally 
		{
			// Runs even when the target fails, so a failed event is not sent again by a later
			// flush.
			_resultBuffer.clear();
			if(_sharedState != null)
			{
				_sharedState.setLoanedMeteringDurationTotal(0);
			}
		}
		
		updateEngineSnapshot();
	}
	
	@Override
	public WindowConfig.WindowType getWindowType()
	{
		return WindowConfig.WindowType.SINGLE_EVENT;
	}
	
	/**
	 * Single-event processing keeps no windows or pending buffers, so these window operations do
	 * nothing.
	 */
	@Override //no op
	public void close(String windowId){}
	
	@Override //no op
	public void flushAll(){}
	
	@Override //no op
	public void emptyAllBuffers(){}
	
	@Override //no op
	public void interruptProcessing(String topicPartitionName) {}
	
	@Override
	public ProcessingEngineSnapshot getEngineSnapshot()
	{
		synchronized (engineSnapshot) 
		{
			// Returns the live shared instance, so its values can change after this returns.
			return engineSnapshot;
		}
	}
	
	@Override
	public void updateEngineSnapshot()
	{
		synchronized (engineSnapshot) 
		{
			engineSnapshot.setAllValues(_totalFlushCount, _preprocessingCount, _windowBufferSize, _totalFilteredCount, 
											_totalErrorCount, _totalDroppedCount, _totalDuplicateDroppedCount, _processingCount);
		}
	}

	@Override
	public ProcessingEngineState getEngineState() 
	{
		ProcessingEngineState engineState = new ProcessingEngineState(_resultBuffer == null ? 0 : _resultBuffer.size(), _lastFlushCount, _totalFlushCount, _lastDroppedCount, _totalDroppedCount
				, _lastFilteredCount, _totalFilteredCount, _lastErrorCount, _totalErrorCount, _lastDuplicateDroppedCount, _totalDuplicateDroppedCount, _totalCalculatedCount, null, null, _lastSentCalcTable, _lastFlushedPipeline);
		// Clearing after reading means each diagnostic pipeline and calculation table is returned
		// by only one call.
		_lastSentCalcTable = null;
		_lastFlushedPipeline = null;
		
		return engineState;
	}
}
