/*
 * Registered under HTTPSListener.FACTORY_KEY, so the listener manager rebuilds saved HTTPS ports
 * as HTTPSListener from their settings.
 */
package wm.server.net;

import com.wm.app.b2b.server.ListenerFactory;
import com.wm.app.b2b.server.ServerListenerException;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.util.Values;

/**
 * Makes HTTPS ports.
 */
public class HTTPSListenerFactory implements ListenerFactory {

	@Override
	public String getKey() {
		return HTTPSListener.FACTORY_KEY;
	}

	@Override
	public String getName() {
		return "HTTPS Listener";
	}

	@Override
	public ServerListenerIf createListener(Values props) throws ServerListenerException {
		return new HTTPSListener(props);
	}
}
