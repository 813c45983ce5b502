/*
 * Reads listener lists, listener settings and port numbers through ListenerAdmin for monitoring.
 */
package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.data.IData;

import java.util.Hashtable;

/**
 * The server's ports (listeners) as monitoring reads them.
 */
public class ISPort {

    /** The listeners of the protocol (HTTP, HTTPS, ...): listener key to package name. */
    static Hashtable<String, String> getListenerList(String protocol) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        // The protocol is compared ignoring case. Listeners that share a key overwrite one
        // another, and the one listed later wins.
        for (ServerListenerIf l : ListenerAdmin.listListeners()) {
            if (protocol.equalsIgnoreCase(l.getProtocol())) {
                table.put(l.getKey(), l.getPackage());
            }
        }
        return table;
    }

    /** The settings of the listener of the key in the package. */
    static IData getListenerProps(String listenerKey, String pkg) throws ISMException {
        ServerListenerIf l = ListenerAdmin.getListener(listenerKey, pkg);
        // An unknown key and package pair reaches the caller as ISMInvParamException carrying the
        // key.
        if (l == null) {
            throw new ISMInvParamException(listenerKey);
        }
        return l.getProperties();
    }

    /** The port number of a listener's port setting. */
    static String getPortNumber(Object port) {
        // Any object is turned into text and trimmed: Integer 5555 gives "5555", and " 5555 " also
        // gives "5555". Null stays null.
        return port == null ? null : String.valueOf(port).trim();
    }
}
