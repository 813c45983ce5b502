/*
 * Looks up a name in the components requestBodies map and returns that request body, or null when
 * the name is absent.
 */
package com.talrero.is.rest.openapi.reference;

import io.swagger.v3.oas.models.parameters.RequestBody;

import java.util.Map;
import java.util.StringTokenizer;

public class RequestBodiesObject extends ReferenceObject {
    Map<String, RequestBody> requestBodies;
    public RequestBodiesObject(Map<String, RequestBody> requestBodies, StringTokenizer st) {
        super(st);
        this.requestBodies = requestBodies;
    }
    @Override
    public Object get() {
        String token = this.st.nextToken();
        if(this.requestBodies.containsKey(token)) {
            RequestBody requestBody = this.requestBodies.get(token);
            // One token after the body name is read and dropped, so the body is returned whether
            // or not the path continues.
            if(this.st.hasMoreTokens()) {
                this.st.nextToken();
            }
            return requestBody;
        }
        return null;
    }
}
