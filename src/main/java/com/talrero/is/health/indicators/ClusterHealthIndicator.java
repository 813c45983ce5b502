/*
 * Reports cluster health only when the server is currently clustered; otherwise the builder is
 * left untouched and gets no status or detail. At check time the configured node threshold is
 * compared with the number of host entries returned by the cluster manager. The detail map holds
 * the cluster name, the threshold and, keyed by server name, each host's address, start time and
 * uptime.
 */
package com.talrero.is.health.indicators;

import com.talrero.is.health.SagHealthIndicator;
import com.talrero.is.health.SagHealthIndicatorException;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.health.ISHealth;
import com.wm.util.Values;

import java.util.HashMap;
import java.util.Map;

public class ClusterHealthIndicator extends SagHealthIndicator {

    /**
     * Default minimum node count, registered as the "threshold" property in the constructor and
     * kept as a string like any other property value.
     */
    private static String threshold = "2";

    public ClusterHealthIndicator() {
        super("Cluster");
        setProperty("threshold", threshold, "clusterNodesThreshold");
    }

    public boolean validateProperty(String propertyName, String propertyValue) throws SagHealthIndicatorException {
        // Only the value is checked, as an integer, whatever the property name.
        return validateIntegerPropertyValue(propertyValue);
    }

    @Override
    public void doHealthCheck(ISHealth.Builder builder) throws SagHealthIndicatorException {

        boolean clusterStatus = true;
        boolean report = false;
        boolean isClustered = ClusterManager.isCurrentlyClustered();
        Map<String, Object> clusterDetail = new HashMap<>();

        if (isClustered) {
            report = true;
            // Parsed on every check, so the current property value is used. With the default "2",
            // a cluster reporting a single host is down.
            int threshold = Integer.parseInt(getProperty("threshold"));
            clusterDetail.put("name", ClusterManager.getName());
            clusterDetail.put("threshold", threshold);
            Values hostVals = ClusterManager.getClusterHosts();
            Values[] hosts = (Values[]) hostVals.get("hosts");

            // If the host list has no "hosts" array, the status stays up and the detail holds only
            // the name and threshold.
            if (hosts != null) {
                int numberOfNodes = hosts.length;
                if (numberOfNodes < threshold) {
                    clusterStatus = false;
                }

                for (int i = 0; i < hosts.length; i++) {
                    Map<String, Object> nodeDetails = new HashMap<>();
                    Values nodeValue = hosts[i];
                    String serverName = nodeValue.getString("server");
                    String hostAddress = nodeValue.getString("hostAddress");
                    String startTime = nodeValue.getString("startTime");
                    String upTime = nodeValue.getString("uptime");

                    nodeDetails.put("hostAddress", hostAddress);
                    nodeDetails.put("startTime", startTime);
                    nodeDetails.put("upTimeInSeconds", upTime);
                    // Entries are keyed by server name, so two hosts with the same server name
                    // leave only the last one's details.
                    clusterDetail.put(serverName, nodeDetails);
                }
            }
        }

        // report is set only in the clustered branch, so a non-clustered server contributes
        // nothing to the health result.
        if (report) {
            if (clusterStatus) {
                builder.up();
            } else {
                builder.down();
            }
            builder.withDetail(getName(), clusterDetail);
        }
    }

}
