/*
 * Turns "vault."-prefixed entries of a Properties object into DTO objects, one per
 * package-and-alias key. Each key loses its whitespace and is split by VAULT_PATTERN into a first
 * segment and a remainder. These resolve to a package, an alias and a field, and the trimmed value
 * goes onto the DTO found or created for that key. Keys without the prefix are skipped, and
 * prefixed keys the pattern rejects are logged.
 */
package com.talrero.is.dynamicvariables.processors.util.vault;

import com.talrero.is.dynamicvariables.DynamicVariablesLogger;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Parser {
    public static final String VAULT_PREFIX = "vault.";
    public static final String DOT = ".";
    /**
     * The lazy first group stops at the second dot and the greedy second group takes the rest:
     * "vault.p.a.type" gives "p" and "a.type".
     */
    public static final Pattern VAULT_PATTERN = Pattern.compile("^vault\\.(.*?)\\.(.*)$");

    public static Collection<DTO> fromProperties(Properties props) {
        Map<String, DTO> map = new TreeMap<>();
        String pkg;
        String alias;
        String field;
        Set<String> keys = props.stringPropertyNames();
        DTO dto;
        String groupOne;
        String groupTwo;
        for (String rawKey : keys) {
            String key = rawKey.replaceAll("\\s+", "");
            if (!key.startsWith(VAULT_PREFIX)) {
                continue;
            }

            Matcher vaultMatcher = VAULT_PATTERN.matcher(key);
            if (vaultMatcher.find() && vaultMatcher.groupCount() == 2) {
                groupOne = vaultMatcher.group(1);
                groupTwo = vaultMatcher.group(2);
                int dotCount = groupTwo.length() - groupTwo.replaceAll("\\.", "").length();
                // A dotless remainder, or one starting with secretscache. or properties. in any
                // case, makes the first segment the alias with no package: "vault.a.type" gives
                // alias "a" and field "type".
                if ((dotCount == 0)
                        || (groupTwo.toLowerCase().startsWith("secretscache."))
                        || groupTwo.toLowerCase().startsWith("properties.")) {
                    alias = groupOne;
                    pkg = null;
                    field = groupTwo;
                } else {
                    // Otherwise the first segment is the package and the remainder's first part is
                    // the alias: "vault.p.a.secretsCache.enabled" gives pkg "p", alias "a" and
                    // field "secretsCache.enabled".
                    pkg = groupOne;

                    String[] splits = groupTwo.split("\\.");
                    String[] subset = Arrays.copyOfRange(splits, 1, splits.length);
                    alias = splits[0];
                    field = String.join(".", subset);
                }

                StringBuilder mapKeyBuilder = new StringBuilder();
                if (pkg != null) {
                    mapKeyBuilder.append(pkg).append(DOT);
                }
                mapKeyBuilder.append(alias);
                String mapKey = mapKeyBuilder.toString();

                // The first key seen creates the DTO, and later keys with the same map key fill
                // that same object.
                if (!map.containsKey(mapKey)) {
                    DTO value = new DTO();
                    if (pkg != null) {
                        value.pkg = pkg;
                    }
                    value.alias = alias;
                    map.put(mapKey, value);
                }

                dto = map.get(mapKey);
                String value = (props.getProperty(rawKey) == null) ? "" : props.getProperty(rawKey).trim();
                // Fields match ignoring case. parseBoolean gives false for anything but "true",
                // and the numeric cases throw NumberFormatException out of this method.
                switch (field.toLowerCase()) {
                    case "type" -> dto.type = value;
                    case "enabled" -> dto.enabled = Boolean.parseBoolean(value);
                    case "primary" -> dto.primary = Boolean.parseBoolean(value);
                    case "secretscache.enabled" -> dto.secretsCache.enabled = Boolean.valueOf(value);
                    case "secretscache.maxentries" -> dto.secretsCache.maxEntries = Integer.parseInt(value);
                    case "secretscache.ttlseconds" -> dto.secretsCache.ttlSeconds = Long.parseLong(value);
                    // Keeps the text after the first dot: "properties.url" becomes "url", and a
                    // dotless field keeps its whole name.
                    default -> dto.properties.put(field.substring(field.indexOf(DOT) + 1), value);
                }
            } else {
                // Reached for prefixed keys with no second dot, such as "vault.a".
                DynamicVariablesLogger.logInfo(137, key);
            }
        }
        return map.values();
    }
}
