/*
 * Builds the outgoing HTTP request for a consumer call of an OpenAPI operation and turns it into
 * the IData shape that getAsData emits. The Builder constructor resolves the operation's
 * parameters, request body and the params/requestBody records of the service input signature, then
 * fills path placeholders in serverURL+path. The fluent methods then add the query string,
 * headers, cookies, body, auth, TLS settings and timeout by mutating the shared url and headers
 * fields. addQueryString has to run before buildAuth and addWorkspaceId, because it always starts
 * with "?" while those two only append after checking for an existing query. build() copies the
 * result into an immutable-by-convention ClientRequest.
 */
package com.talrero.is.rest.openapi.consumer;

import com.talrero.is.multipart.MultipartSourceBuilder;
import com.talrero.is.rest.RequestUtil;
import com.talrero.is.rest.openapi.ContentMapper;
import com.talrero.is.rest.openapi.FileUploadUtil;
import com.talrero.is.rest.openapi.OpenAPIUtils;
import com.talrero.is.rest.openapi.PipelineTemplate;
import com.talrero.is.rest.openapi.ThrowingFunction;
import com.talrero.is.rest.openapi.exception.InvalidInputException;
import com.talrero.is.rest.openapi.exception.UncheckedServiceException;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.openapi.NSConsumerDescriptor;
import com.wm.lang.ns.openapi.OpenAPIProperties;
import com.wm.lang.ns.openapi.models.ComposedSchema;
import com.wm.lang.ns.openapi.models.Content;
import com.wm.lang.ns.openapi.models.Encoding;
import com.wm.lang.ns.openapi.models.Header;
import com.wm.lang.ns.openapi.models.Operation;
import com.wm.lang.ns.openapi.models.Parameter;
import com.wm.lang.ns.openapi.models.ParameterType;
import com.wm.lang.ns.openapi.models.RequestBody;
import com.wm.lang.ns.openapi.models.Schema;
import com.wm.lang.ns.openapi.models.XMLProperty;
import com.wm.lang.ns.rsd.RESTParamSourceType;
import com.wm.net.EncodeURL;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Holds the finished request values copied from a Builder; no setters exist, so every value comes
 * from the builder's state at build() time.
 */
public class ClientRequest {
    private static ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.RESTMsgBundle"); //$NON-NLS-1$
	public static final String INPUT_KEY_SERVER_URL = "serverURL";
	public static final String INPUT_KEY_PATH = "path";
	public static final String INPUT_KEY_METHOD = "httpMethod";
	public static final String INPUT_KEY_PARAMS = "params";
	public static final String INPUT_KEY_REQUEST_BODY = "requestBody";
	public static final String INPUT_KEY_PATHPARAM = "path";
	public static final String INPUT_KEY_QUERYPARAMS = "query";
	public static final String INPUT_KEY_HEADERPARAMS = "header";
	public static final String INPUT_KEY_COOKIEPARAMS = "cookie";
	public static final String INPUT_KEY_CONTENT_TYPE = "contentType";
	public static final String INPUT_KEY_TIMEOUT = "timeout";
	public static final String INPUT_KEY_ACCEPT = "accept";
	public static final String INPUT_KEY_AUTH = "auth";
	public static final String INPUT_KEY_SECURE = "secure";
	public static final String INPUT_KEY_SECURE_TRUSTSTORE = "trustStore";
	public static final String INPUT_KEY_SECURE_KEYSTORE = "keyStoreAlias";
	public static final String INPUT_KEY_SECURE_KEYALIAS = "keyAlias";
	public static final String MULTIPART_INPUT_KEY_HEADERS = "headers";
	public static final String MULTIPART_INPUT_KEY_FILENAME = "fileName";
	
