package com.wm.app.b2b.server;

import com.talrero.is.rest.RequestUtil;
import com.wm.net.HttpHeader;
import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.EncodingNames;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class used to process the request/response of an HTTPInvokeManager and its extensions.
 */
public final class HTTPInvokeHandlerUtil {

    /**
     * Process data for posts, puts, patches, and deletes.
     *
     * Gets the data into the appropriate Values object regardless of the input mechanism.
     *
     * @param state
     *        the protocol state.
     * @param cHandler
     *        the content handler for the request.
     * @param in
     *        optional input data.
     * @param debug
     *        whether or not to enable debugging hooks.
     * @return the data.
     * @throws IOException
     *         if reading the request fails.
     */
    public static Values getContentForPost_Put_Patch_Delete(ProtocolState state, ContentHandler cHandler, Values in,
            boolean debug) throws IOException {

        // Request type codes 1, 2, 6 and 8 are the body-carrying methods; any other type leaves
        // the given input values untouched and returns them as passed, possibly null.
        if (state.getRequestType() == 2 || state.getRequestType() == 1
                || state.getRequestType() == 8 || state.getRequestType() == 6) {

            InputStream ins = state.getInStream();
            if (debug) {
                System.out.println("HTTPInvokeManager._process POST/PUT inputStream:(" + ins + ")");
            }
            // A SAML assertion payload is not parsed into the input values here, so its stream
            // stays unread for whatever consumes it later.
            if ((ins != null) && (!"x-content/samlassertion".equals(state.getContentType()))) {
                in = getPostParams(state, cHandler, in, ins);
            }
        } else {
            if (debug) {
                System.out.println("HTTPInvokeManager._process not POST or PUT or PATCH or DELETE :(" + state.getRequestType() + ")");
            }
        }


        return in;
    }

    /**
     * Get the content handler for the response to the given ProtocolState.
     * 
     * Checks for the response content type first and then for the accept header. If that fails, use the
     * request handler or the sent content type. If all else fails, use the configured default format
     * (text/html unless set otherwise).
     * 
     * @param state request protocol state
     * @return the content handler for the response
     */
    public static ContentHandler getResponseContentHandler(ContentHandler requestHandler, ProtocolState state) {

        ContentManagerInstance contentManager = ContentManager.instance();
        ContentHandler responseHandler = null;

        HttpHeader rspnsHdr = state.getResponseHeader();
        String contentType = rspnsHdr.getFieldValue("Content-Type");

        if (contentType != null) {
            // Media type parameters are dropped before lookup, so "application/json;
            // charset=UTF-8" is looked up as "application/json". An index of 0 is not treated as a
            // separator, so a value that starts with ';' is looked up whole.
            int idx = contentType.indexOf(';');
            if (idx > 0)
                contentType = contentType.substring(0, idx);
            responseHandler = contentManager.getHandler(contentType);
        }

        // Get it from Accept header
        if (responseHandler == null) {
            // Boolean.getBoolean reads a JVM system property, not the server configuration, so the
            // Accept header is consulted only when that property is "true".
            if (Boolean.getBoolean("watt.server.http.useAcceptHeader")) {
                responseHandler = getHandlerForAcceptHeader(contentManager, state.getRequestHeader());
            }

            if ((responseHandler == null) && ("true".equals(state.getRequestHeader().getFieldValue("X-wM-AdminUI")))) {
                // Requests from the admin UI get JSON responses.
                responseHandler = contentManager.getHandler("application/json");
            }

            // Get it from the request content handler
            if (responseHandler == null && requestHandler != null) {
                responseHandler = requestHandler;
            }
            
            // Falls back to the request content type, and only when that is empty to the default
            // format. An unregistered request type can therefore still leave the handler null.
            if (responseHandler == null) {
                String requestContentType = state.getContentType();
                if (!Strings.isEmpty(requestContentType)) {
                    responseHandler = contentManager.getHandler(requestContentType);
                } else {
                    // No request content type, so fall back to the configured default format.
                    String defaultFormat = System.getProperty("watt.server.content.type.default", "text/html");
                    responseHandler = contentManager.getHandler(defaultFormat);
                }
            }
        }

        // Set the content-type only if the service has not set one
        if (contentType == null) {
            // The response handler can still be null here if no handler matched, and this
            // dereference would then throw. The charset always comes from the server's network
            // encoding, never from the chosen handler.
            StringBuilder ct = new StringBuilder();
            ct.append(responseHandler.getContentType());
            ct.append("; charset=");
            ct.append(EncodingNames.getIANAName(EncUtil.getNetEncoding()));

            state.setResponseFieldValue("Content-Type", ct.toString());
        }
        return responseHandler;

    }

