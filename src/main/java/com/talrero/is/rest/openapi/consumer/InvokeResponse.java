/*
 * Turns an HTTP response received by a REST consumer into the IData handed back to the caller. The
 * code and phrase come from header.status and header.statusMessage, and the body record is shaped
 * by the OpenAPI operation. Builder.body finds the declared response that matches the received
 * status, then picks the media type and schema. It then locates the body and headers fields in the
 * bound service's output signature, and either stores file bytes directly or parses the body text
 * through a ContentMapper. Declared response headers are deserialized from header.lines by style
 * or content type, and build() copies the builder's values into an InvokeResponse whose
 * getAsData() emits them.
 */
package com.talrero.is.rest.openapi.consumer;

import com.talrero.is.rest.openapi.ContentMapper;
import com.talrero.is.rest.openapi.FileUploadUtil;
import com.talrero.is.rest.openapi.PipelineTemplate;
import com.talrero.is.rest.openapi.ThrowingFunction;
import com.talrero.is.rest.openapi.exception.InvalidDataFormatException;
import com.talrero.is.rest.openapi.exception.InvalidInputException;
import com.talrero.is.rest.openapi.exception.InvalidPayloadException;
import com.talrero.is.rest.openapi.exception.UncheckedServiceException;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.openapi.OpenAPIProperties;
import com.wm.lang.ns.openapi.models.ComposedSchema;
import com.wm.lang.ns.openapi.models.Content;
import com.wm.lang.ns.openapi.models.Header;
import com.wm.lang.ns.openapi.models.Operation;
import com.wm.lang.ns.openapi.models.ParameterType;
import com.wm.lang.ns.openapi.models.Response;
import com.wm.lang.ns.openapi.models.Responses;
import com.wm.lang.ns.openapi.models.Schema;
import com.wm.lang.ns.openapi.models.XMLProperty;
import com.wm.net.EncodeURL;
import com.wm.util.Base64;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;

public class InvokeResponse {

    /**
     * Shared message bundle for the 166.122 and 166.141 errors raised while mapping the body.
     */
    private static ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.RESTMsgBundle");

    private String code;
    private String phrase;
    private Object body;
    private IData headers;

    private InvokeResponse(Builder builder) {
        this.code = builder.code;
        this.phrase = builder.phrase;
        this.body = builder.body;
        this.headers = builder.headers;
    }

    /**
     * Returns the response as IData.
     *
     * @return IData with code, phrase and, when set, response and headers.
     */
    public IData getAsData() {
        // A fresh record is created on every call; code and phrase are put unconditionally, while
        // response and headers are added only when they are non-null.
        IData responseData = IDataFactory.create();
        IDataUtil.put(responseData.getCursor(), "code", this.code);
        IDataUtil.put(responseData.getCursor(), "phrase", this.phrase);
        // body is non-null only after Builder.body has run; it is then the per-code record holding
        // the body field and, when declared, the headers.
        if (body != null) {
            IDataUtil.put(responseData.getCursor(), "response", this.body);
        }
        if (headers != null) {
            IDataUtil.put(responseData.getCursor(), "headers", this.headers);
        }
        return responseData;
    }


    public static class Builder {
        private String code;
        private String phrase;
        private Object body;
        private IData response;
        private String untitledPrefix;
        private IData headers;

        /**
         * Reads the status code and message from the response's header record. code must be
         * present before body() is called, because body() calls startsWith on it. untitledPrefix
         * is compared only with schema field names in the XML check.
         */
        public Builder(IData response, String untitledPrefix) {
            this.response = response;
            IDataMap responseMap = new IDataMap(response);
            this.code = (String) responseMap.getNested(new Object[]{"header", "status"});
            this.phrase = (String) responseMap.getNested(new Object[]{"header", "statusMessage"});
            this.untitledPrefix = untitledPrefix;
        }

        public InvokeResponse build() {
            return new InvokeResponse(this);
        }

