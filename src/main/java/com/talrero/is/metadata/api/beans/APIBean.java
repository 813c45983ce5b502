/*
 * A mutable holder that carries one publication request to APIPublisherImpl and is filled in
 * further by it.
 */
package com.talrero.is.metadata.api.beans;

/**
 * One descriptor to publish to API Gateway: its name and type (RAD_PRODUCER, RAD_CONSUMER,
 * RAD_OPENAPI_PRODUCER, RAD_OPENAPI_CONSUMER or WSD), the API name and version to publish it
 * under, and for cloud APIs the operation (create or update), the API id and the last response
 * code.
 */
public class APIBean {

	private String descriptorName;
	/**
	 * Left null, it is set by APIPublisherImpl.publish from the descriptor's own type.
	 */
	private String type;
	private String apiName;
	private String apiVersion;
	private String operation;
	/**
	 * Used as the API Gateway identifier only when cloudApi is true; other publications read it
	 * from apigateway.cnf instead.
	 */
	private String apiID;
	/**
	 * Decides where the identifier comes from and whether a new one is written back to
	 * apigateway.cnf.
	 */
	private boolean cloudApi;
	/**
	 * Stays 0 until a caller sets it.
	 */
	private int responseCode;

	public String getDescriptorName() {
		return descriptorName;
	}

	public void setDescriptorName(String descriptorName) {
		this.descriptorName = descriptorName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getApiName() {
		return apiName;
	}

	public void setApiName(String apiName) {
		this.apiName = apiName;
	}

	public String getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getApiID() {
		return apiID;
	}

	public void setApiID(String apiID) {
		this.apiID = apiID;
	}

	public boolean isCloudApi() {
		return cloudApi;
	}

	public void setCloudApi(boolean cloudApi) {
		this.cloudApi = cloudApi;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}
}
