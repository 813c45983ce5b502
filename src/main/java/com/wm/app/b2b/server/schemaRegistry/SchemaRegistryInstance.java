/*
 * Pairs a schema text with its registry descriptor and builds one in several ways. Sources are a
 * namespace record, given values, a registry JSON response, or a fetch through
 * SchemaRegistryClient by subject and version or by id. The fetch paths open a fresh client per
 * call and turn the returned JSON into an instance with fromWrapper. They rewrap failures with the
 * subject, version or id in the message, and log them before rethrowing. Instances are then
 * compared: version numbers are ranked, and when versions are equal both texts are parsed, as Avro
 * or JSON, to decide whether the content matches.
 */
package com.wm.app.b2b.server.schemaRegistry;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.SchemaRegistryDescription;

import java.io.IOException;
import java.util.Objects;

import org.apache.avro.Schema;

public class SchemaRegistryInstance {

    /**
     * May be null for non-Avro types, for example when a registry response has no "schema" key.
     */
    private final String schema;  // The schema text
    private final SchemaRegistryDescription registryDescription; // descriptor from schema registry

    /**
     * Outcome of compareVersions. Its messages treat the receiver as the local schema and the
     * argument as the registry schema.
     */
    public enum ComparisonStatus {
        SUCCESS,
        WARNING_NEWER,
        ERROR_OLDER,
        ERROR_MISMATCH
    }

    /**
     * A non-static inner class, so each result keeps a reference to the instance that created it.
     */
    public class SchemaComparisonResult {
        private final ComparisonStatus status;
        private final String message;

        public SchemaComparisonResult(ComparisonStatus status, String message) {
            this.status = status;
            this.message = message;
        }

        public ComparisonStatus getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * A null descriptor fails, and a null schema fails only when the type is AVRO; both fail with
     * NullPointerException. Blank text is not checked here.
     */
    private SchemaRegistryInstance(String schema,
                                   SchemaRegistryDescription registryDescription) {
        // Basic validation
        Objects.requireNonNull(registryDescription, "registryDescription must not be null or blank");
        if (registryDescription.getSchemaType()== SchemaRegistryDescription.SchemaType.AVRO) {
            Objects.requireNonNull(schema, "Avro schema must not be null or blank");
        }
        
        this.schema = schema;
        this.registryDescription = registryDescription;
    }

    /**
     * Creates a SchemaRegistryInstance from a namespace record.
     *
     * @param ifcName The interface name.
     * @param recordName The record name.
     * @return SchemaRegistryInstance The registry instance.
     */
    public static SchemaRegistryInstance fromNamespace(String ifcName, String recordName) {
        // A null name from NSName.create is reported as an invalid node name.
        NSName nodeName = NSName.create(ifcName, recordName);
        if (nodeName == null) {
            throw new IllegalArgumentException("Invalid node name: " + ifcName + ":" + recordName);
        }

        NSNode node = Namespace.current().getNode(nodeName);
        // A missing node or a node that is not an NSRecord fails with the same
        // IllegalArgumentException.
        if(!(node instanceof NSRecord thisRecord)) {
            throw new IllegalArgumentException("Invalid record name: " + ifcName + ":" + recordName);
        }

        SchemaRegistryDescription registryDescription = thisRecord.getSchemaRegistryDescription();
        if (registryDescription == null) {
            throw new IllegalArgumentException("There is no schema registry associated with this record: " + ifcName + ":" + recordName);   
        }

        // The record's Avro text is passed together with the descriptor. For an AVRO descriptor, a
        // null text fails in the constructor.
        return fromConfig(thisRecord.getAvroSchema(), registryDescription);
    }

    /**
     * Creates a SchemaRegistryInstance from a configuration.
     *
     * @param schema The schema string.
     * @param registryDescription The schema registry descriptor.
     * @return SchemaRegistryInstance The registry instance.
     */
    public static SchemaRegistryInstance fromConfig(String schema, SchemaRegistryDescription registryDescription) {
        // Does not parse the schema; any syntax error shows up later, in schemaStructurallyEquals.
        return new SchemaRegistryInstance(schema, registryDescription);
    }