    String url;
    String bodyAsString;
    String httpMethod;
    /**
     * Same map instance the builder filled, not a copy, so builder changes made after build()
     * would still show here.
     */
    Map<String, String> headers;
    Auth auth;
    String trustStore;
    String keyStore;
    String keyAlias;
    String timeout;
    /**
     * At most one of bodyAsString, mimeStream and file is set by a single bodyData call, depending
     * on whether the media type is multipart, a file upload or anything else.
     */
    InputStream mimeStream;
    byte[] file;
    private ClientRequest(Builder builder) {
        this.url = builder.url;
        this.bodyAsString = builder.bodyData;
        this.httpMethod = builder.httpMethod;
        this.headers = builder.headers;
        this.auth=builder.auth;
        this.trustStore = builder.trustStore;
        this.keyStore = builder.keyStore;
        this.keyAlias = builder.keyAlias;
        this.mimeStream = builder.mimeStream;
        this.file=builder.file;
        this.timeout=builder.timeout;
    }
    
    /**
     * Emits only the keys whose fields are non-null, so an absent value is left out rather than
     * sent as null; for example a GET with no body has no "data" entry at all.
     */
    public IData getAsData() {
    	IData requestData=IDataFactory.create();
    	if(this.url!=null) {
    		IDataUtil.put(requestData.getCursor(), "url", this.url);
    	}
    	if(this.httpMethod!=null) {
    		IDataUtil.put(requestData.getCursor(), "method", this.httpMethod);
    	}
    	// The body goes under "data" as "string", "mimeStream" or "bytes"; if several body fields
    	// were set, each later branch puts a new "data" document under the same key.
    	if(this.bodyAsString!=null) {
    		IData body = IDataFactory.create();
    		IDataUtil.put(body.getCursor(), "string", this.bodyAsString);
    		IDataUtil.put(requestData.getCursor(), "data", body);
    	}
    	if(this.headers!=null) {
    		IDataUtil.put(requestData.getCursor(), "headers", getHeadersAsData(this.headers));
    	}
    	if(this.auth!=null) {
    		IDataUtil.put(requestData.getCursor(), "auth", this.auth.getAsData());
    	}
    	if(this.trustStore!=null) {
    		IDataUtil.put(requestData.getCursor(), "trustStore", this.trustStore);
    	}
    	if(this.keyStore!=null) {
    		IDataUtil.put(requestData.getCursor(), "keyStoreAlias", this.keyStore);
    	}
    	if(this.keyAlias!=null) {
    		IDataUtil.put(requestData.getCursor(), "keyAlias", this.keyAlias);
    	}
    	if(this.timeout!=null) {
    		IDataUtil.put(requestData.getCursor(), "timeout", this.timeout);
    	}
    	if(this.mimeStream!=null) {
    		IData body = IDataFactory.create();
    	    IDataUtil.put(body.getCursor(), "mimeStream", this.mimeStream);
    	    IDataUtil.put(requestData.getCursor(), "data", body);
    	}
    	if(this.file!=null) {
    		IData body = IDataFactory.create();
    	    IDataUtil.put(body.getCursor(), "bytes", this.file);
    		IDataUtil.put(requestData.getCursor(), "data", body);
    	}
    	return requestData;
    }
    
    /**
     * Copies each header entry into a flat IData keyed by header name; a null map yields an empty
     * document.
     */
    private IData getHeadersAsData(Map<String, String> headers) {
      	IData headerData=IDataFactory.create();
        if(headers!=null) {
            for(Map.Entry<String, String> entry:headers.entrySet()) {
            	IDataUtil.put(headerData.getCursor(), entry.getKey(), entry.getValue());
            }
        }
        return headerData;
    }
    
    /**
     * Gathers request parts step by step; the Optional fields describe the operation and the
     * signature records that drive serialization, and an empty Optional means no operation
     * metadata, in which case parameter and body handling add nothing.
     */
    public static class Builder {
        String url;
        String bodyData;
        String httpMethod;
        Map<String, String> headers;
        Auth auth;

        String trustStore;
        String keyStore;
        String keyAlias;
        String timeout;

        InputStream mimeStream;
        byte[] file;
        Optional<List<Parameter>> parameters;
        Optional<NSRecord> paramRecord;
        Optional<RequestBody> requestBody;
        Optional<NSRecord> bodyRecord;
        String untitledPrefix;
        /**
         * Set only by addQueryString when it appends a non-empty query; addWorkspaceId reads it to
         * pick "?" or "&".
         */
        boolean queryParamPresent = false;

