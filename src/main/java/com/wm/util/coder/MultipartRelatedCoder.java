/*
 * Extends the multipart coder to the related subtype and also keeps the raw message. decode
 * buffers the body once and feeds the same bytes both to the parent parser and to a MimeMessage.
 * encode writes a held MimeMessage directly and otherwise falls back to writing one part per pair.
 */
package com.wm.util.coder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import com.wm.util.Values;

/**
 * Reads and writes multipart/related bodies. A body read gives its parts under "parts" and the
 * whole message as a MimeMessage under "mimeMessage"; a MimeMessage under "mimeMessage" in the
 * data written is written out whole.
 */
public class MultipartRelatedCoder extends MultipartCoder {

    /** Key of the whole message. */
    public static final String MIME_MESSAGE = "mimeMessage";

    @Override
    protected String getSubtype() {
        return "related";
    }

    @Override
    public Values decode(InputStream is, String contentType, int contentLength) throws IOException {
        // Buffered because the stream can be read only once but the body is parsed twice.
        byte[] body = contentLength >= 0 ? is.readNBytes(contentLength) : is.readAllBytes();
        Values v = super.decode(new ByteArrayInputStream(body), contentType, body.length);
        // A Content-Type header and a blank line are put before the body so MimeMessage parses it
        // as a multipart message with this boundary.
        byte[] head = ("Content-Type: " + contentType + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
        try {
            // A session built from empty properties is enough here, since the message is only
            // parsed.
            v.put(MIME_MESSAGE, new MimeMessage(Session.getInstance(new Properties()),
                    new SequenceInputStream(new ByteArrayInputStream(head), new ByteArrayInputStream(body))));
        } catch (MessagingException e) {
            throw new IOException("Invalid multipart body: " + e.getMessage(), e);
        }
        return v;
    }

    @Override
    public void encode(OutputStream os, Values data) throws IOException {
        Object message = data.get(MIME_MESSAGE);
        // Without a MimeMessage under that key, whether absent or of another type, the data is
        // written part by part with the related subtype.
        if (!(message instanceof MimeMessage)) {
            super.encode(os, data);
            return;
        }
        try {
            // written whole, headers first, as the chunked response writes it
            ((MimeMessage) message).writeTo(os);
        } catch (MessagingException e) {
            throw new IOException("Cannot write the MIME message: " + e.getMessage(), e);
        }
    }
}
