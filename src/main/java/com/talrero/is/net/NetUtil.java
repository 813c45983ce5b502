/*
 * Chooses a network interface to name this host by listing all interfaces, ordering them by index
 * and taking the first one that is up, is not a loopback and has an address.
 * getUniqueIPAddressName turns that interface's first address into a host name, falling back to
 * the local host's name and then to "localhost".
 */
package com.talrero.is.net;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Picks the one network interface that names this host: the first interface (by index) that is
 * up, not a loopback and has an address.
 */
public final class NetUtil {

    private NetUtil() {
    }

    /** The host's network interface, or null when it has none but the loopback. */
    public static NetworkInterface getUniqueNetworkInterface() {
        try {
            List<NetworkInterface> ifaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            // Sorting by index makes the choice independent of the order in which the platform
            // lists interfaces.
            ifaces.sort(Comparator.comparingInt(NetworkInterface::getIndex));
            for (NetworkInterface iface : ifaces) {
                if (iface.isUp() && !iface.isLoopback() && iface.getInetAddresses().hasMoreElements()) {
                    return iface;
                }
            }
        } catch (SocketException e) {
            // no interfaces can be listed: fall through
        }
        return null;
    }

    /** The host name of the unique interface's first address, else the local host's name. */
    public static String getUniqueIPAddressName() {
        NetworkInterface iface = getUniqueNetworkInterface();
        if (iface != null) {
            // The first address is taken in enumeration order and may be IPv4 or IPv6; getHostName
            // can do a reverse lookup and return the address text when none is found.
            return iface.getInetAddresses().nextElement().getHostName();
        }
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
