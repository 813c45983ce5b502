/*
 * Keeps a concurrent name-to-descriptor map alongside the SOAP stack. deployWSDToAxis records a
 * provider descriptor and then has WSStackUtils serve it, undeployWSDFromAxis removes both, and
 * isDeployed answers from the map alone. The map is keyed by the descriptor's full name, which is
 * also the name the stack's service gets.
 */
package com.wm.app.b2b.server.wss;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.wm.app.b2b.server.ServiceException;
import com.wm.lang.ns.NSWSDescriptor;

/**
 * Deployment of web service descriptors to the server's web services stack: the provider
 * descriptors deployed, by descriptor name. The "ws" directive goes to HTTPRootWebServicesHandler,
 * which hands the request to the stack's HTTPTransportListener; a provider descriptor is served
 * by the stack (WSStackUtils.deploy) from its package's load, so the stack's service list shows it.
 */
public final class WSStackDeploymentUtils {

	/**
	 * ConcurrentHashMap rejects null keys, which is why every method checks the name for null
	 * before using it.
	 */
	private static final Map<String, NSWSDescriptor> deployed = new ConcurrentHashMap<>();

	private WSStackDeploymentUtils() {
	}

	/** Deploys a provider descriptor to the stack (a consumer descriptor has nothing to deploy). */
	public static void deployWSDToAxis(NSWSDescriptor wsd) throws ServiceException {
		if (wsd == null || wsd.getNSName() == null) {
			throw new ServiceException("No web service descriptor to deploy");
		}
		// An outbound descriptor is neither recorded nor deployed, so isDeployed stays false for
		// it.
		if (wsd.isInbound()) {
			deployed.put(wsd.getNSName().getFullName(), wsd);
			WSStackUtils.deploy(wsd);
		}
	}

	/** Takes a descriptor out of the stack; a descriptor never deployed is left as it is. */
	public static void undeployWSDFromAxis(NSWSDescriptor wsd) throws ServiceException {
		if (wsd != null && wsd.getNSName() != null) {
			deployed.remove(wsd.getNSName().getFullName());
			WSStackUtils.undeploy(wsd);
		}
	}

	/** Whether the stack serves the descriptor of this name. */
	public static boolean isDeployed(String wsdName) {
		return wsdName != null && deployed.containsKey(wsdName);
	}

	/**
	 * Sets a loaded descriptor's WS-Addressing properties. The descriptor model keeps no
	 * addressing settings apart from its policy attachments, which it already holds, so there is
	 * nothing more to set.
	 */
	public static void setAddressingProperties(NSWSDescriptor wsd) {
	}
}