        /**
         * accept is the preferred media type for choosing the schema and is also the type the body
         * text is parsed as. Resolution order: first a declared code pattern that matches the
         * received status (see getMatchingResponseCode), then the operation's default response
         * with oprCode set to 'default'.
         */
        public Builder body(String accept, Optional<Operation> operation) {
            Objects.requireNonNull(accept, "Parameter accept is required.");
            Optional<CodeResponse> codeResponseObj = operation
                    .map(Operation::getResponses)
                    .map(Responses::getHttpCode)
                    .map(codeMap -> getMatchingResponseCode(codeMap, this.code));
            Optional<Response> codeResponse = Optional.empty();
            String oprCode;
            // oprCode keeps the declared key, for example '4XX' for a received 404, because that
            // key names the record in the service output signature.
            if (codeResponseObj.isPresent()) {
                codeResponse = Optional.ofNullable(codeResponseObj.get().response);
                oprCode = codeResponseObj.get().code;
            } else {
                oprCode = this.code;
            }
            // Also reached when a code matched but its Response is null; the default response then
            // replaces it, and oprCode becomes 'default' even when that default is absent as well.
            if (!codeResponse.isPresent()) {
                codeResponse = Optional.ofNullable(operation.get().getResponses().getDefault());
                oprCode = "default";
            }
            //For non-2xx responses use a media type declared by the matched response
            String actualMediaType = accept;
            // Example: with status 404, accept 'application/json' and a response declaring only
            // 'application/xml', the declared 'application/xml' is chosen; 2xx responses keep
            // accept as given.
            if (!this.code.startsWith("2") && codeResponse.isPresent()) {
                actualMediaType = getActualMediaType(codeResponse.get(), accept);
            }

            /*
            * The schema of the response is taken from the content matching the resolved media type.
            */
            String finalActualMediaType = actualMediaType;
            // getContentByMedia is called with 'Accept' as the header name, and uncheck lets its
            // checked exception escape the Optional chain. When the response declares no content,
            // schema stays empty, and body parsing is later skipped.
            Optional<Schema> schema = codeResponse
                    .map(Response::getContent)
                    .map(ThrowingFunction
                            .uncheck(content -> PipelineTemplate.getContentByMedia(content, finalActualMediaType, "Accept")))
                    .map(Content::getSchema);


            Optional<Map<String, Header>> responseHeaders = codeResponse.map(Response::getHeaders);
            // The schema's field name is the name of the body field inside the code record of the
            // output signature.
            String schemaFieldName = schema.map(Schema::getFieldName).orElse("");

            // The bound service's output record is searched for a field named by oprCode, with
            // 'default' as the fallback. The chosen field is cast to NSRecord, so it must be a
            // record.
            Optional<NSService> service = operation.map(opr->Namespace.getService(opr.getServiceNSName()));
            Optional<NSRecord> outputSignature = service.map(NSService::getSignature).map(NSSignature::getOutput);
            String httpOprCode = oprCode;
            Optional<NSField> responseBodyRecord = outputSignature
                    .map(input -> (input.getFieldByName(httpOprCode) != null) ? input.getFieldByName(httpOprCode) : input.getFieldByName("default"))
                    .map(NSRecord.class::cast)
                    .map(rec -> rec.getFieldByName(schemaFieldName));

            // Same record lookup as above, but its 'headers' child is kept only if it is itself a
            // record; otherwise buildHeaders produces an empty record.
            Optional<NSRecord> headerField = outputSignature
                    .map(input -> (input.getFieldByName(httpOprCode) != null) ? input.getFieldByName(httpOprCode) : input.getFieldByName("default"))
                    .map(NSRecord.class::cast)
                    .map(rec -> rec.getFieldByName("headers"))
                    .filter(NSRecord.class::isInstance)
                    .map(NSRecord.class::cast);



            IDataMap responseMap = new IDataMap(response);
            // The raw body is read from body.bytes of the HTTP response and may be null.
            byte[] responseBodyBytes = (byte[]) responseMap.getNested(new Object[]{"body", "bytes"});
            IData responseCodeRecord = IDataFactory.create();

            // File fields receive the bytes as-is or Base64-decoded; any other body is parsed as
            // text into the schema's structure.
            if(FileUploadUtil.isFileUpload(responseBodyRecord)) {
                handleFileUploadResponse(responseBodyRecord, responseCodeRecord, responseBodyBytes);
            } else {
                // The body text is parsed with the accept media type, and an empty mapping result
                // becomes null here.
                IData responseBody = getIDataFromByteContent(schema, accept, Optional.ofNullable(responseBodyBytes), responseBodyRecord).orElse(null);
                IDataUtil.copy(responseBody, responseCodeRecord);
            }

            IData responseHeadersData = buildHeaders(this.response, responseHeaders, headerField);
            // Headers are attached only when the matched response declares a headers map, although
            // buildHeaders runs either way.
            responseHeaders.ifPresent(headrs -> IDataUtil.put(responseCodeRecord.getCursor(), "headers", responseHeadersData));

            // The per-code record becomes the response value that getAsData emits.
            this.body = responseCodeRecord;
            return this;
        }

