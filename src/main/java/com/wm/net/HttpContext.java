/*
 * Sends outbound HTTP requests for a caller and keeps what its requests share between calls:
 * credentials, extra header fields, a cookie store and the settings in the connection context
 * Values. A request is opened by getOutputStream, which builds requestHeader and then either opens
 * a JDK HttpURLConnection or buffers the body in rawBody for a socket of its own.
 * getFinalInputStream then sends it along the path chosen, copies the response into
 * responseHeader, stores its cookies and hands the body to any outbound interceptor. The
 * one-request fields are cleared there, and disconnect, which getOutputStream calls first, ends
 * the previous request, so one context carries one request at a time.
 */
package com.wm.net;

import com.talrero.is.interceptor.HttpInterceptorException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.auth.DigestInfo;
import com.wm.app.b2b.server.auth.DigestUtil;
import com.wm.ext.jsse.JSSESecureSocketFactory;
import com.wm.security.ClientSecurityCredentials;
import com.wm.security.ISKeyAndCert;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.ISProxyManager;
import com.talrero.is.interceptor.HttpOutboundInterceptorManagerProxy;
import com.wm.net.resources.NetExceptionBundle;
import com.wm.util.Config;
import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpException;
import org.apache.http.auth.NTCredentials;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.message.BasicHeader;

/**
 * An outbound HTTP client that keeps what a caller's requests share: credentials, request
 * header fields, cookies and connection settings: "timeout" and "connectTimeout" in milliseconds
 * (else watt.net.timeout in seconds), the proxy server alias "proxyAlias", the client key
 * ("keyStore" and "alias", else "clientSecurityCredentials", else the invoke state's client
 * security credentials, else its key and chain) and the trust store alias "trustStore" of an
 * HTTPS connection. The user goes as Basic credentials, or, where the context names Digest
 * ("isDigestAuthentication" with "digestUser" and "digestPassword") or "NTLM", answers the
 * server's challenge of that scheme once, a refused answer ending the request with its 401. After
 * each request the response header can be read. A status of 401 or 501-599 throws NetException (as
 * watt.net.http401.throwException / watt.net.http501-599.throwException say), carrying the error
 * body. A method that the JDK's connection does not send (PATCH), a request with Digest
 * credentials (whose answer the JDK's connection would send again from its process-wide cache),
 * and an HTTPS request through a proxy that takes credentials (which the JDK's tunnel does not
 * send), go over a socket of its own, which follows redirects as the JDK's connection does.
 */
public class HttpContext implements Cloneable {

	static {
		// the JDK caches no NTLM answer: a cached one would go again and again to a server that refuses
		// it, and each request's authenticator would leave one behind
		System.setProperty("jdk.ntlm.cache", "false");
	}

	/**
	 * Persistent Basic or NTLM credentials, used by every request unless tempUser is set.
	 */
	private String user;
	private String pass;
	/**
	 * One-request override of user and pass: getOutputStream prefers them whenever tempUser is
	 * non-null (even with a null tempPass), and getFinalInputStream clears them.
	 */
	private String tempUser;
	private String tempPass;
	/**
	 * Fields sent with every request, in insertion order; putting a name again replaces its value.
	 * post and put store their content type here too, so it is sent again with later requests.
	 */
	private Map<String, String> requestFields = new LinkedHashMap<>();
	private Values tempHdr;
	/**
	 * Never null, since setConnectionContext swaps null for an empty Values; setting and millis
	 * read every option from it.
	 */
	private Values connectionContext = new Values();
	/**
	 * Starts from watt.net.useCookies, which defaults to true here.
	 */
	private boolean useCookies = Config.getBooleanProperty(true, "watt.net.useCookies");
	/**
	 * Filled from each response in getFinalInputStream and read by getOutputStream; a clone holds
	 * the same store, since super.clone copies the reference.
	 */
	private CookieManager cookies = new CookieManager();
	private boolean newlyCreatedSession;
	/**
	 * Told connectionOpened in getOutputStream and connectionClosed in disconnect.
	 */
	private NetURLConnectionLifecycleListener lifecycleListener;

