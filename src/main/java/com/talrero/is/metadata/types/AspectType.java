/*
 * Two aspect kinds, each holding the key string that getCSConstant returns; the strings equal the
 * Provider and Consumer keys in Constants.
 */
package com.talrero.is.metadata.types;

public enum AspectType {
	
	PROVIDER("uddi:18313737-022c-11e0-9cbe-f206b095f802"),
	CONSUMER("uddi:18313737-022c-11e0-9cbe-ff76033888bb");
	
	private String _csConstant = null;
	
	private AspectType(String constant) {
		_csConstant = constant;
	}
	
	public String getCSConstant() {
		return _csConstant;
	}

}
