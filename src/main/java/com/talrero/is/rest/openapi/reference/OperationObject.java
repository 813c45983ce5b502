/*
 * Continues a paths reference once an HTTP method has picked an operation. It reads one token and
 * passes the operation's responses map, parameter list, request body or callbacks map, with the
 * same tokenizer, to the matching step.
 */
package com.talrero.is.rest.openapi.reference;

import io.swagger.v3.oas.models.Operation;

import java.util.StringTokenizer;

public class OperationObject extends ReferenceObject {
    Operation operation;

    public OperationObject(Operation opr, StringTokenizer st) {
        super(st);
        this.operation = opr;
    }
    @Override
    public Object get() {
        // An unmatched token skips every branch and falls through to null.
        String token = this.st.nextToken();
        if(ReferenceResolver.RESPONSES.equals(token)) {
            ResponseObject responseObject = new ResponseObject(this.operation.getResponses(), this.st);
            return responseObject.get();
        } else if(ReferenceResolver.PARAMETERS.equals(token)) {
            ParameterObject parameterObject = new ParameterObject(this.operation.getParameters(), this.st);
            return parameterObject.get();
        } else if(ReferenceResolver.REQUEST_BODIES.equals(token)) {
            // Under an operation, requestBodies leads to a single request body rather than a map,
            // so RequestBodyObject reads the next token as a media type.
            RequestBodyObject requestBodyObject = new RequestBodyObject(this.operation.getRequestBody(), this.st);
            return requestBodyObject.get();
        } else if(ReferenceResolver.CALLBACKS.equals(token)) {
            CallbackObject callbackObject = new CallbackObject(this.operation.getCallbacks(), this.st);
            return callbackObject.get();
        }
        return null;
    }
}