	/**
	 * After getOutputStream exactly one of conn and rawBody is set, and getFinalInputStream picks
	 * its path by which one it is.
	 */
	private transient HttpURLConnection conn;
	/** The body of a request sent over a socket of its own, and that socket. */
	private transient ByteArrayOutputStream rawBody;
	private transient Socket socket;
	/** The proxy of the request's proxy server alias and the Basic credentials of its user. */
	private transient Proxy proxy;
	private transient String proxyAuth;
	/** The NTLM credentials a request over a socket of its own answers an NTLM challenge with. */
	private transient NTCredentials ntlm;
	/**
	 * Built afresh by getOutputStream; its URL is moved to each redirect target, so after the
	 * response it names the URL that answered.
	 */
	private transient HttpHeader requestHeader;
	/**
	 * Replaced by every response read, including each challenge and redirect hop, so it holds the
	 * last one.
	 */
	private transient HttpHeader responseHeader;

	public HttpContext() {
	}

	public HttpContext(String user, String pass) {
		setAuth(user, pass);
	}

	/** A copy that shares the credentials, fields and cookies but no connection. */
	public HttpContext getClone() {
		try {
			// super.clone is shallow: the cookie store, listener and connection context stay
			// shared, so only the field map is copied.
			HttpContext c = (HttpContext) super.clone();
			c.requestFields = new LinkedHashMap<>(requestFields);
			// The copy starts with no open request and none of this context's one-request
			// credentials or fields.
			c.conn = null;
			c.rawBody = null;
			c.socket = null;
			c.requestHeader = null;
			c.responseHeader = null;
			c.tempHdr = null;
			c.tempUser = null;
			c.tempPass = null;
			return c;
		} catch (CloneNotSupportedException e) {
			// Not reached, since the class implements Cloneable.
			throw new IllegalStateException(e);
		}
	}

	public void setAuth(String user, String pass) {
		this.user = user;
		this.pass = pass;
	}

	/** Credentials for the next request only. */
	public void setTempAuth(String user, String pass) {
		tempUser = user;
		tempPass = pass;
	}

	public void setRequestHeader(String name, String value) {
		requestFields.put(name, value);
	}

	/** Header fields for the next request only. */
	public void setTempHdr(Values hdr) {
		tempHdr = hdr;
	}

	public void setConnectionContext(Values v) {
		connectionContext = v == null ? new Values() : v;
	}

	public void setUseCookies(boolean use) {
		useCookies = use;
	}

	public boolean isNewlyCreatedSession() {
		return newlyCreatedSession;
	}

	public void setNewlyCreatedSession(boolean b) {
		newlyCreatedSession = b;
	}

	public void setNetURLConnectionLifecycleListener(NetURLConnectionLifecycleListener l) {
		lifecycleListener = l;
	}

	public HttpHeader getRequestHeader() {
		return requestHeader;
	}

	public HttpHeader getResponseHeader() {
		return responseHeader;
	}

	public String getResponseHeader(String name) {
		return responseHeader == null ? null : responseHeader.getFieldValue(name);
	}

	/**
	 * The numbers passed to send are indexes into HttpHeader.reqStrType: 0 GET, 6 DELETE, 5
	 * OPTIONS, 2 POST and 1 PUT.
	 */
	public InputStream get(String url) throws IOException {
		return send(0, url, null);
	}

	public InputStream del(String url) throws IOException {
		return send(6, url, null);
	}

	public InputStream options(String url) throws IOException {
		return send(5, url, null);
	}

