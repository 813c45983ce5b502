/*
 * Serves REST API requests whose second URL segment names an NSRESTV2Descriptor node. The rest of
 * the path is matched against the patterns of that descriptor's resource operations, and the
 * matched operation names the service to run and declares its parameters. massageInput converts
 * JSON or XML body fields, query, path and header values into the types those parameters declare
 * before the service runs. massageOutput unwraps generated response records, picks the content
 * type, copies response headers and turns dates back into text. A bare API URL with a json or yaml
 * query is routed to the swagger doc service instead.
 */
package com.wm.app.b2b.server;

import com.talrero.is.monitor.api.ApiCategory;
import com.talrero.is.rest.swagger.SwaggerFormat;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTDescriptor;
import com.wm.lang.ns.NSRESTResource;
import com.wm.lang.ns.NSRESTV2Descriptor;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.rest.ResourceOperation;
import com.wm.lang.ns.rsd.CollectionFormat;
import com.wm.lang.ns.rsd.RESTDefinition;
import com.wm.lang.ns.rsd.RESTOperation;
import com.wm.lang.ns.rsd.RESTParam;
import com.wm.lang.ns.rsd.RESTParamSourceType;
import com.wm.lang.ns.rsd.RESTParamType;
import com.wm.lang.ns.rsd.RESTResource;
import com.wm.lang.ns.rsd.RESTResponse;
import com.wm.lang.ns.rsd.RestPath;
import com.wm.lang.xml.Document;
import com.wm.net.HTTPMethod;
import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.EncodingNames;
import com.wm.util.ServerException;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.coder.InvalidDatatypeException;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;

public class RADHandler extends RESTHandlerV2 {
	
	public static final String DEFAULT_RAD_DIRECTIVE = "rad"; 
	
	/**
	 * Service name that getMatchingService returns for swagger document requests; massageInput and
	 * massageOutput compare svcName with it to skip all payload conversion for that call.
	 */
	public static final String SWAGGER_DOC_SERVICE = "wm.server.swagger:getSwaggerDoc";

	/**
	 * Field removed from the service output before it is returned.
	 */
	private static final String HTTP_METHOD = "$httpMethod";
	
	/**
	 * When enabled, the legacy response structure is kept.
	 */
	public static final String HONOR_LEGACY_STRUCTURE = "watt.server.rest.honorLegacyStructure";
	
	/**
	 * When set to true, date and date-time values are not converted.
	 */
	public static final String BACKWARD_COMPATIBILITY = "watt.server.rest.compatibility";

	/**
	 * Enables the handling of XML request bodies.
	 */
	public static final String ENABLE_XML_HANDLING = "watt.server.rest.enableXMLHandling";
	
	/**
	 * If this flag is enabled, default value for "Accept" header will come from the RAD
	 */
	public static final String USE_DEFAULT_ACCEPT = "watt.server.rest.useDefaultAccept";
	
	/**
	 * When set to false, a date parameter also accepts a date-time value.
	 */
	public static final String DATE_PARSING_STRICT = "watt.server.rest.dateFormat.strict";
	
	/**
	 * Delegates the whole request to RESTHandlerV2; AccessException and IOException reach the
	 * caller unchanged.
	 */
	@Override
	public boolean process(final ProtocolState state)
            throws IOException, AccessException {
		try {
			return super.process(state);
		} catch(final AccessException ae) {
			throw ae;
		}catch(final IOException ioe) {
			throw ioe;
		}
		
		
	}
	
	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.RESTHandlerV2#getRAD(com.wm.app.b2b.server.ProtocolState)
	 */
	@Override
	protected NSRESTV2Descriptor getRAD(final ProtocolState state) {
		
		// The directive prefix is cut off first so the URL starts at its first '/', e.g.
		// "rad/myApi/items" becomes "/myApi/items", and getRADName then takes "myApi" as the node
		// name.
		final String requestURLWithoutDirective = removeDirectiveFromUrl(state.getReqUrl());
		
		final NSNode node = Namespace.current().getNode(getRADName(requestURLWithoutDirective));

		// Only a version-2 descriptor is returned; any other node type, or no node, gives null,
		// which callers treat as "no API here".
		if (node != null && node instanceof NSRESTV2Descriptor)
			return (NSRESTV2Descriptor) node;

		return null;		
	}
	
	@Override
    public Values massageInput(Values input, NSName svcName, ProtocolState state, ContentHandler cHandler) throws NotFoundException, MethodNotAllowedException {

		// A null pipeline is replaced with an empty Values so the later put and remove calls have
		// a target.
		if(input == null) {
			input = new Values();
		}
		
		// For swagger api calls
		if(SWAGGER_DOC_SERVICE.equals(svcName.getFullName())) {
			final String radName = getRADName(removeDirectiveFromUrl(state.getReqUrl()));
			input.put("radName", radName);
			return input;
		}
		
		String origin = null;
		
		// swagger api handling complete
		
		final NSRESTV2Descriptor rad = getRAD(state);
		
		// A null operation means no resource operation matched the URL and method; body and
		// parameter conversion are then skipped, but the protocol properties and
		// super.massageInput still apply.
		RESTOperation operation = getRestOperationFromRAD(rad, state);
		
		if(operation != null) {
			// The matched operation's URL template becomes the "origin" property; if nothing
			// matched, the raw request URL is used instead further down.
			ResourceOperation opr = getResourceNameFromRAD(state);
			if(opr != null) {
				origin = opr.getUrlTemplate();
			}
			
			// An empty source URI marks a service-first descriptor; it controls XML attribute
			// renaming inside formatParameterData and formatData.
			boolean isServiceFirst = Strings.isEmpty(rad.getSourceUri());
			
			// Conversion to declared types is on unless the descriptor explicitly stores false.
			boolean convertToDefinedType = true;
			final Boolean o = rad.getConvertToDefinedType();
			if(o != null) {
				convertToDefinedType = o.booleanValue();
			}
			
			final Map<String, RESTParam> parameters = operation.getParameters();
			// First pass: only BODY parameters, converted before super.massageInput runs; non-body
			// parameters are handled in a second pass after it.
			for (final Map.Entry<String, RESTParam> params : parameters.entrySet()) {
	
				if (params.getValue().getSource() == RESTParamSourceType.BODY) {
					
					final RESTParam param = params.getValue();					

					// XML bodies arrive as a Document under "node". When RESTXMLHelper returns
					// data, "node" is removed and the result is stored under the parameter name
					// (service-first, IData only) or under "_generatedInput"; if it returns null,
					// "node" stays. continue skips the JSON conversion below for this parameter.
					if(isXMLRequestType(state)) {
						Document doc = (Document) input.get("node");
						Object xmlData = RESTXMLHelper.convertXMLToIData(doc, param, rad);
						if(xmlData != null) {
							input.remove("node");
							
							if(Strings.isEmpty(rad.getSourceUri())) {
								
								if(xmlData instanceof IData) {
									IDataCursor cur = ((IData)xmlData).getCursor();
									cur.first();
									input.put(param.getName(), xmlData);
									cur.destroy();
								}
							} else {
								input.put("_generatedInput", xmlData);
							}
						}
						continue;
					}
					
					final IDataCursor idc = input.getCursor();				
					
					// The definition referenced by the body parameter supplies the per-field types
					// that formatData applies in input mode.
					final RESTDefinition responseDef = rad.getRESTDefinitions().get(param.getReferenceDefinition());	
					
					if (!Strings.isEmpty(param.getReferenceDefinition())) {
						final Map<String, RESTParam> inParameters = responseDef.getParameters();
						
						// Three shapes are handled: when the descriptor does not require payloads
						// to match it and the pipeline holds just one IData under the body
						// parameter's name, fields inside that record are converted; when a
						// "$rootArray" is present, each IData element is converted; otherwise the
						// top-level pipeline fields are.
						if(!rad.isMatchRequestResponsePayloadWithRad() && input.size() ==1 && input.containsKey(param.getName()) && (input.get(param.getName()) instanceof IData)){
							
							formatData((IData) input.get(param.getName()), inParameters, rad.getRESTDefinitions(), true, isServiceFirst, convertToDefinedType);	
							
						} else if (idc.first("$rootArray")) {
							Object values = idc.getValue();
							if(values instanceof IData[]) {
								for(IData data : ((IData[])values)) {
									formatData(data,
											inParameters, rad.getRESTDefinitions(), true, isServiceFirst, convertToDefinedType);
								}
							}
						} else {
							formatData(input, inParameters, rad.getRESTDefinitions(), true, isServiceFirst, convertToDefinedType);
						}
																			
					} else {
						// An inline object body (nested properties, no referenced definition)
						// follows the same "$rootArray" or top-level split, using the nested
						// property map as the field types.
						if(param.getNestedProperties() != null){
							
							if (idc.first("$rootArray")) {
								Object values = idc.getValue();
								if(values instanceof IData[]) {
									for(IData data : ((IData[])values)) {
										formatData(data,
												param.getNestedProperties(), rad.getRESTDefinitions(), true, isServiceFirst, convertToDefinedType);
									}
								}
							} else{
								final Map<String, RESTParam> inParameters = param.getNestedProperties();
								formatData(input, inParameters, rad.getRESTDefinitions(), true, isServiceFirst, convertToDefinedType);
							}
						} else {
							// A body with neither a definition nor nested properties is a single
							// scalar or array value, converted by formatRootData in input mode.
							formatRootData(input, param, true);
						}
					}
				}
			}
		}
		// These protocol properties are set before super.massageInput so they are in place while
		// the base handler processes the pipeline.
		state.setProtocolProperty("apicat", ApiCategory.API_REST.name());
		if(origin == null){
			origin = state.gReqUrl;
		}
		state.setProtocolProperty("origin", origin);
		// Base-class processing runs after the body fields have been converted and before the
		// header copying and parameter conversion below.
		input = super.massageInput(input, svcName, state, cHandler);
		
		
		//support header parameters
		final List<String> params = getRequestHeaderParams(state);
		
		if(params != null) {
			for(String param : params) {
				String paramVal = state.getRequestFieldValue(param);
				input.put(param, paramVal);
			}
		}
		
		if(operation != null){
			
			// Second pass over query, path and header parameters, now that super.massageInput has
			// placed them in the pipeline.
			for (Map.Entry<String, RESTParam> paramEntry : operation.getParameters().entrySet()) {
				
				if(paramEntry.getValue().getSource() != RESTParamSourceType.BODY){
		
					RESTParam param = paramEntry.getValue();
					
					if(param.getSource() == RESTParamSourceType.QUERY) {
						// Example: a multi-format array parameter "id" sent as id=1&id=2 shows up
						// as a String[] under "idList"; that array replaces "id" and "idList" is
						// removed. For other collection formats both keys stay and "id" is
						// converted from its single value.
						if(input.containsKey(param.getName()+"List")) {
							//NS updates the input with the key <ParamaterName>List, in case if the parameter being array type
							//check if the input parameter is having key with <ParamaterName>List and if its collectionFormat is MULTI
							//if the above condition satisfies, then override the parameter <ParameterName> by new array list.							
							Object queryParamValue = IDataUtil.get(input.getCursor(),param.getName()+"List");
							if(queryParamValue instanceof String[] && param.getCollectionFormat() == CollectionFormat.multi) {
								IDataUtil.remove(input.getCursor(), param.getName());
								IDataUtil.remove(input.getCursor(), param.getName()+"List");
								IDataUtil.put(input.getCursor(), param.getName(), queryParamValue);
							}
						}	
					}
					
					IDataCursor idc = input.getCursor();
					// Only parameters present in the pipeline are converted; isServiceFirst is
					// false here, so no XML attribute renaming happens for these values.
					if(idc.first(paramEntry.getKey())) {
						formatParameterData(input, param, true,false);
					}
					
				}				
			}
			
			String runtimeAlias = operation.getRuntimeAlias();
			
			if(!Strings.isEmpty(runtimeAlias)) {
				// The alias travels to the service under an internal key; massageOutput removes it
				// before anything is returned.
				input.put("$internal_runtimeAlias", runtimeAlias);
			}
		}
		
		// Removed last, after the base class and all conversions have run.
		input.remove("workspaceId");
		
		return input;
		
	}

