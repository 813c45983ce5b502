/*
 * Wraps a JMS endpoint's settings and returns them as IData, with the endpoint's connection alias
 * name added under "connectionAliasName".
 */
package com.wm.app.b2b.server.wss;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.websvc.WSEndpoint.JMSEndpointInfo;

/**
 * The JMS settings a provider endpoint alias gives the WSDL of the descriptors it serves: the
 * endpoint's JMS settings, with the connection alias they are received through.
 */
public class JMSTransportListenerInfo {

	private final JMSEndpointInfo endpointInfo;

	public JMSTransportListenerInfo(JMSEndpointInfo endpointInfo) {
		this.endpointInfo = endpointInfo;
	}

	public IData getSettingsAsData() {
		IData settings = endpointInfo.getSettingsAsData();
		IDataCursor c = settings.getCursor();
		// put replaces any connectionAliasName key the settings already hold.
		IDataUtil.put(c, "connectionAliasName", endpointInfo.getConnectionAliasName());
		c.destroy();
		return settings;
	}
}
