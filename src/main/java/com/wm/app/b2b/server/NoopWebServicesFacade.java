/*
 * Gives a Guice singleton WebServicesFacade whose lifecycle methods, such as init and listener
 * start and stop, return at once. Each accessor first calls Features.verifyAvailable for the
 * WebServices feature, which declares FeatureUnavailableException, and then returns null.
 */
package com.wm.app.b2b.server;

import com.google.inject.Singleton;
import com.talrero.is.msc.FeatureUnavailableException;
import com.talrero.is.msc.Features;

@Singleton
public class NoopWebServicesFacade implements WebServicesFacade {
	@Override
	public void init() throws WebServicesInitException {}

	@Override
	public Object getAxisConfigContext() throws FeatureUnavailableException {
		// Callers get null here even after the feature check succeeds.
		Features.verifyAvailable("WebServices");
		return null;
	}

	@Override
	public Object getClientAxisConfigContext() throws FeatureUnavailableException {
		Features.verifyAvailable("WebServices");
		return null;
	}

	@Override
	public Object getAxisClientFactory() throws FeatureUnavailableException {
		Features.verifyAvailable("WebServices");
		return null;
	}

	@Override
	public void startListenerManager() {}

	@Override
	public void stopListenerManager() {}

	@Override
	public void cleanupClientFactory() {}

	@Override
	public String getAxisRepoPath() throws FeatureUnavailableException {
		Features.verifyAvailable("WebServices");
		return null;
	}

	@Override
	public void initServiceUtils() {}
}
