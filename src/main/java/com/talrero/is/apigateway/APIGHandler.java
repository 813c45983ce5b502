/*
 * Holds the gateway's invoke decider and request processor in one eagerly created shared instance,
 * so callers fetch them later through getInstance.
 */
package com.talrero.is.apigateway;

import com.wm.app.b2b.server.APIGInvokeDecider;

public class APIGHandler {
	private APIGInvokeDecider apiGInvokeDecider;
	private APIGRequestProcessor reqProc;
	private static APIGHandler  instance = new APIGHandler();

    private APIGHandler(){}

    public static APIGHandler getInstance(){
    	return instance;
    }
	public void registerAPIGInvokeDecider(APIGInvokeDecider apiGInvokeDecider) {
		this.apiGInvokeDecider = apiGInvokeDecider;	
	}

	public void registerReqProcessor(APIGRequestProcessor requestProc) {
		this.reqProc = requestProc;
	}

	public APIGInvokeDecider getAPIGInvokeDecider(){
		return apiGInvokeDecider;
	}

	public APIGRequestProcessor getRegisteredReqProcessor(){
		return this.reqProc;
	}

	/**
	 * Afterwards getRegisteredReqProcessor returns null until a processor is registered again.
	 */
	public void deRegisterReqProcessor() {
		this.reqProc = null;
	}
}
