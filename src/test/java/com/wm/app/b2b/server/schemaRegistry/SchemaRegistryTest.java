/*
 * Starts an HttpServer on an OS-chosen loopback port before any test runs. It answers the
 * latest-version path of subject orders-value and the by-id path of schema 7 with the same Order
 * record, and points the system property watt.server.schemaRegistry.url at it. The tests fetch
 * that schema through SchemaRegistryInstance and convert it to a document type and back with
 * SchemaConverter. They check RegistrySchemaResolver's cache by counting by-id requests,
 * round-trip an IData through the Avro Coder, and read the ReportBuilder report. importOrder
 * registers a converted Order under a chosen name in the shared current Namespace, so document
 * types added by one test stay visible to the others.
 */
package com.wm.app.b2b.server.schemaRegistry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.wm.app.b2b.server.avro.schema.SchemaConverter;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.streamprocessing.serialization.Coder;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.avro.Schema;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Schemas fetched from a registry (a plain HTTP stand-in on loopback answering the registry's
 * GET paths), cached by id, turned into document types and back, used by the Avro coder, and
 * reported by schema id.
 */
class SchemaRegistryTest {

    /**
     * Record served on both registry paths; its fields, id as string and qty as int, are the
     * reference the round-trip assertions compare against.
     */
    static final String SCHEMA = "{\"type\":\"record\",\"name\":\"Order\",\"namespace\":\"shop\",\"fields\":"
            + "[{\"name\":\"id\",\"type\":\"string\"},{\"name\":\"qty\",\"type\":\"int\"}]}";

    /**
     * Created and started in startRegistry and stopped in stopRegistry; static so both lifecycle
     * methods reach it.
     */
    static HttpServer registry;
    /**
     * Counts only requests to the by-id path, so a test can tell whether a second lookup reached
     * the server; it is shared by all tests, so checks must compare before and after values rather
     * than absolute counts.
     */
    static final AtomicInteger idHits = new AtomicInteger();

