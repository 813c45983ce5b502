/*
 * Contract for recognising mediator requests by URI and processing their state.
 */
package com.talrero.is.apigateway;

public interface APIGRequestProcessor {
	public boolean isMediatorRequest(String reqURI);
	public APIGState processRequest(APIGState stateObject);
}
