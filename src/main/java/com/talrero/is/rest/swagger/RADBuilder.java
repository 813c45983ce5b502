/*
 * Turns a parsed Swagger model held in the shared SwaggerData into a REST API descriptor node and
 * saves it to the server namespace next to the doctypes, services and resources already recorded
 * there. generateRAD fills the descriptor with app and general info, security schemes, tags,
 * definitions and paths. Definitions, operation parameters and responses become RESTParam trees,
 * either linked to a generated doctype or inlined from the schema. Refresh records runtime
 * aliases, copies the existing descriptor to a backup folder, deletes it and builds it again. The
 * rollback methods remove a new descriptor or restore the backup.
 */
package com.talrero.is.rest.swagger;

import com.talrero.is.rest.RestData;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.RESTHandlerV2;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRESTDescriptor;
import com.wm.lang.ns.NSRESTV2Descriptor;
import com.wm.lang.ns.RESTDescriptor;
import com.wm.lang.ns.rsd.AbstractSecuritySchemeDefinition;
import com.wm.lang.ns.rsd.CollectionFormat;
import com.wm.lang.ns.rsd.CustomizedString;
import com.wm.lang.ns.rsd.RESTApplicationInfo;
import com.wm.lang.ns.rsd.RESTDefinition;
import com.wm.lang.ns.rsd.RESTGeneralInfo;
import com.wm.lang.ns.rsd.RESTOperation;
import com.wm.lang.ns.rsd.RESTOperationType;
import com.wm.lang.ns.rsd.RESTParam;
import com.wm.lang.ns.rsd.RESTParamSourceType;
import com.wm.lang.ns.rsd.RESTParamType;
import com.wm.lang.ns.rsd.RESTResource;
import com.wm.lang.ns.rsd.RESTResponse;
import com.wm.lang.ns.rsd.RestExternalDoc;
import com.wm.lang.ns.rsd.RestPath;
import com.wm.lang.ns.rsd.RestTag;
import com.wm.lang.ns.rsd.Scopes;
import com.wm.lang.ns.rsd.SwaggerXMLProperty;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import io.swagger.models.ArrayModel;
import io.swagger.models.Contact;
import io.swagger.models.ExternalDocs;
import io.swagger.models.HttpMethod;
import io.swagger.models.License;
import io.swagger.models.Model;
import io.swagger.models.ModelImpl;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.RefModel;
import io.swagger.models.Response;
import io.swagger.models.Scheme;
import io.swagger.models.SecurityRequirement;
import io.swagger.models.Swagger;
import io.swagger.models.Tag;
import io.swagger.models.Xml;
import io.swagger.models.auth.BasicAuthDefinition;
import io.swagger.models.auth.OAuth2Definition;
import io.swagger.models.auth.SecuritySchemeDefinition;
import io.swagger.models.parameters.AbstractSerializableParameter;
import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.parameters.RefParameter;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.ObjectProperty;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.RefProperty;
import io.swagger.models.properties.StringProperty;
import io.swagger.models.properties.UntypedProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

/**
 * Descriptor-building stage of the builder chain; buildSelf, rollbackSelf, refreshSelf,
 * rollbackRefreshSelf and deleteBackup are the hooks the superclass calls, and every method reads
 * the Swagger model through restData cast to SwaggerData.
 */
public class RADBuilder extends SwaggerGenericBuilder {

	/**
	 * Swagger type string for arrays; createRestParam, createParamForArray and getResponseParam
	 * compare it to decide when to step into item schemas.
	 */
	private static final String ARRAY = "array";

	/**
	 * Name given to inline object response params built from an object schema, or from the object
	 * items of an array schema, since such schemas have no definition name of their own.
	 */
	public static final String RESPONSE_FIELD_NAME = "_responseField";
	private static ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.RESTMsgBundle");
	/**
	 * Keyed "path_METHOD", for example "/pets_GET", the same form getRsdRestResourcesTree uses as
	 * opIdentifier; it is filled only by populateExistingRuntimeAlias during refresh, so a fresh
	 * build finds it empty.
	 */
	private Map<String, String> runtimeAliasMap = new HashMap<String,String>();

	public RADBuilder(RestData restData, GenericBuilder nestedBuilder) {
		super(restData, nestedBuilder);
	}

	@Override
	protected void buildSelf() throws SwaggerBuilderException {
		// Building the descriptor is this stage's whole contribution to the chain.
		generateRAD();
	}

	protected void generateRAD() throws SwaggerBuilderException {
		// The IData carries the node name, package, type and subtype that
		// NSRESTV2Descriptor.create uses to build an empty v2 descriptor.
		IData data = IDataFactory.create();
		IDataCursor cursor = data.getCursor();
		cursor.insertAfter("node_nsName", NSName.create(this.restData.getFolder(), this.restData.getRADName()));
		cursor.insertAfter("node_pkg", this.restData.getPkg().getName());
		cursor.insertAfter("node_type", NSRESTDescriptor.TYPE);
		cursor.insertAfter("node_subtype", "restv2Descriptor");
		cursor.insertAfter("matchRequestResponsePayloadWithRad", true);
		cursor.destroy();
		NSRESTV2Descriptor restDescriptor = NSRESTV2Descriptor.create(this.restData.getNamespace(), data);
		restDescriptor.setRadSource("swagger");
		restDescriptor.setRADVersion(this.restData.getRadVersion());
		// convertToDefinedType is copied only when the Swagger data sets it, so the descriptor
		// default is kept otherwise.
		if(((SwaggerData) this.restData).getConvertToDefinedType()!=null) {
			restDescriptor.setConvertToDefinedType(((SwaggerData) this.restData).getConvertToDefinedType());
		}

		// The lists of generated doctypes, services and resources come from earlier stages through
		// restData, so those stages must have run first.
		restDescriptor.setGeneratedDoctypes(this.restData.getDoctypes());
		restDescriptor.setGeneratedServices(this.restData.getServices());
		restDescriptor.setGeneratedResources(this.restData.getRestResources());
		// setSecurityInfo writes the top-level requirements into the general info object attached
		// here, so common info goes in first.
		setCommonInfo(restDescriptor);
		setSecurityInfo(restDescriptor);
		restDescriptor.setRestTags(getSwaggerTags());
		restDescriptor.setRESTDefinitions(getSwaggerDefinitions(false));
		restDescriptor.setRestPaths(getRsdRestResources());
		restDescriptor.setPreRefresh(Boolean.FALSE);

		IData restDescriptorIData = restDescriptor.getAsData();
		// LOCK_REQUIRED is put into the data passed to makeNode, not onto the descriptor object.
		IDataUtil.put(restDescriptorIData.getCursor(), "LOCK_REQUIRED", "false");

		//save the node to namespace
		try {
			// A failed makeNode is only logged; generateRAD returns normally, so callers such as
			// refreshSelf do not see the failure as an exception.
			Service.doInvoke(NSName.create("wm.server.ns:makeNode"), restDescriptorIData);
			JournalLogger.logInfo(7, 166, restDescriptor.getNSName());
		} catch (Exception e) {
			JournalLogger.logError(1, 166, restDescriptor.getNodeTypeObj().toString(),
					restDescriptor.getNSName().getFullName());
		}
	}

