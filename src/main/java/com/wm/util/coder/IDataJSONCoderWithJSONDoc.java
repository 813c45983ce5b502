/*
 * Runs the parent JSON coder and, when useDocTypes is set, conforms the IData to a document type
 * after decoding or before encoding. conform walks the top-level pairs, looks each key up as a
 * field of the record and passes the value to shape with the field's dimension count. shape
 * handles one array level per call and goes back to conform for nested records. conform always
 * builds a new Values and only reads the input data.
 */
package com.wm.util.coder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Values;

/**
 * A JSON coder that shapes the data by a JSON document type on the way in and out: a string
 * field gets its value as text, a list field an array even when the JSON held one value, and a
 * document field the same shaping one level down. Pairs the document does not name pass as
 * they are.
 */
public class IDataJSONCoderWithJSONDoc extends IDataJSONCoder {

    private final boolean useDocTypes;
    private final NSRecord jsonDoc;

    /** @param useDocTypes shape the data by the document's field types */
    public IDataJSONCoderWithJSONDoc(boolean useDocTypes, NSRecord jsonDoc) {
        this.useDocTypes = useDocTypes;
        this.jsonDoc = jsonDoc;
    }

    @Override
    public void encode(OutputStream os, IData data) throws IOException {
        super.encode(os, useDocTypes ? conform(data, jsonDoc) : data);
    }

    @Override
    public IData decode(InputStream is) throws IOException {
        IData data = super.decode(is);
        return useDocTypes ? conform(data, jsonDoc) : data;
    }

    /** A copy of the data with the values of the record's fields shaped by their types. */
    private static Values conform(IData data, NSRecord record) {
        Values out = new Values();
        IDataCursor c = data.getCursor();
        IDataCursor oc = out.getCursor();
        while (c.next()) {
            // Fields are matched by name alone, so a repeated key is shaped by the same field each
            // time.
            NSField field = record.getFieldByName(c.getKey());
            Object v = c.getValue();
            oc.insertAfter(c.getKey(), field == null ? v : shape(v, field, field.getDimensions()));
        }
        c.destroy();
        oc.destroy();
        return out;
    }

    private static Object shape(Object v, NSField field, int dims) {
        if (v == null) {
            return null;
        }
        // At depth zero, only string fields and nested records change the value: a Number or
        // Boolean in a string field becomes its text, so 42 becomes "42".
        if (dims == 0) {
            if (field.getType() == NSField.FIELD_STRING) {
                return v instanceof Number || v instanceof Boolean ? v.toString() : v;
            }
            if (field instanceof NSRecord && v instanceof IData) {
                return conform((IData) v, (NSRecord) field);
            }
            return v;
        }
        // A single value in a list field becomes a one-item array, so "a" in a one-dimension
        // string field gives {"a"}.
        Object[] items = v.getClass().isArray() && !v.getClass().getComponentType().isPrimitive()
                ? (Object[]) v : new Object[] {v};
        // Each level builds an array of the component class for the remaining depth, for example
        // String[] items inside a String[][] for a two-dimension string field. Items of another
        // class are refused.
        Class<?> component = component(field, dims - 1);
        Object a = Array.newInstance(component, items.length);
        for (int i = 0; i < items.length; i++) {
            Object item = shape(items[i], field, dims - 1);
            if (item != null && !component.isInstance(item)) {
                throw new InvalidDatatypeException("Field " + field.getName() + " holds a "
                        + item.getClass().getName());
            }
            Array.set(a, i, item);
        }
        return a;
    }

    /** The class of a field's values at the given depth below its arrays. */
    private static Class<?> component(NSField field, int dims) {
        // String fields give String, record fields IData, and others Object. Each extra level
        // wraps the class in one more array, so depth 1 of a string field gives String[].
        Class<?> c = field.getType() == NSField.FIELD_STRING ? String.class
                : field instanceof NSRecord ? IData.class : Object.class;
        for (int i = 0; i < dims; i++) {
            c = Array.newInstance(c, 0).getClass();
        }
        return c;
    }
}