        /**
         * Puts the raw or Base64-decoded response bytes into the body field of a file response.
         * @param  responseBodyRecord  body field of the response
         * @param  responseCodeRecord  record the body is put into
         * @param  responseBodyBytes received response body bytes
         */
        private void handleFileUploadResponse(Optional<NSField> responseBodyRecord, IData responseCodeRecord,
                byte[] responseBodyBytes) {
            Optional<OpenAPIProperties> jsonProperties = responseBodyRecord.map(NSField::getJsonSchemaProperties)
                    .filter(OpenAPIProperties.class::isInstance).map(OpenAPIProperties.class::cast);

            // ParameterType decides the kind from the body field's type and format. A BINARY field
            // gets the received bytes unchanged, a BASE64 field gets them Base64-decoded, and any
            // other kind leaves the record empty.
            Optional<ParameterType> fileTypeBinary = jsonProperties
                    .map(prop -> ParameterType.getParameterType(prop.getType(), prop.getFormat()))
                    .filter(
                            type -> (type == ParameterType.BINARY));
            Optional<ParameterType> fileTypeBase64 = jsonProperties
                    .map(prop -> ParameterType.getParameterType(prop.getType(), prop.getFormat()))
                    .filter(
                            type -> (type == ParameterType.BASE64));
            if (fileTypeBinary.isPresent()) {
                responseBodyRecord.ifPresent(
                        bodyField -> IDataUtil.put(responseCodeRecord.getCursor(), bodyField.getName(), responseBodyBytes));
            }
            if (fileTypeBase64.isPresent()) {
                responseBodyRecord
                        .ifPresent(bodyField -> IDataUtil.put(responseCodeRecord.getCursor(), bodyField.getName(),
                                Base64.decode(responseBodyBytes)));
            }

        }

        /**
         * Maps the response body bytes to IData according to the schema and media type.
         * @param schema schema of the response content
         * @param mediaType media type of the response body
         * @param responseBody received response body from backend
         * @param responseBodyField body field to be filled and returned
         */
        private Optional<IData> getIDataFromByteContent(Optional<Schema> schema, String mediaType,
                Optional<byte[]> responseBody, Optional<NSField> responseBodyField) {
            // Returns empty unless a schema, a body field and a non-empty body are all present.
            // The UTF-8 string is built first so it can be debug-logged even when nothing is
            // mapped.
            Optional<IData> responseData = Optional.empty();
            String responseString = null;
            if (responseBody.isPresent()) {
                responseString = new String(responseBody.get(), StandardCharsets.UTF_8);
            }
            JournalLogger.logDebugPlus(5, 42, 166, responseString);

            if (schema.isPresent() && responseBodyField.isPresent() && responseBody.isPresent() && responseBody.get().length > 0) {
                // Runs before parsing, so an untitled XML schema without XML properties fails with
                // its own message rather than with a mapping error.
                isXMLDocumentValid(schema, responseBodyField, mediaType);
                ContentMapper cMapper = ContentMapper.getContentMapper(mediaType, "consumer");
                // The text is first parsed into a generic IData and then reshaped to the schema
                // and body field; if the parse yields nothing, the result stays empty.
                Optional<IData> responseIData = cMapper.mapStringToIData(Optional.of(responseString), false);
                if (responseIData.isPresent()) {
                    try {
                        responseData = Optional.ofNullable(cMapper.mapContentToField(Values.use(responseIData.get()), schema.get(), responseBodyField.get()));
                    } catch (InvalidPayloadException e) {
                        throw new InvalidDataFormatException(
                                BundleUtil.getString(bundle, "166.122",
                                        new Object[]{"Response does not match the schema."}));
                    } catch (ServiceException e) {
                        throw new UncheckedServiceException(e);
                    }
                }
            }
            return responseData;
        }