	/**
	 * Runs only when the server reports security support. Only "basic" and "oauth2" definitions
	 * are converted; any other type is left out of both the descriptor and schemeMap, so
	 * requirements naming it are dropped below.
	 */
	protected void setSecurityInfo(RESTDescriptor restDescriptor) {
		if (RESTHandlerV2.isSecuritySupportAvailable()) {

			// Maps scheme name to type and acts as the set of schemes a requirement may use.
			Map<String, String> schemeMap = new LinkedHashMap<String, String>();
			Map<String, SecuritySchemeDefinition> securityDefinitions = ((SwaggerData) this.restData).getSwagger()
					.getSecurityDefinitions();
			Map<String, AbstractSecuritySchemeDefinition> restsecurityDefinitions = new LinkedHashMap<String, AbstractSecuritySchemeDefinition>(); 
			if (securityDefinitions != null) {

				for (Entry<String, SecuritySchemeDefinition> entry : securityDefinitions.entrySet()) {
					if (entry.getValue().getType().equals("basic")) {
						BasicAuthDefinition basicDef = (BasicAuthDefinition) entry.getValue();
						com.wm.lang.ns.rsd.BasicAuthDefinition basic = new com.wm.lang.ns.rsd.BasicAuthDefinition(
								basicDef.getType(), entry.getKey());
						restsecurityDefinitions.put(entry.getKey(), basic);
						schemeMap.put(basic.getName(), basic.getType());
					} else if (entry.getValue().getType().equals("oauth2")) {

						OAuth2Definition oauthDef = (OAuth2Definition) entry.getValue();
						Map<String, String> scopes = oauthDef.getScopes();
						List<Scopes> scopeList = new ArrayList<Scopes>();
						// An oauth2 definition whose scopes map is null is skipped entirely, so it
						// is neither stored nor allowed in requirements.
						if (scopes != null) {

							Scopes scope = null;
							for (Entry<String, String> entry1 : scopes.entrySet()) {
								scope = new Scopes(entry1.getKey(), entry1.getValue());
								scopeList.add(scope);

							}
							com.wm.lang.ns.rsd.OAuth2Definition oauth = null;
							// For a descriptor whose subtype is "consumerDescriptor" the
							// seven-argument constructor is used with a trailing false; other
							// subtypes use the six-argument form.
							if("consumerDescriptor".equalsIgnoreCase(restDescriptor.getNodeTypeObj().getSubType())) {
								oauth = new com.wm.lang.ns.rsd.OAuth2Definition(
										oauthDef.getType(), oauthDef.getAuthorizationUrl(), oauthDef.getTokenUrl(),
										oauthDef.getFlow(), scopeList, entry.getKey(),false);
							}else  {
								oauth= new com.wm.lang.ns.rsd.OAuth2Definition(
										oauthDef.getType(), oauthDef.getAuthorizationUrl(), oauthDef.getTokenUrl(),
										oauthDef.getFlow(), scopeList, entry.getKey());
							}
							
							restsecurityDefinitions.put(entry.getKey(), oauth);
							schemeMap.put(oauth.getName(), oauth.getType());
						}

					}
				}
				// Set only when the Swagger model has security definitions at all; an empty map is
				// set when definitions exist but none is basic or oauth2.
				restDescriptor.setSecurityDefinitions(restsecurityDefinitions);
			}

			// top levels
			List<SecurityRequirement> security = ((SwaggerData) this.restData).getSwagger().getSecurity();
			List<com.wm.lang.ns.rsd.SecurityRequirement> schemeList = new ArrayList<com.wm.lang.ns.rsd.SecurityRequirement>();
			if (security != null) {

				for (SecurityRequirement requirement : security) {

					List<com.wm.lang.ns.rsd.SecurityRequirement> tempList = new ArrayList<com.wm.lang.ns.rsd.SecurityRequirement>();
					Map<String, List<String>> requirements = requirement.getRequirements();
		
					// tempList keeps at most one entry, so from each requirement object only the
					// first scheme found in schemeMap is kept. Example: {apiKeyAuth:[],
					// basicAuth:[], petOAuth:[read]} with apiKeyAuth not in schemeMap yields only
					// basicAuth.
					for (Entry<String, List<String>> entry : requirements.entrySet()) {

						if (schemeMap.get(entry.getKey()) != null && tempList.isEmpty()) {

							com.wm.lang.ns.rsd.SecurityRequirement securityRequirement = new com.wm.lang.ns.rsd.SecurityRequirement(entry
									.getKey(), entry.getValue());
							schemeList.add(securityRequirement);
							tempList.add(securityRequirement);
						}
					}

				}

				// The same list is stored on the descriptor and its general info; when the Swagger
				// model has no top-level security neither is set.
				restDescriptor.setSecurity(schemeList);
				restDescriptor.getGeneralInfo().setSecurity(schemeList);
				
			}
			
		}

	}

	/**
	 * Marks the descriptor as not modifiable and copies source URI, Swagger URL, app info, general
	 * info and the root external docs.
	 */
	protected void setCommonInfo(RESTDescriptor restDescriptor) {
		restDescriptor.setSourceUri(this.restData.getSourceUri());
		restDescriptor.setSwaggerUrl(this.restData.getSwaggerUrl());
		restDescriptor.setModifiable(false);
		restDescriptor.setAppInfo(getAppInfo());
		restDescriptor.setGeneralInfo(getGeneralInfo());
		ExternalDocs externalDocs = ((SwaggerData) this.restData).getSwagger().getExternalDocs();
		if (externalDocs != null) {
			RestExternalDoc restExternalDoc = new RestExternalDoc(externalDocs.getUrl(), externalDocs.getDescription());
			restDescriptor.setRestExternalDoc(restExternalDoc);
		}
	}

	/**
	 * getInfo() is dereferenced without a check, so the Swagger model must carry an info object;
	 * contact and license fields are copied only when present.
	 */
	protected RESTApplicationInfo getAppInfo() {
		Swagger swagger = ((SwaggerData) this.restData).getSwagger();
		RESTApplicationInfo appInfo = new RESTApplicationInfo();
		appInfo.setAppVersion(swagger.getInfo().getVersion());
		appInfo.setDescription(swagger.getInfo().getDescription());
		appInfo.setTitle(swagger.getInfo().getTitle());
		appInfo.setTermsOfService(swagger.getInfo().getTermsOfService());
		Contact contact = swagger.getInfo().getContact();
		if (contact != null) {
			appInfo.setContactName(contact.getName());
			appInfo.setContactUrl(contact.getUrl());
			appInfo.setContactEmail(contact.getEmail());
		}

		License license = swagger.getInfo().getLicense();
		if (license != null) {
			appInfo.setLicenseName(license.getName());
			appInfo.setLicenseUrl(license.getUrl());
		}

		return appInfo;
	}

	/**
	 * Scheme enums are stored as their string values, and consumes and produces are copied even
	 * when null.
	 */
	protected RESTGeneralInfo getGeneralInfo() {
		Swagger swagger = ((SwaggerData) this.restData).getSwagger();
		RESTGeneralInfo generalInfo = new RESTGeneralInfo();
		generalInfo.setBasePath(getBasePath(swagger.getBasePath()));
		generalInfo.setSpecVersion(swagger.getSwagger());
		setHostDetails(generalInfo);

		List<Scheme> schemes = swagger.getSchemes();
		if (schemes != null) {
			List<String> schemesStrList = schemes.stream().map(Scheme::toValue).collect(Collectors.toList());
			generalInfo.setSchemes(schemesStrList);
		}

		generalInfo.setConsumes(swagger.getConsumes());
		generalInfo.setProduces(swagger.getProduces());

		return generalInfo;
	}

