/*
 * Describes a vault connection through accessors plus operations(). read turns a vaults.json file
 * into connections by handing it to JSON.fromJson, and SecretsCache groups the cache's on flag,
 * entry limit and ttl.
 */
package com.talrero.is.vault.spi;

import com.talrero.is.vault.serde.JSON;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

/**
 * A configured connection to a secrets vault (an entry of vaults.json): its alias, the class
 * that implements it, whether it is enabled and the primary vault, how its secrets are cached,
 * and the operations it offers.
 */
public interface VaultConnection {

    /** How secrets read from the vault are cached; a ttl of 0 never expires. */
    record SecretsCache(boolean enabled, int maxEntries, long ttlSeconds) {
    }

    String alias();

    String type();

    boolean enabled();

    boolean primary();

    SecretsCache secretsCache();

    VaultOperations operations() throws Exception;

    /** The connections of a vaults.json file; none when it is missing or empty. */
    static VaultConnection[] read(File file) throws IOException {
        // A null, absent or zero-length file yields an empty array without any parsing.
        if (file == null || !file.exists() || file.length() == 0) {
            return new VaultConnection[0];
        }
        // FileReader decodes with the platform default charset, and try-with-resources closes it
        // even when parsing fails.
        try (Reader r = new FileReader(file)) {
            return (VaultConnection[]) JSON.fromJson(r, VaultConnection[].class);
        }
    }
}
