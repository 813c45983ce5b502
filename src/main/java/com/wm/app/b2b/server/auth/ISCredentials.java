package com.wm.app.b2b.server.auth;

import com.talrero.is.client.kerberos.KerberosSettings;
import com.talrero.is.client.kerberos.KerberosUtil;
import com.talrero.sin.common.jaas.login.WebmethodsCredentials;
import com.wm.app.b2b.server.CGIBinCoder;
import com.wm.app.b2b.server.ContentHandler;
import com.wm.app.b2b.server.ContentInfo;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.auth.saml.SamlUtils;
import com.wm.net.EncodeURL;
import com.wm.net.HttpHeader;
import com.wm.net.HttpInputStream;
import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

/**
 * A class to provide credentials on behalf of a client
 *
 */
public class ISCredentials extends WebmethodsCredentials {
    /**
     * Filled only by setters or by the create factories; every field may stay null, and each
     * reader below checks for that.
     */
    HttpHeader requestHeader = null;
    HttpHeader responseHeader = null;
    String urlQuery = null;

	// TLS MutualAuth
    String listenerTruststore = null;
    
    // http request url
    String httpReqUrl = null;

    DigestInfo digestInfo = null;
    
    // Kerberos ticket
    byte[] kerberosTicket = null;
    
    // Kerberos Settings
    Values KerberosSettings = null;
    
    // ISS SAML 2.0 token
    String wmIS_Saml2Assertion = null;
    
    // SAML Response
    String samlResponse = null;
    
    // Set when the user name contains a domain qualifier, e.g. domain\principal_name
    boolean useQualifiedName = false;
	
	// Flag to use Header fields for access token processing
	// Header fields are used by default
	private static boolean useHeaderFieldsForAccessToken = true;
	static {
		// Read once when the class loads; a later change to the property has no effect until
		// restart.
		useHeaderFieldsForAccessToken = Config.getBooleanProperty(true, 
				"watt.server.auth.oauth.accessToken.useHeaderFields");
	}

	// Flag to use query parameters for access token processing
	// Query parameters are used by default
	private static boolean useQueryParametersForAccessToken = true;
	static {
		// Read once when the class loads, like the header flag above.
		useQueryParametersForAccessToken = Config.getBooleanProperty(true, 
				"watt.server.auth.oauth.accessToken.useQueryParameters");
	}
	
    public void setRequestHeader(HttpHeader requestHeader) {
        this.requestHeader = requestHeader;
    }

    public HttpHeader getRequestHeader() {
        return requestHeader;
    }

    public void setResponseHeader(HttpHeader responseHeader) {
        this.responseHeader = responseHeader;
    }

    public HttpHeader getResponseHeader() {
        return responseHeader;
    }
    
    public void setUrlQuery(String urlQuery) {
    	this.urlQuery = urlQuery;
    }
    
    public String getUrlQuery() {
    	return this.urlQuery;
    }

    public String getHttpReqUrl() {
        return httpReqUrl;
    }

    public void setHttpReqUrl(String httpReqUrl) {
        this.httpReqUrl = httpReqUrl;
    }

    public DigestInfo getDigestInfo() {
		return digestInfo;
	}

	public void setDigestInfo(DigestInfo digestInfo) {
		this.digestInfo = digestInfo;
	}

	public byte[] getKerberosTicket() {
		return kerberosTicket;
	}

	public void setKerberosTicket(byte[] kerberosToken) {
		this.kerberosTicket = kerberosToken;
	}
	
	public Values getKerberosSettings() {
		return KerberosSettings;
	}

	public void setKerberosSettings(Values kerberosSettings) {
		KerberosSettings = kerberosSettings;
	}  
   
    public String getWmIS_Saml2Assertion() {
        return wmIS_Saml2Assertion;
    }

    public void setWmIS_Saml2Assertion(String wmIS_Saml2Assertion) {
        this.wmIS_Saml2Assertion = wmIS_Saml2Assertion;
    }

    public String getSamlResponse() {
        return samlResponse;
    }

