/*
 * Holds the state every vault connection shares: a fixed alias and a sorted private copy of its
 * properties. The enabled, primary and cache settings start as true, false and a disabled cache,
 * and JSON.fromJson sets them after construction. Subclasses supply operations() and
 * validateProperties().
 */
package com.talrero.is.vault.spi;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Base of vault connection classes. A class is named by the "type" of its vaults.json entry and
 * built with the entry's alias and properties.
 */
public abstract class AbstractVaultConnection implements VaultConnection {

    private final String alias;
    private final Map<String, String> properties;
    private boolean enabled = true;
    private boolean primary;
    private SecretsCache secretsCache = new SecretsCache(false, 0, 0);

    protected AbstractVaultConnection(String alias, Map<String, String> properties) {
        this.alias = alias;
        // Copying into a TreeMap keeps later changes to the caller's map out and sorts the keys;
        // null gives an empty map.
        this.properties = properties == null ? new TreeMap<String, String>() : new TreeMap<String, String>(properties);
    }

    public String alias()                 { return alias;}
    /**
     * This is the runtime class name, which JSON writes as the entry's type and loads again when
     * reading, so a renamed subclass no longer matches existing entries.
     */
    public String type()                  { return getClass().getName();}
    public boolean enabled()              { return enabled;}
    public boolean primary()              { return primary;}
    public SecretsCache secretsCache()    { return secretsCache;}

    public void setEnabled(boolean enabled)            { this.enabled = enabled;}
    public void setPrimary(boolean primary)            { this.primary = primary;}
    public void setSecretsCache(SecretsCache cache)    { this.secretsCache = cache;}

    public Map<String, String> properties() {
        return Collections.unmodifiableMap(properties);
    }

    protected String property(String name) {
        return properties.get(name);
    }

    /** Checks the settings every connection needs. */
    public void validate() throws Exception {
        // An alias made only of spaces fails like a null one.
        if (alias == null || alias.trim().isEmpty()) {
            throw new IllegalArgumentException("A vault connection needs an alias");
        }
    }

    /** Checks the properties the class needs. */
    public abstract void validateProperties() throws Exception;
}