	/**
	 * A missing base path, or one made only of slashes, gets a default built from folder and
	 * descriptor name. Example: "/" or "//" with folder "a.b" and name "petApi" gives
	 * "/rad/a.b:petApi"; "/v1" is kept as is.
	 */
	protected String getBasePath(String basePath) {
		if (basePath == null || basePath.isEmpty() || (basePath.replace("/", "").isEmpty())) {
			return "/rad/" + this.restData.getFolder() + ":" + this.restData.getRADName();
		}
		return basePath;
	}

	/**
	 * The configured watt.net.localhost value, or "localhost", is used only when
	 * Config.getLocalHost() throws; otherwise the looked-up host name replaces it. The stored
	 * value is "host:port".
	 */
	protected void setHostDetails(RESTGeneralInfo generalInfo) {
		String hostName = Config.getProperty("watt.net.localhost");
		if (hostName == null || hostName.trim().length() == 0) {
			hostName = "localhost";
		}
		try {
			hostName = Config.getLocalHost().getHostName();
		} catch (Exception e) {
			// keep the configured or default host name
		}
		String port = Config.getProperty("5555", "watt.server.port");
		generalInfo.setHostName(hostName + ":" + port);
	}

	/**
	 * Builds an insertion-ordered map keyed by tag name; with no tags the shared empty map is
	 * returned.
	 */
	protected Map<String, RestTag> getSwaggerTags() {
		List<Tag> tags = ((SwaggerData) this.restData).getSwagger().getTags();
		if (tags == null) {
			return Collections.emptyMap();
		}
		Map<String, RestTag> restTags = new LinkedHashMap<String, RestTag>();
		for (Tag tag : tags) {
			String tagName = tag.getName();
			// skip duplicate tag names
			if (restTags.containsKey(tagName)) {
				continue;
			}
			String description = tag.getDescription();
			ExternalDocs externalDocs = tag.getExternalDocs();
			RestExternalDoc restExternalDoc = null;
			if (externalDocs != null) {
				restExternalDoc = new RestExternalDoc(externalDocs.getUrl(), externalDocs.getDescription());
			}
			RestTag restTag = new RestTag(tagName, description, restExternalDoc);
			restTags.put(restTag.getName(), restTag);
		}
		return restTags;
	}

	/**
	 * Converts each definition that is a standalone doctype into a RESTDefinition keyed by the
	 * full doctype name. With checkDoctypeExists true, definitions without a generated doctype are
	 * silently skipped; generateRAD passes false, so such a definition throws instead.
	 */
	protected Map<String, RESTDefinition> getSwaggerDefinitions(boolean checkDoctypeExists) throws SwaggerBuilderException {
		Map<String, Model> definitions = ((SwaggerData) this.restData).getSwagger().getDefinitions();
		if (definitions == null) {
			return Collections.emptyMap();
		}
		Map<String, RESTDefinition> definitionMap = new LinkedHashMap<String, RESTDefinition>();
		for (Entry<String, Model> modelEntry : ((SwaggerData) this.restData).getSwagger().getDefinitions().entrySet()) {
			String key = modelEntry.getKey();
			Model model = modelEntry.getValue();
			if (checkDoctypeExists && !(this.restData.getDoctypes().containsKey(key))) {
				continue;
			}
			// Models that are not doctypes or that are a reference at root level get no definition
			// of their own; references to them are inlined by setParamFromModel.
			if (!isDoctype(model) || isRefAtRoot(model)) {
				continue;
			}

			if (this.restData.getDoctype(key) == null) {
				throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.18"));
			}
			
			String doctypeName = this.restData.getDoctype(key).getFullName();
			RESTDefinition restDefinition = new RESTDefinition(key, doctypeName);
			// An array definition becomes one parameter named after the definition itself, built
			// from the item schema and flagged as array.
			if (model instanceof ArrayModel) {
				Property property = ((ArrayModel) model).getItems();
				RESTParam param = createRestParam(key, property);
				param.setArray(true);
				restDefinition.addParameter(param);

			} else if (model.getProperties() != null) {
				for (Entry<String, Property> propertyEntry : model.getProperties().entrySet()) {
					RESTParam param = createRestParam(propertyEntry.getKey(), propertyEntry.getValue());
					/* set param attributes declared at property level */
					if (param != null) {
						restDefinition.addParameter(param);
					}
				}
				// set definition level xml configuration
				if (model instanceof ModelImpl && ((ModelImpl) model).getXml() != null) {

					restDefinition.setXmlProp(getSwaggerXMLProperty(((ModelImpl) model).getXml()));
				}
			}
			restDefinition.setDescription(model.getDescription());
			ExternalDocs externalDocs = model.getExternalDocs();
			if (externalDocs != null) {
				RestExternalDoc restExternalDoc = new RestExternalDoc(externalDocs.getUrl(),
						externalDocs.getDescription());
				restDefinition.setRestExternalDoc(restExternalDoc);
			}

			definitionMap.put(doctypeName, restDefinition);
		}
		return definitionMap;
	}

	private SwaggerXMLProperty getSwaggerXMLProperty(Xml xmlProp) {
		if (xmlProp == null) {
			return null;
		}

		SwaggerXMLProperty swaggerXMLProperty = new SwaggerXMLProperty();
		swaggerXMLProperty.setName(xmlProp.getName());
		swaggerXMLProperty.setAttribute(xmlProp.getAttribute());
		swaggerXMLProperty.setNamespace(xmlProp.getNamespace());
		swaggerXMLProperty.setPrefix(xmlProp.getPrefix());
		swaggerXMLProperty.setWrapped(xmlProp.getWrapped());
		return swaggerXMLProperty;
	}

	/**
	 * Dispatches on the property type: arrays and refs recurse through their helpers, strings keep
	 * length, pattern and enum limits, objects with properties get nested params, and anything
	 * else is a plain typed param. A null key is allowed, an empty one throws.
	 */
	private RESTParam createRestParam(String key, Property prop) throws SwaggerBuilderException {
		RESTParam param = null;
		if (key != null && key.isEmpty()) {
			throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.18"));
		}
		String type = prop.getType();
		if (ARRAY.equals(type)) {
			param = createParamForArray(key, (ArrayProperty) prop);
		} else if ("ref".equals(type)) {
			param = createParamForRef(key, (RefProperty) prop);
		} else if ((prop instanceof StringProperty)) {
			param = createStringParam(key, (StringProperty) prop);
		} else if ("object".equals(type) && (prop instanceof ObjectProperty)
				&& ((ObjectProperty) prop).getProperties() != null) {
			param = createParamForObject(key, (ObjectProperty) prop);
		} else {
			param = createSimpleParam(key, prop);
		}

		// Array params already carry item and array XML settings from createParamForArray, so the
		// property XML is applied only to non-array params and does not replace XML a helper
		// already set.
		if (!ARRAY.equals(type)) {
			Xml xmlProp = prop.getXml();
			if (xmlProp != null && param.getXmlProp() == null) {
				param.setXmlProp(getSwaggerXMLProperty(xmlProp));
			}
		}

		return param;

	}

