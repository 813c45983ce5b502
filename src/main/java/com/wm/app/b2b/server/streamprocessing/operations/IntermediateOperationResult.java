/*
 * Carries the outcome of one intermediate operation: success, elapsed milliseconds, an error flag
 * with message, and whether the event was filtered out. The constructor sets only success and
 * duration, so the error and filtered flags start false and the message null until the setters
 * fill them.
 */
package com.wm.app.b2b.server.streamprocessing.operations;

/*
 * Class to hold the results of running an intermediate operation
 */
public class IntermediateOperationResult {

	private boolean _isSuccess;	
	/**
	 * Milliseconds, read and written through the IntermediateOpDurationMs accessors.
	 */
	private long _duration;
	private boolean _errorOccurred;
	private String _errorMessage;
	private boolean _isFiltered;
	
	public IntermediateOperationResult ( boolean isSuccess,  long duration) {
		_isSuccess = isSuccess;
		_duration = duration;
	}
	
	public boolean isSuccess() {
		return _isSuccess;
	}
	public void setSuccess(boolean isSuccess) {
		this._isSuccess = isSuccess;
	}
	public long getIntermediateOpDurationMs() {
		return _duration;
	}
	public void setIntermediateOpDurationMs(long duration) {
		this._duration = duration;
	}
	public boolean isErrorOccurred() {
		return _errorOccurred;
	}
	public void setErrorOccurred(boolean errorOccurred) {
		this._errorOccurred = errorOccurred;
	}
	public String getErrorMessage() {
		return _errorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		this._errorMessage = errorMessage;
	}
	public boolean isFiltered() {
		return _isFiltered;
	}
	public void setFiltered(boolean isFiltered) {
		this._isFiltered = isFiltered;
	}
}
