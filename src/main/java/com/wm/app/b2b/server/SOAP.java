/*
 * Collects SOAP helpers built on the current invoke state and configuration. They cover the SOAP
 * actor stored per invocation, an actor URI built from the live request or the primary listener,
 * lazily created namespace-prefix tables for SOAP 1.1 and 1.2, version detection from an
 * envelope's namespace, and empty envelope strings. Static fields that are set lazily cache the
 * SOAP directive and the prefix tables for the whole process.
 */
package com.wm.app.b2b.server;

import com.talrero.is.net.IPAddressUtil;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.saaj.SOAPConstants;
import com.wm.lang.xml.Node;
import com.wm.util.Config;
import com.wm.util.Name;
import com.wm.util.Values;

import java.net.Socket;
import java.net.UnknownHostException;

/**
 * SOAP helper methods: SOAP actor resolution, namespace declarations,
 * protocol detection and default envelopes.
 */
public class SOAP implements SOAPConstants
{
    /**
     * Set the SOAPActor. This information is set in invokeState.
     * @param actor String containing the SOAP Actor. This must not be null.
     */
    public static synchronized void setSOAPActor(String actor)
    {
        // Requires a current invoke state; the actor is kept as private data of that invocation
        // only.
        InvokeState.getCurrentState().setPrivateData("SOAPActor", actor);
    }

    public static String getSOAPActor()
    {
    	// With no invoke state or no stored actor, the fixed next-actor URI below is returned.
    	if(InvokeState.getCurrentState() != null)
    	{
    		Object ret = 
    			InvokeState.getCurrentState().getPrivateData("SOAPActor");
    		
    		if(ret != null)
    			return (String) ret;
    	}
    	
        return "http://schemas.xmlsoap.org/soap/actor/next";
    }

	/**
     * Support resolution of SOAPActor info
     *
     * @return The SOAPActor
     */
    public static String resolveSOAPActorInfo() {
        // build the SOAP actor uri.
        StringBuffer sb = new StringBuffer(64);
        InvokeState invokeState = InvokeState.getCurrentState();
        // The request-based branch runs only when both an invoke state and its socket exist;
        // otherwise the actor is built from the primary listener.
        Socket conn = invokeState != null ? invokeState.getSocket() : null;
        if (invokeState != null && conn != null)
        {
            // When a socket exists, the protocol info is cast to HTTPState.
            HTTPState httpState = (HTTPState)invokeState.getProtocolInfoIf();
            String protocol = httpState.getProtocol().toLowerCase();
            String subProtocol = httpState.getSubProtocol();
            // Protocol http with subprotocol HTTPS gives an https scheme; anything else uses the
            // lowercased protocol.
            if ("http".equals(protocol) && "HTTPS".equals(subProtocol))
                sb.append("https");
            else
                sb.append(protocol);
            sb.append("://");
            Values transport =
                (Values)httpState.getProtocolProperty("transport");
            // Transport info may be keyed by the lowercase or the uppercase protocol, so both are
            // tried.
            Values httpProtocolInfo = (Values)transport.get(protocol);
            if (httpProtocolInfo == null) {
                httpProtocolInfo = (Values)transport.get(protocol.toUpperCase());
            }
            Values hdrs = (Values)httpProtocolInfo.get("requestHdrs");
            // The Host header is used as sent; otherwise the local host and port are used, with
            // the port left out only at the scheme default, so SSL on 8443 gives host:8443 and
            // plain HTTP on 80 gives host.
            if (hdrs.containsKey("Host")) {
                sb.append(hdrs.get("Host"));
            }
            else {
                String host = conn.getLocalAddress().getHostName();
                int port = conn.getLocalPort();
                if (httpState.isSSL()) {
                    if (port != 443) {
                        host = IPAddressUtil.concatHostAndPortString(host, port);
                    }
                }
                else {
                    if (port != 80) {
                        host = IPAddressUtil.concatHostAndPortString(host, port);
                    }
                }
                sb.append(host);
            }
            // A missing or empty request URL is replaced by a single slash, so the actor always
            // has a path.
            String reqUrl = (String)httpProtocolInfo.get("requestUrl");
            if (reqUrl != null && reqUrl.length() != 0) {
                sb.append(reqUrl);
            }
            else {
                sb.append("/");
            }
            return sb.toString();
        }
        // No request socket available: build the actor from the primary listener, which may be null
        ServerListenerIf primary = ListenerAdmin.getPrimaryListener();
        String protocol = "http";
        // Defaults used when no primary listener is registered.
        int port = 5555;
        if (primary != null) {
            port = primary.getPort();
            protocol = primary.getProtocol().toLowerCase();
        }
        sb.append(protocol);
        sb.append("://");
        try {
            // With no listener and directive soap, this gives http, the local host name with port
            // 5555, then /soap.
            sb.append(IPAddressUtil.concatHostAndPortString(Config.getLocalHost().getHostName(), port));
            sb.append("/");
            sb.append(getSOAPdirective());
        }
        catch (UnknownHostException uhe) {
            // If the local host name cannot be resolved, localhost and 5555 are used even when a
            // listener reported another port.
            sb.append("localhost:5555/");
            sb.append(getSOAPdirective());
        }
        return sb.toString();
    }

