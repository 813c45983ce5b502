/*
 * Starts a server whose home holds the JsonTest package and checks JSON schema validation. It
 * covers a service whose input is a JSON document type, pub.json:validate under the default engine
 * and under the "fge" engine chosen by a config property, and inputs that cannot be validated at
 * all. All tests share one started server and a schema path set before any test runs, and each
 * test invokes services as the administrator. The errors helper turns validate's output into "code
 * message" strings, so that assertions can compare messages from either engine.
 */
package com.talrero.is.json.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.is.oauth.StartedServer;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.util.Config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * JSON schema validation in a started server (with the test package JsonTest): pub.json:validate
 * on both engines, and a service whose input refers to a JSON document type.
 */
class JSONValidationTest {

    /**
     * Absolute path of order.json inside the copied home; set once in start and read by the tests
     * that call pub.json:validate.
     */
    static String schemaPath;

    @BeforeAll
    static void start() throws Exception {
        Path home = StartedServer.copyHome(Files.createTempDirectory("json"), false);
        // The test packages are copied before the server starts, so JsonTest is loaded at startup.
        StartedServer.copy(Paths.get("src/test/resources/jsontest/packages"), home.resolve("packages"));
        schemaPath = home.resolve("packages/JsonTest/resources/order.json").toString();
        StartedServer.start(home);
    }

    @AfterAll
    static void stop() throws Exception {
        StartedServer.stop();
    }

    @BeforeEach
    void asAdministrator() {
        // Runs before each test, so every invoke in every test runs as the administrator.
        StartedServer.asAdministrator();
    }

    /**
     * A missing errors entry yields an empty list. A leading bracketed tag and its trailing space
     * are stripped, so "[x] text" becomes "text", while brackets later in the message are kept.
     */
    static List<String> errors(IDataMap out) {
        List<String> l = new ArrayList<>();
        for (IData e : out.getAsIDataArray("errors", new IData[0])) {
            IDataMap m = new IDataMap(e);
            l.add(m.getAsString("errorCode") + " " + m.getAsString("errorMessage").replaceFirst("^\\[[^]]*\\] ", ""));
        }
        return l;
    }

    @Test
    void serviceInputOfAJsonDocumentTypeIsValidatedAgainstItsSchema() throws Exception {
        // id A12 matches ^A[0-9]+$ and qty 3 meets the minimum of 1, so the call returns normally.
        StartedServer.invoke("jsontest:place", "order", new IDataMap("id", "A12", "qty", 3).getIData());
        // Both fields break the schema: B1 fails the pattern and 0 is below 1. The single
        // exception carries status 400 and reports both violations.
        ServiceException e = assertThrows(ServiceException.class,
                () -> StartedServer.invoke("jsontest:place", "order", new IDataMap("id", "B1", "qty", 0).getIData()));
        assertEquals(400, e.getStatusCode());
        assertTrue(e.getMessage().contains("JSON schema validation failed: string [B1] does not match pattern ^A[0-9]+$"), e.getMessage());
        assertTrue(e.getMessage().contains("JSON schema validation failed: 0 is not greater or equal to 1"), e.getMessage());
    }

    @Test
    void bothEnginesReportEachViolation() throws Exception {
        // isValid comes back as the string "true", and no errors entry is present when the
        // document conforms.
        IDataMap out = StartedServer.invoke("pub.json:validate", "jsonString", "{\"id\":\"A1\",\"items\":[3]}", "schemaPath", schemaPath);
        assertEquals("true", out.get("isValid"));
        assertNull(out.get("errors"));

        // Three violations are present: an id 6 characters long against maxLength 4, an empty
        // items array against a minimum of 1, and the extra key note. The default engine reports
        // all three.
        out = StartedServer.invoke("pub.json:validate", "jsonString", "{\"id\":\"A12345\",\"items\":[],\"note\":1}", "schemaPath", schemaPath);
        assertEquals("false", out.get("isValid"));
        List<String> everit = errors(out);
        assertEquals(3, everit.size(), everit.toString());
        assertTrue(everit.contains("JSV06 JSON schema validation failed: expected maxLength: 4, actual: 6"), everit.toString());
        assertTrue(everit.contains("JSV12 JSON schema validation failed: expected minimum item count: 1, found: 0"), everit.toString());
        assertTrue(everit.contains("JSV20 JSON schema validation failed: extraneous key [note] is not permitted"), everit.toString());

        // Switches the engine; the finally block sets it back to everit, so the other tests see
        // that engine whatever order they run in.
        Config.setProperty("watt.server.json.schemaValidator", "fge");
        try {
            out = StartedServer.invoke("pub.json:validate", "jsonString", "{\"id\":\"A12345\",\"items\":[]}", "schemaPath", schemaPath);
            List<String> fge = errors(out);
            assertEquals(2, fge.size(), fge.toString());
            assertTrue(fge.contains("JSV06 Specified string: \"A12345\" of length: 6 is longer than the allowed maximum value: 4."), fge.toString());
            assertTrue(fge.contains("JSV12 Schema requires a minimum of 1 elements in an array, but the specified instance has 0 elements."), fge.toString());
            // Here items [11] also exceeds the maximum of 10, yet fge reports only the additional
            // property. The next call drops note and gets the maximum error instead.
            out = StartedServer.invoke("pub.json:validate", "jsonString", "{\"id\":\"A1\",\"items\":[11],\"note\":1}", "schemaPath", schemaPath);
            assertEquals(List.of("JSV20 Specified object instance has the following additional properties that the schema does not allow: [\"note\"]."), errors(out));
            out = StartedServer.invoke("pub.json:validate", "jsonString", "{\"id\":\"A1\",\"items\":[11]}", "schemaPath", schemaPath);
            assertEquals(List.of("JSV02 Specified numeric instance: 11 is greater than the allowed maximum value: 10."), errors(out));
        } finally {
            Config.setProperty("watt.server.json.schemaValidator", "everit");
        }
    }

    @Test
    void inputsThatCannotBeValidatedAreRefused() throws Exception {
        // Neither a schemaPath nor a conformsTo is given, so there is nothing to validate against.
        assertThrows(ServiceException.class, () -> StartedServer.invoke("pub.json:validate", "jsonString", "{}"));
        // jsontest:place is a service, not a JSON document type, so it cannot serve as a schema.
        ServiceException e = assertThrows(ServiceException.class,
                () -> StartedServer.invoke("pub.json:validate", "jsonString", "{}", "conformsTo", "jsontest:place"));
        assertTrue(e.getMessage().contains("jsontest:place is not a valid JSON document type"), e.getMessage());
        // The JSON is cut off after the colon and cannot be parsed.
        e = assertThrows(ServiceException.class, () -> StartedServer.invoke("pub.json:validate", "jsonString", "{\"id\":", "schemaPath", schemaPath));
        assertTrue(e.getMessage().contains("The JSON document cannot be read for validation"), e.getMessage());
        // A document already held as IData is also accepted, and it is validated against the
        // schema of the jsontest:order document type.
        assertTrue(StartedServer.invoke("pub.json:validate", "jsonDocument", new IDataMap("id", "A1", "qty", 2).getIData(),
                "conformsTo", "jsontest:order").get("isValid").equals("true"));
    }
}
