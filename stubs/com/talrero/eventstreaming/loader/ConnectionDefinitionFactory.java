// Stand-in for the maker's event-streaming provider loader: finds the ConnectionDefinition providers on the class path.
package com.talrero.eventstreaming.loader;

import com.talrero.eventstreaming.api.ConnectionDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

public final class ConnectionDefinitionFactory {

    private ConnectionDefinitionFactory() {
    }

    /** The providers registered under META-INF/services for ConnectionDefinition. */
    public static List<ConnectionDefinition> getAvailableProviders() {
        List<ConnectionDefinition> providers = new ArrayList<>();
        for (ConnectionDefinition c : ServiceLoader.load(ConnectionDefinition.class, ConnectionDefinitionFactory.class.getClassLoader())) {
            if (c.runtimeSupported()) {
                providers.add(c);
            }
        }
        return providers;
    }
}
