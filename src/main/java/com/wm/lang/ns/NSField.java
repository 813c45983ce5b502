/*
 * Models one field of a document type or signature and turns it into and out of its IData form.
 * create unwraps an optional "field" entry, picks NSRecord, NSRecordRef or NSField from the
 * field_type name, and then fills the object through setFromData, which runs fromData. toData and
 * fromData extend NSNode's pairs with the field's own, and default-valued pairs are written only
 * when the read data already had them. Parent links let getParentRecord walk up to the nearest
 * enclosing document.
 */
package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.lang.ns.openapi.OpenAPIProperties;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.datatypev2.WmString;
import com.wm.util.Values;

/**
 * A field of a document (record) or signature: a string, object, document or document
 * reference, with its dimension (0 scalar, 1 list, 2 table).
 */
public class NSField extends NSNode {

    /**
     * Node type used by the public constructor; subclasses pass their own through the protected
     * one.
     */
    public static final NSType TYPE = NSType.create("field");

    /**
     * Field type codes; each code is also the index of its written name in TYPE_NAMES, so the two
     * must stay in step.
     */
    public static final int FIELD_STRING = 1;
    public static final int FIELD_RECORD = 2;
    public static final int FIELD_OBJECT = 3;
    public static final int FIELD_RECORDREF = 4;

    /**
     * Dimension codes held in dimensions; getMax treats every value other than DIM_SCALAR as
     * unbounded.
     */
    public static final int DIM_SCALAR = 0;
    public static final int DIM_ARRAY = 1;
    public static final int DIM_TABLE = 2;

    static final String KEY_FIELD_NAME = "field_name";
    static final String KEY_FIELD_TYPE = "field_type";
    static final String KEY_FIELD_DIM = "field_dim";
    static final String KEY_FIELD_OPT = "field_opt";
    static final String KEY_NILLABLE = "nillable";
    static final String KEY_OPTIONS = "field_options";
    static final String KEY_HINTS = "field_hints";
    static final String KEY_WRAPPER = "wrapper_type";
    static final String KEY_JSON = "is_json";
    static final String KEY_JSON_PROPS = "json_schema_properties";
    static final String KEY_AVRO = "avro_field";
    static final String KEY_CONTENT_TYPE = "field_content_type";

    /**
     * Indexed by the FIELD_ codes; typeCode never matches index 0, and toData never writes it.
     */
    private static final String[] TYPE_NAMES = {"unknown", "string", "record", "object", "recref"};

    protected String fieldName;
    protected int fieldType;
    protected int dimensions;
    protected boolean optional;
    /**
     * Defaults to true, the same default that fromData and toData's putDflt use, so a field read
     * without the key writes none back.
     */
    protected boolean nillable = true;
    protected String[] stringOptions;
    protected Values hints;
    protected int javaWrapperType;
    protected boolean json;
    protected OpenAPIProperties jsonSchemaProperties;
    protected AvroSchemaFieldDescription avroSchemaFieldDescription;
    protected NSField parent;
    protected ContentType contentType;

    public NSField(Namespace ns, String name, int type, int dim) {
        this(ns, name, type, dim, TYPE);
    }

    protected NSField(Namespace ns, String name, int type, int dim, NSType nodeType) {
        // The package and name are null because a field is not a namespace node of its own, and a
        // null name keeps NSNode.toData from writing node_type for a field made in code.
        super(ns, null, null, nodeType);
        this.fieldName = name;
        this.fieldType = type;
        this.dimensions = dim;
    }

    /**
     * Builds the field its IData describes: a document, a document reference or a plain field. A
     * field's node.ndf holds that form under the key "field".
     */
    public static NSField create(Namespace ns, IData data) {
        // Null data gives no field at all rather than an empty one.
        if (data == null) {
            return null;
        }
        // Accepts both the bare field form and a node.ndf form that wraps it under "field"; a
        // value under "field" that is not IData is ignored, and data is read as it is.
        Object inner = Values.use(data).get("field");
        if (inner instanceof IData) {
            data = (IData) inner;
        }
        NSField f;
        // A missing or unknown type name falls to FIELD_STRING through typeCode, so the default
        // branch also serves "object"; fromData then sets the actual fieldType from the data, for
        // example 3 for "object".
        switch (typeCode(string(data, KEY_FIELD_TYPE))) {
            case FIELD_RECORD:
                f = new NSRecord(ns);
                break;
            case FIELD_RECORDREF:
                // Starts with no name and no referenced type at scalar dimension; the data read
                // next is applied over it.
                f = new NSRecordRef(ns, null, (NSName) null, DIM_SCALAR);
                break;
            default:
                f = new NSField(ns, null, FIELD_STRING, DIM_SCALAR);
        }
        f.setFromData(data);
        return f;
    }

    static int typeCode(String name) {
        // The loop starts at 1 so "unknown" is never matched: "recref" gives 4, while null or
        // "foo" gives FIELD_STRING.
        for (int i = 1; i < TYPE_NAMES.length; i++) {
            if (TYPE_NAMES[i].equals(name)) {
                return i;
            }
        }
        return FIELD_STRING;
    }

    public String getName() {
        return fieldName;
    }

    public void setName(String name) {
        this.fieldName = name;
    }

    /** The name without a namespace prefix ("b" for "a:b"). */
    public String getNCName() {
        if (fieldName == null) {
            return null;
        }
        // Uses the last colon, so "a:b:c" gives "c"; a name with no colon is returned whole.
        int colon = fieldName.lastIndexOf(':');
        return colon < 0 ? fieldName : fieldName.substring(colon + 1);
    }

    public String getDisplayName() {
        return fieldName;
    }

    public int getType() {
        return fieldType;
    }

