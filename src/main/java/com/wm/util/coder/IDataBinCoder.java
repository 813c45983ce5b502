/*
 * Writes IData as a four-byte header followed by one tagged value, and reads it back. encode hands
 * the root to a fresh BinOut, whose value method walks the data recursively and picks a tag by
 * runtime class. decode checks the header and lets a fresh BinIn mirror that dispatch tag by tag.
 * Records are numbered in the order they are first met, and the writer's identity map and the
 * reader's list assign the same numbers only because both visit values in the same order. All
 * strings share one length-prefixed UTF-8 layout through writeString and readString.
 */
package com.wm.util.coder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

/**
 * The compact binary form of IData, used for cached and stored data. Each value is a tag byte
 * followed by its content; a record met again is written as a reference to its first writing,
 * so shared and self-referring data come back as they were.
 */
public class IDataBinCoder extends IDataCoder {

    private static final int MAGIC = 0x49444231; // "IDB1"

    /**
     * Tag bytes written before each value. BinOut and BinIn must agree on every number, since data
     * written with one numbering would be read as other types under another.
     */
    private static final int NULL = 0;
    private static final int STRING = 1;
    private static final int INTEGER = 2;
    private static final int LONG = 3;
    private static final int DOUBLE = 4;
    private static final int FLOAT = 5;
    private static final int SHORT = 6;
    private static final int BYTE = 7;
    private static final int BOOLEAN = 8;
    private static final int CHARACTER = 9;
    private static final int BIGINTEGER = 10;
    private static final int BIGDECIMAL = 11;
    private static final int RECORD = 12;
    private static final int REF = 13;
    private static final int ARRAY = 14;
    private static final int OBJECT = 15;
    private static final int BYTES = 16;

    /** Sets the loader for the classes that coded data names. */
    public static void setClassLoader(ClassLoader cl) {
        CoderObjects.setClassLoader(cl);
    }

    @Override
    public void encode(OutputStream os, IData data) throws IOException {
        // The wrapper is not closed, because closing it would close the caller's stream; the flush
        // at the end is passed on to that stream.
        DataOutputStream out = new DataOutputStream(os);
        out.writeInt(MAGIC);
        // A new BinOut is made per call, so record numbers start at 0 for every document and a
        // reference never points into another one.
        new BinOut(out).value(data);
        out.flush();
    }

    /** The binary form as bytes, the form that stored checksums are taken over. */
    public byte[] encodeLegacyToBytes(IData data) throws IOException {
        // Delegates to encodeToBytes, so any change to encode also changes the bytes that
        // checksums are taken over.
        return encodeToBytes(data);
    }

    @Override
    public IData decode(InputStream is) throws IOException {
        DataInputStream in = new DataInputStream(is);
        // The header is read before anything else; a stream shorter than four bytes fails here
        // with EOFException from readInt.
        if (in.readInt() != MAGIC) {
            throw new InvalidDatatypeException("Not binary IData");
        }
        Object o = new BinIn(in).value();
        // A well-formed stream whose root is a string, number or null still fails here, since
        // decode returns IData.
        if (!(o instanceof IData)) {
            throw new InvalidDatatypeException("Binary data holds no IData");
        }
        return (IData) o;
    }

