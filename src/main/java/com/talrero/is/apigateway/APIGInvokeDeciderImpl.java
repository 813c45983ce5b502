/*
 * Treats every HTTP request as a gateway invocation, whatever the state.
 */
package com.talrero.is.apigateway;

import com.wm.app.b2b.server.APIGInvokeDecider;
import com.wm.app.b2b.server.HTTPState;

public class APIGInvokeDeciderImpl implements APIGInvokeDecider {

	@Override
	public boolean isAPIGInvoke(HTTPState state) {
		return true;
	}
}
