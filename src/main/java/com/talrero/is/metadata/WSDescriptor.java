/*
 * Returns validated WSDL text for a web service descriptor node from the current server namespace.
 * A null name, or a name with no node, is rejected. The node is then cast to NSWSDescriptor, set
 * again from its own IData form and asked for its WSDL. Any error is logged with the node name and
 * rethrown.
 */
package com.talrero.is.metadata;

import com.talrero.is.metadata.api.APIConnection;
import com.talrero.is.metadata.api.exception.InvalidNamespaceException;
import com.talrero.is.metadata.resources.APMessageBundle;
import com.talrero.is.metadata.util.APLog;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSWSDescriptor;

import java.util.Optional;

public class WSDescriptor implements IDescriptor {
    NSName name = null;
    APIConnection connection = null;
    public WSDescriptor(NSName name, APIConnection connection) {
        this.name = name;
        this.connection = connection;
    }
    @Override
    public String getDescriptorType() {
        return "WSD";
    }

    @Override
    public String getDescriptorString() throws Exception {
        try {
            // A ServiceException is thrown for a null name before the namespace lookup.
            Optional.ofNullable(name).orElseThrow(() -> new ServiceException(IDescriptor.DESCRIPTOR_NAME_MISSING));
            NSNode node = Namespace.current().getNode(name);
            Optional.ofNullable(node).orElseThrow(() -> new InvalidNamespaceException(connection, "API_GATEWAY", name.getFullName()));

            NSWSDescriptor wsdNode = (NSWSDescriptor) Namespace.current().getNode(name);
            IData wsdData = wsdNode.getAsData();
            // The node is set from the data it just exported before validateAndReturnWSDL runs.
            wsdNode.setFromData(wsdData);
            return wsdNode.validateAndReturnWSDL();
        }
        catch (Exception e) {
            APLog.error(APMessageBundle.API_GATEWAY_INTERNAL_ERROR, (name != null ? name.getFullName() : "NULL"), e.getMessage());
            throw e;
        }
    }
}
