/*
 * Assembles a multipart message in memory: each add call appends one encoded part to a buffer, and
 * build puts the Content-Type header with the boundary in front and the closing delimiter behind.
 * The boundary is random per builder and fixed for its lifetime, so all parts of one message share
 * it. build can be called more than once and includes every part added so far.
 */
package com.talrero.is.multipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

/**
 * Builds a MIME multipart message (its Content-Type header with the boundary, then the parts) as
 * a stream, from string and binary parts named as form fields.
 */
public class MultipartSourceBuilder {

    private String contentType = "multipart/form-data";
    /**
     * Dashes are removed from the UUID, leaving the prefix followed by 32 hex characters.
     */
    private final String boundary = "----=_Part_" + UUID.randomUUID().toString().replace("-", "");
    private final ByteArrayOutputStream parts = new ByteArrayOutputStream();

    private MultipartSourceBuilder() {
    }

    public static MultipartSourceBuilder create() {
        return new MultipartSourceBuilder();
    }

    public MultipartSourceBuilder setContentType(String contentType) {
        if (contentType != null && !contentType.isEmpty()) {
            // Only the media type is kept, so "multipart/mixed; boundary=x" becomes
            // "multipart/mixed"; null or "" leaves the current value.
            this.contentType = contentType.split(";")[0].trim();
        }
        return this;
    }

    public MultipartSourceBuilder addStringPart(String name, String content, String partContentType, Map<String, String> headers) {
        // The text is always encoded as UTF-8, and the charset is appended to the given type to
        // say so.
        addPart(name, null, partContentType + "; charset=UTF-8", headers, content.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    public MultipartSourceBuilder addBinaryPart(String name, byte[] content, String partContentType, String fileName, Map<String, String> headers) {
        // A null array becomes an empty body rather than failing.
        addPart(name, fileName, partContentType, headers, content == null ? new byte[0] : content);
        return this;
    }

    private void addPart(String name, String fileName, String partContentType, Map<String, String> headers, byte[] content) {
        // Each part is laid out as a delimiter line, Content-Disposition, Content-Type, any extra
        // headers, a blank line, the body and a CRLF.
        StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n");
        // The name and file name go between quotes as given, without escaping.
        head.append("Content-Disposition: form-data; name=\"").append(name).append('"');
        if (fileName != null) {
            head.append("; filename=\"").append(fileName).append('"');
        }
        head.append("\r\nContent-Type: ").append(partContentType).append("\r\n");
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            }
        }
        head.append("\r\n");
        parts.writeBytes(head.toString().getBytes(StandardCharsets.UTF_8));
        parts.writeBytes(content);
        // This CRLF ends the body, so the next delimiter starts on its own line.
        parts.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    /** The message: its Content-Type header, a blank line, the parts and the closing boundary. */
    public InputStream build() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The boundary is quoted in the header, while the delimiter lines use it bare after "--".
        out.writeBytes(("Content-Type: " + contentType + "; boundary=\"" + boundary + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.writeBytes(parts.toByteArray());
        // The trailing "--" marks the last part.
        out.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return new ByteArrayInputStream(out.toByteArray());
    }
}
