/*
 * Keeps an imported Avro record's facts as pairs in a Values record: aliases as a String array,
 * the import time as decimal text, and everything else as plain text. The getters turn the aliases
 * back into a set, the time into a long, and the schema text into a parsed org.apache.avro.Schema.
 */
package com.wm.lang.ns;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.avro.Schema;

import com.wm.data.IData;
import com.wm.util.Values;

/**
 * The Avro schema a document type was imported from: the record's name, namespace, doc and
 * aliases, when it was imported, and the schema text.
 */
public class AvroSchemaDescription {

    /** How Avro data is laid out on the wire. */
    public enum WireFormat { BINARY, BINARY_FRAMED, BINARY_AUTO }

    private final Values data;

    public AvroSchemaDescription() {
        this(new Values());
    }

    private AvroSchemaDescription(Values data) {
        this.data = data;
    }

    public static AvroSchemaDescription create(IData data) {
        return new AvroSchemaDescription((Values) Values.use(data).clone());
    }

    public IData getAsData() {
        return (Values) data.clone();
    }

    public String getName() {
        return data.getString("name");
    }

    public void setName(String name) {
        data.put("name", name);
    }

    public String getNamespace() {
        return data.getString("namespace");
    }

    public void setNamespace(String namespace) {
        data.put("namespace", namespace);
    }

    public String getDoc() {
        return data.getString("doc");
    }

    public void setDoc(String doc) {
        data.put("doc", doc);
    }

    public Set<String> getAliases() {
        Object o = data.get("aliases");
        // Builds a new set on every call, in stored order, so changing the set changes nothing
        // stored. An absent value, or one that is not a String array, gives an empty set.
        Set<String> set = new LinkedHashSet<>();
        if (o instanceof String[]) {
            for (String s : (String[]) o) {
                set.add(s);
            }
        }
        return set;
    }

    public void setAliases(Set<String> aliases) {
        // A null set stores null; any other set is stored as a String array in its iteration
        // order.
        data.put("aliases", aliases == null ? null : aliases.toArray(new String[0]));
    }

    public long getImportedOn() {
        String s = data.getString("importedOn");
        // An absent value reads as 0, and text that is not a number throws NumberFormatException.
        return s == null ? 0 : Long.parseLong(s);
    }

    public void setImportedOn(long time) {
        data.put("importedOn", String.valueOf(time));
    }

    public String getSchemaString() {
        return data.getString("schema");
    }

    public void setSchemaString(String schema) {
        data.put("schema", schema);
    }

    /** The schema parsed from its text. */
    public Schema getSchema() {
        String s = getSchemaString();
        // Uses a fresh Schema.Parser on each call, because a parser remembers the named types it
        // has parsed and rejects a second definition of the same name. Malformed text throws
        // SchemaParseException.
        return s == null ? null : new Schema.Parser().parse(s);
    }
}
