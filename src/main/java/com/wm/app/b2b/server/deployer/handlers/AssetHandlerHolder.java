/*
 * Immutable pairing of an asset type with the handler registered for it, as returned by
 * AssetHandlerManager; neither field is checked for null.
 */
package com.wm.app.b2b.server.deployer.handlers;

/**
 * A registered asset handler with the asset type it handles.
 */
public class AssetHandlerHolder {

	private final String assetType;
	private final AssetHandler assetHandler;

	public AssetHandlerHolder(String assetType, AssetHandler assetHandler) {
		this.assetType = assetType;
		this.assetHandler = assetHandler;
	}

	public String getAssetType() {
		return assetType;
	}

	public AssetHandler getAssetHandler() {
		return assetHandler;
	}
}