    /**
     * The int is the UTF-8 byte count, not the char count, so a two-byte character makes it 2.
     * Null is written as -1 so that it reads back as null rather than as text.
     */
    private static void writeString(DataOutputStream out, String s) throws IOException {
        if (s == null) {
            out.writeInt(-1);
            return;
        }
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    /**
     * Any negative length reads back as null, matching the -1 written for null. A length that runs
     * past the end of the stream fails in readFully with EOFException.
     */
    private static String readString(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            return null;
        }
        byte[] b = new byte[n];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    /**
     * Writes one document. Its identity map of records already written ties an instance to a
     * single encode call.
     */
    private static final class BinOut {

        private final DataOutputStream out;
        /**
         * Keyed by identity, not equals: two equal but distinct records are written twice, while
         * one record reached twice is written once and then referenced. The value is the record's
         * position in writing order.
         */
        private final Map<Object, Integer> ids = new IdentityHashMap<>();

        BinOut(DataOutputStream out) {
            this.out = out;
        }

        /**
         * Records are tested before object arrays and before the serialized fallback, so anything
         * CoderObjects treats as a record is always written pair by pair.
         */
        void value(Object v) throws IOException {
            if (v == null) {
                out.writeByte(NULL);
            } else if (v instanceof String) {
                out.writeByte(STRING);
                writeString(out, (String) v);
            } else if (v instanceof Integer) {
                out.writeByte(INTEGER);
                out.writeInt((Integer) v);
            } else if (v instanceof Long) {
                out.writeByte(LONG);
                out.writeLong((Long) v);
            } else if (v instanceof Double) {
                out.writeByte(DOUBLE);
                out.writeDouble((Double) v);
            } else if (v instanceof Float) {
                out.writeByte(FLOAT);
                out.writeFloat((Float) v);
            } else if (v instanceof Short) {
                out.writeByte(SHORT);
                out.writeShort((Short) v);
            } else if (v instanceof Byte) {
                out.writeByte(BYTE);
                out.writeByte((Byte) v);
            } else if (v instanceof Boolean) {
                out.writeByte(BOOLEAN);
                out.writeBoolean((Boolean) v);
            } else if (v instanceof Character) {
                out.writeByte(CHARACTER);
                out.writeChar((Character) v);
            } else if (v instanceof BigInteger || v instanceof BigDecimal) {
                out.writeByte(v instanceof BigInteger ? BIGINTEGER : BIGDECIMAL);
                writeString(out, v.toString());
            } else if (v instanceof byte[]) {
                out.writeByte(BYTES);
                out.writeInt(((byte[]) v).length);
                out.write((byte[]) v);
            } else if (CoderObjects.isRecord(v)) {
                record(v);
            } else if (v.getClass().isArray() && !v.getClass().getComponentType().isPrimitive()) {
                out.writeByte(ARRAY);
                writeString(out, v.getClass().getComponentType().getName());
                int n = Array.getLength(v);
                out.writeInt(n);
                for (int i = 0; i < n; i++) {
                    value(Array.get(v, i));
                }
            } else {
                byte[] b = CoderObjects.serialize(v);
                if (b == null) {
                    // a live object that cannot be stored is stored as null
                    out.writeByte(NULL);
                    return;
                }
                out.writeByte(OBJECT);
                out.writeInt(b.length);
                out.write(b);
            }
        }

        /**
         * Looks the record up before numbering it. A first meeting takes the next number
         * (ids.size(), so 0, 1, 2 in writing order) and writes the class and pairs; a later
         * meeting writes only REF and that number. Because the number is taken before the pairs
         * are written, a record that contains itself refers back to its own number.
         */
        private void record(Object v) throws IOException {
            Integer id = ids.get(v);
            if (id != null) {
                out.writeByte(REF);
                out.writeInt(id);
                return;
            }
            ids.put(v, ids.size());
            out.writeByte(RECORD);
            writeString(out, CoderObjects.recordClass(v));
            IData data = CoderObjects.recordData(v);
            // Pairs are copied out and the cursor destroyed before any value is written, so the
            // recursive writes never run while this cursor is open. The count written next must
            // equal the number of pairs that follow.
            ArrayList<Object> pairs = new ArrayList<>();
            IDataCursor c = data.getCursor();
            while (c.next()) {
                pairs.add(c.getKey());
                pairs.add(c.getValue());
            }
            c.destroy();
            out.writeInt(pairs.size() / 2);
            for (int i = 0; i < pairs.size(); i += 2) {
                writeString(out, (String) pairs.get(i));
                value(pairs.get(i + 1));
            }
        }
    }

    /**
     * Reads one document. records holds each rebuilt record at the number the writer gave it, so
     * REF n returns records.get(n).
     */
    private static final class BinIn {

        private final DataInputStream in;
        private final ArrayList<Object> records = new ArrayList<>();

        BinIn(DataInputStream in) {
            this.in = in;
        }

        Object value() throws IOException {
            // readByte is signed and all tags are small positives, so a byte above 127 gives a
            // negative tag and ends in default.
            int tag = in.readByte();
            switch (tag) {
                case NULL:
                    return null;
                case STRING:
                    return readString(in);
                case INTEGER:
                    return in.readInt();
                case LONG:
                    return in.readLong();
                case DOUBLE:
                    return in.readDouble();
                case FLOAT:
                    return in.readFloat();
                case SHORT:
                    return in.readShort();
                case BYTE:
                    return in.readByte();
                case BOOLEAN:
                    return in.readBoolean();
                case CHARACTER:
                    return in.readChar();
                case BIGINTEGER:
                    return new BigInteger(readString(in));
                case BIGDECIMAL:
                    return new BigDecimal(readString(in));
                case BYTES:
                // Both are an int length followed by that many bytes. BYTES returns them as they
                // are, and OBJECT hands them to CoderObjects.deserialize.
                case OBJECT:
                    byte[] b = new byte[in.readInt()];
                    in.readFully(b);
                    return tag == BYTES ? b : CoderObjects.deserialize(b);
                case RECORD:
                    return record();
                case REF:
                    int id = in.readInt();
                    // Only numbers already given out are accepted, since the writer emits a
                    // reference only after the record's first writing.
                    if (id < 0 || id >= records.size()) {
                        throw new InvalidDatatypeException("Unknown record reference " + id);
                    }
                    return records.get(id);
                case ARRAY:
                    return array();
                default:
                    throw new InvalidDatatypeException("Unknown binary data type " + tag);
            }
        }

        /**
         * The slot is reserved before the pairs are read, so a reference met inside them resolves
         * to the Values being filled. After fromRecord, the slot is replaced by the rebuilt
         * object, which is what later references get.
         */
        private Object record() throws IOException {
            String cls = readString(in);
            int slot = records.size();
            Values v = new Values();
            records.add(v);
            int n = in.readInt();
            IDataCursor c = v.getCursor();
            for (int i = 0; i < n; i++) {
                String key = readString(in);
                // insertAfter leaves the cursor on the new pair, so pairs keep stream order and a
                // repeated key stays a separate pair.
                c.insertAfter(key, value());
            }
            c.destroy();
            Object o = CoderObjects.fromRecord(cls, v);
            records.set(slot, o);
            return o;
        }

        /**
         * An unknown component class falls back to Object, so data naming a class this loader
         * lacks still loads as Object[]. With a known class, every non-null element must be an
         * instance of it.
         */
        private Object array() throws IOException {
            String cls = readString(in);
            Class<?> component;
            try {
                component = CoderObjects.load(cls);
            } catch (ClassNotFoundException e) {
                component = Object.class;
            }
            int n = in.readInt();
            Object a = Array.newInstance(component, n);
            for (int i = 0; i < n; i++) {
                Object v = value();
                // Checked before Array.set, which would otherwise throw IllegalArgumentException;
                // this way the failure is the coder's own data error naming both classes.
                if (v != null && !component.isInstance(v)) {
                    throw new InvalidDatatypeException("Array of " + cls + " holds a " + v.getClass().getName());
                }
                Array.set(a, i, v);
            }
            return a;
        }
    }
}
