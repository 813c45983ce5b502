/*
 * The operations the server calls on its web services stack. init starts the stack and may fail
 * with WebServicesInitException. The getters return stack objects as plain Object, so callers need
 * not depend on the stack's types, and they may throw FeatureUnavailableException.
 */
package com.wm.app.b2b.server;

import com.talrero.is.msc.FeatureUnavailableException;

/**
 * The web services stack as the server reaches it: its start, its
 * configuration contexts and client factory, and its listener manager.
 */
public interface WebServicesFacade {
	public void init() throws WebServicesInitException;

	public Object getAxisConfigContext() throws FeatureUnavailableException;

	public Object getClientAxisConfigContext() throws FeatureUnavailableException;

	public Object getAxisClientFactory() throws FeatureUnavailableException;

	public void startListenerManager();

	public void stopListenerManager();

	public void cleanupClientFactory();

	public String getAxisRepoPath() throws FeatureUnavailableException;

	public void initServiceUtils();
}
