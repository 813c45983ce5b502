/*
 * Per-connection HTTP state reused across keep-alive requests: initSocket wraps the socket's
 * streams once, request handling fills the header, URL parts, credentials and session fields, and
 * initProtocolProps snapshots request data into the property Values that services read through
 * ProtocolInfoIf. Response helpers act on the response header and body only once those have been
 * set. clear resets everything tied to one request while keeping the socket, streams, cached host
 * names, locale, truststore and SSO settings for the next one. Nothing here synchronizes access to
 * the public fields.
 */
package com.wm.app.b2b.server;

import com.talrero.g11n.util.iContext;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.net.HttpHeader;
import com.wm.net.HttpInputStream;
import com.wm.net.HttpOutputStream;
import com.wm.util.Config;
import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLSocket;

/**
 * The state of one connection and of the request being served on it: the socket and its
 * streams, the request and response with their headers, the request URL split into path
 * ("invoke/folder/service", without the leading '/'), query and anchor, the credentials the
 * request presented, and the transport properties services can read. gLoop stays true while the
 * connection is kept alive for more requests.
 */
public class ProtocolState implements ProtocolInfoIf {

	/**
	 * The public fields are the same state the getters and setters below read and write.
	 */
	public Socket gSocket;
	public HttpInputStream gInStream;
	public HttpOutputStream gOutStream;
	public HttpHeader gReqHdr;
	public HttpHeader gRespHdr;
	public HTTPRequest gRequest;
	public HTTPResponse gResponse;
	/**
	 * Filled lazily by getInvokeState and reset by clear.
	 */
	public InvokeState gInvokeState;

	/** The request path without the leading '/' and without query and anchor. */
	public String gReqUrl;
	public String gURLQuery;
	public String gURLAnchor;

	/**
	 * Starts true; nothing in this class sets it false, and clear leaves it as it is.
	 */
	public boolean gLoop = true;
	public boolean gDidReadHeader;
	public boolean gDidReadHeaderFail;

	public String gPresentedSsnID;
	/**
	 * Raw Accept-Language text, parsed by getLocale; unlike the other presented values it survives
	 * clear.
	 */
	public String gPresentedLocale;
	public iContext giContext;
	public String gUserName;
	public String gUserPass;
	protected String gNonce;
	/**
	 * Never null: replaced by a fresh Values in initProtocolProps and clear.
	 */
	protected Values gProp = new Values();
	protected ContentInfo gContentInfo;
	/**
	 * Set only by initSocket, so it stays zero until a socket is taken.
	 */
	protected int _localPort;
	/**
	 * Host names are resolved lazily from the socket and cached; the setters can preset them when
	 * there is no socket.
	 */
	protected String gLocalHost;
	protected String gRemoteHost;
	/** The client's certificate chain, once looked up. */
	protected X509Certificate[] chain;
	/**
	 * Of these three flags only skipClientAuth is reset by clear.
	 */
	private boolean skipClientAuth;
	private boolean ssoConnect;
	private String listenerTruststore;

	public ProtocolState() {
	}

	public ProtocolState(Socket conn) throws IOException {
		initSocket(conn);
	}

	/** Takes the connection: its streams and addresses. */
	public void initSocket(Socket conn) throws IOException {
		// A null socket or the one already held is ignored, so the streams are wrapped only once
		// per connection and never replaced by null.
		if (conn == null || conn == gSocket) {
			return;
		}
		gSocket = conn;
		gInStream = new HttpInputStream(conn.getInputStream());
		gOutStream = new HttpOutputStream(conn.getOutputStream());
		_localPort = conn.getLocalPort();
	}

	public Socket getSocket() {
		return gSocket;
	}

	public HttpInputStream getInStream() {
		return gInStream;
	}

	public HttpOutputStream getOutStream() {
		return gOutStream;
	}