	/**
	 * Converts a body or response value that has no field structure. If the value is an IData
	 * wrapper, the payload under "$rootValue", "_generatedInput" or "$rootArray" is converted and
	 * written back under the same key; the converted value is also returned. Null input gives
	 * null.
	 */
	public static Object formatRootData(final Object value, final RESTParam param, final boolean isInput) {
		if(value == null) {
			return null;
		}
		
		Object formattedValue = value;
		
		if(value instanceof IData) {
			
			final IDataCursor idc = ((IData)value).getCursor();
			if(idc.first("$rootValue") || idc.first("_generatedInput")) {
	    		formattedValue = idc.getValue();
	    	} else if(idc.first("$rootArray")) {
	    		formattedValue = idc.getValue();
	    	} 
		}
		
		// On input, strings are parsed into the declared type and whitespace is trimmed: INTEGER "
		// 42 " becomes 42, and ["1", " 2"] becomes Integer[]{1, 2}, with null elements kept. On
		// output, only Date values are changed, into text; DATE_TIME also maps a Date[] element by
		// element.
		if(param.getType() == RESTParamType.DATE) {
			if(isInput) {
				if(formattedValue.getClass().isArray()) {
					formattedValue = Stream.of ( ( Object[ ] ) formattedValue )
			                .map ( o -> ( o != null ) ? RADHandler.stringToDate((String) o, true) : null )
			                .toArray (Date[] :: new );
				} else {
					formattedValue = RADHandler.stringToDate((String) formattedValue, true);
				}				
			} else if(formattedValue instanceof Date) {
				formattedValue = RADHandler.dateToString((Date) formattedValue, true);
			}
		} else if(param.getType() == RESTParamType.DATE_TIME) {
			if(isInput) {
				if(formattedValue.getClass().isArray()) {
					formattedValue = Stream.of ( ( Object[ ] ) formattedValue )
			                .map ( o -> ( o != null ) ? RADHandler.stringToDate((String) o, false) : null )
			                .toArray (Date[] :: new );
				} else {
					formattedValue = RADHandler.stringToDate((String) formattedValue, false);
				}
			} else if(formattedValue.getClass().isArray()){
				formattedValue = Stream.of ( ( Date[ ] ) formattedValue )
		                .map ( o -> o != null ? RADHandler.dateToString(o, false) : null )
		                .toArray (String[] :: new );
			}
			else if(formattedValue  instanceof Date) {
				formattedValue = RADHandler.dateToString((Date) formattedValue, false);
			}		
		} else if(param.getType() == RESTParamType.DECIMAL) {
			if(isInput) {
				if(formattedValue.getClass().isArray()) {
					formattedValue = Stream.of ( ( Object[ ] ) formattedValue )
			                .map ( o -> ( o != null ) ? new BigDecimal(o.toString().trim())  : null )
			                .toArray (BigDecimal[] :: new );
				} else {
					formattedValue = new BigDecimal(formattedValue.toString().trim()) ;	
				}				
			}
		} else if(param.getType() == RESTParamType.DOUBLE) {
			if(isInput) {
				if(formattedValue.getClass().isArray()) {
					formattedValue = Stream.of ( ( Object[ ] ) formattedValue )
			                .map ( o -> ( o != null ) ? Double.valueOf(o.toString().trim())  : null )
			                .toArray (Double[] :: new );
				} else {
					formattedValue = Double.valueOf(formattedValue.toString().trim()) ;
				}				
			}	
		} else if(param.getType() == RESTParamType.FLOAT) {
			if(isInput) {
				if(formattedValue.getClass().isArray()) {
					formattedValue = Stream.of ( ( Object[ ] ) formattedValue )
			                .map ( o -> ( o != null ) ? Float.valueOf(o.toString().trim())  : null )
			                .toArray (Float[] :: new );
				} else {
					formattedValue = Float.valueOf(formattedValue.toString().trim());	
				}				
			}
		} else if(param.getType() == RESTParamType.INTEGER) {
			if(isInput) {
				if(formattedValue.getClass().isArray()) {
					formattedValue = Stream.of ( ( Object[ ] ) formattedValue )
			                .map ( o -> ( o != null ) ? Integer.valueOf(o.toString().trim())  : null )
			                .toArray (Integer[] :: new );
				} else {
					formattedValue = Integer.valueOf(formattedValue.toString().trim()) ;	
				}				
			}
		} else if(param.getType() == RESTParamType.INT) {
			// INT maps to BigInteger and INTEGER to Integer, so an INT value beyond the int range
			// still parses here.
			if(isInput) {
				if(formattedValue.getClass().isArray()) {
					formattedValue = Stream.of ( ( Object[ ] ) formattedValue )
			                .map ( o -> ( o != null ) ? new BigInteger(o.toString().trim())  : null )
			                .toArray (BigInteger[] :: new );
				} else {
					formattedValue = new BigInteger(formattedValue.toString().trim()) ;	
				}				
			}
		} else if(param.getType() == RESTParamType.LONG) {
			if(isInput) {
				if(formattedValue.getClass().isArray()) {
					formattedValue = Stream.of ( ( Object[ ] ) formattedValue )
			                .map ( o -> ( o != null ) ? Long.valueOf(o.toString().trim())  : null )
			                .toArray (Long[] :: new );
				} else {
					formattedValue = Long.valueOf(formattedValue.toString().trim()) ;	
				}
			}	
		} else if(param.getType() == RESTParamType.BOOLEAN) {
			if(isInput) {
				if(formattedValue.getClass().isArray()) {
					formattedValue = Stream.of ( ( Object[ ] ) formattedValue )
			                .map ( o -> ( o != null ) ? Boolean.valueOf(o.toString().trim())  : null )
			                .toArray (Boolean[] :: new );
				} else {
					formattedValue = Boolean.valueOf(formattedValue.toString().trim()) ;
				}				
			}
		}
		// The cursor is searched again in the same key order as above, so the converted value
		// replaces the payload it was read from.
		if(value instanceof IData) {
			IDataCursor idc = ((IData)value).getCursor();
			if(idc.first("$rootValue") || idc.first("_generatedInput") || idc.first("$rootArray")) {
	    		idc.setValue(formattedValue);
	    	} 
		}
		return formattedValue;
	}
	
	/**
	 * Convenience overload with conversion to declared types turned on.
	 */
	static void formatParameterData(final IData input, final RESTParam param, final boolean isInput, final boolean isServiceFirst) {
		formatParameterData(input, param, isInput, isServiceFirst, true);
	}

