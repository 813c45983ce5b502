/*
 * Buffers decoded, unfiltered events and runs a flush each time the buffer reaches the window
 * count. A flush collects or calculates over the buffered events, sends the pipeline to the target
 * and reports the last event id to the handler. Counters inherited from the base class feed the
 * snapshot, which is refreshed at each stage so monitors see the batch, buffer and flush sizes.
 * Events left in the buffer carry over to later batches until a flush, close or emptyAllBuffers
 * removes them.
 */
package com.wm.app.b2b.server.streamprocessing;

import com.talrero.eventstreaming.api.EventId;
import com.talrero.eventstreaming.api.StreamingEvent;
import com.talrero.eventstreaming.api.TopicPartition;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.streaming.ProcessingInterruptedException;
import com.wm.app.b2b.server.streamprocessing.operations.Calculate;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSStreamingTrigger;
import com.wm.streamprocessing.windowing.CountWindowConfig;
import com.wm.streamprocessing.windowing.WindowConfig;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Processes the events in windows of a number of events: each event is decoded and goes
 * through the intermediate steps; once the window holds its count of events, the collect or
 * calculate step runs over them and the result goes to the target.
 */
public class CountBasedProcessingEngine extends ProcessingEngine
{
	private final long _windowCount;

	private EventId _lastEventId;

	public CountBasedProcessingEngine(ProcessingRules rules, ProcessingResultHandler handler, long lastProcessedEventTimestamp, TopicPartition topicPartition, NSStreamingTrigger.FailureAction failureAction) throws Exception
	{
		super(rules, handler, lastProcessedEventTimestamp, topicPartition, failureAction);
		// The rules' window must be a CountWindowConfig, or the cast throws and the engine is not
		// created.
		_windowCount = ((CountWindowConfig) rules.getWindow()).getCount();
		_resultBuffer = new ArrayList<IData>();
	}

	@Override
	public void processEvents(List<StreamingEvent<byte[], byte[]>> eventBatch) throws Exception
	{
		// This is set before the running check so the snapshot shows the size of the incoming
		// batch; the loop resets it to zero when it ends.
		_preprocessingCount = eventBatch == null ? 0 : eventBatch.size();
		updateEngineSnapshot();
		if (!_isRunning || eventBatch == null || eventBatch.isEmpty())
		{
			return;
		}
		initEngine();
		for (StreamingEvent<byte[], byte[]> event : eventBatch)
		{
			// The id is recorded before decoding, so error reports name the latest event. A flush
			// reports the event that filled the window.
			_lastEventId = event.getEventId();
			IData decodedEvent = null;
			PreprocessingResult result = null;
			try
			{
				decodedEvent = decode(event);
				result = preProcessEvent(decodedEvent);
			}
			catch (Exception e)
			{
				// A failed decode or preprocess is reported and the loop moves on to the next
				// event. Because result stays null, the event is also counted in the total errors
				// below. Only an interruption raised by the handler ends the batch, as a
				// RuntimeException carrying both messages.
				try {
					_lastErrorCount++;
					_handler.onFatalError(_lastEventId, e, getWindowType().toString() + " preprocessing");
				} catch (ProcessingInterruptedException ex) {
					throw new RuntimeException("Error occurred handling fatal error during preprocessing. Handling exception was: " + ex.getClass() + "|" + ex.getMessage() + "; Preprocessing exception was: " + e.getClass() + "|" + e.getMessage());
				}
			}
			if (result == null || !result.isSuccess() || decodedEvent == null)
			{
				_totalErrorCount++;
			}
			else
			{
				// Metering time builds up with each preprocessed event and is reset only when a
				// flush ends.
				_sharedState.incrementLoanedMeteringDurationTotal(result.getPreProcessingDurationMs());
				if (result.isFiltered())
				{
					_totalFilteredCount++;
				}
				else
				{
					_resultBuffer.add(decodedEvent);
					_windowBufferSize = _resultBuffer.size();
					// Filtered and failed events never count toward the window. With a count of 3,
					// the third buffered event triggers the flush, however many events were
					// skipped in between.
					if (_resultBuffer.size() >= _windowCount)
					{
						flush();
					}
				}
			}
		}
		_preprocessingCount = 0;
		updateEngineSnapshot();
	}

