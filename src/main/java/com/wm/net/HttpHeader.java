/*
 * Holds one HTTP message head and moves it on and off the wire: read parses a start line and
 * fields from an HttpInputStream and hands the header to it to frame the body, while write
 * serializes it through an HttpOutputStream. Fields are an ordered list of name and value pairs,
 * so repeated names such as Set-Cookie survive; setField collapses a name to one entry, while
 * addField appends. Request methods are indexes into reqStrType, and a response starts as 200 OK
 * until set or read.
 */
package com.wm.net;

import com.wm.net.resources.NetExceptionBundle;
import com.wm.resources.HttpMessageBundle;
import com.wm.util.Values;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The start line and header fields of one HTTP message: a request (type 1) or a response
 * (type 2). Field names keep the case they were given and are looked up without case.
 */
public class HttpHeader {

	/** Block size used when copying message bodies. */
	public static final int HTTP_CHUNK_SIZE = 8192;

	public static final int REQUEST = 1;
	public static final int RESPONSE = 2;

	/** Request methods, indexed by request type. */
	public static final String[] reqStrType = {"GET", "PUT", "POST", "HEAD", "CONNECT", "OPTIONS", "DELETE", "TRACE", "PATCH"};

	/** The line a gateway sends before each request it forwards over a registered connection. */
	static final String RG_BEGIN = "SAG-RG-BEGIN";

	private static final String[] versions = {"HTTP/1.0", "HTTP/1.1"};

	/**
	 * Fixed at construction; it decides which start line read parses and write produces.
	 */
	private final int type;
	private int requestType = 0;
	private String url;
	/**
	 * Starts as HTTP/1.1.
	 */
	private String version = versions[1];
	private int responseCode = 200;
	private String responseMessage = "OK";
	private boolean startLineRead = false;
	/**
	 * Each entry is a two-element {name, value} array, edited in place by setField and by folding.
	 */
	private final ArrayList<String[]> fields = new ArrayList<>();

	public HttpHeader(int type) {
		this.type = type;
	}

	/** A header that goes with the given request URL, e.g. the response to it. */
	public HttpHeader(int type, String url) {
		this(type);
		this.url = url;
	}

	/** A copy of another header, its fields included. */
	public HttpHeader(HttpHeader other) {
		this(other.type);
		requestType = other.requestType;
		url = other.url;
		version = other.version;
		responseCode = other.responseCode;
		responseMessage = other.responseMessage;
		// The field arrays are copied, so editing the copy leaves this header's fields as they
		// were.
		startLineRead = other.startLineRead;
		for (String[] f : other.fields) {
			fields.add(new String[] {f[0], f[1]});
		}
	}

	public boolean isRequest() {
		return type == REQUEST;
	}

