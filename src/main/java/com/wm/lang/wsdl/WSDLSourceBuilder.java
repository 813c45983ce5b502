/*
 * Collects the text of a WSDL and, depth first, of every document it imports, includes or
 * redefines, as IData records with keys "uri" and "source". build opens the base document through
 * the locator. add then records the document and scans its raw text with REFERENCE, resolves each
 * location against that document's own URI, and recurses through the locator. The locator's
 * streams are closed when the walk ends, even on failure. The seen set keeps each URI once, which
 * also stops import cycles, and reach stops an import from pointing somewhere less public than the
 * document that names it.
 */
package com.wm.lang.wsdl;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.InputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.wsdl.WSDLException;

import org.xml.sax.InputSource;

/**
 * Reads a WSDL document and every WSDL and schema document it imports or includes, and hands
 * them on as records {uri, source}, the WSDL first.
 */
public class WSDLSourceBuilder
{
    /**
     * Group 1 is the location value of an import, include or redefine element with any prefix and
     * either quote style: <xsd:import namespace="x" schemaLocation="a.xsd"/> gives "a.xsd".
     */
    private static final Pattern REFERENCE = Pattern.compile(
            "<(?:[\\w.-]+:)?(?:import|include|redefine)\\b[^>]*?\\b(?:location|schemaLocation)\\s*=\\s*[\"']([^\"']+)[\"']");

    private final WMWSDLLocator locator;

    public WSDLSourceBuilder(WMWSDLLocator locator)
    {
        this.locator = locator;
    }

    public IData[] build() throws WSDLException
    {
        List<IData> sources = new ArrayList<IData>();
        // Insertion-ordered set of URIs already taken, shared across the whole recursion.
        Set<String> seen = new LinkedHashSet<String>();
        try
        {
            add(locator.getBaseURI(), locator.getBaseInputSource(), sources, seen);
        }
        finally
        {
            // Runs even when a WSDLException escapes from deep in the recursion, so every stream
            // opened so far is closed.
            locator.close();
        }
        return sources.toArray(new IData[0]);
    }

    private void add(String uri, InputSource in, List<IData> sources, Set<String> seen) throws WSDLException
    {
        // Checked before reading, so a document imported twice, or a cycle A to B to A, is listed
        // only once.
        if (!seen.add(uri))
            return;
        // The locator returns null for a location it cannot open.
        if (in == null)
            throw new WSDLException(WSDLException.INVALID_WSDL, "Unable to read " + uri);
        String text = read(in, uri);
        IData source = IDataFactory.create();
        IDataCursor c = source.getCursor();
        c.insertAfter("uri", uri);
        c.insertAfter("source", text);
        c.destroy();
        sources.add(source);
        Matcher m = REFERENCE.matcher(text);
        // Level of the current document, for comparison with each target it names.
        int from = reach(uri);
        while (m.find())
        {
            String location = m.group(1);
            String target = WMWSDLLocator.resolve(uri, location);
            if (reach(target) > from)
                throw new WSDLException(WSDLException.INVALID_WSDL, "Unable to read " + target);
            // The locator resolves the same parent and location again, so the stream it opens
            // matches target.
            add(target, locator.getImportInputSource(uri, location), sources, seen);
        }
    }

    // 0: public http(s) host, 1: loopback or private http(s) host, 2: local file or anything else
    private static int reach(String uri)
    {
        try
        {
            URI u = new URI(uri);
            String scheme = u.getScheme();
            // A URI with no scheme, no host, or a scheme other than http or https counts as level
            // 2.
            if (scheme == null || u.getHost() == null
                    || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")))
                return 2;
            // Every address the host resolves to is checked, and any one local address makes it 1;
            // a failed lookup reaches the catch and gives 2.
            for (InetAddress a : InetAddress.getAllByName(u.getHost()))
                if (a.isLoopbackAddress() || a.isSiteLocalAddress() || a.isLinkLocalAddress() || a.isAnyLocalAddress())
                    return 1;
            return 0;
        }
        catch (Exception e)
        {
            return 2;
        }
    }

    private static String read(InputSource in, String uri) throws WSDLException
    {
        try
        {
            // Byte streams, which WMWSDLLocator always supplies, are decoded as UTF-8; a character
            // stream is read in 4096-char chunks instead.
            InputStream stream = in.getByteStream();
            if (stream != null)
                return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            Reader reader = in.getCharacterStream();
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[4096];
            for (int n; (n = reader.read(buf)) > 0;)
                sb.append(buf, 0, n);
            return sb.toString();
        }
        catch (Exception e)
        {
            throw new WSDLException(WSDLException.INVALID_WSDL, "Unable to read " + uri, e);
        }
    }
}