	/**
	 * Converts one named field of the IData in place. On input, the value is parsed from its
	 * string form into the parameter's declared type, or split into an array using the
	 * collection-format separator; on output, formatResponse formats dates. Every exception raised
	 * while converting is rethrown as InvalidDatatypeException built from the REST message bundle
	 * with the value and parameter name.
	 */
	@SuppressWarnings("deprecation")
	static void formatParameterData(final IData input, final RESTParam param, final boolean isInput,
			final boolean isServiceFirst, final boolean autoConvertToDefinedType) {
		
		if (input == null) {
			return;
		}
	
		if (!isInput) {
			// Service-first output with XML properties: a field stored as "@name" is renamed back
			// to "name" before the date formatting reads it.
			if(isServiceFirst && param.getXmlProp() != null) {
				IDataCursor idc = input.getCursor();
				String fieldName = param.getName();
				boolean keyPresent = idc.first("@"+fieldName);
				if (keyPresent){
					idc.setKey(fieldName);
				}
			} 
			formatResponse(input, param);
			return;
		}
	
		// modifications required only in case of an input
		IDataCursor idc;
		// The cursor is positioned on the parameter's field. For service-first XML properties the
		// key is renamed with the attribute prefix from RESTXMLHelper, and the value is read from
		// that position.
		idc = input.getCursor();
		idc.first(param.getName());
		
		if(isServiceFirst && param.getXmlProp() != null) {
			String inputName = RESTXMLHelper.addAttributePrefix(param.getXmlProp().isAttribute(), param.getName());
			idc.setKey(inputName);
		}
		
		Object value = idc.getValue();
		try {
			
			// A null value is left in place; no type checks happen.
			if (value == null) {
				// nothing to modify
				return;
			}
			
			// A parameter with a customized string keeps textual values: arrays become String[] (a
			// delimited string is split first), and scalars become strings only when conversion is
			// on. For numeric types each piece is trimmed, e.g. "1, 2" split on "," gives ["1",
			// "2"].
			if (param.getCustomizedString() != null) {
				if (param.isArray() && (value.getClass().isArray() || autoConvertToDefinedType)) {
					if (value.getClass().isArray()) {
						String[] strArr = Stream.of((Object[]) value)
								.map(o -> o != null ? o.toString() : null).toArray(String[]::new);
						idc.setValue(strArr);
						return;
					}
					// String.split takes the collection-format value as a regular expression, and
					// the pieces are left as strings.
					String[] oriArr = value.toString().split(param.getCollectionFormat().getValue());
					
					if(param.getType() != RESTParamType.LONG && param.getType() != RESTParamType.INTEGER && param.getType() != RESTParamType.INT &&
							param.getType() != RESTParamType.FLOAT && param.getType() != RESTParamType.DOUBLE &&
							param.getType() != RESTParamType.DECIMAL) {
						idc.setValue(oriArr);
						return;
					}
					
					String[] newArr = new String[0];
					newArr = Arrays.stream(oriArr).map(s -> s.trim())
							.collect(Collectors.toList()).toArray(newArr);
					idc.setValue(newArr);
				} else {
					String varValue = null;
					if(autoConvertToDefinedType) {
					
						if(param.getType() != RESTParamType.LONG && param.getType() != RESTParamType.INTEGER && param.getType() != RESTParamType.INT &&
							param.getType() != RESTParamType.FLOAT && param.getType() != RESTParamType.DOUBLE &&
							param.getType() != RESTParamType.DECIMAL && param.getType() != RESTParamType.BOOLEAN) {
							varValue = value.toString();
						} else {
							varValue = value.toString().trim();
						}						
						idc.setValue(varValue);
					}					
				}
				return;
			}
			
			if (param.getType() == RESTParamType.STRING) {
				// A scalar split into an array only when conversion is on. An existing array
				// becomes String[] when conversion is on and is otherwise left as it is.
				if (param.isArray() && (value.getClass().isArray() || autoConvertToDefinedType)) {
					if (value.getClass().isArray()) {
						if(autoConvertToDefinedType) {
							String[] arr = Stream.of((Object[]) value).map(o -> o != null ? o.toString() : null)
									.toArray(String[]::new);
							idc.setValue(arr);
						}						
						return;
					}
					idc.setValue(value.toString().split(param.getCollectionFormat().getValue()));
				} else {
					if(autoConvertToDefinedType) {
						idc.setValue(value.toString());
					}					
				}
				return;
			}
			
			
			if (param.getType() == RESTParamType.BOOLEAN) {
					
				// Boolean.valueOf yields true only for "true" in any letter case, so "yes" or "1"
				// become false. An empty or blank scalar becomes null.
				if (param.isArray() && (value.getClass().isArray() || autoConvertToDefinedType)) {
					if (value.getClass().isArray()) {
						if(autoConvertToDefinedType) {
							Boolean[] arr = Stream.of((Object[]) value)
										.map(o -> o != null ? Boolean.valueOf(o.toString().trim()) : null  ).toArray(Boolean[]::new);
							idc.setValue(arr);
						}						
						return;
					}
					String[] arr = value.toString().split(param.getCollectionFormat().getValue());
						Boolean[] boolArr = new Boolean[0];
					boolArr = Arrays.stream(arr).map(s -> Boolean.valueOf(s.trim()))
							.collect(Collectors.toList()).toArray(boolArr);
				
					idc.setValue(boolArr);
				} else if(autoConvertToDefinedType){
					String strValue = value.toString().trim();
					if(Strings.isEmpty(strValue)){
						idc.setValue(null);
					} else {
						idc.setValue(Boolean.valueOf(strValue));
					}
				}
				return;				
			}
			
			if (param.getType() == RESTParamType.DATE_TIME) {
				// With backward compatibility on, date-time strings pass through untouched.
				// Otherwise each value, including elements of an existing array, is parsed with
				// stringToDate regardless of the conversion flag; split pieces are not trimmed
				// before parsing.
				if(isBackwardCompatible()) {
					return;
				}
				
				if (param.isArray() && (value.getClass().isArray() || autoConvertToDefinedType)) {
					if (value.getClass().isArray()) {
						Date[] dateArr = new Date[0];
						dateArr = Arrays.stream((Object[]) value).map(s -> s != null ? stringToDate(s.toString(), false) : null)
								.collect(Collectors.toList()).toArray(dateArr);
						idc.setValue(dateArr);
						return;
					}
					String[] arr = value.toString().split(param.getCollectionFormat().getValue());
					Date[] dateArr = new Date[0];
					dateArr = Arrays.stream(arr).map(s -> stringToDate(s, false))
							.collect(Collectors.toList()).toArray(dateArr);
					idc.setValue(dateArr);
				} else {
					idc.setValue(stringToDate(value.toString().trim(), false));
				}
				return;			
			}
			
			// Same flow as DATE_TIME but date-only parsing; an existing array is read as String[],
			// so any other array type raises an exception here, which the catch below turns into
			// InvalidDatatypeException.
			if (param.getType() == RESTParamType.DATE) {
				if(isBackwardCompatible()) {
					return;
				}
				
				if (param.isArray() && (value.getClass().isArray() || autoConvertToDefinedType)) {
					if (value.getClass().isArray()) {
						Date[] dateArr = new Date[0];
						dateArr = Arrays.stream((String[]) value).map(s -> s != null ? stringToDate(s, true) : null)
								.collect(Collectors.toList()).toArray(dateArr);
						idc.setValue(dateArr);
						return;
					}
					String[] arr = value.toString().split(param.getCollectionFormat().getValue());
					Date[] dateArr = new Date[0];
					dateArr = Arrays.stream(arr).map(s -> stringToDate(s, true)).collect(Collectors.toList())
							.toArray(dateArr);
					idc.setValue(dateArr);
				} else {
					idc.setValue(stringToDate(value.toString().trim(), true));
				}
				return;			
			}
			
			// An existing array is replaced only when conversion is on; a delimited string is
			// split into BigDecimal[]; a blank scalar becomes null.
			if (param.getType() == RESTParamType.DECIMAL) {
				
				if (param.isArray() && (value.getClass().isArray() || autoConvertToDefinedType)) {					
					if (value.getClass().isArray()) {
						if(autoConvertToDefinedType) {
							BigDecimal[] arr = Stream.of((Object[]) value)
									.map(o -> o != null ? new BigDecimal(o.toString().trim()) : null).toArray(BigDecimal[]::new);
							idc.setValue(arr);
						}
					} else {
						String[] arr = value.toString().split(param.getCollectionFormat().getValue());
						BigDecimal[] decimalArr = new BigDecimal[0];
						decimalArr = Arrays.stream(arr).map(s -> new BigDecimal(s.trim())).collect(Collectors.toList())
								.toArray(decimalArr);
						idc.setValue(decimalArr);
					}
				} else {
					if(autoConvertToDefinedType) {
						String strValue = value.toString().trim();
						if(Strings.isEmpty(strValue)){
							idc.setValue(null);
						} else {
							idc.setValue(new BigDecimal(strValue));
						}						
					}					
				}
				return;			
			}
			
			if (param.getType() == RESTParamType.DOUBLE) {
				
				if (param.isArray() && (value.getClass().isArray() || autoConvertToDefinedType)) {
										
					// With conversion off, only Float, Long and Integer values (scalar or array)
					// are widened to Double; any other value is left as it is.
					if (value.getClass().isArray()){
						if(!autoConvertToDefinedType && !(value instanceof Float[]) && !(value instanceof Long[]) 
								&& !(value instanceof Integer[])) {
								return;	
						}
						Double[] arr = Stream.of((Object[]) value)
								.map(o -> o != null ? Double.valueOf(o.toString().trim()) : null).toArray(Double[]::new);
						idc.setValue(arr);
					} else {
						String[] arr = value.toString().split(param.getCollectionFormat().getValue());
						Double[] doubleArr = new Double[0];
						doubleArr = Arrays.stream(arr).map(s -> Double.valueOf(s.trim())).collect(Collectors.toList())
								.toArray(doubleArr);
						idc.setValue(doubleArr);
					}
				} else {
					if(autoConvertToDefinedType) {
						String strValue = value.toString().trim();
						if(Strings.isEmpty(strValue)){
							idc.setValue(null);
							return;
						}
						idc.setValue(Double.valueOf(strValue));
						return;
					} 
					
					if((value instanceof Float) || (value instanceof Long) || (value instanceof Integer)) {
						idc.setValue(Double.valueOf(value.toString()));
						return;
					}					
				}
				return;			
			}
			
			if (param.getType() == RESTParamType.FLOAT) {
				
				// Mirror of the DOUBLE case: with conversion off, only Double, Long and Integer
				// values become Float.
				if (param.isArray() && (value.getClass().isArray() || autoConvertToDefinedType)) {									
					if (value.getClass().isArray()) {
						if(!autoConvertToDefinedType && !(value instanceof Double[]) && !(value instanceof Long[]) 
								&& !(value instanceof Integer[])) {
								return;	
						}
						Float[] arr = Stream.of((Object[]) value)
								.map(o -> o != null ? Float.valueOf(o.toString().trim()) : null).toArray(Float[]::new);
						idc.setValue(arr);
					} else {
						String[] arr = value.toString().split(param.getCollectionFormat().getValue());
						Float[] typeArr = new Float[0];
						typeArr = Arrays.stream(arr).map(s -> Float.valueOf(s.trim())).collect(Collectors.toList())
								.toArray(typeArr);
						idc.setValue(typeArr);
					}
				} else {
					if(autoConvertToDefinedType) {
						String strValue = value.toString().trim();
						if(Strings.isEmpty(strValue)){
							idc.setValue(null);
							return;
						}
						idc.setValue(Float.valueOf(strValue));
						return;
					}
					
					if((value instanceof Double) || (value instanceof Long) || (value instanceof Integer)) {
						idc.setValue(Float.valueOf(value.toString()));
						return;
					}					
				}
				return;			
			}
			
			if (param.getType() == RESTParamType.INT) {
				
				// Unlike the other numeric types, an existing array is converted to BigInteger[]
				// even when conversion is off.
				if (param.isArray() && (value.getClass().isArray() || autoConvertToDefinedType)) {					
					if (value.getClass().isArray()) {
						BigInteger[] arr = Stream.of((Object[]) value)
									.map(o -> o != null ? new BigInteger(o.toString().trim()) : null).toArray(BigInteger[]::new);
							idc.setValue(arr);
						} else {
						String[] arr = value.toString().split(param.getCollectionFormat().getValue());
						BigInteger[] intArr = new BigInteger[0];
						intArr = Arrays.stream(arr).map(s -> new BigInteger(s.trim())).collect(Collectors.toList())
								.toArray(intArr);
						idc.setValue(intArr);
					}
				} else {
					if(autoConvertToDefinedType) {
						String strValue = value.toString().trim();
						if(Strings.isEmpty(strValue)){
							idc.setValue(null);
							return;
						}
						idc.setValue(new BigInteger(strValue)); 
					}					
				}
				return;			
			}
			
			if (param.getType() == RESTParamType.INTEGER) {
				
				// With conversion off, a Long scalar is narrowed through its text; a value outside
				// the int range, such as 3000000000, makes Integer.valueOf throw, which surfaces
				// as InvalidDatatypeException.
				if (param.isArray() && (value.getClass().isArray() || autoConvertToDefinedType)) {
					if (value.getClass().isArray()) {
						if(autoConvertToDefinedType) {
							Integer[] intArr = Stream.of((Object[]) value)
									.map(o -> o != null ? Integer.valueOf(o.toString().trim()) : null).toArray(Integer[]::new);
							idc.setValue(intArr);
						}						
					} else {
						String[] arr = value.toString().split(param.getCollectionFormat().getValue());
						Integer[] intArr = new Integer[0];
						intArr = Arrays.stream(arr).map(s -> Integer.valueOf(s.trim())).collect(Collectors.toList())
								.toArray(intArr);
						idc.setValue(intArr);
					}
				} else {
					if(autoConvertToDefinedType) {
						String strValue = value.toString().trim();
						if(Strings.isEmpty(strValue)){
							idc.setValue(null);
							return;
						}
						idc.setValue(Integer.valueOf(strValue));
						return;
					}
					
					if(value instanceof Long) {
						idc.setValue(Integer.valueOf(value.toString()));
					}					
				}
				return;			
			}
			
			if (param.getType() == RESTParamType.LONG) {
				
				// With conversion off, only an Integer scalar is widened to Long; arrays are
				// converted only when conversion is on.
				if (param.isArray() && (value.getClass().isArray() || autoConvertToDefinedType)) {					
					if (value.getClass().isArray()) {
						if(autoConvertToDefinedType) {
							Long[] arr = Stream.of((Object[]) value)
									.map(o -> o != null ? Long.valueOf(o.toString().trim()) : null).toArray(Long[]::new);
							idc.setValue(arr);
						}
					} else {
						String[] arr = value.toString().split(param.getCollectionFormat().getValue());
						Long[] typeArr = new Long[0];
						typeArr = Arrays.stream(arr).map(s -> Long.valueOf(s.trim())).collect(Collectors.toList())
								.toArray(typeArr);
						idc.setValue(typeArr);
					}
				} else {
					if(autoConvertToDefinedType) {
						String strValue = value.toString().trim();
						if(Strings.isEmpty(strValue)){
							idc.setValue(null);
							return;
						}
						idc.setValue(Long.valueOf(strValue));
						return;
					}
					
					if(value instanceof Integer) {
						idc.setValue(Long.valueOf(value.toString()));
						return;
					}					
				}
				return;			
			}
			
			
		} catch (Exception e) {
			// Parse and cast failures from every branch above end here, so callers see one
			// exception type whatever the original cause.
			throw new InvalidDatatypeException(BundleUtil.getString(BundleUtil.getBundle("com.wm.resources.RESTMsgBundle"), "166.55", value, param.getName()));
		}		
	}

