/*
 * Reuses the accept and dispatch loop of HTTPListener unchanged. It swaps in a TLS socket factory
 * built from props and reports protocol HTTPS, which also puts HTTPS into the key.
 */
package wm.server.net;

import com.wm.app.b2b.server.ServerListenerException;
import com.wm.ext.jsse.JSSESecureSocketFactory;
import com.wm.net.socket.ISocketFactory;
import com.wm.util.Values;

/**
 * A port that serves HTTPS: the connections are TLS, with the key of the keystore and alias the
 * port names ("keyStore", "keyAlias"), and client certificates asked for by "clientAuth".
 */
public class HTTPSListener extends HTTPListener {

	public static final String FACTORY_KEY = "HTTPListenerFactory/HTTPS";

	private JSSESecureSocketFactory socketFactory;

	public HTTPSListener(Values settings) throws ServerListenerException {
		super(settings);
	}

	@Override
	protected String getFactoryKey() {
		return FACTORY_KEY;
	}

	@Override
	public String getProtocol() {
		return "HTTPS";
	}

	@Override
	public boolean isSSL() {
		return true;
	}

	@Override
	public synchronized ISocketFactory getSocketFactory() {
		// Built lazily from props on first use; synchronized so that concurrent callers share one
		// factory.
		if (socketFactory == null) {
			socketFactory = new JSSESecureSocketFactory(props);
		}
		return socketFactory;
	}

	@Override
	public synchronized void startListening() throws ServerListenerException {
		// settings may have changed since the last start
		socketFactory = null;
		// super.startListening is synchronized on the same object, so the reset and the bind
		// happen with no other thread in between.
		super.startListening();
	}
}