	public InvokeState getInvokeState() {
		// Prefers the thread's current InvokeState; when there is none it creates one and
		// registers it as current, so later lookups on this thread get the same object. The result
		// is cached until setInvokeState or clear.
		if (gInvokeState == null) {
			gInvokeState = InvokeState.getCurrentState();
			if (gInvokeState == null) {
				gInvokeState = new InvokeState();
				InvokeState.setCurrentState(gInvokeState);
			}
		}
		return gInvokeState;
	}

	public void setInvokeState(InvokeState state) {
		gInvokeState = state;
	}

	// ---- request

	public HTTPRequest getRequest() {
		return gRequest;
	}

	public void setRequest(HTTPRequest request) {
		gRequest = request;
	}

	public HttpHeader getRequestHeader() {
		return gReqHdr;
	}

	public void setRequestHeader(HttpHeader header) {
		gReqHdr = header;
	}

	public HttpHeader getReqHdr() {
		return gReqHdr;
	}

	public String getRequestFieldValue(String name) {
		return gReqHdr == null ? null : gReqHdr.getFieldValue(name);
	}

	/** The request URL as the client sent it, e.g. "/invoke/a/b?x=1". */
	public String getRequestUrl() {
		// Unlike getReqUrl, this is the raw URL from the header, keeping the leading slash and the
		// query.
		return gReqHdr == null ? null : gReqHdr.getRequestUrl();
	}

	/**
	 * getReqUrl and getHttpRequestUrl both return the split path set by setHttpRequestUrl.
	 */
	public String getReqUrl() {
		return gReqUrl;
	}

	public String getHttpRequestUrl() {
		return gReqUrl;
	}

	public void setHttpRequestUrl(String url) {
		gReqUrl = url;
	}

	public String getHttpRequestUrlQuery() {
		return gURLQuery;
	}

	public void setHttpRequestUrlQuery(String query) {
		gURLQuery = query;
	}

	public String getUrlQuery() {
		return gURLQuery;
	}

	public String getHttpRequestUrlAnchor() {
		return gURLAnchor;
	}

	public void setHttpRequestUrlAnchor(String anchor) {
		gURLAnchor = anchor;
	}

	/** The first segment of the request path, e.g. "invoke". */
	public String getDirective() {
		if (gReqUrl == null) {
			return null;
		}
		int slash = gReqUrl.indexOf('/');
		// Without a slash the whole path is the directive, so a bare "favicon.ico" is returned
		// unchanged.
		return slash < 0 ? gReqUrl : gReqUrl.substring(0, slash);
	}

	/** The request type, an index of HttpHeader.reqStrType (0 GET, 1 PUT, 2 POST, ...). */
	public int getRequestType() {
		return gReqHdr == null ? -1 : gReqHdr.getRequestType();
	}

	public String getRequestTypeAsString() {
		int t = getRequestType();
		// Negative or out-of-table values give null, so a missing header never indexes the array.
		return t >= 0 && t < HttpHeader.reqStrType.length ? HttpHeader.reqStrType[t] : null;
	}

	public ContentInfo getContentInfo() {
		return gContentInfo;
	}

	public void setContentInfo(ContentInfo info) {
		gContentInfo = info;
	}

	/** The media type of the request body, without parameters; null when it has none. */
	public String getContentType() {
		return gContentInfo == null ? null : gContentInfo.getContentType();
	}

	/** The header fields of the request as Values, by name. */
	public Values getRequestHeaderAsValues() {
		// An empty Values, not null, when no header has been read.
		return gReqHdr == null ? new Values() : fieldsOf(gReqHdr);
	}

	/** The header's fields as Values, by name. */
	private static Values fieldsOf(HttpHeader hdr) {
		Values v = new Values();
		for (int i = 0; i < hdr.getNumFields(); i++) {
			v.put(hdr.getFieldName(i), hdr.getFieldValue(i));
		}
		return v;
	}

	// ---- response

	public HTTPResponse getResponse() {
		return gResponse;
	}

	public void setResponse(HTTPResponse response) {
		gResponse = response;
	}

	public HttpHeader getResponseHeader() {
		return gRespHdr;
	}

	public void setResponseHeader(HttpHeader header) {
		gRespHdr = header;
	}

