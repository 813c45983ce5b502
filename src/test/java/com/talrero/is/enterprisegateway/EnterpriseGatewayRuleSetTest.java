/*
 * Writes five gateway rules into the rule set file of a started server and drives requests through
 * EnterpriseGatewayRuleSet.process, checking which of them are refused with
 * EnterpriseGatewayException. The setup copies a server home, adds a SvcTest package holding the
 * Java service svctest.util:alerted, and starts the server. Only after the start does it write the
 * rules file, into the gateway directory the running server reports. Each request goes through
 * run, which pairs processing with releasing the per-IP in-progress count kept by
 * IPDoSFilterProcessor. Tests use distinct client IPs because the DoSHandler and processor
 * singletons keep their per-IP state across tests. Two tests call DoSHandler and the antivirus
 * processor directly rather than going through the rules.
 */
package com.talrero.is.enterprisegateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.is.enterprisegateway.alert.EnterpriseGatewayAlert;
import com.talrero.is.enterprisegateway.filters.AntiVirusScanFilter;
import com.talrero.is.enterprisegateway.filters.DenialOfServiceFilter;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayException;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayRule;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayRuleSet;
import com.talrero.is.enterprisegateway.processors.AntiVirusScanFilterProcessor;
import com.talrero.is.enterprisegateway.processors.DoSHandler;
import com.talrero.is.enterprisegateway.processors.IPDoSFilterProcessor;
import com.talrero.is.oauth.StartedServer;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.net.HttpHeader;
import com.wm.util.Config;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;

import com.wm.net.HttpInputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.subethamail.smtp.server.SMTPServer;

/**
 * The gateway rules a started server keeps in its enterprisegateway folder, run on requests as the
 * reverse invoke dispatcher runs them once the gateway licence is checked.
 */
class EnterpriseGatewayRuleSetTest {

    @TempDir
    static Path home;

    /**
     * Keys sit at even positions and values at odd ones, as in filter("filterName", "OAuthFilter",
     * "isOAuthEnabled", "true").
     */
    static IData filter(Object... keysAndValues) {
        return IDataMap.of(keysAndValues).getIData();
    }

    /**
     * Every rule built here is enabled with action DENY, and its error message is "Refused by "
     * plus its name; the refusal message the first test asserts comes from this.
     */
    static IData rule(String name, String requestType, IData... filters) {
        return IDataMap.of("ruleName", name, "isRuleEnabled", "true", "requestType", requestType, "action", "DENY",
                "customErrorMessage", "Refused by " + name, "Filters", filters).getIData();
    }