        /**
         * Creates the header map on first use; a later call with the same name replaces the
         * earlier value, so the last writer wins.
         */
        private void addHeader(String key, String value) {
            if(headers==null) {
                headers=new HashMap<>();
            }
            headers.put(key, value);
        }
        
        /**
         * Merges a whole map into the headers, overwriting entries with equal names; used for the
         * headers that Auth computes.
         */
        private void addHeaders(Map<String, String> headers) {
            if(this.headers==null) {
            	this.headers=new HashMap<>();
            }
            this.headers.putAll(headers);
        }

        /**
         * serverURL, path and httpMethod must be non-null, otherwise a NullPointerException
         * carrying the localized message is thrown. Everything derived from the operation stays
         * empty when the operation is empty, and the params/requestBody fields are cast to
         * NSRecord, so they must be record fields in the service signature.
         */
        public Builder(Optional<Operation> operation, String serverURL, String path, String httpMethod, Optional<IData> params, String untitledPrefix) {
            Objects.requireNonNull(serverURL, BundleUtil.getString(bundle, "166.105", new Object[] { INPUT_KEY_SERVER_URL }));
            Objects.requireNonNull(path, BundleUtil.getString(bundle, "166.105", new Object[] { INPUT_KEY_PATH }));
            Objects.requireNonNull(httpMethod, BundleUtil.getString(bundle, "166.105", new Object[] { INPUT_KEY_METHOD }));

            this.parameters = operation.map(Operation::getParameters);
            this.requestBody = operation.map(Operation::getRequestBody);
            // Looks the service up by the namespace name stored on the operation; its input
            // signature supplies the records used to map content-typed parameters and the body.
            Optional<NSService> service = operation.map(opr -> Namespace.getService(opr.getServiceNSName()));
            Optional<NSRecord> inputSignature = service.map(NSService::getSignature).map(NSSignature::getInput);
            this.paramRecord = inputSignature.map(input -> input.getFieldByName(ClientRequest.INPUT_KEY_PARAMS)).map(NSRecord.class::cast);
            this.bodyRecord = inputSignature.map(input -> input.getFieldByName(ClientRequest.INPUT_KEY_REQUEST_BODY)).map(NSRecord.class::cast);
            this.url = removeTrailingSlash(serverURL + path);
            this.httpMethod = httpMethod;
            this.untitledPrefix = untitledPrefix;
            // Path placeholders are filled right away, so the later query and auth steps always
            // see a url without "{name}" tokens for the declared path parameters.
            buildURL(params);
        }

        public ClientRequest build() {
            return new ClientRequest(this);
        }

        /**
         * Replaces each "{name}" token for PATH parameters with the serialized value taken from
         * params/path. A plain parameter with no value aborts with InvalidInputException, while a
         * content-typed parameter falls back to an empty string.
         */
        private Builder buildURL(Optional<IData> params) {
            Optional<IData> pathData = params.map(parms -> IDataUtil.getIData(parms.getCursor(), ClientRequest.INPUT_KEY_PATHPARAM));
            if (parameters.isPresent()) {
                for (final Parameter parameter : parameters.get()) {
                    if (parameter.getSourceType() == RESTParamSourceType.PATH) {
                        if (parameter.getContent() == null) {
                            final String pathParam = StyleSerializer.createSerializer(parameter)
                                    .serialize(pathData.map(pathDta -> IDataUtil.get(pathDta.getCursor(), parameter.getName())), Optional.of(parameter), true)
                                    .orElseThrow(() -> new InvalidInputException(BundleUtil.getString(bundle, "166.105", new Object[] { parameter.getName() })));
                            // String.replace swaps every occurrence, so a name used twice in the
                            // template gets the same value in both places.
                            url = url.replace("{" + parameter.getName() + "}", pathParam);
                        } else {
                            final String documentasString = getParameterContentAsString(pathData, paramRecord, RESTParamSourceType.PATH, parameter).orElse("");
                            // Content-typed path values are mapped to text by their media type
                            // (for example JSON) and then URL-encoded so that characters such as
                            // "/" or "{" cannot break the path.
                            url = url.replace("{" + parameter.getName() + "}", EncodeURL.encode(documentasString));
                        }
                    }
                }
            }
            return this;
        }

