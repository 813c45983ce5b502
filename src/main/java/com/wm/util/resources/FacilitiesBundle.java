package com.wm.util.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Descriptions of the server's log facilities by facility id, as the server logger's
 * SERVER.ISS.&lt;id&gt; entries and their configuration variables name them.
 */
public class FacilitiesBundle extends B2BListResourceBundle {

    public Object[][] getContents() { return contents; }

    static final Object[][] contents =
    {
        { "1", "License Manager" },
        { "2", "LDAP" },
        { "4", "JDBC Drivers" },
        { "7", "Access Control" },
        { "10", "OAuth" },
        { "11", "Proxy Server" },
        { "12", "Authentication" },
        { "13", "Content Handlers" },
        { "14", "Server" },
        { "15", "Service Manager" },
        { "16", "Cache Manager" },
        { "18", "ACL Groups" },
        { "21", "Tenant Runtime" },
        { "24", "User Manager" },
        { "25", "Server Startup" },
        { "26", "Services" },
        { "28", "Package Manager" },
        { "33", "Session Manager" },
        { "34", "Node ACLs" },
        { "35", "Server Log" },
        { "38", "HTTP State" },
        { "45", "Data Statistics" },
        { "46", "Dispatch" },
        { "47", "SAML" },
        { "48", "Log Manager" },
        { "51", "Port Manager" },
        { "53", "HTTP Dispatch" },
        { "54", "Document Handler" },
        { "55", "Java Services" },
        { "59", "Thread Manager" },
        { "62", "Error Manager" },
        { "67", "Health Indicators" },
        { "70", "Listeners" },
        { "77", "Audit Configuration" },
        { "79", "Reverse Invoke" },
        { "88", "Web Services Transport" },
        { "91", "Quiesce Requests" },
        { "95", "Audit Logging" },
        { "96", "JDBC Connection Pools" },
        { "97", "Broker" },
        { "109", "Service Statistics" },
        { "128", "Message History" },
        { "134", "JMS" },
        { "135", "JNDI" },
        { "141", "Web Service Endpoints" },
        { "142", "JDBC Lifecycle Listeners" },
        { "143", "OpenAPI" },
        { "145", "Quiesce Mode" },
        { "149", "Enterprise Gateway" },
        { "153", "Messaging Triggers" },
        { "154", "Messaging Connections" },
        { "155", "Hot Deployment" },
        { "160", "Refactoring" },
        { "163", "JWT" },
        { "166", "REST API Descriptors" },
        { "167", "HTTP Interceptors" },
        { "173", "Encryption" },
        { "176", "Metering" },
        { "177", "gRPC" },
        { "178", "Configuration Variables" },
        { "179", "Event Streaming" },
        { "180", "Stream Processing" },
        { "181", "Event Streaming Consumers" },
        { "183", "Claims Configuration" },
        { "184", "Workspaces" },
        { "185", "Avro Schemas" },
    };
}
