/*
 * Answers the server's health, metrics and statistics. The health and Prometheus services write
 * their text straight into the HTTP response through respond, which sets the status code and
 * content type. They also copy the same text into the pipeline for callers that invoke them as
 * services. The statistics services merge the documents that Statistics builds into the pipeline.
 */
package wm.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrero.is.health.SagHealthIndicatorManager;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.HTTPServerUtil;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.stats.prometheus.PrometheusStatsProvider;

import java.nio.charset.StandardCharsets;

/**
 * The wm.server.query services of the server's health, metrics and statistics, and wm.server:ping.
 */
public class query
{
    private query()
    {
    }

    /**
     * Runs the enabled health indicators and answers their JSON report ({"status":"UP|DOWN",...});
     * a server that is down answers with HTTP status 503.
     */
    public static void getServerHealth(IData pipeline) throws Exception
    {
        String json = SagHealthIndicatorManager.current().executeHealthIndicators();
        // The report is parsed only to read its top-level status. A missing status reads as "",
        // and any value other than exactly "UP" counts as down, giving 503.
        boolean up = "UP".equals(new ObjectMapper().readTree(json).path("status").asText());
        // The HTTP answer is set before the pipeline output, so web callers get the raw JSON with
        // a status that matches it.
        respond(json, "application/json", up ? 200 : 503);
        new IDataMap(pipeline).put("health", json);
    }

    /** The metrics of the registered providers in the Prometheus text format. */
    public static void getPrometheusStats(IData pipeline) throws Exception
    {
        String text = PrometheusStatsProvider.text();
        // The content type carries the Prometheus text exposition format version and declares
        // UTF-8, the encoding respond uses.
        respond(text, "text/plain; version=0.0.4; charset=utf-8", 200);
        new IDataMap(pipeline).put("metrics", text);
    }

    /** The server statistics (memory in kilobytes, threads, sessions, requests, errors, counts). */
    public static void getStats(IData pipeline) throws Exception
    {
        IDataUtil.merge(Statistics.getStatValues(), pipeline);
    }

    /** The statistics of each service run so far, under SvcStats; "cachedOnly" keeps the cached ones. */
    public static void getServiceStats(IData pipeline) throws Exception
    {
        IDataMap p = new IDataMap(pipeline);
        // Only the text "true", in any case, turns cachedOnly on; any other value or none means
        // false.
        boolean cachedOnly = "true".equalsIgnoreCase(p.getAsString("cachedOnly"));
        // This flag takes "Y" in any case, unlike cachedOnly, which takes "true".
        boolean prometheus = "Y".equalsIgnoreCase(p.getAsString("prometheus"));
        IDataUtil.merge(Statistics.getSvcStatValues(cachedOnly, prometheus), pipeline);
    }

    /** The circuit breaker counts of each service, under SvcStats. */
    public static void getCircuitBreakerStats(IData pipeline) throws Exception
    {
        IDataUtil.merge(Statistics.getCircuitBreakerValues(), pipeline);
    }

    /** wm.server:ping, the liveness answer: a server that runs it is alive; the pipeline goes back as it came. */
    public static void ping(IData pipeline)
    {
    }

    private static void respond(String body, String contentType, int code)
    {
        // The status goes as text, with no reason phrase.
        HTTPServerUtil.setResponseStatus(String.valueOf(code), null);
        HTTPServerUtil.setResponseHeaders(new String[][] {{"Content-Type", contentType}}, true);
        // The body is always encoded as UTF-8, whatever the content type says.
        Service.setResponse(body.getBytes(StandardCharsets.UTF_8));
    }
}