        /**
         * Serializes QUERY parameters from params/query and appends them as "?a=1&b=2". Plain
         * parameters are assumed to come back from the style serializer already as name=value
         * pairs, while content-typed ones get "name=" prefixed here with the value URL-encoded.
         * Missing values are skipped silently.
         */
        public Builder addQueryString(Optional<IData> params) {
            Optional<IData> queryData = params.map(parms -> IDataUtil.getIData(parms.getCursor(), ClientRequest.INPUT_KEY_QUERYPARAMS));
            final StringBuilder sb = new StringBuilder(url);

            List<String> queryParams = new ArrayList<>();
            parameters.ifPresent(opParameters -> {
                for (final Parameter parameter : opParameters) {
                    if (parameter.getSourceType() == RESTParamSourceType.QUERY) {
                        if (parameter.getContent() == null) {
                            StyleSerializer.createSerializer(parameter)
                            .serialize(queryData.map(queryDta -> IDataUtil.get(queryDta.getCursor(), parameter.getName())), Optional.of(parameter), true)
                            .ifPresent(queryParams::add);
                        } else {
                            getParameterContentAsString(queryData, paramRecord, RESTParamSourceType.QUERY, parameter)
                            .ifPresent(content -> queryParams.add(parameter.getName() + "=" + EncodeURL.encode(content)));
                        }
                    }
                }
            });
            // Nothing is appended and the flag stays false when no query parameter produced a
            // value, so a url with no parameters gets no dangling "?".
            if (!queryParams.isEmpty()) {
                sb.append("?").append(String.join("&", queryParams));
                queryParamPresent = true;
            }
            url = sb.toString();
            return this;
        }

        /**
         * Adds one header per HEADER parameter from params/header; the serializer is called with
         * false where path, query and cookie pass true, and content-typed values are URL-encoded
         * before being set.
         */
        public Builder headerParams(Optional<IData> params) {
            Optional<IData> headerData = params.map(parms -> IDataUtil.getIData(parms.getCursor(), ClientRequest.INPUT_KEY_HEADERPARAMS));
            parameters.ifPresent(opParameters -> {
                for (final Parameter parameter : opParameters) {
                    if (parameter.getSourceType() == RESTParamSourceType.HEADER) {
                        if (parameter.getContent() == null) {
                            StyleSerializer.createSerializer(parameter)
                            .serialize(headerData.map(headerDta -> IDataUtil.get(headerDta.getCursor(), parameter.getName())), Optional.of(parameter), false)
                            .ifPresent(headerParam -> addHeader(parameter.getName(), headerParam));
                        } else {
                            getParameterContentAsString(headerData, paramRecord, RESTParamSourceType.HEADER, parameter)
                            .ifPresent(content -> addHeader(parameter.getName(), EncodeURL.encode(content)));
                        }
                    }
                }
            });
            return this;
        }

        /**
         * Collects COOKIE parameters from params/cookie into a single Cookie header joined with
         * ";" without spaces, e.g. "a=1;b=2".
         */
        public Builder cookieParams(Optional<IData> params) {
            Optional<IData> cookieData = params.map(parms -> IDataUtil.getIData(parms.getCursor(), ClientRequest.INPUT_KEY_COOKIEPARAMS));
            List<String> cookies = new ArrayList<>();
            parameters.ifPresent(opParameters -> {
                for (final Parameter parameter : opParameters) {
                    if (parameter.getSourceType() == RESTParamSourceType.COOKIE) {
                        if (parameter.getContent() == null) {
                            StyleSerializer.createSerializer(parameter)
                            .serialize(cookieData.map(cookieDta -> IDataUtil.get(cookieDta.getCursor(), parameter.getName())), Optional.of(parameter), true)
                            .ifPresent(cookies::add);
                        } else {
                            getParameterContentAsString(cookieData, paramRecord, RESTParamSourceType.COOKIE, parameter)
                            .ifPresent(content -> cookies.add(parameter.getName() + "=" + EncodeURL.encode(content)));
                        }
                    }
                }
            });
            if (!cookies.isEmpty()) {
                // Replaces any Cookie header set earlier, because addHeader overwrites by name.
                addHeader("Cookie", String.join(";", cookies));
            }
            return this;
        }


