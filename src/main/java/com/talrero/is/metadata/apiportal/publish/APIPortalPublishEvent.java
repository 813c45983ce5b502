/*
 * Runs one publication of a batch of REST descriptor names to API Portal and records the outcome.
 * The constructor leaves the state WAITING. execute sets it to STARTED, checks the connection
 * once, then hands each name to one RSDPublisherImpl built on the same connection and stores one
 * result per name in the list that getResults returns. A failed check still yields a result for
 * every name, each marked processed with result "false", and the state stays at CONNECTION_ERROR
 * instead of reaching COMPLETED.
 */
package com.talrero.is.metadata.apiportal.publish;

import com.talrero.is.metadata.api.APIConnection;
import com.talrero.is.metadata.api.beans.APIPublishResult;
import com.talrero.is.metadata.api.publish.APIPublisher;
import com.talrero.is.metadata.api.publish.PublishEvent;
import com.talrero.is.metadata.api.publish.PublishState;
import com.talrero.is.metadata.resources.APMessageBundle;
import com.talrero.is.metadata.util.APLog;

import java.util.ArrayList;
import java.util.List;

/**
 * This implements Publish Event to Publish multiple API to APIPortal
 *
 */
public class APIPortalPublishEvent implements PublishEvent{

	private APIConnection connection;
	private String[] rsdNames;
	private String type;
	private PublishState state;
	/**
	 * Filled by execute in the order of rsdNames. Each call to execute appends to it, so a second
	 * call adds a second set of results.
	 */
	private List<APIPublishResult> results;

	public APIPortalPublishEvent(APIConnection connection, String type, String[] rsdNames) {
		this.connection = connection;
		this.rsdNames = rsdNames;
		this.type = type;
		this.results = new ArrayList<>();
		setState(PublishState.WAITING);
	}

	@Override
	public void execute() {
		setState(PublishState.STARTED);
		logInitiation();
		if(!connection.canCommunicateAPIPortal()){
			setState(PublishState.CONNECTION_ERROR);
		}
		APIPublisher publisher = new RSDPublisherImpl(connection);
		//publish each rsd
		for(String rsdName : rsdNames) {
			APIPublishResult result = new APIPublishResult();
			result.setDescriptorName(rsdName);
			result.setProcessed(true);

			boolean publishResult = false;
			// Once the connection check has failed, no publish call is made, so publishResult
			// stays false.
			if(!getState().equals(PublishState.CONNECTION_ERROR)){
				publishResult=publisher.publish(rsdName, type);
			}
			result.setResult(Boolean.toString(publishResult));
			results.add(result);
		}
		// A failed connection check leaves the state at CONNECTION_ERROR.
		if(!getState().equals(PublishState.CONNECTION_ERROR))
			setState(PublishState.COMPLETED);
	}

	@Override
	public List<APIPublishResult> getResults() {
		return this.results;
	}

	@Override
	public PublishState getState() {
		return this.state;
	}

	private void setState(PublishState state) {
		this.state = state;
	}

	private void logInitiation() {
		if(rsdNames == null)
			return;
		StringBuilder sb = new StringBuilder();
		for(String temp : rsdNames) {
			if(sb.length() != 0)
				sb.append(',');
			sb.append(temp);
		}
		APLog.debugPlus(APMessageBundle.API_PORTAL_PUBLISH_INITIATED, connection.getUserName(), sb.toString());
	}
}
