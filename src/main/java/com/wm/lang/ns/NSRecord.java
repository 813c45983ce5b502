/*
 * Models a document as an ordered list of child fields, plus flags and optional descriptions for
 * XML, event publishing, Avro, a schema registry and Protocol Buffers. Reads take an array
 * snapshot through getFields, and every lookup builds on that, so a subclass overriding getFields
 * changes what all of them see. fromData rebuilds the list from the rec_fields array, creating
 * each child with NSField.create and attaching it with addField. toData writes the children back
 * through their own toData. Each optional part counts as present exactly when its object is
 * non-null.
 */
package com.wm.lang.ns;

import java.util.ArrayList;
import java.util.List;

import com.wm.data.IData;
import com.wm.util.Values;

/**
 * A document (record): an ordered list of fields. As a namespace node it is a document type;
 * inside another record or a signature it is a document field.
 */
public class NSRecord extends NSField {

    public static final NSType TYPE = NSType.create("record");

    /**
     * Keys of the record's IData form; NSRecordRef reuses them and removes KEY_FIELDS from its
     * output.
     */
    static final String KEY_FIELDS = "rec_fields";
    static final String KEY_MODIFIABLE = "modifiable";
    static final String KEY_XML = "is_xml";
    static final String KEY_SCHEMA_DOMAIN = "schema_domain";
    static final String KEY_EVENT = "event_description";
    static final String KEY_AVRO_DESC = "avro_description";
    static final String KEY_AVRO_SCHEMA = "avro_schema";
    static final String KEY_REGISTRY = "schema_registry";
    static final String KEY_PROTOBUF = "protobuf_descriptor";
    static final String KEY_USE_PROTOBUF = "use_protobuf";

    /**
     * Children in insertion order; several fields may share a name, which is why getFieldsByName
     * returns an array.
     */
    protected List<NSField> fields = new ArrayList<>();
    /**
     * Starts true, the same default fromData applies when the key is missing.
     */
    protected boolean modifiable = true;
    protected boolean xml;
    protected String schemaDomain;
    protected EventDescription eventDescription;
    protected AvroSchemaDescription avroSchemaDescription;
    protected String avroSchema;
    protected SchemaRegistryDescription schemaRegistryDescription;
    protected byte[] protoBufDescriptorBytes;
    protected boolean useProtoBuf;

    public NSRecord(Namespace ns) {
        // Creates an unnamed, scalar document field of the record type.
        this(ns, null, DIM_SCALAR);
    }

    public NSRecord(Namespace ns, String name, int dim) {
        super(ns, name, FIELD_RECORD, dim, TYPE);
    }

    /**
     * Lets a subclass pass its own field type code, as NSRecordRef does with FIELD_RECORDREF.
     */
    protected NSRecord(Namespace ns, String name, int type, int dim) {
        super(ns, name, type, dim, TYPE);
    }

    /**
     * Builds a document from its IData form; a document type's node.ndf holds that form under
     * the key "record".
     */
    public static NSRecord create(Namespace ns, IData data) {
        if (data == null) {
            return null;
        }
        // The node.ndf form nests the document under "record". For {record:{rec_fields:[...]}} the
        // inner IData is read, while a bare record form has no such key and the data itself is
        // read.
        Object inner = Values.use(data).get("record");
        NSRecord r = new NSRecord(ns);
        r.setFromData(inner instanceof IData ? (IData) inner : data);
        return r;
    }

    // ---------------------------------------------------------------- fields

    public NSField[] getFields() {
        synchronized (fields) {
            // Returns a copy, so callers can loop over it while fields are added or removed, and
            // changing the array does not touch the record.
            return fields.toArray(new NSField[0]);
        }
    }

    public NSField[] getFieldNodes() {
        return getFields();
    }

    public int getFieldCount() {
        return getFields().length;
    }

    public NSField getField(int i) {
        NSField[] fs = getFields();
        // An index out of range gives null instead of an exception; each call takes a fresh
        // snapshot.
        return i < 0 || i >= fs.length ? null : fs[i];
    }

