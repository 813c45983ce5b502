/*
 * Narrows the server's listener list to enabled HTTP-family listeners, keeping the order in which
 * ListenerAdmin returns them.
 */
package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.HTTPServerListenerIf;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ServerListenerIf;

import java.util.ArrayList;
import java.util.List;

/**
 * The HTTP and HTTPS ports that web service endpoints are published on.
 */
public class PortRegistry {

	/**
	 * The enabled HTTP and HTTPS listeners; the regular internal ones (of the enterprise gateway)
	 * only when includeInternal is set.
	 */
	public static ServerListenerIf[] getHttpListener(boolean includeInternal) {
		List<ServerListenerIf> result = new ArrayList<>();
		for (ServerListenerIf listener : ListenerAdmin.listListeners()) {
			// Non-HTTP listeners and disabled ones are always dropped, and internal ones pass only
			// with includeInternal. When nothing matches, the result is an empty array, never
			// null.
			if (listener instanceof HTTPServerListenerIf && listener.isEnabled()
					&& (includeInternal || !((HTTPServerListenerIf) listener).isRegularInternalListener())) {
				result.add(listener);
			}
		}
		return result.toArray(new ServerListenerIf[0]);
	}
}