    /**
     * Cached after the first non-empty lookup; an empty value triggers a fresh lookup on each
     * call.
     */
    private static String SOAPdirective = null;
    public static String getSOAPdirective()
    {
        if(SOAPdirective == null || SOAPdirective.equals("")) {
            SOAPdirective = Config.getProperty(
                              "soap",
                              "watt.server.SOAP.directive");
        }
        return SOAPdirective;
    }

    private static Values nsDecls_1_2 = null;
    private static Values nsDecls_1_1 = null;

    /**
     * Return the set of namespace/prefix pairs for the generic SOAP message.
     * This method is synchronized to allow for lazy instantiation of the Values data structure.
     *
     * @return Values
     */
    public static synchronized Values getNSDecls() {
        // Built once under the class lock; every caller receives the same Values instance.
        if (nsDecls_1_1 == null) {
            nsDecls_1_1 = new Values();
            nsDecls_1_1.put("SOAP-ENV", Name.create("http://schemas.xmlsoap.org/soap/envelope/"));
            nsDecls_1_1.put("SOAP-ENC", Name.create("http://schemas.xmlsoap.org/soap/encoding/"));
            nsDecls_1_1.put("XSI", Name.create("http://www.w3.org/2001/XMLSchema-instance"));
            nsDecls_1_1.put("XSD", Name.create("http://www.w3.org/2001/XMLSchema"));
        }
        return nsDecls_1_1;
    }

    /**
     * Unlike the 1.1 table, this one also maps an XML prefix.
     */
    public static synchronized Values getSOAP12NSDecls() {
        if (nsDecls_1_2 == null) {
            nsDecls_1_2 = new Values();
            nsDecls_1_2.put("SOAP-ENV", Name.create("http://www.w3.org/2003/05/soap-envelope"));
            nsDecls_1_2.put("SOAP-ENC", Name.create("http://www.w3.org/2003/05/soap-encoding"));
            nsDecls_1_2.put("XML", Name.create("http://www.w3.org/XML/1998/namespace"));
            nsDecls_1_2.put("XSI", Name.create("http://www.w3.org/2001/XMLSchema-instance"));
            nsDecls_1_2.put("XSD", Name.create("http://www.w3.org/2001/XMLSchema"));
        }
        return nsDecls_1_2;
    }

    /**
     * Alias for the 1.1 table; both methods return the same instance.
     */
    public static synchronized Values getSOAP11NSDecls() {
        return getNSDecls();
    }

    // Default empty SOAP envelopes, split around the encoding
    private static final String defaultEnvelope_part1 = "<?xml version=\"1.0\" encoding=\"";