    public void setType(int type) {
        this.fieldType = type;
    }

    public int getDimensions() {
        return dimensions;
    }

    public void setDimensions(int dim) {
        this.dimensions = dim;
    }

    public boolean isOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public boolean isNillable() {
        return nillable;
    }

    public void setNillable(boolean nillable) {
        this.nillable = nillable;
    }

    /** Least occurrences: 0 for an optional field, else 1. */
    public int getMin() {
        return optional ? 0 : 1;
    }

    /** Most occurrences: 1 for a scalar, -1 (unbounded) for a list or table. */
    public int getMax() {
        return dimensions == DIM_SCALAR ? 1 : -1;
    }

    public String[] getStringOptions() {
        return stringOptions;
    }

    public void setStringOptions(String[] options) {
        this.stringOptions = options;
    }

    public Values getHints() {
        return hints;
    }

    public void setHints(Values hints) {
        this.hints = hints;
    }

    /** Sets the simple type (with its facets) that the field's string values must have. */
    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public int getJavaWrapperType() {
        return javaWrapperType;
    }

    public void setJavaWrapperType(int type) {
        this.javaWrapperType = type;
    }

    public boolean isJson() {
        return json;
    }

    public void setJson(boolean json) {
        this.json = json;
    }

    public OpenAPIProperties getJsonSchemaProperties() {
        return jsonSchemaProperties;
    }

    public void setJsonSchemaProperties(OpenAPIProperties props) {
        this.jsonSchemaProperties = props;
    }

    /** True for a field that carries JSON schema properties (generated from a JSON schema). */
    public boolean isJSONSchemaExtension() {
        return jsonSchemaProperties != null;
    }

    public AvroSchemaFieldDescription getAvroSchemaFieldDescription() {
        return avroSchemaFieldDescription;
    }

    public void setAvroSchemaFieldDescription(AvroSchemaFieldDescription desc) {
        this.avroSchemaFieldDescription = desc;
    }

    public NSField getParentField() {
        return parent;
    }

    public void setParent(NSField parent) {
        this.parent = parent;
    }

    /** The nearest enclosing document, or null for a top-level field. */
    public NSRecord getParentRecord() {
        // Starts from the parent rather than this field, so a document asks for its own enclosing
        // document; the loop ends only on null or an NSRecord, so the cast always gets one of
        // those.
        NSField p = parent;
        while (p != null && !(p instanceof NSRecord)) {
            p = p.parent;
        }
        return (NSRecord) p;
    }

    @Override
    protected Values toData() {
        // Starts from NSNode's pairs, which keep the pairs of the read data that this class does
        // not know.
        Values v = super.toData();
        putOpt(v, KEY_FIELD_NAME, fieldName);
        // A type code outside 1 to 4, such as 0 or 7, is written as "string".
        put(v, KEY_FIELD_TYPE, fieldType > 0 && fieldType < TYPE_NAMES.length ? TYPE_NAMES[fieldType] : TYPE_NAMES[FIELD_STRING]);
        put(v, KEY_FIELD_DIM, dimensions);
        // optional, nillable, the wrapper type and json are written only when they differ from
        // their defaults or when the read data already had the key.
        putDflt(v, KEY_FIELD_OPT, optional, false);
        putDflt(v, KEY_NILLABLE, nillable, true);
        putOpt(v, KEY_OPTIONS, stringOptions);
        putOpt(v, KEY_HINTS, hints == null ? null : hints.clone());
        putDflt(v, KEY_WRAPPER, javaWrapperType, 0);
        putDflt(v, KEY_JSON, json, false);
        putOpt(v, KEY_JSON_PROPS, jsonSchemaProperties == null ? null : jsonSchemaProperties.getAsData());
        putOpt(v, KEY_AVRO, avroSchemaFieldDescription == null ? null : avroSchemaFieldDescription.getAsData());
        // Only a WmString content type is written; any other ContentType, or null, removes the
        // key.
        putOpt(v, KEY_CONTENT_TYPE, contentType instanceof WmString ? ((WmString) contentType).getAsData() : null);
        return v;
    }

    @Override
    protected void fromData(Values v) {
        super.fromData(v);
        fieldName = v.getString(KEY_FIELD_NAME);
        // When the data has no type pair, fieldType keeps the value it already has, so the type
        // that create chose for the class stays.
        if (v.get(KEY_FIELD_TYPE) != null) {
            fieldType = typeCode(v.getString(KEY_FIELD_TYPE));
        }
        // Missing or unparsable values fall back to defaults through integer and bool, so a
        // field_dim of "x" gives DIM_SCALAR.
        dimensions = integer(v.get(KEY_FIELD_DIM), DIM_SCALAR);
        optional = bool(v.get(KEY_FIELD_OPT), false);
        nillable = bool(v.get(KEY_NILLABLE), true);
        Object o = v.get(KEY_OPTIONS);
        // Only a String[] is taken; a value of any other type leaves stringOptions null.
        stringOptions = o instanceof String[] ? (String[]) o : null;
        hints = v.getValues(KEY_HINTS);
        javaWrapperType = integer(v.get(KEY_WRAPPER), 0);
        json = bool(v.get(KEY_JSON), false);
        IData p = v.getValues(KEY_JSON_PROPS);
        // Each nested description is rebuilt from its IData only when it is present; an absent key
        // sets the field to null.
        jsonSchemaProperties = p == null ? null : OpenAPIProperties.create(p);
        IData a = v.getValues(KEY_AVRO);
        avroSchemaFieldDescription = a == null ? null : AvroSchemaFieldDescription.create(a);
        Values t = v.getValues(KEY_CONTENT_TYPE);
        contentType = t == null ? null : WmString.create(t);
    }
}
