/*
 * Serves the generated OpenAPI document for an HTTP request. It picks the output format from the
 * query string and resolves the provider descriptor node from the request URL. The text comes from
 * OpenAPIDescriptorGenerator, and any failure becomes an HTTP 500 response.
 */
package com.talrero.is.rest.openapi;

import com.talrero.is.rest.DocumentHandler;
import com.talrero.is.rest.RequestUtil;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.HTTPMessages;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.openapi.NSProviderDescriptor;
import com.wm.util.JournalLogger;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * It creates a {@link DocumentHandler} that handles the request url
 * for the OpenAPI document descriptor.
 *
 */
public class OpenAPIDocHandler extends DocumentHandler {

    public OpenAPIDocHandler(String format, String contentType) {
        super(format, contentType);
    }

    @Override
    public boolean process(ProtocolState state) throws IOException, AccessException {
        // The query string is matched exactly against each format's file name value, such as
        // openapi.json. If nothing matches, the result is null.
        OpenAPIFormat format = OpenAPIFormat.getOpenAPIFormat(state.getUrlQuery());
        String radName = RequestUtil.getRADName(state.getReqUrl());
        NSProviderDescriptor rad = (NSProviderDescriptor) Namespace.current().getNode(radName);
        String openapidoc = null;
        try {
            openapidoc = new OpenAPIDescriptorGenerator(rad).getRESTDescriptor(format);
            createResponse(state, openapidoc);
        } catch (Exception e) {
            JournalLogger.logError(27, 166, e.getMessage());
            state.setResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, HTTPMessages.getClientMessage("6"));
        }
        return true;
    }

}