    /**
     * Prefixed by part1 and the encoding, this forms a complete empty 1.1 envelope; its xsd and
     * xsi prefixes are lowercase, unlike the keys in getNSDecls.
     */
    private static final String defaultEnvelope_part2 = "\"?>\n" +
    "<SOAP-ENV:Envelope \n" +
    "  xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" \n" +
    "  xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" \n" +
    "  xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" \n" +
    "  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n" +
    "<SOAP-ENV:Body>\n" +
    "</SOAP-ENV:Body>\n" +
    "</SOAP-ENV:Envelope>\n";

    /**
     * The 1.2 body declares the xml prefix and has no encoding namespace.
     */
    private static final String defaultEnvelope12_part2 = "\"?>\n" +
    "<SOAP-ENV:Envelope \n" +
    "  xmlns:SOAP-ENV=\"http://www.w3.org/2003/05/soap-envelope\" \n" +
    "  xmlns:xml=\"http://www.w3.org/XML/1998/namespace\" \n" +
    "  xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" \n" +
    "  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n" +
    "<SOAP-ENV:Body>\n" +
    "</SOAP-ENV:Body>\n" +
    "</SOAP-ENV:Envelope>\n";

    /**
     * Detects which protocol is being requested and returns that protocol's string.
     *
     * @param node SOAP-ENV:Envelope node.
     * @return "SOAP 1.1 Protocol" or "SOAP 1.2 Protocol", depending on the namespace.
     * @throws SOAPException if unable to determine SOAP version.
     */
    public static String getProtocol(Node node) throws SOAPException {
        String primary = null;
        // The version comes from the parent's namespace, not the node's own, so a node without a
        // parent raises the version error.
        if(node == null || node.getParent() == null) {
            throw new SOAPException("Server", SOAPExceptionBundle.UNABLE_TO_DETERMINE_SOAP_VERSION, null, null, null, null, null);
        } else {
            primary = node.getParent().getNamespaceURI();
            // Matching ignores case; any other namespace raises UNKNOWN_NAMESPACE with that
            // namespace as its argument.
            if ("http://www.w3.org/2003/05/soap-envelope".equalsIgnoreCase(primary)) {
                return "SOAP 1.2 Protocol";
            } else if ("http://schemas.xmlsoap.org/soap/envelope/".equalsIgnoreCase(primary)) {
                return "SOAP 1.1 Protocol";
            } else {
                throw new SOAPException("Server",
                                        SOAPExceptionBundle.UNKNOWN_NAMESPACE,
                                        null, null, new String[] {primary}, null, null);
            }
        }
    }

    /**
     * @see #getDefaultEnvelope(java.lang.String)
     */
    public static String getDefaultEnvelope() {
        return getDefaultEnvelope("UTF-8");
    }

    /**
     * Returns a default empty SOAP 1.1 Envelope string with the desired encoding.
     * @param encoding Encoding to use.  If the input is null or zero-length, the value "UTF-8" is used.
     * @return String containing a default empty SOAP envelope with the desired encoding
     */
     public static String getDefaultEnvelope(String encoding) {
        // The encoding goes into the XML declaration as given, so ISO-8859-1 gives
        // encoding="ISO-8859-1".
        if (encoding == null || encoding.length() < 1) {
            encoding = "UTF-8";
        }
        return defaultEnvelope_part1+encoding+defaultEnvelope_part2;
    }

    /**
     * Returns a default empty SOAP 1.2 Envelope string with the desired encoding.
     * @param encoding Encoding to use.  If the input is null or zero-length, the value "UTF-8" is used.
     * @return String containing a default empty SOAP envelope with the desired encoding
     */
     public static String getDefaultEnvelope12(String encoding) {
        if (encoding == null || encoding.length() < 1) {
            encoding = "UTF-8";
        }
        // Shares part1 with the 1.1 envelope; only the envelope body differs.
        return defaultEnvelope_part1+encoding+defaultEnvelope12_part2;
    }
}
