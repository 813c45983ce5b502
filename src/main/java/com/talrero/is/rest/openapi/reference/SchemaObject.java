/*
 * Resolves a named schema from the components schemas map. It returns the schema when the path
 * ends there, or passes its properties map to PropertiesObject when the next token is properties.
 * For #/components/schemas/Pet/properties/name, this step reads Pet and properties, and
 * PropertiesObject reads name.
 */
package com.talrero.is.rest.openapi.reference;

import io.swagger.v3.oas.models.media.Schema;

import java.util.Map;
import java.util.StringTokenizer;

public class SchemaObject extends ReferenceObject {
    Map<String, Schema> schemas;

    public SchemaObject(Map<String, Schema> schemas, StringTokenizer st) {
        super(st);
        this.schemas = schemas;
    }

    @Override
    public Object get() {
        String token = this.st.nextToken();
        if(this.schemas.containsKey(token)) {
            Schema schema =  this.schemas.get(token);

            if(!this.st.hasMoreTokens()) {
                return schema;
            }
            String nextToken = this.st.nextToken();
            if(ReferenceResolver.PROPERTIES.equals(nextToken)) {
                PropertiesObject propertiesObject = new PropertiesObject(schema.getProperties(), this.st);
                return propertiesObject.get();
            }
        }
        return null;
    }
}
