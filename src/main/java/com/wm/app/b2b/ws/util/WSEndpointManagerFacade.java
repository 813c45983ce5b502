/*
 * Static entry points to the server's WSEndpointManager. Each call fetches
 * WSEndpointManager.current() and hands it, with the caller's arguments, to
 * WSEndpointManagerHelper, which does the actual work. initializeEndpointManager reads the
 * endpoint stores; addEndpoint then adds or replaces an alias.
 */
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
 * endpoint aliases added to it, through WSEndpointManagerHelper (passwords and JMS triggers).
 */
public final class WSEndpointManagerFacade {

	/**
	 * Only static methods, so no instances are made.
	 */
	private WSEndpointManagerFacade() {
	}

	/** Reads the endpoint stores of the config folder (its endpoints folder). */
	public static void initializeEndpointManager(File parentDir, boolean offline) throws ServerException {
		WSEndpointManagerHelper.initializeEndpointManager(WSEndpointManager.current(), parentDir, offline);
	}

	public static WSEndpoint addEndpoint(String alias, String oldAlias, String description, WSEndpointAliasType endpointType,
			TransportInfo tInfo, MessageInfo mInfo, MessageAddressingProperties messageAddressingProperties,
			ReliableMessagingConfiguration rmInfo, String executeACL) throws Exception {
		// All arguments, oldAlias included, are passed on unchanged; the helper's result and
		// exceptions reach the caller as they are.
		return WSEndpointManagerHelper.addEndpoint(WSEndpointManager.current(), alias, oldAlias, description, endpointType, tInfo, mInfo,
				messageAddressingProperties, rmInfo, executeACL);
	}
}
