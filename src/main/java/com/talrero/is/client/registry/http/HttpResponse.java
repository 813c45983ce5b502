/*
 * Immutable result of HttpClient.sendRequest: the status code wrapped in a nested ResponseHeader,
 * plus the full body as a byte array. Instances are created only within this package.
 */
package com.talrero.is.client.registry.http;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * The answer to an HttpRequest: its status line and body.
 */
public class HttpResponse {

    private final ResponseHeader responseHeader;
    private final byte[] body;

    HttpResponse(int responseCode, byte[] body) {
        this.responseHeader = new ResponseHeader(responseCode);
        this.body = body;
    }

    public ResponseHeader getResponseHeader() {
        return responseHeader;
    }

    public InputStream getResponseBody() {
        // Each call returns a new stream over the same bytes, so the body can be read more than
        // once.
        return new ByteArrayInputStream(body);
    }

    @Override
    public String toString() {
        // The length is counted in bytes; for example, status 200 with 512 bytes gives HTTP 200
        // (512 bytes).
        return "HTTP " + responseHeader.getResponseCode() + " (" + body.length + " bytes)";
    }

    /** The status of a response. */
    public static class ResponseHeader {
        private final int responseCode;

        ResponseHeader(int responseCode) {
            this.responseCode = responseCode;
        }

        public int getResponseCode() {
            return responseCode;
        }
    }
}