	/**
	 * Each nested property is built through createRestParam, so objects inside objects recurse to
	 * any depth and are keyed by their own names.
	 */
	private RESTParam createParamForObject(String key, ObjectProperty prop) throws SwaggerBuilderException {
		RESTParam param = new RESTParam(key, RESTParamSourceType.BODY, RESTParamType.getRestParamType(prop.getType(),
				prop.getFormat(), ((SwaggerData) this.restData).isGenerateAsLong(),((SwaggerData) this.restData).isGenerateAsDouble()), prop.getDescription(),
				prop.getRequired(), true);
		if (prop.getProperties() != null) {
			for (Entry<String, Property> propertyEntry : prop.getProperties().entrySet()) {
				RESTParam nestedParam = createRestParam(propertyEntry.getKey(), propertyEntry.getValue());
				param.addNestedProperty(nestedParam.getName(), nestedParam);
			}
		}
		return param;
	}

	private RESTParam createStringParam(String key, StringProperty prop) {
		RESTParam param = createSimpleParam(key, prop);
		// -1 marks an unset length limit and null an unset pattern, the same convention
		// getCustomizedString uses.
		int maxLength = -1;
		int minLength = -1;
		String pattern = null;
		if (prop.getMaxLength() != null) {
			maxLength = prop.getMaxLength();
		}
		if (prop.getMinLength() != null) {
			minLength = prop.getMinLength();
		}
		if (prop.getPattern() != null) {
			pattern = prop.getPattern();
		}
		param = new RESTParam(key, RESTParamSourceType.BODY, RESTParamType.getRestParamType(prop.getType(),
				prop.getFormat(), ((SwaggerData) this.restData).isGenerateAsLong(),((SwaggerData) this.restData).isGenerateAsDouble()), prop.getDescription(),
				prop.getRequired(), true);
		// Unlike getCustomizedString, a string property always gets a CustomizedString, even with
		// no limits set.
		CustomizedString customizedString = new CustomizedString(minLength, maxLength, pattern);
		customizedString.setEnumeration(prop.getEnum());
		param.setCustomizedString(customizedString);

		return param;
	}

	/**
	 * Every parameter built from a schema property has source BODY; the long and double flags from
	 * SwaggerData steer how integer and number formats are typed.
	 */
	private RESTParam createSimpleParam(String key, Property prop) {
		return new RESTParam(key, RESTParamSourceType.BODY, RESTParamType.getRestParamType(prop.getType(),
				prop.getFormat(), ((SwaggerData) this.restData).isGenerateAsLong(),((SwaggerData) this.restData).isGenerateAsDouble()), prop.getDescription(),
				prop.getRequired(), true);
	}

	/**
	 * Starts as a plain param, then either inlines the referenced model when it is not a
	 * standalone doctype or is a root reference, or links the param to the generated doctype by
	 * full name and definition name.
	 */
	private RESTParam createParamForRef(String key, RefProperty prop) throws SwaggerBuilderException {
		RESTParam param = createSimpleParam(key, prop);
		Model refModel = (Model) ((SwaggerData) this.restData).getSwagger().getDefinitions().get(prop.getSimpleRef());
		if (!(isDoctype(refModel) && !isRefAtRoot(refModel))) {
			setParamFromModel(refModel, param);
		} else {
			// A definition that is a doctype but has no generated doctype throws, rather than
			// producing a link with no target.
			if(prop.getSimpleRef() != null) {
				if (this.restData.getDoctype(prop.getSimpleRef()) == null) {
					throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.18"));
				}
			}
			param.setReferenceDefinition(this.restData.getDoctype(prop.getSimpleRef()).getFullName());
			param.setDefinitionName(prop.getSimpleRef());
		}
		return param;
	}

	/**
	 * Item schemas decide the param type and the param is flagged as array. Nesting collapses to
	 * one array flag: array of array of string gives a string param with array true. Missing or
	 * untyped items give an OBJECT param without the array flag.
	 */
	private RESTParam createParamForArray(String key, ArrayProperty prop) throws SwaggerBuilderException {
		RESTParam param = null;
		Property nestedProp = prop.getItems();
		if (nestedProp != null && !(nestedProp instanceof UntypedProperty)) {
			String type = nestedProp.getType();
			if (ARRAY.equals(type)) {
				param = createParamForArray(key, (ArrayProperty) nestedProp);
			} else if ("ref".equals(type)) {
				param = createParamForRef(key, (RefProperty) nestedProp);
			} else if ("object".equals(type) && (nestedProp instanceof ObjectProperty)
					&& ((ObjectProperty) nestedProp).getProperties() != null) {
				param = createParamForObject(key, (ObjectProperty) nestedProp);

			} else {
				param = createSimpleParam(key, nestedProp);
			}
			param.setArray(true);
		} else {
			param = new RESTParam(key, RESTParamSourceType.BODY, RESTParamType.OBJECT, prop.getDescription(),
					prop.getRequired(), true);
		}

		// set array items level xml configuration at param level. this is not to set at array level
		if (nestedProp != null) { 
			Xml xmlProp = nestedProp.getXml();
			if (xmlProp != null) {
				param.setXmlProp(getSwaggerXMLProperty(xmlProp));
			}
		}
		//set array level xml configuration at param level
		if (prop.getXml() != null) {

			param.setArrayXmlProp(getSwaggerXMLProperty(prop.getXml()));
		}
		return param;
	}

	/**
	 * RAD version "1.0" or "3.0" groups operations by path, "2.0" groups them by tag; any other
	 * version gives null paths.
	 */
	private Map<String, RestPath> getRsdRestResources() throws SwaggerBuilderException {
		if ("1.0".equals(this.restData.getRadVersion()) || "3.0".equals(this.restData.getRadVersion())) {
			return getRsdRestResourcesTree();
		}
		else if("2.0".equals(this.restData.getRadVersion())) {
			return getRsdRestResourcesByTag();
		}
		return null;
	}

