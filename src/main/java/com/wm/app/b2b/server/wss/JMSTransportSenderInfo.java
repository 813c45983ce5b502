/*
 * Adds nothing to its superclass: a sender reads the same settings, connection alias included,
 * through getSettingsAsData.
 */
package com.wm.app.b2b.server.wss;

import com.wm.lang.websvc.WSEndpoint.JMSEndpointInfo;

/**
 * The JMS settings a consumer endpoint alias sends requests with; they are the endpoint's JMS
 * settings as the provider side reads them.
 */
public class JMSTransportSenderInfo extends JMSTransportListenerInfo {

	public JMSTransportSenderInfo(JMSEndpointInfo endpointInfo) {
		super(endpointInfo);
	}
}
