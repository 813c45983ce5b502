/*
 * Keeps a document type's schema registry reference as key-value data, with typed getters and
 * setters over a Values map. create and getAsData clone the map, so data passed in or handed out
 * stays separate from this object's map.
 */
package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.util.Values;

/**
 * Where a document type's schema lives in a schema registry: subject, version, schema id and
 * schema type, and the registry it came from.
 */
public class SchemaRegistryDescription {

    public enum SchemaType { AVRO, JSON }

    /** How a registry schema id frames a message: a magic byte and the 4-byte id before the data. */
    public enum FramingFormat { CONFLUENT }

    /**
     * Every property is kept here as a string; version is written as text and parsed back when
     * read.
     */
    private final Values data;

    public SchemaRegistryDescription() {
        this(new Values());
    }

    private SchemaRegistryDescription(Values data) {
        this.data = data;
    }

    public static SchemaRegistryDescription create(IData data) {
        return new SchemaRegistryDescription((Values) Values.use(data).clone());
    }

    public IData getAsData() {
        return (Values) data.clone();
    }

    public String getSubject() {
        return data.getString("subject");
    }

    public void setSubject(String subject) {
        data.put("subject", subject);
    }

    public int getVersion() {
        String s = data.getString("version");
        // A missing version reads as 0; text that is not an integer throws NumberFormatException.
        return s == null ? 0 : Integer.parseInt(s);
    }

    public void setVersion(int version) {
        data.put("version", String.valueOf(version));
    }

    public String getSchemaId() {
        return data.getString("schemaId");
    }

    public void setSchemaId(String id) {
        data.put("schemaId", id);
    }

    /** The schema type; Avro when none is recorded. */
    public SchemaType getSchemaType() {
        String s = data.getString("schemaType");
        // The value is upper-cased first, so "json" and "Json" both give JSON; any other name
        // throws IllegalArgumentException.
        return s == null ? SchemaType.AVRO : SchemaType.valueOf(s.toUpperCase());
    }

    /**
     * Stored exactly as given; its case is normalized only when read.
     */
    public void setSchemaType(String type) {
        data.put("schemaType", type);
    }

    public String getOriginURI() {
        return data.getString("originURI");
    }

    public void setOriginURI(String uri) {
        data.put("originURI", uri);
    }

    public FramingFormat getFramingFormat() {
        String s = data.getString("framingFormat");
        // Unlike the schema type, the case is not normalized here; an absent value means
        // CONFLUENT.
        return s == null ? FramingFormat.CONFLUENT : FramingFormat.valueOf(s);
    }
}