	/**
	 * Each path holds one RESTResource per tag-derived resource. Example: GET /pets tagged "pets"
	 * and POST /pets tagged "store" give two resources under "/pets", each with one operation; a
	 * second operation with the same tag joins the existing resource. Runtime aliases are not
	 * restored here.
	 */
	private Map<String, RestPath> getRsdRestResourcesByTag() throws SwaggerBuilderException {
		Map<String, RestPath> restPaths = new LinkedHashMap<String, RestPath>();
		Swagger swagger = ((SwaggerData) this.restData).getSwagger();
		Map<String, Path> paths = swagger.getPaths();

		
		for (Entry<String, Path> path : paths.entrySet()) {
			String pathStr = path.getKey();
			Map<String, RESTOperation> resourceOperationList = new LinkedHashMap<String, RESTOperation>();
			Map<HttpMethod, Operation> operationMap = path.getValue().getOperationMap();

			for (Entry<HttpMethod, Operation> operationEntry : operationMap.entrySet()) {
				HttpMethod httpMethod = operationEntry.getKey();
				Operation op = operationEntry.getValue();
				// The identifier matches the key earlier stages used to record the generated
				// service, for example "/pets_GET".
				String opIdentifier = pathStr + "_" + operationEntry.getKey().name();
				RESTOperation rsdOperation = getRestOperation(httpMethod, op, this.restData.getService(opIdentifier));
				
				resourceOperationList.put(httpMethod.name(), rsdOperation);
				
				
				RestPath restPath =  restPaths.get(pathStr);					
				if(restPath == null) {
					restPath = new RestPath();
					restPaths.put(pathStr, restPath);
				}

				Collection<RESTResource> restResourceList = restPath.getRestResources();
				
				String resNsName = this.restData.getRestResource(getTagName(op.getTags())).getFullName();
				// An existing resource is matched by namespace name, so operations sharing a tag
				// under one path collect in a single RESTResource.
				Optional<RESTResource> opRestResource = restResourceList.stream().filter(rr -> resNsName.equals(rr.getNsName())).findFirst();				
				RESTResource rsdRestResource = null;
				if(opRestResource.isPresent()) {
					rsdRestResource = opRestResource.get();
				}
				if(rsdRestResource == null) {
					rsdRestResource = new RESTResource(NSName.create(resNsName));
					rsdRestResource.setPath(pathStr);
					rsdRestResource.addOperation(rsdOperation);
					restPath.addRestResource(rsdRestResource);
					// The new resource already holds the operation, so the shared addOperation
					// below must be skipped.
					continue;
				}
				
				rsdRestResource.addOperation(rsdOperation);
				

			}
		}

		
		return restPaths;

	}

	/**
	 * Builds exactly one RESTResource per Swagger path, named by computeResourceName, and adds
	 * every method of the path to it.
	 */
	private Map<String, RestPath> getRsdRestResourcesTree() throws SwaggerBuilderException {
		Map<String, RestPath> restPaths = new LinkedHashMap<String, RestPath>();
		Swagger swagger = ((SwaggerData) this.restData).getSwagger();
		Map<String, Path> paths = swagger.getPaths();

		for (Entry<String, Path> path : paths.entrySet()) {
			String pathStr = path.getKey();
			RestPath restPath = new RestPath();

			Map<String, RESTOperation> resourceOperationList = new LinkedHashMap<String, RESTOperation>();
			Map<HttpMethod, Operation> operationMap = path.getValue().getOperationMap();
			String resourceName = computeResourceName(pathStr);
			RESTResource rsdRestResource = new RESTResource(this.restData.getRestResource(resourceName));
			for (Entry<HttpMethod, Operation> operationEntry : operationMap.entrySet()) {
				HttpMethod httpMethod = operationEntry.getKey();
				Operation op = operationEntry.getValue();
				String opIdentifier = pathStr + "_" + httpMethod.name();
				NSName serviceName = this.restData.getService(opIdentifier);
				RESTOperation rsdOperation = getRestOperation(httpMethod, op, serviceName);
				// A runtime alias recorded from the previous descriptor during refresh is put back
				// on the operation with the same path and method, so it survives the rebuild.
				if(runtimeAliasMap.containsKey(opIdentifier)) {
					rsdOperation.setRuntimeAlias(runtimeAliasMap.get(opIdentifier));
				}
				resourceOperationList.put(httpMethod.name(), rsdOperation);
				
				// The path is set on each pass, but the value is the same for every operation of
				// this path.
				rsdRestResource.setPath(pathStr);
				rsdRestResource.addOperation(rsdOperation);
			}

			restPath.addRestResource(rsdRestResource);
			restPaths.put(pathStr, restPath);
		}

		return restPaths;

	}

	private List<String> getDefinitions() {

		return Collections.emptyList();
	}

	/**
	 * Converts every response code in order; each response gets its body param and header params.
	 */
	private Map<String, RESTResponse> getResponses(Map<String, Response> responses) throws SwaggerBuilderException {
		Map<String, RESTResponse> responseMap = new LinkedHashMap<String, RESTResponse>();
		for (Entry<String, Response> responseEntry : responses.entrySet()) {
			Response response = responseEntry.getValue();
			RESTResponse restResponse = new RESTResponse(responseEntry.getKey(),
					responseEntry.getValue().getDescription());
			restResponse.setResponseParam(getResponseParam(responseEntry.getValue()));
			Map<String, Property> headers = response.getHeaders();
			if (headers != null) {
				for (Entry<String, Property> headerEntry : headers.entrySet()) {
					// Headers are built as schema properties, so they also carry source BODY and
					// an empty header name throws.
					restResponse.addHeader(headerEntry.getKey(), createRestParam(headerEntry.getKey(), headerEntry.getValue()));
				}
			}
			// A response returns output when its code is "200" or it has a body schema. Example: a
			// "404" with a schema returns output, a "204" without one does not.
			if ("200".equals(responseEntry.getKey()) || restResponse.getResponseParam() != null) {
				restResponse.setReturnOutput(true);
			}
			responseMap.put(responseEntry.getKey(), restResponse);
		}

		return responseMap;

	}
	
	/**
	 * serviceName must be the generated service for this operation, and RESTOperationType.valueOf
	 * requires a constant named exactly like the HTTP method name. The operation body param is
	 * taken only from the "200" response.
	 */
	protected RESTOperation getRestOperation(HttpMethod httpMethod, Operation op, NSName serviceName) throws SwaggerBuilderException {
		
		RESTOperation rsdOperation = new RESTOperation(RESTOperationType.valueOf(httpMethod.name()));
		rsdOperation.setNsName(serviceName.getFullName());
		rsdOperation.setSummary(op.getSummary());
		rsdOperation.setDescription(op.getDescription());
		rsdOperation.setTagNames(op.getTags());
		rsdOperation.setConsumes(op.getConsumes());
		rsdOperation.setProduces(op.getProduces());
		rsdOperation.setParameters(getOperationParameter(op.getParameters()));
		rsdOperation.setResponses(getResponses(op.getResponses()));
		rsdOperation.setResponseParam(getResponseParam(op.getResponses().get("200")));
		rsdOperation.setRequiredDefinitions(getDefinitions()); // always an empty list
		ExternalDocs externalDocs = op.getExternalDocs();
		if(externalDocs != null) {
			RestExternalDoc restExternalDoc = new RestExternalDoc(externalDocs.getUrl(), externalDocs.getDescription());
			rsdOperation.setRestExternalDoc(restExternalDoc);
		}
		// Operation-level requirements are filtered against basic and oauth2 definitions; here
		// oauth2 counts even without scopes, unlike setSecurityInfo.
		if (RESTHandlerV2.isSecuritySupportAvailable()) {
			List<Map<String, List<String>>> opSecurityList = op.getSecurity();
			Map<String, SecuritySchemeDefinition> securityDefinitions = ((SwaggerData) this.restData).getSwagger().getSecurityDefinitions();
			Map<String, String> schemeMap = new LinkedHashMap<String, String>();		
			
			if(securityDefinitions!=null) {
			for (Entry<String, SecuritySchemeDefinition> securityDefentry : securityDefinitions.entrySet()) {
				if((securityDefentry.getValue() instanceof BasicAuthDefinition)||(securityDefentry.getValue() instanceof OAuth2Definition)){
				schemeMap.put(securityDefentry.getKey(), securityDefentry.getValue().getType());
				}
			}
			}
			List<com.wm.lang.ns.rsd.SecurityRequirement> securityList = new ArrayList<com.wm.lang.ns.rsd.SecurityRequirement>();
			if (opSecurityList != null) {

				for (Map<String, List<String>> opEntry : opSecurityList) {
					List<com.wm.lang.ns.rsd.SecurityRequirement> tempList = new ArrayList<com.wm.lang.ns.rsd.SecurityRequirement>();
					// As at the top level, only the first allowed scheme of each requirement
					// object is kept.
					for (Entry<String, List<String>> opSecurityEntry : opEntry.entrySet()) {

						if (schemeMap.get(opSecurityEntry.getKey()) != null && tempList.isEmpty()) {
							com.wm.lang.ns.rsd.SecurityRequirement securityRequirement = new com.wm.lang.ns.rsd.SecurityRequirement(opSecurityEntry.getKey(),
									opSecurityEntry.getValue());
							tempList.add(securityRequirement);
							securityList.add(securityRequirement);
						}

					}

				}
					// Security is set only when some scheme survives the filter, so an operation
					// with none keeps whatever default the RESTOperation has.
					if (!securityList.isEmpty()) {
					rsdOperation.setSecurity(securityList);
				}
				

			}

		}
		return rsdOperation;
	}

