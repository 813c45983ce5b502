/*
 * Carries the HTTP answer for a failed OpenID Connect login, next to the AccessException message
 * or cause. Reason phrase, body, content type and headers start null and are filled in through
 * setters by the code that throws it, for the code that catches it to send.
 */
package com.talrero.is.oidc;

import com.wm.app.b2b.server.AccessException;

/**
 * An OpenID Connect login that failed: the HTTP status, reason, body and headers to answer the
 * browser with.
 */
public class OpenIDRedirectionException extends AccessException
{
    private static final long serialVersionUID = 1L;

    private String reasonPhrase;
    private String body;
    private String contentType;
    /**
     * Each inner array describes one header; null until setHeaders is called.
     */
    private String[][] headers;

    public OpenIDRedirectionException(String msg)
    {
        super(msg);
    }

    public OpenIDRedirectionException(Throwable cause)
    {
        super(cause);
    }

    public String getReasonPhrase() { return reasonPhrase; }
    public void setReasonPhrase(String reasonPhrase) { this.reasonPhrase = reasonPhrase; }
    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }
    public String getContentType() { return contentType; }
    public void setContentType(String contentType) { this.contentType = contentType; }
    public String[][] getHeaders() { return headers; }
    public void setHeaders(String[][] headers) { this.headers = headers; }
}
