/*
 * Static checks of where the server runs. inILive asks Server, while inOrigin and inDesignRunTime
 * read boolean server properties that default to false when unset. isHybridService only tests a
 * service name's prefix.
 */
package com.wm.app.b2b.server.ilive;

import com.wm.app.b2b.server.Server;
import com.wm.util.Config;

/**
 * Where this server runs: in Integration Live (the multi-tenant cloud), as the cloud runtime the
 * cloud hosts (the origin), or as its design time runtime. An edge or on-premise server is in none.
 */
public final class ILiveUtil {

    /** Set on the cloud runtime that the cloud hosts. */
    public static final String WATT_SERVER_CLOUDRUNTIME = "watt.server.cloudruntime";
    /** Set on the cloud's design time runtime. */
    public static final String WATT_SERVER_DESIGNRUNTIME = "watt.server.designruntime";
    /** Services that the cloud calls on an edge runtime live under this folder. */
    private static final String HYBRID_SERVICES_FOLDER = "wm.server.integrationlive.";

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private ILiveUtil() {
    }

    public static boolean inILive() {
        return Server.inILive();
    }

    public static boolean inOrigin() {
        return Config.getBooleanProperty(false, WATT_SERVER_CLOUDRUNTIME);
    }

    public static boolean inDesignRunTime() {
        return Config.getBooleanProperty(false, WATT_SERVER_DESIGNRUNTIME);
    }

    /**
     * A hybrid service is one the cloud invokes on an edge runtime; such calls count as top level
     * calls for statistics and request limits.
     */
    public static boolean isHybridService(String serviceName) {
        // A null name is never hybrid. The prefix ends in a dot, so only services inside that
        // folder match, not a sibling folder whose name starts the same way.
        return serviceName != null && serviceName.startsWith(HYBRID_SERVICES_FOLDER);
    }
}