	public HttpHeader getRespHdr() {
		return gRespHdr;
	}

	public void setResponse(int code, String message) {
		// The response setters are silent no-ops until a response header is set.
		if (gRespHdr != null) {
			gRespHdr.setResponse(code, message);
		}
	}

	public int getResponseCode() {
		return gRespHdr == null ? -1 : gRespHdr.getResponseCode();
	}

	public String getResponseMessage() {
		return gRespHdr == null ? null : gRespHdr.getResponseMessage();
	}

	public void setResponseMessage(String message) {
		if (gRespHdr != null) {
			// Keeps the current status code and replaces only the message.
			gRespHdr.setResponse(gRespHdr.getResponseCode(), message);
		}
	}

	public void setResponseFieldValue(String name, String value) {
		if (gRespHdr != null) {
			gRespHdr.setField(name, value);
		}
	}

	public OutputStream getResponseOutputStream() {
		return gResponse == null ? null : gResponse.getOutputStream();
	}

	public void write(byte[] b) throws IOException {
		// Requires a response to be set; gResponse is used directly.
		gResponse.write(b);
	}

	/** Copies the stream into the response body. */
	public void write(InputStream in) throws IOException {
		// Copies in HTTP_CHUNK_SIZE pieces until read returns -1; a zero-length read writes
		// nothing, and the input stream is left open for the caller.
		byte[] buf = new byte[HttpHeader.HTTP_CHUNK_SIZE];
		int n;
		while ((n = in.read(buf)) >= 0) {
			gResponse.write(buf, 0, n);
		}
	}

	// ---- connection

	public boolean isSSL() {
		// TLS is detected only from the socket type, so a state without a socket reports plain
		// HTTP.
		return gSocket instanceof SSLSocket;
	}

	public String getProtocol() {
		// Always "http", also over TLS; initProtocolProps uses it as the key under "transport",
		// and the TLS distinction lives in getSubProtocol.
		return "http";
	}

	public String getSubProtocol() {
		return isSSL() ? "HTTPS" : "HTTP";
	}

	public int getLocalPort() {
		return _localPort;
	}

	public String getLocalHost() {
		if (gLocalHost == null && gSocket != null) {
			// Reverse lookup done once and cached; a value preset with setLocalHost wins.
			gLocalHost = gSocket.getLocalAddress().getHostName();
		}
		return gLocalHost;
	}

	public void setLocalHost(String host) {
		gLocalHost = host;
	}

	/** The address of the client. */
	public String getRemoteAddr() {
		// With a socket the numeric address is returned; without one, whatever setRemoteHost
		// stored, which may be a host name.
		return gSocket == null ? gRemoteHost : gSocket.getInetAddress().getHostAddress();
	}

	public String getHostAddr() {
		return getRemoteAddr();
	}

	public String getRemoteHost() {
		if (gRemoteHost == null && gSocket != null) {
			// The resolved name is cached on first use, but getRemoteAddr ignores this cache while
			// a socket is present.
			gRemoteHost = gSocket.getInetAddress().getHostName();
		}
		return gRemoteHost;
	}

	public void setRemoteHost(String host) {
		gRemoteHost = host;
	}

	public int getRemotePort() {
		return gSocket == null ? -1 : gSocket.getPort();
	}

	/** The locale of the request (Accept-Language), else the server's. */
	public Locale getLocale() {
		if (gPresentedLocale != null && !gPresentedLocale.isEmpty()) {
			// Takes the first language range without its weight, e.g. "fr-CA,fr;q=0.8" gives
			// "fr-CA" and so Locale fr_CA; an empty first range or "*" falls back to the JVM
			// default locale.
			String first = gPresentedLocale.split(",")[0].split(";")[0].trim();
			if (!first.isEmpty() && !first.equals("*")) {
				return Locale.forLanguageTag(first);
			}
		}
		return Locale.getDefault();
	}

	// ---- credentials and session

	public String getUserName() {
		return gUserName;
	}

	public void setUserName(String name) {
		gUserName = name;
	}

