/*
 * Converts documents to and from their XML form with IDataXMLCoder. The two-argument writer
 * returns the same text as the one-argument writer.
 */
package com.wm.app.b2b.server.streamprocessing.util;

import com.wm.data.IData;
import com.wm.util.coder.IDataXMLCoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * IData to and from its XML export form (IDataXMLCoder), as the XML coder and the engine
 * snapshots write it.
 */
public final class ImportExportIDataUtil {

    private ImportExportIDataUtil() {
    }

    public static String getXMLStringFromIData(IData data) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        new IDataXMLCoder().encode(os, data);
        // The encoded bytes are read back as a UTF-8 string.
        return os.toString(StandardCharsets.UTF_8);
    }

    /** The XML of a document of the given document type (which the XML form does not name). */
    public static String getXMLStringFromIData(IData data, String documentTypeName) throws IOException {
        return getXMLStringFromIData(data);
    }

    /** The document that XML in the given charset holds. */
    public static IData getIDataFromXmlString(InputStream is, String documentTypeName, String charsetName) throws IOException {
        // Input with no charset or UTF-8 goes straight to the coder. Any other charset is read
        // whole into memory, decoded to text and re-encoded as UTF-8 for the coder. An unknown
        // charset name fails with an UnsupportedEncodingException.
        if (charsetName == null || charsetName.equalsIgnoreCase("UTF-8")) {
            return new IDataXMLCoder().decode(is);
        }
        String xml = new String(is.readAllBytes(), charsetName);
        return new IDataXMLCoder().decode(new java.io.ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }
}
