/*
 * Converts a protobuf Message into a Values tree guided by an NSRecord. decode walks the record's
 * fields, or every field of the message's descriptor when the record has none, and hands each
 * match to put. put skips unset or empty fields and handles map, repeated and single fields, while
 * scalar converts each value and recurses into decode for nested messages with the matching
 * sub-record. javaClass picks the component type of the arrays built for repeated fields so that
 * they match what scalar returns.
 */
package com.wm.util.coder;

import java.lang.reflect.Array;
import java.util.List;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.EnumValueDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Values;

/**
 * Turns a protocol buffer message into IData shaped by a document type: each field of the
 * document is read from the message field of the same name, string fields as text, document
 * fields from nested messages, list fields from repeated ones. A message field that is not set
 * is left out. A document without fields takes every field of the message.
 */
public class IDataProtoBufCoder {

    private final NSRecord record;

    public IDataProtoBufCoder(NSRecord record) {
        this.record = record;
    }

    /** The request message of a gRPC call as IData. */
    public IData decodeGRPC(Message message) {
        return decode(message, record);
    }

    private static Values decode(Message m, NSRecord rec) {
        Values out = new Values();
        // A null record is treated like one with no fields, so every field of the message is
        // copied.
        NSField[] fields = rec == null ? new NSField[0] : rec.getFields();
        if (fields.length == 0) {
            for (FieldDescriptor fd : m.getDescriptorForType().getFields()) {
                put(out, m, fd, null);
            }
        }
        for (NSField f : fields) {
            // Message fields the record does not name are dropped, and record fields with no
            // message field of that name are skipped without error.
            FieldDescriptor fd = m.getDescriptorForType().findFieldByName(f.getName());
            if (fd != null) {
                put(out, m, fd, f);
            }
        }
        return out;
    }

    private static void put(Values out, Message m, FieldDescriptor fd, NSField f) {
        // Repeated fields, maps included, count as unset when empty; singular fields without
        // presence tracking, such as proto3 plain scalars, are always written, even at their
        // default value.
        if (fd.isRepeated() ? m.getRepeatedFieldCount(fd) == 0 : fd.hasPresence() && !m.hasField(fd)) {
            return;
        }
        Object v = m.getField(fd);
        if (fd.isMapField()) {
            Values map = new Values();
            // A map field comes back from getField as a list of entry messages, each with key and
            // value fields; keys are stringified, so an int32 key 7 becomes "7".
            for (Object entry : (List<?>) v) {
                Message e = (Message) entry;
                FieldDescriptor key = e.getDescriptorForType().findFieldByName("key");
                FieldDescriptor val = e.getDescriptorForType().findFieldByName("value");
                // The map field's own NSField is passed on, so message-typed map values are
                // decoded with it as their record.
                map.put(String.valueOf(e.getField(key)), scalar(val, e.getField(val), f));
            }
            out.put(fd.getName(), map);
        } else if (fd.isRepeated()) {
            List<?> list = (List<?>) v;
            // The component class comes from javaClass so that every element scalar returns fits;
            // repeated string gives String[], a repeated message gives IData[], and repeated int32
            // gives String[] for a string document field, otherwise Object[].
            Object a = Array.newInstance(javaClass(fd, f), list.size());
            for (int i = 0; i < list.size(); i++) {
                Array.set(a, i, scalar(fd, list.get(i), f));
            }
            out.put(fd.getName(), a);
        } else {
            out.put(fd.getName(), scalar(fd, v, f));
        }
    }

    private static Object scalar(FieldDescriptor fd, Object v, NSField f) {
        switch (fd.getJavaType()) {
            case MESSAGE:
                // A nested message uses f as its record only when f is an NSRecord; otherwise it
                // gets null, and all of its fields are copied.
                return decode((Message) v, f instanceof NSRecord ? (NSRecord) f : null);
            case ENUM:
                return ((EnumValueDescriptor) v).getName();
            case BYTE_STRING:
                return ((ByteString) v).toByteArray();
            default:
                // Numbers and booleans stay boxed unless the document field is a string field,
                // where they become text, e.g. int32 42 becomes "42"; strings pass through either
                // way.
                return f != null && f.getType() == NSField.FIELD_STRING ? v.toString() : v;
        }
    }

    private static Class<?> javaClass(FieldDescriptor fd, NSField f) {
        switch (fd.getJavaType()) {
            case MESSAGE:
                return IData.class;
            case ENUM:
            case STRING:
                return String.class;
            case BYTE_STRING:
                return byte[].class;
            default:
                return f != null && f.getType() == NSField.FIELD_STRING ? String.class : Object.class;
        }
    }
}
