/*
 * Cache settings that Parser fills in for each vault DTO; the fields start at false and zero.
 */
package com.talrero.is.dynamicvariables.processors.util.vault;

public class SecretsCache {
    public boolean enabled;
    public int maxEntries;
    public long ttlSeconds;
}
