/*
 * Round-trip tests for the coders of this package. One sample record from sample() holds every
 * value kind. It is encoded and decoded by the XML, binary and JSON coders, and assertSample()
 * checks each value of the result against the original. Further tests feed hand-written XML and
 * JSON text, shared and self-referencing records, and bad input, to show what each coder keeps,
 * rebuilds or rejects.
 */
package com.wm.util.coder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wm.data.IData;
import com.wm.util.Values;

class CoderRoundTripTest {

    /** A codable object as the server stores them: rebuilt by class name and keys. */
    public static class Point implements Codable {
        String x;
        String y;

        /**
         * The two keys returned here are the only fields a coder sees of a Point.
         */
        public String[] getValueKeys() {
            return new String[] {"x", "y"};
        }

        public Object getValue(String key) {
            // Any key other than "x" yields y, so an unknown key reads as y rather than failing.
            return key.equals("x") ? x : y;
        }

        public void setValue(String key, Object value) {
            // Any key but "x" writes y, and a value that is not a String fails the cast with
            // ClassCastException.
            if (key.equals("x")) {
                x = (String) value;
            } else {
                y = (String) value;
            }
        }
    }

    /** Values of every kind the coders carry, with a repeated key and data nested two deep. */
    private static Values sample() {
        Point p = new Point();
        p.x = "1";
        p.y = "2";
        // The nested string holds <, >, & and a quote plus CR LF, so text coders must escape them
        // and keep the line ending.
        Values inner = new Values(new Object[][] {{"deep", new Values(new Object[][] {{"s", "a <b> & \"c\"\r\n"}})}});
        // Key "str" appears twice to check that duplicates keep their order. "dec" keeps scale 2,
        // and "grid" and "recs" each include an empty row or record.
        return new Values(new Object[][] {
            {"str", "text"}, {"str", "again"}, {"empty", ""}, {"none", null},
            {"int", 5}, {"long", 5L}, {"dec", new BigDecimal("1.50")}, {"flag", Boolean.TRUE},
            {"rec", inner}, {"strs", new String[] {"a", null, "c"}},
            {"grid", new String[][] {{"1", "2"}, {}}}, {"recs", new IData[] {new Values(), inner}},
            {"point", p}, {"date", new Date(1000L)}, {"bytes", new byte[] {1, 2}}});
    }

    private static void assertSample(IData data) {
        Values v = Values.use(data);
        // Comparing the whole key arrays checks order and the repeated "str" key at once.
        assertArrayEquals(sample().getValueKeys(), v.getValueKeys());
        // The second "str" value is read by position, index 1, since its key is not unique.
        assertEquals("again", v.getValueArray()[1]);
        assertEquals("", v.get("empty"));
        assertNull(v.get("none"));
        assertEquals(Integer.valueOf(5), v.get("int"));
        assertEquals(Long.valueOf(5), v.get("long"));
        // BigDecimal.equals also compares scale, so a coder that gave back 1.5 instead of 1.50
        // fails here.
        assertEquals(new BigDecimal("1.50"), v.get("dec"));
        assertEquals(Boolean.TRUE, v.get("flag"));
        assertEquals("a <b> & \"c\"\r\n", v.getValues("rec").getValues("deep").get("s"));
        assertArrayEquals(new String[] {"a", null, "c"}, (String[]) v.get("strs"));
        assertArrayEquals(new String[][] {{"1", "2"}, {}}, (String[][]) v.get("grid"));
        IData[] recs = (IData[]) v.get("recs");
        // The array class must be exactly IData[], not the array class of an implementation such
        // as Values[].
        assertEquals(IData[].class, recs.getClass());
        // The empty Values from sample() must come back as a record with no entries.
        assertEquals("{}", recs[0].toString());
        Point p = (Point) v.get("point");
        assertEquals("1", p.x);
        assertEquals("2", p.y);
        assertEquals(new Date(1000L), v.get("date"));
        assertArrayEquals(new byte[] {1, 2}, (byte[]) v.get("bytes"));
    }

    @Test
    void xmlRoundTripsEveryKindThroughFiles(@TempDir Path dir) throws Exception {
        File f = dir.resolve("data.cnf").toFile();
        new IDataXMLCoder().writeToFile(f, sample());
        assertSample(new IDataXMLCoder().readFromFile(f));
        // The same file is rewritten by XMLCoder, and IDataXMLCoder must also read what XMLCoder
        // writes.
        XMLCoder values = new XMLCoder(true);
        values.writeToFile(f, sample());
        assertSample(values.readFromFile(f));
        assertSample(new IDataXMLCoder().readFromFile(f));
    }

    @Test
    void xmlReadsHandWrittenFiles() throws Exception {
        String cnf = "<?xml version=\"1.0\"?>\n<Values version=\"2.0\">\n"
                + "  <value name=\"alias\">ISInternal</value>\n"
                + "  <array name=\"ports\" type=\"record\" depth=\"1\">\n"
                + "    <record javaclass=\"com.example.Unknown\"><number name=\"port\">5555</number></record>\n"
                + "  </array>\n  <unknown name=\"skipped\"><x/></unknown>\n</Values>\n";
        // Decoding still yields a record for the unknown javaclass and drops the unknown element,
        // which leaves only alias and ports, so size is 2.
        Values v = new XMLCoder().decodeFromBytes(cnf.getBytes(StandardCharsets.UTF_8));
        assertEquals("ISInternal", v.get("alias"));
        Values[] ports = (Values[]) v.get("ports");
        // 5555 fits an int, so the number must come back as an Integer equal to the boxed literal.
        assertEquals(5555, ports[0].get("port"));
        assertEquals(2, v.size());
        // An IDataXMLCoder document wraps one record element instead of a Values root.
        String wrapped = "<IDataXMLCoder version=\"1.0\"><record javaclass=\"com.wm.data.ISMemDataImpl\">"
                + "<value name=\"alias\">ISInternal</value></record></IDataXMLCoder>";
        IData d = new IDataXMLCoder().decode(new ByteArrayInputStream(wrapped.getBytes(StandardCharsets.UTF_8)));
        assertEquals("{alias=ISInternal}", d.toString());
    }

