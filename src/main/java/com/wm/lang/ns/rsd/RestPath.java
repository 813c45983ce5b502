/*
 * Collects, in the order they were added, the resources that serve one path.
 */
package com.wm.lang.ns.rsd;

import java.util.ArrayList;
import java.util.List;

/**
 * A path of a REST descriptor and the resources serving it.
 */
public class RestPath {

    /**
     * Stays null until the first add or set, so getRestResources can return null, and
     * getRestResource then returns null too.
     */
    private List<RESTResource> restResources;

    public void addRestResource(RESTResource resource) {
        if (restResources == null) {
            restResources = new ArrayList<>();
        }
        // After setRestResources, adds go into the caller's own list, which must then be
        // modifiable.
        restResources.add(resource);
    }

    /** The first resource of the path, or null. */
    public RESTResource getRestResource() {
        return restResources == null || restResources.isEmpty() ? null : restResources.get(0);
    }

    public List<RESTResource> getRestResources() {
        return restResources;
    }

    public void setRestResources(List<RESTResource> restResources) {
        this.restResources = restResources;
    }
}
