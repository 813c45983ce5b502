/*
 * Builds REST consumers from OpenAPI 3 documents and runs their generated services when they are
 * called. generateConsumer parses and validates the document, then chains the doctype, connector
 * and descriptor builders over one shared OpenAPIData. invokeConsumer is the runtime side: it
 * finds which generated service called it and parses the descriptor's document again with
 * resolution. It then rebuilds just that service's operation in the runtime's model through
 * operation, content and schema. The request is built from the pipeline and sent through the HTTP
 * client service, and the answer is merged back. UNTITLED is the key that both sides use for
 * bodies whose schema has no name.
 */
package wm.server;

import com.talrero.is.metadata.SwaggerConsumerDescriptor;
import com.talrero.is.rest.openapi.APIValidator;
import com.talrero.is.rest.openapi.OpenAPIConnectorBuilder;
import com.talrero.is.rest.openapi.OpenAPIConsumerDoctypeBuilder;
import com.talrero.is.rest.openapi.OpenAPIConsumerRADBuilder;
import com.talrero.is.rest.openapi.OpenAPIData;
import com.talrero.is.rest.openapi.OpenAPIDescriptorGenerator;
import com.talrero.is.rest.openapi.consumer.ClientRequest;
import com.talrero.is.rest.openapi.consumer.InputValidator;
import com.talrero.is.rest.openapi.consumer.InvokeResponse;
import com.talrero.is.rest.swagger.SwaggerBuilderException;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTConsumerDescriptor;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.RESTDescriptor;
import com.wm.lang.ns.openapi.NSConsumerDescriptor;
import com.wm.lang.ns.openapi.models.APIKeyDefinition;
import com.wm.lang.ns.openapi.models.Components;
import com.wm.lang.ns.openapi.models.Content;
import com.wm.lang.ns.openapi.models.Operation;
import com.wm.lang.ns.openapi.models.Parameter;
import com.wm.lang.ns.openapi.models.ParameterType;
import com.wm.lang.ns.openapi.models.RequestBody;
import com.wm.lang.ns.openapi.models.Response;
import com.wm.lang.ns.openapi.models.Responses;
import com.wm.lang.ns.openapi.models.Schema;
import com.wm.lang.ns.rsd.AbstractSecuritySchemeDefinition;
import com.wm.lang.ns.rsd.RESTParamSourceType;

import io.swagger.parser.OpenAPIParser;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.security.SecurityScheme;
import io.swagger.v3.parser.OpenAPIV3Parser;
import io.swagger.v3.parser.core.models.ParseOptions;
import io.swagger.v3.parser.core.models.SwaggerParseResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The wm.server.openapi services: generate a consumer from an OpenAPI 3 document, and run the
 * services of consumers.
 */
public class openapi {

	/** The field name of generated consumers' bodies whose schema has no name. */
	private static final String UNTITLED = "_untitled";

	private openapi() {
	}

	/**
	 * Generates a REST API consumer from "openapiContent" in package "packageName": the document
	 * types of its schemas, a consumer service for each operation and the consumer descriptor
	 * "folderName":"radName" that keeps the document ("openapiUrl", "sourceUri").
	 */
	public static void generateConsumer(IData pipeline) throws ServiceException {
		IDataMap p = new IDataMap(pipeline);
		String content = p.getAsNonEmptyString("openapiContent");
		Package pkg = PackageManager.getPackage(p.getAsString("packageName"));
		// Both inputs are checked together, so the error does not say which one is missing.
		if (content == null || pkg == null) {
			throw new ServiceException("An OpenAPI document and an existing package are required");
		}
		// Problems found while parsing are not thrown here; they are collected in the result's
		// messages, which the validator receives.
		SwaggerParseResult result = new OpenAPIV3Parser().readContents(content);
		OpenAPI openAPI = result.getOpenAPI();
		try {
			// The validator gets the raw content as well as the parsed model and the parser's
			// messages.
			new APIValidator(openAPI, result.getMessages(), content).validate();
			Namespace ns = Namespace.current();
			// One data object carries the model, content, package, folder and names to every
			// builder below.
			OpenAPIData data = (OpenAPIData) new OpenAPIData.OpenAPIDataBuilder(ns)
					.setOpenAPI(openAPI)
					.setUntitledKey(UNTITLED)
					.setOpenAPIContent(content)
					.setPackage(pkg)
					.setFolder(p.getAsNonEmptyString("folderName"))
					.setRADName(p.getAsNonEmptyString("radName"))
					.setSwaggerUrl(p.getAsString("openapiUrl"))
					.setSourceUri(p.getAsString("sourceUri"))
					.build();
			// The descriptor builder wraps the connector builder, which wraps the doctype builder;
			// only the outermost build is called here.
			new OpenAPIConsumerRADBuilder(data, new OpenAPIConnectorBuilder(data, new OpenAPIConsumerDoctypeBuilder(data)))
					.build();
		} catch (SwaggerBuilderException | RuntimeException e) {
			// Runtime failures of the builders are wrapped as well, so callers always get a
			// ServiceException.
			throw new ServiceException(e);
		}
	}

