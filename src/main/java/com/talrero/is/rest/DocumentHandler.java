/*
 * Base HTTP handler for descriptor documents. A subclass builds the text for the format given at
 * construction and passes it to createResponse, which sets the status, the content type and the
 * UTF-8 body.
 */
package com.talrero.is.rest;

import com.wm.app.b2b.server.HTTPHandler;
import com.wm.app.b2b.server.ProtocolState;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Answers a request for a descriptor's document (a query such as "openapi.json") with the
 * document in its format and content type.
 */
public abstract class DocumentHandler implements HTTPHandler {

    protected final String format;
    protected final String contentType;

    protected DocumentHandler(String format, String contentType) {
        this.format = format;
        this.contentType = contentType;
    }

    /** Writes the document as the 200 response. */
    protected void createResponse(ProtocolState state, String document) throws IOException {
        // Status and header are set before the body is written.
        state.setResponse(200, "OK");
        state.setResponseFieldValue("Content-Type", contentType);
        // The bytes are always UTF-8, whatever content type was given.
        state.write(document.getBytes(StandardCharsets.UTF_8));
    }
}