        /**
         * Picks the request-body content matching the consumes media type and builds one of three
         * body forms. Multipart becomes a MIME stream with no Content-Type header added here. A
         * file-upload field becomes raw bytes, and anything else becomes a mapped string; those
         * two set Content-Type to consumes. An empty consumes leaves the body untouched.
         */
        public Builder bodyData(String consumes, Optional<IData> bodyInput) {
            if (!Strings.isEmpty(consumes)) {
                // getContentByMedia may throw a checked exception; uncheck wraps it so it can run
                // inside Optional.map.
                Optional<Content> content = requestBody.map(ThrowingFunction.uncheck(body -> PipelineTemplate.getContentByMedia(body.getContent(), consumes, "Content-Type")));
                Optional<Schema> schema = content.map(Content::getSchema);
                if (RequestUtil.isMultipartRequest(consumes)) {
                    mimeStream = getMultipartContent(content, consumes, bodyInput, bodyRecord);
                } else if (FileUploadUtil.isFileUpload(schema.flatMap(schm -> bodyRecord.map(body -> body.getFieldByName(schm.getFieldName()))))) {
                	addHeader("Content-Type", consumes);
                    Optional<NSField> fileField = bodyRecord.flatMap(bodyRec -> schema.map(schm -> bodyRec.getFieldByName(schm.getFieldName())));
                    FileUploadUtil.getFileContent(fileField, bodyInput)
                    	.ifPresent(fileContent -> this.file = fileContent);
                } else {
                	addHeader("Content-Type", consumes);
                    // Stays null when the schema, body record or input is missing, so getAsData
                    // then writes no "data" entry.
                    this.bodyData = getContentAsString(schema, consumes, bodyInput, bodyRecord).orElse(null);
                }
            }
            return this;
        }

        public Builder trustStore(String trustStore) {
			this.trustStore=trustStore;
            return this;
        }

        public Builder keyStore(String keyStore) {
			this.keyStore=keyStore;
            return this;
        }

        public Builder keyAlias(String keyAlias) {
			this.keyAlias=keyAlias;
            return this;
        }

        public Builder timeout(String timeout) {
			this.timeout=timeout;
            return this;
        }

        /**
         * Maps a content-typed parameter to text. The sub-record of params is chosen by the source
         * type's value, and the media type is the first key of the parameter's content map. With a
         * content map holding only "application/json", for example, that schema and media type
         * drive the mapping.
         */
        private Optional<String> getParameterContentAsString(Optional<IData> inputData, Optional<NSRecord> paramsRecord, RESTParamSourceType source, Parameter parameter) {
            final Optional<NSRecord> fldRecord = paramsRecord.map(field -> field.getFieldByName(source.getValue())).map(NSRecord.class::cast);
            final String mediaType = (String) Optional.ofNullable(parameter.getContent()).map(Map::keySet)
                    .map(Set::toArray).map(arr -> arr[0]).map(String.class::cast).orElse("");
            final Optional<Schema> schema = Optional.ofNullable(parameter.getContent()).map(content -> content.get(mediaType))
                    .map(Content::getSchema);

            return getContentAsString(schema, mediaType, inputData, fldRecord);
        }

        /**
         * Header counterpart of getParameterContentAsString; it uses the header record as given
         * instead of looking up a sub-record by source type.
         */
        private Optional<String> getHeaderContentAsString(Optional<IData> inputData, Optional<NSRecord> headerRecord, Header header) {
            final String mediaType = (String) Optional.ofNullable(header.getContent()).map(Map::keySet)
                    .map(Set::toArray).map(arr -> arr[0]).map(String.class::cast).orElse("");
            final Optional<Schema> schema = Optional.ofNullable(header.getContent()).map(content -> content.get(mediaType))
                    .map(Content::getSchema);

            return getContentAsString(schema, mediaType, inputData, headerRecord);
        }

