/*
 * Reads REST descriptors' own dependency lists and passes renames to the descriptor. It also edits
 * a V2 descriptor's per-path resource copies directly. When a resource node's operations change,
 * the copies with the same name get the new service names. When a node is removed, the copies and
 * generated-name entries pointing at it are dropped.
 */
package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTConsumerDescriptor;
import com.wm.lang.ns.NSRESTDescriptor;
import com.wm.lang.ns.NSRESTV2Descriptor;
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.rest.RESTResource;
import com.wm.lang.ns.rest.ResourceOperation;
import com.wm.lang.ns.rsd.RESTOperation;
import com.wm.net.HTTPMethod;
import com.wm.lang.ns.rsd.RestPath;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The nodes REST and OpenAPI descriptors refer to, and keeping a descriptor's
 * copies of its resources in step with the resource nodes.
 */
public class RESTDescriptorRef {

	static NSReference[] getReferencedElements(NSNode desc) {
		// Null becomes REFERENCE_NONE so callers always get an array.
		NSReference[] refs = desc.getDependencies();
		return refs == null ? NSReference.REFERENCE_NONE : refs;
	}

	static NSReference[] getReferencedElementsForConsumer(NSRESTConsumerDescriptor desc) {
		return getReferencedElements(desc);
	}

	static boolean changeReferences(NSRESTDescriptor desc, NSName oldName, NSName newName) {
		return desc.nodeChanged(oldName, newName);
	}

	/** Points the operations of the descriptor's copy of the resource at the services the resource node now names. */
	static void changeReferencesForRecord(NSRESTV2Descriptor rsd, RESTResource resource) {
		// Nothing to do when the descriptor has no paths, or when the resource is null or has no
		// operations.
		if (rsd.getRestPaths() == null || resource == null || resource.getOperations() == null)
			return;
		for (RestPath path : rsd.getRestPaths().values()) {
			List<com.wm.lang.ns.rsd.RESTResource> list = path.getRestResources();
			for (int i = 0; list != null && i < list.size(); i++) {
				com.wm.lang.ns.rsd.RESTResource copy = list.get(i);
				// Only copies whose name equals the resource node's name are touched; a copy with
				// a null name is skipped.
				if (copy.getNsName() == null || !copy.getNsName().equals(resource.getNsName()))
					continue;
				// Each HTTP method of each operation selects the copy's operation by the enum
				// constant's name, such as GET. Methods the copy lacks are ignored. If two
				// operations list the same method, the later one wins.
				for (ResourceOperation op : resource.getOperations()) {
					for (HTTPMethod m : op.getHttpMethods()) {
						RESTOperation target = copy.getOperation(m.name());
						if (target != null)
							target.setNsName(op.getServiceName());
					}
				}
			}
		}
	}

	/** Drops what the descriptor holds of the node: its resources and generated names. */
	static void deleteReference(NSRESTDescriptor rsd, Object node) {
		// Anything that is not a named node leaves the descriptor unchanged.
		if (!(node instanceof NSNode) || ((NSNode) node).getNSName() == null)
			return;
		NSName name = ((NSNode) node).getNSName();
		if (rsd instanceof NSRESTV2Descriptor && ((NSRESTV2Descriptor) rsd).getRestPaths() != null) {
			for (RestPath path : ((NSRESTV2Descriptor) rsd).getRestPaths().values()) {
				List<com.wm.lang.ns.rsd.RESTResource> list = path.getRestResources();
				// removeIf changes the descriptor's own lists in place.
				if (list != null)
					list.removeIf(r -> name.getFullName().equals(r.getNsName()));
			}
		}
		// The three generated-name maps are scanned the same way. An entry is dropped when its
		// value equals the node's name, whatever its key, and the iterator makes removal during
		// the scan allowed.
		for (Map<String, NSName> m : new Map[] { rsd.getGeneratedResources(), rsd.getGeneratedServices(), rsd.getGeneratedDoctypes() }) {
			if (m == null)
				continue;
			for (Iterator<Map.Entry<String, NSName>> it = m.entrySet().iterator(); it.hasNext();)
				if (name.equals(it.next().getValue()))
					it.remove();
		}
	}
}
