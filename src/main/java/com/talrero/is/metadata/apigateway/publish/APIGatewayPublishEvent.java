/*
 * Publishes a batch of API beans over one connection and records one result per bean. The
 * constructor leaves the event WAITING. execute moves it to STARTED, checks gateway reachability
 * once, then hands each bean to a publisher built on the same connection. If the check fails, the
 * state becomes CONNECTION_ERROR and no publish is attempted, but every bean is still recorded as
 * processed with result Failure. Results accumulate in the instance list and are never cleared, so
 * a second execute appends a second set.
 */
package com.talrero.is.metadata.apigateway.publish;

import com.talrero.is.metadata.api.APIConnection;
import com.talrero.is.metadata.api.beans.APIBean;
import com.talrero.is.metadata.api.beans.APIPublishResult;
import com.talrero.is.metadata.api.publish.APIPublisher;
import com.talrero.is.metadata.api.publish.PublishEvent;
import com.talrero.is.metadata.api.publish.PublishState;
import com.talrero.is.metadata.resources.APMessageBundle;
import com.talrero.is.metadata.util.APLog;

import java.util.ArrayList;
import java.util.List;

public class APIGatewayPublishEvent implements PublishEvent {

	private APIConnection connection;

	private List<APIBean> apiBeans;

	private PublishState state;

	private List<APIPublishResult> results;
	
	/**
	 * Static, so one list is shared by every instance; in this class only its setter and getter
	 * touch it.
	 */
	public static List<String> connectionList;

	public APIGatewayPublishEvent(APIConnection connection, List<APIBean> apiBeans) {
		this.connection = connection;
		this.apiBeans = apiBeans;
		this.results = new ArrayList<>();
		setState(PublishState.WAITING);
	}

	public static void setConnectionList(List<String> connList) {
		connectionList = connList;
	}
	
	public static List<String> getConnectionList() {
		return connectionList ;
	}
	@Override
	public void execute() {
		this.setState(PublishState.STARTED);
		logInitiation();
		// The check runs once for the whole batch; on failure the loop below still runs so each
		// bean gets a Failure entry.
		if (!connection.canCommunicateAPIGateway(false)) {
			this.setState(PublishState.CONNECTION_ERROR);
		}
		APIPublisher publisher = new APIPublisherImpl(connection);
		for (APIBean apiBean : apiBeans) {
			APIPublishResult result = new APIPublishResult();
			result.setDescriptorName(apiBean.getDescriptorName());
			// API name and operation are copied only for cloud APIs; other results carry just the
			// descriptor name.
			if(apiBean.isCloudApi()) {
				result.setApiName(apiBean.getApiName());
				result.setOperation(apiBean.getOperation());
			}
			result.setProcessed(true);
			boolean publishResult = false;
			String publishResultStr = "Failure";
			if(!getState().equals(PublishState.CONNECTION_ERROR)) {
				publishResult = publisher.publish(apiBean);
			}

			// A false return and a skipped publish look the same here: both give Failure.
			if (publishResult)
				publishResultStr = "Success";
			// The response code is read after publish so any code set on the bean during the call
			// is captured.
			if(apiBean.isCloudApi()) {
				result.setResponseCode(apiBean.getResponseCode());
			}
			result.setResult(publishResultStr);
			this.results.add(result);
		}
		// A failed connection check leaves the state at CONNECTION_ERROR.
		if (!getState().equals(PublishState.CONNECTION_ERROR))
			this.setState(PublishState.COMPLETED);
	}

	@Override
	public PublishState getState() {
		return this.state;
	}

	private void setState(PublishState state) {
		this.state = state;
	}

	@Override
	public List<APIPublishResult> getResults() {
		return results;
	}

	/**
	 * Logs one debug line with the user name and the descriptor names joined by commas, e.g. beans
	 * A and B give "A,B"; an empty or null list logs nothing.
	 */
	private void logInitiation() {
		if (null == this.apiBeans || this.apiBeans.size() == 0)
			return;
		StringBuilder sb = new StringBuilder();
		for (APIBean temp : this.apiBeans) {
			if (sb.length() != 0)
				sb.append(',');
			sb.append(temp.getDescriptorName());
		}
		APLog.debugPlus(APMessageBundle.API_GATEWAY_PUBLISH_INITIATED, this.connection.getUserName(), sb.toString());
	}

}
