// Stand-in for the maker's keystore accessor library: the key stores and trust stores of a configuration.
package com.talrero.sc.security.keystoreaccessor.api.config;

import java.util.LinkedHashMap;
import java.util.Map;

public class SecurityConfigParams {
	private final Map<String, KeyStoreConfig> keyStores = new LinkedHashMap<>();
	private final Map<String, TrustStoreConfig> trustStores = new LinkedHashMap<>();

	public void addKeyStoreConfig(KeyStoreConfig config) {
		keyStores.put(config.getName(), config);
	}

	public void addTrustStoreConfig(TrustStoreConfig config) {
		trustStores.put(config.getName(), config);
	}

	public KeyStoreConfig getKeyStoreConfig(String name) {
		return keyStores.get(name);
	}

	public TrustStoreConfig getTrustStoreConfig(String name) {
		return trustStores.get(name);
	}

	public Map<String, KeyStoreConfig> getKeyStoreConfigs() {
		return keyStores;
	}

	public Map<String, TrustStoreConfig> getTrustStoreConfigs() {
		return trustStores;
	}
}