        /**
         * For untitled, non-composed XML schemas, requires XML properties on the body field.
         * @param schema schema of the response content
         * @param bodyRecord body field of the response
         * @param mediaType media type of the response body
         */
        private void isXMLDocumentValid(Optional<Schema> schema, Optional<NSField> bodyRecord, String mediaType) {
            // Applies only when the schema's field name starts with untitledPrefix, the schema is
            // not a ComposedSchema and the media type is exactly 'application/xml'. A
            // parameterized type such as 'application/xml; charset=utf-8' skips the check.
            Optional<Schema> untitledSchema = schema.filter(schm -> schm.getFieldName().startsWith(untitledPrefix));
            Optional<Schema> composedSchema = untitledSchema.filter(ComposedSchema.class::isInstance);

            if (mediaType.equals("application/xml") && untitledSchema.isPresent() && !composedSchema.isPresent()) {
                // Wrapped XML counts only on a one-dimensional field whose wrapped flag is true; a
                // null flag counts as not wrapped.
                Optional<XMLProperty> wrappedXml = bodyRecord.filter(fld -> (fld.getDimensions() == 1)).map(NSField::getJsonSchemaProperties)
                        .filter(OpenAPIProperties.class::isInstance)
                        .map(OpenAPIProperties.class::cast)
                        .map(OpenAPIProperties::getWrappedXML)
                        .filter(xml -> (xml.isWrapped() != null && xml.isWrapped()));

                Optional<XMLProperty> xml = bodyRecord.map(NSField::getJsonSchemaProperties)
                        .filter(OpenAPIProperties.class::isInstance)
                        .map(OpenAPIProperties.class::cast)
                        .map(OpenAPIProperties::getXml);
                // Throws InvalidInputException with message 166.141 when neither plain XML
                // properties nor wrapped XML are declared on the body field.
                if (!xml.isPresent() && !wrappedXml.isPresent()) {
                    throw new InvalidInputException(
                            BundleUtil.getString(bundle, "166.141",
                                    new Object[]{"response body."}));
                }
            }
        }

        /**
         * URL-encodes the strings contained in the IData, recursively.
         *
         * @param data Data to encode
         */
        private void encodeIData(IData data) {
            // Encodes in place through the cursor, so the caller's IData is changed; null input is
            // ignored.
            if (data == null)
                return;
            IDataCursor cur = data.getCursor();
            while (cur.next()) {
                Object obj = cur.getValue();
                if (obj instanceof String) {
                    cur.setValue(EncodeURL.encode(obj.toString()));
                }
                // A String array is replaced by a new array with each element encoded, and null
                // elements stay null.
                if (obj instanceof String[]) {
                    String[] s = (String[]) obj;
                    String[] encodedStrArr = new String[s.length];
                    int index = 0;
                    for (String str : s) {
                        encodedStrArr[index] = str != null ? EncodeURL.encode(str) : null;
                        index++;
                    }
                    cur.setValue(encodedStrArr);
                }
                // Nested records and record arrays are walked recursively; a null element of an
                // IData[] returns at once from the recursive call.
                if (obj instanceof IData)
                    encodeIData(((IData) obj));
                if (obj instanceof IData[]) {
                    IData[] datas = ((IData[]) obj);
                    for (IData dt : datas) {
                        encodeIData(dt);
                    }
                }
            }
        }

