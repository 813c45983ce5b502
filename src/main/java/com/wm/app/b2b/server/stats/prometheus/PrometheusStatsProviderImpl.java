/*
 * Collects server statistics and turns them into a flat list of PrometheusStats metrics for a
 * Prometheus-style exporter. getPrometheusStats invokes a general statistics service, then a
 * per-service statistics service and a circuit-breaker service, and finally reads extra metrics
 * from the monitor API search results. Each source's fields become named metrics with a help text,
 * and many also pass a "counter" type. Built-in metrics share one timestamp taken after the first
 * call, while monitor API metrics carry their own. Missing or placeholder values become "0"
 * through checkStatValue, and as a last step every metric in the list gets a "host" label.
 */
package com.wm.app.b2b.server.stats.prometheus;

import com.talrero.is.monitor.api.API;
import com.talrero.is.monitor.api.ISearchResult;
import com.talrero.is.monitor.api.ISearchResults;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.stats.v1.StatisticsImpl;
import com.wm.lang.ns.NSName;
import com.wm.stats.prometheus.PrometheusStats;
import com.wm.stats.prometheus.PrometheusStatsProvider;
import com.wm.util.Values;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Supplies the "IS" product name and the metric list to the PrometheusStatsProvider base. It holds
 * no instance state, so each call to getPrometheusStats builds a fresh list from fresh service
 * calls.
 */
public class PrometheusStatsProviderImpl extends PrometheusStatsProvider {
	/**
	 * Service that returns the server-wide figures read into in; its output keys, such as
	 * uptimeInSeconds and serverT, are the ones read below.
	 */
	private static final String IS_STATS_SERVICE = "wm.server.query:getStats";
	/**
	 * Service that returns one entry per service under the SvcStats key; it is called with
	 * prometheus set to Y.
	 */
	private static final String IS_SERVICE_STATS_SERVICE = "wm.server.query:getServiceStats";
	/**
	 * Service that returns circuit-breaker counts, also under the SvcStats key, but keyed by
	 * serviceName rather than name.
	 */
	private static final String IS_CIRCUIT_BREAKER_STATS_SERVICE = "wm.server.query:getCircuitBreakerStats";
	/**
	 * execStat value that marks a monitor API record as still running; such records are not turned
	 * into metrics.
	 */
	private static final String INFLIGHT_SERVICE_EXECUTION = "U";

	@Override
	public String getProductName() {
		return "IS";
	}

