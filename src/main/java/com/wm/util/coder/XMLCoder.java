/*
 * Writes and reads Values as XML through one IDataXMLCoder: encode hands it the root name and
 * version, while decode uses its static reader, so the pretty and OID settings shape only the
 * written form.
 */
package com.wm.util.coder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.wm.util.Values;

/**
 * The XML form of Values, the form of the server's .cnf files: the pairs straight under a
 * &lt;Values version="2.0"&gt; root, written with the elements of IDataXMLCoder.
 */
public class XMLCoder extends Coder {

    private final IDataXMLCoder xml;

    public XMLCoder() {
        this(false);
    }

    public XMLCoder(boolean pretty) {
        xml = new IDataXMLCoder(pretty);
    }

    public void setPretty(Boolean pretty) {
        // A null Boolean counts as false.
        xml.setPretty(pretty != null && pretty);
    }

    public void setUseOIDs(boolean useOIDs) {
        xml.setUseOIDs(useOIDs);
    }

    @Override
    public void encode(OutputStream os, Values data) throws IOException {
        xml.encodePairs(os, data, "Values", "2.0");
    }

    @Override
    public Values decode(InputStream is) throws IOException {
        return IDataXMLCoder.read(is);
    }
}
