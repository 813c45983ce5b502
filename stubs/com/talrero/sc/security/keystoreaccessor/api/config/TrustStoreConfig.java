// Stand-in for the maker's keystore accessor library: a trust store definition.
package com.talrero.sc.security.keystoreaccessor.api.config;

public class TrustStoreConfig extends StoreConfig {
	public TrustStoreConfig(String name, String type, String provider, String location) {
		super(name, type, provider, location);
	}
}
