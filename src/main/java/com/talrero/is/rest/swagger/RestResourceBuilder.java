/*
 * Creates a REST resource node for each resource a subclass reports, putting that resource's
 * operations into a RESTResource and saving it with wm.server.ns:putNode. Subclasses supply the
 * operations and the node name of each resource. Each node's name is recorded in restData, and
 * rollback uses that record to delete the nodes.
 */
package com.talrero.is.rest.swagger;

import com.talrero.is.rest.RestData;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRESTResource;
import com.wm.lang.ns.rest.RESTResource;
import com.wm.lang.ns.rest.ResourceOperation;
import com.wm.util.JournalLogger;

import java.util.List;
import java.util.Map;

/**
 * Builds the REST resource nodes of a descriptor: one per resource, in the resources folder of the
 * asset folder, each holding the operations (URL template, method, service) of that resource.
 */
public abstract class RestResourceBuilder extends GenericBuilder {

	public static final String RESOURCES = "resources";

	public RestResourceBuilder(RestData restData, GenericBuilder nestedBuilder) {
		super(restData, nestedBuilder);
	}

	/** The operations of each resource, by resource name. */
	protected abstract Map<String, List<ResourceOperation>> getOperations();

	/** The node name of each resource, by resource name. */
	protected abstract Map<String, String> mapResourceToInterface();

	@Override
	protected void buildSelf() throws SwaggerBuilderException {
		String folder = assetFolder + "." + RESOURCES;
		// The resources folder is made up front, even when there are no operations.
		createFolder(folder);
		Map<String, String> interfaces = mapResourceToInterface();
		for (Map.Entry<String, List<ResourceOperation>> entry : getOperations().entrySet()) {
			String nodeName = interfaces.get(entry.getKey());
			if (nodeName == null) {
				// A resource without a mapped node name falls back to its own name made legal; for
				// example, /pets becomes _pets.
				nodeName = replaceIllegalNodeChar(entry.getKey(), "_");
			}
			NSName name = NSName.create(folder, nodeName);
			NSRESTResource node = new NSRESTResource(restData.getNamespace(), restData.getPkg(), name);
			RESTResource resource = new RESTResource();
			resource.setOperations(entry.getValue());
			node.setResource(resource);
			IData data = node.getAsData();
			IDataUtil.put(data.getCursor(), "node_nsName", name.getFullName());
			IDataUtil.put(data.getCursor(), "node_pkg", restData.getPkg().getName());
			invoke("wm.server.ns:putNode", data);
			// Recorded by resource name so that rollback can find the node.
			restData.setRestResource(entry.getKey(), name);
			JournalLogger.logDebug(6, 166, name);
		}
	}

	@Override
	protected void rollbackSelf() throws SwaggerBuilderException {
		// Only the recorded resource nodes that still exist are deleted, not the resources folder;
		// the record is cleared afterwards.
		for (NSName name : restData.getRestResources().values()) {
			if (restData.getNamespace().nodeExists(name)) {
				deleteNode(restData.getPkg().getName(), name);
			}
		}
		restData.getRestResources().clear();
	}
}