    @BeforeAll
    static void startRegistry() throws IOException {
        registry = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The registry sends the schema as a JSON string inside JSON, so every double quote in
        // SCHEMA is prefixed with a backslash and the result is wrapped in quotes.
        String quoted = "\"" + SCHEMA.replace("\"", "\\\"") + "\"";
        // One handler on the root context receives every path; only the two exact paths below get
        // a body.
        registry.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String body = null;
            if (path.equals("/subjects/orders-value/versions/latest")) {
                // Reports id 7 and version 2, the values fetchesConvertsAndCachesSchemas asserts
                // on.
                body = "{\"subject\":\"orders-value\",\"version\":2,\"id\":7,\"schema\":" + quoted + "}";
            } else if (path.equals("/schemas/ids/7")) {
                // Counted before the response is written, so the count is already updated when the
                // lookup returns.
                idHits.incrementAndGet();
                body = "{\"schema\":" + quoted + "}";
            }
            // Any other path, such as the subject nothing, gets status 404 with an error body,
            // which fromSchemaRegistry must turn into an IOException whose message contains HTTP
            // 404.
            byte[] b = (body == null ? "{\"error_code\":40401}" : body).getBytes(StandardCharsets.UTF_8);
            // The length given must equal the number of bytes written below, since a positive
            // length declares a fixed-length response.
            ex.sendResponseHeaders(body == null ? 404 : 200, b.length);
            // Closing the response body stream completes the exchange.
            try (OutputStream os = ex.getResponseBody()) {
                os.write(b);
            }
        });
        registry.start();
        // Set only after start because the port is known only then; every registry fetch in these
        // tests relies on this property naming the local server.
        System.setProperty("watt.server.schemaRegistry.url", "http://127.0.0.1:" + registry.getAddress().getPort());
    }

    @AfterAll
    static void stopRegistry() {
        // Stops at once, without waiting for open exchanges.
        registry.stop(0);
        // Both properties are cleared so they do not leak into other test classes run in the same
        // JVM.
        System.clearProperty("watt.server.schemaRegistry.url");
        System.clearProperty("watt.server.schemaRegistry.resolverType");
    }

    /**
     * Fetches the latest orders-value schema, converts it under the local name Order, renames it
     * and puts it into the current Namespace. It returns the registered record so callers can
     * convert it back.
     */
    static NSRecord importOrder(String name) throws Exception {
        SchemaRegistryInstance latest = SchemaRegistryInstance.fromSchemaRegistry(null, "orders-value", 0);
        NSRecord rec = SchemaConverter.convertToDocumentType(Namespace.current(), "Order", latest.getRegistryDescription(), latest.getSchema());
        // Renaming before putNode lets several copies of one schema coexist under different names,
        // as the report test needs.
        rec.setNSName(NSName.create(name));
        Namespace.current().putNode(rec);
        return rec;
    }

    @Test
    void fetchesConvertsAndCachesSchemas() throws Exception {
        SchemaRegistryInstance latest = SchemaRegistryInstance.fromSchemaRegistry(null, "orders-value", 0);
        assertEquals("7", latest.getRegistryDescription().getSchemaId());
        assertEquals(2, latest.getRegistryDescription().getVersion());
        // The origin is the path that was requested, without host or port.
        assertEquals("/subjects/orders-value/versions/latest", latest.getRegistryDescription().getOriginURI());

        NSRecord rec = SchemaConverter.convertToDocumentType(Namespace.current(), "Order", latest.getRegistryDescription(), latest.getSchema());
        // Converts the document type registered by importOrder back to schema text and reparses
        // it; only the field lists are compared, so the record's name and namespace are not
        // checked.
        Schema back = new Schema.Parser().parse(SchemaConverter.convertToSchema(Namespace.current(), importOrder("streamtest:Order"), false));
        assertEquals(new Schema.Parser().parse(SCHEMA).getFields(), back.getFields());
        assertTrue(rec.isAvro());

        // The counter is shared, so the check is relative. Two lookups through separate resolver
        // instances must return the same Schema object and add exactly one request, which shows
        // the cache is not held per instance.
        int before = idHits.get();
        Schema first = new RegistrySchemaResolver().lookupSchema("7", "orders-value");
        assertSame(first, new RegistrySchemaResolver().lookupSchema("7", "orders-value"));
        assertEquals(before + 1, idHits.get());

        // A subject the handler does not know gets a 404.
        IOException missing = assertThrows(IOException.class, () -> SchemaRegistryInstance.fromSchemaRegistry(null, "nothing", 3));
        assertTrue(missing.getMessage().contains("HTTP 404"), missing.getMessage());
    }

    @Test
    void convertsARootSchemaWhoseListOfOptionalRecordsUsesASubschema() {
        // Item is passed as an extra schema; Cart names it inside a union with null, so the array
        // holds optional records.
        String item = "{\"type\":\"record\",\"name\":\"Item\",\"namespace\":\"shop\",\"fields\":[{\"name\":\"sku\",\"type\":\"string\"}]}";
        String cart = "{\"type\":\"record\",\"name\":\"Cart\",\"namespace\":\"shop\",\"fields\":"
                + "[{\"name\":\"items\",\"type\":{\"type\":\"array\",\"items\":[\"null\",\"Item\"]}}]}";
        NSRecord rec = SchemaConverter.convertToDocumentType(Namespace.current(), "Cart", null, cart, item);
        // An array of that union must become a field of dimension 1, that is, a list of Item
        // documents.
        assertEquals(1, rec.getFieldByName("items").getDimensions());
    }

    @Test
    void exportsAFieldOfAUnionOfSeveralTypesWithItsBranches() {
        // value is a three-branch union that includes null; at is a union of long and an int with
        // the date logical type.
        String reading = "{\"type\":\"record\",\"name\":\"Reading\",\"namespace\":\"shop\",\"fields\":["
                + "{\"name\":\"value\",\"type\":[\"null\",\"int\",\"string\"]},"
                + "{\"name\":\"at\",\"type\":[\"long\",{\"type\":\"int\",\"logicalType\":\"date\"}]}]}";
        NSRecord rec = SchemaConverter.convertToDocumentType(Namespace.current(), "Reading", null, reading);
        Schema back = new Schema.Parser().parse(SchemaConverter.convertToSchema(Namespace.current(), rec, false));
        // Equal field lists after the round trip show that both unions and the logical type
        // survive export.
        assertEquals(new Schema.Parser().parse(reading).getFields(), back.getFields());
    }

    @Test
    void avroCoderEncodesDocumentsAndFindsFramedSchemasById() throws Exception {
        // Registered under its own name so the coder configuration below can refer to it.
        importOrder("streamtest:FramedOrder");
        IData order = IDataFactory.create();
        IDataCursor c = order.getCursor();
        IDataUtil.put(c, "id", "A-1");
        IDataUtil.put(c, "qty", Integer.valueOf(3));
        // The same document is encoded and decoded in each wire format; the wire name is the
        // assertion message, so a failure names the format.
        for (String wire : new String[] {"BINARY", "BINARY_FRAMED"}) {
            IData config = IDataFactory.create();
            IDataUtil.put(config.getCursor(), "type", "AVRO");
            IDataUtil.put(config.getCursor(), "documentTypeName", "streamtest:FramedOrder");
            IDataUtil.put(config.getCursor(), "wireFormat", wire);
            Coder<?> avro = Coder.newInstance(config);
            IData decoded = (IData) avro.genericDecode(avro.genericEncode(order));
            assertEquals("A-1", IDataUtil.getString(decoded.getCursor(), "id"), wire);
            // Compared through String.valueOf so the check does not depend on the Java type of the
            // decoded qty.
            assertEquals("3", String.valueOf(IDataUtil.get(decoded.getCursor(), "qty")), wire);
        }
    }

    @Test
    void reportMarksDocumentTypesSharingASchemaId() throws Exception {
        importOrder("streamtest:OrderA");
        importOrder("streamtest:OrderB");
        // Builds the report sorted by id and reads its rows from reportData.
        IData[] rows = IDataUtil.getIDataArray(new ReportBuilder(ReportBuilder.ReportSort.BY_ID).generateReport().getCursor(), "reportData");
        int seven = 0;
        for (IData row : rows) {
            IDataCursor rc = row.getCursor();
            if ("7".equals(IDataUtil.getString(rc, "id"))) {
                seven++;
                assertEquals("orders-value", IDataUtil.getString(rc, "subject"));
                assertEquals(ReportBuilder.ReportStatus.REDUNDANT.getDescription(), IDataUtil.getString(rc, "status"));
            }
        }
        // At least two, because OrderA and OrderB come from this test and other tests add more
        // document types from the same schema to the shared namespace.
        assertTrue(seven >= 2);
    }
}
