/*
 * Routes an incoming HTTP request to the service bound to the matching OpenAPI operation of the
 * provider descriptor named in the URL, and shapes that service's input and output. process
 * resolves the descriptor and operation, answers OPTIONS directly with an Allow header, picks a
 * content handler and hands the invoke to HTTPInvokeHandler. It passes itself as the HTTPHandler
 * whose massageInput and massageOutput build the service input and the response body. Those two
 * callbacks re-resolve the operation from the ProtocolState through getMatchingOperation and turn
 * build failures into 415, 400 or 500 responses.
 */
package com.talrero.is.rest.openapi;

import com.talrero.is.rest.RequestUtil;
import com.talrero.is.rest.openapi.exception.InvalidDataFormatException;
import com.talrero.is.rest.openapi.exception.OpenAPIRequestException;
import com.talrero.is.rest.openapi.exception.UnsupportedMediatypeException;
import com.wm.app.b2b.client.InvalidRequestException;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.ContentHandler;
import com.wm.app.b2b.server.ContentHandler_Default;
import com.wm.app.b2b.server.ContentHandler_Plain;
import com.wm.app.b2b.server.DataProcessor;
import com.wm.app.b2b.server.HTTPHandler;
import com.wm.app.b2b.server.HTTPInvokeHandler;
import com.wm.app.b2b.server.HTTPMessages;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.MethodNotAllowedException;
import com.wm.app.b2b.server.NotFoundException;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.openapi.NSProviderDescriptor;
import com.wm.lang.ns.openapi.models.Content;
import com.wm.lang.ns.openapi.models.Operation;
import com.wm.lang.ns.openapi.models.RequestBody;
import com.wm.lang.ns.openapi.models.Response;
import com.wm.lang.ns.openapi.models.Responses;
import com.wm.lang.ns.openapi.models.Schema;
import com.wm.net.EncodeURL;
import com.wm.net.HTTPMethod;
import com.wm.util.Values;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 *
 * DataProcessor for OpenAPI REST requests. It invokes HTTPInvokeHandler and
 * builds the service input and the response according to the matching
 * OpenAPI operation.
 *
 */
public class RequestHandler implements DataProcessor, HTTPHandler {

    public static final String MEDIYA_TYPE_TEXT_PLAIN = "text/plain";

