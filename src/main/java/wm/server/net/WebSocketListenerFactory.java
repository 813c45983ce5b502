/*
 * Plugs WebSocket ports into the server's listener administration: the factory is found by its
 * key, gives a display name, and builds each port from its saved settings.
 */
package wm.server.net;

import com.wm.app.b2b.server.ListenerFactory;
import com.wm.app.b2b.server.ServerListenerException;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.util.Values;

/**
 * Makes the WebSocket ports, which serve the WebSocket server endpoints of the packages.
 */
public class WebSocketListenerFactory implements ListenerFactory {

	@Override
	public String getKey() {
		return WebSocketListener.FACTORY_KEY;
	}

	@Override
	public String getName() {
		return "WebSocket Listener";
	}

	@Override
	public ServerListenerIf createListener(Values props) throws ServerListenerException {
		return new WebSocketListener(props);
	}
}
