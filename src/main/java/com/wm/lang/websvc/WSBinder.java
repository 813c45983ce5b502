/*
 * Holds one binding of a descriptor as immutable fields, built either directly or by create from a
 * node record. The operation names are copied on read, so callers cannot change the binder's
 * array.
 */
package com.wm.lang.websvc;

import com.wm.data.IData;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.util.Values;

/**
 * A binding of a web service descriptor: the WSDL binding and port type it implements, its
 * operations, and the transport and port alias its endpoint uses.
 */
public class WSBinder {

    /** The port alias a binder without one of its own resolves to. */
    public static final String DEFAULT_PORT_ALIAS = "DEFAULT";

    private final String bindingName;
    private final String portTypeName;
    private final String transportType;
    private final String portAlias;
    private final String[] operationNames;

    public WSBinder(String bindingName, String portTypeName, String transportType, String portAlias,
            String[] operationNames) {
        this.bindingName = bindingName;
        this.portTypeName = portTypeName;
        this.transportType = transportType;
        this.portAlias = portAlias;
        // Null operation names become an empty array, so getOperationNames never returns null.
        this.operationNames = operationNames == null ? new String[0] : operationNames;
    }

    /** Reads a binder from its node data (a record of the descriptor's "binders" array). */
    public static WSBinder create(IData data) {
        Values v = Values.use(data);
        // Each field is read from the record by key, and a missing key gives null. operationNames
        // must hold a String array, or the cast throws ClassCastException.
        return new WSBinder(v.getString("bindingName"), v.getString("portTypeName"), v.getString("transportType"),
                v.getString("portAlias"), (String[]) v.get("operationNames"));
    }


    public String getBindingName() {
        return bindingName;
    }

    public String getPortTypeName() {
        return portTypeName;
    }

    public String getTransportType() {
        return transportType;
    }

    public String[] getOperationNames() {
        // Cloned, so a caller editing the result leaves this binder's names unchanged.
        return operationNames.clone();
    }

    /** The binder's port alias, or the default alias when the binder names none. */
    public String getPortAliasOrDefault(NSWSDescriptor wsd) {
        // Both null and "" fall back to the default: a portAlias of "" yields "DEFAULT", while
        // "p1" is returned as is.
        return portAlias == null || portAlias.isEmpty() ? DEFAULT_PORT_ALIAS : portAlias;
    }
}
