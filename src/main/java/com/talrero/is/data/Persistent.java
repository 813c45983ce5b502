package com.talrero.is.data;

import com.wm.data.DataException;
import com.wm.data.IData;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * The abstraction to create a transient map that can be peristed.
 *
 */
public interface Persistent {

    String KEY_CACHE_TCSTORE_ENABLED = "watt.server.cache.tcstore.enabled";
    /**
     * Created once when the interface is loaded; every lookup below iterates this same loader.
     */
    ServiceLoader<Persistent> dataStoreLoader = ServiceLoader.load(Persistent.class);

    /**
     * Get the available providers
     *
     * @return
     */
    static List<Persistent> providers() {
        // Copies into a fresh list so callers get a snapshot they can change without touching the
        // loader.
        final List<Persistent> services = new ArrayList<>();
        dataStoreLoader.forEach(services::add);
        return services;
    }

    /**
     * Get the default Persistent provider.
     *
     * @return
     */
    static Persistent provider() {
        return provider("com.talrero.is.data.PersistentEhcache");
    }

    /**
     * Return the specified Persistent provider or throw Exception.
     *
     * @param providerName
     *            The name of the provider.
     *
     * @return
     */
    static Persistent provider(final String providerName) {
        // Matches on the exact class name, so a subclass or a renamed class is not found.
        for (final Persistent provider : dataStoreLoader) {
            if (providerName.equals(provider.getClass().getName())) {
                return provider;
            }
        }
        // Thrown as an Error, not a checked exception, so callers of newInstance see it outside
        // DataException.
        throw new ExceptionInInitializerError(String.format("Persistent provider '%s' not found.", providerName));
    }

    /**
     * @return true if TC Store is enabled.
     */
    static boolean isTcStoreEnabled() {
        // Only the exact text "true" enables it; "TRUE", " true" or an unset property all mean
        // false.
        return "true".equals(System.getProperty(KEY_CACHE_TCSTORE_ENABLED, "false"));
    }

    /**
     * Instantiates a new named IData instance.
     *
     * @param name
     *            the name of the IData instance to create.
     * @return a new IData instance.
     * @throws DataException on error
     */
	static IData newInstance(final String name) throws DataException {
		// The property is read on every call, so changing it at runtime switches stores for later
		// instances.
		if (isTcStoreEnabled()) {
			return provider("com.talrero.is.data.PersistentTcStore").getIData(name);
		} else {
			return provider().getIData(name);
		}
	}

    /**
     * Get the new instance of the IData that can be persisted.
     *
     * @param name
     *            The name of the IData instance to create.
     *
     * @return A new IData instance.
     */
    IData getIData(String name) throws DataException;

}
