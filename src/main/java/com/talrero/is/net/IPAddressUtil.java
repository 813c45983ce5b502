/*
 * Joins a host and port into one string and splits such a string back, putting brackets around any
 * host that contains a colon so an IPv6 address can be told apart from its port; splitting undoes
 * joining, so "[::1]:5555" gives back "::1" and "5555".
 */
package com.talrero.is.net;

/**
 * Host and port in one string: an IPv6 address goes in brackets ("[::1]:5555"), other hosts
 * do not ("host:5555").
 */
public class IPAddressUtil {

    private IPAddressUtil() {
    }

    /**
     * A host already in brackets is left as it is, and a null or empty port gives the host alone,
     * so ("::1", "") yields "[::1]".
     */
    public static String concatHostAndPortString(String host, String port) {
        String h = host == null ? "" : host;
        if (h.indexOf(':') >= 0 && !h.startsWith("[")) {
            h = "[" + h + "]";
        }
        return port == null || port.isEmpty() ? h : h + ":" + port;
    }

    public static String concatHostAndPortString(String host, int port) {
        return concatHostAndPortString(host, String.valueOf(port));
    }

    /**
     * The host (without brackets) and the port (null when none is given).
     */
    public static String[] splitHostAndPortString(String hostAndPort) {
        String s = hostAndPort == null ? "" : hostAndPort.trim();
        if (s.startsWith("[")) {
            int end = s.indexOf(']');
            if (end > 0) {
                // Anything after ']' that does not start with a colon is dropped, and the port is
                // then null.
                String rest = s.substring(end + 1);
                return new String[] {s.substring(1, end), rest.startsWith(":") ? rest.substring(1) : null};
            }
        }
        int colon = s.indexOf(':');
        // Exactly one colon means host:port; "fe80::1" has more than one and falls through as a
        // bare IPv6 address with no port.
        if (colon >= 0 && colon == s.lastIndexOf(':')) {
            return new String[] {s.substring(0, colon), s.substring(colon + 1)};
        }
        // no port, or a bare IPv6 address
        return new String[] {s, null};
    }
}