	/**
	 * Builds the metrics in a fixed order: server-wide figures, package load errors, more server
	 * figures, hybrid or wmic request counts, per-service and circuit-breaker figures, and monitor
	 * API metrics. The host label is added to all of them last.
	 */
	@Override
	public List<PrometheusStats> getPrometheusStats() {

		Values in = null;
		// A failed invoke is logged, not rethrown, and the method carries on reading from in.
		try {
			in = (Values) Service.doInvoke(NSName.create(IS_STATS_SERVICE), new Values());
		} catch (Exception e1) {
			Server.logError(e1);
		}
		// Taken once, so every built-in metric in this scrape reports the same sample time in
		// milliseconds; monitor API metrics use their own record timestamps instead.
		final String timestamp = Long.toString(System.currentTimeMillis());
		final ArrayList<PrometheusStats> stats = new ArrayList<PrometheusStats>();
		PrometheusStats pStat;
		long l;

		// getLong reads these numeric fields directly, while most fields further down are read as
		// strings and passed through checkStatValue.
		l = in.getLong("uptimeInSeconds");
		pStat = new PrometheusStats("sag_is_uptime_seconds", Long.toString(l), timestamp, "Uptime for Server", "counter");
		stats.add(pStat);

		l = in.getLong("serverT");
		pStat = new PrometheusStats("sag_is_server_threads", Long.toString(l), timestamp,
				"The number of server threads currently in use.");
		stats.add(pStat);

		l = in.getLong("serverTMax");
		pStat = new PrometheusStats("sag_is_server_maxthreads", Long.toString(l), timestamp,
				"The maximum number of server threads defined.");
		stats.add(pStat);

		// Multiplying by 1024 gives the figure in bytes, as the metric name says, treating the
		// source field as kilobytes: a maxMem of 524288 becomes 536870912.
		l = in.getLong("maxMem") * 1024;
		pStat = new PrometheusStats("sag_is_max_memory_bytes", Long.toString(l), timestamp,
				"The maximum memory for JVM.", "counter");
		stats.add(pStat);

		l = in.getLong("totalMem") * 1024;
		pStat = new PrometheusStats("sag_is_total_memory_bytes", Long.toString(l), timestamp,
				"The total memory for JVM.", "counter");
		stats.add(pStat);

		l = in.getLong("freeMem") * 1024;
		pStat = new PrometheusStats("sag_is_free_memory_bytes", Long.toString(l), timestamp,
				"The total free memory for JVM.");
		stats.add(pStat);

		l = in.getLong("usedMem") * 1024;
		pStat = new PrometheusStats("sag_is_used_memory_bytes", Long.toString(l), timestamp,
				"The total used memory for JVM.");
		stats.add(pStat);

		// From here on, string fields go through checkStatValue, so an absent, blank or "&nbsp;"
		// field yields "0" rather than a null or placeholder value.
		pStat = new PrometheusStats("sag_is_services", checkStatValue(in.getString("svrT")), timestamp,
				"The total number of running services currently active.");
		stats.add(pStat);

		// Peak and lifetime figures pass "counter" as the fifth argument, while current-level
		// figures use the four-argument constructor.
		pStat = new PrometheusStats("sag_is_max_services", checkStatValue(in.getString("svrTMax")), timestamp,
				"The highest number of running services that have ever been active concurrently on the server.",
				"counter");
		stats.add(pStat);

		pStat = new PrometheusStats("sag_is_service_threads", checkStatValue(in.getString("srvThreadCount")),
				timestamp, "The total number of service threads currently active.");
		stats.add(pStat);

		pStat = new PrometheusStats("sag_is_peak_service_threads", checkStatValue(in.getString("srvThreadCountPeak")),
				timestamp, "The highest number of service threads that have ever been active concurrently.",
				"counter");
		stats.add(pStat);

		pStat = new PrometheusStats("sag_is_system_threads", checkStatValue(in.getString("sysT")), timestamp,
				"The total number of system threads currently active.");
		stats.add(pStat);

		pStat = new PrometheusStats("sag_is_max_system_threads", in.getString("sysTMax"), timestamp,
				"The highest number of system threads that have ever been active concurrently on the server.",
				"counter");
		stats.add(pStat);

		pStat = new PrometheusStats("sag_is_number_current_connections", checkStatValue(in.getString("conn")),
				timestamp, "The total number of sessions currently active.");
		stats.add(pStat);

		pStat = new PrometheusStats("sag_is_max_connections", checkStatValue(in.getString("connMax")), timestamp,
				"The highest number of sessions that have ever run concurrently on the server.", "counter");
		stats.add(pStat);

		pStat = new PrometheusStats("sag_is_average_connection_time", checkStatValue(in.getString("connAvg")),
				timestamp, "The average time per connection.");
		stats.add(pStat);

		// reqTotal covers only the polling interval and has no counter type; reqLifetime below is
		// the since-start total and is the counter.
		pStat = new PrometheusStats("sag_is_http_requests", checkStatValue(in.getString("reqTotal")), timestamp,
				"The total number of requests that were completed during the polling interval.");
		stats.add(pStat);

		pStat = new PrometheusStats("sag_is_total_http_requests", checkStatValue(in.getString("reqLifetime")),
				timestamp, "The total number of requests that were completed since the server was started.", "counter");
		stats.add(pStat);

		pStat = new PrometheusStats("sag_is_avg_time_per_http_requests", checkStatValue(in.getString("reqAvg")),
				timestamp, "The average time per HTTP request.");
		stats.add(pStat);

		pStat = new PrometheusStats("sag_is_service_starts_per_minute", checkStatValue(in.getString("newSvcPM")),
				timestamp, "The number of Service starts per minute.");
		stats.add(pStat);

		pStat = new PrometheusStats("sag_is_service_completions_per_minute", checkStatValue(in.getString("endSvcPM")),
				timestamp, "The number of Service completions per minute.");
		stats.add(pStat);
		pStat = new PrometheusStats("sag_is_request_starts_per_minute", checkStatValue(in.getString("newReqPM")),
				timestamp, "The number of Request starts per minute.");
		stats.add(pStat);

		pStat = new PrometheusStats("sag_is_request_completions_per_minute", checkStatValue(in.getString("endReqPM")),
				timestamp, "The number of Request completions per minute.");
		stats.add(pStat);
		
		
		pStat = new PrometheusStats("sag_is_number_nonservice_errors", checkStatValue(in.getString("errSys")),
				timestamp, "The number of non-Service errors.", "counter");
		stats.add(pStat);

		pStat = new PrometheusStats("sag_is_number_service_errors", checkStatValue(in.getString("errSvc")),
				timestamp, "The number of Service errors.", "counter");
		stats.add(pStat);

		pStat = new PrometheusStats("sag_is_number_nonservice_startup_errors", checkStatValue(in.getString("errStartupIS")),
				timestamp, "The number of IS startup errors.", "counter");
		stats.add(pStat);
		      /*Log packages that failed to load in prometheus*/
		Set<String> packageLoadErrors = StatisticsImpl.getPackageLoadErrors();
		// Adds one metric per package that failed to load, each with the value "true", the type
		// "boolean" and a pkgName label. An empty set adds nothing, so this series exists only
		// while load errors exist.
		for(String pkgName : packageLoadErrors) {
		  pStat = new PrometheusStats("sag_is_package_load_error", "true",
		          timestamp, "The package names with load errors.", "boolean");
		  pStat.addLabels("pkgName", pkgName);
		  stats.add(pStat);
		}

		pStat = new PrometheusStats("sag_is_number_service_invokes", checkStatValue(in.getString("svcInvokeMetric")), timestamp,
				"The number of Service invokes and errors.", "counter");
		stats.add(pStat);

		// startTimeEpoch is reported as a counter whose value is the start time itself rather than
		// a count of events.
		pStat = new PrometheusStats("sag_is_server_startup_Time", checkStatValue(in.getString("startTimeEpoch")), timestamp,
				"The Service startup time (epoch time).", "counter");
		stats.add(pStat);

		pStat = new PrometheusStats("sag_is_number_service_errors_per_minute", checkStatValue(in.getString("errSvcPM")), timestamp,
				"The number of Service errors in the last minute.", "counter");
		stats.add(pStat);

		pStat = new PrometheusStats("sag_is_number_service_errors_excluding_internal_svc_per_minute", checkStatValue(in.getString("errSvcPMwoISInternalSvc")), timestamp,
				"The number of Service errors excluding IS Internal services in the last minute.", "counter");
		stats.add(pStat);

		pStat = new PrometheusStats("sag_is_number_sessions_used", checkStatValue(in.getString("ssnUsed")), timestamp,
				"The number of sessions currently active.");
		stats.add(pStat);

		pStat = new PrometheusStats("sag_is_peak_number_sessions", checkStatValue(in.getString("ssnPeak")), timestamp,
				"The highest number of sessions that have ever run concurrently on the server.", "counter");
		stats.add(pStat);

		pStat = new PrometheusStats("sag_is_max_number_sessions_allowed", checkStatValue(in.getString("ssnMax")), timestamp,
				"The maximum number of HTTP Sessions allowed.");
		stats.add(pStat);

		pStat = new PrometheusStats("sag_is_current_stateful_sessions", checkStatValue(in.getString("connStatefulSessionsCurrent")), timestamp,
				"The number of current stateful HTTP Sessions.");
		stats.add(pStat);

		pStat = new PrometheusStats("sag_is_peak_stateful_sessions", checkStatValue(in.getString("connStatefulSessionsPeak")), timestamp,
				"The peak number of stateful HTTP Sessions.", "counter");
		stats.add(pStat);

		pStat = new PrometheusStats("sag_is_stateful_sessions_limit", checkStatValue(in.getString("connStatefulSessionsLimit")), timestamp,
				"The maximum number of stateful HTTP Sessions allowed.", "counter");
		stats.add(pStat);

		pStat = new PrometheusStats("sag_is_request_duration", checkStatValue(in.getString("reqDur")), timestamp,
				"The total service request time duration for this interval.");
		stats.add(pStat);

		pStat = new PrometheusStats("sag_is_total_request_durations", checkStatValue(in.getString("reqTotDur")), timestamp,
				"The total server duration time since last server restart.", "counter");
		stats.add(pStat);

		pStat = new PrometheusStats("sag_is_service_count", checkStatValue(in.getString("svcCount")), timestamp, "The number of services of custom packages loaded.");
		stats.add(pStat);

		pStat = new PrometheusStats("sag_is_adapter_count", checkStatValue(in.getString("adapterCount")), timestamp, "The number of adapters loaded.");
		stats.add(pStat);

		pStat = new PrometheusStats("sag_is_custom_package_count", checkStatValue(in.getString("packageCount")), timestamp,
				"The number of custom packages loaded.");
		stats.add(pStat);

		pStat = new PrometheusStats("sag_is_system_package_count", checkStatValue(in.getString("systemPackageCount")), timestamp,
				"The number of system packages loaded.");
		stats.add(pStat);

		pStat = new PrometheusStats("sag_is_cloudstream_count", checkStatValue(in.getString("cloudStreamCount")), timestamp,
				"The number of cloud stream connectors loaded.");
		stats.add(pStat);
		
		// The two Server.inILive() checks pick one of two sets. One set holds on-prem hybrid
		// counts from the onPremHybrid* and conPremHybrid* fields; the other holds git and wmic
		// counts from the ilive* and cilive* fields. Several metric names appear in both sets, so
		// a scrape carries only one source for each name.
		if (!Server.inILive()) {
			pStat = new PrometheusStats("sag_is_total_hybrid_requests", checkStatValue(in.getString("onPremHybridTotalReq")), timestamp,
					"The total number of onprem hybrid requests that were completed since the server was started", "counter");
			stats.add(pStat);
			
			pStat = new PrometheusStats("sag_is_success_hybrid_requests", checkStatValue(in.getString("onPremHybridSuccessReq")), timestamp,
					"The  number of successful onprem hybrid requests that were completed since the server was started.", "counter");
			stats.add(pStat);

			pStat = new PrometheusStats("sag_is_failed_hybrid_requests", checkStatValue(in.getString("onPremHybridFailedReq")), timestamp,
					"The  number of failed onprem hybrid requests that were completed since the server was started.", "counter");
			stats.add(pStat);
			
			pStat = new PrometheusStats("sag_is_current_total_hybrid_requests", checkStatValue(in.getString("conPremHybridTotalReq")), timestamp,
					"The total number of requests that were completed during the polling interval.");
			stats.add(pStat);
						
			pStat = new PrometheusStats("sag_is_current_success_hybrid_requests", checkStatValue(in.getString("conPremHybridSuccessReq")), timestamp,
					"The  number of success onprem hybrid requests that were completed during the polling interval.");
			stats.add(pStat);

			pStat = new PrometheusStats("sag_is_current_failed_hybrid_requests", checkStatValue(in.getString("conPremHybridFailedReq")), timestamp,
					"The  number of failed onprem hybrid requests that were completed during the polling interval.");
			stats.add(pStat);			    
		}

		if (Server.inILive()) {
			pStat = new PrometheusStats("sag_wmic_git_connection_count", checkStatValue(in.getString("gitConnectionCount")), timestamp,
					"The number of git connections loaded.");
			stats.add(pStat);

			pStat = new PrometheusStats("sag_wmic_git_connection_error_count", checkStatValue(in.getString("gitConnectionErrorCount")), timestamp,
					"The number of git connections errors.");
			stats.add(pStat);
			
			pStat = new PrometheusStats("sag_is_total_hybrid_requests", checkStatValue(in.getString("iliveHybridTotalReq")), timestamp,
					"The total number of wmic requests that were completed since the server was started", "counter");
			stats.add(pStat);
			
			pStat = new PrometheusStats("sag_is_success_hybrid_requests", checkStatValue(in.getString("iliveHybridSuccessReq")), timestamp,
					"The number of successful wmic requests that were completed since the server was started.", "counter");
			stats.add(pStat);

			pStat = new PrometheusStats("sag_is_failed_hybrid_requests", checkStatValue(in.getString("iliveHybridFailedReq")), timestamp,
					"The number of failed wmic requests that were completed since the server was started.", "counter");
			// Only the total failed metric gets a type label of total; timeout failures use a
			// separate metric name without that label.
			pStat.addLabels("type", "total");
			stats.add(pStat);
			

			pStat = new PrometheusStats("sag_is_failed_hybrid_timeout_requests", checkStatValue(in.getString("iliveHybridTimeoutReq")), timestamp,
					"The number of failed timeout wmic requests that were completed since the server was started.", "counter");
			stats.add(pStat);			
			
			pStat = new PrometheusStats("sag_is_current_total_hybrid_requests", checkStatValue(in.getString("ciliveHybridTotalReq")), timestamp,
					"The total number of wmic requests that were completed during the polling interval.");
			stats.add(pStat);
						
			pStat = new PrometheusStats("sag_is_current_success_hybrid_requests", checkStatValue(in.getString("ciliveHybridSuccessReq")), timestamp,
					"The number of successful wmic requests that were completed during the polling interval.");
			stats.add(pStat);

			pStat = new PrometheusStats("sag_is_current_failed_hybrid_requests", checkStatValue(in.getString("ciliveHybridFailedReq")), timestamp,
					"The number of failed wmic requests that were completed during the polling interval");
			pStat.addLabels("type", "total");
			stats.add(pStat);	
			
			pStat = new PrometheusStats("sag_is_current_failed_timeout_hybrid_requests", checkStatValue(in.getString("ciliveHybridTimeoutReq")), timestamp,
					"The number of failed timeout wmic requests that were completed during the polling interval.");
			stats.add(pStat);
			
						
		}

		// svcStats is sent as input with prometheus set to Y and is then replaced by the service's
		// output; cbStats is sent empty.
		Values svcStats = new Values();
		Values cbStats = new Values();
		svcStats.put("prometheus", "Y");
		// Both invokes share one try. If the first throws, the second is skipped and cbStats stays
		// the empty Values created above.
		try {
			svcStats = (Values) Service.doInvoke(NSName.create(IS_SERVICE_STATS_SERVICE), svcStats);
            cbStats = (Values) Service.doInvoke(NSName.create(IS_CIRCUIT_BREAKER_STATS_SERVICE), cbStats);
		} catch(Exception e) {
			Server.logError(e);
		}

		Values[] svcs = svcStats.getValuesArray("SvcStats");
		// Each service entry yields nine metrics labelled with its name, so the number of series
		// grows with the number of services returned.
		if (svcs != null) {
			for (Values v1 : svcs) {
				final String serviceName = v1.getString("name");

				pStat = new PrometheusStats("sag_is_service_number_access", checkStatValue(v1.getString("sAccessTotal")), timestamp,
						"The number of times that the service has executed since the server was last started.");
				pStat.addLabels("service", serviceName);
				stats.add(pStat);

				pStat = new PrometheusStats("sag_is_service_number_running", checkStatValue(v1.getString("sRunning")), timestamp,
						"The number of service is executing on the server at this instance.");
				pStat.addLabels("service", serviceName);
				stats.add(pStat);

				pStat = new PrometheusStats("sag_is_service_number_cache_hit", checkStatValue(v1.getString("cHitTotal")), timestamp,
						"The total number of times that a cached result for this service has been accessed (hit).");
				pStat.addLabels("service", serviceName);
				stats.add(pStat);

				pStat = new PrometheusStats("sag_is_service_cache_hit_ratio", checkStatValue(v1.getString("cHitRatio")), timestamp,
						"The percentage of service requests that have been fulfilled by retrieving the results from cache.");
				pStat.addLabels("service", serviceName);
				stats.add(pStat);

				pStat = new PrometheusStats("sag_is_service_cache_entries", checkStatValue(v1.getString("cEntries")), timestamp,
						"The number of active cache entries for the service.");
				pStat.addLabels("service", serviceName);
				stats.add(pStat);

				pStat = new PrometheusStats("sag_is_service_cache_expires", checkStatValue(v1.getString("cExpires")), timestamp,
						"The number of expired cache entries for the service.");
				pStat.addLabels("service", serviceName);
				stats.add(pStat);

				pStat = new PrometheusStats("sag_is_service_number_prefetch", checkStatValue(v1.getString("cPrefetchTotal")), timestamp,
						"The total number of times the server has prefetched and cached the results for the service.");
				pStat.addLabels("service", serviceName);
				stats.add(pStat);

				pStat = new PrometheusStats("sag_is_service_number_recent_prefetch", checkStatValue(v1.getString("cPrefetched")), timestamp,
						"The total number of times the server has prefetched and cached the results for the service in the last poll interval (10 mins default)");
				pStat.addLabels("service", serviceName);
				stats.add(pStat);

				pStat = new PrometheusStats("sag_is_service_number_errors", checkStatValue(v1.getString("cSvcErrors")), timestamp,
						"The total number of errors for the service.");
				pStat.addLabels("service", serviceName);
				stats.add(pStat);
				
				// When Server.inILive() is true, each entry may also yield tenant-level
				// integration metrics labelled by env and stage.
				if (Server.inILive()) {
	                String host;
	                // The host name is looked up for each service entry. Any Throwable, not just
	                // UnknownHostException, falls back to "localhost".
	                try {
	                    InetAddress localHost = InetAddress.getLocalHost();
	                    host = localHost.getHostName();
	                } catch (Throwable e) {
	                    host = "localhost";
	                }  
					
					String env = v1.getString("env");
					// An absent or empty env is replaced by the host name: an empty env on host
					// node1 gives env=node1.
					if (null == env || env.isEmpty()) {
						env = host;
					}
					String stage = v1.getString("stage");
					
					// Without a stage, the three tenant metrics are skipped for this entry.
					if (null != env && null != stage) {
						pStat = new PrometheusStats("sag_wmic_integrations_total", checkStatValue(v1.getString("tAccessTotal")), timestamp,
								"The total number of service executed for tenant and stage.");
						pStat.addLabels("env", env);
						pStat.addLabels("stage", stage);
						stats.add(pStat);

						pStat = new PrometheusStats("sag_wmic_integrations_inprogress_total", checkStatValue(v1.getString("tRunning")), timestamp,
								"The total number of service inprogress for tenant and stage.");
						pStat.addLabels("env", env);
						pStat.addLabels("stage", stage);
						stats.add(pStat);
						
						pStat = new PrometheusStats("sag_wmic_integrations_error_total", checkStatValue(v1.getString("tSvcErrors")), timestamp,
								"The total number of service completed with errors for tenant and stage.");
						pStat.addLabels("env", env);
						pStat.addLabels("stage", stage);
						// The error total also gets type=error alongside env and stage.
						pStat.addLabels("type", "error");
						stats.add(pStat);						
					}
									
				}
								
			}
		}

        // Circuit-breaker entries are keyed by serviceName, not name, but are labelled service
        // like the per-service metrics, so the two sets line up by label.
        svcs = cbStats.getValuesArray("SvcStats");
        if (svcs != null) {
            for (Values v1 : svcs) {
                final String serviceName = v1.getString("serviceName");
                pStat = new PrometheusStats("sag_is_service_number_circuit_open", checkStatValue(v1.getString("circuitOpenCount")), timestamp,
                        "The number of times circuit was opened since Server start.");
                pStat.addLabels("service", serviceName);
                stats.add(pStat);

                pStat = new PrometheusStats("sag_is_service_number_circuit_open_request", checkStatValue(v1.getString("requestCount")), timestamp,
                        "The number of requests received when circuit was in Open state.");
                pStat.addLabels("service", serviceName);
                stats.add(pStat);
            }
        }
        
        // Add the additional service stats
		ISearchResults searchResults = null;
		try{
			 // Fields that never become labels: key names the value field, while metricName and
			 // desc become the metric name and help text.
			 Set<String> skipFields = new HashSet<String>();
		     skipFields.add("key");
		     skipFields.add("metricName");
		     skipFields.add("desc");
		     searchResults = API.get().getPrometheusMetrics();
		     if (searchResults != null) {
		     // Only a status of 1 is read. Any other status adds no metrics, but the results are
		     // still closed in the finally block.
		     if (1 == searchResults.getStatus()) {
		                Iterator<ISearchResult> iter = searchResults.iterator();
		                while (iter.hasNext()) {
		                    final ISearchResult sr = iter.next();
		                    final String fieldName    = sr.getStringValue("key");
		                    final String metricName   = sr.getStringValue("metricName");
		                        // Skip in-flight service executions and entries without a key or metric name.
		                    if (!INFLIGHT_SERVICE_EXECUTION.equals(sr.getStringValue("execStat")) && (StringUtils.isNotEmpty(fieldName) && StringUtils.isNotEmpty(metricName)) ) {
		                    	// The record's key field names the stored property that holds the
		                    	// value. For key=count, the value comes from
		                    	// getStringValue("count"), and count is then left out of the
		                    	// labels.
		                    	pStat = new PrometheusStats(metricName, checkStatValue(sr.getStringValue(fieldName)), Long.toString(sr.getTimestamp()), sr.getStringValue("desc"));
		                    	// Every other stored property becomes a label, with nsName renamed
		                    	// to service to match the built-in per-service metrics. Empty
		                    	// values and the literal text "null" are dropped.
		                    	for (String name : sr.getStoredProps().keySet()) {
		                            if (!fieldName.equals(name) && !skipFields.contains(name)) {
		                                String labelName = name;
		                                String value = sr.getStringValue(name);
		                                if ("nsName".equals(name)) {
		                                    labelName = "service";
		                                }
		                                if (StringUtils.isNotEmpty(value) && !"null".equals(value)) {
		                                	pStat.addLabels(labelName, value);
		                                }
		                            }
		                        }
		                    	stats.add(pStat);
		                    }
		                }
		            }
		     }
		} catch (Exception e) {
			// A failure in the monitor API step is logged, and the metrics gathered so far are
			// still returned, each with the host label.
			Server.logError(e);
		} finally {
	            // Closed whether the search succeeded, returned a status other than 1, or threw.
	            if (searchResults != null) {
	                searchResults.close();
	            }
		}

		// Done last so that every metric, including those from the monitor API, carries the same
		// host label; getHostForLabel is called once per scrape.
		final String host = getHostForLabel();
		for (PrometheusStats stat : stats) {
			stat.addLabels("host", host);
		}

		return stats;
	}
	
    /**
     * True only when a package named WmCloud is found in the current namespace and is enabled; a
     * missing package gives false rather than an error.
     */
    public boolean isWmCloudPresent() {
        final com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) Namespace.current().getPackage("WmCloud");
        return null != pkg && pkg.isEnabled();
    } 
    
    /**
     * Maps a missing, blank or "&nbsp;" value to "0", so every metric gets a number. Any other
     * text, including non-numeric text, passes through as it is.
     */
    private static final String checkStatValue(String stat) {
	    return (StringUtils.isBlank(stat) || stat.equals("&nbsp;")) ? "0" : stat;
	}    
}
