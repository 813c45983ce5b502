/*
 * States a publish event reports, from waiting through completion, cancellation or connection
 * failure.
 */
package com.talrero.is.metadata.api.publish;

public enum PublishState {

	STARTED, CANCELLED, COMPLETED, WAITING, CONNECTION_ERROR;
}
