/*
 * Tests NodeUtil's commands on a fresh copy of the server home in a per-test temporary folder.
 * Before each test the SvcTest package is given the source of svctest.tool. The tests then call
 * NodeUtil either through main, with the home path, a command name and package or class arguments,
 * or through an instance's frag and compile methods. They check the files that appear under the
 * package. Within a test the steps depend on their order: fragments must exist before the source
 * is deleted, because comp has to rebuild the source from them.
 */
package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.is.oauth.StartedServer;
import com.wm.lang.ns.NSName;
import com.wm.util.coder.IDataJSONCoder;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The node utility's command line on a package of a copy of the server home: a Java service
 * class is cut into fragments, put together again from them, and compiled.
 */
class NodeUtilTest {

    /**
     * A new temporary folder for each test method, because the field is an instance field, so no
     * test sees another test's files.
     */
    @TempDir
    Path tmp;

    /**
     * The IS-START and IS-END marker comments enclose the extra imports and the body of upper. The
     * tests look for text from inside those marked regions, namely the Locale import and
     * toUpperCase, after a round trip through fragments.
     */
    static final String SOURCE = "package svctest;\n\nimport com.wm.data.*;\n"
            + "import com.wm.app.b2b.server.ServiceException;\n"
            + "// --- <<IS-START-IMPORTS>> ---\nimport java.util.Locale;\n// --- <<IS-END-IMPORTS>> ---\n\n"
            + "public final class tool\n{\n"
            + "\tpublic static final void upper (IData pipeline)\n        throws ServiceException\n\t{\n"
            + "\t\t// --- <<IS-START(upper)>> ---\n"
            + "\t\tIDataCursor c = pipeline.getCursor();\n"
            + "\t\tif (c.first(\"text\"))\n"
            + "\t\t\tc.setValue(((String) c.getValue()).toUpperCase(Locale.ROOT));\n"
            + "\t\tc.destroy();\n"
            + "\t\t// --- <<IS-END>> ---\n\t}\n}\n";

    /**
     * Set anew by home() before each test: the copied home, the path of tool.java in it, and the
     * home as a string for main's arguments.
     */
    Path home;
    Path src;
    String root;

    /** A copy of the server home with the test packages and the source of svctest.tool. */
    @BeforeEach
    void home() throws Exception {
        home = tmp.resolve("IntegrationServer");
        // The relative path resolves against the working directory, so the tests must run from the
        // project root, where the IntegrationServer folder is expected.
        StartedServer.copy(Paths.get("IntegrationServer"), home);
        // The copied test packages supply SvcTest; the later createAssets check also expects
        // svctest.util:hello, which does not come from SOURCE.
        StartedServer.copy(Paths.get("src/test/resources/svctest/packages"), home.resolve("packages"));
        src = home.resolve("packages/SvcTest/code/source/svctest/tool.java");
        // Creates the source folder if the copy lacks it; if it already exists this does nothing.
        Files.createDirectories(src.getParent());
        // The source is written as UTF-8, which the comp check reads back the same way.
        Files.write(src, SOURCE.getBytes(StandardCharsets.UTF_8));
        root = home.toString();
    }

    @Test
    void fragmentsCompositeAndMakeAJavaServiceClass() throws Exception {
        // Argument order is home, command, package and the fully qualified class name.
        NodeUtil.main(new String[] {root, "frag", "SvcTest", "svctest.tool"});
        File frag = home.resolve("packages/SvcTest/ns/svctest/tool/upper/java.frag").toFile();
        assertTrue(frag.isFile());
        assertTrue(home.resolve("packages/SvcTest/ns/svctest/tool/upper/node.ndf").toFile().isFile());
        // The fragment of upper must carry the method body, not just the signature.
        assertTrue(new String(Files.readAllBytes(frag.toPath()), StandardCharsets.UTF_8).contains("toUpperCase"));

        // Deleting the source first means the following checks can only pass on a file that comp
        // wrote itself.
        Files.delete(src);
        NodeUtil.main(new String[] {root, "comp", "SvcTest", "svctest.tool"});
        String made = new String(Files.readAllBytes(src), StandardCharsets.UTF_8);
        assertTrue(made.contains("public final class tool"));
        assertTrue(made.contains("// --- <<IS-START(upper)>> ---"));
        assertTrue(made.contains("import java.util.Locale;"));

        // make takes only the package; the test expects the class file under code/classes,
        // mirroring the package folders.
        NodeUtil.main(new String[] {root, "make", "SvcTest"});
        assertTrue(home.resolve("packages/SvcTest/code/classes/svctest/tool.class").toFile().isFile());
    }

