/*
 * Ties one URL template and one service name to the set of HTTP methods it answers, and turns the
 * template into a regular expression for matching request paths. The method set keeps insertion
 * order and drops duplicates; of the two constructors, only the public one adds to it.
 */
package com.wm.lang.ns.rest;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import com.wm.lang.ns.openapi.TemplateTree;
import com.wm.net.HTTPMethod;

/**
 * An operation of a REST resource: a URL template ("/pets/{id}"), the HTTP methods it takes and
 * the service that serves them.
 */
public class ResourceOperation {

    private String urlTemplate;
    private String serviceName;
    private Set<HTTPMethod> httpMethods = new LinkedHashSet<>();

    /**
     * Package-private. Leaves the template and service null and the method set empty.
     */
    ResourceOperation() {
    }

    public ResourceOperation(String urlTemplate, String serviceName, String method) {
        this.urlTemplate = urlTemplate;
        this.serviceName = serviceName;
        // A null method leaves the set empty. Otherwise the name is upper-cased before lookup, so
        // "get" and "GET" give the same method.
        if (method != null) {
            httpMethods.add(HTTPMethod.valueOf(method.toUpperCase()));
        }
    }

    public String getUrlTemplate() {
        return urlTemplate;
    }

    public String getServiceName() {
        return serviceName;
    }

    public Set<HTTPMethod> getHttpMethods() {
        return httpMethods;
    }

    /** The URL template as a pattern; each "{name}" part matches one path segment. */
    public Pattern getPattern() {
        // Compiles a new Pattern on every call; nothing is cached.
        return Pattern.compile(TemplateTree.getRegularizedTemplate(urlTemplate));
    }
}