    @Override
    public boolean process(ProtocolState ps) throws IOException, AccessException {

        HTTPMethod method = HTTPMethod.valueOf(ps.getRequestTypeAsString());
        // Path segments are decoded before matching, so an encoded path parameter is compared by
        // its value while an encoded slash stays inside its segment.
        String requestUri = handleEncodedPathParams(RequestUtil.getRequestPathFromUrl(ps.getReqUrl()));

        String radName = RequestUtil.getRADName(ps.getReqUrl());
        // The node named by the URL is cast to a provider descriptor; every later lookup (allowed
        // methods, operation, raw-input flag) goes through it.
        NSProviderDescriptor rad = (NSProviderDescriptor) Namespace.current().getNode(radName);
        // OPTIONS is answered here without invoking any service. The Allow value comes from the
        // descriptor, and a path it rejects becomes a 404 through NotFoundException.
        if (method == HTTPMethod.OPTIONS) {
            try {
                ps.setResponseFieldValue("Allow", rad.getAllowedMethodsForRequest(requestUri, method));
                return true;
            } catch (InvalidRequestException ire) {
                throw new NotFoundException();
            }
        }
        NSName serviceNS = null;
        Operation operation = null;
        // The descriptor's InvalidRequestException becomes NotFoundException, and its
        // UnsupportedOperationException becomes MethodNotAllowedException; the same mapping is
        // repeated in getMatchingOperation.
        try {
            operation = rad.getMatchingOperation(requestUri, method);
            serviceNS = operation.getServiceNSName();
        } catch (InvalidRequestException ire) {
            throw new NotFoundException();
        } catch (UnsupportedOperationException uoe) {
            throw new MethodNotAllowedException();
        }
        // Marks the current invoke as coming from OpenAPI for the duration of _process; the flag
        // is cleared again once _process returns.
        InvokeState.getCurrentState().setFromOpenAPI(true);
        ContentHandler cHandler = null;
        // Schema of the request body for the request's content type, looked up by exact key in the
        // operation's content map; empty when the operation has no body or no entry for that type.
        Optional<Schema> schema = Optional.ofNullable(operation).map(Operation::getRequestBody)
                .map(RequestBody::getContent).map(contentMap -> contentMap.get(ps.getContentType()))
                .map(Content::getSchema);
        Optional<NSService> service = Optional.ofNullable(Namespace.getService(serviceNS));
        // The service's "requestBody" input field, cast to a record, so that the schema's field
        // name can be resolved inside it.
        Optional<NSRecord> requestBody = service.map(NSService::getSignature).map(NSSignature::getInput)
                .map(rec -> rec.getFieldByName("requestBody")).map(NSRecord.class::cast);
        // Empty unless the schema, the requestBody record and a field with the schema's name all
        // exist.
        Optional<NSField> field = schema
                .flatMap(schm -> requestBody.map(body -> body.getFieldByName(schm.getFieldName())));
        // Handler choice runs in a fixed order: raw input first, then a non-multipart file upload,
        // then text/plain, and otherwise the server's handler registered for the content type.
        Boolean passRawInput = rad.getPassRawInput();
        if (passRawInput) {
            cHandler = new ContentHandler_Default();
        } else if (!RequestUtil.isMultipartRequest(ps.getContentType()) && FileUploadUtil.isFileUpload(field)) {
            cHandler = new ContentHandler_Default();
        } else if (MEDIYA_TYPE_TEXT_PLAIN.equals(ps.getContentType())) {
            cHandler = new ContentHandler_Plain();
        } else {
            cHandler = ServerAPI.getContentHandler(ps.getContentType());
        }
        HTTPInvokeHandler httpInvokeHandler = new HTTPInvokeHandler();
        // Passing this object makes HTTPInvokeHandler call back into massageInput and
        // massageOutput around the service invoke.
        boolean httpInvokeHandlerProcessResult = httpInvokeHandler._process(ps, cHandler, serviceNS, this);
        InvokeState.getCurrentState().setFromOpenAPI(false);

        return httpInvokeHandlerProcessResult;
    }

    /**
     *
     * Massage request specific code from the HTTPInvokeHandler class to
     * generate service input from request data
     *
     */
    @Override
    public Values massageInput(Values in, NSName svcName, ProtocolState state, ContentHandler cHandler)
            throws com.wm.app.b2b.server.AccessException, com.wm.app.b2b.server.ServiceException {
        IData requestData = null;
        try {
            // Only the ProtocolState reaches this callback, so the operation is resolved again
            // from the request URL and method.
            Operation operation = getMatchingOperation(state);
            PipelineTemplate template = new GeneratedStructurePipeline();
            requestData = template.buildPipeline(state, operation, in, svcName);
        } catch (UnsupportedMediatypeException ex) {
            state.setResponse(415, HTTPMessages.getClientMessage("36"));
            throw new OpenAPIRequestException(ex);
        } catch (InvalidDataFormatException ex) {
            Server.logError(ex);
            state.setResponse(400, HTTPMessages.getClientMessage("30"));
            throw new OpenAPIRequestException(ex);
        } catch (Exception ex) {
            Server.logError(ex);
            state.setResponse(500, HTTPMessages.getClientMessage("1"));
            throw new OpenAPIRequestException(ex);
        }
        return Values.use(requestData);
    };

