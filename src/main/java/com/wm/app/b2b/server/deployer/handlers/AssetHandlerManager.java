/*
 * Process-wide registry of asset handlers, reached through instance(). Registration and reads are
 * synchronized on the single instance. Reads return a snapshot, so callers can iterate while
 * others register.
 */
package com.wm.app.b2b.server.deployer.handlers;

import com.wm.app.b2b.server.deployer.DeployerException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The registered asset handlers. The handler of adapter (ART) connections is registered at
 * first use; others register with register().
 */
public final class AssetHandlerManager {

	private static final String ART_CONNECTION_HANDLER = "com.talrero.is.scaffolding.util.ARTAssetHandlerMock";
	private static final AssetHandlerManager INSTANCE = new AssetHandlerManager();

	private final List<AssetHandlerHolder> holders = new ArrayList<>();
	/**
	 * Set before the load is tried, so a failed load throws once and later calls return the list
	 * without that handler.
	 */
	private boolean defaultsLoaded;

	private AssetHandlerManager() {
	}

	public static AssetHandlerManager instance() {
		return INSTANCE;
	}

	/**
	 * No check for an existing type, so registering a type twice keeps both handlers and both are
	 * called.
	 */
	public synchronized void register(String assetType, AssetHandler handler) {
		holders.add(new AssetHandlerHolder(assetType, handler));
	}

	public synchronized List<AssetHandlerHolder> getAssetHandlerHolders() throws DeployerException {
		if (!defaultsLoaded) {
			defaultsLoaded = true;
			try {
				// Loaded by reflection through its public no-argument constructor; a missing class
				// or constructor becomes a DeployerException.
				register("artConnection", (AssetHandler) Class.forName(ART_CONNECTION_HANDLER).getConstructor().newInstance());
			} catch (ReflectiveOperationException e) {
				throw new DeployerException(e);
			}
		}
		return Collections.unmodifiableList(new ArrayList<>(holders));
	}
}