    /**
     * Parses a JSON wrapper content containing schema data into a SchemaRegistryInstance.
     * @param jsonWrapper The wrapper content in JSON format.
     * @return The parsed SchemaRegistryInstance.
     * @throws Exception If there's an error in parsing the input content.
     */
    public static SchemaRegistryInstance fromWrapper(String jsonWrapper) throws Exception {
        // A null input fails with NullPointerException; text that is not JSON fails in readTree
        // with Jackson's exception.
        Objects.requireNonNull(jsonWrapper, "Failed to parse schema registry data: jsonWrapper must not be null or blank");
        ObjectMapper mapper = new ObjectMapper();
        JsonNode root = mapper.readTree(jsonWrapper);

        SchemaRegistryDescription desc = new SchemaRegistryDescription();
        // Every key is optional, and a missing key leaves that descriptor field unset. For
        // {"subject":"orders","version":3,"id":7}, the id is stored as the text "7". A version
        // that is not numeric reads as 0 through asInt.
        if (root.has("subject")) desc.setSubject(root.get("subject").asText());
        if (root.has("version")) desc.setVersion(root.get("version").asInt());
        if (root.has("id")) desc.setSchemaId(root.get("id").asText());
        if (root.has("schemaType")) {
            desc.setSchemaType(root.get("schemaType").asText());
        }

        String schema = null;
        // A textual schema is kept as-is, and an object is re-serialised as compact JSON. Arrays
        // and other node kinds are rejected. A missing key leaves null, which the constructor
        // rejects for AVRO.
        if (root.has("schema")) {
            JsonNode schemaNode = root.get("schema");
            if (schemaNode.isTextual()) {
                schema = schemaNode.asText();
            } else if (schemaNode.isObject()) {
                schema = mapper.writeValueAsString(schemaNode);
            } else {
                throw new IllegalArgumentException("Failed to parse schema registry data: Unsupported schema format in wrapper");
            }
        }

        return new SchemaRegistryInstance(schema, desc);
    }

    /**
     * Creates a SchemaRegistryInstance by fetching the schema from the Schema Registry by subject name and version.
     * If version is less than 1, uses "latest" to fetch the most recent version.
     *
     * @param schemaRegistryAlias The alias for the schema registry connection.
     * @param subject The schema subject name.
     * @param version The schema version. If 0 or negative, uses "latest" to fetch the most recent version.
     * @return SchemaRegistryInstance The registry instance.
     * @throws Exception If there's an error while fetching or parsing the schema.
     */
    public static SchemaRegistryInstance fromSchemaRegistry(String schemaRegistryAlias, String subject, int version) throws Exception {
        // This check sits outside the try, so a null subject is not logged; a blank subject is
        // logged by the catch below.
        Objects.requireNonNull(subject, "subject must not be null or blank");
        try {
            if (subject == null || subject.isBlank()) {
                throw new IllegalArgumentException("Failed to retrieve schema '" + subject + "' version '" + (version < 1 ? "latest" : version) + "' from schema registry: Missing required input: subjectName");
            }

            String jsonWrapper;
            try (SchemaRegistryClient client = new SchemaRegistryClient()) {
                // A version below 1 means the latest version: 0 fetches "latest" and 4 fetches
                // "4".
                jsonWrapper = version < 1
                        ? client.fetchLatestSchema(subject)
                        : client.fetchSchema(subject, String.valueOf(version));
            } catch (java.net.ConnectException e) {
                String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                throw new java.io.IOException("Failed to retrieve schema '" + subject + "' version '" + (version < 1 ? "latest" : version) + "' from schema registry due to connection error: " + msg, e);
            } catch (IllegalArgumentException e) {
                String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                throw new IllegalArgumentException("Failed to retrieve schema '" + subject + "' version '" + (version < 1 ? "latest" : version) + "' from schema registry: " + msg, e);
            } catch (java.io.IOException e) {
                String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                throw new java.io.IOException("Failed to retrieve schema '" + subject + "' version '" + (version < 1 ? "latest" : version) + "' from schema registry: " + msg, e);
            } catch (Exception e) {
                throw new java.io.IOException("Failed to retrieve schema '" + subject + "' version '" + (version < 1 ? "latest" : version) + "' from schema registry: " + e.toString(), e);
            }

            // Parsing happens after the client is closed and outside the handlers above, so JSON
            // errors reach the outer catch without rewrapping.
            SchemaRegistryInstance regInstance = fromWrapper(jsonWrapper);
            // Records the request path with the unencoded subject, for example
            // "/subjects/orders/versions/latest" for version 0.
            regInstance.getRegistryDescription().setOriginURI("/subjects/" + subject + "/versions/" + (version < 1 ? "latest" : version));
            return regInstance;
        } catch (Exception e) {
            Server.logError(e);
            throw e;
        }
    }

    /**
     * Creates a SchemaRegistryInstance by fetching the schema from the Schema Registry by schema ID.
     *
     * @param schemaRegistryAlias The alias for the schema registry connection.
     * @param schemaId The unique schema ID.
     * @return SchemaRegistryInstance The registry instance.
     * @throws IOException If there's an error while fetching or parsing the schema.
     */
    public static SchemaRegistryInstance fromSchemaRegistry(String schemaRegistryAlias, int schemaId) throws IOException {
        Objects.requireNonNull(schemaId, "schemaId must not be null or blank");
        try {
            // Unlike the subject path, fromWrapper runs inside this try, so parse errors are also
            // rewrapped with the id.
            try (SchemaRegistryClient client = new SchemaRegistryClient()) {
                String jsonWrapper = client.fetchSchemaById(schemaId);
                return fromWrapper(jsonWrapper);
            } catch (java.net.ConnectException e) {
                String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                throw new IOException("Failed to retrieve schema from schema registry using id " + schemaId + " due to connection error: " + msg, e);
            } catch (IllegalArgumentException e) {
                String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                throw new IllegalArgumentException("Failed to retrieve schema from schema registry using id " + schemaId + ": " + msg, e);
            } catch (java.io.IOException e) {
                String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                throw new IOException("Failed to retrieve schema from schema registry using id " + schemaId + ": " + msg, e);
            } catch (Exception e) {
                String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                throw new IOException("Failed to retrieve schema from schema registry using id " + schemaId + ": " + msg, e);
            }
        } catch (Exception e) {
            Server.logError(e);
            throw e;
        }
    }

