/*
 * Runs flow definitions on a pipeline the way a flow service would. The run helper writes the
 * given steps inside a FLOW root to flow.xml, loads them with FlowSvcImpl.loadFlow, wraps them in
 * a FlowRoot and FlowState, invokes the state and returns the final pipeline. Any error is folded
 * into that pipeline under "$error", so each test checks failure and success by that one key. set
 * and step build a MAPSET and a MAP step from a field and a value. One test starts a full server
 * from a copied home instead, so that a package's service can use global variables.
 */
package com.wm.lang.flow;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.is.oauth.StartedServer;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.data.IData;
import com.wm.util.Values;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Flows read from flow.xml the way flow services load them, run on a pipeline: map links, set
 * values and drops, branches, loops, sequences, retries and exits.
 */
class FlowEngineTest {

    @TempDir
    Path tmp;

    /**
     * Every call rewrites the same flow.xml in the temporary directory, so the calls in one test
     * run one after another, each on a fresh definition. The pipeline arguments alternate key and
     * value.
     */
    private IDataMap run(String body, Object... pipeline) throws Exception {
        Path f = tmp.resolve("flow.xml");
        Files.write(f, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<FLOW VERSION=\"3.0\">\n" + body + "\n</FLOW>\n")
                .getBytes(StandardCharsets.UTF_8));
        Values def = new FlowSvcImpl(new Values()).loadFlow(f.toFile());
        FlowState state = new FlowState(new FlowRoot(def), null, new IDataMap(pipeline).getIData());
        state.invoke();
        IDataMap out = new IDataMap(state.getPipeline());
        // The error is stored in the returned pipeline only when present, so a missing "$error"
        // means the flow succeeded. A pipeline key of that name would be overwritten.
        if (state.getError() != null)
            out.put("$error", state.getError().getMessage());
        return out;
    }

    private static String set(String field, String value) {
        // The value is concatenated unescaped into the XMLValues text, so any markup character in
        // it has to be escaped already. The MAPSET always carries OVERWRITE="true".
        return "<MAPSET FIELD=\"" + field + "\" OVERWRITE=\"true\"><DATA ENCODING=\"XMLValues\" I18N=\"true\">"
                + "<Values version=\"2.0\"><value name=\"xml\">" + value + "</value></Values></DATA></MAPSET>";
    }

    /** A MAP step setting one field. */
    private static String step(String field, String value) {
        return "<MAP>" + set(field, value) + "</MAP>";
    }

    @Test
    void mapLinksSetsAndDropsWithDropsLast() throws Exception {
        // The MAPDELETE of /in comes first, yet the copy from /in still receives "v". This shows
        // that drops are applied after links and sets. A copy from a missing field creates no
        // target.
        IDataMap out = run("<MAP MODE=\"STANDALONE\"><MAPDELETE FIELD=\"/in;1;0\"/>"
                + "<MAPCOPY FROM=\"/in;1;0\" TO=\"/doc;2;0/copy;1;0\"/>" + set("/doc;2;0/fixed;1;0", "x")
                + "<MAPCOPY FROM=\"/missing;1;0\" TO=\"/never;1;0\"/></MAP>", "in", "v");
        assertNull(out.get("in"));
        IDataMap doc = new IDataMap((IData) out.get("doc"));
        assertEquals("v", doc.get("copy"));
        assertEquals("x", doc.get("fixed"));
        assertFalse(out.containsKey("never"));
    }

    @Test
    void setValueKeepsExistingUnlessOverwriteAndSubstitutesVariables() throws Exception {
        // OVERWRITE="false" keeps the existing "old". VARIABLES="true" replaces %name% with the
        // pipeline's value, giving "hi Ann".
        IDataMap out = run("<MAP><MAPSET FIELD=\"/a;1;0\" OVERWRITE=\"false\"><DATA ENCODING=\"XMLValues\">"
                + "<Values version=\"2.0\"><value name=\"xml\">new</value></Values></DATA></MAPSET>"
                + "<MAPSET FIELD=\"/b;1;0\" VARIABLES=\"true\"><DATA ENCODING=\"XMLValues\">"
                + "<Values version=\"2.0\"><value name=\"xml\">hi %name%</value></Values></DATA></MAPSET></MAP>",
                "a", "old", "name", "Ann");
        assertEquals("old", out.get("a"));
        assertEquals("hi Ann", out.get("b"));
    }

    /**
     * A flow service of a package, as the started server loads it: its set value with global
     * variables takes the package's own variable before the server's, then the pipeline's.
     */
    @Test
    void setValueWithGlobalVariablesTakesThePackagesOwnBeforeTheServers() throws Exception {
        // Builds a server home with the SvcTest package copied in. A flow service "globals" is
        // added to it by writing its node file and its flow.xml before the server starts, so the
        // server loads it with the package.
        Path home = StartedServer.copyHome(tmp, false);
        Path pkg = home.resolve("packages/SvcTest");
        StartedServer.copy(Paths.get("src/test/resources/svctest/packages/SvcTest"), pkg);
        Path svc = pkg.resolve("ns/svctest/flows/globals");
        StartedServer.writeNode(svc, new Values(new Object[][] {{"node_type", "service"}, {"svc_type", "flow"}}));
        // The replace inserts GLOBALVARIABLES and VARIABLES ahead of the OVERWRITE attribute in
        // the MAPSET tag that set builds. The value names a variable that is both package- and
        // server-wide, one that exists only server-wide with a non-ASCII key, and one that comes
        // only from the pipeline.
        Files.write(svc.resolve("flow.xml"), ("<FLOW VERSION=\"3.0\"><MAP>" + set("/r;1;0", "plain=%plain% uni=%grüße_key% who=%who%")
                .replace("OVERWRITE", "GLOBALVARIABLES=\"true\" VARIABLES=\"true\" OVERWRITE") + "</MAP></FLOW>").getBytes(StandardCharsets.UTF_8));
        // The server is stopped in finally, so a failed assertion does not leave it running for
        // later tests.
        StartedServer.start(home);
        try {
            StartedServer.asAdministrator();
            // "plain" is defined at server level and again for SvcTest. The expected result shows
            // the package's value winning. "who" is not a global variable, so it comes from the
            // pipeline input.
            StartedServer.invoke("wm.server.globalvariables:addGlobalVariable", "key", "plain", "value", "server's");
            StartedServer.invoke("wm.server.globalvariables:addGlobalVariable", "key", "plain", "value", "package's", "packageName", "SvcTest");
            StartedServer.invoke("wm.server.globalvariables:addGlobalVariable", "key", "grüße_key", "value", "Grüße");
            assertEquals("plain=package's uni=Grüße who=Ann", StartedServer.invoke("svctest.flows:globals", "who", "Ann").get("r"));
        } finally {
            StartedServer.stop();
        }
    }

    @Test
    void branchOnRegexLabelsAndEvaluatedLabels() throws Exception {
        // The label is an anchored regex, so "404" matches and "5404" does not. A value that
        // matches no label runs the $default sequence.
        String byRegex = "<BRANCH SWITCH=\"/code\"><SEQUENCE NAME=\"/^4\\d\\d$/\">" + step("/r;1;0", "client") + "</SEQUENCE>"
                + "<SEQUENCE NAME=\"$default\">" + step("/r;1;0", "other") + "</SEQUENCE></BRANCH>";
        assertEquals("client", run(byRegex, "code", "404").get("r"));
        assertEquals("other", run(byRegex, "code", "5404").get("r"));
        // With LABELEXPRESSIONS, each label is evaluated with %n% and %kind% taken from the
        // pipeline. &gt; and &lt; are the XML escapes for > and <. For n=10 and kind=b neither
        // label holds and there is no $default, so nothing sets r.
        String byExpr = "<BRANCH LABELEXPRESSIONS=\"true\"><SEQUENCE NAME=\"%n% &gt; 5 and %kind% == 'a'\">"
                + step("/r;1;0", "big a") + "</SEQUENCE><SEQUENCE NAME=\"%n% &lt;= 5\">" + step("/r;1;0", "small")
                + "</SEQUENCE></BRANCH>";
        assertEquals("big a", run(byExpr, "n", "10", "kind", "a").get("r"));
        assertEquals("small", run(byExpr, "n", "3", "kind", "a").get("r"));
        assertNull(run(byExpr, "n", "10", "kind", "b").get("r"));
    }

    @Test
    void branchOnValueNullAndDefault() throws Exception {
        String flow = "<BRANCH SWITCH=\"/kind\"><SEQUENCE NAME=\"red\">" + step("/r;1;0", "R") + "</SEQUENCE>"
                + "<SEQUENCE NAME=\"$null\">" + step("/r;1;0", "N") + "</SEQUENCE>"
                + "<SEQUENCE NAME=\"$default\">" + step("/r;1;0", "D") + "</SEQUENCE></BRANCH>";
        assertEquals("R", run(flow, "kind", "red").get("r"));
        // With no "kind" in the pipeline the $null sequence runs. "blue" matches no label, so
        // $default runs.
        assertEquals("N", run(flow).get("r"));
        assertEquals("D", run(flow, "kind", "blue").get("r"));
        String labels = "<BRANCH LABELEXPRESSIONS=\"true\"><SEQUENCE NAME=\"%n% &gt; 10 and %n% &lt;= 20\">"
                + step("/r;1;0", "mid") + "</SEQUENCE><SEQUENCE NAME=\"$default\">" + step("/r;1;0", "other")
                + "</SEQUENCE></BRANCH>";
        // 15 lies in (10, 20] and takes the expression label. 9 does not, so it falls to $default.
        assertEquals("mid", run(labels, "n", "15").get("r"));
        assertEquals("other", run(labels, "n", "9").get("r"));
    }

    @Test
    void loopCollectsOutArrayAndRestoresInArray() throws Exception {
        // Inside the loop, /items names the current element. Copying it into /seen appends to the
        // OUT-ARRAY, and afterwards /items holds the whole input array again.
        IDataMap out = run("<LOOP IN-ARRAY=\"/items\" OUT-ARRAY=\"/seen\"><MAP>"
                + "<MAPCOPY FROM=\"/items;1;0\" TO=\"/seen;1;0\"/></MAP></LOOP>",
                "items", new String[] { "a", "b", "c" });
        assertArrayEquals(new String[] { "a", "b", "c" }, (String[]) out.get("seen"));
        assertArrayEquals(new String[] { "a", "b", "c" }, (String[]) out.get("items"));
    }

    @Test
    void mapForEachOverAnArrayInADocumentLeavesThePipelinesArray() throws Exception {
        // The arrays live inside "doc". After the MAPFOREACH, the input array there is unchanged
        // and the output array holds each element copied in order.
        IDataMap out = run("<MAP><MAPFOREACH IN-ARRAY=\"/doc;2;0/items;1;1\" OUT-ARRAY=\"/doc;2;0/seen;1;1\"><MAP>"
                + "<MAPCOPY FROM=\"/doc;2;0/items;1;0\" TO=\"/doc;2;0/seen;1;0\"/></MAP></MAPFOREACH></MAP>",
                "doc", new IDataMap("items", new String[] { "a", "b" }).getIData());
        IDataMap doc = new IDataMap((IData) out.get("doc"));
        assertArrayEquals(new String[] { "a", "b" }, (String[]) doc.get("items"));
        assertArrayEquals(new String[] { "a", "b" }, (String[]) doc.get("seen"));
    }

    @Test
    void exitFromLoopKeepsTheOutArrayCollectedSoFar() throws Exception {
        // The branch switches on the current element, and only "stop" matches the EXIT label. The
        // exit from $loop comes before that iteration's copy, so "seen" keeps i1 and i2, i4 is
        // never visited, and the step after the loop still runs.
        IDataMap out = run("<LOOP IN-ARRAY=\"/items\" OUT-ARRAY=\"/seen\"><BRANCH SWITCH=\"/items\">"
                + "<EXIT NAME=\"stop\" FROM=\"$loop\" SIGNAL=\"SUCCESS\"/></BRANCH><MAP>"
                + "<MAPCOPY FROM=\"/items;1;0\" TO=\"/seen;1;0\"/></MAP></LOOP>" + step("/after;1;0", "y"),
                "items", new String[] { "i1", "i2", "stop", "i4" });
        assertArrayEquals(new String[] { "i1", "i2" }, (String[]) out.get("seen"));
        assertEquals("y", out.get("after"));
    }

    @Test
    void tryFailureRunsCatchAndFinallyRunsEitherWay() throws Exception {
        // FAILURE-MESSAGE substitutes %bad% from the pipeline. Inside the branch, the /./ label
        // matches any non-empty "bad". Without "bad" nothing is selected, so the TRY succeeds.
        String fail = "<EXIT FROM=\"$parent\" SIGNAL=\"FAILURE\" FAILURE-MESSAGE=\"no %bad%\"/>";
        String tryAndFinally = "<SEQUENCE FORM=\"TRY\"><BRANCH SWITCH=\"/bad\"><SEQUENCE NAME=\"/./\">" + fail
                + "</SEQUENCE></BRANCH></SEQUENCE><CATCH/><SEQUENCE FORM=\"FINALLY\">" + step("/finally;1;0", "y") + "</SEQUENCE>";
        // The <CATCH/> placeholder is swapped for a real CATCH sequence, giving a TRY, CATCH and
        // FINALLY trio.
        String flow = tryAndFinally.replace("<CATCH/>", "<SEQUENCE FORM=\"CATCH\">" + step("/caught;1;0", "y") + "</SEQUENCE>");
        IDataMap out = run(flow, "bad", "1");
        // A failure in TRY runs CATCH and then FINALLY, and since it was caught no error remains.
        assertEquals(Arrays.asList("y", "y", null), Arrays.asList(out.get("caught"), out.get("finally"), out.get("$error")));
        out = run(flow);
        // Without "bad" the TRY succeeds: CATCH is skipped and FINALLY still runs.
        assertEquals(Arrays.asList(null, "y", null), Arrays.asList(out.get("caught"), out.get("finally"), out.get("$error")));
        // When the CATCH itself fails, FINALLY still runs and the flow ends with the CATCH's
        // message, "no 2".
        out = run(tryAndFinally.replace("<CATCH/>", "<SEQUENCE FORM=\"CATCH\">" + fail + "</SEQUENCE>"), "bad", "2");
        assertEquals(Arrays.asList("y", "no 2"), Arrays.asList(out.get("finally"), out.get("$error")));
    }

    @Test
    void exitOutOfTryRunsFinallyFirst() throws Exception {
        String fin = "<SEQUENCE FORM=\"FINALLY\"><MAP><MAPCOPY FROM=\"/items;1;0\" TO=\"/last;1;0\"/></MAP></SEQUENCE>";
        // An exit from $flow inside TRY runs FINALLY first, which copies "f" into "last". The flow
        // then ends with success, so the step after it never runs.
        IDataMap out = run("<SEQUENCE FORM=\"TRY\"><EXIT FROM=\"$flow\" SIGNAL=\"SUCCESS\"/></SEQUENCE>" + fin
                + step("/after;1;0", "y"), "items", "f");
        assertEquals(Arrays.asList("f", null, null), Arrays.asList(out.get("last"), out.get("after"), out.get("$error")));
        // Exiting the loop from inside a TRY still runs that iteration's FINALLY, so "last"
        // records the element "stop".
        out = run("<LOOP IN-ARRAY=\"/items\"><SEQUENCE FORM=\"TRY\"><BRANCH SWITCH=\"/items\">"
                + "<EXIT NAME=\"stop\" FROM=\"$loop\" SIGNAL=\"SUCCESS\"/></BRANCH></SEQUENCE>" + fin + "</LOOP>",
                "items", new String[] { "i1", "i2", "stop", "i4" });
        assertEquals("stop", out.get("last"));
    }

    @Test
    void onlyOneCatchRunsAndItsFailureFailsAfterFinally() throws Exception {
        String fail = "<EXIT FROM=\"$parent\" SIGNAL=\"FAILURE\" FAILURE-MESSAGE=\"in %where%\"/>";
        // The TRY fails with "in try". The first CATCH sets where to "catch" and fails again. The
        // second CATCH never runs, FINALLY runs, and the flow's error is the first CATCH's
        // message, "in catch".
        IDataMap out = run("<SEQUENCE FORM=\"TRY\">" + fail + "</SEQUENCE><SEQUENCE FORM=\"CATCH\">"
                + step("/where;1;0", "catch") + fail + "</SEQUENCE><SEQUENCE FORM=\"CATCH\">" + step("/second;1;0", "y")
                + "</SEQUENCE><SEQUENCE FORM=\"FINALLY\">" + step("/finally;1;0", "y") + "</SEQUENCE>", "where", "try");
        assertEquals(Arrays.asList(null, "y", "in catch"), Arrays.asList(out.get("second"), out.get("finally"), out.get("$error")));
    }

    @Test
    void tryCatchFinallyMeanTheSameInSequencesExitingOnDoneOrSuccess() throws Exception {
        // The same TRY, CATCH and FINALLY trio is run inside sequences with different EXIT-ON
        // settings. The TRY succeeds in both.
        String forms = "<SEQUENCE FORM=\"TRY\">" + step("/tried;1;0", "y") + "</SEQUENCE><SEQUENCE FORM=\"CATCH\">"
                + step("/caught;1;0", "y") + "</SEQUENCE><SEQUENCE FORM=\"FINALLY\">" + step("/finally;1;0", "y")
                + "</SEQUENCE>" + step("/after;1;0", "y");
        IDataMap done = run("<SEQUENCE EXIT-ON=\"DONE\">" + forms + "</SEQUENCE>");
        // Under DONE every child runs except the CATCH, which is skipped because the TRY
        // succeeded.
        assertEquals(Arrays.asList("y", null, "y", "y"),
                Arrays.asList(done.get("tried"), done.get("caught"), done.get("finally"), done.get("after")));
        IDataMap success = run("<SEQUENCE EXIT-ON=\"SUCCESS\">" + forms + "</SEQUENCE>");
        // Under SUCCESS the sequence stops after the TRY together with its FINALLY, so "after"
        // never runs. The trio therefore counts as one succeeding child.
        assertEquals(Arrays.asList("y", null, "y", null),
                Arrays.asList(success.get("tried"), success.get("caught"), success.get("finally"), success.get("after")));
    }

    @Test
    void exitFailureFromFlowCarriesItsMessageAndStopsTheFlow() throws Exception {
        // The failure message substitutes x, giving "bad input", and exiting $flow skips the step
        // that follows.
        IDataMap out = run("<EXIT FROM=\"$flow\" SIGNAL=\"FAILURE\" FAILURE-MESSAGE=\"bad %x%\"/>"
                + step("/after;1;0", "y"), "x", "input");
        assertEquals("bad input", out.get("$error"));
        assertFalse(out.containsKey("after"));
        // EXIT FROM="outer" names an enclosing sequence, so it leaves both the inner and the outer
        // sequence and skips the two steps inside them. It signals SUCCESS, so the step after the
        // outer sequence runs and there is no error.
        IDataMap ok = run("<SEQUENCE NAME=\"outer\"><SEQUENCE><EXIT FROM=\"outer\" SIGNAL=\"SUCCESS\"/>"
                + step("/skipped;1;0", "y") + "</SEQUENCE>" + step("/skipped2;1;0", "y") + "</SEQUENCE>"
                + step("/after;1;0", "y"));
        assertNull(ok.get("$error"));
        assertFalse(ok.containsKey("skipped") || ok.containsKey("skipped2"));
        assertEquals("y", ok.get("after"));
    }

    @Test
    void sequenceExitOnSuccessStopsAtFirstSuccessAndDoneIgnoresFailures() throws Exception {
        String fail = "<EXIT FROM=\"$parent\" SIGNAL=\"FAILURE\" FAILURE-MESSAGE=\"no\"/>";
        // Under SUCCESS the failing first child is passed over, the second succeeds and stops the
        // sequence, so "second" never runs and no error remains.
        IDataMap out = run("<SEQUENCE EXIT-ON=\"SUCCESS\"><SEQUENCE>" + fail + "</SEQUENCE><SEQUENCE>"
                + step("/first;1;0", "1") + "</SEQUENCE><SEQUENCE>" + step("/second;1;0", "2") + "</SEQUENCE></SEQUENCE>");
        assertEquals("1", out.get("first"));
        assertFalse(out.containsKey("second"));
        assertNull(out.get("$error"));
        // Under DONE a child's failure is ignored and the later step still runs.
        IDataMap done = run("<SEQUENCE EXIT-ON=\"DONE\"><SEQUENCE>" + fail + "</SEQUENCE>"
                + step("/later;1;0", "2") + "</SEQUENCE>");
        assertEquals("2", done.get("later"));
        assertNull(done.get("$error"));
        // When every child fails under SUCCESS, the sequence fails with the last failure's
        // message.
        assertEquals("no", run("<SEQUENCE EXIT-ON=\"SUCCESS\"><SEQUENCE>" + fail + "</SEQUENCE></SEQUENCE>").get("$error"));
    }

    @Test
    void retryRunsAgainOnFailureUpToCount() throws Exception {
        // The body fails whenever "ok" is absent, so without it every attempt fails and the last
        // "again" is left as the error. With "ok" present the first attempt succeeds.
        String body = "<RETRY COUNT=\"2\" LOOP-ON=\"FAILURE\"><MAP><MAPCOPY FROM=\"/n;1;0\" TO=\"/tries/n;1;0\"/></MAP>"
                + "<BRANCH SWITCH=\"/ok\"><SEQUENCE NAME=\"$null\"><EXIT FROM=\"$parent\" SIGNAL=\"FAILURE\" FAILURE-MESSAGE=\"again\"/>"
                + "</SEQUENCE></BRANCH></RETRY>";
        IDataMap out = run(body, "n", "1");
        assertEquals("again", out.get("$error"));
        assertNull(run(body, "n", "1", "ok", "yes").get("$error"));
    }

    @Test
    void disabledStepsDoNotRun() throws Exception {
        // DISABLED="true" skips the MAP step entirely. The same step without the flag sets "a".
        IDataMap out = run("<MAP DISABLED=\"true\">" + set("/a;1;0", "x") + "</MAP>");
        assertFalse(out.containsKey("a"));
        assertTrue(run("<MAP>" + set("/a;1;0", "x") + "</MAP>").containsKey("a"));
    }
}