    /** The first field of the name, or null. */
    public NSField getFieldByName(String name) {
        for (NSField f : getFields()) {
            // Fields with a null name never match, not even when the name asked for is null.
            if (f.getName() != null && f.getName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    /** Every field of the name, or null when there is none. */
    public NSField[] getFieldsByName(String name) {
        List<NSField> found = new ArrayList<>();
        for (NSField f : getFields()) {
            if (f.getName() != null && f.getName().equals(name)) {
                found.add(f);
            }
        }
        // Returns null, not an empty array, when nothing matches.
        return found.isEmpty() ? null : found.toArray(new NSField[0]);
    }

    public NSField addField(NSField field) {
        if (field != null) {
            // The parent is set before the field joins the list; a null field is ignored and
            // returned as null.
            field.setParent(this);
            synchronized (fields) {
                fields.add(field);
            }
        }
        return field;
    }

    /** Adds a plain field of the name, type and dimension. */
    public NSField addField(String name, int type, int dim) {
        NSField f;
        if (type == FIELD_RECORD) {
            // The record type builds a nested NSRecord, so fields can be added to it later; any
            // other type builds a plain field.
            f = new NSRecord(ns, name, dim);
        } else {
            f = new NSField(ns, name, type, dim);
        }
        return addField(f);
    }

    public boolean removeField(NSField field) {
        synchronized (fields) {
            // Removes only the first element equal to the argument, by equals, and reports whether
            // one was found.
            return fields.remove(field);
        }
    }

    public void removeAllFields() {
        synchronized (fields) {
            fields.clear();
        }
    }

    // ---------------------------------------------------------------- properties

    public boolean isModifiable() {
        return modifiable;
    }

    public void setModifiable(boolean modifiable) {
        this.modifiable = modifiable;
    }

    public boolean isXml() {
        return xml;
    }

    public void setXml(boolean xml) {
        this.xml = xml;
    }

    public String getSchemaDomain() {
        return schemaDomain;
    }

    public void setSchemaDomain(String domain) {
        this.schemaDomain = domain;
    }

    /** A document type with an event description can be published. */
    public boolean isPublishable() {
        return eventDescription != null;
    }

    public EventDescription getEventDescription() {
        return eventDescription;
    }

    public void setEventDescription(EventDescription desc) {
        this.eventDescription = desc;
    }

    public boolean isAvro() {
        return avroSchemaDescription != null;
    }

    public AvroSchemaDescription getAvroSchemaDescription() {
        return avroSchemaDescription;
    }

    public void setAvroSchemaDescription(AvroSchemaDescription desc) {
        this.avroSchemaDescription = desc;
    }

    public String getAvroSchema() {
        return avroSchema;
    }

    public void setAvroSchema(String schema) {
        this.avroSchema = schema;
    }

    public boolean isUsingSchemaRegistry() {
        return schemaRegistryDescription != null;
    }

    public SchemaRegistryDescription getSchemaRegistryDescription() {
        return schemaRegistryDescription;
    }

    public void setSchemaRegistryDescription(SchemaRegistryDescription desc) {
        this.schemaRegistryDescription = desc;
    }

    public boolean isProtobuf() {
        return protoBufDescriptorBytes != null;
    }

    public byte[] getProtoBufDescriptorBytes() {
        return protoBufDescriptorBytes;
    }

    public void setProtoBufDescriptorBytes(byte[] bytes) {
        this.protoBufDescriptorBytes = bytes;
    }

    public boolean isUseProtoBuf() {
        return useProtoBuf;
    }

    public void setUseProtoBuf(boolean use) {
        this.useProtoBuf = use;
    }

    // ---------------------------------------------------------------- IData form

    @Override
    protected Values toData() {
        Values v = super.toData();
        NSField[] fs;
        // Snapshot under the lock; the children's toData calls then run outside it.
        synchronized (fields) {
            fs = fields.toArray(new NSField[0]);
        }
        Values[] fd = new Values[fs.length];
        for (int i = 0; i < fs.length; i++) {
            fd[i] = fs[i].toData();
        }
        // An empty record writes rec_fields only when the base data already has that key, in which
        // case the empty array replaces it; otherwise the key is left out.
        if (fd.length > 0 || v.containsKey(KEY_FIELDS)) {
            v.put(KEY_FIELDS, fd);
        }
        putDflt(v, KEY_MODIFIABLE, modifiable, true);
        putDflt(v, KEY_XML, xml, false);
        putOpt(v, KEY_SCHEMA_DOMAIN, schemaDomain);
        putOpt(v, KEY_EVENT, eventDescription == null ? null : eventDescription.getAsData());
        putOpt(v, KEY_AVRO_DESC, avroSchemaDescription == null ? null : avroSchemaDescription.getAsData());
        putOpt(v, KEY_AVRO_SCHEMA, avroSchema);
        putOpt(v, KEY_REGISTRY, schemaRegistryDescription == null ? null : schemaRegistryDescription.getAsData());
        putOpt(v, KEY_PROTOBUF, protoBufDescriptorBytes);
        putDflt(v, KEY_USE_PROTOBUF, useProtoBuf, false);
        return v;
    }

    @Override
    protected void fromData(Values v) {
        super.fromData(v);
        // Forces the record type whatever the base read set; NSRecordRef sets its own type again
        // afterwards.
        fieldType = FIELD_RECORD;
        // A fresh list means fields held before are dropped rather than appended to.
        fields = new ArrayList<>();
        Object fd = v.get(KEY_FIELDS);
        // Anything but an IData array under the key, a missing key included, leaves the document
        // with no fields.
        if (fd instanceof IData[]) {
            for (IData d : (IData[]) fd) {
                // NSField.create picks each child's kind from its data; addField sets this record
                // as the parent and skips a null result.
                addField(NSField.create(ns, d));
            }
        }
        modifiable = bool(v.get(KEY_MODIFIABLE), true);
        xml = bool(v.get(KEY_XML), false);
        schemaDomain = v.getString(KEY_SCHEMA_DOMAIN);
        IData e = v.getValues(KEY_EVENT);
        eventDescription = e == null ? null : EventDescription.create(e);
        IData a = v.getValues(KEY_AVRO_DESC);
        avroSchemaDescription = a == null ? null : AvroSchemaDescription.create(a);
        avroSchema = v.getString(KEY_AVRO_SCHEMA);
        IData r = v.getValues(KEY_REGISTRY);
        schemaRegistryDescription = r == null ? null : SchemaRegistryDescription.create(r);
        Object pb = v.get(KEY_PROTOBUF);
        // A value that is not a byte array becomes null, so isProtobuf then reports false.
        protoBufDescriptorBytes = pb instanceof byte[] ? (byte[]) pb : null;
        useProtoBuf = bool(v.get(KEY_USE_PROTOBUF), false);
    }
}
