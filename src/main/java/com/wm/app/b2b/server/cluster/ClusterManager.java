/*
 * Answers cluster questions from server properties and a local flag. init and shutdown only toggle
 * that flag, and isCurrentlyClustered always returns false, so every check that depends on it
 * reports a standalone server. Being cluster-aware is therefore only a setting, and clusterError
 * follows it directly.
 */
package com.wm.app.b2b.server.cluster;

import com.wm.util.Config;
import com.wm.util.Values;

/**
 * Whether this server runs in a cluster (watt.server.cluster.aware) and under which node name.
 * A cluster needs the shared cache store; without one the server runs standalone.
 */
public class ClusterManager {

    /**
     * Set by init and cleared by shutdown. It is volatile, so isInitialized reads it without the
     * lock.
     */
    private static volatile boolean initialized;

    /** Starts clustering, which runs standalone unless the shared cache store is online. */
    public static synchronized void init() {
        initialized = true;
    }

    /** Leaves the cluster; until the next init the server runs standalone. */
    public static synchronized void shutdown() {
        initialized = false;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** Whether the configuration asks for a cluster. */
    public static boolean isConfigForCluster() {
        return isClusterAware();
    }

    /** The cluster-aware setting of the server. */
    public static boolean isClusterAware() {
        return Config.getBooleanProperty(false, "watt.server.cluster.aware");
    }

    /** Whether the server is now joined to a cluster; never without the shared cache store. */
    public static boolean isCurrentlyClustered() {
        // Always false here, so CacheManagerConfig.isClusterOnline is false as well.
        return false;
    }

    /** Whether clustering is switched on for this server. */
    public static boolean isEnabled() {
        return isClusterAware();
    }

    /** A cluster-aware server that could not join its cluster is in error. */
    public static boolean clusterError() {
        // Because isCurrentlyClustered is always false, this is true exactly when
        // watt.server.cluster.aware is true.
        return isClusterAware() && !isCurrentlyClustered();
    }

    /** The node's display name, else the host name of the server. */
    public static String getNodeName() {
        String name = Config.getProperty("", "watt.server.cluster.node.displayName");
        // The empty default sends an unset display name on to the host lookup; a whitespace-only
        // name is used as it is.
        if (name.length() > 0) return name;
        try {
            return Config.getLocalHost().getHostName();
        } catch (java.net.UnknownHostException e) {
            // A failed host lookup gives the fixed name "localhost", the same fallback
            // TokenIssuerConfigFactory uses.
            return "localhost";
        }
    }

    /** The cluster's name (watt.server.cluster.name). */
    public static String getName() {
        return Config.getProperty("", "watt.server.cluster.name");
    }

    /**
     * The hosts of the cluster, under "hosts" (each with server, hostAddress, startTime and
     * uptime); none while the server is not clustered.
     */
    public static Values getClusterHosts() {
        Values v = new Values();
        // An empty array rather than a missing key, so callers can loop over "hosts" without a
        // null check.
        v.put("hosts", new Values[0]);
        return v;
    }
}
