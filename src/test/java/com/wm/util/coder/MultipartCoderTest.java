/*
 * Drives MultipartCoder and MultipartRelatedCoder over a fixed two-part body and over the coder's
 * own encoded output. Decoding puts a MultipartParsedContent under the PARTS key. Its PartContent
 * entries give the part name, file name, headers, content type and a stream of the content bytes.
 * The related coder also puts a MimeMessage under MIME_MESSAGE.
 */
package com.wm.util.coder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.Test;

import com.talrero.is.multipart.MultipartParsedContent;
import com.talrero.is.multipart.MultipartParsedContent.PartContent;
import com.wm.util.Values;

class MultipartCoderTest {

    /**
     * Boundary XyZ with CRLF line ends: a plain field title and a file part a.txt with its own
     * Content-Type, closed by --XyZ--. The CRLF before each delimiter belongs to the delimiter,
     * not to the part's content.
     */
    private static final String BODY = "--XyZ\r\n"
            + "Content-Disposition: form-data; name=\"title\"\r\n\r\n"
            + "hello\r\n"
            + "--XyZ\r\n"
            + "Content-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n"
            + "Content-Type: text/plain\r\n\r\n"
            + "line1\r\nline2\r\n"
            + "--XyZ--\r\n";

    private static List<PartContent> parts(Values v) {
        // Both coders are read through the same key, so this helper serves the form-data case and
        // the related case alike.
        return ((MultipartParsedContent) v.get(MultipartCoder.PARTS)).getParts();
    }

    @Test
    void formDataPartsKeepNamesFilesAndBytes() throws Exception {
        // US-ASCII bytes, so the length handed to decode is the exact byte count of the body.
        byte[] body = BODY.getBytes(StandardCharsets.US_ASCII);
        Values v = new MultipartCoder().decode(new ByteArrayInputStream(body),
                "multipart/form-data; boundary=XyZ", body.length);
        List<PartContent> parts = parts(v);
        assertEquals(2, parts.size());
        assertEquals("title", parts.get(0).getPartNameKey());
        assertFalse(parts.get(0).isFileUpload());
        // A part with no Content-Type header reports null rather than a default type.
        assertNull(parts.get(0).getContentType());
        assertArrayEquals("hello".getBytes(), parts.get(0).getPartContent().readAllBytes());
        PartContent file = parts.get(1);
        assertTrue(file.isFileUpload());
        assertEquals("a.txt", file.getFileName());
        assertEquals("text/plain", file.getHeaders().get("Content-Type"));
        // The CRLF inside the content survives; only the one before the closing delimiter is
        // stripped.
        assertArrayEquals("line1\r\nline2".getBytes(), file.getPartContent().readAllBytes());
    }

    @Test
    void encodedPairsReadBackAndRelatedBodiesGiveTheMessage() throws Exception {
        MultipartCoder coder = new MultipartCoder();
        // A non-ASCII string and raw bytes go through one encode and decode. The parts come back
        // in insertion order, with the text as UTF-8 bytes.
        Values data = new Values(new Object[][] {{"text", "été"}, {"bin", new byte[] {0, 1, 2}}});
        List<PartContent> parts = parts(coder.decodeFromBytes(coder.encodeToBytes(data)));
        assertEquals("text", parts.get(0).getPartNameKey());
        assertEquals("été", new String(parts.get(0).getPartContent().readAllBytes(), StandardCharsets.UTF_8));
        assertArrayEquals(new byte[] {0, 1, 2}, parts.get(1).getPartContent().readAllBytes());

        byte[] body = BODY.getBytes(StandardCharsets.US_ASCII);
        // The related coder is given -1 as the length, where the form-data call gave the byte
        // count. It still yields both parts, plus a message whose multipart counts two as well.
        Values related = new MultipartRelatedCoder().decode(new ByteArrayInputStream(body),
                "multipart/related; boundary=XyZ", -1);
        assertEquals(2, parts(related).size());
        MimeMessage message = assertInstanceOf(MimeMessage.class, related.get(MultipartRelatedCoder.MIME_MESSAGE));
        assertEquals(2, ((MimeMultipart) message.getContent()).getCount());
    }
}
