/*
 * Plain result bean with no logic; every field keeps its default (null, false or 0) until set.
 */
package com.talrero.is.metadata.api.beans;

/**
 * The outcome of publishing one descriptor.
 */
public class APIPublishResult {

	private String descriptorName;
	private String apiName;
	private String operation;
	/**
	 * Whether the descriptor was handled; it also reads false when nobody set it.
	 */
	private boolean processed;
	private int responseCode;
	/**
	 * Free text describing the outcome, null until set.
	 */
	private String result;

	public String getDescriptorName() {
		return descriptorName;
	}

	public void setDescriptorName(String descriptorName) {
		this.descriptorName = descriptorName;
	}

	public String getApiName() {
		return apiName;
	}

	public void setApiName(String apiName) {
		this.apiName = apiName;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public boolean isProcessed() {
		return processed;
	}

	public void setProcessed(boolean processed) {
		this.processed = processed;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}
}