    /**
     *
     * Massage response specific code from the HTTPInvokeHandler class to
     * generate the response from service output
     *
     */
    @Override
    public Values massageOutput(Values in, NSName svcName, ProtocolState state)
            throws com.wm.app.b2b.server.AccessException, com.wm.app.b2b.server.ServiceException {
        // The internal runtime alias key is removed before the HEAD check, so it is stripped from
        // every output.
        in.remove("$internal_runtimeAlias");

        HTTPMethod method = HTTPMethod.valueOf(state.getRequestTypeAsString());
        // HEAD responses carry no body, so the output is returned without building one.
        if (method == HTTPMethod.HEAD) {
            return in;
        }

        Operation operation = getMatchingOperation(state);
        // The status already set on the state, as a string, is what the declared response codes
        // are matched against.
        String responseCode = String.valueOf(state.getResponseCode());
        Responses responses = operation.getResponses();
        Response response = null;
        // Lookup order: an explicit code or pattern from the code map first, then the default
        // response. With no responses at all, response stays null.
        if (responses != null) {

            if (responses.getHttpCode() != null) {
                response = getMatchingResponseCode(responses.getHttpCode(), responseCode);
            }

            if (response == null) {
                response = responses.getDefault();
            }
        }
        // Stays an empty Values unless a response with non-empty content was found, so the service
        // output is not returned for undeclared content.
        IData responseData = new Values();
        if (response != null && response.getContent() != null && !response.getContent().isEmpty()) {
            NSService service = Namespace.getService(svcName);
            NSField serviceOutput = service.getSignature().getOutput();
            APIResponse generatedResponse = new GeneratedStructureResponse();
            try {
                // Builds the response from the service output signature; failures map to statuses
                // exactly as in massageInput.
                responseData = generatedResponse.buildResponse(state, in, response, serviceOutput);
            } catch (UnsupportedMediatypeException ex) {
                state.setResponse(415, HTTPMessages.getClientMessage("36"));
                throw new OpenAPIRequestException(ex);
            } catch (InvalidDataFormatException ex) {
                Server.logError(ex);
                state.setResponse(400, HTTPMessages.getClientMessage("30"));
                throw new OpenAPIRequestException(ex);
            } catch (Exception ex) {
                Server.logError(ex);
                state.setResponse(500, HTTPMessages.getClientMessage("1"));
                throw new OpenAPIRequestException(ex);
            }
        }
        return Values.use(responseData);
    }

    /**
     * Static, so both callbacks can resolve the operation from the request state alone. It uses
     * the same path decoding and exception mapping as process.
     */
    public static Operation getMatchingOperation(final ProtocolState ps) throws AccessException {
        HTTPMethod method = HTTPMethod.valueOf(ps.getRequestTypeAsString());
        String requestUri = handleEncodedPathParams(RequestUtil.getRequestPathFromUrl(ps.getReqUrl()));

        String radName = RequestUtil.getRADName(ps.getReqUrl());
        NSProviderDescriptor rad = (NSProviderDescriptor) Namespace.current().getNode(radName);
        Operation operation = null;

        try {
            operation = rad.getMatchingOperation(requestUri, method);
        } catch (InvalidRequestException ire) {
            throw new NotFoundException();
        } catch (UnsupportedOperationException uoe) {
            throw new MethodNotAllowedException();
        }
        return operation;
    }

    /**
     * Returns the first entry whose key, read as a pattern, fully matches the status code, or
     * null. Map iteration order decides when several keys match.
     */
    private Response getMatchingResponseCode(Map<String, Response> allowedResponseCodes, String responseCode) {

        for (Map.Entry<String, Response> entry : allowedResponseCodes.entrySet()) {
            String code = entry.getKey();
            // Every x or X becomes "(.*)", so "2XX" becomes "2(.*)(.*)" and matches "200" and
            // "204". A plain key such as "404" matches only "404", because matches tests the whole
            // string.
            String fieldCode = code.replaceAll("[xX]", "(.*)");
            if (responseCode.matches(fieldCode))
                return entry.getValue();
        }

        return null;
    }

    /**
     *
     * Decodes each path segment of the request URI, keeping a segment in its
     * encoded form when the decoded value contains a slash.
     *
     */
    private static String handleEncodedPathParams(String requestUri) {

        // split keeps a leading empty string but drops trailing ones, so "/a/b/" yields "", "a",
        // "b" and is rejoined as "/a/b".
        String[] pathParamsArr = requestUri.split("/");
        List<String> params = new ArrayList<>();

        for (String param : pathParamsArr) {
            String decodedParam = EncodeURL.decode(param);
            // A segment such as "a%2Fb" decodes to "a/b"; keeping it encoded stops it from
            // becoming two segments after the join.
            if (decodedParam.contains("/")) {
                decodedParam = param;
            }
            params.add(decodedParam);
        }

        return String.join("/", params);
    }
}
