/*
 * PUBLISHED returns the published-asset key from getCSConstant; REFERENCED has no key, so it
 * returns null.
 */
package com.talrero.is.metadata.types;

public enum PublishType {

	PUBLISHED(Constants.WMAssetType_KEY_PublishedAsset),
	REFERENCED(null);
	
	private String _csConstant = null;
	
	private PublishType(String constant) {
		_csConstant = constant;
	}
	
	public String getCSConstant() {
		return _csConstant;
	}
}
