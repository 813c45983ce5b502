/*
 * Converts IData to Avro binary data against one record schema and back, optionally with a
 * five-byte registry frame. encode decides on the frame and writes it, then converts the document
 * through toAvro, which walks the schema and picks union branches with fits. decode strips any
 * frame and looks up the writer's schema when a resolver is set. It then reads the datum into the
 * coder's schema and rebuilds IData with fromAvro. Conversion errors name the value's path, built
 * from the schema name and field names.
 */
package com.wm.util.coder;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericFixed;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.AvroSchemaDescription.WireFormat;
import com.wm.lang.ns.SchemaRegistryDescription.FramingFormat;
import com.wm.util.Values;

/**
 * Writes IData as Avro binary data of a record schema and reads it back. The framed wire format
 * puts the registry frame (a zero byte and the schema id as four bytes) before the data; reading
 * it finds the writer's schema through the resolver. The auto format frames when a schema id is
 * known and reads a frame when the data starts with one.
 */
public class IDataAvroCoder extends IDataCoder {

    /**
     * First byte of a registry frame; the schema id follows as a big-endian int.
     */
    private static final int MAGIC = 0;

    private final Schema schema;
    private final WireFormat wireFormat;
    private final String schemaId;
    private final String subject;
    /**
     * May be null; framed data is then read with the coder's own schema as the writer's.
     */
    private final SchemaResolver resolver;

    private IDataAvroCoder(Builder b) {
        // Checked when the coder is built, so a coder always holds a record schema.
        if (b.schema == null || b.schema.getType() != Schema.Type.RECORD) {
            throw new IllegalArgumentException("An Avro record schema is required");
        }
        // A null framing format is accepted; any format other than CONFLUENT is refused.
        if (b.framingFormat != null && b.framingFormat != FramingFormat.CONFLUENT) {
            throw new IllegalArgumentException("Unsupported framing format " + b.framingFormat);
        }
        schema = b.schema;
        // Without a wire format the data is unframed binary.
        wireFormat = b.wireFormat == null ? WireFormat.BINARY : b.wireFormat;
        schemaId = b.schemaId;
        subject = b.subject;
        resolver = b.resolver;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /** The settings of a coder. */
    public static final class Builder {
        private Schema schema;
        private WireFormat wireFormat;
        private String schemaId;
        private String subject;
        private FramingFormat framingFormat;
        private SchemaResolver resolver;

        public Builder avroSchema(Schema schema) {
            this.schema = schema;
            return this;
        }

        public Builder wireFormat(WireFormat wireFormat) {
            this.wireFormat = wireFormat;
            return this;
        }

        public Builder schemaId(String schemaId) {
            this.schemaId = schemaId;
            return this;
        }

        public Builder subject(String subject) {
            this.subject = subject;
            return this;
        }

        public Builder framingFormat(FramingFormat framingFormat) {
            this.framingFormat = framingFormat;
            return this;
        }

        public Builder registryResolver(SchemaResolver resolver) {
            this.resolver = resolver;
            return this;
        }

        /**
         * Settings are checked only in the constructor called here; the setters accept anything.
         */
        public IDataAvroCoder build() {
            return new IDataAvroCoder(this);
        }
    }

    @Override
    public void encode(OutputStream os, IData data) throws IOException {
        // BINARY_FRAMED always frames, BINARY_AUTO only when a schema id is set, other formats
        // never.
        boolean framed = wireFormat == WireFormat.BINARY_FRAMED || (wireFormat == WireFormat.BINARY_AUTO && schemaId != null);
        if (framed) {
            // Reached only for BINARY_FRAMED without an id.
            if (schemaId == null) {
                throw new InvalidDatatypeException("The framed wire format needs a schema id");
            }
            DataOutputStream out = new DataOutputStream(os);
            out.writeByte(MAGIC);
            // The id must be decimal int text; "42" gives the frame bytes 00 00 00 00 2A.
            out.writeInt(Integer.parseInt(schemaId.trim()));
            // Flushed so the frame reaches os ahead of the encoder's data; the DataOutputStream is
            // not closed, since that would close the caller's stream.
            out.flush();
        }
        BinaryEncoder enc = EncoderFactory.get().binaryEncoder(os, null);
        try {
            new GenericDatumWriter<Object>(schema).write(toAvro(schema, data, schema.getName()), enc);
        } catch (RuntimeException e) {
            throw new InvalidDatatypeException("Data does not fit schema " + schema.getFullName() + ": " + e.getMessage());
        }
        // The binary encoder buffers, so without this flush the datum may never reach os.
        enc.flush();
    }

    @Override
    public IData decode(InputStream is) throws IOException {
        // The whole stream is read, since AUTO looks at the first bytes and the Avro decoder then
        // reads from the array.
        byte[] bytes = is.readAllBytes();
        int offset = 0;
        Schema writer = schema;
        boolean framed = wireFormat == WireFormat.BINARY_FRAMED
                || (wireFormat == WireFormat.BINARY_AUTO && bytes.length > 5 && bytes[0] == MAGIC);
        if (framed) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            // BINARY_FRAMED data shorter than five bytes or with another first byte is refused;
            // exactly five bytes is a frame with an empty body.
            if (bytes.length < 5 || in.readByte() != MAGIC) {
                throw new InvalidDatatypeException("Avro data has no registry frame");
            }
            // Big-endian, so 00 00 00 2A after the magic byte gives the id "42".
            String id = Integer.toString(in.readInt());
            if (resolver != null) {
                // The registry id and subject find the schema the data was written with; the
                // coder's schema stays the reader's.
                writer = resolver.lookupSchema(id, subject);
            }
            offset = 5;
        }
        try {
            // Avro resolves the writer's schema into the reader's, so data written with another
            // schema is still read in the coder's; reading starts after the frame.
            Object rec = new GenericDatumReader<Object>(writer, schema)
                    .read(null, DecoderFactory.get().binaryDecoder(bytes, offset, bytes.length - offset, null));
            // The top schema is a record, so fromAvro returns a Values here.
            return (IData) fromAvro(schema, rec);
        } catch (RuntimeException | IOException e) {
            throw new InvalidDatatypeException("Data is not Avro of schema " + schema.getFullName() + ": " + e.getMessage());
        }
    }

