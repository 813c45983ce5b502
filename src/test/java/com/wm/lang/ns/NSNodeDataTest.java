/*
 * Checks how NSName splits full names into folders and a node and how it validates them. A
 * document type's node file is decoded with XMLCoder into an NSRecord and written back. The other
 * tests cover a signature built from that record and its dependencies, a REST descriptor model
 * taken through XML and rebuilt, and BeanData writing and reading a plain object's fields. The
 * decode and encode helpers turn XML text into Values and back, so each saved-back check compares
 * the whole encoded text, including the order of the pairs.
 */
package com.wm.lang.ns;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.wm.data.IData;
import com.wm.lang.ns.rsd.BasicAuthDefinition;
import com.wm.lang.ns.rsd.RESTOperation;
import com.wm.lang.ns.rsd.RESTOperationType;
import com.wm.lang.ns.rsd.RESTParam;
import com.wm.lang.ns.rsd.RESTParamSourceType;
import com.wm.lang.ns.rsd.RESTParamType;
import com.wm.lang.ns.rsd.RESTResource;
import com.wm.lang.ns.rsd.RestPath;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

/** Node names, signatures, and node files read into their node class and written back. */
class NSNodeDataTest {

    /** A document type's node.ndf as a package holds it, with a pair no node class knows. */
    static final String RECORD_NDF = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<Values version=\"2.0\">\n"
            + "  <record name=\"record\" javaclass=\"com.wm.util.Values\">\n"
            + "    <value name=\"node_type\">record</value>\n"
            + "    <value name=\"node_comment\">An order</value>\n"
            + "    <value name=\"field_name\">Order</value>\n"
            + "    <value name=\"field_type\">record</value>\n"
            + "    <value name=\"field_dim\">0</value>\n"
            + "    <value name=\"nillable\">true</value>\n"
            + "    <array name=\"rec_fields\" type=\"record\" depth=\"1\">\n"
            + "      <record javaclass=\"com.wm.util.Values\">\n"
            + "        <value name=\"field_name\">id</value>\n"
            + "        <value name=\"field_type\">string</value>\n"
            + "        <value name=\"field_dim\">0</value>\n"
            + "      </record>\n"
            + "      <record javaclass=\"com.wm.util.Values\">\n"
            + "        <value name=\"field_name\">lines</value>\n"
            + "        <value name=\"field_type\">recref</value>\n"
            + "        <value name=\"field_dim\">1</value>\n"
            + "        <value name=\"field_opt\">true</value>\n"
            + "        <value name=\"rec_ref\">shop.docs:Line</value>\n"
            + "      </record>\n"
            + "    </array>\n"
            + "    <value name=\"editor_layout\">compact</value>\n"
            + "  </record>\n"
            + "</Values>\n";

