/*
 * Writes a configurable line whose fields are read from the watt.server.httplog.fields system
 * property on every call, with a fixed default list. Each comma-separated name is matched
 * case-insensitively. It is rendered through the shared HttpCommonLogger helpers or taken from the
 * request state. Every field, including the last, is followed by a space.
 */
package com.talrero.is.log;

import com.wm.app.b2b.server.HTTPState;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.net.HttpHeader;
import com.wm.util.Strings;
import com.wm.util.Values;

public class HttpExtendedLogger extends HttpLogger {
	public static String HTTP_LOG_FIELDS = "watt.server.httplog.fields";
	private static final String FIELDS_DEFAULT = "host,protocol,username,timestamp,request,responseCode,responseSize,"
			+ "referer,userAgent,elapsedTime,method,url";
	/**
	 * Last id handed out, shared by all instances.
	 */
	private static long uid = 0;

	private HttpCommonLogger commonLogger;

	protected HttpExtendedLogger() {
		commonLogger = new HttpCommonLogger();
	}

	@Override
	public void log(HTTPState httpState, long startTime) {
		long elapsedTime = System.currentTimeMillis() - startTime;

		// Because the property is read on every call, a change takes effect on the next request
		// without rebuilding the logger.
		String httpLogExtendedFields = System.getProperty(HTTP_LOG_FIELDS, FIELDS_DEFAULT);
		String[] fields = httpLogExtendedFields.split(",");

		StringBuilder logEntry = new StringBuilder();
		for (String field : fields) {
			field = field.trim();

			// a field wrapped in double or single quotes is written with the same quotes around its value
			char quotes = '\"';
			int indexQuotes = field.indexOf(quotes);
			if (indexQuotes == -1) {
				quotes = '\'';
				indexQuotes = field.indexOf(quotes);
			}
			if (indexQuotes != -1) {
				// Double quotes are looked for first; single quotes are checked only when no
				// double quote is present. Example: a field written as "header/Host" in double
				// quotes is reduced to header/Host here.
				field = field.substring(indexQuotes + 1, field.lastIndexOf(quotes));
			}

			if (indexQuotes != -1) {
				logEntry.append(quotes);
			}

			// Any field containing header/ logs the named request header. For example,
			// header/Accept logs the Accept value, or "-" when it is missing or empty.
			int indexHeader = field.indexOf("header/");
			if (indexHeader != -1) {
				field = field.substring(indexHeader + 7).trim();
				String fieldVal = httpState.getRequestHeader().getFieldValue(field);
				if (Strings.isEmpty(fieldVal)) {
					fieldVal = "-";
				}
				logEntry.append(fieldVal);
			} else if ("host".equalsIgnoreCase(field)) {
				logEntry.append(commonLogger.getHost(httpState));
			} else if ("protocol".equalsIgnoreCase(field)) {
				logEntry.append(httpState.getSubProtocol());
			} else if ("username".equalsIgnoreCase(field)) {
				logEntry.append(commonLogger.getUser(httpState));
			} else if (field.toLowerCase().startsWith("timestamp")) {
				String format = null;
				int indexBrace = field.indexOf('(');
				if (indexBrace != -1) {
					format = field.substring(indexBrace + 1, field.indexOf(')')).trim();
				}
				logEntry.append(commonLogger.getTimestampEntry(startTime, format));
			} else if ("request".equalsIgnoreCase(field)) {
				logEntry.append(commonLogger.getRequest(httpState));
			} else if ("responseCode".equalsIgnoreCase(field)) {
				logEntry.append(httpState.getResponseCode());
			} else if ("responseSize".equalsIgnoreCase(field)) {
				logEntry.append(httpState.getResponse().getOutputSize());
			} else if ("referer".equalsIgnoreCase(field)) {
				logEntry.append(getRefererEntry(httpState));
			} else if ("userAgent".equalsIgnoreCase(field)) {
				logEntry.append(getUserAgentEntry(httpState));
			} else if ("elapsedTime".equalsIgnoreCase(field)) {
				logEntry.append(elapsedTime);
			} else if ("serverIp".equalsIgnoreCase(field)) {
				String serverIp = httpState.getHostAndPortInfo();
				if (Strings.isEmpty(serverIp)) {
					serverIp = "-";
				}
				logEntry.append(serverIp);
			} else if ("clientIp".equalsIgnoreCase(field)) {
				// Reads transport.http.ipInfo.remoteIp from the protocol properties and writes "-"
				// when it is empty.
				Values transportVal = (Values) httpState.getProtocolProperty("transport");
				IData httpData = (IData) transportVal.get("http");
				IData ipInfoData = IDataUtil.getIData(httpData.getCursor(), "ipInfo");
				String clientIp = IDataUtil.getString(ipInfoData.getCursor(), "remoteIp");
				if (Strings.isEmpty(clientIp)) {
					clientIp = "-";
				}
				logEntry.append(clientIp);
			} else if ("method".equalsIgnoreCase(field)) {
				int reqType = httpState.getRequest().getHeader().getRequestType();
				logEntry.append(HttpHeader.reqStrType[reqType]);
			} else if ("url".equalsIgnoreCase(field)) {
				String fullUrl = httpState.getRequest().getRequestUrl();
				int idx = fullUrl.indexOf('?');
				String url = (idx > 0) ? fullUrl.substring(0, idx) : fullUrl;
				logEntry.append(url);
			} else if (field.toLowerCase().startsWith("uid")) {
				String prefix = "";
				int indexBrace = field.indexOf('(');
				if (indexBrace != -1) {
					prefix = field.substring(indexBrace + 1, field.indexOf(')')).trim();
				}
				// time based id, bumped when two requests fall in the same millisecond
				long tempUid = System.currentTimeMillis();
				// Example: after an id of 1000, a second call within millisecond 1000 finds uid
				// equal to tempUid and writes 1001.
				if (uid == tempUid) {
					uid = tempUid + 1;
				} else {
					uid = tempUid;
				}
				logEntry.append(prefix + uid);
			}
			// Unknown field names append nothing but still get their quotes and the separating
			// space.
			if (indexQuotes != -1) {
				logEntry.append(quotes);
			}
			logEntry.append(' ');
		}
		write(logEntry.toString());
	}

	private String getUserAgentEntry(HTTPState httpState) {
		String userAgent = httpState.getRequestFieldValue("User-Agent");
		if (Strings.isEmpty(userAgent)) {
			userAgent = "-";
		} else {
			userAgent = new StringBuilder().append('"').append(userAgent).append('"').toString();
		}

		return userAgent;
	}

	private String getRefererEntry(HTTPState httpState) {
		String referer = httpState.getRequestFieldValue("Referer");
		if (Strings.isEmpty(referer)) {
			referer = "-";
		} else {
			referer = new StringBuilder().append('"').append(referer).append('"').toString();
		}
		return referer;
	}

}
