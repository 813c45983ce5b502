/*
 * Registered under HTTPRegularInternalListener.FACTORY_KEY, so the listener manager rebuilds saved
 * internal-server ports, which connect out to a gateway, from their settings.
 */
package wm.server.net;

import com.wm.app.b2b.server.ListenerFactory;
import com.wm.app.b2b.server.ServerListenerException;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.util.Values;

/**
 * Makes the ports of an internal server that take their requests from a gateway.
 */
public class HTTPRegularInternalListenerFactory implements ListenerFactory {

	@Override
	public String getKey() {
		return HTTPRegularInternalListener.FACTORY_KEY;
	}

	@Override
	public String getName() {
		return "Internal Server Listener";
	}

	@Override
	public ServerListenerIf createListener(Values props) throws ServerListenerException {
		return new HTTPRegularInternalListener(props);
	}
}