    public String getSchema() {
        return schema;
    }

    public SchemaRegistryDescription getRegistryDescription() {
        return registryDescription;
    }

    public boolean isAvro() {
        return registryDescription.getSchemaType() == SchemaRegistryDescription.SchemaType.AVRO;
    }

    public boolean isJson() {
        return registryDescription.getSchemaType() == SchemaRegistryDescription.SchemaType.JSON;
    }

    /**
     * Returns a simple string representation of this schema descriptor.
     */
    @Override
    public String toString() {
        return String.format(
            "SchemaRegistryDescriptor{subject='%s', version=%d, id='%s', schemaType=%s}",
            registryDescription.getSubject(), registryDescription.getVersion(), registryDescription.getSchemaId(), registryDescription.getSchemaType());
    }

    /**
     * Content is parsed only when both versions are equal. Local 3 with registry 5 gives
     * WARNING_NEWER, and local 5 with registry 3 gives ERROR_OLDER. Both at 4 with different
     * content gives ERROR_MISMATCH. A parse failure propagates as RuntimeException instead of
     * producing a result.
     */
    public SchemaComparisonResult compareVersions(SchemaRegistryInstance other) {
        if (this.hasSameVersionAndSchema(other)) {
            return new SchemaComparisonResult(ComparisonStatus.SUCCESS,
                                              "Local schema is up to date (version " + other.registryDescription.getVersion() + ").");
        } else if (other.isNewerThan(this)) {
            return new SchemaComparisonResult(ComparisonStatus.WARNING_NEWER,
                                              "A newer schema version is available in the registry (local: " +
                                                  this.registryDescription.getVersion() + ", registry: " + other.registryDescription.getVersion() + ").");
        } else if (this.isNewerThan(other)) {
            return new SchemaComparisonResult(ComparisonStatus.ERROR_OLDER,
                                              "Local schema version is newer than registry (local: " + this.registryDescription.getVersion() +
                                                  ", registry: " + other.registryDescription.getVersion() + ").");
        } else {
            return new SchemaComparisonResult(ComparisonStatus.ERROR_MISMATCH,
                                              "Schema mismatch at version " + other.registryDescription.getVersion() + ": content differs between local and registry.");
        }
    }

    /**
     * The && short-circuits, so schemas with different versions are never parsed.
     */
    public boolean hasSameVersionAndSchema(SchemaRegistryInstance other) {
        return this.registryDescription.getVersion() == other.registryDescription.getVersion()
                && this.schemaStructurallyEquals(other);
    }

    public boolean schemaStructurallyEquals(SchemaRegistryInstance other) {
        // Different schema types count as unequal before any parsing.
        if (this.registryDescription.getSchemaType() != other.registryDescription.getSchemaType()) {
            return false;
        }

        try {
            switch (this.registryDescription.getSchemaType()) {
                case AVRO -> {
                    // A fresh Parser is created for each text, because one Avro Parser rejects a
                    // second definition of the same named type. Schema.equals compares parsed
                    // structure, so formatting differences in the text do not matter.
                    Schema thisParsed = new Schema.Parser().parse(this.schema);
                    Schema otherParsed = new Schema.Parser().parse(other.schema);
                    return thisParsed.equals(otherParsed);
                }
                case JSON -> {
                    // If either side is null or empty, the two JSON schemas count as equal.
                    if (this.schema == null || this.schema.isEmpty() || other.schema == null || other.schema.isEmpty()) {
                        return true;
                    }
                    ObjectMapper mapper = new ObjectMapper();
                    JsonNode thisJson = mapper.readTree(this.schema);
                    JsonNode otherJson = mapper.readTree(other.schema);
                    // JsonNode equality is deep. Object member order is ignored, while array order
                    // is significant.
                    return thisJson.equals(otherJson);
                }
                // Any other type throws here, and the catch below wraps that in a RuntimeException
                // as well.
                default -> throw new UnsupportedOperationException("Schema comparison not supported for type: " + this.registryDescription.getSchemaType());
            }
        } catch (Exception e) {
            // Every failure, including Avro or Jackson parse errors and a null Avro text, becomes
            // an unchecked exception that keeps the original as its cause.
            throw new RuntimeException("Failed to compare schemas of type " + this.registryDescription.getSchemaType(), e);
        }
    }

    /**
     * Strictly greater, so equal versions are not newer either way, which lets compareVersions
     * reach its mismatch case.
     */
    public boolean isNewerThan(SchemaRegistryInstance other) {
        return (this.registryDescription.getVersion() > other.registryDescription.getVersion());
    }
}
