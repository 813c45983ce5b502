package com.talrero.is.rest.openapi.reference;

import io.swagger.v3.oas.models.callbacks.Callback;

import java.util.Map;
import java.util.StringTokenizer;

/**
 * Resolves a callbacks step of a reference path; get() always returns null, so such a reference
 * never resolves.
 */
public class CallbackObject extends ReferenceObject {
    Map<String, Callback> callbacks;
    public CallbackObject(Map<String, Callback> callbacks, StringTokenizer st) {
        super(st);
        this.callbacks = callbacks;
    }
    @Override
    public Object get() {
        return null;
    }
}