	/**
	 * Output-side formatting: only DATE and DATE_TIME parameters without a customized string are
	 * changed, and only when backward compatibility is off. Date values become text (a UTC offset
	 * date-time, or a local date in the system zone); array elements must be Date or null.
	 */
	private static void formatResponse(final IData input, final RESTParam param) {
		IDataCursor idc = input.getCursor();
		String fieldName = param.getName();
		idc.first(fieldName);
		Object value = idc.getValue();
		
		if(value == null){
			return;
		}
		
		if(param.getType() == RESTParamType.DATE_TIME) {
			
			if(isBackwardCompatible()) {
				return;
			}
			if(param.isArray()){
				if(value.getClass().isArray()){
					String[] dateArr = new String[0];
					if(param.getCustomizedString() == null) {
						dateArr = Arrays.stream((Object[]) value).map(s -> s != null ? dateToString((Date) s, false) : null)
								.collect(Collectors.toList()).toArray(dateArr);
						idc.setValue(dateArr);
					}
				} else if(param.getCustomizedString() == null && value instanceof Date){
					idc.setValue(dateToString((Date) value, false));
				}
			} else if(param.getCustomizedString() == null && value instanceof Date){
				idc.setValue(dateToString((Date) value, false));
			}	
		} else if(param.getType() == RESTParamType.DATE){
			
			if(isBackwardCompatible()) {
				return;
			}
			if(param.isArray()){
				if(value.getClass().isArray()){
					String[] dateArr = new String[0];
					if(param.getCustomizedString() == null) {
						dateArr = Arrays.stream((Object[]) value).map(s -> s != null ? dateToString((Date) s, true) : null)
								.collect(Collectors.toList()).toArray(dateArr);
						idc.setValue(dateArr);
					}
				} else if(param.getCustomizedString() == null && value instanceof Date){
					idc.setValue(dateToString((Date) value, true));
				}
			} else if(param.getCustomizedString() == null && value instanceof Date){
				idc.setValue(dateToString((Date) value, true));
			}	
		} 
	}

	/**
	 * Returns the name of the definition referenced by the operation's BODY response parameter, or
	 * null when there is no matched operation, no body response or no such definition;
	 * massageOutput uses it to rename the single XML output field.
	 */
	protected String getResponseParamName(final ProtocolState state)
			throws NotFoundException, MethodNotAllowedException {
		String paramName = null;
		final NSRESTV2Descriptor node = getRAD(state);
		RESTOperation operation = getRestOperationFromRAD(node, state);
		if(operation != null){
			RESTParam param = operation.getResponseParam();
			String defName = null;
			if(param != null && param.getSource() == RESTParamSourceType.BODY) {
				defName = param.getReferenceDefinition();
				
				Map<String, RESTDefinition> definitions = node.getRESTDefinitions();
				if(definitions != null){
					RESTDefinition definition = definitions.get(defName);
					if(definition != null) {
						paramName = definition.getName();
					}
				}
			}
		}
		return paramName;
	}
	
	/**
	 * Resolves the matched ResourceOperation, looks up its RestPath by URL template (retrying with
	 * a trailing '/'), and returns the first resource operation for the request method. A HEAD
	 * request falls back to the GET operation. Returns null when no resource operation matched.
	 */
	public RESTOperation getRestOperationFromRAD(NSRESTV2Descriptor node,final ProtocolState state)
			throws NotFoundException, MethodNotAllowedException {
		
		RESTOperation operation = null;
		final HTTPMethod method = HTTPMethod.valueOf(state.getRequestTypeAsString());
		ResourceOperation opr = getResourceNameFromRAD(state);
		if(opr != null){
			String template = opr.getUrlTemplate();
			Map<String, RestPath> paths = node.getRestPaths();
			RestPath path = paths.get(template);
			if(path == null){
				path = paths.get(template + '/');
			}
			Collection<RESTResource> resources = path.getRestResources();
			for (RESTResource resource : resources) {
	
	            operation = resource.getOperation(method.getName());
	    		if (method == HTTPMethod.HEAD && operation == null) {
	    			operation = resource.getOperation(HTTPMethod.GET.getName());
	    		}
	    		if (operation != null) {
	    			break;
	    		}
	        }
		}
		return operation;
	}
	
	/**
	 * Collects the names of the operation's HEADER parameters; the list is empty, not null, when
	 * no operation matches.
	 */
	protected List<String> getRequestHeaderParams(final ProtocolState state)
			throws NotFoundException, MethodNotAllowedException {
		
		List<String> headerParams = new ArrayList<>();
		
		RESTOperation operation = null;
	
		final NSRESTV2Descriptor node = getRAD(state);

		operation = getRestOperationFromRAD(node, state);

		if(operation != null ) {
			
			final Map<String, RESTParam> params = operation.getParameters();
			
			for (Map.Entry<String, RESTParam> paramEntry : params.entrySet()) {
				final RESTParam param = paramEntry.getValue();
				if (param != null && param.getSource() == RESTParamSourceType.HEADER) {
					headerParams.add(param.getName());
				}
			}
		}			
		
		return headerParams;
	}
	
