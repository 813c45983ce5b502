/*
 * Labels the path a monitored call took, split into API kinds and service kinds, with a catch-all
 * for unknown services.
 */
package com.talrero.is.monitor.api;

/**
 * The kind of API or service a monitored call went through.
 */
public enum ApiCategory {
    API_SOAP,
    API_REST,
    API_JSON,
    API_ODATA,
    API_WEBSOCKET,
    API_GRAPHQL,
    SERVICE_HTTP,
    SERVICE_FLOW,
    SERVICE_JAVA,
    SERVICE_ADAPTER,
    SERVICE_JMS,
    UNKNOWN_SERVICE
}
