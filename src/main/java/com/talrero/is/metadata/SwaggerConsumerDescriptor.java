/*
 * Returns the stored Swagger source text of a REST consumer descriptor node from the current
 * server namespace. After the name and node checks, the node is cast to NSRESTConsumerDescriptor.
 * When the node holds no source yet, the node's file path inside its package store is found and
 * loaded into the node before the text is read. Errors are logged with the node name and rethrown.
 */
package com.talrero.is.metadata;

import com.talrero.is.metadata.api.APIConnection;
import com.talrero.is.metadata.api.exception.InvalidNamespaceException;
import com.talrero.is.metadata.resources.APMessageBundle;
import com.talrero.is.metadata.util.APLog;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTConsumerDescriptor;

import java.util.Optional;

public class SwaggerConsumerDescriptor implements IDescriptor {

    NSName name = null;
    APIConnection connection = null;
    public SwaggerConsumerDescriptor(NSName name, APIConnection connection) {
        this.name = name;
        this.connection = connection;
    }
    @Override
    public String getDescriptorType() {
        return "RAD_CONSUMER";
    }

    @Override
    public String getDescriptorString() throws Exception {
        try {
            if(name == null)
                throw new ServiceException(IDescriptor.DESCRIPTOR_NAME_MISSING);
            NSNode node = Namespace.current().getNode(name);
            Optional.ofNullable(node).orElseThrow(() -> new InvalidNamespaceException(connection, "API_GATEWAY", name.getFullName()));

            NSRESTConsumerDescriptor rsdNode = (NSRESTConsumerDescriptor) Namespace.current().getNode(name);
            // Both the source object and its text are checked, so a source object without text
            // also triggers a load; once the node holds text, later calls skip the file read.
            if(rsdNode.getSwaggerSource() == null || rsdNode.getSwaggerSource().getSource() == null){
                // Swagger source not loaded yet: read it from the node's file in its package
                com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) Namespace.current().getPackage(rsdNode.getPackage().getName());
                String filePath = pkg.getStore().getNodePath(rsdNode.getNSName()).getPath();
                rsdNode.loadSwaggerSource(filePath);
            }
            return rsdNode.getSwaggerSource().getSource();
        }
        catch (Exception e) {
            APLog.error(APMessageBundle.API_GATEWAY_INTERNAL_ERROR, (name != null ? name.getFullName() : "NULL"), e.getMessage());
            throw e;
        }
    }
}
