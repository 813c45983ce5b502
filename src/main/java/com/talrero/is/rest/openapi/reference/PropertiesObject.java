/*
 * Walks nested schema properties. It looks up one property by name and returns its schema if the
 * path ends there, or recurses into that schema's properties when the next token is properties.
 * Any other token or unknown name gives null.
 */
package com.talrero.is.rest.openapi.reference;

import io.swagger.v3.oas.models.media.Schema;

import java.util.Map;
import java.util.StringTokenizer;

public class PropertiesObject extends ReferenceObject {
    Map<String, Schema> properties;
    public PropertiesObject(Map<String, Schema> properties, StringTokenizer st) {
        super(st);
        this.properties = properties;
    }

    @Override
    public Object get() {
        String token = this.st.nextToken();
        if(this.properties.containsKey(token)) {
            Schema schema =  this.properties.get(token);
            if(!this.st.hasMoreTokens()) {
                return schema;
            }
            String nextToken = this.st.nextToken();
            // Each level reads a name and then a properties token from the shared tokenizer.
            if(ReferenceResolver.PROPERTIES.equals(nextToken)) {
                PropertiesObject propertiesObject = new PropertiesObject(schema.getProperties(), this.st);
                return propertiesObject.get();
            }
        }
        return null;
    }
}