        /**
         * Returns empty unless schema, record and input are all present. It checks the XML rules
         * first, then serializes a deep clone of the input with the mapper registered for the
         * media type. Mapping or I/O failures are logged and rethrown unchecked, so they stop the
         * whole build.
         */
        private Optional<String> getContentAsString(Optional<Schema> schema, String consumes, Optional<IData> bodyInput, Optional<NSRecord> requestBodyField) {
            String bodyAsString = null;
            if (schema.isPresent() && requestBodyField.isPresent() && bodyInput.isPresent()) {
                isXMLDocumentValid(schema, requestBodyField, consumes);
                ContentMapper cMapper = ContentMapper.getContentMapper(consumes, "consumer");
                try {
                	Values clodeData = Values.use(IDataUtil.deepClone(bodyInput.get()));
                    bodyAsString = cMapper.mapFieldToStringContent(schema.get(), requestBodyField.get(), clodeData);
                    JournalLogger.logDebugPlus(5, 138, 166, bodyAsString);
                } catch (ServiceException |IOException e) {
                	Server.logError(e);
                    throw new UncheckedServiceException(e);
                }
            }
            return Optional.ofNullable(bodyAsString);
        }

        /**
         * Builds a multipart body from the input field named by the schema's field name. Each
         * child record of that field is one part, and the part's properties come from the schema
         * or, when it has none, from its referenced schema. contentType, headers and fileName
         * inside each part's data override the defaults and add MIME headers.
         */
        private InputStream getMultipartContent(Optional<Content> content, String consumes, Optional<IData> bodyInput, Optional<NSRecord> requestBodyField) {
            final Optional<Schema> schema = content.map(Content::getSchema);
            final Optional<Map<String, Encoding>> encodings = content.map(Content::getEncoding);
            final String multiPartFieldName = schema.map(Schema::getFieldName).orElse("");
            Optional<Map<String, Schema>> schemaMap = schema.map(Schema::getProperties);
            if (!schemaMap.isPresent()) {
                schemaMap = OpenAPIUtils.getRefNodePropSchema(schema);
            }
            final Optional<NSRecord> multipartRecord = requestBodyField.map(field -> field.getFieldByName(multiPartFieldName)).map(NSRecord.class::cast);
            final Optional<NSField[]> parts = multipartRecord.map(NSRecord::getFields);
            final Optional<IData> multipartData = bodyInput.map(input -> IDataUtil.getIData(input.getCursor(), multiPartFieldName));
            final MultipartSourceBuilder builder = MultipartSourceBuilder.create().setContentType(consumes);

            if (parts.isPresent() && multipartData.isPresent()) {
                // Each field of the multipart record is cast to NSRecord, so every part must be a
                // document in the signature.
                for (final NSField field : parts.get()) {
                    final NSRecord part = (NSRecord) field;
                    final IData partData = IDataUtil.getIData(multipartData.get().getCursor(), part.getName());
                    // Walks the part's fields until the first one that has a schema property; only
                    // that field is emitted and the break skips the rest, so metadata fields like
                    // contentType and fileName are never sent as parts unless they appear in the
                    // schema.
                    for (final NSField partElement : part.getFields()) {
                        final Optional<Schema> partSchema = schemaMap.map(map -> map.get(partElement.getName()));
                        if (!partSchema.isPresent()) {
                            continue;
                        }
                        final Optional<String> contentType = Optional.ofNullable(IDataUtil.getString(partData.getCursor(), ClientRequest.INPUT_KEY_CONTENT_TYPE));
						final IData partHeaders = IDataUtil.getIData(partData.getCursor(), ClientRequest.MULTIPART_INPUT_KEY_HEADERS);
                        String fileName = IDataUtil.getString(partData.getCursor(), ClientRequest.MULTIPART_INPUT_KEY_FILENAME);
                        final Optional<Encoding> encoding = encodings.map(encs -> encs.get(partElement.getName()));

                        //validate the contentType, if provided for the part
                        validateContentTypeForPart(encoding, contentType, partElement.getName());
                        // BINARY and BYTE properties are sent as raw bytes read from the input
                        // under the element's name, with "application/octet-stream" when no
                        // content type was given.
                        final Optional<Schema> binaryPartSchema = partSchema.filter(schma -> schma.getType() == ParameterType.BINARY || schma.getType() == ParameterType.BYTE);
                        Map<String, String> mimeHeaders = getHeaders(Optional.ofNullable(partHeaders), encoding, Optional.ofNullable(part.getFieldByName(ClientRequest.MULTIPART_INPUT_KEY_HEADERS)).map(NSRecord.class::cast));
                        if (binaryPartSchema.isPresent())  {
                            builder.addBinaryPart(partElement.getName(), (byte[]) IDataUtil.get(partData.getCursor(), partElement.getName()), contentType.orElse("application/octet-stream"), fileName, mimeHeaders);
                        } else {
                            buildPartContent(partSchema, contentType, Optional.ofNullable(partData), Optional.ofNullable(part), builder, mimeHeaders);
                        }
                        break;
                    }
                }
            }
            return builder.build();
        }