	/**
	 * Takes the second '/'-separated segment as the descriptor name. Both "/myApi/items" and
	 * "rad/myApi/items" split so that index 1 is "myApi". Returns null when there is no such
	 * segment, when NSName.validateName reports a problem, or when the node is missing or not an
	 * NSRESTDescriptor.
	 */
	private String getRADName(final String requestURLWithoutDirective) {
		final String[] pathParams = requestURLWithoutDirective.split("/");
		String nodeName = null;		
		
		if (pathParams == null || pathParams.length < 2) {
			// discard the request as the rest api endpoint is not valid
			return nodeName;
		}
		
		nodeName = pathParams[1];
		
		if(!StringUtils.isEmpty(NSName.validateName(nodeName)) || !Namespace.current().nodeExists(NSName.create(nodeName)) || !(Namespace.current().getNode(nodeName) instanceof NSRESTDescriptor)) {
			return null;
		}	
		
		return nodeName;
	}
	
	
	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.RESTHandlerV2#getMatchingResource(com.wm.app.b2b.server.ProtocolState)
	 */
	@Override
	public ResourceOperation getMatchingResource(final ProtocolState state)
			throws NotFoundException, MethodNotAllowedException {

		
		// Turns "no matching operation" into NotFoundException; a wrong method has already raised
		// MethodNotAllowedException inside getResourceNameFromRAD.
		final ResourceOperation operation = getResourceNameFromRAD(state);
		
		if (operation == null) {	
			throw new NotFoundException();
		}
				
		return operation;
	}
	
	
	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.RESTHandlerV2#getMatchingService(com.wm.app.b2b.server.ProtocolState)
	 */
	@Override
	protected NSName getMatchingService(final ProtocolState state)
			throws NotFoundException, MethodNotAllowedException {
	
		// The swagger check runs first, so a bare API URL with a json or yaml query never goes
		// through operation matching.
		NSName service = getSwaggerServiceName(state);
		if(service != null) {
			return service;
		}
		
		final ResourceOperation operation = getMatchingResource(state);
		
		return NSName.create(operation.getServiceName());
	}