    @Test
    void aPackageWithADefaultAndAUnicodeSourceCompilesEachInItsOwnEncoding() throws Exception {
        // Java's UTF_16 charset writes a byte order mark before big-endian text, so this file and
        // the UTF-8 tool.java need different decodings to compile together.
        Files.write(src.resolveSibling("wide.java"), "package svctest;\n\npublic class wide {\n}\n".getBytes(StandardCharsets.UTF_16));
        // A null result is what the test takes as a compile with nothing reported.
        assertNull(new NodeUtil(home.toFile()).compile("SvcTest", false));
        assertTrue(home.resolve("packages/SvcTest/code/classes/svctest/tool.class").toFile().isFile());
        assertTrue(home.resolve("packages/SvcTest/code/classes/svctest/wide.class").toFile().isFile());
    }

    @Test
    void aNodeFraggedAsXmlIsFraggedAgainAsJson() throws Exception {
        NodeUtil.main(new String[] {root, "frag", "SvcTest", "svctest.tool"});
        // The JSON fragging runs over the node that was already fragged as XML.
        new NodeUtil(home.toFile()).frag("SvcTest", NSName.create("svctest.tool"), NodeUtilFormat.JSON);
        Path upper = home.resolve("packages/SvcTest/ns/svctest/tool/upper");
        // After the JSON pass, java.frag must decode as JSON, while node.ndf is still expected to
        // decode as XML.
        assertTrue(new IDataJSONCoder(true).readFromFile(upper.resolve("java.frag").toFile()).toString().contains("toUpperCase"));
        assertEquals("java", new XMLCoder().readFromFile(upper.resolve("node.ndf").toFile()).getString("svc_type"));
    }

    @Test
    void aJavaServiceFraggedAsBinaryIsCompositedAgain() throws Exception {
        // The binary fragging runs directly on the source, with no earlier XML pass.
        new NodeUtil(home.toFile()).frag("SvcTest", NSName.create("svctest.tool"), NodeUtilFormat.BIN);
        Files.delete(src);
        NodeUtil.main(new String[] {root, "comp", "SvcTest", "svctest.tool"});
        assertTrue(new String(Files.readAllBytes(src), StandardCharsets.UTF_8).contains("toUpperCase(Locale.ROOT)"));
    }

    @Test
    void updateFragsAndCompilesChangedSourcesAndCreateAssetsListsTheNodes() throws Exception {
        // One update call must produce both the fragment and the compiled class.
        NodeUtil.main(new String[] {root, "update", "SvcTest"});
        assertTrue(home.resolve("packages/SvcTest/ns/svctest/tool/upper/java.frag").toFile().isFile());
        assertTrue(home.resolve("packages/SvcTest/code/classes/svctest/tool.class").toFile().isFile());

        // The assertion message is the whole assets.json text, so a failure shows what was listed.
        NodeUtil.main(new String[] {root, "createAssets", "SvcTest"});
        String assets = new String(Files.readAllBytes(home.resolve("packages/SvcTest/assets.json")), StandardCharsets.UTF_8);
        assertTrue(assets.contains("svctest.tool:upper"), assets);
        assertTrue(assets.contains("svctest.util:hello"), assets);
    }
}
