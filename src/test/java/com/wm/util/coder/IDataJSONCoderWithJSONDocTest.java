/*
 * Checks that a JSON coder built with a document type bends values toward the type's declared
 * shapes, both when decoding and when encoding. String fields become strings, fields of dimension
 * 1 become arrays, and undeclared keys pass through as parsed.
 */
package com.wm.util.coder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Values;

class IDataJSONCoderWithJSONDocTest {

    @Test
    void theDocumentShapesValuesBothWays() throws Exception {
        NSRecord doc = new NSRecord(null);
        doc.addField("id", NSField.FIELD_STRING, 0);
        doc.addField("tags", NSField.FIELD_STRING, 1);
        NSRecord items = new NSRecord(null, "items", 1);
        items.addField("qty", NSField.FIELD_STRING, 0);
        doc.addField(items);
        IDataJSONCoderWithJSONDoc coder = new IDataJSONCoderWithJSONDoc(true, doc);

        // A number 7 goes to the string field id, a lone string to the tags list, and a single
        // object to the items list; extra is not declared in the type.
        String json = "{\"id\":7,\"tags\":\"one\",\"items\":{\"qty\":2},\"extra\":3}";
        Values v = Values.use(coder.decodeFromBytes(json.getBytes(StandardCharsets.UTF_8)));
        assertEquals("7", v.get("id"));
        assertArrayEquals(new String[] {"one"}, (String[]) v.get("tags"));
        assertEquals("2", v.getValuesArray("items")[0].get("qty"));
        assertEquals(3, v.get("extra"));

        Values out = new Values(new Object[][] {{"id", 8}, {"tags", "x"}});
        // Encoding turns 8 into "8" and "x" into ["x"], while the next assertion shows that the
        // Values handed to encodeToBytes still hold 8 and x unchanged.
        assertEquals("{\"id\":\"8\",\"tags\":[\"x\"]}", new String(coder.encodeToBytes(out), StandardCharsets.UTF_8));
        assertEquals("{id=8, tags=x}", out.toString());
    }
}
