/*
 * Converts between multipart MIME bodies and Values using JavaMail. The three-argument decode
 * buffers the body, lets MimeMultipart split it and maps each BodyPart through part into a
 * PartContent. The one-argument decode recovers the boundary from the body's first line and then
 * calls the three-argument one. encode builds a MimeMultipart of subtype getSubtype with one part
 * per pair, and subclasses change the subtype by overriding getSubtype.
 */
package com.wm.util.coder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import com.talrero.is.multipart.MultipartParsedContent;
import com.talrero.is.multipart.MultipartParsedContent.PartContent;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

/**
 * Reads a multipart request body (multipart/form-data and the like) into its parts, kept in
 * order as MultipartParsedContent under "parts". Each part carries its name and file name from
 * Content-Disposition, its content type, its headers and its decoded bytes.
 */
public class MultipartCoder extends Coder {

    /** Key of the parsed parts. */
    public static final String PARTS = "parts";

    /** The multipart subtype written by encode. */
    protected String getSubtype() {
        return "form-data";
    }

    /**
     * Reads the body. A content length of zero or more reads that many bytes, a negative one reads
     * to the end of the stream.
     */
    public Values decode(InputStream is, String contentType, int contentLength) throws IOException {
        // The whole body is held in memory; readNBytes returns fewer bytes without error if the
        // stream ends early.
        byte[] body = contentLength >= 0 ? is.readNBytes(contentLength) : is.readAllBytes();
        MultipartParsedContent content = new MultipartParsedContent();
        try {
            // The boundary must be given in contentType; a malformed body or missing boundary
            // surfaces as a MessagingException, which is rethrown as IOException.
            MimeMultipart mp = new MimeMultipart(new ByteArrayDataSource(body, contentType));
            for (int i = 0; i < mp.getCount(); i++) {
                content.addPart(part(mp.getBodyPart(i)));
            }
        } catch (MessagingException e) {
            throw new IOException("Invalid multipart body: " + e.getMessage(), e);
        }
        Values v = new Values();
        v.put(PARTS, content);
        return v;
    }

    /** Reads a body whose boundary is taken from its first line, as encode writes it. */
    @Override
    public Values decode(InputStream is) throws IOException {
        byte[] body = is.readAllBytes();
        // ISO-8859-1 maps every byte to one character, so any bytes decode without error and the
        // boundary text is byte-exact.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int end = text.indexOf('\n');
        // trim also drops the carriage return of CRLF line endings, so a first line "--abc\r"
        // gives the boundary "abc".
        String first = (end < 0 ? text : text.substring(0, end)).trim();
        if (!first.startsWith("--")) {
            throw new IOException("Multipart body does not start with a boundary");
        }
        // The subtype comes from getSubtype, so a subclass reads its own multipart type.
        String contentType = "multipart/" + getSubtype() + "; boundary=\"" + first.substring(2) + "\"";
        return decode(new ByteArrayInputStream(body), contentType, body.length);
    }

    private static PartContent part(BodyPart bp) throws MessagingException, IOException {
        // The map keeps header order; a repeated header keeps only its last value.
        Map<String, String> headers = new LinkedHashMap<>();
        Enumeration<?> all = bp.getAllHeaders();
        while (all.hasMoreElements()) {
            Header h = (Header) all.nextElement();
            headers.put(h.getName(), h.getValue());
        }
        String name = null;
        String fileName = null;
        String[] disposition = bp.getHeader("Content-Disposition");
        if (disposition != null) {
            // Only the first Content-Disposition header is used; a part without one has a null
            // name and file name.
            ContentDisposition cd = new ContentDisposition(disposition[0]);
            name = cd.getParameter("name");
            fileName = cd.getParameter("filename");
        }
        String[] type = bp.getHeader("Content-Type");
        byte[] bytes;
        try (InputStream in = bp.getInputStream()) {
            bytes = in.readAllBytes();
        }
        // A part is marked as a file exactly when its disposition carries a filename parameter;
        // its type is null when it has no Content-Type header.
        return new PartContent(name, type == null ? null : type[0], fileName != null, bytes, headers, fileName);
    }

    /**
     * Writes each pair as a part named by its key: bytes as they are, other values as text. The
     * body starts with its boundary, so decode(InputStream) reads it back.
     */
    @Override
    public void encode(OutputStream os, Values data) throws IOException {
        try {
            MimeMultipart mp = new MimeMultipart(getSubtype());
            IDataCursor c = data.getCursor();
            while (c.next()) {
                MimeBodyPart bp = new MimeBodyPart();
                Object v = c.getValue();
                // byte[] values go out as octet-stream; everything else goes out as UTF-8 text
                // from toString, with null as empty text.
                if (v instanceof byte[]) {
                    bp.setDataHandler(new DataHandler(new ByteArrayDataSource((byte[]) v, "application/octet-stream")));
                } else {
                    bp.setText(v == null ? "" : v.toString(), "UTF-8");
                }
                // Every part gets a form-data disposition whatever the subtype, which gives part
                // its name when the body is read back.
                bp.setHeader("Content-Disposition", "form-data; name=\"" + c.getKey() + "\"");
                mp.addBodyPart(bp);
            }
            c.destroy();
            // Only the boundaries and parts are written, with no outer Content-Type, which is why
            // the one-argument decode recovers the boundary from the first line.
            mp.writeTo(os);
        } catch (MessagingException e) {
            throw new IOException("Cannot write multipart body: " + e.getMessage(), e);
        }
    }
}