    @BeforeAll
    static void rules() throws Exception {
        // The package, its service node and the server start below all use the home this call
        // returns.
        Path is = StartedServer.copyHome(home, false);
        // the Java service svctest.util:alerted, which a flow service alert runs
        Files.createDirectories(is.resolve("packages/SvcTest"));
        // The manifest sets enabled to yes for SvcTest, whose service the flow alert test expects
        // to run.
        Files.writeString(is.resolve("packages/SvcTest/manifest.v3"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<Values version=\"2.0\"><value name=\"enabled\">yes</value><value name=\"version\">1.0</value></Values>\n");
        // The node is written as a Java service; the flow alert test reads what the service
        // records from svctest.util.alerts.
        StartedServer.writeNode(is.resolve("packages/SvcTest/ns/svctest/util/alerted"),
                new Values(new Object[][] {{"node_type", "service"}, {"svc_type", "java"}}));
        StartedServer.start(is);
        // invokeLimits (INVOKE) combines maximumMessageSize 1, which lets a Content-Length of 100
        // through and refuses 2*1024*1024, with an OAuth filter and a per-IP DoS limit of 3
        // requests with block interval 0. restChecks (REST) checks Oracle SQL injection and
        // refuses app shop on ios when its version is below 2.0. payloadLimits (ALL) allows JSON
        // depth 2, 3 array elements and 1 XML attribute per element. The last two are CUSTOM rules
        // on the directives mailgw and flowgw.
        IData[] rules = {
            rule("invokeLimits", "INVOKE",
                filter("filterName", "MsgSizeLimitFilter", "isMessageSizeEnabled", "true", "maximumMessageSize", "1"),
                filter("filterName", "OAuthFilter", "isOAuthEnabled", "true"),
                filter("filterName", "DoSFilter", "isDOSEnabled", "true", "limitBy", "IP", "maximumRequests", "3",
                        "requestsPerSeconds", "60", "inProgressRequests", "10", "whenLimitExceeds", "Block", "blockInterval", "0")),
            rule("restChecks", "REST",
                filter("filterName", "sqlInjectionFilter", "isSQLInjectionFilterEnabled", "true",
                        "isDBSQLInjectionEnabled", "true", "SQLInjectionDBList", "ORACLE"),
                filter("filterName", "mobileAppProtectionFilter", "isMobileAppProtectionEnabled", "true",
                        "mobileApplications", new IData[] { filter("applicationName", "shop", "deviceType", "ios",
                                "condition", "<", "applicationVersion", "2.0") })),
            rule("payloadLimits", "ALL",
                filter("filterName", "jsonThreatProtectionFilter", "isJSONThreatProtectionEnabled", "true",
                        "applicableContentTypesForJson", "application/json", "maxContainerDepth", "2", "maxArrayElementCount", "3"),
                filter("filterName", "xmlThreatProtectionFilter", "isXMLThreatProtectionEnabled", "true",
                        "applicableContentTypesForXml", "*/xml", "maxAttributeCountPerElement", "1")),
            // a rule of no filters alerts on each request it applies to
            IDataMap.of("ruleName", "mailAlert", "isRuleEnabled", "true", "requestType", "CUSTOM", "customDirectives", "mailgw",
                    "action", "DENY", "alertOption", filter("alertType", "Email", "emailTo", "sec@example.com, ops@example.com")).getIData(),
            IDataMap.of("ruleName", "flowAlert", "isRuleEnabled", "true", "requestType", "CUSTOM", "customDirectives", "flowgw",
                    "action", "DENY", "alertOption", filter("alertType", "flowService", "flowServiceName", "svctest.util:alerted",
                            "runAsUser", "Administrator")).getIData()
        };
        // The whole array is stored as one IData under the RULE key, in the rule set file name
        // inside the server's gateway directory.
        File dir = Server.getResources().getEnterpriseGatewayDir();
        new IDataXMLCoder().writeToFile(new File(dir, EnterpriseGatewayConstants.RULE_SET_CONFIG_FILENAME),
                IDataMap.of(EnterpriseGatewayConstants.RULE, rules).getIData());
    }

    @AfterAll
    static void stop() throws Exception {
        // One server serves all tests, so it stops once after the last.
        StartedServer.stop();
    }

    /**
     * Only the client address, the URL after the host, the query and the header fields are set;
     * there is no body stream, unlike post. An odd number of header arguments makes headers[i + 1]
     * throw ArrayIndexOutOfBoundsException at the last name.
     */
    static HTTPState request(String ip, String url, String query, String... headers) {
        HTTPState state = new HTTPState();
        state.setRemoteHost(ip);
        state.gReqUrl = url;
        state.setHttpRequestUrlQuery(query);
        state.gReqHdr = new HttpHeader(0);
        for (int i = 0; i < headers.length; i += 2) {
            state.gReqHdr.addField(headers[i], headers[i + 1]);
        }
        return state;
    }

    /**
     * The in-progress count of the request's IP is released in a finally block, so a refused
     * request is released just as a passed one is. Each test passes its own internal header, so it
     * can read what processing put there.
     */
    static void run(HTTPState state, HttpHeader internal) throws Exception {
        try {
            EnterpriseGatewayRuleSet.getInstance().process(state, internal);
        } finally {
            IPDoSFilterProcessor.getInstance().decrementInprogressRequestForIP(state);
        }
    }

    @Test
    void invokeRequestsNeedATokenASmallBodyAndAFewRequestsPerClient() throws Exception {
        // with no licence key the dispatchers run no rules: what follows is behind that check
        assertFalse(EnterpriseGatewayUtil.isEnterpriseGatewayLicensed());
        // This confirms the rule set has rules from the file written in setup before any request
        // runs.
        assertTrue(EnterpriseGatewayRuleSet.getInstance().isRulesConfigured());
        HttpHeader internal = new HttpHeader(0);
        // A bearer token with a 100-byte body passes all three invoke filters, and processing
        // marks the given internal header with the field checked next.
        run(request("10.0.0.1", "invoke/a.b:c", null, "Authorization", "Bearer abc", "Content-Length", "100"), internal);
        assertEquals("true", internal.getFieldValue("$$$WebmallowOAuthAccess"));

        // Without a token, the request is refused with the custom message of invokeLimits.
        EnterpriseGatewayException e = assertThrows(EnterpriseGatewayException.class,
                () -> run(request("10.0.0.1", "invoke/a.b:c", null, "Content-Length", "100"), new HttpHeader(0)));
        assertEquals("Refused by invokeLimits", e.getMessage());
        assertThrows(EnterpriseGatewayException.class, () -> run(request("10.0.0.2", "invoke/a.b:c", null,
                "Authorization", "Bearer abc", "Content-Length", String.valueOf(2 * 1024 * 1024)), new HttpHeader(0)));
        // other directives are not this rule's business
        run(request("10.0.0.2", "web/page.html", null, "Content-Length", String.valueOf(2 * 1024 * 1024)), new HttpHeader(0));

        // the fourth request of a client within the interval blocks it until the block is lifted
        run(request("10.0.0.3", "invoke/a.b:c", "access_token=x"), new HttpHeader(0));
        // An access_token query parameter stands in for the Authorization header as the token.
        run(request("10.0.0.3", "invoke/a.b:c", "access_token=x"), new HttpHeader(0));
        run(request("10.0.0.3", "invoke/a.b:c", "access_token=x"), new HttpHeader(0));
        assertThrows(EnterpriseGatewayException.class, () -> run(request("10.0.0.3", "invoke/a.b:c", "access_token=x"), new HttpHeader(0)));
        // the gateway's worker lifts the block once its interval (here none) has passed
        for (long end = System.currentTimeMillis() + 5000; !DoSHandler.getInstance().isIPAllowed("10.0.0.3")
                && System.currentTimeMillis() < end;) {
            // The lift happens on another thread, so the loop polls every 20 ms for at most 5 s.
            Thread.sleep(20);
        }
        // The loop ends either when the IP is allowed or when 5 s have passed; only the first case
        // passes this assertion.
        assertTrue(DoSHandler.getInstance().isIPAllowed("10.0.0.3"));
    }

    /**
     * Blocks of 60 and 0 are added in that order, 100 ms apart, to check that the later, shorter
     * block is lifted on its own while the earlier one still holds.
     */
    @Test
    void aShortBlockIsLiftedWhileAnEarlierLongerOneRuns() throws Exception {
        // The call is made only for its effects; the returned rule set is not kept.
        EnterpriseGatewayRuleSet.getInstance();
        DenialOfServiceFilter hour = new DenialOfServiceFilter("DoSFilter", null);
        hour.setIData(filter("blockInterval", "60"));
        DenialOfServiceFilter none = new DenialOfServiceFilter("DoSFilter", null);
        none.setIData(filter("blockInterval", "0"));
        DoSHandler.getInstance().addIPAddressToDenyList(hour, "10.0.5.1", false);
        // The pause puts the 60 block strictly before the 0 block in time.
        Thread.sleep(100);
        DoSHandler.getInstance().addIPAddressToDenyList(none, "10.0.5.2", false);
        for (long end = System.currentTimeMillis() + 5000; !DoSHandler.getInstance().isIPAllowed("10.0.5.2")
                && System.currentTimeMillis() < end;) {
            Thread.sleep(20);
        }
        assertTrue(DoSHandler.getInstance().isIPAllowed("10.0.5.2"));
        assertFalse(DoSHandler.getInstance().isIPAllowed("10.0.5.1"));
    }

    @Test
    void restRequestsAreCheckedForSQLInjectionAndOldAppVersions() throws Exception {
        String[] current = {"Mobile-Application-Name", "shop", "Mobile-Device-Type", "ios", "Mobile-Application-Version", "2.0"};
        // name=smith has no quote, and version 2.0 is not below 2.0, so both REST filters pass.
        run(request("10.0.1.1", "rest/shop/items", "name=smith", current), new HttpHeader(0));
        // The only difference from the request before is the single quote in o'brien, which the
        // SQL injection filter refuses.
        assertThrows(EnterpriseGatewayException.class, () -> run(request("10.0.1.1", "rest/shop/items", "name=o'brien", current), new HttpHeader(0)));
        // under a mobile application filter a request must name its application
        assertThrows(EnterpriseGatewayException.class, () -> run(request("10.0.1.1", "rest/shop/items", "name=smith"), new HttpHeader(0)));

        // app is effectively final, so the lambdas below can capture it while its elements change
        // between requests; slot 5 is the version and slot 3 the device type.
        String[] app = {"Mobile-Application-Name", "shop", "Mobile-Device-Type", "ios", "Mobile-Application-Version", ""};
        app[5] = "1.5";
        // Version 1.5 is below 2.0 for shop on ios, so the request is refused.
        assertThrows(EnterpriseGatewayException.class, () -> run(request("10.0.1.2", "rest/shop/items", null, app), new HttpHeader(0)));
        // 2.0.1 is not below 2.0, so the request passes.
        app[5] = "2.0.1";
        run(request("10.0.1.2", "rest/shop/items", null, app), new HttpHeader(0));
        // With device type android the ios condition does not match, so even version 1.0 passes.
        app[3] = "android";
        app[5] = "1.0";
        run(request("10.0.1.2", "rest/shop/items", null, app), new HttpHeader(0));
    }

    /** A request read from the connection as the server reads it: header first, then the body it frames. */
    static HTTPState post(String contentType, String body) throws Exception {
        // Content-Length counts the UTF-8 bytes rather than the characters, so a non-ASCII body is
        // still framed right.
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        String head = "POST /web/upload HTTP/1.1\r\nContent-Type: " + contentType + "\r\nContent-Length: " + b.length + "\r\n\r\n";
        HttpInputStream in = new HttpInputStream(new ByteArrayInputStream((head + body).getBytes(StandardCharsets.UTF_8)));
        HTTPState state = request("10.0.2.1", "web/upload", null);
        // The client IP and URL come from request, but the header is replaced by one read from the
        // stream as a request header.
        state.gReqHdr = new HttpHeader(HttpHeader.REQUEST);
        state.gReqHdr.read(in);
        // Once the header has been read, the stream sits at the first body byte, which is where
        // the payload filters read from.
        state.gInStream = in;
        return state;
    }

    @Test
    void bodiesBeyondTheJsonAndXmlLimitsAreRefused() throws Exception {
        // The URL web/upload falls only under payloadLimits. This body has a container depth of 2
        // and an array of 3, both at their limits, and the charset parameter still matches
        // application/json.
        run(post("application/json; charset=UTF-8", "{\"a\": [1, 2, 3], \"b\": {\"c\": 1}}"), new HttpHeader(0));
        // The outer object, a and b make three nested containers, above maxContainerDepth 2.
        assertThrows(EnterpriseGatewayException.class,
                () -> run(post("application/json", "{\"a\": {\"b\": {\"c\": 1}}}"), new HttpHeader(0)));
        // Four elements are above maxArrayElementCount 3.
        assertThrows(EnterpriseGatewayException.class,
                () -> run(post("application/json", "{\"a\": [1, 2, 3, 4]}"), new HttpHeader(0)));
        // a body of another type is not read as JSON
        run(post("text/plain", "{\"a\": {\"b\": {\"c\": 1}}}"), new HttpHeader(0));

        run(post("text/xml", "<a x=\"1\"><b/></a>"), new HttpHeader(0));
        // Two attributes on one element are above maxAttributeCountPerElement 1.
        assertThrows(EnterpriseGatewayException.class, () -> run(post("application/xml", "<a x=\"1\" y=\"2\"/>"), new HttpHeader(0)));
    }

    @Test
    void anEmailAlertIsMailedToTheRecipientsOfTheRule() throws Exception {
        // The SMTP server's handler adds each received message's raw data to the queue.
        BlockingQueue<String> mails = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, which getPortAllocated reads back.
        SMTPServer smtp = SMTPServer.port(0)
                .bindAddress(InetAddress.getLoopbackAddress())
                .messageHandler((context, from, to, data) -> mails.add(new String(data))).build();
        smtp.start();
        try {
            Config.setProperty("watt.server.smtpServer", "127.0.0.1");
            Config.setProperty("watt.server.smtpServerPort", String.valueOf(smtp.getPortAllocated()));
            // mailAlert applies to the mailgw directive and has no filters, so it refuses the
            // request and alerts.
            assertThrows(EnterpriseGatewayException.class, () -> run(request("10.0.3.1", "mailgw/a", null), new HttpHeader(0)));
            // poll gives null if nothing arrives within 10 s, and the assertion after it then
            // fails with the null message.
            String mail = mails.poll(10, TimeUnit.SECONDS);
            // The mail must name both recipients, the rule name in the subject and the client IP.
            assertTrue(mail != null && mail.contains("To: sec@example.com, ops@example.com")
                    && mail.contains("Subject: Enterprise Gateway alert: mailAlert") && mail.contains("Client: 10.0.3.1"), mail);
        } finally {
            smtp.stop();
        }
    }

    @Test
    void aFlowServiceAlertRunsTheServiceAsTheUserOfTheOption() throws Exception {
        // flowAlert applies to flowgw and runs svctest.util:alerted as its alert.
        assertThrows(EnterpriseGatewayException.class, () -> run(request("10.0.3.2", "flowgw/a", null), new HttpHeader(0)));
        // The recorded line is the run-as user, then the rule name, then the client IP.
        assertEquals("Administrator: flowAlert 10.0.3.2", svctest.util.alerts.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void aScanServerThatNeverAnswersRefusesTheRequestOnceTheNetworkTimeoutPasses() throws Exception {
        // The filter is bound to a DENY rule built directly, with no rules file involved.
        EnterpriseGatewayRule rule = new EnterpriseGatewayRule("scan");
        rule.setAction("DENY");
        AntiVirusScanFilter av = new AntiVirusScanFilter("antiVirusFilter", rule);
        // The earlier timeout is kept so finally can set it back.
        String was = Config.getProperty("watt.net.timeout");
        // the scan server takes the connection and never sends a status line
        try (ServerSocket icap = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The loopback socket takes the connection into its backlog but never reads or writes,
            // so no status line comes back.
            av.setIData(filter("icapHost", "127.0.0.1", "icapPort", icap.getLocalPort(), "icapService", "avscan"));
            // Lowering the network timeout to 1 is what ends the wait for the status line.
            Config.setProperty("watt.net.timeout", "1");
            // The call runs on another thread and fails after 20 s, so a hang fails the test
            // instead of stalling the run.
            assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertThrows(EnterpriseGatewayException.class,
                    () -> AntiVirusScanFilterProcessor.getInstance().processFilter(post("text/plain", "hello"), av,
                            new EnterpriseGatewayAlert("scan", "10.0.4.1", "web/upload", ""), new HttpHeader(0), null)));
        } finally {
            // The timeout is restored even when an assertion fails.
            Config.setProperty("watt.net.timeout", was);
        }
    }
}