    /*
     * The request content handler is passed in and serves as the default for the response content handler.
     */
    public static void handleResponse(ProtocolState state, ContentHandler cHandler, String svcName, Values out, boolean isError)
            throws IOException, AccessException {
        // Raw bytes take precedence over a stream, and both take precedence over writing the
        // output values.
        byte[] b = (byte[]) state.getInvokeState().getPrivateData("$msgBytesOut");
        InputStream is = (InputStream) state.getInvokeState().getPrivateData("$msgStreamOut");

        // OK write byte data, send through response.write
        if (b != null) {
            // Called only for its side effect of adding a Content-Type with charset when the
            // service set none; the returned handler is not used.
            getResponseContentHandler(cHandler, state);// To set charset info in header
            state.write(b);
        } else if (is != null) {
            getResponseContentHandler(cHandler, state);// To set charset info in header
            state.write(is);
            is.close();
        } else {// OK write Values data

            if (state.getInvokeState().getLocale() == null) {
                state.getInvokeState().setLocale(state.getLocale());
            }

            /*
             * Write Diagnostics data...
             */
            BufferedInputStream diag_bis = (BufferedInputStream) out.get("$diag_zipstream");

            ByteArrayOutputStream sysinfo_baos = null;
            boolean isSysInfoStream = false;
            // A zip stream takes precedence over both byte streams, and diagnostic bytes take
            // precedence over system information when both keys are present.
            if(diag_bis == null) {
                if(out.containsKey("$diag_bytestream")) { // diagnostic data is requested
                    sysinfo_baos = (ByteArrayOutputStream) out.get("$diag_bytestream");
                } else if (out.containsKey("$sysinfo__bytestream")) { // system information is requested
                    sysinfo_baos = (ByteArrayOutputStream) out.get("$sysinfo__bytestream");
                    isSysInfoStream = true;
                }
            }

            if (diag_bis != null) {
                final int READ_BUFFER_SIZE = 40000;
                BufferedOutputStream bos = new BufferedOutputStream(state.gResponse.getOutputStream(), READ_BUFFER_SIZE);
                byte[] data = new byte[READ_BUFFER_SIZE];
                int bytesRead;
                int count = 0;
               
                // Copies until end of stream, and count becomes the exact body length used for
                // Content-Length below.
                while ((bytesRead = diag_bis.read(data, 0, READ_BUFFER_SIZE)) >= 0) {
                    bos.write(data, 0, bytesRead);
                    count += bytesRead;
                }
                bos.flush();
                // The output stream stays open when compression will be applied, since closing it
                // would cut off the compressing wrapper.
                if (!isResponseCompressionRequired(state)) {//If response compression is required,maintain the outputstream
                    bos.close();
                }
                diag_bis.close();

                // Assumes $diag_filename is always present alongside $diag_zipstream; a missing
                // name throws here after the body has already been written.
                String filename = (String) out.get("$diag_filename");
                if (filename.contains(".jar")) {
                    state.gRespHdr.setField("Content-Type", "application/jar");
                } else {
                    state.gRespHdr.setField("Content-Type", "application/zip");
                }
                
                state.gRespHdr.setField("Content-Length", Integer.toString(count));
                state.gRespHdr.setField("Content-Disposition", "attachment; filename=" + filename);
            } else if (sysinfo_baos != null) {
                OutputStream os = state.gResponse.getOutputStream();
                os.write(sysinfo_baos.toByteArray());

                if(isSysInfoStream) {
                    state.gRespHdr.setField("Content-Type", "text/xml");
                } else {
                    state.gRespHdr.setField("Content-Type", "text/plain");
                }
                state.gRespHdr.setField("Content-Length", Integer.toString(sysinfo_baos.size()));
                if(isSysInfoStream) {
                    state.gRespHdr.setField("Content-Disposition", "attachment; filename=SystemInformation.xml");
                } else {
                    String fileName;
                    if(out.containsKey("$diag_bytestream_filename")) {
                        fileName = out.getString("$diag_bytestream_filename");
                    } else {
                        fileName = "diagnostic_data.txt";
                    }  
                    state.gRespHdr.setField("Content-Disposition", "attachment; filename=" + fileName);
                }
 
                if (!isResponseCompressionRequired(state)) {//If response compression is required,maintain the outputstream
                    os.close();
                }

            } else {
                /* Send response error */
                if (isError) {
                    handleExceptionMsg(state, cHandler, out);
                } else {
                    HttpHeader respHdr = state.getResponseHeader();
                    if (respHdr != null) {
                        // support 204 response. no need to process rest capabilities
                        if (respHdr.getResponseCode() == 204) {
                            state.setResponseMessage("No Content");
                            state.write("".getBytes());
                        } else {
                            ContentHandler responseCHandler = getResponseContentHandler(cHandler, state);
                            if (RequestUtil.isOpenAPIRequest(state) && RequestUtil.getAcceptType(state).equalsIgnoreCase("text/plain")){
                                responseCHandler = new ContentHandler_Plain();
                            }

                            // OpenAPI requests with empty output write no body at all; all other
                            // requests always serialize the output values, even when they are
                            // empty.
                            if (!RequestUtil.isOpenAPIRequest(state) || !out.isEmpty()) {
                                responseCHandler.putOutputValues(state.getResponseOutputStream(), out, state.getInvokeState());
                            }
                        }
                    }

                }//end if isError
            }

        }// end if - write of data
    }

