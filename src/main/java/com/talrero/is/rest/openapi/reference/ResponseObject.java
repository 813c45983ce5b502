/*
 * Resolves a response by its key in a responses map, which both components and operations supply.
 * It returns the response when the path ends there. When the next token is headers or links, it
 * passes the response's header or link map to HeaderObject or LinkObject.
 */
package com.talrero.is.rest.openapi.reference;

import io.swagger.v3.oas.models.responses.ApiResponse;

import java.util.Map;
import java.util.StringTokenizer;

public class ResponseObject extends ReferenceObject {
    Map<String, ApiResponse> responses;
    public ResponseObject(Map<String, ApiResponse> responses, StringTokenizer st) {
        super(st);
        this.responses = responses;
    }

    @Override
    public Object get() {
        String token = this.st.nextToken();
        if(this.responses.containsKey(token)) {
            ApiResponse apiResponse = this.responses.get(token);
            if(!this.st.hasMoreTokens()) {
                return apiResponse;
            }
            String nextToken = this.st.nextToken();
            if(ReferenceResolver.HEADERS.equals(nextToken)) {
                HeaderObject headerObject = new HeaderObject(apiResponse.getHeaders(), this.st);
                return headerObject.get();
            } else if(ReferenceResolver.LINKS.equals(nextToken)) {
                LinkObject linkObject = new LinkObject(apiResponse.getLinks(), this.st);
                return linkObject.get();
            }
        }
        // Unknown response keys and any other section after a response give null.
        return null;
    }
}
