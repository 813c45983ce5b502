/*
 * IS_INSTANCE and IS_CLUSTER each carry a non-null key from Constants, which getCSConstant
 * returns.
 */
package com.talrero.is.metadata.types;

public enum ServerType {
	
	IS_INSTANCE(Constants.WMAssetType_KEY_IntegrationServerInstance),	
	IS_CLUSTER(Constants.WMAssetType_KEY_IntegrationServerCluster);

	
	private String _csConstant = null;
	
	private ServerType(String constant) {
		_csConstant = constant;
	}
	
	public String getCSConstant() {
		return _csConstant;
	}

}
