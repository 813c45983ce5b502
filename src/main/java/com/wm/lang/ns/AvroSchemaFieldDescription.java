/*
 * Keeps one imported Avro field's facts as text pairs in a Values record. Its attributes are held
 * as a single comma-separated name=value text, which getIntAttribute searches.
 */
package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.util.Values;

/**
 * The Avro schema facts of a field imported from an Avro schema: its Avro type, logical type,
 * doc, name and attributes ("precision=10, scale=2, size=8").
 */
public class AvroSchemaFieldDescription {

    private final Values data;

    public AvroSchemaFieldDescription() {
        this(new Values());
    }

    private AvroSchemaFieldDescription(Values data) {
        this.data = data;
    }

    public static AvroSchemaFieldDescription create(IData data) {
        return new AvroSchemaFieldDescription((Values) Values.use(data).clone());
    }

    public IData getAsData() {
        return (Values) data.clone();
    }

    public String getType() {
        return data.getString("type");
    }

    public void setType(String type) {
        data.put("type", type);
    }

    public String getLogicalType() {
        return data.getString("logicalType");
    }

    public void setLogicalType(String type) {
        data.put("logicalType", type);
    }

    public String getDoc() {
        return data.getString("doc");
    }

    public void setDoc(String doc) {
        data.put("doc", doc);
    }

    public String getName() {
        return data.getString("name");
    }

    public void setName(String name) {
        data.put("name", name);
    }

    public String getAttributes() {
        return data.getString("attributes");
    }

    public void setAttributes(String attributes) {
        data.put("attributes", attributes);
    }

    /** The attribute's value from "a=1, b=2"; 0 when it is absent. */
    public int getIntAttribute(String name) {
        String attrs = getAttributes();
        if (attrs != null) {
            // Trace for "precision=10, scale=2" and the name "scale": the pieces are
            // "precision=10" and " scale=2". In the second piece '=' is at index 6, the trimmed
            // name "scale" matches, and " 2" trims and parses to 2.
            for (String pair : attrs.split(",")) {
                int eq = pair.indexOf('=');
                // The check eq > 0 skips pieces that have no '=' or start with one. Names compare
                // exactly and case-sensitively, and the first match wins.
                if (eq > 0 && pair.substring(0, eq).trim().equals(name)) {
                    // A value that is not an integer throws NumberFormatException.
                    return Integer.parseInt(pair.substring(eq + 1).trim());
                }
            }
        }
        return 0;
    }
}