        /**
         * Builds the headers record from header.lines of the HTTP response. It returns an empty
         * record unless the response declares headers and the output signature has a headers
         * record.
         */
        private IData buildHeaders(IData response, Optional<Map<String, Header>> headers, Optional<NSRecord> headerField) {

            Optional<IData> httpHheaders = Optional.ofNullable(IDataUtil.getIData(response.getCursor(), "header"));
            Optional<IData> lines = httpHheaders.map(headr -> IDataUtil.getIData(headr.getCursor(), "lines"));
            IData headerData = IDataFactory.create();
            if (headers.isPresent() && headerField.isPresent()) {

                for (Map.Entry<String, Header> entry : headers.get().entrySet()) {
                    String headerName = entry.getKey();
                    Header header = entry.getValue();
                    // The line is looked up by the declared header name as written; a missing line
                    // leaves value empty, and that empty value is passed on to the deserializer.
                    Optional<Object> value = lines.map(val -> IDataUtil.get(val.getCursor(), headerName));
                    // hField is null when the headers record has no field of that name.
                    NSField hField = headerField.get().getFieldByName(headerName);

                    // A declared schema takes precedence: the value is parsed by the header's
                    // style and explode settings. Content is used only when no schema is declared.
                    if (header.getSchema() != null) {
                        Optional<Object> deserializedObject = StyleDeserializer.createDeserializer(header.getStyle())
                                .deserialize(header.getSchema(), hField, headerName, value, header.getExplode(), true);
                        deserializedObject.ifPresent(obj -> IDataUtil.put(headerData.getCursor(), headerName, obj));
                    } else if (header.getContent() != null) {
                        // Each declared content media type maps the raw string with its own
                        // consumer ContentMapper and puts the result under the same header name.
                        for (Map.Entry<String, Content> contentEntry : header.getContent().entrySet()) {
                            ContentMapper mapper = ContentMapper.getContentMapper(contentEntry.getKey(), "consumer");
                            // The line value is cast to String; a missing value adds no entry.
                            Optional<IData> deserializedData = value.map(String.class::cast)
                                    .map(ThrowingFunction.uncheck(val ->
                                        mapper.mapStringContentToField(val, contentEntry.getValue().getSchema(), hField)));
                            deserializedData.ifPresent(dta -> IDataUtil.put(headerData.getCursor(), headerName, dta));
                        }
                    }
                }
            }
            return headerData;
        }

        /**
         * Finds the declared response whose code pattern (x/X as wildcard) matches the received code.
         * @param  allowedResponseCodes  declared responses by code
         * @param  responseCode received status code
         */
        private CodeResponse getMatchingResponseCode(Map<String, Response> allowedResponseCodes, String responseCode) {

            // Each key becomes a regex in which every x or X is replaced by '(.*)', and
            // String.matches requires a full match. For example, '4XX' becomes '4(.*)(.*)', which
            // matches '404'. The first match in the map's iteration order wins, so when both '404'
            // and '4XX' are declared, that order decides. A null return means no match, which
            // body() sees as an empty Optional.
            for (Map.Entry<String, Response> entry : allowedResponseCodes.entrySet()) {
                String code = entry.getKey();
                String fieldCode = code.replaceAll("[xX]", "(.*)");
                if (responseCode.matches(fieldCode))
                    return new CodeResponse(code, entry.getValue());
            }
            return null;
        }

        /**
         * Pairs the declared code key with its Response, so body() can use the key to find the
         * signature record.
         */
        class CodeResponse {
            String code;
            Response response;

            CodeResponse(String code, Response response) {
                this.code = code;
                this.response = response;
            }
        }

        private String getActualMediaType(Response response, String mediaType) {
            Map<String, Content> contentMap = response.getContent();
            Content content = null;
            String firstContentType = null;
            if (contentMap != null) {
                content = contentMap.get(mediaType);
                if (content == null) {
                    Set<String> medias = contentMap.keySet();
                    for (String media : medias) {
                        // The first key is remembered only during the wildcard scan, and that scan
                        // runs only after the exact lookup has failed.
                        if (firstContentType == null) {
                            firstContentType = media;
                        }
                        String pattern = media.replace("*", "(.*)");
                        if (mediaType.matches(pattern)) {
                            content = contentMap.get(media);
                            break;
                        }
                    }
                }
            }
            if (content == null) {
                return firstContentType;
            } else {
                return mediaType;
            }
        }
    }

}
