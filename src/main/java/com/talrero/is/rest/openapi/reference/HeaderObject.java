/*
 * Pairs a response's header map, keyed by header name, with the shared tokenizer; ResponseObject
 * builds it when the next segment is headers.
 */
package com.talrero.is.rest.openapi.reference;

import io.swagger.v3.oas.models.headers.Header;

import java.util.Map;
import java.util.StringTokenizer;

public class HeaderObject extends ReferenceObject {
    Map<String, Header> headers;
    public HeaderObject(Map<String, Header> headers, StringTokenizer st) {
        super(st);
        this.headers = headers;
    }

    @Override
    public Object get() {
        return null;
    }
}