	public String getUserPass() {
		return gUserPass;
	}

	public void setUserPass(String pass) {
		gUserPass = pass;
	}

	public String getNonce() {
		return gNonce;
	}

	public void setNonce(String nonce) {
		gNonce = nonce;
	}

	public boolean skipClientAuth() {
		return skipClientAuth;
	}

	public void setSkipClientAuth(boolean skip) {
		skipClientAuth = skip;
	}

	public boolean isSSOConnect() {
		return ssoConnect;
	}

	public void setSSOConnect(boolean sso) {
		ssoConnect = sso;
	}

	public String getListenerTruststore() {
		return listenerTruststore;
	}

	public void setListenerTruststore(String alias) {
		listenerTruststore = alias;
	}

	public String getPresentedSsnID() {
		return gPresentedSsnID;
	}

	public void setPresentedSsnID(String ssnid) {
		gPresentedSsnID = ssnid;
	}

	/** True when the request named a session that is gone. */
	public boolean badSidPresented() {
		// True only when an id was presented and the current session is missing or has a different
		// id; the call may create an InvokeState through getInvokeState.
		Session s = getInvokeState().getSession();
		return gPresentedSsnID != null && (s == null || !gPresentedSsnID.equals(s.getSessionID()));
	}

	/** True when the session of the request was made for it. */
	public boolean isNewSession() {
		Session s = getInvokeState().getSession();
		// Only the FATE_NEW_NO_SID and FATE_NEW_BAD_SID fates count as new; no session means
		// false.
		return s != null && (s.getSessionFate() == Session.FATE_NEW_NO_SID || s.getSessionFate() == Session.FATE_NEW_BAD_SID);
	}

	/**
	 * Sets the session cookie of the response; a null id tells the client to drop it. Over
	 * HTTPS the cookie is marked Secure.
	 */
	public void setCookieID(String ssnid, String subProtocol) {
		if (gRespHdr == null) {
			return;
		}
		// For id "abc" over HTTPS this builds "ssnid=abc; path=/; HttpOnly; Secure"; a null id
		// builds "ssnid=; Max-Age=0; path=/; HttpOnly" so the client discards it.
		StringBuilder sb = new StringBuilder("ssnid=");
		if (ssnid == null) {
			sb.append("; Max-Age=0");
		} else {
			sb.append(ssnid);
		}
		sb.append("; path=/; HttpOnly");
		if ("HTTPS".equalsIgnoreCase(subProtocol)) {
			sb.append("; Secure");
		}
		// Clearing first leaves exactly one Set-Cookie field, which also removes any other cookie
		// the response was setting.
		gRespHdr.clearField("Set-Cookie");
		gRespHdr.addField("Set-Cookie", sb.toString());
	}

	public void clearCookieID() {
		if (gRespHdr != null) {
			gRespHdr.clearField("Set-Cookie");
		}
	}

	/** Ends the session and drops its cookie. */
	public void cleanUpSession(Session session) {
		if (session != null) {
			// The invoke state is unlinked only if it holds this very session object, and the
			// cookie is cleared even for a null session.
			StateManager.deleteContext(session.getSessionID());
			if (gInvokeState != null && gInvokeState.getSession() == session) {
				gInvokeState.setSession(null);
			}
		}
		clearCookieID();
	}

	/** Ends the session when it was made for this request only. */
	public void safeCleanupSession(Session session) {
		// Only sessions with one of the two FATE_NEW fates are ended; all others are left
		// untouched.
		if (session != null && (session.getSessionFate() == Session.FATE_NEW_NO_SID || session.getSessionFate() == Session.FATE_NEW_BAD_SID)) {
			cleanUpSession(session);
		}
	}

	/** The WWW-Authenticate value a refused request is answered with. */
	public String getWWWAuthenticateHeaderValue() {
		return "Basic realm=\"" + Config.getHttpSecurityRealm() + "\"";
	}

