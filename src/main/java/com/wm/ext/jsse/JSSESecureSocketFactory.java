/*
 * Builds one SSLContext from the port settings on first use and makes TLS server and client
 * sockets from it. Each socket drops the protocols listed in a disabled-protocols property. The
 * key managers wrap a single private key entry fetched from the keystore manager. The trust
 * managers come from a named trust store or from the JVM default. After a connection is accepted,
 * handleHandshake completes the handshake under a timeout, and getCertificateChain then reads the
 * client's certificates from the session.
 */
package com.wm.ext.jsse;

import com.wm.net.socket.ISocketFactory;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.Config;
import com.wm.util.Values;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS sockets through JSSE. A server port takes its key from the server's keystores (the port's
 * "keyStore" and "keyAlias"); "clientAuth" "request" or "require" asks the client for its
 * certificate during the handshake, which is done before the first request is read. A port with
 * a "trustStore" alias trusts the certificates of that store, others those of the JVM.
 */
public class JSSESecureSocketFactory implements ISocketFactory {

	private final Values settings;
	/**
	 * Built lazily by getContext and then reused for every socket, so changes made to the settings
	 * after first use are not seen.
	 */
	private SSLContext context;

	public JSSESecureSocketFactory(Values settings) {
		// A null settings object becomes an empty Values, so the getString lookups below need no
		// null check on settings.
		this.settings = settings == null ? new Values() : settings;
	}