	/**
	 * Returns null when there is no response or no schema. Array, ref and object schemas are
	 * handled by branch; object schemas return early with an inline param named
	 * RESPONSE_FIELD_NAME.
	 */
	private RESTParam getResponseParam(Response response) throws SwaggerBuilderException {
		if (response == null) {
			return null;
		}
		Property prop = response.getSchema();
		Model responseModel = response.getResponseSchema();
		if (prop == null) {
			return null;
		} else if (prop instanceof UntypedProperty) {
			
			// An untyped schema becomes an optional OBJECT param named "Untitled" with one nested
			// param per property of the response model.
			Model model =  response.getResponseSchema();
			Map<String,Property> modelProps = model.getProperties();
			//create RESTParam of object & add RESTParam for each property
			
			RESTParam restParam = new RESTParam("Untitled", RESTParamSourceType.BODY,
					RESTParamType.OBJECT, model.getDescription(), false, true);
			
			for (Entry<String,Property> entry : modelProps.entrySet())   
			{
				restParam.addNestedProperty(entry.getKey(), createRestParam(entry.getKey(), entry.getValue()));
			}
			return restParam;
		}

		String type = prop.getType();
		String format = prop.getFormat();
		boolean isArray = false;
		String referenceDef = null;
		// For arrays the item type and format drive the param type, and a ref item is resolved
		// like a direct ref below.
		if (ARRAY.equals(prop.getType())) {
			isArray = true;
			Property innerProp = ((ArrayProperty) prop).getItems();
			type = innerProp.getType();
			format = innerProp.getFormat();
			if ("ref".equals(innerProp.getType())) {
				referenceDef = ((RefProperty) innerProp).getSimpleRef();
			} else if ("object".equals(innerProp.getType()) && (innerProp instanceof ObjectProperty)) {
				RESTParam restParam = createParamForObject(RESPONSE_FIELD_NAME, (ObjectProperty) innerProp);								
				restParam.setArray(isArray);
				restParam.setXmlProp(getSwaggerXMLProperty(innerProp.getXml()));
				// An object-item array schema is expected to come with an ArrayModel response
				// schema, whose XML becomes the array-level setting.
				Xml arrayXML = ((ArrayModel) responseModel).getXml();
				if (arrayXML != null) {
					restParam.setArrayXmlProp(getSwaggerXMLProperty(arrayXML));
				} 
				return restParam;
			}
		} else if ("ref".equals(prop.getType())) {
			referenceDef = ((RefProperty) prop).getSimpleRef();
		}
		else if ("object".equals(prop.getType()) && (prop instanceof ObjectProperty)) {
			RESTParam responseParam = createParamForObject(RESPONSE_FIELD_NAME, (ObjectProperty) prop);
			if (responseModel instanceof ModelImpl) {
				responseParam.setXmlProp(getSwaggerXMLProperty(((ModelImpl) responseModel).getXml()));
			}
			return responseParam;
		}

		// A null name is allowed; only an empty one throws.
		if (prop.getName() != null && prop.getName().isEmpty()) {
			throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.18"));
		}

		RESTParam restParam = new RESTParam(prop.getName(), RESTParamSourceType.BODY, RESTParamType.getRestParamType(type,
				format, ((SwaggerData) this.restData).isGenerateAsLong(),((SwaggerData) this.restData).isGenerateAsDouble()), prop.getDescription(), prop.getRequired(),
				true);
		restParam.setArray(isArray);

		if (responseModel instanceof ModelImpl) {
			restParam.setXmlProp(getSwaggerXMLProperty(((ModelImpl) responseModel).getXml()));
		} else if (responseModel instanceof ArrayModel) {
			restParam.setArrayXmlProp(getSwaggerXMLProperty(((ArrayModel) responseModel).getXml()));

		}

		// A reference with a generated doctype becomes a link and the wrapper name defaults to the
		// definition name; without one the model is inlined, and a model that should have had a
		// doctype throws.
		if (referenceDef != null) {
			if (this.restData.getDoctype(referenceDef) != null) {
				restParam.setReferenceDefinition(this.restData.getDoctype(referenceDef).getFullName());
				restParam.setDefinitionName(referenceDef);
				restParam.setArray(isArray);
				if (Strings.isEmpty(restParam.getWrapperName())) {
					restParam.setWrapperName(referenceDef);
				}
			} else {
				Model actualModel = (Model) ((SwaggerData) this.restData).getSwagger().getDefinitions().get(referenceDef);
				if (isDoctype(actualModel) && !isRefAtRoot(actualModel)) {
					throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.18"));
				}
				setParamFromModel(actualModel, restParam);
				// After inlining, the param takes the definition name, so an inlined ref response
				// is named like the referenced definition.
				restParam.setName(referenceDef);
				if (Strings.isEmpty(restParam.getWrapperName())) {
					restParam.setWrapperName(referenceDef);
				}
				if (actualModel instanceof ModelImpl) {
					restParam.setXmlProp(getSwaggerXMLProperty(((ModelImpl) actualModel).getXml()));
				}
			}
		}

		return restParam;
	}

	/**
	 * Returns params keyed by name in declaration order. A later parameter with the same name
	 * replaces the earlier one. Example: path "id" then query "id" leaves only the query one.
	 */
	private Map<String, RESTParam> getOperationParameter(List<Parameter> parameters) throws SwaggerBuilderException {
		Map<String, RESTParam> opParameters = new LinkedHashMap<String, RESTParam>();
		for (Parameter param : parameters) {
			String name = param.getName();
			if (name != null && name.isEmpty()) {
				throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.18"));
			}
			// The type is left null here and filled in by the body or serializable processing
			// below.
			RESTParam restParam = new RESTParam(name, RESTParamSourceType.getSourceType(param.getIn()), null,
					param.getDescription(), param.getRequired(), true);
			if (RESTParamSourceType.BODY.getValue().equals(param.getIn())) {

				processBodyParameter(param, restParam);
			}

			if (param instanceof AbstractSerializableParameter) {

				processSerializableParameter(param, restParam);

			} else if (param instanceof RefParameter) {
				Parameter refParameter = ((SwaggerData) this.restData).getSwagger()
						.getParameter(((RefParameter) param).getSimpleRef());
				name = refParameter.getName();
				restParam.setName(name);
				restParam.setRequired(refParameter.getRequired());
				restParam.setSource(RESTParamSourceType.getSourceType(refParameter.getIn()));
				restParam.setDescription(refParameter.getDescription());
				if (RESTParamSourceType.BODY.getValue().equals(refParameter.getIn())) {
					processBodyParameter(refParameter, restParam);
				} else {
					processSerializableParameter(refParameter, restParam);
				}
			}
			opParameters.put(name, restParam);
		}

		return opParameters;
	}

