/*
 * Picks the port of a proxy alias, falling back to a default for the protocol.
 */
package com.wm.net;

/**
 * Proxy server aliases (config/proxy.cnf): the port an alias uses.
 */
public class ISProxySelector {

    private ISProxySelector() {
    }

    /**
     * The alias's port, or the protocol's usual proxy port when none (or no valid one) is set:
     * 443 for HTTPS, 1080 for SOCKS, 80 otherwise.
     */
    public static int getValidPort(Integer port, String protocol) {
        // Accepts 1-65535; for example, null with "socks5" gives 1080.
        if (port != null && port.intValue() > 0 && port.intValue() < 65536) {
            return port.intValue();
        }
        if ("HTTPS".equalsIgnoreCase(protocol)) {
            return 443;
        }
        if (protocol != null && protocol.toUpperCase().startsWith("SOCKS")) {
            return 1080;
        }
        return 80;
    }
}
