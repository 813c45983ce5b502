/*
 * Pairs a response's link map, keyed by link name, with the shared tokenizer; ResponseObject
 * builds it when the next segment is links.
 */
package com.talrero.is.rest.openapi.reference;

import io.swagger.v3.oas.models.links.Link;

import java.util.Map;
import java.util.StringTokenizer;

public class LinkObject extends ReferenceObject {
    Map<String, Link> links;
    public LinkObject(Map<String, Link> links, StringTokenizer st) {
        super(st);
        this.links = links;
    }
    @Override
    public Object get() {
        return null;
    }
}
