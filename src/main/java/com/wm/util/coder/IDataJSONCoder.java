/*
 * Turns IData into JSON with a Jackson streaming generator and parses it back with a Jackson
 * parser, without building a tree. encode picks the root (the data itself, or the single array
 * stored under the root-array key), then write and writePlain recurse through records and arrays.
 * decode reads one value with read, which builds Values for objects and typed arrays through
 * arrayOf. In the typed form, write compares each value's class with plainClass, the class that
 * read would rebuild, and wraps only values that would change class; read offers every object to
 * unwrap to undo this.
 */
package com.wm.util.coder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

/**
 * The JSON form of IData. Objects read as IData in key order (a repeated key gives repeated
 * pairs), arrays as arrays of the one class their items share, and a document whose root is an
 * array as IData holding it under "$rootArray". The typed form, used for node files, keeps the
 * Java class of each value that plain JSON would read back as another class, as
 * {"@javaclass": class, "@value": content}.
 */
public class IDataJSONCoder extends IDataCoder {

    /** Key of a root-level JSON array. */
    static final String ROOT_ARRAY = "$rootArray";
    private static final String CLASS_KEY = "@javaclass";
    private static final String VALUE_KEY = "@value";

    /**
     * One factory is shared by all instances; a generator or parser is made per call, so only the
     * settings fields carry over between calls.
     */
    private static final JsonFactory FACTORY = new JsonFactory();

    /** The Unicode encodings JSON text may be written in. */
    public enum JSON_ENCODING {
        UTF8("UTF-8", JsonEncoding.UTF8),
        UTF16_BE("UTF-16BE", JsonEncoding.UTF16_BE),
        UTF16_LE("UTF-16LE", JsonEncoding.UTF16_LE),
        UTF32_BE("UTF-32BE", JsonEncoding.UTF32_BE),
        UTF32_LE("UTF-32LE", JsonEncoding.UTF32_LE);

        private final String charset;
        private final JsonEncoding jackson;

        JSON_ENCODING(String charset, JsonEncoding jackson) {
            this.charset = charset;
            this.jackson = jackson;
        }

        /** The encoding of a charset name such as "UTF-8" or "utf16le"; other charsets give UTF8. */
        public static JSON_ENCODING fromString(String charsetName) {
            if (charsetName != null) {
                String wanted = charsetName.replace("-", "").replace("_", "");
                for (JSON_ENCODING e : values()) {
                    if (e.charset.replace("-", "").equalsIgnoreCase(wanted)) {
                        return e;
                    }
                }
                if (wanted.equalsIgnoreCase("UTF16")) {
                    return UTF16_BE;
                }
            }
            return UTF8;
        }
    }

    private final boolean typed;
    private boolean prettyPrint;
    private JSON_ENCODING encoding = JSON_ENCODING.UTF8;
    private String dateEncoding;

    public IDataJSONCoder() {
        this(false);
    }

    /** @param typed keep the Java class of each value, for data that must read back exactly */
    public IDataJSONCoder(boolean typed) {
        this.typed = typed;
    }

    public void setPrettyPrint(boolean prettyPrint) {
        this.prettyPrint = prettyPrint;
    }

    /**
     * How dates are written: "ISO8601" as ISO 8601 text in UTC, "epoch" as milliseconds since
     * 1970; null or any other name as their text.
     */
    public void setDateEncoding(String dateEncoding) {
        this.dateEncoding = dateEncoding;
    }

    public void setEncoding(JSON_ENCODING encoding) {
        this.encoding = encoding == null ? JSON_ENCODING.UTF8 : encoding;
    }

    /** A mapper for JSON trees, built on the same factory settings as this coder. */
    public static ObjectMapper createObjectMapper() {
        return new ObjectMapper(new JsonFactory());
    }

    @Override
    public void encode(OutputStream os, IData data) throws IOException {
        // AUTO_CLOSE_TARGET is turned off so the caller's stream stays open after encode; the
        // flush at the end writes out what the generator buffered.
        JsonGenerator g = FACTORY.createGenerator(os, encoding.jackson);
        g.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
        if (prettyPrint) {
            g.useDefaultPrettyPrinter();
        }
        IDataCursor c = data.getCursor();
        // Data holding exactly one pair, keyed by the root-array key, is written as a bare JSON
        // array, the reverse of what decode does for an array document. Data with that key beside
        // other keys is written as an object.
        boolean rootArray = IDataUtil.size(c) == 1 && c.first(ROOT_ARRAY);
        Object root = rootArray ? c.getValue() : data;
        c.destroy();
        write(g, root);
        g.flush();
    }