	public InputStream post(String url, String data) throws IOException {
		return send(2, url, data == null ? null : new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
	}

	public InputStream post(String url, InputStream data, String contentType) throws IOException {
		if (contentType != null) {
			setRequestHeader("Content-Type", contentType);
		}
		return send(2, url, data);
	}

	public InputStream put(String url, InputStream data, String contentType) throws IOException {
		if (contentType != null) {
			setRequestHeader("Content-Type", contentType);
		}
		return send(1, url, data);
	}

	/**
	 * The body is copied whole before anything is sent; only PUT and POST get a writable stream,
	 * and only they pass a body here.
	 */
	private InputStream send(int method, String url, InputStream body) throws IOException {
		OutputStream out = getOutputStream(method, url, null);
		if (body != null) {
			body.transferTo(out);
		}
		return getFinalInputStream(null);
	}

	/**
	 * Opens a request with the given method (an index of HttpHeader.reqStrType) and returns the
	 * stream its body is written to; getFinalInputStream then sends it and gives the response.
	 */
	public OutputStream getOutputStream(int method, String url, String contentType) throws IOException {
		// Closes the previous request's connection or socket first, telling the listener if one
		// was open.
		disconnect();
		requestHeader = new HttpHeader(HttpHeader.REQUEST, url);
		requestHeader.setRequestType(method);
		String ua = Config.getProperty("watt.net.userAgent");
		if (ua != null && !ua.isEmpty()) {
			requestHeader.setField("User-Agent", ua);
		}
		// Digest wins over NTLM: with isDigestAuthentication true the scheme is Digest even where
		// NTLM is also set, and any non-blank NTLM setting names NTLM; null means Basic.
		String scheme = Boolean.parseBoolean(setting("isDigestAuthentication")) ? "Digest" : setting("NTLM") != null ? "NTLM" : null;
		// Digest takes user and password from the context; the other schemes use the one-request
		// pair whenever tempUser is set, else the persistent pair.
		String u = "Digest".equals(scheme) ? setting("digestUser") : tempUser != null ? tempUser : user;
		String p = "Digest".equals(scheme) ? (String) connectionContext.get("digestPassword") : tempUser != null ? tempPass : pass;
		// Basic goes preemptively, without waiting for a challenge, and only when no scheme is
		// named; a null password encodes as empty, so user "a" sends "a:".
		if (u != null && scheme == null) {
			String token = u + ":" + (p == null ? "" : p);
			requestHeader.setField("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
		}
		// setField replaces by name, so the persistent fields, then the one-request fields, then
		// the content type each override what came before, an Authorization field among them
		// overriding the Basic one.
		for (Map.Entry<String, String> f : requestFields.entrySet()) {
			requestHeader.setField(f.getKey(), f.getValue());
		}
		if (tempHdr != null) {
			for (Enumeration<String> e = tempHdr.keys(); e.hasMoreElements();) {
				String k = e.nextElement();
				requestHeader.setField(k, tempHdr.getString(k));
			}
		}
		if (contentType != null) {
			requestHeader.setField("Content-Type", contentType);
		}
		URI uri = URI.create(url);
		// proxy and proxyAuth come out null when the alias yields no details.
		Values alias = ISProxyManager.getProxyDetails(setting("proxyAlias"));
		proxy = proxy(alias);
		proxyAuth = proxyAuthorization(alias);
		// Through an HTTP proxy a plain http request is read by the proxy itself, so its
		// credentials go in the request header; for https they belong in the CONNECT, which only
		// the socket path sends.
		if (proxyAuth != null && proxy.type() == Proxy.Type.HTTP && "http".equalsIgnoreCase(uri.getScheme())) {
			requestHeader.setField("Proxy-Authorization", proxyAuth);
		}
		if (useCookies) {
			// The store's cookies for this URI are joined as "a=1; b=2" into one Cookie field.
			List<HttpCookie> list = cookies.getCookieStore().get(uri);
			if (!list.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (HttpCookie c : list) {
					sb.append(sb.length() > 0 ? "; " : "").append(c.getName()).append('=').append(c.getValue());
				}
				requestHeader.setField("Cookie", sb.toString());
			}
		}
		if (lifecycleListener != null) {
			lifecycleListener.connectionOpened(this);
		}
		// PATCH is index 8, which HttpURLConnection.setRequestMethod rejects; Digest with a user,
		// and HTTPS through a proxy with credentials, also go over a socket of their own.
		if (method == 8 || "Digest".equals(scheme) && u != null
				|| proxyAuth != null && proxy.type() == Proxy.Type.HTTP && "https".equalsIgnoreCase(uri.getScheme())) {
			// a user domain\name names its domain, as the JDK's NTLM takes it
			int d = u == null ? -1 : u.indexOf('\\');
			ntlm = "NTLM".equals(scheme) && u != null
					? new NTCredentials(u.substring(d + 1), p == null ? "" : p, null, d < 0 ? null : u.substring(0, d)) : null;
			// The body is buffered whole, because the socket path sends Content-Length from its
			// size and may send it again after a challenge or redirect.
			rawBody = new ByteArrayOutputStream();
			// Only PUT, POST and PATCH get the buffer; other methods get a stream that discards
			// writes, so their Content-Length is 0.
			return method == 1 || method == 2 || method == 8 ? rawBody : OutputStream.nullOutputStream();
		}
		// With no proxy alias, openConnection without a proxy leaves the choice to the JVM's own
		// proxy settings.
		conn = (HttpURLConnection) (proxy == null ? new URL(url).openConnection() : new URL(url).openConnection(proxy));
		conn.setInstanceFollowRedirects(Config.getBooleanProperty(true, "watt.net.http.followRedirect"));
		// millis gives 0 where nothing parses, which the connection takes as no timeout.
		conn.setConnectTimeout(millis("connectTimeout"));
		conn.setReadTimeout(millis("timeout"));
		conn.setRequestMethod(HttpHeader.reqStrType[method]);
		// The scheme here can only be NTLM, since a Digest request with a user took the socket
		// path above.
		if (scheme != null && u != null) {
			conn.setAuthenticator(challenged(scheme, u, p));
		}
		// A null factory leaves the connection's default TLS sockets.
		SSLSocketFactory tls = conn instanceof HttpsURLConnection ? tls() : null;
		if (tls != null) {
			((HttpsURLConnection) conn).setSSLSocketFactory(tls);
		}
		// HttpURLConnection frames the body itself, so a Transfer-Encoding field switches on
		// chunked streaming instead of being sent as a field.
		for (int i = 0; i < requestHeader.getNumFields(); i++) {
			String name = requestHeader.getFieldName(i);
			if ("Transfer-Encoding".equalsIgnoreCase(name)) {
				conn.setChunkedStreamingMode(HttpHeader.HTTP_CHUNK_SIZE);
			} else {
				conn.addRequestProperty(name, requestHeader.getFieldValue(i));
			}
		}
		// setDoOutput must precede getOutputStream, which the connection otherwise refuses; GET
		// and the others send no body.
		if (method == 1 || method == 2) {
			conn.setDoOutput(true);
			return conn.getOutputStream();
		}
		return OutputStream.nullOutputStream();
	}

	/**
	 * Answers a server's challenge in the scheme given, and in no other, with the user and password,
	 * once for each URL of a request (a redirect's target answers its own): a second challenge of a
	 * URL ends the request with its 401.
	 */
	private static Authenticator challenged(String scheme, String user, String pass) {
		return new Authenticator() {
			/** The URLs whose challenge the request has answered. */
			private final Set<String> answered = new HashSet<>();

			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				// Set.add is false for a URL already answered, which is what limits each URL to
				// one answer; a null return makes the JDK hand back the 401.
				if (getRequestorType() != RequestorType.SERVER || !scheme.equalsIgnoreCase(getRequestingScheme())
						|| !answered.add(String.valueOf(getRequestingURL()))) {
					return null;
				}
				return new PasswordAuthentication(user, (pass == null ? "" : pass).toCharArray());
			}
		};
	}

	/**
	 * A context value is taken in milliseconds, else watt.net.timeout in seconds times 1000, e.g.
	 * "30" gives 30000; negatives become 0, and so does anything that fails to parse.
	 */
	private int millis(String name) {
		Object v = connectionContext.get(name);
		try {
			return Math.max(0, v == null ? Integer.parseInt(Config.getProperty("0", "watt.net.timeout").trim()) * 1000
					: Integer.parseInt(String.valueOf(v).trim()));
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/**
	 * Blank values count as absent, and the others come back trimmed.
	 */
	private String setting(String name) {
		Object v = connectionContext.get(name);
		return v == null || String.valueOf(v).trim().isEmpty() ? null : String.valueOf(v).trim();
	}

	/** The proxy of the proxy server alias; null when there is none. */
	private static Proxy proxy(Values alias) {
		if (alias == null) {
			return null;
		}
		String protocol = alias.getString("protocol");
		Integer port = null;
		try {
			// A missing or unparsable port stays null for getValidPort.
			port = Integer.valueOf(alias.getString("port").trim());
		} catch (RuntimeException e) {
			// the protocol's usual port
		}
		// A protocol starting with SOCKS, in any case, gives a SOCKS proxy; anything else, null
		// included, gives an HTTP proxy.
		return new Proxy(protocol != null && protocol.toUpperCase().startsWith("SOCKS") ? Proxy.Type.SOCKS : Proxy.Type.HTTP,
				new InetSocketAddress(alias.getString("host"), ISProxySelector.getValidPort(port, protocol)));
	}

	/** The Basic credentials of the proxy server alias's user; null when it has none. */
	private static String proxyAuthorization(Values alias) {
		// Only an alias with a non-empty username has credentials; its password is fetched by the
		// alias's handle, and a null one encodes as empty.
		String user = alias == null ? null : alias.getNonEmptyString("username");
		if (user == null) {
			return null;
		}
		String pw = ISProxyManager.getProxyPassword(alias.getString("handle"));
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + (pw == null ? "" : pw)).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The TLS sockets with the client key and the trust store of the context, read from the
	 * server's key stores and trust stores as an HTTPS port reads its key; null when it names
	 * neither.
	 */
	private SSLSocketFactory tls() throws IOException {
		try {
			String keyStore = setting("keyStore");
			String alias = setting("alias");
			ClientSecurityCredentials creds = connectionContext.get("clientSecurityCredentials") instanceof ClientSecurityCredentials
					? (ClientSecurityCredentials) connectionContext.get("clientSecurityCredentials")
					: InvokeState.getClientSecurityCredentials();
			// Context keyStore and alias are used only as a pair; when either is missing, both
			// come from the client security credentials.
			if ((keyStore == null || alias == null) && creds != null) {
				keyStore = creds.getKeystoreAlias();
				alias = creds.getKeyAlias();
			}
			PrivateKey key = null;
			Certificate[] chain = null;
			// The invoke state's own key and chain serve only when no key store and alias pair is
			// known.
			if (keyStore != null && alias != null) {
				KeyStore.PrivateKeyEntry entry = ISKeyStoreManager.getInstance().getPrivateKeyEntry(keyStore, alias);
				key = entry == null ? null : entry.getPrivateKey();
				chain = entry == null ? null : entry.getCertificateChain();
			} else if (InvokeState.getCurrentState() != null && InvokeState.getCurrentState().getKeyAndChain() instanceof ISKeyAndCert) {
				ISKeyAndCert kc = (ISKeyAndCert) InvokeState.getCurrentState().getKeyAndChain();
				key = kc.getKey();
				chain = kc.getChain();
			}
			String trustStore = setting("trustStore");
			// With neither a client key nor a trust store, null leaves the JDK's default TLS
			// sockets.
			if (key == null && trustStore == null) {
				return null;
			}
			SSLContext ctx = SSLContext.getInstance("TLS");
			// A null key or trust manager array makes SSLContext.init fall back to the default for
			// that side, so a trust store alone still presents no client key.
			ctx.init(key == null ? null : JSSESecureSocketFactory.getKeyManagers(key, chain), trustStore == null ? null
					: JSSESecureSocketFactory.getTrustManagers(ISKeyStoreManager.getInstance().getTrustStore(trustStore)), null);
			return ctx.getSocketFactory();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Sends the request opened by getOutputStream over a socket of its own (through the proxy, and
	 * over TLS for https) and reads the response header; returns the stream of the body. A Digest
	 * challenge to a context that names Digest is answered once, on a new socket; an NTLM challenge
	 * to a context that names NTLM is answered on the same connection (type 1, then type 3 to the
	 * server's type 2 message). A redirect to the same protocol is followed (up to 20) where
	 * watt.net.http.followRedirect is on.
	 */
	private InputStream sendOverSocket() throws IOException {
		// hops counts followed redirects; at 20 the last response is returned as it is.
		for (int hops = 0;; hops++) {
			InputStream in = sendOverSocket(null);
			String challenge = challenge("Digest");
			// The Digest retry goes on a new socket because the first request, with no NTLM
			// credentials, was sent with Connection: close; the retry's own 401 is returned, not
			// answered again.
			if (responseHeader.getResponseCode() == 401 && challenge != null && Boolean.parseBoolean(setting("isDigestAuthentication"))
					&& setting("digestUser") != null) {
				socket.close();
				in = sendOverSocket(challenge);
			}
			int code = responseHeader.getResponseCode();
			URL from = new URL(requestHeader.getURL());
			String location = responseHeader.getFieldValue("Location");
			URL to = location == null ? null : new URL(from, location);
			// Only 300-303 and 307 with a Location are followed; e.g. a 301 from http to https is
			// returned to the caller, since the protocol changes.
			if (hops == 20 || to == null || !(code >= 300 && code <= 303 || code == 307) || !from.getProtocol().equals(to.getProtocol())
					|| !Config.getBooleanProperty(true, "watt.net.http.followRedirect")) {
				return in;
			}
			socket.close();
			// Moving requestHeader's URL makes the next send and the cookie storing use the
			// target.
			requestHeader.setURL(to.toString());
			// as over the JDK's connection, the credentials and cookies stay with the host and port they were for
			int fromPort = from.getPort() < 0 ? from.getDefaultPort() : from.getPort();
			if (!to.getHost().equalsIgnoreCase(from.getHost()) || (to.getPort() < 0 ? to.getDefaultPort() : to.getPort()) != fromPort) {
				requestHeader.clearField("Authorization");
				requestHeader.clearField("Cookie");
			}
			// a POST redirected otherwise than by 307 goes on as a GET without its body
			if (code != 307 && requestHeader.getRequestType() == 2) {
				requestHeader.setRequestType(0);
				// Emptying the buffer makes the following GET send Content-Length 0.
				rawBody.reset();
			}
		}
	}

	/**
	 * The Authorization of a Digest answer (by the challenge's algorithm, qop auth where the server
	 * offers it) to the challenge, for the request's method and the URI sent.
	 */
	private String digestAnswer(String challenge, String uri) {
		DigestInfo c = new DigestInfo();
		c.parse(null, challenge);
		String user = setting("digestUser");
		Object pw = connectionContext.get("digestPassword");
		String algorithm = algorithm(challenge);
		// qop is a comma list, e.g. "auth,auth-int" splits into two and contains "auth".
		boolean qop = c.get("qop") != null && Arrays.asList(c.get("qop").split("\\s*,\\s*")).contains("auth");
		String cnonce = DigestUtil.generateUniqueRandomNumber();
		// The nonce count is fixed at 1, since each challenge is answered once on a new socket;
		// the uri is the one on the request line, path or absolute URL.
		String response = DigestUtil.response(algorithm, user, c.get("realm"), pw == null ? "" : pw.toString(),
				HttpHeader.reqStrType[requestHeader.getRequestType()], uri, c.get("nonce"), "00000001", cnonce, qop ? "auth" : null, null);
		return "Digest username=\"" + user + "\", realm=\"" + c.get("realm") + "\", nonce=\"" + c.get("nonce") + "\", uri=\"" + uri
				+ "\", response=\"" + response + "\", algorithm=" + algorithm + (qop ? ", qop=auth, nc=00000001" : "")
				+ (qop || algorithm.matches("(?i).*-sess") ? ", cnonce=\"" + cnonce + "\"" : "")
				+ (c.get("opaque") == null ? "" : ", opaque=\"" + c.get("opaque") + "\"");
	}

	/**
	 * The response's last WWW-Authenticate challenge in the scheme (of Digest, the first of an
	 * algorithm an answer is made by, as a service lists them most preferred first); null when it
	 * has none.
	 */
	private String challenge(String scheme) {
		String challenge = null;
		for (int i = 0; i < responseHeader.getNumFields(); i++) {
			if (!"WWW-Authenticate".equalsIgnoreCase(responseHeader.getFieldName(i))) {
				continue;
			}
			// one field may hold several challenges
			for (String c : responseHeader.getFieldValue(i).split(",\\s*(?=(?i)" + scheme + "(\\s|$))")) {
				// A piece counts when it is the scheme alone or the scheme then a space; Digest
				// pieces also need MD5 or SHA-256, with or without -sess.
				if (c.matches("(?i)" + scheme + "( .*)?") && (!"Digest".equals(scheme) || algorithm(c).matches("(?i)(MD5|SHA-256)(-sess)?"))) {
					if ("Digest".equals(scheme)) {
						return c;
					}
					challenge = c;
				}
			}
		}
		return challenge;
	}

	/** The algorithm the Digest challenge names; MD5 where it names none. */
	private static String algorithm(String challenge) {
		DigestInfo c = new DigestInfo();
		c.parse(null, challenge);
		return c.get("algorithm") == null ? "MD5" : c.get("algorithm");
	}

	/**
	 * The NTLM message that answers the response's NTLM challenge: type 1 to the bare challenge,
	 * type 3 to the server's type 2 message; null when it has none, or type 3 went already.
	 */
	private String ntlmAnswer(NTLMScheme scheme) throws IOException {
		String challenge = challenge("NTLM");
		// Once type 3 has gone the scheme is complete, so a further 401 is handed to the caller
		// instead of answered again.
		if (challenge == null || scheme.isComplete()) {
			return null;
		}
		try {
			scheme.processChallenge(new BasicHeader("WWW-Authenticate", challenge));
			// A challenge that completes the scheme as it is read gets no answer either, and the
			// loop in sendOverSocket then returns that 401.
			return scheme.isComplete() ? null : scheme.authenticate(ntlm, null).getValue();
		} catch (HttpException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Sends the request over a new socket, with the Digest answer to the challenge if one is given;
	 * where the context names NTLM, the connection is kept for the answers to its challenges.
	 */
	private InputStream sendOverSocket(String challenge) throws IOException {
		URL u = new URL(requestHeader.getURL());
		int port = u.getPort() < 0 ? u.getDefaultPort() : u.getPort();
		boolean https = "https".equalsIgnoreCase(u.getProtocol());
		// without a proxy alias, the proxy the JVM's proxy selector picks for the URL
		Proxy via = proxy != null ? proxy : ProxySelector.getDefault().select(URI.create(u.getProtocol() + "://" + u.getHost() + ":" + port)).get(0);
		boolean viaHttpProxy = via.type() == Proxy.Type.HTTP;
		// A SOCKS socket reaches the target through the proxy; otherwise the socket connects to
		// the HTTP proxy, or straight to the target for a DIRECT selection.
		socket = via.type() == Proxy.Type.SOCKS ? new Socket(via) : new Socket();
		InetSocketAddress at = (InetSocketAddress) (viaHttpProxy ? via.address() : InetSocketAddress.createUnresolved(u.getHost(), port));
		// A new address is built from the host string, so the name is resolved here, before
		// connecting within the connect timeout.
		socket.connect(new InetSocketAddress(at.getHostString(), at.getPort()), millis("connectTimeout"));
		socket.setSoTimeout(millis("timeout"));
		String authority = u.getHost() + ":" + port;
		// HTTPS through an HTTP proxy opens a tunnel: request type 4 is CONNECT, sent to the
		// "host:port" authority, and any answer but 200 ends the request.
		if (viaHttpProxy && https) {
			HttpHeader connect = new HttpHeader(HttpHeader.REQUEST, authority);
			connect.setRequestType(4);
			connect.setField("Host", authority);
			if (proxyAuth != null) {
				connect.setField("Proxy-Authorization", proxyAuth);
			}
			HttpOutputStream out = new HttpOutputStream(socket.getOutputStream(), connect);
			connect.write(out);
			out.flush();
			HttpHeader answer = new HttpHeader(HttpHeader.RESPONSE);
			answer.read(new HttpInputStream(socket.getInputStream()));
			if (answer.getResponseCode() != 200) {
				throw new NetException(NetExceptionBundle.class, NetExceptionBundle.HTTP_ERROR, "",
						new Object[] {String.valueOf(answer.getResponseCode()), answer.getResponseMessage()});
			}
		}
		// TLS is layered over the plain or tunnelled socket, with autoClose true so closing it
		// closes both; setting HTTPS endpoint identification makes the handshake check the host
		// name.
		if (https) {
			SSLSocketFactory f = tls();
			SSLSocket tlsSocket = (SSLSocket) (f == null ? (SSLSocketFactory) SSLSocketFactory.getDefault() : f)
					.createSocket(socket, u.getHost(), port, true);
			SSLParameters params = tlsSocket.getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS");
			tlsSocket.setSSLParameters(params);
			socket = tlsSocket;
		}
		// A copy is sent, so requestHeader keeps the full URL that redirects and cookies need.
		HttpHeader h = new HttpHeader(requestHeader);
		h.setURL(viaHttpProxy && !https ? u.toString() : u.getFile().isEmpty() ? "/" : u.getFile());
		// Host carries the port only where the URL names one.
		h.setField("Host", u.getPort() < 0 ? u.getHost() : authority);
		// The body always goes whole with its length, so any Transfer-Encoding is removed.
		h.setField("Content-Length", String.valueOf(rawBody.size()));
		// NTLM authenticates the connection itself, so its answers need this connection kept open.
		if (ntlm == null) {
			h.setField("Connection", "close");
		}
		h.clearField("Transfer-Encoding");
		if (challenge != null) {
			h.setField("Authorization", digestAnswer(challenge, h.getURL()));
		}
		// One input stream is kept across NTLM rounds, since all of them share this connection.
		HttpInputStream in = new HttpInputStream(socket.getInputStream());
		for (NTLMScheme scheme = new NTLMScheme();;) {
			HttpOutputStream out = new HttpOutputStream(socket.getOutputStream(), h);
			h.write(out);
			rawBody.writeTo(out);
			out.flush();
			responseHeader = new HttpHeader(HttpHeader.RESPONSE, requestHeader.getURL());
			// Interim 100 Continue responses are read past until the final status.
			do {
				responseHeader.read(in);
			} while (responseHeader.getResponseCode() == 100);
			if (requestHeader.getRequestType() == 3) {
				// a response to HEAD has no body, whatever length its header names
				in.setHeader(null);
			}
			// Only a 401 to a request with NTLM credentials loops; every other response returns.
			String answer = responseHeader.getResponseCode() == 401 && ntlm != null ? ntlmAnswer(scheme) : null;
			if (answer == null) {
				return in;
			}
			// The 401's body is read off, so the next response on this connection starts at its
			// header.
			in.drain();
			h.setField("Authorization", answer);
		}
	}

	/**
	 * Sends the request opened by getOutputStream and returns the response body. The id of the
	 * outbound interceptor call, if any, is passed on to it with the response.
	 */
	public InputStream getFinalInputStream(String interceptorId) throws IOException {
		// The one-request fields are cleared before sending, so they are gone even when the send
		// throws.
		tempHdr = null;
		tempUser = null;
		tempPass = null;
		InputStream in;
		int code;
		if (rawBody != null) {
			in = sendOverSocket();
			code = responseHeader.getResponseCode();
		} else {
			// getResponseCode sends the request if nothing has sent it yet, and follows redirects
			// where that is on.
			code = conn.getResponseCode();
			// After redirects the connection's URL is the final one, which the response header and
			// cookie store then use.
			requestHeader.setURL(conn.getURL().toString());
			responseHeader = new HttpHeader(HttpHeader.RESPONSE, requestHeader.getURL());
			responseHeader.setResponse(code, conn.getResponseMessage() == null ? "" : conn.getResponseMessage());
			// Index 0 is the status line, whose key is null, so fields start at 1 and end at the
			// first null key.
			for (int i = 1; conn.getHeaderFieldKey(i) != null; i++) {
				responseHeader.addField(conn.getHeaderFieldKey(i), conn.getHeaderField(i));
			}
			in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
		}
		if (useCookies) {
			// Fields are grouped by name into lists, the shape CookieManager.put reads Set-Cookie
			// fields from, under the URL that answered.
			Map<String, List<String>> fields = new LinkedHashMap<>();
			for (int i = 0; i < responseHeader.getNumFields(); i++) {
				fields.computeIfAbsent(responseHeader.getFieldName(i), k -> new ArrayList<>()).add(responseHeader.getFieldValue(i));
			}
			cookies.put(URI.create(requestHeader.getURL()), fields);
		}
		if (in == null) {
			in = InputStream.nullInputStream();
		}
		if (interceptorId != null && HttpOutboundInterceptorManagerProxy.getInstance().isEnabled()) {
			// The interceptor needs the whole body, so it is read into memory and then replayed
			// from a fresh stream.
			byte[] bytes = in.readAllBytes();
			HttpOutboundInterceptorManagerProxy.getInstance().getOutBoundInterceptorManager().postProcess(code,
					responseHeader.getResponseMessage(), responseHeader.getFieldsMap(), bytes, interceptorId);
			in = new ByteArrayInputStream(bytes);
		}
		// code > 500 leaves 500 itself returned as a normal response.
		if ((code == 401 && Config.getBooleanProperty(true, "watt.net.http401.throwException"))
				|| (code > 500 && code < 600 && Config.getBooleanProperty(true, "watt.net.http501-599.throwException"))) {
			NetException ne = new NetException(NetExceptionBundle.class, NetExceptionBundle.HTTP_ERROR, "",
					new Object[] {String.valueOf(code), responseHeader.getResponseMessage()});
			HttpInputStream err = new HttpInputStream(in);
			// No header is read from the error body, so the stream is told to skip its header
			// check.
			err.setIgnoreHeaderReadCheck(true);
			ne.setResponseInputStream(err);
			throw ne;
		}
		return in;
	}

	/**
	 * Hands the outbound request body to the outbound HTTP interceptor and returns the id that
	 * pairs the response with it (null when no interceptor is on).
	 */
	public String executeOutboundInterceptorPreProcess(byte[] body, String url, String method)
			throws HttpInterceptorException {
		HttpOutboundInterceptorManagerProxy proxy = HttpOutboundInterceptorManagerProxy.getInstance();
		if (!proxy.isEnabled()) {
			return null;
		}
		// A random id, which the caller passes back to getFinalInputStream, pairs this pre-process
		// with that response's post-process.
		String id = UUID.randomUUID().toString();
		proxy.getOutBoundInterceptorManager().preProcess(url, method, "HTTP/1.1",
				requestHeader == null ? new LinkedHashMap<>() : requestHeader.getFieldsMap(), body, id);
		return id;
	}

	/** Ends the connection of the current request. */
	public void disconnect() {
		// The fields are cleared before anything is closed, and the listener is told only when a
		// request was open, so a second call notifies nothing.
		HttpURLConnection c = conn;
		Socket s = socket;
		boolean open = c != null || rawBody != null;
		conn = null;
		socket = null;
		rawBody = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				// closed already
			}
		}
		if (c != null) {
			c.disconnect();
		}
		if (open && lifecycleListener != null) {
			lifecycleListener.connectionClosed(this);
		}
	}

	public void close() {
		disconnect();
	}
}
