/*
 * Wraps a RESTResource model as a namespace node of type restResource, reading and writing the
 * model under the "resource" key of the node data. Each operation of the model may name a service.
 * Those service names, without duplicates, become the node's dependencies.
 */
package com.wm.lang.ns;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.wm.lang.ns.rest.RESTResource;
import com.wm.lang.ns.rest.ResourceOperation;
import com.wm.util.Values;

/**
 * A REST resource node: the URL templates and HTTP methods of one resource of a REST descriptor
 * and the services that serve them.
 */
public class NSRESTResource extends NSNode {

    public static final NSType TYPE = NSType.create("restResource");

    private RESTResource resource;

    public NSRESTResource(Namespace ns, NSPackage pkg, NSName name) {
        super(ns, pkg, name, TYPE);
    }

    public RESTResource getResource() {
        // Each call stamps the node's current full name into the model, so the model's name
        // follows a renamed node. With no node name set, the model keeps whatever name it held.
        if (resource != null && getNSName() != null) {
            resource.setNsName(getNSName().getFullName());
        }
        return resource;
    }

    public void setResource(RESTResource resource) {
        this.resource = resource;
    }

    /** The names of the services of the operations. */
    public Set<NSName> getRESTResourceServices(List<ResourceOperation> operations) {
        // The LinkedHashSet keeps first-seen order and drops duplicates, so two operations served
        // by the same service give one entry; operations without a service name are skipped.
        Set<NSName> names = new LinkedHashSet<>();
        if (operations != null) {
            for (ResourceOperation op : operations) {
                if (op.getServiceName() != null) {
                    names.add(NSName.create(op.getServiceName()));
                }
            }
        }
        return names;
    }

    @Override
    public NSReference[] getDependencies() {
        // Reads the field directly, so no name stamping happens here; a null resource gives an
        // empty set.
        Set<NSName> svcs = getRESTResourceServices(resource == null ? null : resource.getOperations());
        NSReference[] refs = new NSReference[svcs.size()];
        int i = 0;
        for (NSName n : svcs) {
            refs[i++] = new NSReference(n, null);
        }
        // Returns the shared empty array when no operation names a service.
        return refs.length == 0 ? NSReference.REFERENCE_NONE : refs;
    }

    @Override
    protected Values toData() {
        Values v = super.toData();
        putModel(v, "resource", resource);
        return v;
    }

    @Override
    protected void fromData(Values v) {
        super.fromData(v);
        resource = BeanData.read(RESTResource.class, v.get("resource"));
    }
}
