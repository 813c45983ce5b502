package com.wm.util.coder;

import java.io.IOException;

import org.apache.avro.Schema;

/**
 * Finds the Avro schema that framed data names by its schema id.
 */
public interface SchemaResolver {

    /**
     * @param schemaId the id carried in the data's frame
     * @param subject the subject the schema must belong to, or null for any
     */
    Schema lookupSchema(String schemaId, String subject) throws IOException, InvalidDatatypeException;
}
