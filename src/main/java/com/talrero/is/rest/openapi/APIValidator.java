/*
 * Checks a parsed OpenAPI 3.0 model against rules that parsing alone does not enforce, and rejects
 * the first violation by throwing InvalidDocumentException with a message looked up in the REST
 * resource bundle. validate is the main entry point. It runs the checks in a fixed order over
 * paths, parameters, tags, security schemes, servers and info contact data, and every check reads
 * the model held in openAPIModel. Most checks walk each path item and its per-method operations,
 * collecting offending names into a set or list that becomes the message argument.
 * validateResponseCode and validateOperationExist can be called separately from validate.
 */
package com.talrero.is.rest.openapi;

import com.talrero.is.rest.openapi.exception.InvalidDocumentException;
import com.talrero.is.rest.swagger.SwaggerBuilderException;
import com.talrero.is.rest.swagger.SwaggerValidator;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.lang.ns.openapi.TemplateTree;
import com.wm.lang.ns.rsd.RESTParamSourceType;
import com.wm.net.HTTPMethod;

import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.info.Contact;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.info.License;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.security.SecurityScheme;
import io.swagger.v3.oas.models.servers.Server;
import io.swagger.v3.oas.models.servers.ServerVariables;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class APIValidator extends  SwaggerValidator {

	/**
	 * Shared message bundle; every rejection below looks up a numbered key here and fills its
	 * placeholders with the offending names or values.
	 */
	private static ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.RESTMsgBundle");
	/**
	 * Accepts three-character status codes: three digits, two digits plus X, or one digit plus XX.
	 * For example "404", "40X" and "4XX" match, but "4xx" does not because the X is uppercase
	 * only.
	 */
	private static final String RESPONSE_CODE_PATTERN = "\\d\\d\\d|\\d\\dX|\\dXX";
	private static final String VALID_EMAIL_PATTERN = "^([a-zA-Z0-9_\\-\\.]+)@([a-zA-Z0-9_\\-\\.]+)\\.([a-zA-Z]{2,5})$";
	private static final String VALID_URL_PATTERN = "^((((https?|ftps?|gopher|telnet|nntp)://)|(mailto:|news:))(%[0-9A-Fa-f]{2}|[-()_.!~*';/?:@&=+$,A-Za-z0-9])+)([).!';/?:,][[:blank:|:blank:]])?$";

	private OpenAPI openAPIModel;
	private List<String> parsingErrors;

	public APIValidator(OpenAPI openAPIModel) {
		this(openAPIModel, null);
	}

	public APIValidator(OpenAPI openAPIModel, List<String> parsingErrors) {
		this(openAPIModel, parsingErrors, null);
	}

	/**
	 * The content string and a null second argument go to the superclass constructor. The model
	 * and any parser errors are kept here for validate.
	 */
	public APIValidator(OpenAPI openAPIModel, List<String> parsingErrors, String content) {
		super(content, null);
		this.openAPIModel = openAPIModel;
		this.parsingErrors = parsingErrors;
	}

	/**
	 * Fails fast: the first failing check throws, so later checks assume the earlier ones passed,
	 * for example that paths exist and path parameters are consistent.
	 */
	@Override
	public void validate() {
		// A missing model or any recorded parser error stops validation before any model rule is
		// checked.
		if(openAPIModel == null || (parsingErrors != null && !parsingErrors.isEmpty())) {
			throw new InvalidDocumentException(parsingErrors.toString());
		} else if(!openAPIModel.getOpenapi().startsWith("3.0")) {
			throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.142", new Object[]{openAPIModel.getOpenapi()}));
		} else {
			
			validatePathsForAmbiguity();
			
			validatePathParameters();

			validateQueryParameters();

			List<String> duplicateTags = validateDuplicateTagsInOperation();
			if(!duplicateTags.isEmpty()) {
				throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.102", duplicateTags));
			}
			
			// Schemes declared under components are checked one by one; validateSecurityScheme
			// throws on the first bad one.
			Components components = openAPIModel.getComponents();
			if(components != null && components.getSecuritySchemes() != null) {
				Collection<SecurityScheme> schemeValues = components.getSecuritySchemes().values();
				schemeValues.forEach(this::validateSecurityScheme);
			}

			// Global security requirements may only name schemes declared in components. The names
			// that are not declared become the message argument.
			Set<String> invalidGlobalSchemes = validateGlobalSchemes();
			if(!invalidGlobalSchemes.isEmpty()) {
				throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.114", invalidGlobalSchemes));
			}

			// The same declared-name rule, applied to every operation's own security requirements.
			Set<String> invalidSchemesInOperation = validateOperationSecuritySchemes();
			if(!invalidSchemesInOperation.isEmpty()) {
				throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.116", invalidSchemesInOperation));
			}

			Set<String> duplicateGlobalSchemes = validateDuplicateGlobalSchemes();
			if(!duplicateGlobalSchemes.isEmpty()) {
				throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.115", duplicateGlobalSchemes));
			}

			Set<String> duplicateInvalidSchemes = validateDuplicateSchemesInOperation();
			if(!duplicateInvalidSchemes.isEmpty()) {
				throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.117", duplicateInvalidSchemes));
			}
			

			// An IOException from the superclass duplicate-path check is reported as its own
			// message rather than propagated.
			try {
				if(!validateSwaggerContainsNoDuplicatePaths()) {
					throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.34"));
				}
			} catch (IOException e) {
				throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.104"));
			}

			validateServer();
			
			validateServerVariables();

			validateEmail();

			validateURL();
		}
	}
	
	/**
	 * Gathers undeclared scheme names from all eight HTTP methods of every path into one set, so
	 * each bad name appears once however often it is used.
	 */
	private Set<String> validateOperationSecuritySchemes() {
		Set<String> invalidSchemes = new HashSet<>();
		Paths paths = openAPIModel.getPaths();
		for(Map.Entry<String, PathItem> path : paths.entrySet()) {
			PathItem item = path.getValue();
			validateOperationSchemes(item.getGet(), invalidSchemes);
			validateOperationSchemes(item.getPost(), invalidSchemes);
			validateOperationSchemes(item.getPut(), invalidSchemes);
			validateOperationSchemes(item.getDelete(), invalidSchemes);
			validateOperationSchemes(item.getPatch(), invalidSchemes);
			validateOperationSchemes(item.getHead(), invalidSchemes);
			validateOperationSchemes(item.getTrace(), invalidSchemes);
			validateOperationSchemes(item.getOptions(), invalidSchemes);
		}
		return invalidSchemes;
	}

	/**
	 * Rejects an HTTP scheme whose scheme value is "basic" (in any letter case) when it also sets
	 * a bearerFormat. Any other type or scheme value passes.
	 */
	public void validateSecurityScheme(SecurityScheme scheme) {
		if(scheme.getType().equals(SecurityScheme.Type.HTTP) && scheme.getScheme().equalsIgnoreCase("basic")) {
			if(scheme.getBearerFormat() != null) {
				throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.113"));
			}
		}
	}

	private Set<String> validateDuplicateGlobalSchemes() {
		Set<String> invalidSchemes = new HashSet<>();
		getDuplicateInvalidSchemes(openAPIModel.getSecurity(), invalidSchemes);
		return invalidSchemes;
	}

	/**
	 * Does nothing when there are no requirements or when components or their securitySchemes are
	 * absent, because the Optional is then empty.
	 */
	private void getDuplicateInvalidSchemes(List<SecurityRequirement> security, Set<String> invalidSchemes) {
		if(security != null && !security.isEmpty()) {
			Optional<Map<String, SecurityScheme>> schemes = Optional.ofNullable(openAPIModel.getComponents())
					.map(Components::getSecuritySchemes);
			schemes.ifPresent(schms -> getSchemes(security, schms, invalidSchemes));
		}
	}

	/**
	 * Looks each requirement name up in the component schemes, and only names that resolve to an
	 * HTTP or OAUTH2 scheme reach the duplicate test. The set is built new for each requirement
	 * entry.
	 */
	private void getSchemes(List<SecurityRequirement> security, Map<String, SecurityScheme> schemes,
			Set<String> invalidSchemes) {
		for (SecurityRequirement requirement : security) {
			for (Map.Entry<String, List<String>> requirementEntry : requirement.entrySet()) {
				Set<String> securitySet = new HashSet<>();
				SecurityScheme scheme = schemes.get(requirementEntry.getKey());
				if (scheme != null && (scheme.getType() == SecurityScheme.Type.HTTP
						|| scheme.getType() == SecurityScheme.Type.OAUTH2)) {
					String key = requirementEntry.getKey();
					if (!securitySet.add(key)) {
						invalidSchemes.add(key);
					}
				}
			}
		}
	}

	

	private Set<String> validateGlobalSchemes() {
		Set<String> invalidSchemes = new HashSet<>();
		getInvalidSchemes(openAPIModel.getSecurity(), invalidSchemes);
		return invalidSchemes;
	}

	/**
	 * A list is used rather than a set, so a tag repeated in several operations, or several times
	 * in one, is reported once for each extra occurrence.
	 */
	private List<String> validateDuplicateTagsInOperation() {
		List<String> invalidTags = new ArrayList<>();
		Paths paths = openAPIModel.getPaths();
		for(Map.Entry<String, PathItem> path : paths.entrySet()) {
			PathItem item = path.getValue();
			validateDuplicateTags(item.getGet(), invalidTags);
			validateDuplicateTags(item.getPost(), invalidTags);
			validateDuplicateTags(item.getPut(), invalidTags);
			validateDuplicateTags(item.getDelete(), invalidTags);
			validateDuplicateTags(item.getPatch(), invalidTags);
			validateDuplicateTags(item.getHead(), invalidTags);
			validateDuplicateTags(item.getTrace(), invalidTags);
			validateDuplicateTags(item.getOptions(), invalidTags);

		}
		return invalidTags;
	}

	private Set<String> validateDuplicateSchemesInOperation() {
		Set<String> invalidSchemes = new HashSet<>();
		Paths paths = openAPIModel.getPaths();
		for(Map.Entry<String, PathItem> path : paths.entrySet()) {
			PathItem item = path.getValue();
			validateDuplicateSchemes(item.getGet(), invalidSchemes);
			validateDuplicateSchemes(item.getPost(), invalidSchemes);
			validateDuplicateSchemes(item.getPut(), invalidSchemes);
			validateDuplicateSchemes(item.getDelete(), invalidSchemes);
			validateDuplicateSchemes(item.getPatch(), invalidSchemes);
			validateDuplicateSchemes(item.getHead(), invalidSchemes);
			validateDuplicateSchemes(item.getTrace(), invalidSchemes);
			validateDuplicateSchemes(item.getOptions(), invalidSchemes);
		}
		return invalidSchemes;
	}

	private void validateDuplicateTags(Operation operation, List<String> invalidTags) {
		if(operation != null) {
			List<String> tags = operation.getTags();
			if(tags != null && !tags.isEmpty()) {
				Set<String> tagsSet = new HashSet<>(tags);
				if(tags.size() != tagsSet.size()) {
					// drop one occurrence of each tag; what remains are the repeated ones
					List<String> duplicates = new ArrayList<>(tags);
					for(String tag : tagsSet) {
						// List.remove(Object) drops only the first match. Example: tags [a, b, a,
						// a] give set {a, b}; removing one a and one b leaves [a, a], which is
						// added to the result.
						duplicates.remove(tag);
					}
					invalidTags.addAll(duplicates);
				}
			}
		}
	}

	private void validateDuplicateSchemes(Operation operation, Set<String> invalidSchemes) {
		if(operation != null) {
			getDuplicateInvalidSchemes(operation.getSecurity(), invalidSchemes);
		}
	}
	
	private void validateOperationSchemes(Operation operation, Set<String> invalidSchemes) {
		if(operation != null) {
			getInvalidSchemes(operation.getSecurity(), invalidSchemes);
		}
	}


	/**
	 * Same Optional guard as getDuplicateInvalidSchemes: when no component schemes exist, no
	 * requirement name is flagged.
	 */
	private void getInvalidSchemes(List<SecurityRequirement> security, Set<String> invalidSchemes) {
		if(security != null && !security.isEmpty()) {
			Optional<Map<String, SecurityScheme>> schemes = Optional.ofNullable(openAPIModel.getComponents())
					.map(Components::getSecuritySchemes);
			schemes.ifPresent(schms -> getInvalid(security, schms, invalidSchemes));
		}
	}


	/**
	 * A requirement name counts as invalid exactly when the component scheme map has no entry
	 * under that key; the requested scopes are not inspected.
	 */
	private void getInvalid(List<SecurityRequirement> security, Map<String, SecurityScheme> schemes,
			Set<String> invalidSchemes) {
		for (SecurityRequirement requirement : security) {
			for (Map.Entry<String, List<String>> requirementEntry : requirement.entrySet()) {
				SecurityScheme scheme = schemes.get(requirementEntry.getKey());
				if(scheme == null) {
					invalidSchemes.add(requirementEntry.getKey());
				} 
			}
		}
	}

	/**
	 * Path-level parameters are checked first, then each operation's parameters; the first invalid
	 * list throws.
	 */
	private void validateQueryParameters() {
		Paths paths = openAPIModel.getPaths();

		for(Map.Entry<String, PathItem> path : paths.entrySet()) {
			// Optional.of is used here, so a null path item value would throw at this point rather
			// than being skipped.
			Optional<PathItem> item = Optional.of(path.getValue());
			item.ifPresent(pathItem-> validateSchemaForDeepObjectStyle(pathItem.getParameters()));
			item.map(PathItem :: getGet).ifPresent(operation -> validateSchemaForDeepObjectStyle(operation.getParameters()));
			item.map(PathItem :: getPatch).ifPresent(operation -> validateSchemaForDeepObjectStyle(operation.getParameters()));
			item.map(PathItem :: getPut).ifPresent(operation -> validateSchemaForDeepObjectStyle(operation.getParameters()));
			item.map(PathItem :: getPost).ifPresent(operation -> validateSchemaForDeepObjectStyle(operation.getParameters()));
			item.map(PathItem :: getDelete).ifPresent(operation -> validateSchemaForDeepObjectStyle(operation.getParameters()));
			item.map(PathItem :: getHead).ifPresent(operation -> validateSchemaForDeepObjectStyle(operation.getParameters()));
			item.map(PathItem :: getTrace).ifPresent(operation -> validateSchemaForDeepObjectStyle(operation.getParameters()));
		}
	}


	// deepObject style parameters must have an object schema
	private void validateSchemaForDeepObjectStyle(List<Parameter> parameters) {
		if(parameters != null && !parameters.isEmpty()) {
			// Only parameters with an explicit style equal to deepObject are tested. They fail
			// when the schema is missing or its type is not "object" in any letter case, and their
			// names become the message argument.
			List<String> invalidParams = parameters.stream().filter(param-> param.getStyle() != null)
					.filter(param-> param.getStyle().equals(Parameter.StyleEnum.DEEPOBJECT))
					.filter(param-> param.getSchema() == null || 
					!param.getSchema().getType().equalsIgnoreCase("object"))
					.map(Parameter :: getName)
					.collect(Collectors.toList());
			if(invalidParams != null && !invalidParams.isEmpty()) {
				throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.133", invalidParams));
			}
		}		
	}

	// two operations with the same method on equivalent path templates are ambiguous
	private void validatePathsForAmbiguity() {
		Paths paths = openAPIModel.getPaths();
		Set<String> pathTemplates = paths.keySet();
		Set<String> pathUrls = new HashSet<>();
		for(String template : pathTemplates) {
			// Templates are compared after TemplateTree regularizes them. The key is the method
			// name followed by the regularized template, for example "GET" plus the regularized
			// form of the path, so the same method on two templates that regularize equally is
			// rejected.
			String regTemplate = TemplateTree.getRegularizedTemplate(template);
			Set<PathItem.HttpMethod> methodSet = paths.get(template).readOperationsMap().keySet();
			for(PathItem.HttpMethod httpMethod : methodSet) {				
				String uniqueOpr = httpMethod.name() + regTemplate;
								
				// A false result from add means the key was already present; the error names the
				// template met second.
				if(!pathUrls.add(uniqueOpr)) {
					throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.131", new Object[] {template}));
				}
			}
		}
	}

	/**
	 * Path keys may not carry a query string. For any other key, the variables in its template are
	 * compared with the path parameters declared at path level and in each operation.
	 */
	private void validatePathParameters() {
		Paths paths = openAPIModel.getPaths();

		for(Map.Entry<String, PathItem> path : paths.entrySet()) {
			if(path.getKey().contains("?")) {
				throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.128", new Object[] {path.getKey()}));
				
			} else {
				List<String> pathParams = extractDynamicParameters(path.getKey());
				// Each parameter list is checked on its own against the same template variable
				// list.
				Optional<PathItem> item = Optional.of(path.getValue());
				item.ifPresent(pathItem-> validatePathParameters(pathItem.getParameters(), pathParams));
				item.map(PathItem :: getGet).ifPresent(operation -> validatePathParameters(operation.getParameters(), pathParams));
				item.map(PathItem :: getPatch).ifPresent(operation -> validatePathParameters(operation.getParameters(), pathParams));
				item.map(PathItem :: getPut).ifPresent(operation -> validatePathParameters(operation.getParameters(), pathParams));
				item.map(PathItem :: getPost).ifPresent(operation -> validatePathParameters(operation.getParameters(), pathParams));
				item.map(PathItem :: getDelete).ifPresent(operation -> validatePathParameters(operation.getParameters(), pathParams));
				item.map(PathItem :: getHead).ifPresent(operation -> validatePathParameters(operation.getParameters(), pathParams));
				item.map(PathItem :: getTrace).ifPresent(operation -> validatePathParameters(operation.getParameters(), pathParams));
			}
		}
	}

	/**
	 * The non-greedy group takes each brace pair separately. For example
	 * "/users/{id}/orders/{orderId}" gives [id, orderId] in template order.
	 */
	private List<String> extractDynamicParameters(String path) {
		Pattern pattern = Pattern.compile("\\{(.*?)\\}");
		Matcher mactcher = pattern.matcher(path);
		List<String> params = new LinkedList<>();
		while(mactcher.find()) {
			params.add(mactcher.group(1));
		}
		return params;
	}

	/**
	 * Runs three checks in order on one non-null, non-empty list: a path parameter explicitly
	 * marked not required, a declared path parameter missing from the template, and a template
	 * variable with no declared path parameter. A null or empty list is skipped entirely.
	 */
	private void validatePathParameters(List<Parameter> params, List<String> pathParams) {
		if(params != null && !params.isEmpty()) {

			List<String> invalidparams = params.parallelStream()
					.filter(param-> RESTParamSourceType.PATH.getValue().equals(param.getIn()) &&
					param.getRequired() != null && param.getRequired() == false)
					.map(Parameter :: getName)
					.collect(Collectors.toList());
			if(!invalidparams.isEmpty()) {
				throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.103", invalidparams));
			}

			List<String> invalidDefparams = params.parallelStream()
					.filter(param-> RESTParamSourceType.PATH.getValue().equals(param.getIn()) &&
					!pathParams.contains(param.getName()))
					.map(Parameter :: getName)
					.collect(Collectors.toList());
			if(!invalidDefparams.isEmpty()) {
				throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.127", invalidDefparams));
			}

			// Names of all path-located parameters in this list, used for the reverse check that
			// every template variable is declared.
			List<String> definedParams = params.parallelStream()
					.filter(param-> RESTParamSourceType.PATH.getValue().equals(param.getIn()))
					.map(Parameter :: getName)
					.collect(Collectors.toList());
			if(!definedParams.containsAll(pathParams)) {
				// Trims the variable list in place to the undeclared names so the message lists
				// only those. The list is not used again once the exception is thrown.
				pathParams.removeAll(definedParams);
				throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.130", pathParams));
			}
		}
	}


	/**
	 * First pass rejects any server whose URL is null, empty, or the literal text "null". Only
	 * when none do is the second pass run, which rejects URLs containing a query mark and reports
	 * those URLs.
	 */
	private void validateServer() {
		List<Server> servers = openAPIModel.getServers();
		if(servers != null) {
			List<Server> invalidServer = servers.parallelStream().filter(server -> server.getUrl() == null || 
					server.getUrl().equals("null") || 
					server.getUrl().isEmpty()).collect(Collectors.toList());
			if(invalidServer != null && !invalidServer.isEmpty()){
				throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.112"));			
			} else {
				List<String> queryCheckList = servers.parallelStream().filter(server -> server.getUrl() != null)
						.map(server-> server.getUrl()).filter(url -> url.contains("?"))
						.collect(Collectors.toList());

				if(queryCheckList != null && !queryCheckList.isEmpty()) {
					throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.118", queryCheckList.toArray()));			
				}
			}
		}
	}

	// a server variable's default must be one of its enum values
	private void validateServerVariables() {
		Optional<List<Server>> servers = Optional.ofNullable(openAPIModel.getServers());
		if(servers.isPresent()) {
			for(Server server : servers.get()) {
					Optional<ServerVariables> variableMap = Optional.ofNullable(server.getVariables());
					// Variables without an enum are skipped. For example an enum of [v1, v2] with
					// default v3 fails, and so does a null default when an enum is present.
					if(variableMap.map(v -> v.values().stream()
							.anyMatch(sv -> sv.getEnum() != null && !sv.getEnum().contains(sv.getDefault())))
					.orElse(false)) {
						throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.136")); 
					}
			}
		}
	}

	/**
	 * Only a contact email that is present is checked; a missing info or contact block, or a
	 * missing email, passes.
	 */
	private void validateEmail() {
		Optional<Info> info = Optional.ofNullable(openAPIModel.getInfo());
		Pattern pattern = Pattern.compile(VALID_EMAIL_PATTERN);
		Optional<String> email = info.map(Info::getContact).map(Contact::getEmail);
		if(email.isPresent()) {			
			Matcher matcher = pattern.matcher(email.get());
			if(!matcher.matches()) {
				throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.119",new Object[] {email.get()}));
			}
		}
	}

	private void validateURL() {
		Optional<Info> info = Optional.ofNullable(openAPIModel.getInfo());
		Pattern.compile(VALID_URL_PATTERN);
		// The contact and license URLs are checked in that order, and each is optional.
		Optional<String> contactUrl = info.map(Info::getContact).map(Contact::getUrl);
		Optional<String> licenseUrl = info.map(Info::getLicense).map(License::getUrl);
		if(contactUrl.isPresent()) {
			try {
				new URL(contactUrl.get());
			} catch (MalformedURLException e) {
				throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.120", new Object[] {contactUrl.get()}));
			}
		}
		if(licenseUrl.isPresent()) {
			try {
				new URL(licenseUrl.get());
			} catch (MalformedURLException e) {
				// Both URL failures use the same message key, differing only in the URL passed in.
				throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.120",new Object[] {licenseUrl.get()}));
			}
		}
	}

	/**
	 * Static, so callers can check a single response key without a model. The literal "default" in
	 * any letter case is also accepted.
	 */
	public static void validateResponseCode(String responseCode) {
		Pattern pattern = Pattern.compile(RESPONSE_CODE_PATTERN);
		Matcher matcher = pattern.matcher(responseCode);
		if(!matcher.matches() && !"default".equalsIgnoreCase(responseCode)) {
			throw new InvalidDocumentException(BundleUtil.getString(BundleUtil.getBundle("com.wm.resources.RESTMsgBundle"), "166.111", new Object[] {responseCode}));
		}
	}

	/**
	 * Confirms that every selected path and method exists in the model, and throws
	 * SwaggerBuilderException for the first one that is missing. A null selection passes.
	 */
	@Override
	public void validateOperationExist(Map<String, Collection<HTTPMethod>> selectedOpr)
			throws SwaggerBuilderException {
		
		if (selectedOpr != null) {
			for (Map.Entry<String, Collection<HTTPMethod>> oprEntry : selectedOpr.entrySet()) {
				
				// The selection key is trimmed before the lookup, so surrounding spaces in the
				// selection do not cause a miss.
				PathItem pathItem = openAPIModel.getPaths().get(oprEntry.getKey().trim());
				
				if (pathItem == null) {
					throw new SwaggerBuilderException("Select Operation Path: " + oprEntry.getKey() + " does not exist");
				} else {
					for(HTTPMethod httpMethod : oprEntry.getValue()) {
						// The method name must equal a PathItem.HttpMethod constant name exactly.
						// Enum valueOf throws IllegalArgumentException for any other name instead
						// of the SwaggerBuilderException below.
						Operation op = pathItem.readOperationsMap().get(PathItem.HttpMethod.valueOf(httpMethod.getName()));
						if(op == null) {
							throw new SwaggerBuilderException("Select Operation : "+oprEntry.getKey()+" does not exist");
						}
					}
				}
			}
		}
		
	}
}