	/**
	 * Array params take the item type and format, with "string" used when the item type is
	 * missing. Example: type "array", items integer/int64 and collectionFormat "csv" give an array
	 * param typed from integer/int64.
	 */
	private void processSerializableParameter(Parameter param, RESTParam restParam) {
		AbstractSerializableParameter serializableParameter = (AbstractSerializableParameter) param;
		String type = serializableParameter.getType();
		String format = serializableParameter.getFormat();

		if ("array".equals(type)) {
			restParam.setArray(true);
			if (!Strings.isEmpty(serializableParameter.getCollectionFormat())) {
				// CollectionFormat.valueOf needs the text to match a constant name exactly,
				// including case.
				restParam.setCollectionFormat(CollectionFormat.valueOf(serializableParameter.getCollectionFormat()));
			}

			if (serializableParameter.getItems() != null) {
				type = serializableParameter.getItems().getType();
				if (type == null) {

					type = "string";
				}

				format = serializableParameter.getItems().getFormat();
			}

		}

		restParam.setType(RESTParamType.getRestParamType(type, format, ((SwaggerData) this.restData).isGenerateAsLong(),((SwaggerData) this.restData).isGenerateAsDouble()));
		// Length, pattern and enum limits are read only for string params; getCustomizedString
		// returns null when none is set.
		if (type.equals("string")) {
			restParam.setCustomizedString(getCustomizedString(param));
		}
		if (serializableParameter.getDefaultValue() != null) {
			restParam.setDefaultValue(serializableParameter.getDefaultValue().toString());
		}
	}

	/**
	 * Body parameters are typed entirely from their schema model.
	 */
	private void processBodyParameter(Parameter param, RESTParam restParam) throws SwaggerBuilderException {
		Model model = ((BodyParameter) param).getSchema();
		setParamFromModel(model, restParam);
	}

	/**
	 * Starts the param as REFERENCE and narrows it: refs link to a generated doctype or inline the
	 * target model, arrays set the array flag and type from their items, ModelImpl becomes OBJECT
	 * with nested props or a primitive, and anything else is OBJECT.
	 */
	private void setParamFromModel(Model model, RESTParam restParam) throws SwaggerBuilderException {
		restParam.setType(RESTParamType.REFERENCE);
		if (model instanceof RefModel) {
			String reference = ((RefModel) model).getSimpleRef();
			// No generated doctype means the target is inlined by recursion, unless it is a
			// standalone doctype, which throws.
			if (this.restData.getDoctype(reference) == null) {
				Model actualModel = (Model) ((SwaggerData) this.restData).getSwagger().getDefinitions().get(reference);
				if (isDoctype(actualModel) && !isRefAtRoot(actualModel)) {
					throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.18"));
				}
				setParamFromModel(actualModel, restParam);
				// The wrapper name is set only if the recursion left it empty, so a nested ref
				// keeps the innermost name it set.
				if (Strings.isEmpty(restParam.getWrapperName())) {
					restParam.setWrapperName(reference);
				}
				if (actualModel instanceof ModelImpl) {
					restParam.setXmlProp(getSwaggerXMLProperty(((ModelImpl) actualModel).getXml()));
				}
			} else {
				restParam.setReferenceDefinition(this.restData.getDoctype(reference).getFullName());
				restParam.setDefinitionName(reference);
				// A linked doctype always sets the wrapper to the reference name, replacing any
				// earlier value.
				restParam.setWrapperName(reference);
			}
		} else if (model instanceof ArrayModel) {
			restParam.setArray(true);
			Property refProp = ((ArrayModel) model).getItems();
			// Item XML is set first and array XML only when present, so both levels end on this
			// param.
			restParam.setXmlProp(getSwaggerXMLProperty(refProp.getXml()));
			Xml arrayXML = ((ArrayModel) model).getXml();
			if (arrayXML != null) {
				restParam.setArrayXmlProp(getSwaggerXMLProperty(arrayXML));
			}

			// Compares the item type with the REFERENCE type string to pick the ref branch for
			// items.
			if (RESTParamType.REFERENCE.getType().equals(refProp.getType())) {
				String reference = ((RefProperty) refProp).getSimpleRef();
				Model refModel = (Model) ((SwaggerData) this.restData).getSwagger().getDefinitions().get(reference);
				if (isDoctype(refModel) && !isRefAtRoot(refModel)) {
					if (this.restData.getDoctype(reference) == null) {
						throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.18"));
					}
					restParam.setReferenceDefinition(this.restData.getDoctype(reference).getFullName());
					restParam.setDefinitionName(reference);
				} else {
					// Non-doctype item targets are inlined: a root ref recurses into its target,
					// properties become nested params, and a bare typed model becomes a primitive
					// with its XML.
					restParam.setType(RESTParamType.OBJECT);
					if (refModel instanceof RefModel) {
						String nestedRef = ((RefModel) refModel).getSimpleRef();
						Model nestedActualModel = (Model) ((SwaggerData) this.restData).getSwagger().getDefinitions().get(nestedRef);
						setParamFromModel(nestedActualModel, restParam);
					} else if (refModel.getProperties() != null) {
						for (Entry<String, Property> propertyEntry : refModel.getProperties().entrySet()) {
							RESTParam nestedParam = createRestParam(propertyEntry.getKey(), propertyEntry.getValue());
							restParam.addNestedProperty(nestedParam.getName(), nestedParam);
						}
					} else if (((ModelImpl) refModel).getType() != null) {
						String format = ((ModelImpl) refModel).getFormat();
						String type = ((ModelImpl) refModel).getType();
						restParam.setType(RESTParamType.getRestParamType(type, format,((SwaggerData) this.restData).isGenerateAsLong(),((SwaggerData) this.restData).isGenerateAsDouble()));
						restParam.setXmlProp(getSwaggerXMLProperty(((ModelImpl) refModel).getXml()));
					}
				}
			} else if (RESTParamType.OBJECT.getType().equals(refProp.getType())
					&& ((ObjectProperty) refProp).getProperties() != null) {
				restParam.setType(RESTParamType.OBJECT);
				for (Entry<String, Property> propertyEntry : ((ObjectProperty) refProp).getProperties().entrySet()) {
					RESTParam nestedParam = createRestParam(propertyEntry.getKey(), propertyEntry.getValue());
					restParam.addNestedProperty(nestedParam.getName(), nestedParam);
				}

			} else {

				String format = refProp.getFormat();
				String type = refProp.getType();
				restParam.setType(RESTParamType.getRestParamType(type, format, ((SwaggerData) this.restData).isGenerateAsLong(),((SwaggerData) this.restData).isGenerateAsDouble()));
			}

		} else if (model instanceof ModelImpl) {
			// Treated as OBJECT unless the model has no properties but a type, in which case it
			// becomes that primitive, with string limits for strings.
			restParam.setType(RESTParamType.OBJECT);
			if (model.getProperties() != null) {
				for (Entry<String, Property> propertyEntry : model.getProperties().entrySet()) {
					RESTParam nestedParam = createRestParam(propertyEntry.getKey(), propertyEntry.getValue());
					restParam.addNestedProperty(nestedParam.getName(), nestedParam);
				}
			} else if (((ModelImpl) model).getType() != null) {
				String format = ((ModelImpl) model).getFormat();
				String type = ((ModelImpl) model).getType();
				restParam.setType(RESTParamType.getRestParamType(type, format, ((SwaggerData) this.restData).isGenerateAsLong(),((SwaggerData) this.restData).isGenerateAsDouble()));
				if (restParam.getType() == RESTParamType.STRING) {
					restParam.setCustomizedString(getCustomizedString(model));
				}

			}
			// The model XML is applied in every ModelImpl case, replacing XML set earlier on this
			// param.
			restParam.setXmlProp(getSwaggerXMLProperty(((ModelImpl) model).getXml()));
		} else {
			restParam.setType(RESTParamType.OBJECT);
		}
	}

