/*
 * Names the two specification kinds together with the lowercase strings that identify them.
 */
package com.talrero.is.rest;

public enum SpecificationType {
	
	SWAGGER("swagger"),
	OPENAPI("openapi");
	
	private final String value;
	
	SpecificationType(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}
	
	/**
	 * Case-sensitive linear match against each value; an unknown string or null returns null.
	 */
	public static SpecificationType getRADType(String value) {
		SpecificationType[] values = SpecificationType.values();
		for (SpecificationType eachValue : values ) {
			if(eachValue.getValue().equals(value)) {
				return eachValue;
			}
		}
		return null;
	}

}