	/** Asks for credentials when the response refuses the request (401). */
	public void checkAndAddWWWAuthHeader() {
		// getResponseCode returns -1 without a header, so gRespHdr is dereferenced only once 401
		// proves it exists; a challenge already present is kept.
		if (getResponseCode() == 401 && gRespHdr.getFieldValue("WWW-Authenticate") == null) {
			gRespHdr.setField("WWW-Authenticate", getWWWAuthenticateHeaderValue());
		}
	}

	// ---- transport properties (ProtocolInfoIf)

	/**
	 * Fills the transport properties: "transport" (protocol, subprotocol and, under the
	 * protocol, the request URL, method, header fields and addresses) and "Req_Header".
	 */
	public void initProtocolProps() {
		// Replaces gProp wholesale, so properties set earlier through setProtocolProperty are
		// lost; called before a request header is read, it stores a null URL and method and empty
		// header fields.
		gProp = new Values();
		Values http = new Values();
		http.put("requestUrl", getRequestUrl());
		http.put("method", getRequestTypeAsString());
		http.put("requestHdrs", getRequestHeaderAsValues());
		Values ipInfo = new Values();
		// Without a socket localIp is null and remotePort is "-1", while remoteIp falls back to
		// the preset remote host.
		ipInfo.put("localIp", gSocket == null ? null : gSocket.getLocalAddress().getHostAddress());
		ipInfo.put("localPort", String.valueOf(_localPort));
		ipInfo.put("remoteIp", getRemoteAddr());
		ipInfo.put("remotePort", String.valueOf(getRemotePort()));
		http.put("ipInfo", ipInfo);
		Values transport = new Values();
		transport.put("protocol", getProtocol());
		transport.put("subprotocol", getSubProtocol());
		transport.put(getProtocol(), http);
		gProp.put("transport", transport);
		// Req_Header is the live header object itself, so later changes to that header show
		// through this property.
		gProp.put("Req_Header", gReqHdr);
	}

	@Override
	public Object getProtocolProperty(String name) {
		// the response's header, asked for by this name (the request's is among the properties)
		if ("Res_Header".equals(name)) {
			return gRespHdr;
		}
		// All other names come from gProp, whose keys getProtocolPropertyList reports; Res_Header
		// is not among them.
		return gProp.get(name);
	}

	/**
	 * Sets a property of this request (e.g. "apicat", "origin" for the statistics), read back
	 * by getProtocolProperty; null removes it.
	 */
	@Override
	public boolean setProtocolProperty(String name, String value) {
		// A null name is refused with false; any other call returns true, a null value removes the
		// entry, and a later initProtocolProps or clear discards what was set.
		if (name == null) {
			return false;
		}
		if (value == null) {
			gProp.remove(name);
		} else {
			gProp.put(name, value);
		}
		return true;
	}

	@Override
	public String[] getProtocolPropertyList() {
		List<String> l = new ArrayList<>();
		for (Enumeration<String> e = gProp.keys(); e.hasMoreElements();) {
			l.add(e.nextElement());
		}
		return l.toArray(new String[0]);
	}

	@Override
	public IData getResponseProtocolProperties() {
		// The response header's fields by name, or an empty IData when no response header is set.
		return gRespHdr == null ? IDataFactory.create() : fieldsOf(gRespHdr);
	}

	/** Forgets the request just served, keeping the connection for the next one. */
	public void clear() {
		// Socket, streams, local port, cached hosts, certificate chain, locale, context, SSO and
		// truststore settings and gLoop survive, so they carry over to the next request on the
		// connection.
		gReqHdr = null;
		gRespHdr = null;
		gRequest = null;
		gResponse = null;
		gReqUrl = null;
		gURLQuery = null;
		gURLAnchor = null;
		gDidReadHeader = false;
		gDidReadHeaderFail = false;
		gPresentedSsnID = null;
		gUserName = null;
		gUserPass = null;
		gNonce = null;
		gContentInfo = null;
		gProp = new Values();
		skipClientAuth = false;
		// The thread's current InvokeState is not touched; the next getInvokeState picks it up
		// again from the thread.
		gInvokeState = null;
	}
}