    @Override
    public IData decode(InputStream is) throws IOException {
        JsonParser p = FACTORY.createParser(is);
        p.disable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
        JsonToken t = p.nextToken();
        // An input with no token at all gives empty IData rather than an error.
        if (t == null) {
            return new Values();
        }
        Object root = read(p);
        if (root instanceof IData) {
            return (IData) root;
        }
        // A root array comes back from read as a Java array and is stored under the root-array
        // key; a root scalar such as 42 fails below.
        if (root != null && root.getClass().isArray()) {
            return new Values(new Object[][] {{ROOT_ARRAY, root}});
        }
        throw new InvalidDatatypeException("JSON text holds no object or array");
    }

    // ---- writing

    private void write(JsonGenerator g, Object v) throws IOException {
        // Wraps only when the plain form would come back as another class. A Long 5 has plainClass
        // Integer (bitLength 3), so it is written as {"@javaclass":"java.lang.Long","@value":"5"},
        // while a Long 5000000000 (bitLength 33) reads back as Long and is written bare. IData and
        // null are never wrapped, and a value with no plain class always is.
        if (typed && v != null && !(v instanceof IData) && v.getClass() != plainClass(v)) {
            g.writeStartObject();
            g.writeStringField(CLASS_KEY, v.getClass().getName());
            g.writeFieldName(VALUE_KEY);
            // Numbers go as text, so unwrap rebuilds them from their decimal string without
            // passing through double.
            if (v instanceof Number) {
                g.writeString(v.toString());
            } else if (CoderObjects.isRecord(v) || isArray(v)) {
                writePlain(g, v);
            } else {
                String coded = CoderObjects.serializeToText(v);
                if (coded == null) {
                    g.writeNull();
                } else {
                    g.writeString(coded);
                }
            }
            g.writeEndObject();
        } else {
            writePlain(g, v);
        }
    }

