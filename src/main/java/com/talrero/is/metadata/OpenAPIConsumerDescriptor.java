/*
 * Produces OpenAPI descriptor text for a consumer descriptor node held in the current server
 * namespace. The constructor stores the node name and connection. getDescriptorString looks the
 * name up, casts the node to NSConsumerDescriptor and hands it to OpenAPIDescriptorGenerator.
 * Every failure is logged with the node name and rethrown unchanged.
 */
package com.talrero.is.metadata;

import com.talrero.is.metadata.api.APIConnection;
import com.talrero.is.metadata.api.exception.InvalidNamespaceException;
import com.talrero.is.metadata.resources.APMessageBundle;
import com.talrero.is.metadata.util.APLog;
import com.talrero.is.rest.openapi.OpenAPIDescriptorGenerator;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.openapi.NSConsumerDescriptor;

import java.util.Optional;

public class OpenAPIConsumerDescriptor implements IDescriptor {
    NSName name = null;
    APIConnection connection = null;
    public OpenAPIConsumerDescriptor(NSName name, APIConnection connection) {
        this.name = name;
        this.connection = connection;
    }
    @Override
    public String getDescriptorType() {
        // A fixed type code that does not depend on the node.
        return "RAD_OPENAPI_PRODUCER";
    }

    @Override
    public String getDescriptorString() throws Exception {
        try {
            if(name == null)
                throw new ServiceException(IDescriptor.DESCRIPTOR_NAME_MISSING);
            NSNode node = Namespace.current().getNode(name);
            // A missing node raises InvalidNamespaceException carrying the connection and the full
            // name; orElseThrow serves only as this check, and its result is not used.
            Optional.ofNullable(node).orElseThrow(() -> new InvalidNamespaceException(connection, "API_GATEWAY", name.getFullName()));

            NSConsumerDescriptor rsdNode = (NSConsumerDescriptor) Namespace.current().getNode(name);
            OpenAPIDescriptorGenerator generator = new OpenAPIDescriptorGenerator(rsdNode);
            return generator.getRESTDescriptor();
        }
        catch (Exception e) {
            APLog.error(APMessageBundle.API_GATEWAY_INTERNAL_ERROR, (name != null ? name.getFullName() : "NULL"), e.getMessage());
            throw e;
        }
    }
}
