/*
 * Keeps the providers in a static map. init loads the map from the JSON files, and saveProvider
 * and removeProvider keep it in step, each writing or deleting the file before updating the map.
 * All members share the store field that init sets, so init must run before any of them.
 */
package com.talrero.is.oidc.store;

import com.talrero.is.oidc.IdProvider;
import com.talrero.is.util.ConfigFiles;
import com.wm.app.b2b.server.Server;
import com.wm.passman.PasswordManagerException;
import com.wm.util.coder.JSONCoder;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The OpenID Connect identity providers of the server, by name: the ones ports with client
 * authentication "idProvider" send their users to. Each is kept in a JSON file named for it in
 * the security "openid" directory; a clear clientSecret in a file goes to the password store
 * when the provider is read.
 */
public class IdProviderStore {

	/**
	 * A concurrent map lets requests read providers while saves and removals update it.
	 */
	private static final Map<String, IdProvider> providers = new ConcurrentHashMap<>();

	private static ConfigFiles store;

	/** Reads the saved providers; runs at start, before any other member. */
	public static void init() {
		providers.clear();
		store = new ConfigFiles(Server.getResources().getOpenIdDir(), new JSONCoder(), ".json");
		store.readAll(null, f -> {
			String file = f.getName();
			// Only .json files count, and the provider name is the file name without that suffix:
			// "corp.json" becomes "corp".
			if (file.endsWith(".json")) {
				String name = file.substring(0, file.length() - ".json".length());
				try {
					IdProvider provider = new IdProvider(name, store.read(f));
					providers.put(name, provider);
					// The file is rewritten only when storeClientSecret reports that it moved a
					// secret.
					if (provider.storeClientSecret()) {
						store.write(name, provider.getAsData());
					}
				} catch (IOException | PasswordManagerException e) {
					Server.logError(e);
				}
			}
			return false;
		});
	}

	/** The provider of the name, or null. */
	public static IdProvider getProvider(String name) {
		return name == null ? null : providers.get(name);
	}

	/** Saves the provider; a clear clientSecret goes to the password store, not to the file. */
	public static void saveProvider(IdProvider provider, String name) throws IOException {
		try {
			// A failed secret save is rethrown as IOException before anything is written, so
			// neither the file nor the map changes.
			provider.storeClientSecret();
		} catch (PasswordManagerException e) {
			throw new IOException(e);
		}
		store.write(name, provider.getAsData());
		providers.put(name, provider);
	}

	public static IdProvider removeProvider(String name) throws IOException {
		// The file is deleted first; if that throws, the map keeps the provider.
		store.deleteFile(name);
		return providers.remove(name);
	}
}