	/**
	 * The one step of each generated consumer service: calls the operation that the calling service
	 * stands for in its consumer descriptor (the service's parent descriptor), as the descriptor's
	 * document describes it. The input ("serverURL", by default the document's first server;
	 * "params", "requestBody", "contentType", "accept", "auth", "timeout", "trustStore",
	 * "keyStoreAlias", "keyAlias") is checked against the service's signature and sent with
	 * pub.client:http; the answer ("code", "phrase", "response"
	 * in the form of the signature's record of its code, "headers") joins the pipeline.
	 */
	public static void invokeConsumer(IData pipeline) throws ServiceException {
		// The caller, not this service, decides the operation; when no consumer service is
		// calling, the check below refuses the call.
		NSService svc = Service.getCallingService();
		String radName = svc instanceof FlowSvcImpl ? ((FlowSvcImpl) svc).getParentRAD() : null;
		NSNode rad = radName == null ? null : Namespace.current().getNode(radName);
		String key = null;
		// Searches the descriptor's generated-service map for the entry whose service is the
		// caller; that entry's key names the path and method.
		if (rad instanceof RESTDescriptor && ((RESTDescriptor) rad).getGeneratedServices() != null) {
			for (Map.Entry<String, NSName> e : ((RESTDescriptor) rad).getGeneratedServices().entrySet()) {
				// Every entry is visited, so if several point to the caller, the last one's key is
				// kept.
				key = svc.getNSName().equals(e.getValue()) ? e.getKey() : key;
			}
		}
		// Any other kind of descriptor, or a caller that is not among its services, is refused.
		if (!(rad instanceof NSConsumerDescriptor || rad instanceof NSRESTConsumerDescriptor) || key == null) {
			throw new ServiceException((svc == null ? "The caller" : svc.getNSName())
					+ " is not a service of a consumer descriptor");
		}
		String source;
		try {
			// a Swagger 2.0 document is read as the OpenAPI 3 document it converts to
			source = rad instanceof NSConsumerDescriptor
					? new OpenAPIDescriptorGenerator((NSConsumerDescriptor) rad).getRESTDescriptor()
					: new SwaggerConsumerDescriptor(rad.getNSName(), null).getDescriptorString();
		} catch (Exception e) {
			throw new ServiceException(e);
		}
		// resolved as the generator read it: path item parameters and $refs join the operations
		ParseOptions resolve = new ParseOptions();
		resolve.setResolve(true);
		// Only the model is kept from the parse result; its messages are not consulted.
		OpenAPI api = new OpenAPIParser().readContents(source, null, resolve).getOpenAPI();
		// Splitting at the last "_" keeps underscores inside the path: "/pet_store/items_POST"
		// gives the path "/pet_store/items" and the method "POST".
		String path = key.substring(0, key.lastIndexOf('_'));
		String method = key.substring(path.length() + 1);
		// The method text must be the exact name of a PathItem.HttpMethod constant, as it is
		// stored in the key.
		Operation op = operation(api.getPaths().get(path).readOperationsMap().get(PathItem.HttpMethod.valueOf(method)), svc);
		IDataMap p = new IDataMap(pipeline);
		// A serverURL input always wins; the document's first server is only a default, and
		// without servers the input stays unset.
		if (p.get(ClientRequest.INPUT_KEY_SERVER_URL) == null && api.getServers() != null && !api.getServers().isEmpty()) {
			// the operation's path, which starts with "/", follows the server's URL
			p.put(ClientRequest.INPUT_KEY_SERVER_URL, api.getServers().get(0).getUrl().replaceAll("/$", ""));
		}
		// accept is read once so that the same value later decides how the answer's body is built.
		String accept = p.getAsString(ClientRequest.INPUT_KEY_ACCEPT);
		// A single optional params document supplies query, header and cookie parameters; each
		// builder step takes those of its own place.
		Optional<IData> params = Optional.ofNullable(p.getAsIData(ClientRequest.INPUT_KEY_PARAMS));
		try {
			// The pipeline is checked against the calling service's signature before any request
			// is built.
			InputValidator.validate(pipeline, svc);
			IData request = new ClientRequest.Builder(Optional.of(op), p.getAsString(ClientRequest.INPUT_KEY_SERVER_URL), path,
					method, params, UNTITLED).addQueryString(params).headerParams(params).cookieParams(params)
					.bodyData(p.getAsString(ClientRequest.INPUT_KEY_CONTENT_TYPE),
							Optional.ofNullable(p.getAsIData(ClientRequest.INPUT_KEY_REQUEST_BODY)))
					.addProduces(accept).buildAuth(Optional.ofNullable(p.getAsIData(ClientRequest.INPUT_KEY_AUTH)), schemes(api))
					.trustStore(p.getAsString(ClientRequest.INPUT_KEY_SECURE_TRUSTSTORE))
					.keyStore(p.getAsString(ClientRequest.INPUT_KEY_SECURE_KEYSTORE)).keyAlias(p.getAsString(ClientRequest.INPUT_KEY_SECURE_KEYALIAS))
					.timeout(p.getAsString(ClientRequest.INPUT_KEY_TIMEOUT)).build().getAsData();
			// The HTTP client's answer is wrapped for conversion into the output pairs, with
			// UNTITLED as the key for bodies whose schema has no name.
			InvokeResponse.Builder answer = new InvokeResponse.Builder(Service.doInvoke("pub.client", "http", request), UNTITLED);
			// Without accept, the answer is merged as built; with it, body(accept, op) first
			// shapes the body from the operation's responses.
			IDataUtil.merge(accept == null ? answer.build().getAsData() : answer.body(accept, Optional.of(op)).build().getAsData(),
					pipeline);
		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	/**
	 * The consumer runtime's form of a document's operation for its service: parameters (with the
	 * style and explode of their place when the document gives none), request body and responses,
	 * each body schema named after the field the service's signature gives it.
	 */
	private static Operation operation(io.swagger.v3.oas.models.Operation doc, NSService svc) {
		Operation op = new Operation();
		// The service name ties the operation to the caller's signature.
		op.setServiceNSName(svc.getNSName());
		// The parameter list is always set, even for an operation without parameters.
		op.setParameters(new ArrayList<>());
		if (doc.getParameters() != null) {
			for (io.swagger.v3.oas.models.parameters.Parameter d : doc.getParameters()) {
				Parameter param = new Parameter();
				param.setName(d.getName());
				param.setSourceType(RESTParamSourceType.getSourceType(d.getIn()));
				// Without a style in the document, query and cookie parameters get form and path
				// and header parameters get simple, as OpenAPI defines.
				param.setStyle(d.getStyle() != null ? d.getStyle().toString()
						: "query".equals(d.getIn()) || "cookie".equals(d.getIn()) ? "form" : "simple");
				// explode defaults to true only for form style: a bare query parameter gets form
				// with explode true, and a bare path parameter gets simple with explode false.
				param.setExplode(d.getExplode() != null ? d.getExplode() : "form".equals(param.getStyle()));
				// A missing required flag counts as false.
				param.setRequired(Boolean.TRUE.equals(d.getRequired()));
				param.setSchema(schema(d.getSchema(), d.getName()));
				op.getParameters().add(param);
			}
		}
		if (doc.getRequestBody() != null) {
			op.setRequestBody(new RequestBody());
			// Schema names come from the requestBody field of the input signature; when that is
			// not a record, the schemas get no field name.
			op.getRequestBody().setContent(content(doc.getRequestBody().getContent(),
					svc.getSignature().getInput().getFieldByName(ClientRequest.INPUT_KEY_REQUEST_BODY)));
		}
		op.setResponses(new Responses());
		// The code map is always present, so a document without responses gives an empty map.
		op.getResponses().setHttpCode(new LinkedHashMap<>());
		if (doc.getResponses() != null) {
			for (Map.Entry<String, ApiResponse> d : doc.getResponses().entrySet()) {
				Response response = new Response();
				// Each response code's schemas are named from the output field whose name is that
				// code, for example "200".
				response.setContent(content(d.getValue().getContent(), svc.getSignature().getOutput().getFieldByName(d.getKey())));
				// "default" goes to the default slot; every other key, such as "404", is kept by
				// its text in document order.
				if ("default".equals(d.getKey())) {
					op.getResponses().setDefault(response);
				} else {
					op.getResponses().getHttpCode().put(d.getKey(), response);
				}
			}
		}
		return op;
	}

	/**
	 * A descriptor of the document's API key schemes (a Swagger 2.0 document's security definitions
	 * converted with it), which the runtime's authentication reads.
	 */
	private static NSConsumerDescriptor schemes(OpenAPI api) {
		Map<String, AbstractSecuritySchemeDefinition> schemes = new LinkedHashMap<>();
		if (api.getComponents() != null && api.getComponents().getSecuritySchemes() != null) {
			for (Map.Entry<String, SecurityScheme> s : api.getComponents().getSecuritySchemes().entrySet()) {
				// Only API key schemes are carried over; schemes of any other type are left out.
				if (s.getValue().getType() == SecurityScheme.Type.APIKEY) {
					APIKeyDefinition key = new APIKeyDefinition();
					key.setKeyName(s.getValue().getName());
					// The location is stored as the text form of the scheme's "in" value.
					key.setIn(String.valueOf(s.getValue().getIn()));
					schemes.put(s.getKey(), key);
				}
			}
		}
		Components components = new Components();
		components.setSecuritySchemes(schemes);
		// The descriptor serves only to carry these schemes into buildAuth.
		NSConsumerDescriptor rad = new NSConsumerDescriptor(Namespace.current());
		rad.setComponents(components);
		return rad;
	}

	/**
	 * The media types of a body, their schemas named after the record's first field other than
	 * headers; none for an empty content (a Swagger 2.0 response with no schema).
	 */
	private static Map<String, Content> content(io.swagger.v3.oas.models.media.Content doc, NSField record) {
		if (doc == null || doc.isEmpty()) {
			return null;
		}
		String name = null;
		// A field that is not a record has no fields, so the name stays null.
		for (NSField f : record instanceof NSRecord ? ((NSRecord) record).getFields() : new NSField[0]) {
			// Keeps the first field not named headers: for the fields headers and Pet, the name is
			// Pet.
			name = name == null && !"headers".equals(f.getName()) ? f.getName() : name;
		}
		Map<String, Content> content = new LinkedHashMap<>();
		for (Map.Entry<String, MediaType> d : doc.entrySet()) {
			// Every media type of the body gets the same field name.
			content.put(d.getKey(), new Content());
			content.get(d.getKey()).setSchema(schema(d.getValue().getSchema(), name));
		}
		return content;
	}

	private static Schema schema(io.swagger.v3.oas.models.media.Schema<?> doc, String fieldName) {
		Schema schema = new Schema();
		schema.setFieldName(fieldName);
		// An array with items becomes dimension 1 with the item's type, so an array of strings is
		// a one-dimensional string; only one level is unwrapped.
		if (doc != null && "array".equals(doc.getType()) && doc.getItems() != null) {
			schema.setDimension(1);
			doc = doc.getItems();
		}
		// No schema gives UNKNOWN, and a $ref gives DOCUMENT_REF before type or format are looked
		// at; otherwise the type and format decide together.
		schema.setType(doc == null ? ParameterType.UNKNOWN : doc.get$ref() != null ? ParameterType.DOCUMENT_REF
				: ParameterType.getParameterType(doc.getType(), doc.getFormat()));
		return schema;
	}
}