    @Test
    void xmlRefusesANumberElementOfAClassThatIsNoNumber() {
        // The type attribute names String, which is no Number class, so decoding must throw rather
        // than build the value.
        String cnf = "<Values version=\"2.0\"><number name=\"n\" type=\"java.lang.String\">12</number></Values>";
        assertThrows(InvalidDatatypeException.class, () -> new XMLCoder().decodeFromBytes(cnf.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void xmlKeepsSharedRecordsOnlyWithObjectIds() throws Exception {
        Values shared = new Values(new Object[][] {{"k", "v"}});
        Values data = new Values(new Object[][] {{"a", shared}, {"b", shared}});
        XMLCoder coder = new XMLCoder();
        // Without object ids the shared record is written twice and read back as two records with
        // equal text.
        Values plain = coder.decodeFromBytes(coder.encodeToBytes(data));
        assertEquals(plain.get("a").toString(), plain.get("b").toString());
        coder.setUseOIDs(true);
        // With ids, both keys point to one decoded instance.
        Values withIds = coder.decodeFromBytes(coder.encodeToBytes(data));
        assertSame(withIds.get("a"), withIds.get("b"));
        // IDataXMLCoder must refuse a record that contains itself and throw
        // InvalidDatatypeException.
        data.put("self", data);
        assertThrows(InvalidDatatypeException.class, () -> new IDataXMLCoder().encodeToBytes(data));
    }

    @Test
    void binaryRoundTripsEveryKindAndSelfReference() throws Exception {
        IDataBinCoder coder = new IDataBinCoder();
        assertSample(coder.decodeFromBytes(coder.encodeToBytes(sample())));
        Values loop = new Values();
        loop.put("self", loop);
        Values back = Values.use(coder.decodeFromBytes(coder.encodeToBytes(loop)));
        // The binary form keeps object identity, so the decoded record holds itself under "self".
        assertSame(back, back.get("self"));
        // Four zero bytes are not accepted as a binary stream and raise InvalidDatatypeException.
        assertThrows(InvalidDatatypeException.class, () -> coder.decodeFromBytes(new byte[] {0, 0, 0, 0}));
    }

    @Test
    void typedJsonRoundTripsEveryKind() throws Exception {
        // The full sample, including Long, BigDecimal, Date and Point, must survive the round trip
        // through the coder built with true.
        IDataJSONCoder coder = new IDataJSONCoder(true);
        assertSample(coder.decodeFromBytes(coder.encodeToBytes(sample())));
    }

    @Test
    void isoJsonWritesTheDatesAndTimesOfADatabase() throws Exception {
        IDataJSONCoder json = new IDataJSONCoder();
        json.setDateEncoding("ISO8601");
        // java.sql.Date(0) is the epoch and Time(1000) is one second past it, so the expected UTC
        // strings end in 00:00:00Z and 00:00:01Z.
        Values v = new Values(new Object[][] {{"day", new java.sql.Date(0L)}, {"at", new java.sql.Time(1000L)}});
        assertEquals("{\"day\":\"1970-01-01T00:00:00Z\",\"at\":\"1970-01-01T00:00:01Z\"}",
                new String(json.encodeToBytes(v), StandardCharsets.UTF_8));
    }

    @Test
    void plainJsonReadsDocumentsAndRootArrays() throws Exception {
        JSONCoder coder = new JSONCoder();
        // Key "a" repeats with two types, and both entries stay in order.
        Values v = coder.decode("{\"a\":1,\"a\":\"x\",\"big\":12345678901,\"f\":1.5,\"list\":[{\"k\":true}],"
                + "\"names\":[\"p\",\"q\"],\"mixed\":[1,\"s\"],\"n\":null}");
        assertEquals("{a=1, a=x, big=12345678901, f=1.5, list=[{k=true}], names=[p, q], mixed=[1, s], n=null}",
                v.toString());
        // 12345678901 exceeds the int maximum 2147483647, so it is read as a Long.
        assertEquals(Long.valueOf(12345678901L), v.get("big"));
        // Arrays are typed by content: objects give Values[], only strings give String[], and a
        // mix gives Object[].
        assertInstanceOf(Values[].class, v.get("list"));
        assertInstanceOf(String[].class, v.get("names"));
        assertEquals(Object[].class, v.get("mixed").getClass());
        IDataJSONCoder json = new IDataJSONCoder();
        // A root array has no key, so decoding stores it under ROOT_ARRAY, and encoding that
        // record gives the bare array back.
        IData root = json.decodeFromBytes("[{\"id\":1},{\"id\":2}]".getBytes(StandardCharsets.UTF_8));
        assertEquals(2, ((IData[]) Values.use(root).get(IDataJSONCoder.ROOT_ARRAY)).length);
        assertEquals("[{\"id\":1},{\"id\":2}]", new String(json.encodeToBytes(root), StandardCharsets.UTF_8));
        // With UTF-16LE set, encoding and then decoding must reproduce the record from the first
        // decode.
        json.setEncoding(IDataJSONCoder.JSON_ENCODING.fromString("UTF-16LE"));
        byte[] utf16 = json.encodeToBytes(v);
        assertEquals(v.toString(), json.decodeFromBytes(utf16).toString());
    }
}
