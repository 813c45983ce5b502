/*
 * Base for each reference-path step, holding the tokenizer that all steps share and advance.
 */
package com.talrero.is.rest.openapi.reference;

import java.util.StringTokenizer;

public abstract class ReferenceObject {

    StringTokenizer st;
    protected ReferenceObject(StringTokenizer st) {
        this.st = st;
    }
    public abstract Object get();
}
