/*
 * A publish job that runs once and then exposes its state and per-API results.
 */
package com.talrero.is.metadata.api.publish;

import com.talrero.is.metadata.api.beans.APIPublishResult;

import java.util.List;

public interface PublishEvent {

	void execute();

	PublishState getState();

	List<APIPublishResult> getResults();
}
