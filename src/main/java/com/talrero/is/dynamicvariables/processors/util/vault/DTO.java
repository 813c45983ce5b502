/*
 * Holds one vault entry built by Parser.fromProperties: an optional package, an alias, a type,
 * enabled and primary flags, cache settings and free-form properties.
 */
package com.talrero.is.dynamicvariables.processors.util.vault;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class DTO {
    public String alias;
    public String pkg;
    public String type;
    public boolean enabled;
    public boolean primary;
    /**
     * Created with each object, so Parser can set cache fields without a null check.
     */
    public SecretsCache secretsCache = new SecretsCache();
    /**
     * A TreeMap, so property names come back in sorted order.
     */
    public Map<String, String> properties = new TreeMap<>();

    public Map<String, String> getProps() {
        return properties;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        DTO dto = (DTO) o;
        // Only alias is compared; pkg and the other fields take no part.
        return Objects.equals(alias, dto.alias);
    }

    @Override
    public int hashCode() {
        // Hashes the same "pkg.alias" key, or the bare alias, that Parser uses for its map.
        StringBuilder mapKeyBuilder = new StringBuilder();
        if (pkg != null) {
            mapKeyBuilder.append(pkg).append(Parser.DOT);
        }
        mapKeyBuilder.append(alias);
        String mapKey = mapKeyBuilder.toString();
        return Objects.hashCode(mapKey);
    }
}
