/*
 * Decodes a protobuf message descriptor into an IData shaped by a hand-built document type, then
 * checks the name rules of ProtobufUtil. The type declares name, a field list whose number and
 * type are strings, and an options record. The message sets two fields, the second without a type,
 * and sets no options.
 */
package com.wm.util.coder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Values;

class IDataProtoBufCoderTest {

    @Test
    void messageFieldsReadByTheDocumentType() {
        DescriptorProto msg = DescriptorProto.newBuilder().setName("Order")
                .addField(FieldDescriptorProto.newBuilder().setName("id").setNumber(1)
                        .setType(FieldDescriptorProto.Type.TYPE_INT64))
                .addField(FieldDescriptorProto.newBuilder().setName("note").setNumber(2))
                .build();
        NSRecord doc = new NSRecord(null);
        doc.addField("name", NSField.FIELD_STRING, 0);
        NSRecord field = new NSRecord(null, "field", 1);
        field.addField("number", NSField.FIELD_STRING, 0);
        field.addField("type", NSField.FIELD_STRING, 0);
        doc.addField(field);
        doc.addField("options", NSField.FIELD_RECORD, 0);

        // decodeGRPC reads the DescriptorProto itself as the message, so its name and field
        // entries fill the type's keys. The number 1 arrives as the string "1" and the enum as its
        // name TYPE_INT64.
        Values v = Values.use(new IDataProtoBufCoder(doc).decodeGRPC(msg));
        assertEquals("Order", v.get("name"));
        IData[] fields = (IData[]) v.get("field");
        assertEquals(2, fields.length);
        assertEquals("1", Values.use(fields[0]).get("number"));
        assertEquals("TYPE_INT64", Values.use(fields[0]).get("type"));
        // An unset proto field and the unset options record leave no value, so get gives null and
        // containsKey is false.
        assertNull(Values.use(fields[1]).get("type"));
        assertFalse(v.containsKey("options"));

        // order_id2 passes, while 2order, which starts with a digit, fails.
        assertTrue(ProtobufUtil.isValidPbName("order_id2"));
        assertFalse(ProtobufUtil.isValidPbName("2order"));
        // Adding name a second time makes it a duplicate; field, added once, is not.
        doc.addField("name", NSField.FIELD_STRING, 0);
        assertTrue(ProtobufUtil.isDuplicateField(doc, "name"));
        assertFalse(ProtobufUtil.isDuplicateField(doc, "field"));
    }
}
