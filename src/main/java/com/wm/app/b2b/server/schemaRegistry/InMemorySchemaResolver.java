/*
 * Resolves a schema id to a parsed Avro schema, using documents already loaded in the server
 * namespace. The id index maps the id to a document name, and the namespace supplies the node. The
 * node must be an Avro document type bound to a schema registry before its schema is returned. Bad
 * input or a mismatch raises IllegalArgumentException or InvalidDatatypeException, while a node of
 * the wrong kind or a failed schema build raises a RuntimeException.
 */
package com.wm.app.b2b.server.schemaRegistry;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSIdIndex;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.SchemaRegistryDescription;
import com.wm.util.coder.InvalidDatatypeException;
import com.wm.util.coder.SchemaResolver;

import java.io.IOException;

import org.apache.avro.Schema;

/**
 * Schema resolver that looks up schemas by searching IS namespace objects for a match.
 */
public class InMemorySchemaResolver implements SchemaResolver {
    
    public Schema lookupSchema( String schemaId, String subject ) throws IOException, InvalidDatatypeException {
        if( schemaId == null || schemaId.isBlank() ) {
            throw new IllegalArgumentException("Missing required input: schemaID");
        }
        NSIdIndex indexer = NSIdIndex.current();
        NSName docTypeNSName = indexer.getNameById(schemaId);
        if( docTypeNSName == null ) {
            throw new InvalidDatatypeException("No document type found for schema ID " + schemaId);
        }
        Namespace ns = Namespace.current();
        NSNode node = ns.getNode(docTypeNSName);
        if( !(node instanceof NSRecord) ) {
            throw new RuntimeException("'" + docTypeNSName.getFullName() + "' does not correspond to a valid document type.");
        }
        NSRecord docType = (NSRecord) node;
        if( !docType.isAvro() ) {
            throw new RuntimeException("'" + docTypeNSName.getFullName() + "' is not linked to an Avro schema.");
        }
        if( !docType.isUsingSchemaRegistry() ) {
            throw new RuntimeException("'" + docTypeNSName.getFullName() + "' is not linked to a schema registry.");
        }
        SchemaRegistryDescription srDesc = docType.getSchemaRegistryDescription();
        // A null subject skips this check; a non-null subject must equal the document's registered
        // subject exactly.
        if( subject != null && !subject.equals(srDesc.getSubject()) ) {
            throw new InvalidDatatypeException("Mismatched schema found for schema ID " + schemaId + ". Located document " + docTypeNSName.getFullName() + ", but the subjects do not match: expected subject=" + subject + "; actual subject="+srDesc.getSubject());
        }
        // The index and the document's own description must agree on the id; if they differ, the
        // index no longer matches the document.
        if( !schemaId.equals(srDesc.getSchemaId()) ) {
            throw new RuntimeException("Internal Error. Mismatched schema found for schema ID " + schemaId + ". Located document " + docTypeNSName.getFullName() + ", but the document's schema ID is " + srDesc.getSchemaId() + ". The indexing is out of sync.");
        }
        try {
            return docType.getAvroSchemaDescription().getSchema();
        } catch( Exception e ) {
            throw new RuntimeException("Failed to initialize schema with schema ID " + schemaId + " from document " + docTypeNSName.getFullName(), e);
        }
    }
}
