/*
 * Compresses text containing é with ZipUtils and reads the reader's characters back as ISO-8859-1,
 * one byte per char; the bytes must decompress to the same text.
 */
package com.talrero.wmio.commons.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

class ZipUtilsTest {

    @Test
    void theGZipReaderGivesTheCompressedBytesBack() throws Exception {
        String text = IOUtils.toString(ZipUtils.compressToGZipReader("caf\u00e9 au lait"));
        assertEquals("caf\u00e9 au lait", ZipUtils.getStringFromGZIPBytes(text.getBytes(StandardCharsets.ISO_8859_1)));
    }
}
