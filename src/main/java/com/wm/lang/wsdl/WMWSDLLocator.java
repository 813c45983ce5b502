/*
 * Opens WSDL documents for WSDLSourceBuilder and the javax.wsdl reader: the base URL given at
 * construction, and each import resolved against the location of the document that imports it.
 * Every stream it opens is kept, so one call to close after reading releases them all, and callers
 * must make that call. A location that cannot be opened gives a null InputSource, not an
 * exception.
 */
package com.wm.lang.wsdl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.wsdl.xml.WSDLLocator;

import org.xml.sax.InputSource;

/**
 * Finds a WSDL document by URL (file:, http:, ...) and the documents it imports, relative to
 * the document that imports them.
 */
public class WMWSDLLocator implements WSDLLocator
{
    private final String baseURI;

    /**
     * Resolved URI of the most recent import request; null until the first one.
     */
    private String latestImportURI;

    private final List<InputStream> opened = new ArrayList<InputStream>();

    public WMWSDLLocator(String wsdlURL)
    {
        this.baseURI = wsdlURL;
    }

    public InputSource getBaseInputSource()
    {
        return open(baseURI);
    }

    public InputSource getImportInputSource(String parentLocation, String importLocation)
    {
        // Stored before opening, so it is set even when the open fails.
        latestImportURI = resolve(parentLocation, importLocation);
        return open(latestImportURI);
    }

    /** The location an import names, made absolute against its parent document. */
    public static String resolve(String parentLocation, String location)
    {
        try
        {
            // Spaces become %20 because java.net.URI rejects them: parent "file:/a/b c/s.wsdl"
            // with location "x.xsd" gives "file:/a/b%20c/x.xsd". A null parent, or input URI
            // cannot parse, returns the location unchanged.
            return parentLocation == null ? location : new URI(parentLocation.replace(" ", "%20")).resolve(location.replace(" ", "%20")).toString();
        }
        catch (Exception e)
        {
            return location;
        }
    }

    private InputSource open(String uri)
    {
        try
        {
            InputStream in = new URL(uri.replace(" ", "%20")).openStream();
            // Kept so close can release it later.
            opened.add(in);
            InputSource source = new InputSource(in);
            // The system id is the unescaped URI, so a parser resolves relative references against
            // the same string the locator was given.
            source.setSystemId(uri);
            return source;
        }
        catch (IOException e)
        {
            // MalformedURLException is an IOException, so a bad URL also ends here with null.
            return null;
        }
    }

    public String getBaseURI()
    {
        return baseURI;
    }

    public String getLatestImportURI()
    {
        return latestImportURI;
    }

    public void close()
    {
        for (InputStream in : opened)
        {
            // A failed close is ignored so the remaining streams still get closed.
            try { in.close(); } catch (IOException e) { }
        }
        opened.clear();
    }
}