    /**
     * The text is read as UTF-8 bytes, matching the encoding its XML declaration names.
     */
    static Values decode(String xml) throws Exception {
        return new XMLCoder().decode(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    static String encode(IData data) throws Exception {
        // Comparing these encoded strings compares every key, value and its position at once.
        return new String(new XMLCoder(true).encodeToBytes(Values.use(data)), StandardCharsets.UTF_8);
    }

    @Test
    void namesSplitIntoFolderAndNode() {
        // The colon separates the folder path from the node name, and dots separate the folders.
        NSName svc = NSName.create("shop.orders:submit");
        assertFalse(svc.isInterface());
        assertEquals("shop.orders", svc.getInterfaceName().toString());
        assertEquals("submit", svc.getNodeName().toString());
        assertEquals(NSName.create("shop.orders"), svc.getParent());
        assertEquals(svc, NSName.create("shop.orders", "submit"));

        NSName folder = NSName.create("shop.orders");
        assertTrue(folder.isInterface());
        assertEquals("orders", folder.getNodeName().toString());
        assertEquals(NSName.create("shop"), folder.getParent());
        // A top-level folder has no parent.
        assertNull(NSName.create("shop").getParent());
        assertEquals(2, svc.getInterfacePath().length);
        // Each folder and then the node become nested directories under the given root:
        // ns/shop/orders/submit.
        assertEquals(new File("ns/shop/orders/submit"), svc.getNodeDir(new File("ns")));

        // validateName gives null for a valid name and a non-null message otherwise. The three
        // refused names have an empty folder segment, a second colon and a space.
        assertNull(NSName.validateName("shop.orders:submit"));
        assertTrue(NSName.validateName("shop..orders:submit") != null);
        assertTrue(NSName.validateName("shop:a:b") != null);
        assertTrue(NSName.validateName("shop.or ders") != null);
    }

    @Test
    void recordNodeFileSavesBackUnchanged() throws Exception {
        Values ndf = decode(RECORD_NDF);
        // The record is created from the "record" Values inside the decoded file.
        NSRecord rec = NSRecord.create(null, ndf.getValues("record"));

        assertEquals("An order", rec.getComment());
        assertEquals(2, rec.getFieldCount());
        NSField lines = rec.getFieldByName("lines");
        // The "recref" field type with rec_ref becomes an NSRecordRef. field_dim 1 is DIM_ARRAY,
        // field_opt "true" makes it optional, and each field points back to its record.
        assertTrue(lines instanceof NSRecordRef);
        assertEquals(NSName.create("shop.docs:Line"), ((NSRecordRef) lines).getTargetName());
        assertEquals(NSField.DIM_ARRAY, lines.getDimensions());
        assertTrue(lines.isOptional());
        assertEquals(rec, lines.getParentRecord());

        Values saved = new Values();
        saved.put("record", rec.getValues());
        // Equal encodings show that getValues writes back every pair in its place, including
        // nillable and editor_layout, which no accessor here reads.
        assertEquals(encode(ndf), encode(saved));

        // A change shows in what is written, and only there.
        rec.getFieldByName("id").setOptional(true);
        // The values are fetched again after the change, and the first rec_fields entry now
        // carries field_opt "true".
        saved.put("record", rec.getValues());
        assertNotEquals(encode(ndf), encode(saved));
        assertEquals("true", Values.use(((IData[]) rec.getValues().get("rec_fields"))[0]).getString("field_opt"));
    }

    @Test
    void signatureReadsItsDocumentsAndReferences() throws Exception {
        Values sig = new Values();
        sig.put(NSSignature.KEY_SIG_IN, decode(RECORD_NDF).getValues("record"));
        // Only the input is given, so getOutput is null.
        NSSignature s = NSSignature.create(null, sig);

        assertEquals("Order", s.getInput().getName());
        assertNull(s.getOutput());
        assertArrayEquals(new String[] {"id", "lines"},
                Arrays.stream(s.getInput().getFields()).map(NSField::getName).toArray());
        // getAsData encodes exactly like the Values the signature was built from.
        assertEquals(encode(sig), encode(s.getAsData()));

        NSRecord out = new NSRecord(null, "output", 0);
        out.addField("count", NSField.FIELD_STRING, 0);
        // The output is attached with setOutput, and getAsData then writes its field under
        // KEY_SIG_OUT.
        s.setOutput(out);
        Values written = Values.use(s.getAsData());
        assertEquals("count", Values.use(((IData[]) written.getValues(NSSignature.KEY_SIG_OUT).get("rec_fields"))[0]).getString("field_name"));

        // deepClone makes an independent record, so clearing the copy leaves the input's two
        // fields in place.
        NSRecord copy = (NSRecord) s.getInput().deepClone();
        copy.removeAllFields();
        assertEquals(2, s.getInput().getFieldCount());

        // The anonymous service only hosts the signature, and its invoke methods return their
        // input. Its dependencies list the record reference in the signature: the target
        // shop.docs:Line at path /lines. The plain string field "id" gives none.
        NSService svc = new NSService(null, null, NSName.create("shop.orders:submit"), NSServiceType.create("flow", "default")) {
            public Values invoke(Values in) {
                return in;
            }

            public IData invoke(IData in) {
                return in;
            }
        };
        svc.setSignature(s);
        NSReference[] refs = svc.getDependencies();
        assertEquals(1, refs.length);
        assertEquals(NSName.create("shop.docs:Line"), refs[0].getReference());
        assertEquals("/lines", refs[0].getPath());
    }

    @Test
    void restDescriptorModelSavesBackUnchanged() throws Exception {
        Values def = new Values();
        def.put(NSNode.KEY_NODE_NSNAME, NSName.create("shop.api:orders"));
        def.put(NSNode.KEY_NODE_TYPE, NSRESTDescriptor.TYPE);
        def.put(NSNode.KEY_NODE_SUBTYPE, NSRESTV2Descriptor.SUBTYPE);
        // The type and subtype in def make create return the V2 descriptor, which is why the cast
        // holds.
        NSRESTV2Descriptor rad = (NSRESTV2Descriptor) NSRESTDescriptor.create(null, def);

        RESTOperation get = new RESTOperation(RESTOperationType.GET);
        get.setNsName("shop.orders:list");
        get.setParameters(Map.of("id", new RESTParam("id",
                RESTParamSourceType.PATH, RESTParamType.LONG, null, true, false)));
        RESTResource res = new RESTResource(NSName.create("shop.api.resources:_orders"));
        res.addOperation(get);
        RestPath path = new RestPath();
        path.addRestResource(res);
        rad.setRestPaths(Map.of("/orders/{id}", path));
        rad.setSecurityDefinitions(Map.of("basic", new BasicAuthDefinition()));
        rad.setGeneratedServices(Map.of("/orders/{id}_GET", NSName.create("shop.orders:list")));

        // The model is saved, passed through XML text, and then rebuilt from what was read.
        IData data = rad.getAsData();
        assertEquals("restDescriptor", Values.use(data).getString(NSNode.KEY_NODE_TYPE));
        Values read = decode(encode(data));
        NSRESTV2Descriptor again = (NSRESTV2Descriptor) NSRESTDescriptor.create(null, read);

        // The comparison is between the read data and its rebuilt form, so one save makes the
        // encoding stable. The checks after it show that resources, the GET operation looked up as
        // "get", the LONG parameter type, the security definition class and the generated service
        // all survive.
        assertEquals(encode(read), encode(again.getAsData()));
        assertEquals(Set.of("shop.api.resources:_orders"), again.getResourceNodeNSNames());
        RESTOperation op = again.getResourcesAsList().get(0).getOperation("get");
        assertEquals(RESTParamType.LONG, op.getParameters().get("id").getType());
        assertTrue(again.getSecurityDefinitions().get("basic") instanceof BasicAuthDefinition);
        assertEquals(NSName.create("shop.orders:list"), again.getGeneratedServices().get("/orders/{id}_GET"));
    }

    /**
     * A plain class with package-private fields and no accessors, used to check BeanData on a
     * float and a primitive array.
     */
    static class Sample {
        float ratio;
        int[] counts;
    }

    @Test
    void beanDataReadsBackFloatsAndArraysItWrote() {
        Sample s = new Sample();
        s.ratio = 1.5f;
        s.counts = new int[] { 1, 2 };
        // read builds a new Sample from the data that write produced, and the float and the array
        // contents must come back equal.
        Sample again = BeanData.read(Sample.class, BeanData.write(s));
        assertEquals(1.5f, again.ratio);
        assertArrayEquals(new int[] { 1, 2 }, again.counts);
    }
}
