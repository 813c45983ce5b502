package com.wm.app.b2b.ws.util;

import com.wm.lang.websvc.ReliableMessagingConfiguration;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.lang.websvc.WSEndpoint.MessageAddressingProperties;
import com.wm.lang.websvc.WSEndpoint.MessageInfo;
import com.wm.lang.websvc.WSEndpoint.TransportInfo;
import com.wm.lang.websvc.WSEndpoint.WSEndpointAliasType;
import com.wm.lang.websvc.WSEndpointManager;
import com.wm.util.ServerException;

import java.io.File;

/**
 * The server's endpoint manager behind static calls: its stores under a config folder, and
 * endpoint aliases added to it.
 */
public final class WSEndpointManagerFacade {

	private static final String[] STORES = { "consumerHTTP.cnf", "consumerHTTPS.cnf", "consumerJMS.cnf",
			"messageAddressingHTTP.cnf", "messageAddressingHTTPS.cnf", "messageAddressingJMS.cnf", "providerHTTP.cnf",
			"providerHTTPS.cnf", "providerJMS.cnf" };

	private WSEndpointManagerFacade() {
	}

	/** Reads the endpoint stores of the config folder (its endpoints folder). */
	public static void initializeEndpointManager(File parentDir, boolean offline) throws ServerException {
		File[] files = new File[STORES.length];
		for (int i = 0; i < STORES.length; i++) {
			files[i] = new File(new File(parentDir, "endpoints"), STORES[i]);
		}
		WSEndpointManager.current().initializeFileStore(files);
	}

	public static WSEndpoint addEndpoint(String alias, String oldAlias, String description, WSEndpointAliasType endpointType,
			TransportInfo tInfo, MessageInfo mInfo, MessageAddressingProperties messageAddressingProperties,
			ReliableMessagingConfiguration rmInfo, String executeACL) throws Exception {
		return WSEndpointManager.current().addEndpoint(alias, oldAlias, description, endpointType, tInfo, mInfo,
				messageAddressingProperties, rmInfo, executeACL);
	}
}