	/**
	 * Reads the start line and the fields up to the empty line, then lets the stream frame the
	 * body by them. End of stream before the first byte throws NetEOFException; a broken line
	 * throws HttpFormatException (400).
	 */
	public void read(HttpInputStream in) throws IOException {
		// Clearing first lets one header be read again for the next message, as HttpContext does
		// past each 100 Continue.
		fields.clear();
		startLineRead = false;
		String line = in.readLine();
		// Empty lines before a request line are skipped (RFC 7230 3.5), and so is the line a
		// gateway sends before each request it forwards to an internal server.
		while (line != null && (line.isEmpty() || (type == REQUEST && line.equals(RG_BEGIN)))) {
			line = in.readLine();
		}
		// An end before any line is told apart from one cut off inside the fields, which throws
		// UNEXPECTED_EOF below.
		if (line == null) {
			in.setHeader(this);
			throw new NetEOFException();
		}
		parseStartLine(line);
		String last = null;
		while ((line = in.readLine()) != null && !line.isEmpty()) {
			// A line starting with a space or tab continues the previous field's value, joined by
			// a single space.
			if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && last != null) {
				// folded continuation of the previous field
				String[] f = fields.get(fields.size() - 1);
				f[1] = f[1] + ' ' + line.trim();
				continue;
			}
			int colon = line.indexOf(':');
			// No colon, or one at position 0 giving an empty name, is refused with 400.
			if (colon <= 0) {
				throw badHeader();
			}
			last = line.substring(0, colon).trim();
			fields.add(new String[] {last, line.substring(colon + 1).trim()});
		}
		if (line == null) {
			throw new NetException(NetExceptionBundle.class, NetExceptionBundle.UNEXPECTED_EOF, "");
		}
		// The length is checked before startLineRead is set, so a refused message leaves wasRead
		// false.
		checkContentLength();
		startLineRead = true;
		in.setHeader(this);
	}

	/**
	 * A body length that is not a number, or two lengths that differ, leave the end of the
	 * body unknown (RFC 7230 3.3.3): the message is refused (400).
	 */
	private void checkContentLength() throws HttpFormatException {
		String length = null;
		for (String[] f : fields) {
			if (f[0].equalsIgnoreCase("Content-Length")) {
				String v = f[1].trim();
				// Only digits pass: "10" twice is kept, while "10" and "12", "+5", "-1" or an
				// empty value are refused.
				if (v.isEmpty() || !v.chars().allMatch(Character::isDigit) || (length != null && !length.equals(v))) {
					throw badHeader();
				}
				length = v;
			}
		}
	}

	private void parseStartLine(String line) throws HttpFormatException {
		// The split stops at three parts, so a reason phrase keeps its spaces; "GET /x" without a
		// version reads as HTTP/0.9.
		String[] parts = line.split(" ", 3);
		if (type == REQUEST) {
			if (parts.length < 2) {
				throw badHeader();
			}
			int t = indexOfMethod(parts[0]);
			if (t < 0) {
				// An unknown method is answered 501, not 400; matching is case-sensitive, so "get"
				// is unknown.
				throw new HttpFormatException(HttpMessageBundle.class, HttpMessageBundle.NOT_IMPLEMENTED, "", 501);
			}
			requestType = t;
			url = parts[1];
			version = parts.length > 2 ? parts[2].trim() : "HTTP/0.9";
			if (!version.startsWith("HTTP/")) {
				throw badHeader();
			}
		} else {
			if (parts.length < 2 || !parts[0].startsWith("HTTP/")) {
				throw badHeader();
			}
			version = parts[0];
			try {
				responseCode = Integer.parseInt(parts[1].trim());
			} catch (NumberFormatException e) {
				throw badHeader();
			}
			// A response with no reason phrase gets an empty message.
			responseMessage = parts.length > 2 ? parts[2] : "";
		}
	}

	private static HttpFormatException badHeader() {
		return new HttpFormatException(HttpMessageBundle.class, HttpMessageBundle.BAD_REQUEST, "", 400);
	}

	private static int indexOfMethod(String method) {
		for (int i = 0; i < reqStrType.length; i++) {
			if (reqStrType[i].equals(method)) {
				return i;
			}
		}
		return -1;
	}

	/** Writes the start line and the fields, ending with the empty line. */
	public void write(HttpOutputStream out) throws IOException {
		out.writeHead(this, toBytes());
	}

	byte[] toBytes() {
		StringBuilder sb = new StringBuilder(256);
		if (type == REQUEST) {
			// A null or empty URL goes as "/".
			sb.append(reqStrType[requestType]).append(' ').append(url == null || url.isEmpty() ? "/" : url)
					.append(' ').append(version);
		} else {
			sb.append(version).append(' ').append(responseCode).append(' ')
					.append(responseMessage == null ? "" : oneLine(responseMessage));
		}
		sb.append("\r\n");
		for (String[] f : fields) {
			sb.append(f[0]).append(": ").append(f[1] == null ? "" : oneLine(f[1])).append("\r\n");
		}
		sb.append("\r\n");
		// Header bytes go as ISO-8859-1, one byte per char.
		return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	/** A line break cannot be sent inside a start line or a field; it goes as a space. */
	private static String oneLine(String s) {
		// "\r\n" is replaced first, so a CRLF becomes one space rather than two.
		return s.indexOf('\r') < 0 && s.indexOf('\n') < 0 ? s : s.replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ');
	}

	/** True once a start line was read from a stream. */
	public boolean wasRead() {
		return startLineRead;
	}

	/**
	 * The first field of that name answers.
	 */
	public String getFieldValue(String name) {
		for (String[] f : fields) {
			if (f[0].equalsIgnoreCase(name)) {
				return f[1];
			}
		}
		return null;
	}

	public int getNumFields() {
		return fields.size();
	}

	public String getFieldName(int i) {
		return fields.get(i)[0];
	}

	public String getFieldValue(int i) {
		return fields.get(i)[1];
	}

	/** Replaces every field of that name by one with the given value. */
	public void setField(String name, String value) {
		// The first match keeps its place and the case of its name, e.g. [A:1, B:2, a:3] with
		// setField("A","9") becomes [A:9, B:2].
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i)[0].equalsIgnoreCase(name)) {
				fields.get(i)[1] = value;
				// Removing from the end keeps the indexes of the entries still to check from
				// shifting.
				for (int j = fields.size() - 1; j > i; j--) {
					if (fields.get(j)[0].equalsIgnoreCase(name)) {
						fields.remove(j);
					}
				}
				return;
			}
		}
		fields.add(new String[] {name, value});
	}

	/** Adds a field, keeping any others of the same name (e.g. Set-Cookie). */
	public void addField(String name, String value) {
		fields.add(new String[] {name, value});
	}

	public void addField(String name, int value) {
		addField(name, String.valueOf(value));
	}

	public void clearField(String name) {
		fields.removeIf(f -> f[0].equalsIgnoreCase(name));
	}

	/** The fields by name; of repeated fields the last one wins. */
	public Map<String, String> getFieldsMap() {
		// The map's keys are case-sensitive, so "Host" and "host" stay apart.
		Map<String, String> map = new LinkedHashMap<>();
		for (String[] f : fields) {
			map.put(f[0], f[1]);
		}
		return map;
	}

	/**
	 * The header as Values: "lines" holds the {name, value} pairs; a response also has "status"
	 * and "statusMessage".
	 */
	public Values getValues() {
		Values v = new Values();
		String[][] lines = new String[fields.size()][];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = new String[] {fields.get(i)[0], fields.get(i)[1]};
		}
		v.put("lines", lines);
		if (type == RESPONSE) {
			v.put("status", String.valueOf(responseCode));
			v.put("statusMessage", responseMessage);
		}
		return v;
	}

	public boolean isChunked() {
		String te = getFieldValue("Transfer-Encoding");
		// Any list containing chunked counts, e.g. "gzip, chunked".
		return te != null && te.toLowerCase().contains("chunked");
	}

	public boolean expectsContinue() {
		return "100-continue".equalsIgnoreCase(getFieldValue("Expect"));
	}

	public String getVersion() {
		return version;
	}

	/** 0 for HTTP/1.0, 1 for HTTP/1.1. */
	public void setHttpVersion(int v) {
		// Any other value falls outside versions and throws ArrayIndexOutOfBoundsException.
		version = versions[v];
	}

	public int getRequestType() {
		return requestType;
	}

	public void setRequestType(int requestType) {
		this.requestType = requestType;
	}

	public String getRequestUrl() {
		return url;
	}

	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	/** The URL without its query. */
	public String getBaseURL() {
		if (url == null) {
			return null;
		}
		int q = url.indexOf('?');
		return q < 0 ? url : url.substring(0, q);
	}

	/** Replaces the request URL, e.g. by the target of a URL alias. */
	public void overwriteReqUrl(String newUrl) {
		url = newUrl;
	}

	public int getResponseCode() {
		return responseCode;
	}

	/** Whether the response status tells of success (100 to 399). */
	public boolean statusIsValid() {
		return responseCode > 99 && responseCode < 400;
	}

	public void setResponseCode(int code) {
		responseCode = code;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public void setResponse(int code, String message) {
		responseCode = code;
		responseMessage = message;
	}
}
