/*
 * Holds name-to-name field maps: one for the request and one per response code.
 */
package com.talrero.is.rest.openapi;

import java.util.HashMap;
import java.util.Map;

public class ServiceFields {

    private Map<String, String> requestFields = new HashMap<>();
    private Map<String, Map<String, String>> responseFields = new HashMap<>();

    public Map<String, String> getRequestFields() {
        return requestFields;
    }

    public Map<String, String> getResponseFields(final String code) {
        // The first call for a code stores a new empty map, so entries put into the returned map
        // stay attached to that code.
        return responseFields.computeIfAbsent(code, s -> new HashMap<>());
    }


}
