/*
 * Implements the facade with Axis2. init builds one ConfigurationContext from the repository
 * directory and its axis2.xml, sets up the endpoint manager from the config directory, and then
 * starts a ListenerManager on that context. Both objects are kept in fields, so
 * stopListenerManager and startListenerManager work on the same context. Each getter first calls
 * Features.verifyAvailable for the web services feature.
 */
package com.wm.app.b2b.server;

import com.google.inject.Singleton;
import com.talrero.is.msc.FeatureUnavailableException;
import com.talrero.is.msc.Features;
import com.wm.app.b2b.ws.util.WSEndpointManagerFacade;
import com.wm.util.ServerException;

import java.io.File;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.engine.ListenerManager;

/**
 * The server's SOAP stack: its configuration context, built from config/wss/axis2.xml (the
 * repository config/wss), and its listener manager, which starts the stack's transport
 * listeners (the HTTP one serves the "ws" directive).
 */
@Singleton
public class WebServicesModule implements WebServicesFacade {

	private ConfigurationContext configContext;
	private ListenerManager listenerManager;

	@Override
	public void init() throws WebServicesInitException {
		try {
			String repo = getAxisRepoPath();
			// Example: a conf dir /x gives the repository /x/wss and the configuration file
			// /x/wss/axis2.xml.
			configContext = ConfigurationContextFactory.createConfigurationContextFromFileSystem(repo,
					repo + File.separator + "axis2.xml");
			// the web service endpoint aliases of config/endpoints, with their JMS triggers
			WSEndpointManagerFacade.initializeEndpointManager(Server.getResources().getConfigDir(), false);
		} catch (AxisFault | FeatureUnavailableException | ServerException e) {
			// Axis, feature and server errors all become one WebServicesInitException that keeps
			// the cause, and the listener manager is then not started.
			throw new WebServicesInitException(e);
		}
		startListenerManager();
	}

	@Override
	public Object getAxisConfigContext() throws FeatureUnavailableException {
		Features.verifyAvailable(Features.WEB_SERVICES);
		return configContext;
	}

	@Override
	public Object getClientAxisConfigContext() throws FeatureUnavailableException {
		Features.verifyAvailable(Features.WEB_SERVICES);
		return null;
	}

	@Override
	public Object getAxisClientFactory() throws FeatureUnavailableException {
		Features.verifyAvailable(Features.WEB_SERVICES);
		return null;
	}

	@Override
	public void startListenerManager() {
		// Does nothing before init has built the context, or while a manager is already running,
		// so repeated calls start at most one.
		if (configContext != null && listenerManager == null) {
			listenerManager = new ListenerManager();
			listenerManager.init(configContext);
			listenerManager.start();
		}
	}

	@Override
	public void stopListenerManager() {
		if (listenerManager != null) {
			try {
				listenerManager.stop();
			} catch (AxisFault e) {
				Server.logError(e);
			}
			// The field is cleared even when stop failed and the error was only logged, so a later
			// start builds a new manager.
			listenerManager = null;
		}
	}

	@Override
	public void cleanupClientFactory() {
	}

	@Override
	public String getAxisRepoPath() throws FeatureUnavailableException {
		Features.verifyAvailable(Features.WEB_SERVICES);
		return new File(Server.getConfDir(), "wss").getPath();
	}

	@Override
	public void initServiceUtils() {
	}
}
