/*
 * Pairs an operation's parameter list with the shared tokenizer; OperationObject builds it when
 * the segment after an HTTP method is parameters.
 */
package com.talrero.is.rest.openapi.reference;

import io.swagger.v3.oas.models.parameters.Parameter;

import java.util.List;
import java.util.StringTokenizer;

public class ParameterObject extends ReferenceObject {
    List<Parameter> parameters;
    public ParameterObject(List<Parameter> parameters, StringTokenizer st) {
        super(st);
        this.parameters = parameters;
    }
    @Override
    public Object get() {
        return null;
    }
}
