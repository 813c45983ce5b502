/*
 * Builds and holds a named set of string properties that describes one configuration component,
 * then renders them as maps, lists or IData for ScaffoldDependencyConfig callers. The
 * ComponentConfig constructor picks the source by implementation type. For the three art types it
 * reads a dynamic-variables processor's template properties, keeps the keys that contain the
 * component name, and replaces password values with encrypted ones fetched from the outbound
 * password store. Every other type is built from the component's dynamic PropertyConfig entries,
 * under keys formed by DynamicVariablesHelper. The other constructors take properties directly,
 * and every view reads the same Properties object.
 */
package com.talrero.is.scaffolding.config;

import com.wm.util.CipherUtil;
import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesHelper;
import com.talrero.is.dynamicvariables.DynamicVariablesManager;
import com.talrero.is.dynamicvariables.DynamicVariablesUtils;
import com.talrero.is.dynamicvariables.IDynamicVariablesProcessor;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.data.IData;
import com.wm.util.JournalLogger;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ConfigDependency implements ScaffoldDependencyConfig {

    static final String PROPERTIES = "properties";
    /**
     * Mask value. A template value equal to it is treated as a password, and it is stored in place
     * of any password that cannot be fetched.
     */
    static final String PWD = "******";
    /**
     * Start of the handle looked up in the outbound password store; see retreiveFieldNameFromKey.
     */
    static final String PASSWORD_HANDLE_PREFIX = "wm.is.art";
    private String name;
    private Properties properties;

    /**
     * Leaves the name null and starts with an empty property set.
     */
    public ConfigDependency() {
        properties = new Properties();
    }

    public ConfigDependency(ComponentConfig component)
            throws ClassNotFoundException, InvocationTargetException, InstantiationException, NoSuchMethodException, IllegalAccessException, DynamicVariablesException {
        if (component == null) {
            throw new IllegalArgumentException("component cannot be null");
        }
        // The name must be set before getArtConfig runs, because that method filters keys and
        // forms password handles from it.
        this.name = component.getName();
        String type = component.getImplementationType();
        // Matching ignores case, but each art branch passes the lower-camel type that is used to
        // look up the processor class.
        if ("artConnection".equalsIgnoreCase(type)) {
            this.properties = getArtConfig("artConnection");
        } else if ("artListener".equalsIgnoreCase(type)) {
            this.properties = getArtConfig("artListener");
        } else if ("artNotification".equalsIgnoreCase(type)) {
            this.properties = getArtConfig("artNotification");
        } else {
            this.properties = getConfig(component, type);
        }
    }

    /**
     * Loads the processor class registered for the type, creates it through its public no-argument
     * constructor, and copies the template properties whose key contains the component name.
     * Reflection failures surface as the checked exceptions declared here.
     */
    private Properties getArtConfig(String type)
            throws IllegalAccessException, InvocationTargetException, InstantiationException, NoSuchMethodException, DynamicVariablesException, ClassNotFoundException {
        Properties artProps = new Properties();
        // The class name comes from the manager's type-to-class table. An unregistered type gives
        // a null name, and Class.forName then throws.
        String className = DynamicVariablesManager.getProcessorsClassMapper().get(type);
        Class<?> clazz = Class.forName(className);

        IDynamicVariablesProcessor processor = (IDynamicVariablesProcessor) clazz.getConstructor().newInstance();
        Properties props = processor.getTemplateProperties();
        Set<String> keys = props.stringPropertyNames();
        for (String key : keys) {
            // A plain substring test: any key that contains the name anywhere is kept.
            if (key.contains(name)) {
                String value = props.getProperty(key);
                // Either a key that mentions password or a masked value marks the entry as secret.
                if ((key.contains("password")) || (PWD.equals(value))) {
                    String encryptedPassword;
                    try {
                        // The handle is the field part plus the name with its last dot turned into
                        // a colon. For example, key x.password and name pkg.conn give
                        // wm.is.art.password.pkg:conn.
                        encryptedPassword = CipherUtil.encrypt(OutboundPasswordManager
                                .retrievePassword(retreiveFieldNameFromKey(key) + replaceLastOccurrence(name, ".", ":")).toString());
                    } catch (Exception e) {
                        // Any failure here falls back to the mask and logs the name, so one bad
                        // entry does not stop the rest from loading.
                        encryptedPassword = PWD;
                        JournalLogger.logError(34, 178, new Object[] { name, PWD, e });
                    }
                    artProps.put(key, encryptedPassword);
                } else {
                    artProps.put(key, props.getProperty(key));
                }
            }
        }
        return artProps;
    }

    /**
     * Builds the field part of a password handle: the prefix, then the key's last segment with its
     * leading dot, then a trailing dot. Key a.password gives wm.is.art.password., and a key with
     * no dot after position 0 gives only the prefix.
     */
    private String retreiveFieldNameFromKey(String key) {
        StringBuilder sb = new StringBuilder(PASSWORD_HANDLE_PREFIX);

        if (key.lastIndexOf(".") > 0) {
            sb.append(key.substring(key.lastIndexOf(".")));
            sb.append(".");
        }

        return sb.toString();
    }

    /**
     * Replaces only the last match; for example, a.b.c with . and : gives a.b:c. The input must
     * contain charToReplace, otherwise lastIndexOf returns -1 and substring throws.
     */
    private String replaceLastOccurrence(String input, String charToReplace, String replaceWith) {
        int lastOccurrence = input.lastIndexOf(charToReplace);
        return input.substring(0, lastOccurrence) + replaceWith + input.substring(lastOccurrence + charToReplace.length());
    }

    /**
     * Non-dynamic properties are skipped, and a component with no property list yields an empty
     * set.
     */
    private Properties getConfig(ComponentConfig component, String type) throws DynamicVariablesException {
        String dynamicVariablesType = DynamicVariablesUtils.getDynamicVariablesAssetType(type);
        Map<String, String> propertyNameMappings = DynamicVariablesUtils.getPropertyMappings(type);
        String componentName = component.getDynamicVariableKey();
        Properties props = new Properties();
        List<PropertyConfig> properties = component.getProperties();
        if (properties != null) {
            for (PropertyConfig property : properties) {
                if (!property.isDynamic()) {
                    continue;
                }
                convertProperty(property, propertyNameMappings, props, dynamicVariablesType, componentName);
            }
        }

        return props;
    }

    private void convertProperty(PropertyConfig property, Map<String, String> propertyNameMappings, Properties props,
            String dynamicVariablesType, String componentName) {
        // The key is renamed only when the type's mapping table has an entry for it; otherwise the
        // component's own key is kept.
        String propertyKey = property.getDynamicVariableKey();
        if ((propertyNameMappings != null) && (!propertyNameMappings.isEmpty())) {
            if (propertyNameMappings.get(propertyKey) != null) {
                propertyKey = propertyNameMappings.get(propertyKey);
            }
        }
        String propertyValue = property.getValue();
        // Null or blank values are dropped entirely.
        if ((propertyValue != null) && (propertyValue.trim().length() > 0)) {
            if (property.isSecure()) {
                // Secure values are stored encrypted, and they are dropped as well if encryption
                // yields a blank string.
                propertyValue = property.encryptData();
                if (propertyValue.trim().length() > 0) {
                    props.put(DynamicVariablesHelper.formKey(dynamicVariablesType, componentName, propertyKey),
                            propertyValue);
                }
            } else {
                props.put(DynamicVariablesHelper.formKey(dynamicVariablesType, componentName, propertyKey),
                        propertyValue);
            }
        }
    }

    public ConfigDependency(String configName, Properties properties) {
        if (configName == null) {
            throw new IllegalArgumentException("configName cannot be null");
        }
        if (properties == null) {
            throw new IllegalArgumentException("properties cannot be null");
        }
        // The name is trimmed. The given Properties object is stored as it is, so later changes by
        // the caller show through.
        this.name = configName.trim();
        this.properties = properties;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public Properties getProperties() {
        return this.properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    /**
     * Groups the properties with DynamicVariablesHelper and turns each group's Properties into a
     * plain key/value map under the same group key.
     */
    public Map<String, Map<String, String>> getPropertiesGroupsAsMap() {
        return DynamicVariablesHelper
                .groupProperties(this.properties)
                .entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> getPropertiesAsMap(entry.getValue())));
    }

    public Map<String, String> getPropertiesAsMap() {
        return getPropertiesAsMap(this.properties);
    }

    /**
     * Uses stringPropertyNames, so only entries with String keys and values are included, and
     * defaults are included too.
     */
    private Map<String, String> getPropertiesAsMap(Properties properties) {
        return properties
                .stringPropertyNames()
                .stream()
                .collect(Collectors.toMap(Function.identity(), properties::getProperty));
    }

    /**
     * Unlike the map and IData views, this reads entrySet directly. It sees entries whose key or
     * value is not a String, but it does not see defaults. Each entry becomes a map with name and
     * value.
     */
    public List<Map<String, Object>> getPropertiesAsListOfMap() {
        return this.properties
                .entrySet()
                .stream()
                .map(entry -> {
                    Map<String, Object> map = new HashMap<>();
                    map.put("name", entry.getKey());
                    map.put("value", entry.getValue());
                    return map;
                })
                .collect(Collectors.toList());
    }

    /**
     * Each string property becomes an IData with name and value fields.
     */
    public IData[] getPropertiesAsIDataArray() {
        return this.properties
                .stringPropertyNames()
                .stream()
                .map(key -> new IDataMap("name", key, "value", properties.getProperty(key)))
                .map(IDataMap::getIData)
                .toArray(IData[]::new);
    }

    @Override
    public Map<String, Object> getConfigAsMap() {
        // LinkedHashMap keeps name ahead of properties in the output.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("name", this.name);
        map.put(PROPERTIES, getPropertiesAsListOfMap());
        return map;
    }

    @Override
    public IData getConfigAsIData() {
        return new IDataMap("name", this.name, PROPERTIES, getPropertiesAsIDataArray()).getIData();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ConfigDependency that = (ConfigDependency) o;
        // Equality and the hash use only the name and the properties.
        return Objects.equals(name, that.name) && Objects.equals(properties, that.properties);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, properties);
    }

    @Override
    public String toString() {
        return "ConfigDependency{" + "name='" + name + '\'' + ", properties=" + properties + '}';
    }
}