	/** Runs the terminal step over the buffered events and hands the result to the target. */
	private void flush() throws Exception
	{
		if (_resultBuffer.isEmpty())
		{
			return;
		}
		List<IData> eventsToSend = null;
		// This is cleared first, so the checks below see only this flush's calc table.
		_lastSentCalcTable = null;
		try
		{
			_processingCount = _resultBuffer.size();
			updateEngineSnapshot();
			if (_rules.collectRequested())
			{
				List<IData> collected = _resultBuffer.stream().collect(ProcessedResultCollector.toProcessedResultCollector(_rules.getCollectOperation()));
				// Collecting can drop duplicates: 10 buffered events collected into 7 counts 3 as
				// dropped.
				_lastDuplicateDroppedCount = _resultBuffer.size() - collected.size();
				_totalDuplicateDroppedCount += _lastDuplicateDroppedCount;
				eventsToSend = performGroupByOnCollectList(collected);
			}
			if (_rules.calcRequested())
			{
				List<Calculate> calcOps = _rules.getCalculateOperations();
				// Calculations run over the whole buffer, not over the collected list.
				Map<String, IData> calcTable = _resultBuffer.stream().collect(CalcResultTableCollector.toCalcResultTableCollector(calcOps));
				_lastSentCalcTable = new ArrayList<>();
				for (Map.Entry<String, IData> row : calcTable.entrySet())
				{
					// Each row is cloned before its map key is inserted as the first field "key",
					// so the collector's table is left unchanged.
					IData newrow = IDataUtil.deepClone(row.getValue());
					IDataCursor cursor = newrow.getCursor();
					cursor.insertBefore("key", row.getKey());
					cursor.destroy();
					_lastSentCalcTable.add(newrow);
				}
				_lastSentCalcTable = reformatCalctable(_lastSentCalcTable);
				_totalCalculatedCount += _resultBuffer.size();
			}
			if (eventsToSend == null && _lastSentCalcTable == null)
			{
				// With neither collect nor calc requested, the buffered events are sent as they
				// are. They are copied because the buffer is cleared in finally.
				eventsToSend = new ArrayList<>(_resultBuffer);
			}
			_lastFlushedPipeline = buildFinalPipelineForTarget(eventsToSend, _lastSentCalcTable);
			String rowCountMessage = _lastSentCalcTable != null ? " with a calc table of " + _lastSentCalcTable.size() + " rows."
					: " with a collection of " + eventsToSend.size() + " events.";
			_rules.getTarget().performOperation(_lastFlushedPipeline, rowCountMessage, _rules, _sharedState);
			// Only diagnostic mode keeps the last pipeline and calc table for getEngineState to
			// report.
			if (!_diagnosticModeEnabled)
			{
				_lastFlushedPipeline = null;
				_lastSentCalcTable = null;
			}
			_lastFlushCount = _processingCount;
			_totalFlushCount += _lastFlushCount;
			_handler.onSuccess(_lastEventId);
		}
		catch (ISRuntimeException e)
		{
			// A target failure counts every buffered event as an error, and the handler is told
			// the failure is transient.
			_totalErrorCount += _processingCount;
			_handler.onTransientError(_lastEventId, e, getWindowType().toString() + " target processing");
		}
		catch (ProcessingInterruptedException e)
		{
			// The exception is passed on to the caller, though finally still clears the buffer.
			throw e;
		}
		catch (Throwable t)
		{
			_totalErrorCount += _processingCount;
			JournalLogger.logError(6, 180, new Object[] { _rules.getName(), "Fatal - " + t.getClass().toString() + " : " + t.getMessage() });
			_handler.onFatalError(_lastEventId, t, getWindowType().toString() + " target processing");
		}
		finally
		{
			// This runs after success and after every failure, so the events of a failed window
			// are dropped from the engine, not retried by it.
			_resultBuffer.clear();
			_windowBufferSize = 0;
			_processingCount = 0;
			_sharedState.setLoanedMeteringDurationTotal(0);
			updateEngineSnapshot();
		}
	}

	@Override
	public WindowConfig.WindowType getWindowType()
	{
		return WindowConfig.WindowType.COUNT_BASED;
	}

	@Override
	public void close(String id)
	{
		// Buffered events are logged and then discarded; they are never flushed.
		if (!_resultBuffer.isEmpty())
		{
			JournalLogger.logInfo(998, 180, "Processing Engine for resource " + _rules.getName() + "/" + id + " clearing " + _resultBuffer.size() + " events from resultBuffer.");
		}
		emptyAllBuffers();
	}

	@Override
	public void interruptProcessing(String id)
	{
		// A partial window is flushed only when the invokable asks for it; otherwise the buffer is
		// left as it is.
		if (_rules.getInvokable().flushOnDisconnect()) {
			JournalLogger.logInfo(63, 180, new String[] { _rules.getName(), id });
			flushAll();
		} else {
			JournalLogger.logInfo(62, 180, new String[] { _rules.getName(), id });
		}
	}

	@Override
	public void flushAll()
	{
		// Any failure, including an interruption, is logged and not passed on.
		try {
			flush();
		} catch (Throwable t) {
			JournalLogger.logError(55, 180, new Object[] { _rules.getName(), t });
		}
	}

	@Override
	public void emptyAllBuffers()
	{
		_resultBuffer.clear();
		_windowBufferSize = 0;
		updateEngineSnapshot();
	}

	@Override
	public ProcessingEngineSnapshot getEngineSnapshot()
	{
		// Returns the shared snapshot object itself, which updateEngineSnapshot changes in place
		// under the same lock.
		synchronized (engineSnapshot)
		{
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
		ProcessingEngineState engineState = new ProcessingEngineState(_resultBuffer.size(), _lastFlushCount, _totalFlushCount, _lastDroppedCount, _totalDroppedCount,
				_lastFilteredCount, _totalFilteredCount, _lastErrorCount, _totalErrorCount, _lastDuplicateDroppedCount, _totalDuplicateDroppedCount, _totalCalculatedCount, null, null, _lastSentCalcTable, _lastFlushedPipeline);
		// Reading the state consumes the diagnostic pipeline and calc table, so a second call
		// returns null for both until the next flush.
		_lastSentCalcTable = null;
		_lastFlushedPipeline = null;
		return engineState;
	}
}
