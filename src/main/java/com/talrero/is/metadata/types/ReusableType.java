/*
 * REUSABLE_ASSET carries the reusable-asset key from Constants; NON_REUSABLE_ASSET carries none,
 * so its getCSConstant returns null.
 */
package com.talrero.is.metadata.types;

public enum ReusableType {
	
	REUSABLE_ASSET(Constants.WMAssetType_KEY_ReusableAsset),
	NON_REUSABLE_ASSET(null);
	
	private String _csConstant = null;
	
	private ReusableType(String constant) {
		_csConstant = constant;
	}

	public String getCSConstant() {
		return _csConstant;
	}
}
