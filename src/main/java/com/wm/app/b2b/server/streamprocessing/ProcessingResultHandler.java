package com.wm.app.b2b.server.streamprocessing;

import com.talrero.eventstreaming.api.EventId;
import com.wm.app.b2b.server.streaming.ProcessingInterruptedException;

/**
 * ProcessingResultHandler is an interface for handling the results of stream processing tasks.
 * Implementations of this interface provide callbacks for success and error scenarios.
 */
public interface ProcessingResultHandler 
{
	/**
	 * Handle successful processing of a single event.
	 *
	 * @param eventId identifier of the event that was processed
 	 */
	public void onSuccess(EventId eventId);
	
	/**
	 * Handle a fatal error during processing.
	 *
	 * @param eventId identifier of the event that caused the failure
	 * @param throwable the throwable that caused the failure
	 * @param processingStage a description of the processing stage where the error occurred
	 * @throws ProcessingInterruptedException if the processing loop needs to be stopped
	 */
	public void onFatalError(EventId eventId, Throwable throwable, String processingStage) throws ProcessingInterruptedException;
	
	/**
	 * Handle a transient error during processing.
	 *
	 * @param eventId identifier of the event that caused the failure
	 * @param throwable the throwable that caused the failure
	 * @param processingStage a description of the processing stage where the error occurred
	 * @throws ProcessingInterruptedException if the processing loop needs to be stopped
	 */
	public void onTransientError(EventId eventId, Throwable throwable, String processingStage) throws ProcessingInterruptedException;
}
