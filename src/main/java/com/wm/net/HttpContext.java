package com.wm.net;

import com.talrero.is.interceptor.HttpInterceptorException;
import com.talrero.is.interceptor.HttpOutboundInterceptorManagerProxy;
import com.wm.net.resources.NetExceptionBundle;
import com.wm.util.Config;
import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * An outbound HTTP client that keeps what a caller's requests share: credentials, request
 * header fields, cookies and connection settings ("timeout", "connectTimeout" in seconds). After
 * each request the response header can be read. A status of 401 or 501-599 throws NetException
 * (as watt.net.http401.throwException / watt.net.http501-599.throwException say), carrying the
 * error body.
 */
public class HttpContext implements Cloneable {

	private String user;
	private String pass;
	private String tempUser;
	private String tempPass;
	private Map<String, String> requestFields = new LinkedHashMap<>();
	private Values tempHdr;
	private Values connectionContext = new Values();
	private boolean useCookies = Config.getBooleanProperty(true, "watt.net.useCookies");
	private CookieManager cookies = new CookieManager();
	private boolean newlyCreatedSession;
	private NetURLConnectionLifecycleListener lifecycleListener;

	private transient HttpURLConnection conn;
	private transient HttpHeader requestHeader;
	private transient HttpHeader responseHeader;

	public HttpContext() {
	}

	public HttpContext(String user, String pass) {
		setAuth(user, pass);
	}

	/** A copy that shares the credentials, fields and cookies but no connection. */
	public HttpContext getClone() {
		try {
			HttpContext c = (HttpContext) super.clone();
			c.requestFields = new LinkedHashMap<>(requestFields);
			c.conn = null;
			c.requestHeader = null;
			c.responseHeader = null;
			c.tempHdr = null;
			c.tempUser = null;
			c.tempPass = null;
			return c;
		} catch (CloneNotSupportedException e) {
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
		disconnect();
		String m = HttpHeader.reqStrType[method];
		conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setInstanceFollowRedirects(Config.getBooleanProperty(true, "watt.net.http.followRedirect"));
		conn.setConnectTimeout(seconds("connectTimeout"));
		conn.setReadTimeout(seconds("timeout"));
		conn.setRequestMethod(m);
		requestHeader = new HttpHeader(HttpHeader.REQUEST, url);
		requestHeader.setRequestType(method);
		String ua = Config.getProperty("watt.net.userAgent");
		if (ua != null && !ua.isEmpty()) {
			requestHeader.setField("User-Agent", ua);
		}
		String u = tempUser != null ? tempUser : user;
		String p = tempUser != null ? tempPass : pass;
		if (u != null) {
			String token = u + ":" + (p == null ? "" : p);
			requestHeader.setField("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
		}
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
		if (useCookies) {
			List<HttpCookie> list = cookies.getCookieStore().get(uri);
			if (!list.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (HttpCookie c : list) {
					sb.append(sb.length() > 0 ? "; " : "").append(c.getName()).append('=').append(c.getValue());
				}
				requestHeader.setField("Cookie", sb.toString());
			}
		}
		for (int i = 0; i < requestHeader.getNumFields(); i++) {
			String name = requestHeader.getFieldName(i);
			if ("Transfer-Encoding".equalsIgnoreCase(name)) {
				conn.setChunkedStreamingMode(HttpHeader.HTTP_CHUNK_SIZE);
			} else {
				conn.addRequestProperty(name, requestHeader.getFieldValue(i));
			}
		}
		if (lifecycleListener != null) {
			lifecycleListener.connectionOpened(this);
		}
		if (method == 1 || method == 2 || method == 8) {
			conn.setDoOutput(true);
			return conn.getOutputStream();
		}
		return OutputStream.nullOutputStream();
	}

	private int seconds(String name) {
		Object v = connectionContext.get(name);
		String s = v == null ? Config.getProperty("watt.net.timeout") : String.valueOf(v);
		try {
			return Math.max(0, Integer.parseInt(s.trim()) * 1000);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/**
	 * Sends the request opened by getOutputStream and returns the response body. The id of the
	 * outbound interceptor call, if any, is passed on to it with the response.
	 */
	public InputStream getFinalInputStream(String interceptorId) throws IOException {
		tempHdr = null;
		tempUser = null;
		tempPass = null;
		int code = conn.getResponseCode();
		responseHeader = new HttpHeader(HttpHeader.RESPONSE, requestHeader.getURL());
		responseHeader.setResponse(code, conn.getResponseMessage() == null ? "" : conn.getResponseMessage());
		for (int i = 1; conn.getHeaderFieldKey(i) != null; i++) {
			responseHeader.addField(conn.getHeaderFieldKey(i), conn.getHeaderField(i));
		}
		if (useCookies) {
			cookies.put(URI.create(requestHeader.getURL()), conn.getHeaderFields());
		}
		InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
		if (in == null) {
			in = InputStream.nullInputStream();
		}
		if (interceptorId != null && HttpOutboundInterceptorManagerProxy.getInstance().isEnabled()) {
			byte[] bytes = in.readAllBytes();
			HttpOutboundInterceptorManagerProxy.getInstance().getOutBoundInterceptorManager().postProcess(code,
					responseHeader.getResponseMessage(), responseHeader.getFieldsMap(), bytes, interceptorId);
			in = new ByteArrayInputStream(bytes);
		}
		if ((code == 401 && Config.getBooleanProperty(true, "watt.net.http401.throwException"))
				|| (code > 500 && code < 600 && Config.getBooleanProperty(true, "watt.net.http501-599.throwException"))) {
			NetException ne = new NetException(NetExceptionBundle.class, NetExceptionBundle.HTTP_ERROR, "",
					new Object[] {String.valueOf(code), responseHeader.getResponseMessage()});
			HttpInputStream err = new HttpInputStream(in);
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
		String id = UUID.randomUUID().toString();
		proxy.getOutBoundInterceptorManager().preProcess(url, method, "HTTP/1.1",
				requestHeader == null ? new LinkedHashMap<>() : requestHeader.getFieldsMap(), body, id);
		return id;
	}

	/** Ends the connection of the current request. */
	public void disconnect() {
		HttpURLConnection c = conn;
		conn = null;
		if (c != null) {
			c.disconnect();
			if (lifecycleListener != null) {
				lifecycleListener.connectionClosed(this);
			}
		}
	}

	public void close() {
		disconnect();
	}
}
