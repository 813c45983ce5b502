/*
 * Looks up an entry of an operation's request body content by the next token and returns that
 * media type when the path ends there. A name that is not in the content map gives null.
 */
package com.talrero.is.rest.openapi.reference;

import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.parameters.RequestBody;

import java.util.StringTokenizer;

public class RequestBodyObject extends ReferenceObject {

    RequestBody requestBody;
    public RequestBodyObject(RequestBody requestBody, StringTokenizer st) {
        super(st);
        this.requestBody = requestBody;
    }

    @Override
    public Object get() {
        String token = st.nextToken();
        Content content = requestBody.getContent();
        if(content.containsKey(token)) {
            MediaType mediaType = content.get(token);
            if(!this.st.hasMoreTokens()) {
                return mediaType;
            }

            String nextToken = this.st.nextToken();
            if(ReferenceResolver.SCHEMAS.equals(nextToken)) {
                // TODO
            }
        }
        return null;
    }
}