    // ---- IData to Avro

    private static Object toAvro(Schema s, Object v, String path) {
        switch (s.getType()) {
            case RECORD:
                GenericData.Record rec = new GenericData.Record(s);
                // A top value or field that is not a document fails here with its path.
                Values data = Values.use(asIData(v, path));
                for (Schema.Field f : s.getFields()) {
                    // The default is used only when the key is absent; a key present with a null
                    // value is converted as null.
                    if (!data.containsKey(f.name()) && f.hasDefaultValue()) {
                        rec.put(f.pos(), GenericData.get().getDefaultValue(f));
                    } else {
                        rec.put(f.pos(), toAvro(f.schema(), data.get(f.name()), path + "/" + f.name()));
                    }
                }
                return rec;
            case UNION:
                // Branches are tried in declared order, so with ["null","long"] the text "12"
                // skips null and becomes the long 12.
                for (Schema branch : s.getTypes()) {
                    if (fits(branch, v)) {
                        return toAvro(branch, v, path);
                    }
                }
                throw new InvalidDatatypeException(path + ": no type of the union fits " + v);
            case STRING:
                // Null passes through unchanged for STRING and ENUM; any other value is written as
                // its text.
                return v == null ? null : v.toString();
            case ENUM:
                return v == null ? null : new GenericData.EnumSymbol(s, v.toString());
            case INT:
                // A Number goes through intValue; anything else is parsed from trimmed text, e.g.
                // " 7 " gives 7, and a null fails in text with its path.
                return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(text(v, path));
            case LONG:
                return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(text(v, path));
            case FLOAT:
                return v instanceof Number ? ((Number) v).floatValue() : Float.valueOf(text(v, path));
            case DOUBLE:
                return v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(text(v, path));
            case BOOLEAN:
                // Boolean.valueOf gives true only for "true" in any case, so "yes" becomes false.
                return v instanceof Boolean ? v : Boolean.valueOf(text(v, path));
            case BYTES:
                // A byte array is used as is; any other value gives the UTF-8 bytes of its text.
                return ByteBuffer.wrap(bytes(v, path));
            case FIXED:
                return new GenericData.Fixed(s, bytes(v, path));
            case ARRAY:
                List<Object> list = new ArrayList<>();
                // Each element's path ends in "[]", e.g. "Order/items[]".
                for (Object item : items(v, path)) {
                    list.add(toAvro(s.getElementType(), item, path + "[]"));
                }
                return list;
            case MAP:
                // A linked map keeps the document's key order; a repeated key keeps its last
                // value.
                Map<String, Object> map = new LinkedHashMap<>();
                IDataCursor c = asIData(v, path).getCursor();
                while (c.next()) {
                    map.put(c.getKey(), toAvro(s.getValueType(), c.getValue(), path + "/" + c.getKey()));
                }
                c.destroy();
                return map;
            default:
                // Only the NULL type is left for this branch.
                return null;
        }
    }

