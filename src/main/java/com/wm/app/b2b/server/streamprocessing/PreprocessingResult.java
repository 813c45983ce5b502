/*
 * Holds the outcome of preprocessing one event: whether it succeeded, its duration in
 * milliseconds, whether it was filtered out, and an error message. SingleEventProcessingEngine
 * reads these to choose between counting an error, counting a filter, or buffering the event.
 */
package com.wm.app.b2b.server.streamprocessing;

public class PreprocessingResult {

	private boolean _isSuccess;
	private long _duration;
	private boolean _isFiltered;
	private String _errorMessage;
	
	public PreprocessingResult(boolean isSuccess, long duration, boolean isFiltered, String errorMessage) {
		_isSuccess = isSuccess;
		_duration = duration;
		_isFiltered = isFiltered;
		// The error message has no setter, so it stays as given at construction.
		_errorMessage = errorMessage;
	}
	
	public boolean isSuccess() {
		return _isSuccess;
	}
	public void setSuccess(boolean success) {
		_isSuccess = success;
	}
	public long getPreProcessingDurationMs() {
		return _duration;
	}
	public void setPreProcessingDurationMs(long duration) {
		_duration = duration;
	}
	public boolean isFiltered() {
		return _isFiltered;
	}
	public void setFiltered(boolean isFiltered) {
		_isFiltered = isFiltered;
	}
	public String getErrorMessage() {
		return _errorMessage;
	}

}
