/*
 * Holds the provider name, URI, session id and request method of a pending request, and turns it
 * into one string and back. toString joins the four values with '^', so new OpenIDRequest("p",
 * "/a", "s1", 1) gives "p^/a^s1^1", and fromString splits that text again.
 */
package com.talrero.is.oidc;

public class OpenIDRequest
{
    private String providerName;

    private String uri;
    
    private String ssnId;
    
    private int    requestMethod;
    
    private static final char ELEMENT_DELIM = '^';
    
    /**
     * The caret is escaped because split takes a regular expression, where a bare ^ is an anchor
     * rather than a literal.
     */
    private static final String ELEMENT_DELIM_REGEX = "\\^";
    
    public OpenIDRequest(String providerName,
            String uri,
            String ssnId,
            int requestMethod)
    {
        this.providerName = providerName;
        this.uri = uri;
        this.ssnId = ssnId;
        this.requestMethod = requestMethod;
    }

    public String getProviderName()
    {
        return providerName;
    }
    
    public String getURI()
    {
        return uri;
    }
    
    public String getSessionId()
    {
        return ssnId;
    }
    
    public int getRequestMethod()
    {
        return requestMethod;
    }
    
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        
        sb.append(providerName);
        sb.append(ELEMENT_DELIM);
        sb.append(uri);
        sb.append(ELEMENT_DELIM);
        sb.append(ssnId);
        sb.append(ELEMENT_DELIM);
        sb.append(requestMethod);
        
        return sb.toString();
    }
    
    public static OpenIDRequest fromString(String str)
    {
        String[] vals = str.split(ELEMENT_DELIM_REGEX);
        
        // A value that itself contains '^' yields extra pieces and is rejected here.
        if( vals.length != 4 )
        {
            throw new IllegalStateException("Active request value has incorrect number of elements: " + vals.length);
        }
        
        // Integer.parseInt throws NumberFormatException when the fourth piece is not an integer.
        return new OpenIDRequest(vals[0], vals[1], vals[2], Integer.parseInt(vals[3]));
    }
}