    private static ContentHandler getHandlerForAcceptHeader(ContentManagerInstance cm, HttpHeader rqstHdr) {
        /*
         * "The Accept request-header field can be used to specify certain media types which are acceptable for the
         * response. Accept headers can be used to indicate that the request is specifically limited to a small set of
         * desired types, as in the case of a request for an in-line image."
         * 
         * A single handler is picked for the acceptable types.
         */
        ContentHandler responseHandler = null;

        String accept = rqstHdr.getFieldValue("Accept");
        if (accept != null) {
            HTTPAcceptParser parser = new HTTPAcceptParser();
            String[] acceptableTypes = parser.getAcceptableTypes(accept);
            responseHandler = cm.getHandler(acceptableTypes);
        }
        return responseHandler;
    }

    protected static void handleExceptionMsg(ProtocolState state, ContentHandler requestCHandler, Values out) throws IOException {
        // Error details are stripped before serializing, so the client never receives them in the
        // response body.
        ErrorManager.removeErrorDetails(out);

        ContentHandler responseCHandler = getResponseContentHandler(requestCHandler, state);
        responseCHandler.putOutputValues(state.getResponseOutputStream(), out, state.getInvokeState());
    }

    /**
     * Reads the request payload and merges it into the given input values.
     */
    private static Values getPostParams(ProtocolState state, ContentHandler cHandler, Values in, InputStream ins) throws IOException {

        // if the request payload is empty, we create an empty Values object unless the Content type
        // is present in the configured list.
        String contentTypes = Config.getProperty("", "watt.server.content.type.processEmptyPayload");
        // An unset property yields a single empty entry, which never matches because the lookup
        // below requires a non-empty content type. Comparison is case-insensitive, for example "
        // Text/XML" matches "text/xml".
        List<String> contentTypesList =
            Arrays.stream(contentTypes.split(",")).map(String::trim).map(String::toLowerCase).collect(Collectors.toList());

        Values inAdd;
        // A body counts as present when chunked or when Content-Length is non-empty and not "0".
        // Listed content types are parsed even when the payload is empty.
        if (requestHasBody(state)
                || (StringUtils.isNotEmpty(state.getContentType()) && contentTypesList.contains(state.getContentType().toLowerCase()))) {

            // the body's bytes are the request that Service.getRequest() gives the service
            byte[] body = ins.readAllBytes();
            state.getInvokeState().setPrivateData("$msgBytesIn", body);
            inAdd = cHandler.getInputValues(new ByteArrayInputStream(body), state.getInvokeState());
        } else {
            inAdd = new Values();
        }

        if (in == null) {
            in = inAdd;
        } else {
            // Payload values are merged into the existing input, so keys from the payload
            // overwrite same-named keys already there.
            in.copyFrom(inAdd);
        }

        return in;
    }

    private static boolean isResponseCompressionRequired(ProtocolState state) {
        boolean isResCompressionSupported =
          Config.getBooleanProperty(false, "watt.server.http.response.supportCompression");

        if(isResCompressionSupported) {
            String acceptEncoding = CompressionScheme.getValidScheme(state.getRequest().getHeader().getFieldValue("Accept-Encoding"));
            return (acceptEncoding != null);
        }
        return false;
    }
    
    public static void log(String message) {
        System.out.println(message);
    }
    
    /**
     * Checks whether the request has a payload.
     */
    private static boolean requestHasBody(ProtocolState state) throws IOException {
        InvokeState invokeState=state.getInvokeState();
        HttpHeader reqHeader = (HttpHeader)invokeState.getProtocolInfoIf().getProtocolProperty("Req_Header");
        String transEnc = reqHeader.getFieldValue("Transfer-Encoding");
        // Only the exact value "chunked" counts; a list such as "gzip, chunked" does not match.
        if(transEnc !=null && transEnc.equals("chunked")) {
            return true;
        }
        String contentLen = reqHeader.getFieldValue("Content-Length");
     // A Content-Length of "00" counts as a body because only the literal string "0" is excluded.
     return contentLen!=null && !contentLen.isEmpty() && !("0").equals(contentLen);
    }

}