    public void setSamlResponse(String samlResponse) {
        this.samlResponse = samlResponse;
    }

    /**
     * Returns null rather than an empty map when no request header was attached.
     */
    @Override
    public Map getHeaderFields() {
        if (requestHeader == null)
            return null;
        return requestHeader.getFieldsMap();
    }

    public void setListenerTruststore(String trustAlias) {
        this.listenerTruststore = trustAlias;
    }

    public String getListenerTruststore() {
        return this.listenerTruststore;
    }

    public boolean isUseQualifiedName() {
        return useQualifiedName;
    }

    public void setUseQualifiedName(boolean useQualifiedName) {
        this.useQualifiedName = useQualifiedName;
    }

    public boolean isSamlPresent() {
        boolean rtnValue = false;
        // A plain substring test, so the artifact name anywhere in the query counts, even inside
        // another parameter's value.
        if (urlQuery != null && urlQuery.indexOf(SamlUtils.SAMLART_STRING) >= 0)
            rtnValue = true;
        else if (requestHeader != null && (requestHeader.getFieldValue(SamlUtils.SAMLART_STRING) !=  null))
            rtnValue = true;
        
        return rtnValue;
    }

    /**
     * Check and get the value of the SAML artifact (SamlUtils.SAMLART_STRING) or, failing that, the access token,
     * search will be done both in request header and query string in that order
     * @return the parameter name and its value, or null if neither is present
     */
    public String[] getOtherCreds() {
    	// The SAML artifact wins over an access token. When it is found, redirect() may set a 302
    	// on the response header before the pair is returned.
    	String saml = checkAndGetCred(SamlUtils.SAMLART_STRING);
    	if (saml != null && saml.length() > 0) {
    		this.redirect();
            return new String[] {SamlUtils.SAMLART_STRING, saml};
    	}
    	
    	String oauth = checkAndGetCred("access_token");
    	// An empty value counts as absent, so the next source is tried.
    	if (oauth != null && oauth.length() > 0) {
            return new String[] {"access_token", oauth};
    	}
    	
        return null;
    }

    /**
     * Method to get a string value for given query parameter, the value could be in header or the request query
     * search will be done both in request header and request query
     * @param paramName - query parameter name
     * @return the value, or null if not found
     */
    private String checkAndGetCred(String paramName) {
    	String value = null;
    	
		// Header lookup is skipped only for access_token when header use is turned off; other
		// names are always looked up in the header.
		if (!"access_token".equals(paramName) || useHeaderFieldsForAccessToken) {
			value = getParamFromHeader(paramName); //search in the request header
		}

    	// An empty header value falls through to the query string, same as a missing one.
    	if (value == null || value.length() == 0) {
    		if (!"access_token".equals(paramName) || useQueryParametersForAccessToken) {
    			// The query is not searched for access_token when query parameters are turned off.
    			value = getParamFromUrl(paramName); //search in the query str
    		}
    	}
    	
    	return value;
    }    
    
    /**
     * Method to get a value for given query parameter from HTTP header
     * @param paramName - query parameter name
     * @return the header value, or null if not found
     */
    private String getParamFromHeader(String paramName) {
    	if (requestHeader == null) 
    		return null;
    	
    	return requestHeader.getFieldValue(paramName);
    }
    
    /**
     * Method to get a value for given query parameter from query string in URL
     * @param paramName - query parameter name
     * @return the parameter value, or null if not found
     */
    private String getParamFromUrl(String paramName) {
    	if (urlQuery == null || urlQuery.length() == 0)
    		return null;
    	
    	String value = null;

    	// Finds the name anywhere in the query and takes the text between the next '=' and the
    	// next '&'. Example: "a=1&access_token=xyz&b=2" gives name at 4, '=' at 16, '&' at 20, so
    	// "xyz". The value is returned without URL-decoding.
    	int index = urlQuery.indexOf(paramName);
    	if (index >= 0) {
    		int index2 = urlQuery.indexOf('=', index);
    		if(index2 > 0) {
    			int index3 = urlQuery.indexOf('&', index);
        		if(index3 > 0) {
        			value = urlQuery.substring(index2 + 1, index3);
        		} else {
        			value = urlQuery.substring(index2 + 1);
        		}    			
    		}    			
    	} 
    	    	    	
    	return value;
    }    
    
