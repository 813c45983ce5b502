/*
 * The two store kinds, each with the lowercase value that toString returns and that fromString
 * parses back.
 */
package com.talrero.is.scaffolding.config;

/**
 * The two kinds of store a scaffolding security setting can hold, written in the YAML as
 * "keystore" and "truststore".
 */
public enum KeystoreType {
	KEYSTORE("keystore"), TRUSTSTORE("truststore");

	private final String value;

	KeystoreType(String value) {
		this.value = value;
	}

	/**
	 * Matches the value ignoring case; any other value is refused with the value as message.
	 */
	public static KeystoreType fromString(String type) {
		for (KeystoreType t : values()) {
			// Case is ignored, so "TrustStore" gives TRUSTSTORE; a null type matches nothing and
			// throws with a null message.
			if (t.value.equalsIgnoreCase(type)) {
				return t;
			}
		}
		throw new IllegalArgumentException(type);
	}

	@Override
	public String toString() {
		return value;
	}
}
