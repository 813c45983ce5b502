/*
 * Converts vaults.json content and other values with one shared Jackson ObjectMapper. For
 * VaultConnection arrays, write flattens each connection into an ordered map. fromJson reads a
 * list of maps back, loads the class named by each type through the server class loader, and calls
 * its (String, Map) constructor with the alias and properties. It then applies the enabled,
 * primary and cache settings. Values of other types go straight to Jackson in both directions.
 */
package com.talrero.is.vault.serde;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrero.is.vault.spi.AbstractVaultConnection;
import com.talrero.is.vault.spi.VaultConnection;
import com.wm.app.b2b.server.ServerClassLoader;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON form of vaults.json. Vault connections are written as {alias, type, enabled, primary,
 * secretsCache, properties} and read back by building the class that "type" names.
 */
public class JSON {

    /**
     * Ignoring unknown properties lets a JSON field that the target type lacks pass without an
     * error.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** The value as JSON; a failure is an unchecked error, as the callers expect none. */
    public static String toJson(Object value, Class<?> type) {
        try {
            return write(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String write(Object value) throws IOException {
        if (value instanceof VaultConnection[]) {
            List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
            for (VaultConnection c : (VaultConnection[]) value) {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                m.put("alias", c.alias());
                m.put("type", c.type());
                m.put("enabled", c.enabled());
                m.put("primary", c.primary());
                Map<String, Object> cache = new LinkedHashMap<String, Object>();
                cache.put("enabled", c.secretsCache().enabled());
                cache.put("maxEntries", c.secretsCache().maxEntries());
                cache.put("ttlSeconds", c.secretsCache().ttlSeconds());
                m.put("secretsCache", cache);
                // Only AbstractVaultConnection exposes properties, so other connections are
                // written without a properties key.
                if (c instanceof AbstractVaultConnection) {
                    m.put("properties", ((AbstractVaultConnection) c).properties());
                }
                out.add(m);
            }
            // Pretty printing gives indented output, and LinkedHashMap keeps the keys in the order
            // they were put above.
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(out);
        }
        return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(value);
    }

    public static Object fromJson(String json, Class<?> type) {
        try {
            return fromJson(new StringReader(json), type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static Object fromJson(Reader reader, Class<?> type) throws IOException {
        if (type != VaultConnection[].class) {
            return mapper.readValue(reader, type);
        }
        // Reading into the raw List type gives a list of maps, with JSON numbers, booleans and
        // nested objects as plain Java values.
        List<Map<String, Object>> entries = mapper.readValue(reader, List.class);
        List<VaultConnection> out = new ArrayList<VaultConnection>();
        for (Map<String, Object> m : entries) {
            try {
                // The type string must name a class the server class loader can reach, which write
                // produces from type(). The class needs a callable constructor taking a String and
                // a Map.
                Class<?> cls = ServerClassLoader.getCurrent().loadClass((String) m.get("type"));
                Map<String, String> props = (Map<String, String>) m.get("properties");
                VaultConnection c = (VaultConnection) cls.getDeclaredConstructor(String.class, Map.class)
                        .newInstance((String) m.get("alias"), props);
                if (c instanceof AbstractVaultConnection) {
                    AbstractVaultConnection a = (AbstractVaultConnection) c;
                    // A missing enabled flag counts as true and a missing primary flag as false,
                    // matching the defaults of AbstractVaultConnection.
                    a.setEnabled(!Boolean.FALSE.equals(m.get("enabled")));
                    a.setPrimary(Boolean.TRUE.equals(m.get("primary")));
                    Map<String, Object> cache = (Map<String, Object>) m.get("secretsCache");
                    if (cache != null) {
                        // maxEntries and ttlSeconds default to 0 when absent, and going through
                        // Number accepts whichever integer type Jackson chose.
                        a.setSecretsCache(new VaultConnection.SecretsCache(Boolean.TRUE.equals(cache.get("enabled")),
                                ((Number) cache.getOrDefault("maxEntries", 0)).intValue(),
                                ((Number) cache.getOrDefault("ttlSeconds", 0)).longValue()));
                    }
                }
                out.add(c);
            } catch (ReflectiveOperationException | RuntimeException e) {
                // A failure for any one entry fails the whole read, with that entry's alias in the
                // message.
                throw new IOException("Cannot build vault connection " + m.get("alias") + ": " + e, e);
            }
        }
        return out.toArray(new VaultConnection[0]);
    }
}
