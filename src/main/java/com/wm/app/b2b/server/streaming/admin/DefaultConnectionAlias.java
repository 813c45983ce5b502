/*
 * Finds the connection definition whose name matches this alias's provider type among the
 * providers the factory reports. It also turns the alias's other runtime properties into a
 * connection config map, with global variable substitution applied to every key and value, and
 * reads single properties as raw objects or ints.
 */
package com.wm.app.b2b.server.streaming.admin;

import com.talrero.eventstreaming.api.ConnectionDefinition;
import com.talrero.eventstreaming.loader.ConnectionDefinitionFactory;
import com.wm.app.b2b.server.globalvariables.GlobalVariablesManager;
import com.wm.app.b2b.server.resources.StreamingBundle;
import com.wm.app.b2b.server.streaming.StreamingSubsystemException;
import com.wm.data.IData;
import com.wm.util.JournalLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

public class DefaultConnectionAlias extends ConnectionAlias {

    /**
     * @param configData
     * @throws StreamingSubsystemException
     */
    DefaultConnectionAlias(IData configData) throws StreamingSubsystemException {
        super(configData);
    }

    /**
     * @throws StreamingSubsystemException
     * @see com.wm.app.b2b.server.streaming.admin.ConnectionAlias#getConnectionDefinition()
     */
    @Override
    protected ConnectionDefinition getConnectionDefinition() throws StreamingSubsystemException {
        // Fails fast when the factory reports no providers at all, so the search below always has
        // candidates.
        List<ConnectionDefinition> connectionDefinitions = ConnectionDefinitionFactory.getAvailableProviders();

        if (connectionDefinitions == null || connectionDefinitions.isEmpty()) {
            throw new StreamingSubsystemException(StreamingBundle.CANNOT_LOAD_ANY_CONNECTION_DEFINITIONS);
        }

        // Linear search; the first definition whose name equals the provider type, ignoring case,
        // wins, and each candidate name is logged at debug level as it is checked.
        for (ConnectionDefinition c: connectionDefinitions) {
            JournalLogger.logDebugPlus(
                    4,
                    15,
                    179,
                    c.getName());
            if (c.getName().equalsIgnoreCase(this.getProviderType())){
                return c;
            }
        }

        // Reached only when the list is non-empty but no name matched.
        throw new StreamingSubsystemException(StreamingBundle.CANNOT_LOAD_PROVIDER_CONNECTION_DEFINITION, this.getProviderType());
    }

    /*
     @see com.wm.app.b2b.server.streaming.admin.ConnectionAlias#registerExceptionListener()
      */
    @Override
    protected void registerExceptionListener() {
        // TODO: Add an exception listener for async errors reported through the connection.
    }


    @Override
    protected void unregisterExceptionListener() {
        // TODO: Remove any relevant exception listeners for async errors reported through the connection.
    }

    /*
     @see com.wm.app.b2b.server.streaming.admin.ConnectionAlias#getConnectionConfig()
      */
    @Override
    public Map<String, Object> getConnectionConfig() throws StreamingSubsystemException {
        // Delegates with displayPwd false.
        return this.getConnectionConfig(false);
    }

    @Override
    public Map<String, Object> getConnectionConfig(boolean displayPwd) throws StreamingSubsystemException {

        Properties prop = this.getOtherRuntimeProperties(displayPwd);
        if ( prop == null ) {
            // Returns an empty map, so the default validation timeout set below is not added in
            // this case.
            return new HashMap<String, Object>();
        }
        GlobalVariablesManager.getInstance().substituteVariables(this.getClientId(), this.getPackage(), false);

        // Keys and values are turned into strings and then substituted within this alias's
        // package. If two keys substitute to the same string, the merge function keeps the one met
        // later, and Properties gives no fixed order. The result is a HashMap, so keys can still
        // be replaced afterwards.
        Map<String, Object> config = prop.entrySet().stream().collect(Collectors.toMap(e->{
            return GlobalVariablesManager.getInstance().substituteVariables(String.valueOf(e.getKey()), this.getPackage(), displayPwd);
        },
        e -> {return GlobalVariablesManager.getInstance().substituteVariables(String.valueOf(e.getValue()), this.getPackage(), displayPwd);},
        (prev, next) -> next, HashMap::new
        ));

        // some properties need to have an integer type (like timeouts, etc)
        if (config.containsKey("streaming.connection.group.validate.timeout.ms")) {
            // After substitution the value is a String, so it is parsed to an Integer: "5000"
            // becomes 5000. A value that does not parse stays a String, and a missing key gets the
            // default 10000.
            Object timeoutString = config.get("streaming.connection.group.validate.timeout.ms");
            if (timeoutString instanceof String) {
                try {
                    int timeout = Integer.parseInt((String) timeoutString);
                    config.replace("streaming.connection.group.validate.timeout.ms", timeout);
                } catch (NumberFormatException nfe) {
                    // leave the value as it is
                }
            }
        } else {
            // set the default value for the connection group validation timeout
            config.put("streaming.connection.group.validate.timeout.ms", 10000);
        }

        return config;
    }

    public Object getConfigProperty(String name) {
        // Reads the runtime properties with displayPwd true. A null map, a null name or an empty
        // name yields null.
        if (this.getOtherRuntimeProperties(true) == null || name == null || name.length() < 1) {
            return null;
        }
        return this.getOtherRuntimeProperties(true).get(name);
    }

    public int getConfigPropertyAsInt(String name, int def) {
        Object o = getConfigProperty(name);
        if (o instanceof Integer) {
            return ((Integer) o).intValue();
        } else if (o instanceof String) {
            try {
                // Integer.decode accepts sign, hex and octal forms: "0x10" gives 16 and "010"
                // gives 8. An unparseable string falls back to def.
                return Integer.decode((String) o).intValue();
            } catch (NumberFormatException ex) {
                return def;
            }
        }

        // Covers a missing property (null) and any type other than Integer or String.
        return def;
    }
}
