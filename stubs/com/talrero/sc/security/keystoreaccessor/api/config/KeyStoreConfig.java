// Stand-in for the maker's keystore accessor library: a key store definition.
package com.talrero.sc.security.keystoreaccessor.api.config;

public class KeyStoreConfig extends StoreConfig {
	public KeyStoreConfig(String name, String type, String provider, String location) {
		super(name, type, provider, location);
	}
}
