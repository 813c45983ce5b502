/*
 * Connection alias that keeps all base alias behaviour built from the given IData and only returns
 * a new MockConnectionDefinition on each request for its connection definition.
 */
package com.wm.app.b2b.server.streaming.admin;

import com.talrero.eventstreaming.api.ConnectionDefinition;
import com.talrero.is.eventstreaming.mock.MockConnectionDefinition;
import com.wm.app.b2b.server.streaming.StreamingSubsystemException;
import com.wm.data.IData;

public class MockConnectionAlias extends DefaultConnectionAlias {
	
	public MockConnectionAlias(IData data) throws StreamingSubsystemException {
		super(data);
	}

	@Override
	protected ConnectionDefinition getConnectionDefinition() throws StreamingSubsystemException { 
		return new MockConnectionDefinition();
	}
	
}