        private void validateContentTypeForPart(Optional<Encoding> encoding, Optional<String> contentTypeInput, String partElement) {
            final Optional<String> contentTypePattern = encoding.map(Encoding::getContentType)
                    .map(contType -> contType.split(";")[0])
                    .map(contType -> contType.replace("*", "(.*)"));
            if (contentTypePattern.isPresent() && contentTypeInput.isPresent()) {
                if (!contentTypeInput.get().matches(contentTypePattern.get())) {
                    throw new InvalidInputException(BundleUtil.getString(bundle, "166.139",
                            contentTypeInput.get(), partElement));
                }
            }
        }

        /**
         * Document and document-reference properties are mapped to text with the content mapper,
         * defaulting to JSON. Any other property is sent through String.valueOf, defaulting to
         * text/plain. A part whose value maps to nothing is left out.
         */
        private void buildPartContent(Optional<Schema> schema, Optional<String> contentType, Optional<IData> partData, Optional<NSField> field, MultipartSourceBuilder builder, Map<String, String> mimeHeaders) {
            final Optional<Schema> documentSchema = schema.filter(schm -> schm.getType() == ParameterType.DOCUMENT || schm.getType() == ParameterType.DOCUMENT_REF);
            if (documentSchema.isPresent()) {
                final String contntType = contentType.orElse("application/json");
                final Optional<String> data = getContentAsString(schema, contntType, partData, field.map(NSRecord.class::cast));
                data.ifPresent(cont -> builder.addStringPart(documentSchema.get().getFieldName(), cont, contntType, mimeHeaders));
            } else {
                // IDataUtil.get returns null for a missing key, which Optional.map turns into
                // empty, so an absent scalar value adds no part instead of the text "null".
                final Optional<String> data = partData.map(part -> IDataUtil.get(part.getCursor(), schema.get().getFieldName())).map(String::valueOf);
                final String contntType = contentType.orElse("text/plain");
                data.ifPresent(cont -> builder.addStringPart(schema.get().getFieldName(), cont, contntType, mimeHeaders));
            }
        }

        /**
         * Serializes the headers declared in the part's encoding from the part's headers document;
         * headers without content use the header's style, content-typed ones are mapped and
         * URL-encoded, and only values that resolve are returned.
         */
        private Map<String, String> getHeaders(Optional<IData> headersData, Optional<Encoding> encoding, Optional<NSRecord> headerRecord) {
            final Map<String, String> mimeHeaders = new HashMap<>();
            final Optional<Map<String, Header>> headerMap = encoding.map(Encoding::getHeaders);

            if (headerMap.isPresent()) {
                for (Map.Entry<String, Header> entry : headerMap.get().entrySet()) {
                    final Header header = entry.getValue();
                    final Optional<String> serializedHeader;
                    if (header.getContent() == null) {
                        final Optional<Object> headerValue = headersData.map(hData -> IDataUtil.get(hData.getCursor(), entry.getKey()));
                        serializedHeader = StyleSerializer.createSerializer(header.getStyle()).serialize(headerValue, Optional.of(header), entry.getKey(), false);
                    } else {
                        serializedHeader = getHeaderContentAsString(headersData, headerRecord, header).map(EncodeURL::encode);
                    }
                    serializedHeader.ifPresent(sHeader -> mimeHeaders.put(entry.getKey(), sHeader));
                }
            }
            return mimeHeaders;
        }

