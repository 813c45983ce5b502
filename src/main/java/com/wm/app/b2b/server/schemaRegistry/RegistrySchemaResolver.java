/*
 * Resolves a numeric schema id through the process-wide Avro schema cache, which loads the schema
 * from the registry on a miss.
 */
package com.wm.app.b2b.server.schemaRegistry;

import com.wm.util.coder.InvalidDatatypeException;
import com.wm.util.coder.SchemaResolver;

import java.io.IOException;

import org.apache.avro.Schema;

/**
 * Schema resolver that looks up schemas by id from an in-memory cache (attached to an external schema registry).
 */
public class RegistrySchemaResolver implements SchemaResolver {
    
    public Schema lookupSchema( String schemaId, String subject ) throws IOException, InvalidDatatypeException {
        int id;
        try {
            // A null or non-numeric id such as "abc" throws NumberFormatException, which is
            // reported as IllegalArgumentException.
            id = Integer.parseInt(schemaId);
        } catch( NumberFormatException e ) {
            throw new IllegalArgumentException("Failed to lookup schema: schemaId is not a valid integer");
        }
        AvroSchemaRegistryCache cache = AvroSchemaRegistryCache.current();
        try {
            return cache.getOrLoad(id, subject);
        } catch( IOException e ) {
            throw e;
        } catch( RuntimeException e ) {
            throw e;
        } catch( Exception e ) {
            throw new InvalidDatatypeException(e.toString());
        }
    }
}