    /**
     * Uses the same scan as getParamFromUrl, but for TARGET, and URL-decodes the result. A
     * Location is set only for targets that isServerTarget accepts. responseHeader must be
     * non-null once a target passes.
     */
    private void redirect() {
    	if (urlQuery == null || urlQuery.length() == 0) 
    		return;
    	
    	String target = null;

    	int index = urlQuery.indexOf("TARGET");
    	if (index >= 0) {
    		int index2 = urlQuery.indexOf('=', index);
    		if(index2 > 0) {
    			int index3 = urlQuery.indexOf('&', index);
        		if(index3 > 0) {
        			target = urlQuery.substring(index2 + 1, index3);
        		} else {
        			target = urlQuery.substring(index2 + 1);
        		}    			
    		}    			
    	} 
    	    	    	
        if (target != null && target.length() > 0) {
            String decodedTarget = null;
            try {
                decodedTarget = URLDecoder.decode(target, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                decodedTarget = target;
                e.printStackTrace();
            }
            if (isServerTarget(decodedTarget)) {
                this.responseHeader.setResponse(302, "relo");
                this.responseHeader.setField("Location", decodedTarget);
            }
        }    	
    }

    /**
     * Checks that a redirect target is a relative reference or an http(s) URL
     * addressed to the host that received this request.
     */
    private boolean isServerTarget(String target) {
        // A relative reference passes unless it starts with "//" or holds a backslash, since
        // either could be read as another host. An absolute target needs http or https and an
        // authority equal to the Host header, case-insensitive and including any port; "host:5555"
        // does not match "host". A target that fails to parse is refused.
        try {
            URI uri = new URI(target);
            String scheme = uri.getScheme();
            String authority = uri.getRawAuthority();
            if (scheme == null && authority == null) {
                // Both checks guard against a path that browsers could resolve as a network
                // location.
                return !target.startsWith("//") && target.indexOf('\\') < 0;
            }
            if (scheme == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
                return false;
            }
            String host = (requestHeader == null) ? null : requestHeader.getFieldValue("Host");
            // With no Host header, every absolute target is refused.
            return host != null && authority != null && host.trim().equalsIgnoreCase(authority);
        } catch (URISyntaxException e) {
            return false;
        }
    }
    
    /**
     * create an ISCredentials instance from the given username and password
     * @param username
     * @param password
     * @return the created credential
     */
    public static ISCredentials create(String username, char[] password) {
        ISCredentials cred = new ISCredentials();
        cred.setUserName(username);
        cred.setPassword(password);
        // A null user name keeps the default false. A backslash marks a domain-qualified name such
        // as domain\principal_name.
        if (username != null) {
            int idx = username.indexOf('\\');
            if (-1 == idx) {
                cred.setUseQualifiedName(false);
            }
            else {
                cred.setUseQualifiedName(true);
            }
        }
        return cred;
    }

    /**
     * create a credential with an X.509 client certificate
     * @param certChain - the client certificate
     * @return the created ISCredentials instance
     */
    public static ISCredentials create(X509Certificate[] certChain) {
        ISCredentials cred = new ISCredentials();
        cred.setX509CertChain(certChain);
        return cred;
    }
    
    /**
     * create an ISCredentails instance
     * @param userName - the user sending the request
     * @param password - it could be an empty char array denoting a password-less business service
     * @param requestHeader - the http request header
     * @param responseHeader - the http response header
     * @param urlQuery - the url query
     * @param httpReqUrl - the http request url
     * @return the created ISCredentails instance
     */
    public static ISCredentials create(String userName, char[] password,
            HttpHeader requestHeader, HttpHeader responseHeader, String urlQuery, String httpReqUrl) {
        ISCredentials cred = ISCredentials.create(userName, password);
        cred.setRequestHeader(requestHeader);
        cred.setResponseHeader(responseHeader);
        cred.setUrlQuery(urlQuery);
        cred.setHttpReqUrl(httpReqUrl);
        return cred;
    }

    /**
     * create an ISCredentails instance
     * @param userName - the user sending the request
     * @param password password - it could be an empty char array denoting a password-less business service
     * @param requestHeader - the http request header
     * @param responseHeader - the http response header
     * @param urlQuery - the url query
     * @param httpReqUrl - the http request url
     * @param digestInfo - the digest info for digest credential
     * @return - the created ISCredentials instance
     */
    public static ISCredentials create(String userName, char[] password,
            HttpHeader requestHeader, HttpHeader responseHeader, String urlQuery, String httpReqUrl,
            DigestInfo digestInfo) {
        // Builds on the six-argument factory, so the qualified-name flag is set the same way.
        ISCredentials cred = ISCredentials.create(userName, password, requestHeader, responseHeader, urlQuery, httpReqUrl);
        cred.setDigestInfo(digestInfo);
        return cred;
    }
    
    /**
     * create an ISCredentials instance
     * @param certChain - the client certificate
     * @param requestHeader - the http request header
     * @param responseHeader - the http response header
     * @param urlQuery - the url query
     * @return - the created ISCredentials instance
     */
    public static ISCredentials create(X509Certificate[] certChain,
            HttpHeader requestHeader, HttpHeader responseHeader, String urlQuery) {
        ISCredentials cred = new ISCredentials();
        cred.setX509CertChain(certChain);
        cred.setRequestHeader(requestHeader);
        cred.setResponseHeader(responseHeader);
        cred.setUrlQuery(urlQuery);
        return cred;
    }
    
    /**
     * Prefers the content info already held by the current invocation and parses the Content-Type
     * header only when there is none. requestHeader must be non-null in that case.
     */
    private static String getContentType(HttpHeader requestHeader) {
        ContentInfo cInfo = InvokeState.getCurrentState().getContentInfo();
        if (cInfo == null) {
            cInfo = new ContentInfo(requestHeader.getFieldValue("Content-Type"));
        }
        return cInfo.getContentType();
    }
    
    /**
     * Only the SAMLAssertion header is consulted here. Its value is URL-decoded before use.
     */
    private static String getSAMLAssertion(String contentType, HttpInputStream inStream, HttpHeader requestHeader) throws IOException {
        String samlAssertion = null;
        samlAssertion = requestHeader.getFieldValue("SAMLAssertion");
        if (samlAssertion != null) {
            return EncodeURL.decode(samlAssertion);
        }
        return null;
    }
    
    private static Values getInputFromPayload(String contentType, HttpInputStream inStream) throws IOException {
        if ("x-content/samlassertion".equals(contentType)) {
            CGIBinCoder coder = new CGIBinCoder();
            return coder.decode(inStream, EncUtil.getNetEncoding());
        }
        ContentHandler cHandler = ServerAPI.getContentHandler(contentType);
        return cHandler.getInputValues(inStream, InvokeState.getCurrentState());
    }
    
    /**
     * construct an ISCredentials instance from the request which contains credentials.
     * @param requestHeader
     * @param responseHeader
     * @param urlQuery
     * @param inStream
     * @return the created ISCredentials instance
     * @throws IOException
     */
    public static ISCredentials create(HttpHeader requestHeader, HttpHeader responseHeader, String urlQuery, HttpInputStream inStream) throws IOException {
        
        // Order matters: the wmIS-SAML2-Assertion header, then the SAMLAssertion header, then the
        // body, then SAMLResponse. Only the body step reads inStream, so earlier matches leave the
        // stream unread. requestHeader must be non-null.
        ISCredentials cred = new ISCredentials();
        cred.setRequestHeader(requestHeader);
        cred.setResponseHeader(responseHeader);
        cred.setUrlQuery(urlQuery);
        
        String wmIS_samlAssertion = requestHeader.getFieldValue("wmIS-SAML2-Assertion");
        if (wmIS_samlAssertion != null) {
            // Base64-decoded into a String with the platform default charset. Any other SAML
            // source is ignored once this header is present.
            cred.setWmIS_Saml2Assertion(new String(Base64.getDecoder().decode(wmIS_samlAssertion)));
            return cred;
        }
        
        String contentType = getContentType(requestHeader);
        String samlAssertion = getSAMLAssertion(contentType, inStream, requestHeader);
        if (samlAssertion != null) {
            cred.setSamlAssertion(samlAssertion);
        }
        else {
            // Reading the payload consumes inStream, so it happens only once and only when no
            // header assertion exists.
            Values input = getInputFromPayload(contentType, inStream).immutable();
            samlAssertion = input.getString("SAMLAssertion");
            if (samlAssertion != null) {
                cred.setSamlAssertion(samlAssertion);
            }
            else {
                String samlResponse = getSamlResponse(urlQuery, input);
                if (samlResponse != null) {
                	cred.setSamlResponse(samlResponse);
                }
            }
        }
        return cred;
    }

    /**
     * A body SAMLResponse is only Base64-decoded. A query SAMLResponse is URL-decoded,
     * Base64-decoded, then raw-inflated. If there are several query SAMLResponse parameters, the
     * last one wins. On any error the failure is logged and the value held so far is returned.
     * That may be null or the still-encoded body value.
     */
    private static String getSamlResponse(String urlQuery, Values input) {
        String samlResponse = null;
        try {
            samlResponse = input.getString("SAMLResponse");
            if (samlResponse != null) {
                byte[] decodedBytes = org.opensaml.xml.util.Base64.decode(samlResponse);
                samlResponse = new String(decodedBytes, StandardCharsets.UTF_8);
            } else if (urlQuery != null && urlQuery.contains("SAMLResponse=")) {
                String[] params = urlQuery.split("&");
                for (String param : params) {
                    if (param.startsWith("SAMLResponse=")) {
                        String value = param.substring("SAMLResponse=".length());
                        String based64Encoded = URLDecoder.decode(value, "UTF-8");
                        byte[] decodedBytes = org.opensaml.xml.util.Base64.decode(based64Encoded);
                        
                        // Apply INFLATOR to decode the DEFLATED SAML response
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        // true selects raw deflate data with no zlib header or checksum, the form
                        // a query SAMLResponse carries.
                        Inflater inflater = new Inflater(true);
                        InflaterOutputStream inflaterOutputStream = new InflaterOutputStream(byteArrayOutputStream, inflater);
                        inflaterOutputStream.write(decodedBytes);
                        inflaterOutputStream.close();
                        // Converted with the platform default charset, unlike the UTF-8 body path.
                        samlResponse = byteArrayOutputStream.toString();
                    }
                }
            }
        } catch (Exception e) {
            JournalLogger.logError(67, 12, Server.getErrorText(e));
        }
        return samlResponse;
    }
    
    /**
     * requestHeader must be non-null. A SAML artifact anywhere in the query returns true whatever
     * the access-token flags are. An access token counts only through a source whose flag is on.
     */
    public static boolean shouldProcessQueryOrHeader(String urlQuery, HttpHeader requestHeader) {
		if (requestHeader.getFieldValue("access_token") != null
				&& useHeaderFieldsForAccessToken) {
			return true;
		}
		
    	if (urlQuery == null) 
    		return false;
    		
        int index = urlQuery.indexOf(SamlUtils.SAMLART_STRING);
        if (index < 0) {
        	index = urlQuery.indexOf("access_token");
        	if (index < 0 || !useQueryParametersForAccessToken) {
        		return false;
        	}
        }          

        return true;
    }
    
    /**
     * Stores the settings converted to Values, so getKerberosSettings returns the same type
     * whichever overload was used.
     */
    public void setKerberosSettings(KerberosSettings kerberosSettings) {
    	KerberosSettings = KerberosUtil.getIDataKrbSettingsFromKerberosSettings(kerberosSettings);
    }    

}