	/**
	 * The trust managers of the JVM's default trust store. With "true" the JVM's checking is
	 * not wanted and an empty list is given, so callers fall back to their own.
	 */
	public static TrustManager[] getJVMTrustManagers(String skip) throws IOException {
		// Boolean.parseBoolean treats null and anything other than "true" (in any case) as false,
		// so only an explicit true skips the JVM store.
		if (Boolean.parseBoolean(skip)) {
			return new TrustManager[0];
		}
		try {
			return getTrustManagers(null);
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/** Trust managers that trust the certificates of the store; for null, the JVM's default store. */
	public static TrustManager[] getTrustManagers(KeyStore store) throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(store);
		return tmf.getTrustManagers();
	}

	/** Key managers that present the key with its certificate chain. */
	public static KeyManager[] getKeyManagers(PrivateKey key, Certificate[] chain) throws Exception {
		// The one-entry PKCS12 store exists only in memory to feed the KeyManagerFactory, so this
		// password only has to agree between setKeyEntry and kmf.init.
		char[] pass = "changeit".toCharArray();
		KeyStore one = KeyStore.getInstance("PKCS12");
		one.load(null, null);
		one.setKeyEntry("key", key, pass, chain);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(one, pass);
		return kmf.getKeyManagers();
	}

	private synchronized SSLContext getContext() throws IOException {
		// The method is synchronized, so concurrent first calls build the context once and every
		// later call gets the same instance.
		if (context != null) {
			return context;
		}
		try {
			KeyManager[] kms = null;
			String ks = settings.getString("keyStore");
			String alias = settings.getString("keyAlias");
			// A key is loaded only when both keyStore and keyAlias are non-empty and the entry
			// exists; otherwise kms stays null and SSLContext.init falls back to the provider's
			// default key managers.
			if (ks != null && alias != null && !ks.isEmpty() && !alias.isEmpty()) {
				KeyStore.PrivateKeyEntry entry = ISKeyStoreManager.getInstance().getPrivateKeyEntry(ks, alias);
				if (entry != null) {
					kms = getKeyManagers(entry.getPrivateKey(), entry.getCertificateChain());
				}
			}
			String ts = settings.getString("trustStore");
			// An empty or missing trustStore gives a null KeyStore, which getTrustManagers turns
			// into the JVM's default trust store.
			KeyStore trusted = (ts == null || ts.isEmpty()) ? null : ISKeyStoreManager.getInstance().getTrustStore(ts);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kms, getTrustManagers(trusted), null);
			context = ctx;
			return ctx;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddress) throws IOException {
		// The socket is created unbound so that setReuseAddress takes effect; ServerSocket only
		// honours it when it is set before bind.
		SSLServerSocket ss = (SSLServerSocket) getContext().getServerSocketFactory().createServerSocket();
		ss.setReuseAddress(true);
		ss.setEnabledProtocols(enabled(ss.getEnabledProtocols(), "watt.net.jsse.server.disabledProtocols"));
		String clientAuth = settings.getString("clientAuth");
		// setNeedClientAuth and setWantClientAuth override each other. Any clientAuth value other
		// than "require" or "request", including null, leaves both off.
		if ("require".equals(clientAuth)) {
			ss.setNeedClientAuth(true);
		} else if ("request".equals(clientAuth)) {
			ss.setWantClientAuth(true);
		}
		ss.bind(new InetSocketAddress(bindAddress, port), backlog);
		return ss;
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		SSLSocket s = (SSLSocket) getContext().getSocketFactory().createSocket(host, port);
		s.setEnabledProtocols(enabled(s.getEnabledProtocols(), "watt.net.jsse.client.disabledProtocols"));
		return s;
	}

	private static String[] enabled(String[] protocols, String disabledProperty) {
		// The property is split on commas with the surrounding spaces trimmed; a missing value
		// becomes "null" through String.valueOf, which matches no protocol name.
		List<String> off = Arrays.asList(String.valueOf(Config.getProperty("", disabledProperty)).split("\\s*,\\s*"));
		List<String> on = new ArrayList<>();
		for (String p : protocols) {
			if (!off.contains(p)) {
				on.add(p);
			}
		}
		// Example: enabled TLSv1, TLSv1.1, TLSv1.2 and TLSv1.3 with the property "TLSv1, TLSv1.1"
		// leave TLSv1.2 and TLSv1.3. If every protocol would be removed, the original list is kept
		// so the socket still has something to negotiate.
		return on.isEmpty() ? protocols : on.toArray(new String[0]);
	}

	/**
	 * Runs the TLS handshake of an accepted connection, within the client handshake timeout.
	 * Without checkClientCert a client certificate is not asked for.
	 */
	public void handleHandshake(Socket socket, boolean checkClientCert) throws IOException {
		// Plain sockets need no handshake, so they pass through unchanged.
		if (!(socket instanceof SSLSocket)) {
			return;
		}
		SSLSocket s = (SSLSocket) socket;
		// setWantClientAuth(false) also clears a need set on the server socket, so no certificate
		// is asked for on this connection.
		if (!checkClientCert) {
			s.setWantClientAuth(false);
		}
		int old = s.getSoTimeout();
		// The timeout is in milliseconds and defaults to 20000. A non-numeric property value makes
		// Integer.parseInt throw NumberFormatException before the handshake starts.
		s.setSoTimeout(Integer.parseInt(Config.getProperty("20000", "watt.net.ssl.server.clientHandshakeTimeout")));
		try {
			s.startHandshake();
		} finally {
			// The old read timeout is restored even when the handshake fails, so later request
			// reads are not bounded by the handshake limit.
			s.setSoTimeout(old);
		}
	}

	/** The client's certificate chain, or null when it sent none. */
	public X509Certificate[] getCertificateChain(Socket socket) throws IOException {
		if (!(socket instanceof SSLSocket)) {
			return null;
		}
		try {
			// getSession runs the handshake first if it has not been done yet. The array has the
			// client's own certificate first.
			Certificate[] certs = ((SSLSocket) socket).getSession().getPeerCertificates();
			X509Certificate[] chain = new X509Certificate[certs.length];
			for (int i = 0; i < certs.length; i++) {
				chain[i] = (X509Certificate) certs[i];
			}
			return chain;
		} catch (SSLPeerUnverifiedException e) {
			return null;
		}
	}
}
