/*
 * createMimeMessage and addBodyPart build a MimeData tree, reading every stream fully.
 * getEnvelopeStream turns the parts into a JavaMail MimeMultipart, which makes the boundary and
 * layout. It then writes the top header fields, with Content-Type replaced by the one carrying
 * that boundary, followed by the body.
 */
package com.wm.net.mime;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * Builds MIME messages (multipart/form-data and single bodies) and writes them out with their
 * envelope header fields.
 */
public class MimeDataUtil {

	private MimeDataUtil() {
	}

	/**
	 * A new message with the given header fields; its body, if given, is read from the stream.
	 */
	public static MimeData createMimeMessage(InputStream in, String contentType, IData headers) throws MimeDataException {
		MimeData md = new MimeData();
		// Fields from IData are set first, so contentType overrides any Content-Type among them.
		putHeaders(md, headers);
		if (contentType != null) {
			md.setHeader("Content-Type", contentType);
		}
		if (in != null) {
			md.setBody(read(in));
		}
		return md;
	}

	/**
	 * Adds content to a message. To a multipart message the content (a stream, or a MimeData
	 * with its own header fields) becomes a new part with the given header fields, content type,
	 * encoding and form-data part name; to a single message it becomes the body. The content is
	 * read whole when it is added, so keepHeaders and isStream leave the result the same; a stream
	 * is closed after it is read where close is set.
	 */
	public static void addBodyPart(MimeData mime, Object content, String contentType, String encoding,
			String partName, boolean keepHeaders, boolean isStream, IData headers, boolean close)
			throws MimeDataException {
		MimeData part;
		if (content instanceof MimeData) {
			// A MimeData is used as it is; the header fields set below change the caller's object.
			part = (MimeData) content;
		} else {
			part = new MimeData();
			if (content instanceof InputStream) {
				InputStream in = (InputStream) content;
				try {
					part.setBody(read(in));
				} finally {
					if (close) {
						try {
							in.close();
						} catch (IOException e) {
							// the body has been read; a failed close does not change it
						}
					}
				}
			} else if (content instanceof byte[]) {
				part.setBody((byte[]) content);
			} else if (content != null) {
				// Any other object becomes its toString in UTF-8; null content leaves the body
				// null.
				part.setBody(content.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		putHeaders(part, headers);
		if (contentType != null) {
			part.setHeader("Content-Type", contentType);
		}
		if (encoding != null) {
			part.setHeader("Content-Transfer-Encoding", encoding);
		}
		if (partName != null) {
			// Overrides any Content-Disposition that came in headers.
			part.setHeader("Content-Disposition", "form-data; name=\"" + partName + "\"");
		}
		// Decided by the message's Content-Type at this moment; a single message keeps only the
		// body, and the part's header fields are dropped.
		if (mime.isMultipart()) {
			mime.getParts().add(part);
		} else {
			mime.setBody(part.getBody());
		}
	}

	/**
	 * The message as text: its header fields (with the multipart boundary), a blank line and the
	 * body.
	 */
	public static String getEnvelopeStream(MimeData mime, String charset, boolean withHeaders) throws MimeDataException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] body;
			String contentType = mime.getHeader("Content-Type");
			if (mime.isMultipart()) {
				// Example: "multipart/form-data; boundary=x" gives "form-data". The old parameters
				// are not passed on, and MimeMultipart makes its own boundary.
				String subtype = contentType.trim().substring("multipart/".length());
				int semi = subtype.indexOf(';');
				MimeMultipart mp = new MimeMultipart(semi < 0 ? subtype : subtype.substring(0, semi));
				for (MimeData p : mime.getParts()) {
					mp.addBodyPart(toBodyPart(p));
				}
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				mp.writeTo(b);
				body = b.toByteArray();
				// Unfolded, because a header value written here has to stay on one line.
				contentType = MimeUtility.unfold(mp.getContentType());
			} else {
				body = mime.getBody() == null ? new byte[0] : mime.getBody();
			}
			if (withHeaders) {
				StringBuilder sb = new StringBuilder();
				for (Map.Entry<String, String> e : mime.getHeaders().entrySet()) {
					// Only Content-Type is swapped; for a single body its original value stays.
					String v = "Content-Type".equalsIgnoreCase(e.getKey()) ? contentType : e.getValue();
					sb.append(e.getKey()).append(": ").append(v).append("\r\n");
				}
				sb.append("\r\n");
				out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
			}
			out.write(body);
			// A null charset uses the platform default; an unknown name throws
			// UnsupportedEncodingException, which is wrapped below.
			return charset == null ? new String(out.toByteArray()) : new String(out.toByteArray(), charset);
		} catch (MessagingException | IOException e) {
			throw new MimeDataException(e.getMessage(), e);
		}
	}

	private static MimeBodyPart toBodyPart(MimeData p) throws MessagingException {
		InternetHeaders h = new InternetHeaders();
		for (Map.Entry<String, String> e : p.getHeaders().entrySet()) {
			h.addHeader(e.getKey(), e.getValue());
		}
		// A null body is written as empty.
		return new MimeBodyPart(h, p.getBody() == null ? new byte[0] : p.getBody());
	}

	private static void putHeaders(MimeData md, IData headers) {
		if (headers == null) {
			return;
		}
		IDataCursor c = headers.getCursor();
		while (c.next()) {
			Object v = c.getValue();
			// Null values are skipped; other values are stored as their toString.
			if (v != null) {
				md.setHeader(c.getKey(), v.toString());
			}
		}
		c.destroy();
	}

	private static byte[] read(InputStream in) throws MimeDataException {
		try {
			// Reads to end of stream but does not close the stream.
			return in.readAllBytes();
		} catch (IOException e) {
			throw new MimeDataException(e.getMessage(), e);
		}
	}
}
