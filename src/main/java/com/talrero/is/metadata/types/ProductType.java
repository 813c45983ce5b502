/*
 * Maps each product to its PRODUCTS_KEY string in Constants, which getCSConstant returns; every
 * constant has a non-null key.
 */
package com.talrero.is.metadata.types;

public enum ProductType {

	WEBMETHODS_INTEGRATION_SERVER(Constants.PRODUCTS_KEY_WM_IS),
	WEBMETHODS_TRADING_NETWORKS(Constants.PRODUCTS_KEY_WM_TradingNetworks),
	WEBMETHODS_BPM(Constants.PRODUCTS_KEY_WM_BPM);
	
	private String _csConstant = null;
	
	private ProductType(String constant) {
		_csConstant = constant;
	}
	
	public String getCSConstant() {
		return _csConstant;
	}
}