    /** Tells whether a union branch can take the value. */
    private static boolean fits(Schema s, Object v) {
        switch (s.getType()) {
            case NULL:
                return v == null;
            case RECORD:
            case MAP:
                // Any document fits a record or map branch, so the first such branch in the union
                // takes it.
                return v instanceof IData;
            case ARRAY:
                return v instanceof Object[] || v instanceof Collection;
            case STRING:
            case ENUM:
                // Only a String fits a string or enum branch; a number does not.
                return v instanceof String;
            case INT:
            case LONG:
                // Integral boxes or digit text fit, and INT also needs fewer than 32 bits:
                // 2147483648 fits only long, while -2147483648 still fits int.
                return (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte
                        || (v instanceof String && ((String) v).trim().matches("-?\\d+")))
                        && (s.getType() == Schema.Type.LONG || new java.math.BigInteger(v.toString().trim()).bitLength() < 32);
            case FLOAT:
            case DOUBLE:
                // Any Number fits, or decimal text with a leading digit such as "1.5e3"; ".5" does
                // not fit.
                return v instanceof Number || (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d*)?([eE][-+]?\\d+)?"));
            case BOOLEAN:
                // Strings must be exactly "true" or "false", unlike the parsing of a BOOLEAN
                // outside a union.
                return v instanceof Boolean || "true".equals(v) || "false".equals(v);
            default:
                // BYTES and FIXED branches take only byte arrays, though outside a union text is
                // accepted as UTF-8.
                return v instanceof byte[];
        }
    }

    private static IData asIData(Object v, String path) {
        if (v instanceof IData) {
            return (IData) v;
        }
        throw new InvalidDatatypeException(path + ": a document is required, found " + v);
    }

    private static String text(Object v, String path) {
        if (v == null) {
            throw new InvalidDatatypeException(path + ": a value is required");
        }
        return v.toString().trim();
    }

    private static byte[] bytes(Object v, String path) {
        if (v instanceof byte[]) {
            return (byte[]) v;
        }
        return text(v, path).getBytes(StandardCharsets.UTF_8);
    }

    private static Iterable<?> items(Object v, String path) {
        if (v instanceof Object[]) {
            // The array is viewed as a list without copying.
            return java.util.Arrays.asList((Object[]) v);
        }
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        throw new InvalidDatatypeException(path + ": a list is required, found " + v);
    }

    // ---- Avro to IData

    private static Object fromAvro(Schema s, Object v) {
        if (v == null) {
            // Null from a null branch or an unset value stays null before any type is looked at.
            return null;
        }
        switch (s.getType()) {
            case RECORD:
                GenericRecord rec = (GenericRecord) v;
                Values out = new Values();
                for (Schema.Field f : s.getFields()) {
                    // Fields are stored in schema order under their names.
                    out.put(f.name(), fromAvro(f.schema(), rec.get(f.pos())));
                }
                return out;
            case UNION:
                // resolveUnion finds the branch the read datum belongs to, and the datum is then
                // converted by that branch's type.
                return fromAvro(s.getTypes().get(GenericData.get().resolveUnion(s, v)), v);
            case STRING:
            case ENUM:
                // Avro text may arrive as Utf8 or String; toString gives a Java String either way.
                return v.toString();
            case BYTES:
                // duplicate reads the bytes without moving the record's buffer position.
                ByteBuffer b = ((ByteBuffer) v).duplicate();
                byte[] a = new byte[b.remaining()];
                b.get(a);
                return a;
            case FIXED:
                // Cloned so the result does not share the record's array.
                return ((GenericFixed) v).bytes().clone();
            case ARRAY:
                Collection<?> list = (Collection<?>) v;
                // The array is typed by the element schema: an array of long gives Long[], and a
                // union element gives Object[].
                Object arr = Array.newInstance(javaClass(s.getElementType()), list.size());
                int i = 0;
                for (Object item : list) {
                    Array.set(arr, i++, fromAvro(s.getElementType(), item));
                }
                return arr;
            case MAP:
                Values map = new Values();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    // Map keys arrive as Avro text and become Java Strings.
                    map.put(e.getKey().toString(), fromAvro(s.getValueType(), e.getValue()));
                }
                return map;
            default:
                // Numbers, booleans and the rest come back as read.
                return v;
        }
    }

    /** The Java class of the values of a schema; Object for a union. */
    private static Class<?> javaClass(Schema s) {
        switch (s.getType()) {
            case STRING:
            case ENUM:
                return String.class;
            case RECORD:
            case MAP:
                return IData.class;
            case INT:
                return Integer.class;
            case LONG:
                return Long.class;
            case FLOAT:
                return Float.class;
            case DOUBLE:
                return Double.class;
            case BOOLEAN:
                return Boolean.class;
            case BYTES:
            case FIXED:
                return byte[].class;
            case ARRAY:
                // An array schema maps to an array class, e.g. an array of int to Integer[], so a
                // list of such lists is read as Integer[][].
                return Array.newInstance(javaClass(s.getElementType()), 0).getClass();
            default:
                return Object.class;
        }
    }
}