    private void writePlain(JsonGenerator g, Object v) throws IOException {
        if (v == null) {
            g.writeNull();
        } else if (v instanceof String) {
            g.writeString((String) v);
        } else if (v instanceof Boolean) {
            g.writeBoolean((Boolean) v);
        } else if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
            g.writeNumber(((Number) v).longValue());
        } else if (v instanceof BigInteger) {
            g.writeNumber((BigInteger) v);
        } else if (v instanceof BigDecimal) {
            g.writeNumber((BigDecimal) v);
        } else if (v instanceof Number) {
            // Remaining numbers, such as Float, are widened to double before writing.
            g.writeNumber(((Number) v).doubleValue());
        } else if (v instanceof byte[]) {
            // Jackson writes byte arrays as base64 text, which read returns as a String, not as
            // bytes.
            g.writeBinary((byte[]) v);
        } else if (v instanceof Date && "ISO8601".equalsIgnoreCase(dateEncoding)) {
            // java.sql.Date and Time go through their millisecond value because their toInstant
            // throws UnsupportedOperationException. Instant.toString gives UTC text ending in Z.
            g.writeString((v instanceof java.sql.Date || v instanceof java.sql.Time
                    ? Instant.ofEpochMilli(((Date) v).getTime())
                    : ((Date) v).toInstant()).toString());
        } else if (v instanceof Date && "epoch".equalsIgnoreCase(dateEncoding)) {
            g.writeNumber(((Date) v).getTime());
        } else if (CoderObjects.isRecord(v)) {
            g.writeStartObject();
            IDataCursor c = CoderObjects.recordData(v).getCursor();
            while (c.next()) {
                // A null key is written as an empty field name, because the generator needs a name
                // for every field.
                g.writeFieldName(c.getKey() == null ? "" : c.getKey());
                write(g, c.getValue());
            }
            c.destroy();
            g.writeEndObject();
        } else if (isArray(v)) {
            g.writeStartArray();
            for (int i = 0; i < Array.getLength(v); i++) {
                write(g, Array.get(v, i));
            }
            g.writeEndArray();
        } else {
            // Anything not matched above is written as its toString text, including a Date when no
            // date encoding is chosen.
            g.writeString(v.toString());
        }
    }

    private static boolean isArray(Object v) {
        // Only arrays of objects count; primitive arrays fail this test.
        return v.getClass().isArray() && !v.getClass().getComponentType().isPrimitive();
    }

    /** The class plain JSON reads the value back as; null for a value it cannot read back. */
    private static Class<?> plainClass(Object v) {
        if (v == null) {
            return null;
        }
        // These four come back as themselves: JSON strings, booleans, integers that fit an int,
        // and floating values, which read always returns as Double.
        if (v instanceof String || v instanceof Boolean || v instanceof Integer || v instanceof Double) {
            return v.getClass();
        }
        // Long and BigInteger read back by magnitude, not by their own class, so the class is
        // taken from the value itself.
        if (v instanceof Long || v instanceof BigInteger) {
            return numberClass(new BigInteger(v.toString()));
        }
        if (v instanceof IData) {
            return Values.class;
        }
        if (isArray(v)) {
            // items are read back as their own class (IData as Values), so the array class
            // follows from what they share
            ArrayList<Object> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) {
                items.add(Array.get(v, i));
            }
            // For example, an Object[] {"a", "b"} gives String[] here, which differs from its own
            // class, so the typed form wraps it and unwrap copies the items back into an Object[].
            return arrayOf(items).getClass();
        }
        return null;
    }

    private static Class<?> numberClass(BigInteger n) {
        // Mirrors the parser's split of integer values: a bitLength of 31 or less fits an int
        // (both 2147483647 and -2147483648 have bitLength 31), 63 or less fits a long, and
        // anything longer needs BigInteger.
        if (n.bitLength() < 32) {
            return Integer.class;
        }
        return n.bitLength() < 64 ? Long.class : BigInteger.class;
    }

    // ---- reading

    private Object read(JsonParser p) throws IOException {
        // Expects the parser to stand on the value's first token. For objects and arrays it leaves
        // the parser on the closing token, which the caller's loop then steps past.
        switch (p.currentToken()) {
            case START_OBJECT:
                Values v = new Values();
                IDataCursor c = v.getCursor();
                while (p.nextToken() == JsonToken.FIELD_NAME) {
                    String key = p.currentName();
                    p.nextToken();
                    // insertAfter keeps fields in document order and keeps a repeated key as a
                    // second pair instead of replacing the first.
                    c.insertAfter(key, read(p));
                }
                c.destroy();
                // In the typed form every object is offered to unwrap, so any object holding
                // exactly the two marker keys is treated as a wrapped value.
                return typed ? unwrap(v) : v;
            case START_ARRAY:
                ArrayList<Object> items = new ArrayList<>();
                while (p.nextToken() != JsonToken.END_ARRAY) {
                    items.add(read(p));
                }
                return arrayOf(items);
            case VALUE_STRING:
                return p.getText();
            case VALUE_NUMBER_INT:
                // getNumberValue gives Integer, Long or BigInteger by size, the split that
                // numberClass mirrors; any number with a fraction or exponent becomes a Double.
                return p.getNumberValue();
            case VALUE_NUMBER_FLOAT:
                return p.getDoubleValue();
            case VALUE_TRUE:
                return Boolean.TRUE;
            case VALUE_FALSE:
                return Boolean.FALSE;
            case VALUE_NULL:
                return null;
            default:
                throw new InvalidDatatypeException("Unexpected JSON token " + p.currentToken());
        }
    }

    /** An array of the one class all non-null items share; else an Object array. */
    private static Object arrayOf(ArrayList<Object> items) {
        // Null items do not count, and IData items count as Values. For example, {"a", null, "b"}
        // gives String[3], {"a", 1} gives Object[2], and an empty or all-null list gives Object[].
        Class<?> common = null;
        for (Object o : items) {
            if (o != null) {
                Class<?> c = o instanceof IData ? Values.class : o.getClass();
                if (common != null && common != c) {
                    common = Object.class;
                    break;
                }
                common = c;
            }
        }
        Object a = Array.newInstance(common == null ? Object.class : common, items.size());
        for (int i = 0; i < items.size(); i++) {
            Object o = items.get(i);
            // IData that is not Values is converted through Values.use so it fits a Values[] slot;
            // this also happens when the array is Object[].
            Array.set(a, i, o instanceof IData && !(o instanceof Values) ? Values.use((IData) o) : o);
        }
        return a;
    }

    /** Rebuilds a value the typed form wrapped with its class. */
    private static Object unwrap(Values v) throws IOException {
        // Only an object with exactly these two keys is a wrapped value; anything else is returned
        // as ordinary data.
        if (v.size() != 2 || !v.containsKey(CLASS_KEY) || !v.containsKey(VALUE_KEY)) {
            return v;
        }
        String cls = v.getString(CLASS_KEY);
        Object content = v.get(VALUE_KEY);
        Class<?> c;
        try {
            c = CoderObjects.load(cls);
        } catch (ClassNotFoundException e) {
            throw new InvalidDatatypeException("Unknown class " + cls + " in JSON data");
        }
        // Numbers are rebuilt from text by class name. String.valueOf also covers content that
        // came back as a JSON number.
        if (Number.class.isAssignableFrom(c)) {
            return CoderObjects.number(cls, String.valueOf(content));
        }
        // The items are copied into an array of the named component type, for example back into
        // Object[] from the String[] that read built.
        if (c.isArray() && content != null && content.getClass().isArray()) {
            int n = Array.getLength(content);
            Object a = Array.newInstance(c.getComponentType(), n);
            for (int i = 0; i < n; i++) {
                Array.set(a, i, Array.get(content, i));
            }
            return a;
        }
        // Object content is handed to fromRecord under the named class; other content goes to
        // deserializeText as text, and null stays null.
        if (content instanceof Values) {
            return CoderObjects.fromRecord(cls, (Values) content);
        }
        return content == null ? null : CoderObjects.deserializeText(content.toString());
    }
}
