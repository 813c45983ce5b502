/*
 * Writes Common Log Format lines: client host, a literal "-", user, the bracketed timestamp of the
 * request start, quoted method and path, response code and response size. The field helpers are
 * package-visible so the extended logger can reuse them.
 */
package com.talrero.is.log;

import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.User;
import com.wm.net.HttpHeader;
import com.wm.util.Strings;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HttpCommonLogger extends HttpLogger {

	public static final String TIMESTAMP_FORMAT = "[dd/MMM/y:HH:mm:ss Z]";

	@Override
	public void log(HTTPState httpState, long startTime) {
		String logEntry = getCommonLogFormatString(httpState, startTime);
		write(logEntry);
	}

	protected String getCommonLogFormatString(HTTPState httpState, long startTime) {
		String host = getHost(httpState);
		String username = getUser(httpState);
		String timestamp = getTimestampEntry(startTime, null);
		String request = getRequest(httpState);

		StringBuilder sb = new StringBuilder();
		sb.append(host).append(" - ").append(username).append(' ').append(timestamp).append(' ').append(request)
				.append(' ').append(httpState.getResponseCode()).append(' ')
				.append(httpState.getResponse().getOutputSize());

		return sb.toString();
	}

	/**
	 * A null or empty format falls back to the bracketed common format; a new SimpleDateFormat is
	 * made on each call.
	 */
	String getTimestampEntry(long startTime, String format) {
		if (Strings.isEmpty(format)) {
			format = TIMESTAMP_FORMAT;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		String timestamp = sdf.format(new Date(startTime));

		return timestamp;
	}

	/**
	 * The reverse-invoke client header is used first, then X-Forwarded-For exactly as sent, then
	 * the socket's remote address.
	 */
	String getHost(HTTPState httpState) {
		String riClientHost = httpState.getRequestFieldValue("ReverseInvokeClientHost");
		String host;
		if (!Strings.isEmpty(riClientHost)) {
			host = riClientHost;
		} else {
			String forwardedFor = httpState.getRequestFieldValue("X-Forwarded-For");
			if (!Strings.isEmpty(forwardedFor)) {
				host = forwardedFor;
			} else {
				InetSocketAddress socketaddr = (InetSocketAddress) httpState.getSocket().getRemoteSocketAddress();
				host = socketaddr.getAddress().getHostAddress();
			}
		}

		return host;
	}

	String getUser(HTTPState httpState) {
		User user = httpState.getInvokeState().getUser();
		String userName = user == null ? "-" : user.getName();

		return userName;
	}

	String getRequest(HTTPState httpState) {
		int reqType = httpState.getRequest().getHeader().getRequestType();
		// The numeric request type indexes the header's table of method names.
		String method = HttpHeader.reqStrType[reqType];

		String fullUrl = httpState.getRequest().getRequestUrl();
		int idx = fullUrl.indexOf('?');
		// The query string is cut off only when '?' is past the first character; "/a/b?x=1"
		// becomes "/a/b".
		String url = (idx > 0) ? fullUrl.substring(0, idx) : fullUrl;

		// An empty path gives "-" instead of a quoted request.
		String request = Strings.isEmpty(url) ? "-" : new StringBuilder().append('"').append(method).append(' ')
				.append(url).append('"').toString();

		return request;
	}
}
