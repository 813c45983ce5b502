/*
 * Pairs an operation's callback map, keyed by callback name, with the shared tokenizer;
 * OperationObject builds it when the segment after an HTTP method is callbacks.
 */
package com.talrero.is.rest.openapi.reference;

import io.swagger.v3.oas.models.Components;

import java.util.StringTokenizer;

public class ComponentObject extends ReferenceObject {
    Components components;

    public ComponentObject(Components components, StringTokenizer st) {
        super(st);
        this.components = components;
    }

    @Override
    public Object get() {
        // One token picks the section of Components: schemas, requestBodies or responses. The
        // chosen map and the same tokenizer go to SchemaObject, RequestBodiesObject or
        // ResponseObject, which read the rest of the path.
        String token = this.st.nextToken();
        if(ReferenceResolver.SCHEMAS.equals(token)) {
            SchemaObject schemaObject = new SchemaObject(components.getSchemas(), this.st);
            return schemaObject.get();
        } else if(ReferenceResolver.REQUEST_BODIES.equals(token)) {
            RequestBodiesObject requestBodiesObject = new RequestBodiesObject(components.getRequestBodies(), this.st);
            return requestBodiesObject.get();
        } else if(ReferenceResolver.RESPONSES.equals(token)) {
            ResponseObject responseObject = new ResponseObject(components.getResponses(), this.st);
            return responseObject.get();
        }
        // Any other section name, such as parameters, headers or securitySchemes, resolves to
        // null.
        return null;
    }
}
