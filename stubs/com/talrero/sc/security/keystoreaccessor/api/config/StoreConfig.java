// Stand-in for the maker's keystore accessor library: a key store or trust store definition.
package com.talrero.sc.security.keystoreaccessor.api.config;

public abstract class StoreConfig {
	private final String name;
	private final String type;
	private final String provider;
	private final String location;

	protected StoreConfig(String name, String type, String provider, String location) {
		this.name = name;
		this.type = type;
		this.provider = provider;
		this.location = location;
	}

	public String getName() {
		return name;
	}

	/** The store format, e.g. JKS or PKCS12. */
	public String getType() {
		return type;
	}

	public String getProvider() {
		return provider;
	}

	public String getLocation() {
		return location;
	}
}
