/*
 * Round-trips records through IDataAvroCoder against a fixed Avro schema. String values are
 * converted to the schema's long, int, enum and union types, and an absent nullable field decodes
 * to null. The tests cover plain binary and framed output whose schema id comes from a resolver,
 * the branch chosen in an int/long union, and refusal of values the schema cannot hold.
 */
package com.wm.util.coder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.apache.avro.Schema;
import org.junit.jupiter.api.Test;

import com.wm.data.IData;
import com.wm.lang.ns.AvroSchemaDescription.WireFormat;
import com.wm.util.Values;

class IDataAvroCoderTest {

    /**
     * "note" is a nullable string with a null default, and "qty" is a nullable int with no
     * default. The schema also has a string array, an enum, a string map and an array of records
     * holding bytes.
     */
    private static final Schema SCHEMA = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"Order\",\"fields\":["
            + "{\"name\":\"id\",\"type\":\"long\"},"
            + "{\"name\":\"note\",\"type\":[\"null\",\"string\"],\"default\":null},"
            + "{\"name\":\"qty\",\"type\":[\"null\",\"int\"]},"
            + "{\"name\":\"tags\",\"type\":{\"type\":\"array\",\"items\":\"string\"}},"
            + "{\"name\":\"state\",\"type\":{\"type\":\"enum\",\"name\":\"State\",\"symbols\":[\"NEW\",\"DONE\"]}},"
            + "{\"name\":\"attrs\",\"type\":{\"type\":\"map\",\"values\":\"string\"}},"
            + "{\"name\":\"lines\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"record\",\"name\":\"Line\","
            + "\"fields\":[{\"name\":\"sku\",\"type\":\"string\"},{\"name\":\"raw\",\"type\":\"bytes\"}]}}}]}");

    /**
     * Numbers are given as strings and "note" is left out, so encoding must convert and fill them
     * from the schema.
     */
    private static Values order() {
        return new Values(new Object[][] {
            {"id", "42"}, {"qty", "3"}, {"tags", new String[] {"a", "b"}}, {"state", "DONE"},
            {"attrs", new Values(new Object[][] {{"k", "v"}})},
            {"lines", new IData[] {new Values(new Object[][] {{"sku", "x1"}, {"raw", new byte[] {9}}})}}});
    }

    private static void assertOrder(IData d) {
        Values v = Values.use(d);
        // The string "42" comes back as a long because the field is long, and "3" comes back as an
        // int.
        assertEquals(42L, v.get("id"));
        assertNull(v.get("note"));
        assertEquals(3, v.get("qty"));
        assertArrayEquals(new String[] {"a", "b"}, (String[]) v.get("tags"));
        assertEquals("DONE", v.get("state"));
        assertEquals("v", v.getValues("attrs").get("k"));
        Values line = v.getValuesArray("lines")[0];
        assertEquals("x1", line.get("sku"));
        assertArrayEquals(new byte[] {9}, (byte[]) line.get("raw"));
    }

    @Test
    void plainAndFramedDataRoundTrip() throws Exception {
        IDataAvroCoder plain = IDataAvroCoder.newBuilder().avroSchema(SCHEMA).wireFormat(WireFormat.BINARY).build();
        assertOrder(plain.decodeFromBytes(plain.encodeToBytes(order())));

        // Framed output carries schema id "7". On decode, the resolver is asked for that id and
        // checks it.
        IDataAvroCoder framed = IDataAvroCoder.newBuilder().avroSchema(SCHEMA).wireFormat(WireFormat.BINARY_AUTO)
                .schemaId("7").registryResolver((id, subject) -> {
                    assertEquals("7", id);
                    return SCHEMA;
                }).build();
        byte[] bytes = framed.encodeToBytes(order());
        // The framed bytes start with a zero byte, and the id 7 sits in the fifth byte.
        assertEquals(0, bytes[0]);
        assertEquals(7, bytes[4]);
        assertOrder(framed.decodeFromBytes(bytes));
        // The plain coder refuses framed bytes instead of misreading them.
        assertThrows(InvalidDatatypeException.class, () -> plain.decodeFromBytes(bytes));
    }

    @Test
    void aValueTooLargeForAnIntTakesTheLongBranchOfAUnion() throws Exception {
        Schema schema = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"N\",\"fields\":["
                + "{\"name\":\"a\",\"type\":[\"null\",\"int\",\"long\"]},{\"name\":\"b\",\"type\":[\"null\",\"int\",\"long\"]},"
                + "{\"name\":\"c\",\"type\":[\"null\",\"int\",\"long\"]}]}");
        IDataAvroCoder coder = IDataAvroCoder.newBuilder().avroSchema(schema).build();
        // 5000000000 exceeds the int maximum of 2147483647, so both the long and its string form
        // take the long branch. "7" fits an int.
        Values v = Values.use(coder.decodeFromBytes(coder.encodeToBytes(
                new Values(new Object[][] {{"a", 5000000000L}, {"b", "5000000000"}, {"c", "7"}}))));
        assertEquals(5000000000L, v.get("a"));
        assertEquals(5000000000L, v.get("b"));
        assertEquals(7, v.get("c"));
    }

    @Test
    void dataThatDoesNotFitIsRefused() {
        IDataAvroCoder coder = IDataAvroCoder.newBuilder().avroSchema(SCHEMA).build();
        Values bad = order();
        // "many" cannot become the int that qty needs, so encoding fails with
        // InvalidDatatypeException.
        bad.put("qty", "many");
        assertThrows(InvalidDatatypeException.class, () -> coder.encodeToBytes(bad));
    }
}
