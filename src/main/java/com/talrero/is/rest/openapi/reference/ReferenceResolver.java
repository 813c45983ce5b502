/*
 * Turns a local reference such as #/components/schemas/Pet into the matching object of a parsed
 * OpenAPI model. It drops the first character, splits the rest on slashes and sends one tokenizer
 * down a chain of ReferenceObject steps, starting at components or paths.
 */
package com.talrero.is.rest.openapi.reference;

import com.wm.util.Strings;

import io.swagger.v3.oas.models.OpenAPI;

import java.util.StringTokenizer;

public class ReferenceResolver {

    public static final String COMPONENT = "components";
    public static final String SCHEMAS = "schemas";
    public static final String RESPONSES = "responses";
    public static final String PARAMETERS = "parameters";
    public static final String REQUEST_BODIES = "requestBodies";
    public static final String HEADERS = "headers";
    public static final String LINKS = "links";
    public static final String SECURITY_SCHEMES = "securitySchemes";
    public static final String CALLBACKS = "callbacks";
    public static final String PROPERTIES = "properties";
    public static final String PATHS = "paths";


    public static Object resolve(OpenAPI openAPI, String ref) {
        if(Strings.isEmpty(ref)) {
            return null;
        }

        // StringTokenizer skips empty segments, so /components/schemas/Pet yields components,
        // schemas and Pet.
        ref = ref.substring(1); // Removing # from the references.
        StringTokenizer st = new StringTokenizer(ref, "/");
        ReferenceObject refObj = getReferenceObject(openAPI, st);
        if(refObj != null) {
            return refObj.get();
        }
        return null;
    }

    private static ReferenceObject getReferenceObject(OpenAPI openAPI, StringTokenizer st) {
        String token = st.nextToken();
        if(COMPONENT.equals(token)) {
            return new ComponentObject(openAPI.getComponents(), st);
        } else if(PATHS.equals(token)) {
            return new PathObject(openAPI.getPaths(), st);
        }
        // A first segment other than components or paths resolves to null.
        return null;
    }
}
