/*
 * Mutable bean describing one request for HttpClient.sendRequest. The method is stored as an int
 * code defaulting to GET, and every other field starts null.
 */
package com.talrero.is.client.registry.http;

/**
 * An HTTP request to send with HttpClient: URL, method, body, basic credentials and content type.
 */
public class HttpRequest {

    /**
     * These codes double as indexes into the name arrays in toString and HttpClient, so their
     * order must stay GET, PUT, POST, DELETE.
     */
    public static final int GET = 0;
    public static final int PUT = 1;
    public static final int POST = 2;
    public static final int DELETE = 3;

    private String requestUrl;
    private int httpMethod = GET;
    /**
     * Null means no body, and HttpClient then sends an empty one.
     */
    private String requestBody;
    /**
     * A non-null user name switches on basic authentication in HttpClient; a password set without
     * a user name has no effect.
     */
    private String userName;
    private String password;
    private String contentType;
    private Object connectionContext;

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public int getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(int httpMethod) {
        this.httpMethod = httpMethod;
    }

    public String getRequestBodyAsString() {
        return requestBody;
    }

    public void setRequestBodyAsString(String requestBody) {
        this.requestBody = requestBody;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /** The connection a retry may reuse; null sends the request on a new connection. */
    public Object getConnectionContext() {
        return connectionContext;
    }

    public void setConnectionContext(Object connectionContext) {
        this.connectionContext = connectionContext;
    }

    @Override
    public String toString() {
        // Gives the method name, a space and the URL, for example GET followed by the URL. A
        // method code outside 0 to 3 throws ArrayIndexOutOfBoundsException here.
        return new String[] {"GET", "PUT", "POST", "DELETE"}[httpMethod] + " " + requestUrl;
    }
}