	/**
	 * Reads string limits from a serializable parameter or a ModelImpl; other objects give no
	 * limits. Returns null when nothing is set. Example: maxLength 10 alone gives
	 * CustomizedString(-1, 10, null) with a null enumeration.
	 */
	private CustomizedString getCustomizedString(Object obj) {
		int minLength = -1;
		int maxLength = -1;
		String pattern = null;
		List<String> enumVal = null;
		CustomizedString customizedString = null;
		if (obj instanceof AbstractSerializableParameter) {
			AbstractSerializableParameter<?> param = (AbstractSerializableParameter<?>) obj;
			if (param.getMinLength() != null) {
				minLength = param.getMinLength();
			}
			if (param.getMaxLength() != null) {
				maxLength = param.getMaxLength();
			}
			if (param.getPattern() != null) {
				pattern = param.getPattern();
			}
			if (param.getEnum() != null) {
				enumVal = param.getEnum();
			}
		} else if (obj instanceof ModelImpl) {
			ModelImpl model = (ModelImpl) obj;
			if (model.getMinLength() != null) {
				minLength = model.getMinLength();
			}
			if (model.getMaxLength() != null) {
				maxLength = model.getMaxLength();
			}
			if (model.getPattern() != null) {
				pattern = model.getPattern();
			}
			if (model.getEnum() != null) {
				enumVal = model.getEnum();
			}
		}
		// -1 and null mean unset, so a CustomizedString is made only when at least one limit
		// exists.
		if (minLength > -1 || maxLength > -1 || pattern != null || enumVal != null) {
			customizedString = new CustomizedString(minLength, maxLength, pattern);
		}
		if (customizedString != null) {
			customizedString.setEnumeration(enumVal);
		}
		return customizedString;
	}

	@Override
	protected void rollbackSelf() throws SwaggerBuilderException {
		JournalLogger.logInfo(8, 166, this.restData.getRADName());
		if (this.restData.getNamespace().nodeExists(NSName.create(this.restData.getFolder(), this.restData.getRADName()))) {
			deleteNode(this.restData.getPkg().getName(), NSName.create(this.restData.getFolder(), this.restData.getRADName()));
		}
		JournalLogger.logInfo(9, 166, this.restData.getRADName());
		
		removeAssetFolder();
	}

	/**
	 * Failures are logged and swallowed, so rollback finishes even when the asset folder cannot be
	 * removed.
	 */
	private void removeAssetFolder() {
		try {			
			deleteNode(this.restData.getPkg().getName(), NSName.create(assetFolder));
		} catch (SwaggerBuilderException e) {
			JournalLogger.logError(0, 166, e.getMessage());
		}
				
	}
	
	@Override
	protected void refreshSelf() throws SwaggerBuilderException {
		try {
			populateExistingRuntimeAlias();
			//take backup RAD
			copyNode(this.restData.getFolder() + ":" + this.restData.getRADName(), backupFolder + ":" + this.restData.getRADName());
			//delete existing RAD
			deleteNode(this.restData.getPkg().getName(), NSName.create(this.restData.getFolder(), this.restData.getRADName()));
			//build new RAD
			generateRAD();
		} catch (SwaggerBuilderException e) {
			// Failure level 4 is recorded before rethrowing so the caller knows how far refresh
			// got.
			this.restData.setFailureLevel(4);
			throw e;
		}
	}
	/**
	 * Walks every path, resource and operation of the current descriptor and records each
	 * non-empty runtime alias under "path_method", the key getRsdRestResourcesTree looks up.
	 */
	private void populateExistingRuntimeAlias() {
		NSRESTV2Descriptor rad = (NSRESTV2Descriptor)this.restData.getNamespace().getNode(NSName.create(this.restData.getFolder(), this.restData.getRADName()));
		Map<String,RestPath> restPaths =  rad.getRestPaths();
		if(restPaths!=null) {
			for(Entry<String,RestPath> restPathEntry : restPaths.entrySet()) {
			   String path = restPathEntry.getKey();
			   Collection<RESTResource> resources = restPathEntry.getValue().getRestResources();			   
				for(RESTResource restResource : resources) {
					Map<String,RESTOperation> restOperationMap =	restResource.getOperations();
					for(Entry<String,RESTOperation> restOperationEntry : restOperationMap.entrySet()) {
						String method = restOperationEntry.getKey();
						String runtimeAlias = restOperationEntry.getValue().getRuntimeAlias();
						if(!Strings.isEmpty(runtimeAlias)) {							
						   runtimeAliasMap.put(path+"_"+method,runtimeAlias);
						}
					}
				}
			}
		}
			
	}

	@Override
	protected void deleteBackup() {
		try {
			deleteNode(this.restData.getPkg().getName(), NSName.create(backupFolder, this.restData.getRADName()));
		}catch (Exception e) {
			JournalLogger.logError(0, 166, e.getMessage());
		}
		
		
	}
	
	@Override
	protected void rollbackRefreshSelf() throws SwaggerBuilderException {
		JournalLogger.logInfo(8, 166, "Rest Api Descriptor");
		if(isBackUpTaken()) {		
			if (this.restData.getNamespace().nodeExists(NSName.create(this.restData.getFolder(), this.restData.getRADName()))) {
				deleteNode(this.restData.getPkg().getName(), NSName.create(this.restData.getFolder(), this.restData.getRADName()));
			}	
			//copy backUp to original folder
			copyNode(backupFolder + ":" + this.restData.getRADName(), this.restData.getFolder() + ":"+ this.restData.getRADName() );
	
		}	
		JournalLogger.logInfo(9,166, "Rest Api Descriptor");
	}
	
	/**
	 * Checks the backup node through Namespace.current() rather than the namespace held in
	 * restData.
	 */
	private boolean isBackUpTaken() {
		NSName backupNodeName = NSName.create(backupFolder, this.restData.getRADName());
		return (Namespace.current().nodeExists(backupNodeName));	
	}

}