	/**
	 * Example: "/myApi" or "/myApi/" with a query string exactly equal to SwaggerFormat.JSON's or
	 * YAML's value maps to the swagger doc service, provided the named node exists. Any other path
	 * or query returns null.
	 */
	private NSName getSwaggerServiceName(final ProtocolState state) {
		final String requestURLWithoutDirective = removeDirectiveFromUrl(state.getReqUrl());
		
		final String requestURLWithoutNSName = removeNsNameFromUrl(requestURLWithoutDirective);
		
		if(StringUtils.isEmpty(requestURLWithoutNSName) || StringUtils.equals(requestURLWithoutNSName, "/")) {
			String urlQuery = state.getUrlQuery();
			if(StringUtils.isNotEmpty(urlQuery)) {
				
				SwaggerFormat swaggerFormat = null;
				
				if(urlQuery.equals(SwaggerFormat.JSON.getValue())) {
					swaggerFormat =  SwaggerFormat.JSON;
				} else if(urlQuery.equals(SwaggerFormat.YAML.getValue())) {
					swaggerFormat = SwaggerFormat.YAML;
				}
				
				if(swaggerFormat != null) {
			
					final NSRESTDescriptor rad  = (NSRESTDescriptor) Namespace.current().getNode(getRADName(requestURLWithoutDirective));
					
					if(rad != null) {
						return NSName.create(SWAGGER_DOC_SERVICE);
					}
				}
			}
		}
		
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.RESTHandlerV2#getURLParameters(com.wm.app.b2b.server.ProtocolState)
	 */
	@Override
	protected Map<String, String> getURLParameters(final ProtocolState state)throws NotFoundException, MethodNotAllowedException {
				
		// Extracts path parameters by matching one compiled pattern against both the request path
		// and the operation's own URL template. Group i of the template holds a placeholder such
		// as "{id}", and group i of the URL holds its value.
		Map<String, String> paramMap = new HashMap<>();
	
		final ResourceOperation operation = getMatchingResource(state);
	
		Pattern pattern = operation.getPattern();
		
		String requestURL = removeDirectiveFromUrl(state.getReqUrl());
		
		requestURL = removeNsNameFromUrl(requestURL);
		
		requestURL = removeEndSlash(requestURL);
		
		String urlString = requestURL;
		
			// The request path always starts with '/', so the slash is dropped when the pattern
			// lacks one; otherwise matches() would fail.
			if (!pattern.pattern().startsWith("/")) {
				
				urlString = urlString.substring(1);
			}
		
		final Matcher urlMatcher = pattern.matcher(urlString);		
		
		final Matcher templateMatcher = pattern.matcher(operation.getUrlTemplate());
		
		if (urlMatcher.matches() && templateMatcher.matches()) {
			
			int count = urlMatcher.groupCount();
			
			for (int i = 1; i <= count; i++) {
				final String param = templateMatcher.group(i);
				// The name is the text between the outermost braces of the template group, and the
				// URL group is percent-decoded. E.g. "{id}" against "42" puts id=42. If either
				// matcher fails, the map stays empty.
				paramMap.put(param.substring(param.indexOf('{') + 1, param.lastIndexOf('}')), percentDecodeAsNeeded(urlMatcher.group(i)));
			}
		}
		
		return paramMap;
		
	}

	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.RESTHandlerV2#getMatchingResources(com.wm.app.b2b.server.ProtocolState, org.apache.commons.lang3.mutable.MutableBoolean)
	 */
	@Override
	public Map<ResourceOperation, Matcher> getMatchingResources(final ProtocolState state, final MutableBoolean invalidMethod)
			throws NotFoundException {

		// Collects every operation whose pattern matches the request path, keyed to its Matcher,
		// and flags invalidMethod when a path matches but the method is not offered. Returns null
		// only when no descriptor is found, so callers can tell "no API" from "no match".
		final String reqURL = removeDirectiveFromUrl(state.getReqUrl());
		
		final HTTPMethod method = HTTPMethod.valueOf(state.getRequestTypeAsString());

		String[] pathParams;
		String nodeName;
		
		
		pathParams = reqURL.split("/");
		if (pathParams != null && pathParams.length >= 2) {
			nodeName = pathParams[1];
			if (StringUtils.isNotEmpty(nodeName)) {
				HTTPInvokeHandler httpInvokeHandler = new HTTPInvokeHandler();
				// When HTTPInvokeHandler.updateFromGitForILive is set, the named node is refreshed
				// through updateFromGit before the descriptor is read; a ServerException or
				// IOException during that step becomes NotFoundException.
				if (HTTPInvokeHandler.updateFromGitForILive) {
					try {
						NSNode nsNode = Namespace.current().getNode(NSName.create(nodeName));
						httpInvokeHandler.updateFromGit(state, nsNode, NSName.create(nodeName));
					} catch (ServerException | IOException e) {
						throw new NotFoundException();
					}
				}
			}
		}

				
		final NSRESTV2Descriptor rad = getRAD(state);
		
		if (rad == null) {
			return null;
		}
		
		String requestURL = reqURL.substring(reqURL.indexOf('/'));
				
		// remove the rest API name from the request url
		requestURL = removeNsNameFromUrl(requestURL);
	
		requestURL = removeEndSlash(requestURL);
		
		Collection<String> resourceNodeNames = rad.getResourceNodeNSNames();
		
		// When the descriptor lists no resource node names, they are derived from its resources,
		// with duplicates removed.
		if(resourceNodeNames == null || resourceNodeNames.isEmpty()) {
			
			resourceNodeNames = (Collection<String>) rad.getResourcesAsList().stream().map(x -> x.getNsName()).distinct().collect(Collectors.toList());
		}
		
		// Insertion order is kept, so getMatchingOperation receives the matches in the order the
		// resource nodes and operations were scanned.
		final Map<ResourceOperation, Matcher> matchedOprs = new LinkedHashMap<>();
		
		for (String resourceNodeName : resourceNodeNames) {
			
			final String restV2NodeName = resourceNodeName;
			
			final NSRESTResource restV2Node = (NSRESTResource) Namespace.current().getNode(restV2NodeName);
				
			// Resource nodes that are missing, empty or without operations are skipped silently
			// instead of failing the request.
			if(restV2Node  == null) {
				continue;
			}
		
			final com.wm.lang.ns.rest.RESTResource resource = restV2Node.getResource();
		
			if(resource == null) {
				continue;
			}
			
			if(resource.getOperations() == null || resource.getOperations().isEmpty()) {
				continue;
			}
			
			for(final ResourceOperation opr : resource.getOperations()) {
				
				Pattern pattern = opr.getPattern();
				
				// Patterns are compared with a leading '/' so that "items/(.*)" and "/items/(.*)"
				// both match "/items/7"; the pattern is recompiled for each operation.
				final String patternString = (pattern.pattern().startsWith("/") ? "" : "/") + pattern.pattern();
				
				// Match against the pattern with a leading "/"
				final Pattern newPattern = Pattern.compile(patternString);
				
				final Matcher matcher = newPattern.matcher(requestURL);

				if(matcher.matches()) {
			
					Set<HTTPMethod> methods = opr.getHttpMethods();
					
					
					
					// OPTIONS accepts every operation whose path matches. HEAD is also accepted
					// where the operation declares GET. Any other method mismatch only flags
					// invalidMethod, so a later operation can still match.
					if (method.equals(HTTPMethod.OPTIONS) || methods.contains(method)) {
						
						matchedOprs.put(opr, matcher);
									
						continue;
					} else if(method.equals(HTTPMethod.HEAD) && (methods.contains(HTTPMethod.HEAD) || methods.contains(HTTPMethod.GET))) {
						
						matchedOprs.put(opr, matcher);
						
						continue;
			        } else {
			        	invalidMethod.setTrue();
			        }
				} 
				
			}
		
		}		
		
		return matchedOprs;
	}

	/**
	 * Null from getMatchingResources (no descriptor) passes through as null. An empty match set
	 * caused by a method mismatch becomes MethodNotAllowedException; otherwise the choice among
	 * the matches is left to getMatchingOperation.
	 */
	private ResourceOperation getResourceNameFromRAD(final ProtocolState state)
			throws NotFoundException, MethodNotAllowedException {
		
		ResourceOperation selectedOpr = null;
		
		MutableBoolean invalidMethod = new MutableBoolean(false);

		Map<ResourceOperation, Matcher> matchedOprs =  getMatchingResources(state, invalidMethod);
		
		if(matchedOprs == null) {
			return null;
		}
		
		if(matchedOprs.isEmpty() && invalidMethod.booleanValue()) {
			throw new MethodNotAllowedException();
		}
		
		selectedOpr = getMatchingOperation(matchedOprs);

		return selectedOpr;
	}

	@Override
	public String removeNsNameFromUrl(final String reqUrl) {
		// Drops the leading '/' and the API name: "/myApi/items/7" gives "/items/7", "/myApi"
		// gives "/", and null or "" gives "".
		if(StringUtils.isEmpty(reqUrl)) {
			return "";
		}
		String strippedReqUrl = reqUrl.substring(1);
		if(strippedReqUrl.indexOf('/') == -1) {
			return "/";
		}
		return strippedReqUrl.substring(strippedReqUrl.indexOf('/'));
	}
	
	@Override
	public String removeDirectiveFromUrl(final String requestURL){
		// Keeps everything from the first '/': "rad/myApi/items" gives "/myApi/items"; a URL
		// without any '/' gives "".
		if(requestURL.indexOf('/') == -1) {
			return "";
		}
		return requestURL.substring(requestURL.indexOf('/'));

	}

	@Override
	public Values massageOutput(Values out, final NSName svcName,
			final ProtocolState state) throws NotFoundException, MethodNotAllowedException, AccessException {
		
		// swagger api handling
		if(SWAGGER_DOC_SERVICE.equals(svcName.getFullName())) {
			// Swagger documents are returned exactly as the service produced them.
			return out;
		}

		IDataCursor cursor = out.getCursor();

		// Remove internal fields that must not be returned in the API output
		IDataUtil.remove(cursor, HTTP_METHOD);
		
		// Remove the extra key which is added to support runtime alias
		IDataUtil.remove(cursor, "$internal_runtimeAlias");
		
		BaseService service = Namespace.getService(svcName);
		
		String requestURL = removeDirectiveFromUrl(state.getReqUrl());
		
		NSNode nsNode = null;
		
		String[] pathParams = requestURL.split("/");

		// A valid namespace name containing ':' in the second segment is looked up as the
		// descriptor node; if it is missing or not an NSRESTDescriptor the request fails with
		// NotFoundException.
		if (pathParams != null && pathParams.length >= 1 && StringUtils.isEmpty(NSName.validateName(pathParams[1])) && pathParams[1].indexOf(':') >= 0) {
			nsNode = Namespace.current().getNode(pathParams[1]);
			
			if(nsNode == null || !(nsNode instanceof NSRESTDescriptor)) {
				throw new NotFoundException();
			}			
		}
		
		int responseCode = state.getResponseCode();
		
		// Legacy structure applies only when the system property is on and the descriptor does not
		// opt out; see checkHonorLegacyStructure.
		boolean honorLegacy = checkHonorLegacyStructure(((NSRESTDescriptor) nsNode).getLegacyStructure());
		
		
		
		// Descriptors whose RAD source is "swagger" return their payload inside generated records.
		// In legacy mode, the "_generatedResponse" record is moved up to the root, and the rest of
		// the pipeline is dropped first when removeInputFromResponse is set.
		if(nsNode instanceof NSRESTV2Descriptor && "swagger".equals(((NSRESTV2Descriptor)nsNode).getRadSource())){
			if(honorLegacy){
				if(IDataUtil.get(cursor, "_generatedResponse") != null){
					Object obj = IDataUtil.get(cursor, "_generatedResponse");
					IDataUtil.remove(cursor, "_generatedResponse");
					
					if(removeInputFromResponse){
						out = new Values();
					}
					putData(obj, out.getCursor());
				} else {
					if(removeInputFromResponse){
						out = new Values();
					}
				}
				
			} else {
				String responseRecordName = "_generatedResponse";
				boolean isHeadersAtRoot = true;
				final IData headers = IDataUtil.getIData(cursor, "headers");
				
				// In non-legacy mode the record is named after the status code: 200 reads
				// "_generatedResponse", a 404 reads "404", and a missing record falls back to
				// "default". Top-level "headers" are carried into a fresh output only for 200.
				if(responseCode != 200){
					isHeadersAtRoot = false;
					responseRecordName = Integer.toString(responseCode);
				} 
				
				
				Object otherResponseData = IDataUtil.get(cursor, responseRecordName);
				if(otherResponseData==null){
					otherResponseData = IDataUtil.get(cursor, "default");
					responseRecordName = "default";
				}
				
				if(otherResponseData != null){
					Object obj = IDataUtil.get(cursor, responseRecordName);
					IDataUtil.remove(cursor, responseRecordName);
					
					if(removeInputFromResponse){
						out = new Values();
						if(isHeadersAtRoot && headers != null){
							IDataUtil.put(out.getCursor(), "headers", headers);
						}
					}
					
					putData(obj, out.getCursor());
				} else {
					if(removeInputFromResponse){
						out = new Values();
						if(isHeadersAtRoot && headers != null){
							IDataUtil.put(out.getCursor(), "headers", headers);
						}
					}
				}
			}
		}
		
		// JSON:API requests take their own response builder and skip the Accept handling and typed
		// formatting below.
		if (isJSONAPIRequestType(state)) {
			out = buildJSONAPIResponse(state, out);
		} else {
			// A service with no origin URI has its output reduced to its declared output signature
			// when removeInputFromResponse is set.
			if (service.getOriginURI()== null && removeInputFromResponse) {
				out = extractOutputSigFromIpieline(svcName, out);
			}
			
			NSRESTV2Descriptor rad = null;
			
			if (nsNode instanceof NSRESTV2Descriptor) {
				rad = (NSRESTV2Descriptor) nsNode;
			}
			
			String finalAccept = null;
			// Boolean.getBoolean reads a system property, so this mode is off unless
			// USE_DEFAULT_ACCEPT is set to "true".
			boolean useDefaultAccept = Boolean.getBoolean(USE_DEFAULT_ACCEPT);
			
			boolean isXml = false;
			
			RESTOperation operation = null;
			
			if(rad != null) {
				operation = getRestOperationFromRAD(rad, state);
				// When on, an existing Content-Type response header wins; if none is set,
				// computeAccept negotiates one and also sets that header. XML is detected only
				// from the chosen type.
				if(useDefaultAccept) {
					finalAccept = state.getResponseHeader().getFieldValue("Content-Type");
					
					if(Strings.isEmpty(finalAccept)) {
						finalAccept = computeAccept(rad, operation, state);
					}
					isXml = finalAccept != null && (finalAccept.equalsIgnoreCase("application/xml") || finalAccept.equalsIgnoreCase("text/xml"));
				} else {
					// When off, JSON is detected from the request, and XML is checked only when
					// JSON was not chosen.
					finalAccept = isJSONResponseType(state) ? "application/json" : null;
	
					if (finalAccept == null) {
						isXml = isXMLResponseType(state);
					}
				}				
			}

		
			// For JSON without a root element, the first top-level value replaces the whole
			// output. If that value yields null, an empty Values is returned.
			if(rad != null && finalAccept != null && finalAccept.equalsIgnoreCase("application/json")) {
				if(!rad.isAddRootElementToResponse() && (rad.getSwaggerUrl() == null) && (!isRootElementAutoGenerated(svcName))) {
					
					IDataCursor cur = out.getCursor();
					boolean status = cur.first();
							
					if(status) {
						out = Values.use(IDataUtil.getIData(cur));
						if(out == null) {
							out = new Values();
						}
					}
				}
				
			}
			
			RESTParam responseParam = null;
						
			if(rad != null) {
				
				boolean isServiceFirst = Strings.isEmpty(rad.getSourceUri());
				
				if(operation != null){
					responseParam = operation.getResponseParam();
					
					// In non-legacy mode, headers for a 200 are taken from the top-level "headers"
					// record. For other codes the response for that code, or else "default",
					// supplies the response parameter, and its wrapper record (the definition
					// name, or "Untitled") is unwrapped before "headers" is removed.
					if(!honorLegacy) {
						IData headersIData = null;
						if(responseCode == 200){
							headersIData = (IData) out.remove("headers");
						} else {
							RESTResponse res = operation.getResponse(Integer.toString(responseCode));
							
							
							if(res == null) res = operation.getResponse("default");
							
							if(res != null) {
								responseParam = res.getResponseParam();
								
								if(responseParam != null) {
									if(Strings.isEmpty(responseParam.getReferenceDefinition())) {
										removeOuter(out, "Untitled");
									} else {
										removeOuter(out, responseParam.getDefinitionName());
									}
								}
							}
							
							headersIData = (IData) out.remove("headers");
						}
						
						
						// Headers are copied only when the operation declares a response for this
						// exact status code; the "default" response is not used here.
						RESTResponse res = operation.getResponse(Integer.toString(responseCode));
						
						if(res != null) {
		
							addResponseHeaders(state, res.getHeaders(), rad.getRESTDefinitions(), headersIData);
						}
					}
					
					if(responseParam != null) {
						// XML output is handed to RESTXMLHelper as a whole. JSON output gets date
						// formatting through formatData, using the referenced definition or the
						// inline nested properties, applied to each "$rootArray" element or to the
						// root record.
						if(isXml) {
							out = RESTXMLHelper.processXMLResponse(out, responseParam, rad, svcName);
						} else 	if(!Strings.isEmpty(responseParam.getReferenceDefinition())) {
							final RESTDefinition responseDef = rad.getRESTDefinitions().get(responseParam.getReferenceDefinition());						
		
							final Map<String, RESTParam> parameters = responseDef.getParameters();
							
							IDataCursor outCur = out.getCursor();
							
							if(outCur.first("$rootArray")) {
								Object values = outCur.getValue();
								if(values instanceof IData[]) {
									for(IData data : ((IData[])values)) {
										formatData(data,
												parameters, rad.getRESTDefinitions(), false, isServiceFirst);
									}
								}
							} else {
								formatData(out, parameters, rad.getRESTDefinitions(), false, isServiceFirst);
							}
									
						} else if(responseParam.getNestedProperties() != null){
							
							IDataCursor outCur = out.getCursor();
							
							if(outCur.first("$rootArray")) {
								Object values = outCur.getValue();
								if(values instanceof IData[]) {
									for(IData data : ((IData[])values)) {
										formatData(data,
												responseParam.getNestedProperties(), rad.getRESTDefinitions(), false, isServiceFirst);
									}
								}
							} else{						
								formatData(out, responseParam.getNestedProperties(), rad.getRESTDefinitions(), false, isServiceFirst);
							}
						
						} else {
							// A scalar response: each element of "$rootArray" is formatted and
							// stored as its string form in a new String[], and "$rootValue" is
							// replaced by its formatted value.
							IDataCursor outCur = out.getCursor();
							if(outCur.first("$rootArray")) {
								Object[] values =  (Object[])outCur.getValue();						
								String[] formattedArray = new String[values.length];
								int i = 0;
								for(Object data : values) {
									Object formattedData = formatRootData(data, responseParam, false);	
									formattedArray[i++] = formattedData != null ? formattedData.toString() : null; 
								}
								
								outCur.setValue(formattedArray);
							} else if(outCur.first("$rootValue")) {
								outCur.setValue(formatRootData(outCur.getValue(), responseParam, false));	
							}	
						}
					}
			
				}
			}
			
			// With the new XML coder, a service whose output signature has exactly one field gets
			// that field renamed to the response definition name. The "isRestRequest" marker is
			// then added to the output.
			if (isNewXMLCodderEnabled && isXml) {				
				if(rad != null) {
					
					String paramName = getResponseParamName(state);
					if(!rad.isAddRootElementToResponse() && !isRootElementAutoGenerated(svcName)) {
						
						NSService nsService = Namespace.getService(svcName);
						
						if(nsService != null) {
							if(nsService.getSignature() != null) {
								NSRecord outPutSig = nsService.getSignature().getOutput();
								
								if(outPutSig != null) {

									NSField[] fields = outPutSig.getFields();
									
									if(fields != null) {
										if(fields.length == 1 && !rad.isAddRootElementToResponse()) {
											NSField field = fields[0];
											String fName = field.getName();
											Object obj = out.get(fName);
											out.remove(fName);
											out.put(paramName, obj);
										}
									}
								}
							}
						}						
					}					
				}
				
				out.put("isRestRequest", Boolean.valueOf(true));
			} 
		}
		return out;
	}

	/**
	 * Chooses a response content type from the Accept header and the operation's produces list (or
	 * the descriptor's general produces when that list is empty), writes it with the net encoding
	 * as a charset into the Content-Type response header, and returns the chosen type.
	 */
	private String computeAccept(NSRESTV2Descriptor rad, RESTOperation operation, ProtocolState state) {
		String acceptType = state.getRequestFieldValue("Accept");
		
		List<String> produces = operation.getProduces();
		
		if(produces == null || produces.isEmpty()) {
			produces = rad.getGeneralInfo().getProduces();
		}
		
		String finalAcceptType = null;
						
		if(!Strings.isEmpty(acceptType)) {	
			
			final HTTPAcceptParser parser = new HTTPAcceptParser();

			final String[] acceptTypesArr = parser.getAcceptableTypes(acceptType);
			
			// With several acceptable types, the first one, after parameter stripping, found in
			// produces wins; with one type, it must be in produces.
			if(acceptTypesArr.length > 1) {
				if(produces != null && produces.size() != 0) {
					for(final String accept: acceptTypesArr) {
						
						String tempAccept = accept;
						
						int semicolIdx = accept.indexOf(";");
						// Parameters are stripped only when more than 8 characters follow the ';'.
						// E.g. "application/json; charset=utf-8" has ';' at index 16 and length
						// 31, which is over 25, so it reduces to "application/json".
						if(semicolIdx > 0 && accept.length() > semicolIdx + 9) {
							tempAccept = accept.substring(0, semicolIdx); 
						}
						
						if(produces.contains(tempAccept)) {
							finalAcceptType = tempAccept;
							break;
						}
					}
				}
				
			} else {
				// Looking  if the request's accept is matching with the produces
				if(produces != null && produces.size() != 0) {
					
					String tempAccept = acceptTypesArr[0];
					
					int semicolIdx = tempAccept.indexOf(";");
					if(semicolIdx > 0 && tempAccept.length() > semicolIdx + 9) {
						tempAccept = tempAccept.substring(0, semicolIdx); 
					}
		
				
					if(produces.contains(tempAccept)) {
						finalAcceptType = tempAccept;
					}
				}	
			}
		}
		
		// Without a match, the first produces entry is used, or "application/json" when produces
		// is empty.
		if(Strings.isEmpty(finalAcceptType)) {
			if(produces != null && produces.size() != 0) {
				finalAcceptType = produces.get(0);
			} else {
				finalAcceptType = "application/json";
			}			
		}
		
		// A content mapping from ContentManager, when present, replaces the chosen type before the
		// header is built.
		String mappedAccept = ContentManager.getContentMapping(finalAcceptType);
		
		if (!Strings.isEmpty(finalAcceptType)&& !Strings.isEmpty(mappedAccept)) {
			finalAcceptType = mappedAccept;
		}	
		
		final StringBuffer ct = new StringBuffer(finalAcceptType);
		ct.append("; charset="); // $NON-NLS-1$
		ct.append(EncodingNames.getIANAName(EncUtil.getNetEncoding()));
		state.getResponseHeader().addField("Content-Type", ct.toString());

		return finalAcceptType;
	}
	
	/**
	 * True only when the HONOR_LEGACY_STRUCTURE system property is "true" and the descriptor's
	 * flag is null or TRUE; a descriptor flag of FALSE overrides the property.
	 */
	private boolean checkHonorLegacyStructure(Boolean legacyStructure) {
		
		boolean honorLegacyStructure = Boolean.valueOf(System.getProperty(HONOR_LEGACY_STRUCTURE, "false"));
		
		if(honorLegacyStructure) {
			if(legacyStructure == null || Boolean.TRUE.equals(legacyStructure)) {
				return true;
			}
		} 
		
		return false;
	}

	/**
	 * Formats the header values with the response definition in output mode, so Date values become
	 * text, then sets each entry of the header record as a response header field. Every value must
	 * be a String by then, or the cast fails.
	 */
	private void addResponseHeaders(ProtocolState state, Map<String, RESTParam> headers, Map<String, RESTDefinition> restDefinitions, IData headersIData) {
		IDataMap map = new IDataMap(headersIData);
		
		formatData(headersIData, headers, restDefinitions, false, false);
		
		// Add headers to response
		for(Map.Entry<String, Object> entry : map.entrySet()) {
			state.gRespHdr.setField(entry.getKey(), (String)entry.getValue());
		}
	}

	/**
	 * Replaces the record stored under variableName with its own contents, which putData writes
	 * into the output; nothing changes when the key is missing.
	 */
	private void removeOuter(Values out, String variableName) {
		IDataCursor cur = out.getCursor();
		if(cur.first(variableName)) { 
			Object obj = cur.getValue();
			cur.delete();
			
			putData(obj, out.getCursor());
		}
	}

	/**
	 * Output-side overload with conversion to declared types turned on.
	 */
	public static void formatData(final IData out, final Map<String, RESTParam> parameters,
			final Map<String, RESTDefinition> definitions, final boolean isInput, final boolean isServiceFirst) {
		formatData(out, parameters, definitions, isInput, isServiceFirst, true);
	}

	/**
	 * Walks a parameter map recursively and converts matching fields in place. OBJECT fields
	 * recurse into their nested properties, REFERENCE fields into the referenced definition, and
	 * other fields go to formatParameterData. A "$rootArray" in place of a missing field reruns
	 * the same parameter map on each element. A null record or map is ignored.
	 */
	public static void formatData(final IData out, final Map<String, RESTParam> parameters,
			final Map<String, RESTDefinition> definitions, final boolean isInput, final boolean isServiceFirst, final boolean convertToDefinedType) {
		
		if (out == null || parameters == null) {
			return;
		}
		
		for (final Map.Entry<String, RESTParam> paramEntry : parameters.entrySet()) {
			
			if (paramEntry.getValue().getType() == RESTParamType.OBJECT) {
				final Map<String, RESTParam> nestedProperties = paramEntry.getValue().getNestedProperties();
				
				IDataCursor idc = out.getCursor();
				
				if (idc.first(paramEntry.getKey())) {
					Object values = idc.getValue();
					if(values instanceof IData) {
						formatData((IData)values,
								nestedProperties, definitions, isInput, isServiceFirst, convertToDefinedType);
					} else if(values instanceof IData[]){
						for(IData data : ((IData[])values)) {
							formatData(data,
									nestedProperties, definitions, isInput, isServiceFirst, convertToDefinedType);
						}
					} 
				} else if (idc.first("$rootArray")) {
					Object values = idc.getValue();
					if(values instanceof IData[]) {
						for(IData data : ((IData[])values)) {
							formatData(data,
									parameters, definitions, isInput, isServiceFirst, convertToDefinedType);
						}
					}
				} else {
					formatParameterData(out, paramEntry.getValue(), isInput, isServiceFirst, convertToDefinedType);
				}
				
				idc.destroy();
			} else if (paramEntry.getValue().getType() == RESTParamType.REFERENCE) {
				final RESTDefinition nestedRef = definitions.get(paramEntry.getValue().getReferenceDefinition());
				// A reference to an unknown definition leaves the field untouched.
				if (nestedRef != null) {
					final Map<String, RESTParam> nestedParameters = nestedRef.getParameters();
					IDataCursor idc = out.getCursor();
					if (idc.first(paramEntry.getKey())) {
						Object values = idc.getValue();
						if(values instanceof IData) {
							formatData((IData)values,
									nestedParameters, definitions, isInput, isServiceFirst, convertToDefinedType);
						} else if(values instanceof IData[]){
							for(IData data : ((IData[])values)) {
								formatData(data,
										nestedParameters, definitions, isInput, isServiceFirst, convertToDefinedType);
							}
						} else {
							// A REFERENCE field holding anything other than a record is cleared:
							// an empty IData[] for array parameters, null otherwise.
							if(paramEntry.getValue().isArray()) {
								idc.setValue(new IData[0]);
							} else {
								idc.setValue(null);
							}
						}
					} else if (idc.first("$rootArray")) {
						Object values = idc.getValue();
						if(values instanceof IData[]) {
							for(IData data : ((IData[])values)) {
								formatData(data,
										parameters, definitions, isInput, isServiceFirst, convertToDefinedType);
							}
						}
					} else {
						formatParameterData(out, paramEntry.getValue(), isInput, isServiceFirst, convertToDefinedType);
					}
					idc.destroy();
				}
			} else {
				IDataCursor idc = out.getCursor();
				String inputName = paramEntry.getKey();
				// On service-first output, XML properties are looked up under their
				// attribute-prefixed names, since that is how they appear in the output.
				if(!isInput && isServiceFirst && paramEntry.getValue().getXmlProp() != null) {
					inputName = RESTXMLHelper.addAttributePrefix(paramEntry.getValue().getXmlProp().isAttribute(), paramEntry.getValue().getName());
				}
				if (idc.first(inputName)) {
					formatParameterData(out, paramEntry.getValue(), isInput, isServiceFirst, convertToDefinedType);
				} else if (idc.first("$rootValue")) {
						if(paramEntry.getKey().equals("Untitled")) {
							Object value = idc.getValue();
			
							if(paramEntry.getValue().getType() == RESTParamType.DATE) {
								if(isInput) {
									idc.setValue(stringToDate((String) value, true));
								} else if(value instanceof Date) {
									idc.setValue(dateToString((Date) value, true));
								}
							} else if(paramEntry.getValue().getType() == RESTParamType.DATE_TIME) {
								if(isInput) {
									idc.setValue(stringToDate((String) value, false));
								} else if(value instanceof Date) {
									idc.setValue(dateToString((Date) value, false));
								}
							}
						}
				
				} else if (idc.first("$rootArray")) {
					Object values = idc.getValue();
					if(values instanceof IData[]) {
						for(IData data : ((IData[])values)) {
							formatData(data,
									parameters, definitions, isInput, isServiceFirst, convertToDefinedType);
						}
					}
				}
				idc.destroy();
			}
		}
	}

	/**
	 * A date is printed as a yyyy-MM-dd local date in the system default zone. A date-time is
	 * printed in UTC with ISO_OFFSET_DATE_TIME, so it ends in "Z", e.g. "...T10:15:30Z".
	 */
	public static String dateToString(final Date date, boolean isDate) {
		if(isDate) {
			return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toString();
		}
		
		return ZonedDateTime.ofInstant(date.toInstant(), ZoneId.of("UTC")).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
	}
	
	/**
	 * Parses text into a Date; null or empty text returns null. A date-only value becomes midnight
	 * in the system default zone.
	 */
	public static Date stringToDate(String date, final boolean isDate) {
		if (Strings.isEmpty(date)) {
			return null;
		}
		
		if(isDate) {
			
			try {
				LocalDate localDate = LocalDate.parse(date, DateTimeFormatter.ISO_LOCAL_DATE);
				return Date.from(java.time.Instant.from(localDate.atStartOfDay(ZoneId.systemDefault()))); 
			} catch(DateTimeParseException e){
				// When the DATE_PARSING_STRICT setting reads false, a full local date-time is
				// accepted for a date parameter; its time part is dropped and midnight of that day
				// is used. Otherwise the original parse error is rethrown.
				if(!Config.getBooleanProperty(true, DATE_PARSING_STRICT)) {
					LocalDate localDate = LocalDate.parse(date, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
					return Date.from(java.time.Instant.from(localDate.atStartOfDay(ZoneId.systemDefault())));
				} else {
					throw e;
				}
			}
			
		} 	

		// A leap-second time such as "23:59:60" is turned into "23:59:59", which java.time can
		// parse.
		if(date.contains(":59:60")) {
			date = date.replace(":59:60", ":59:59");
		}

		// Accepts an ISO local date-time followed by one of three offset forms: "+05:30", "+0530"
		// or "+05" ("Z" is read by the last form as zero). A value with none of them has no zone,
		// so ZonedDateTime.parse rejects it.
		DateTimeFormatter formatter = new DateTimeFormatterBuilder()
			    .append(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
			    .optionalStart()
			    .appendOffset("+HH:MM", "+00:00")
			    .optionalEnd()
			    .optionalStart()
			    .appendOffset("+HHMM", "+0000")
			    .optionalEnd()
			    .optionalStart()
			    .appendOffset("+HH", "Z")
			    .optionalEnd()
			    .toFormatter();
		ZonedDateTime zonedDateTime = ZonedDateTime.parse(date, formatter);
		return Date.from(zonedDateTime.toInstant());
	}
	
	/**
	 * Finds the resource node that owns an operation matching the request path and method, using
	 * the same path normalisation and leading-slash pattern matching as getMatchingResources, and
	 * returns the first hit or null.
	 */
	@Override 
	protected NSRESTResource getResourceNode(final String requestURLWithDirective, final HTTPMethod method) {
		
		NSRESTResource restResource = null;
		
		
		final NSRESTV2Descriptor rad = (NSRESTV2Descriptor) Namespace.current().getNode(getRADName(requestURLWithDirective));
		
		if (rad == null) {
			return null;
		}
		
		// Everything before the first '/' (the directive) is dropped before the API name is
		// removed from the path.
		String requestURL = requestURLWithDirective.substring(requestURLWithDirective.indexOf('/'));
				
		// remove the rest API name from the request url
		requestURL = removeNsNameFromUrl(requestURL);
	
		requestURL = removeEndSlash(requestURL);
		
		Set<String> resourceNodeNames = rad.getResourceNodeNSNames();
		
		if(resourceNodeNames == null || resourceNodeNames.isEmpty()) {
			
			resourceNodeNames = (Set<String>) rad.getResourcesAsList().stream().map(x -> x.getNsName()).distinct().collect(Collectors.toSet());
		}
		
		for (String resourceNodeName : resourceNodeNames) {
			
			final String restV2NodeName = resourceNodeName;
			
			final NSRESTResource restV2Node = (NSRESTResource) Namespace.current().getNode(restV2NodeName);
				
			if(restV2Node  == null) {
				continue;
			}
		
			final com.wm.lang.ns.rest.RESTResource resource = restV2Node.getResource();
		
			if(resource == null) {
				continue;
			}
			
			if(resource.getOperations() == null || resource.getOperations().isEmpty()) {
				continue;
			}
			
			for(final ResourceOperation opr : resource.getOperations()) {
				
				Pattern pattern = opr.getPattern();
				
				final String patternString = (pattern.pattern().startsWith("/") ? "" : "/") + pattern.pattern();
				
				// Match against the pattern with a leading "/"
				final Pattern newPattern = Pattern.compile(patternString);
				
				final Matcher matcher = newPattern.matcher(requestURL);

				if(matcher.matches()) {
			
					Set<HTTPMethod> methods = opr.getHttpMethods();

					// OPTIONS never matches here, even when an operation lists it.
					if (!method.equals(HTTPMethod.OPTIONS) && methods.contains(method)) {
						return restV2Node;
			        }
				
					// HEAD is served by a resource that offers GET.
					if(method.equals(HTTPMethod.HEAD) && methods.contains(HTTPMethod.GET)) {
						return restV2Node;
					}
				} 
				
			}
		
		}	
		
		return restResource;
	}
	
	/**
	 * Returns true if XML handling is enabled through
	 * "watt.server.rest.enableXMLHandling" and the request content type is either application/xml or text/xml.
	 */
	protected boolean isXMLRequestType(ProtocolState state) {

		// XML handling defaults to on unless the system property is set to something other than
		// "true". The Content-Type is passed through ContentManager's mapping before being
		// compared with the two XML types.
		boolean enableXMLHandling = Boolean.parseBoolean(System.getProperty(ENABLE_XML_HANDLING, "true"));
		String contentType = state.getRequestFieldValue("Content-Type");
		
		String mappedContentType = ContentManager.instance().getContentMapping(contentType);
		
		if (!Strings.isEmpty(contentType)&& !Strings.isEmpty(mappedContentType)) {
			contentType = mappedContentType;
		}
		
		return enableXMLHandling && ("application/xml".equals(contentType) || "text/xml".equals(contentType));
	}
	
	/**
	 * Read from the system property at each call, so changing it takes effect without a restart;
	 * it defaults to false.
	 */
	private static boolean isBackwardCompatible() {
		return Boolean.parseBoolean(System.getProperty(BACKWARD_COMPATIBILITY , "false"));
	}
}