        /**
         * For application/xml bodies whose schema field name starts with the untitled prefix and
         * is not composed, requires the matching signature field to carry XML properties. For an
         * array field (one dimension), a wrapped XML setting is also accepted. If neither is
         * found, InvalidInputException is thrown before any mapping runs.
         */
        private void isXMLDocumentValid(Optional<Schema> schema, Optional<NSRecord> bodyRecord, String mediaType) {
            final Optional<Schema> untitledSchema = schema.filter(schm -> schm.getFieldName().startsWith(untitledPrefix));
            final Optional<Schema> composedSchema = untitledSchema.filter(ComposedSchema.class::isInstance);
            if (mediaType.equals("application/xml") && untitledSchema.isPresent() && !composedSchema.isPresent()) {
                final Optional<NSField> field = bodyRecord.map(body -> body.getFieldByName(untitledSchema.get().getFieldName()));
                final Optional<XMLProperty> wrappedXml = field.filter(fld -> fld.getDimensions() == 1)
                        .map(NSField::getJsonSchemaProperties)
                        .filter(OpenAPIProperties.class::isInstance)
                        .map(OpenAPIProperties.class::cast)
                        .map(OpenAPIProperties::getWrappedXML)
                        .filter(xml -> xml.isWrapped() != null && xml.isWrapped());

                final Optional<XMLProperty> xml = field.map(NSField::getJsonSchemaProperties)
                        .filter(OpenAPIProperties.class::isInstance)
                        .map(OpenAPIProperties.class::cast)
                        .map(OpenAPIProperties::getXml);

                if (!xml.isPresent() && !wrappedXml.isPresent()) {
                    throw new InvalidInputException(BundleUtil.getString(bundle, "166.141", new Object[] { "request payload." }));
                }
            }
        }
        
        /**
         * Builds Auth from the auth input and the consumer descriptor, merges its headers into the
         * request headers, overwriting same-named ones, and appends any API-key query string.
         */
        public Builder buildAuth(Optional<IData> auth, NSConsumerDescriptor rad) {
        	this.auth=new Auth.AuthBuilder().buildAuth(auth, rad).build();
            this.addHeaders(this.auth.headers);
            if (!Strings.isEmpty(this.auth.apiKeyQueryString)) {
                StringBuilder sb = new StringBuilder(url);
                sb = sb.indexOf("?") > 0 ? sb.append("&") : sb.append("?");
                sb.append(this.auth.apiKeyQueryString);
                url = sb.toString();
            }
            return this;
        }

        /**
         * A null media type leaves any existing Accept header unchanged.
         */
        public Builder addProduces(String mediatype) {
            if(mediatype!=null) {
                addHeader("Accept", mediatype);
            }
            return this;
        }

        private String removeTrailingSlash(String url) {
            if (url != null && url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }
            return url;
        }
        
        /**
         * Replaces the body record taken from the service signature; call it before bodyData,
         * which reads bodyRecord.
         */
        public void setBodyRecord(Optional<NSRecord> bodyRecord) {
			this.bodyRecord=bodyRecord;
		}

		/**
		 * Appends "workspaceId=<id>" unless the id is empty or "_ROOT". The separator comes from
		 * queryParamPresent, not from the url text, so a url with a query produced by
		 * addQueryString gets "&" and one without gets "?". The id is appended without
		 * URL-encoding.
		 */
		public void addWorkspaceId(String workspaceId) {
			String workspaceQueryParam = null;
			if (!Strings.isEmpty(workspaceId) && !"_ROOT".equals(workspaceId)) {
				workspaceQueryParam = "workspaceId=" + workspaceId;
			}
			this.url += (workspaceQueryParam == null) ? "" : (!this.queryParamPresent) ? "?" + workspaceQueryParam : "&" + workspaceQueryParam;
		}
    }
}
