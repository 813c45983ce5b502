package com.talrero.is.oidc.store;

import com.talrero.is.oidc.IdProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The OpenID Connect identity providers of the server, by name: the ones ports with client
 * authentication "idProvider" send their users to.
 */
public class IdProviderStore {

	private static final Map<String, IdProvider> providers = new ConcurrentHashMap<>();

	/** The provider of the name, or null. */
	public static IdProvider getProvider(String name) {
		return name == null ? null : providers.get(name);
	}

	public static void saveProvider(IdProvider provider, String name) {
		providers.put(name, provider);
	}

	public static IdProvider removeProvider(String name) {
		return providers.remove(name);
	}
}
