/*
 * deserializeXopPackage reads the whole body into memory and splits it with MimeMultipart. It
 * builds a SOAPMessage from the root part and parks the bytes of the other parts in the static map
 * XOP under that message. convertXopPackageToSoapMessage later takes them out and inlines them as
 * base64, so it must be given the same message object, and it has an effect only once.
 */
package com.wm.app.b2b.server.soap.attachments;

import com.wm.app.b2b.server.saaj.MessageFactory;
import com.wm.app.b2b.server.saaj.SOAPMessage;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.net.HttpHeader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMultipart;
import javax.xml.soap.MimeHeaders;

/**
 * MTOM (XOP) requests: a multipart/related body whose root part is the SOAP envelope and whose
 * other parts are the binary contents the envelope refers to with xop:Include.
 */
public class AttachmentsUtil {

	/**
	 * Matches a self-closing Include of any prefix, or none, and captures the cid reference in
	 * group 2. An Include written with a separate closing tag does not match.
	 */
	private static final Pattern INCLUDE = Pattern.compile(
			"<([\\w.-]+:)?Include\\b[^>]*\\bhref\\s*=\\s*[\"']cid:([^\"']+)[\"'][^>]*/>");

	/** Reads the package: the envelope as the message, the other parts kept with it by content id. */
	public static Object deserializeXopPackage(InputStream in, HttpHeader reqHdr, ContentType cType) throws Exception {
		byte[] body = in.readAllBytes();
		String type = cType.toString();
		MimeMultipart mp = new MimeMultipart(new DataSource() {
			public InputStream getInputStream() {
				return new ByteArrayInputStream(body);
			}

			public OutputStream getOutputStream() throws IOException {
				throw new IOException("read only");
			}

			public String getContentType() {
				return type;
			}

			public String getName() {
				return "xop";
			}
		});
		// Without start, the first part is the root. With start, the root is the part whose
		// trimmed Content-ID equals it as written, angle brackets included.
		String start = cType.getParameter("start");
		BodyPart root = null;
		Map<String, byte[]> parts = new HashMap<>();
		for (int i = 0; i < mp.getCount(); i++) {
			BodyPart p = mp.getBodyPart(i);
			String[] ids = p.getHeader("Content-ID");
			String id = ids == null ? null : ids[0].trim();
			if (root == null && (start == null ? i == 0 : start.equals(id))) {
				root = p;
			} else if (id != null) {
				// Ids are stored without angle brackets; for example, <img1@x> is kept as img1@x.
				// A non-root part without a Content-ID is dropped, and a repeated id keeps the
				// last part.
				parts.put(id.replaceAll("^<|>$", ""), p.getInputStream().readAllBytes());
			}
		}
		if (root == null) {
			throw new IOException("No root part in the XOP package");
		}
		MimeHeaders mhs = new MimeHeaders();
		mhs.addHeader("Content-Encoding", StandardCharsets.UTF_8.name());
		SOAPMessage msg = MessageFactory.newInstance(false).createMessage(mhs, root.getInputStream());
		XOP.put(msg, parts);
		return msg;
	}

	/** The web service descriptor of the name ("folder:descriptor"), or null. */
	public static NSWSDescriptor getNSWSDescriptor(String name) {
		if (name == null || name.indexOf(':') < 0) {
			return null;
		}
		return Namespace.getWebServiceDescriptor(NSName.create(name));
	}

	/**
	 * Weak keys let an entry go once its message is unreferenced, even if it was never converted.
	 */
	private static final Map<SOAPMessage, Map<String, byte[]>> XOP = Collections.synchronizedMap(new WeakHashMap<>());

	/** Puts the referred contents into the envelope, base64 coded, in place of the xop:Include elements. */
	public static void convertXopPackageToSoapMessage(SOAPMessage msg) {
		// Uses remove, not get, so a second call finds nothing and leaves the envelope as it is.
		Map<String, byte[]> parts = XOP.remove(msg);
		if (parts == null || msg.getEnvelope() == null) {
			return;
		}
		String env = new String(msg.getEnvelope(), StandardCharsets.UTF_8);
		Matcher m = INCLUDE.matcher(env);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// The href is URL-decoded to match the stored id; for example, cid:img1%40x looks up
			// img1@x.
			String id = URLDecoder.decode(m.group(2), StandardCharsets.UTF_8);
			byte[] data = parts.get(id);
			// An unknown id keeps the element text, quoted so that $ and \ stay literal. Base64
			// text contains neither character and needs no quoting.
			m.appendReplacement(sb, data == null ? Matcher.quoteReplacement(m.group()) : Base64.getEncoder().encodeToString(data));
		}
		m.appendTail(sb);
		msg.setEnvelope(sb.toString().getBytes(StandardCharsets.UTF_8));
	}
}
