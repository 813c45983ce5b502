/*
 * Converts between HTTP body or parameter content and Integration Server pipeline data, typed by
 * an OpenAPI schema and NSField definitions. A static cache hands out one concrete mapper per
 * media type and mapping source, and subclasses implement the abstract conversion methods. The
 * static helpers do the shared work. They coerce single values and arrays to the field's
 * ParameterType on input (formatData, formatDataArr) and render them back to text on output
 * (formatContent, formatContentArr). They also supply schema defaults for absent or empty values,
 * read request streams, resolve record references through the current namespace, and pick the
 * declared response media type that matches a requested one.
 */
package com.talrero.is.rest.openapi;

import com.talrero.is.rest.openapi.exception.InvalidDataFormatException;
import com.talrero.is.util.DateUtil;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.openapi.OpenAPIProperties;
import com.wm.lang.ns.openapi.models.Content;
import com.wm.lang.ns.openapi.models.ParameterType;
import com.wm.lang.ns.openapi.models.Response;
import com.wm.lang.ns.openapi.models.Schema;
import com.wm.net.EncodeURL;
import com.wm.net.HttpInputStream;
import com.wm.util.Base64;
import com.wm.util.Values;
import com.wm.util.coder.IDataJSONCoder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class ContentMapper {
	/**
	 * Cache keyed by the media type with the source appended, e.g. "application/json" + "provider"
	 * gives "application/jsonprovider". It is filled lazily by getContentMapper through addMapper.
	 */
	private static Map<String, ContentMapper> mapper = new HashMap<String, ContentMapper>();

	private static final String MEDIA_TYPE_JSON = "application/json";
	private static final String MEDIA_TYPE_XML = "application/xml";
	private static final String MEDIA_TYPE_PLAIN = "text/plain";
	private static final String MEDIA_TYPE_TEXT_XML = "text/xml";
	private static final String MEDIA_TYPE_TEXT_XWWWFORMURLENCODED = "application/x-www-form-urlencoded";

	public static final String MAPPING_SOURCE_CONSUMER = "consumer";
	public static final String MAPPING_SOURCE_PROVIDER = "provider";

	private static ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.RESTMsgBundle");
	protected static final String ROOT_ARRAY_KEY = "$rootArray";
	
	/**
	 * Defaults the source to provider, so provider and consumer callers get separate cached
	 * instances.
	 */
	public static ContentMapper getContentMapper(String mediaType){
		return getContentMapper(mediaType, MAPPING_SOURCE_PROVIDER);
	}
	
	/**
	 * Checks the cache first. On a miss, JSON, text/plain and any unlisted media type get a
	 * JSONContentMapper, both XML types get an XMLContentMapper, and form-urlencoded gets a
	 * FormContentMapper, which is the only one built without the source. A null mediaType throws
	 * NullPointerException at the switch.
	 */
	public static ContentMapper getContentMapper(String mediaType, String source) {
		ContentMapper cMapper = mapper.get(mediaType+source);
		if (cMapper == null) {
			switch (mediaType) {
			case (MEDIA_TYPE_JSON):
				cMapper = addMapper(mediaType+source, new JSONContentMapper(source));
				break;
			case (MEDIA_TYPE_XML):
				cMapper = addMapper(mediaType+source, new XMLContentMapper(source));
				break;
			case (MEDIA_TYPE_TEXT_XML):
				cMapper = addMapper(mediaType+source, new XMLContentMapper(source));
				break;
			case (MEDIA_TYPE_PLAIN):
				cMapper = addMapper(mediaType+source, new JSONContentMapper(source));
				break;
			case (MEDIA_TYPE_TEXT_XWWWFORMURLENCODED):
				cMapper = addMapper(mediaType+source, new FormContentMapper());
				break;
			default:
				cMapper = addMapper(mediaType+source, new JSONContentMapper(source));
				break;
			}
		}
		return cMapper;
	}

	public abstract IData mapContentToField(Values content, Schema schema, NSField rootField) throws ServiceException;
	
	public abstract IData mapStringContentToField (String content, Schema schema, NSField rootField) throws ServiceException;
	
	public abstract IData mapStringContentToField (byte[] content, Schema schema, NSField rootField) throws ServiceException;

	public abstract IData mapFieldToContent(Schema schema, NSField rootField, Optional<Values> values);
	
	public abstract String mapFieldToStringContent (Schema schema, NSField rootField, Values content) throws ServiceException;
	
	public abstract Optional<IData> mapStringToIData (Optional<String> content, boolean isFormData);

	/**
	 * Stores under whatever key is passed; getContentMapper passes the combined
	 * media-type-and-source key, not the bare media type.
	 */
	public static ContentMapper addMapper(String mediaType, ContentMapper cMapper) {
		mapper.put(mediaType, cMapper);
		return cMapper;
	}

	/**
	 * Converts a raw value, usually text, into the Java type implied by the field's ParameterType.
	 * Date, integer, long, decimal, boolean and big-integer text is trimmed first, while double
	 * and float text is not. Any exception in the conversion, including a null value reaching
	 * toString, becomes an InvalidDataFormatException whose bundle message names the value and the
	 * field.
	 */
	public static Object formatData( NSField field, Object value) {
		try {
			switch (ParameterType.getParameterType(field)) {
			case DATE:
				value = DateUtil.stringToDate(value.toString().trim());
				break;
			case DATE_TIME:
				value = DateUtil.stringToDatetime(value.toString().trim());
				break;
			case DOUBLE:
				value = Double.valueOf(value.toString());
				break;
			case FLOAT:
				value = Float.valueOf(value.toString());
				break;
			case INTEGER:
				value = Integer.valueOf(value.toString().trim());
				break;
			case LONG:
				value = Long.valueOf(value.toString().trim());
				break;
			case BYTE:
				// A byte array passes through; anything else is treated as Base64 text and
				// decoded.
				value = (value instanceof byte[]) ? value : Base64.decode(value.toString().getBytes());
				break;
			case DECIMAL:
				value = new BigDecimal(value.toString().trim());
				break;
			case BOOLEAN:
				value = Boolean.valueOf(value.toString().trim());
				break;
			case BIGINT:
				value = new BigInteger(value.toString().trim());
				break;
			case BASE64:
				// When the value is a Values holding a stream under CONTENT_STREAM_KEY, the stream
				// is taken out of that Values and its whole text, read as UTF-8 lines, is
				// Base64-decoded. Otherwise the value is handled like BYTE.
				Optional<Values> values = Optional.ofNullable(value).filter(Values.class::isInstance).map(Values.class::cast);
				Optional<HttpInputStream> contentStream = values.map(val -> val.get(ContentMapper.CONTENT_STREAM_KEY)).map(HttpInputStream.class::cast);
				values.ifPresent(val -> val.remove(ContentMapper.CONTENT_STREAM_KEY));
				if ( contentStream.isPresent()) {
					value = Base64.decode(streamToString(contentStream.get()).getBytes());
				} else {
					value = (value instanceof byte[]) ? value : Base64.decode(value.toString().getBytes());
				}
				break;
			case BINARY:
					// Same stream lookup as BASE64, but the stream's raw bytes are kept without
					// decoding, and streamToByteArray closes the stream.
					values = Optional.ofNullable(value).filter(Values.class::isInstance).map(Values.class::cast);
					contentStream = values.map(val -> val.get(ContentMapper.CONTENT_STREAM_KEY)).map(HttpInputStream.class::cast);
					values.ifPresent(val -> val.remove(ContentMapper.CONTENT_STREAM_KEY));
					if ( contentStream.isPresent()) {
						value = streamToByteArray(contentStream.get());
					} else {
						value = (value instanceof byte[]) ? value : Base64.decode(value.toString().getBytes());
					}
				break;
			case STRING:
					value = value.toString();
					break;
			}
		} catch (Exception e) {
			throw new InvalidDataFormatException(
					BundleUtil.getString(bundle, "166.121", value, field.getName()));
		}
		return value;
	}

	public static Object[] formatDataArr(NSField field, Object[] value) {
		return formatDataArr(field, value, false);
	}

	/**
	 * Converts each non-null element, so nulls are dropped and the result can be shorter than the
	 * input. With checkType set, an input array of a runtime type the case does not accept leaves
	 * the result null; for example, a String[] for an INTEGER field returns null. BASE64 fields,
	 * and types without a case, always return null. BYTE and BINARY skip the type check and return
	 * a plain Object[].
	 */
	public static Object[] formatDataArr(NSField field, Object[] value, boolean checkType) {
		Object[] result = null;
		switch (ParameterType.getParameterType(field)) {
		case DATE:
			if(checkType && !(value instanceof String[])) break;
			// Date elements are not trimmed here, unlike formatData's date handling.
			result = Arrays.stream(value).filter(Objects::nonNull)
					.map(s -> DateUtil.stringToDate(s.toString()))
					.toArray(Date[]::new);
			break;
		case DATE_TIME:
			if(checkType && !(value instanceof String[])) break;
			result = Arrays.stream(value).filter(Objects::nonNull)
					.map(s -> DateUtil.stringToDatetime(s.toString()))
					.toArray(Date[]::new);
			break;
		case DOUBLE:
			if(checkType && !(value instanceof Float[]) && !(value instanceof Double[])) break;
			// The array constructor must match what formatData returns for this field type, or the
			// stream throws ArrayStoreException.
			result = Arrays.stream(value).filter(Objects::nonNull)
					.map( s -> formatData(field, s))
					.toArray(Double[]::new);
			break;
		case FLOAT:
			if(checkType && !(value instanceof Float[]) && !(value instanceof Double[])) break;
			result = Arrays.stream(value).filter(Objects::nonNull)
					.map(s -> formatData(field, s))
					.toArray(Float[]::new);
			break;
		case INTEGER:
			if(checkType && !(value instanceof Integer[]) && !(value instanceof Long[])) break;
			result = Arrays.stream(value).filter(Objects::nonNull)
					.map(s -> formatData(field, s))
					.toArray(Integer[]::new);
			break;
		case LONG:
			if(checkType && !(value instanceof Integer[]) && !(value instanceof Long[])) break;
			result = Arrays.stream(value).filter(Objects::nonNull)
					.map(s -> formatData(field, s))
					.toArray(Long[]::new);
			break;
		case BYTE:
			result = Arrays.stream(value).filter(Objects::nonNull)
					.map(s -> formatData(field, s))
					.toArray();
			break;
		case DECIMAL:
			if(checkType && !(value instanceof Float[]) && !(value instanceof Double[]) && !(value instanceof BigDecimal[])) break;
			result = Arrays.stream(value).filter(Objects::nonNull)
					.map(s -> formatData(field, s))
					.toArray(BigDecimal[]::new);
			break;
		case BOOLEAN:
			if(checkType && !(value instanceof Boolean[])) break;
			result = Arrays.stream(value).filter(Objects::nonNull)
					.map(s -> formatData(field, s))
					.toArray(Boolean[]::new);
			break;
		case BIGINT:
			if(checkType &&  !(value instanceof Integer[]) && !(value instanceof Long[]) && !(value instanceof BigInteger[])) break;
			result = Arrays.stream(value).filter(Objects::nonNull)
					.map(s -> formatData(field, s))
					.toArray(BigInteger[]::new);
			break;
		case BASE64:
			break;
		case BINARY:
			result = Arrays.stream(value).filter(Objects::nonNull)
					.map(s -> formatData(field, s))
					.toArray();
			break;
		case STRING:
			if( checkType &&  !(value instanceof String[])) break;
			result = Arrays.stream(value).filter(Objects::nonNull)
					.map(s -> formatData(field, s))
					.toArray(String[]::new);
		}
		return result;
	}

	/**
	 * The output counterpart of formatData: dates become text through DateUtil, and byte and
	 * base64 byte arrays become Base64 text. Other types go through formatData. A value of the
	 * wrong Java type, such as a String for a DATE field, raises ClassCastException, which is
	 * reported as InvalidDataFormatException.
	 */
	protected static Object formatContent( NSField field, Object value) {
		try {
			switch (ParameterType.getParameterType(field)) {
			case DATE:
				value = DateUtil.dateToString((Date)value);
				break;
			case DATE_TIME:
				value = DateUtil.datetimeToString((Date) value);
				break;
			case BYTE:
				value = new String(Base64.encode((byte[]) value));
				break;
			case BASE64:
				value = new String(Base64.encode((byte[]) value));
				break;
			default:
				value = formatData(field, value);
			}
		} catch (Exception e) {
			throw new InvalidDataFormatException(BundleUtil.getString(bundle, "166.121", value, field.getName()));
		}
		return value;
	}

	/**
	 * Only dates are rendered to text here, and null elements are not filtered in those cases.
	 * Every other type reuses formatDataArr without type checking.
	 */
	protected static Object[] formatContentArr(NSField field, Object[] value) {
		switch (ParameterType.getParameterType(field)) {
		case DATE:
			value = Arrays.stream(value).map(s -> DateUtil.dateToString((Date) s)).toArray(String[]::new);
			break;
		case DATE_TIME:
			value = Arrays.stream(value).map(s -> DateUtil.datetimeToString((Date) s)).toArray(String[]::new);
			break;
		default:
			value = formatDataArr(field, value);
			break;
		}
		return value;
	}

	/**
	 * Passes a null source, which is treated as provider-side mapping.
	 */
	public static Optional<Object> getDefaultValueIfEmpty(Optional<Object> paramValue, NSField field) {
		return getDefaultValueIfEmpty(paramValue, field, null);
	}
	
	/**
	 * Consumer-side mapping never applies defaults. On the provider side, an empty array whose
	 * resolved field has a schema default is replaced by an array built from that default. An
	 * absent value on a scalar field takes the field's default, and an absent value on a
	 * one-dimensional field takes its array default parsed from JSON. A present, non-empty value
	 * is returned as given.
	 */
	public static Optional<Object> getDefaultValueIfEmpty(Optional<Object> oValue, NSField field, String source) {
		if (source != null && source.equals(MAPPING_SOURCE_CONSUMER)) return oValue;
		Optional<Object[]> emptyArray = oValue.filter(Object[].class::isInstance).map(Object[].class::cast).filter( obj -> obj.length == 0);
		// Record references are resolved to their target so that the target's schema properties
		// supply the default.
		NSField actualField = getRefRecord(Optional.ofNullable(field));
		if (emptyArray.isPresent() && actualField != null) {
			OpenAPIProperties jsonProperties = (OpenAPIProperties) actualField.getJsonSchemaProperties();
			Object defaultValue = jsonProperties.getDefaultValue();
			if (defaultValue != null) {
				return getDefaultValuesForEmptyArray(actualField, defaultValue);
			}
		}
	
		if ( !oValue.isPresent()){
			if ( field.getDimensions() == 0 && actualField != null) {
				OpenAPIProperties jsonProperties = (OpenAPIProperties) actualField.getJsonSchemaProperties();
				oValue = Optional.ofNullable(jsonProperties.getDefaultValue());
				// Record defaults are stored as JSON text and decoded into an IData; a decode
				// failure leaves the value empty.
				if ( oValue.isPresent() && (actualField.getType() == NSField.FIELD_RECORD || actualField.getType() == NSField.FIELD_RECORDREF)) {
					IData jsonDefaultValue = ContentMapper.parseJSONStringToIData(oValue.get().toString());
					oValue = Optional.ofNullable(jsonDefaultValue);
				}
			}
			if ( field.getDimensions() == 1) {
				// The array default is read from the field itself, not from the resolved reference
				// target.
				OpenAPIProperties jsonProperties = (OpenAPIProperties) field.getJsonSchemaProperties();
				Object defaultValue = jsonProperties.getDefaultValueArray();
				if (defaultValue != null) {
					oValue = Optional.ofNullable(ContentMapper.parseJSONStringToIData(defaultValue.toString()));
				}
			}
		}
		return oValue;
	}

	/**
	 * Scalar fields yield a one-element typed array from formatDataArr; for a BASE64 field that
	 * call returns null, so the result is empty. Record fields yield a Values holding a
	 * one-element Values array under ROOT_ARRAY_KEY, parsed from the default's JSON text.
	 */
	private static Optional<Object> getDefaultValuesForEmptyArray(NSField field, Object defaultValue) {
		if( field.getType() != NSField.FIELD_RECORD  && field.getType() != NSField.FIELD_RECORDREF) 
			return Optional.ofNullable(ContentMapper.formatDataArr(field, new Object[]{ defaultValue }, false));
		
		Values rootArrayData = new Values();
		Values[] rootArray = new Values[1];
		rootArray[0] = Values.use(ContentMapper.parseJSONStringToIData(defaultValue.toString()));
		rootArrayData.put( ContentMapper.ROOT_ARRAY_KEY, rootArray);
		return Optional.ofNullable(rootArrayData);
	}

	/**
	 * Logs and returns null when decoding fails, so callers wrapping the result in
	 * Optional.ofNullable get an empty value. The bytes come from the platform default charset.
	 */
	private static IData parseJSONStringToIData(String jsonString) {
		IDataJSONCoder coder = new IDataJSONCoder();
		try {
			return coder.decodeFromBytes(jsonString.getBytes());
		} catch (IOException e) {
			Server.logError(e);
		}
		return null;
	}

	/**
	 * Reads in 1024-byte chunks until end of stream, then closes the input stream, so callers
	 * cannot read from it afterwards.
	 */
	public static byte[] streamToByteArray(InputStream is) throws IOException {
		byte[] fmBuf = new byte[1024];
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		for (int line = 0; (line = is.read(fmBuf)) != -1;)
			os.write(fmBuf, 0, line);
		is.close();
		os.flush();
		os.close();
		return os.toByteArray();
	}
	
	/**
	 * Joins lines with "\n", so CRLF endings become LF and a trailing newline is dropped.
	 */
	public static String streamToString(InputStream is) {
		return new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))
				.lines()
				.collect(Collectors.joining("\n"));
	}

	/**
	 * A record reference is replaced by the node its target name resolves to in the current
	 * namespace. If no node is found, the reference itself is returned. Any other field is
	 * returned as given, and an empty input gives null.
	 */
	protected static NSField getRefRecord(Optional<NSField> field) {
		Optional<NSField> actualRecord = field.filter(f -> f.getType() == NSField.FIELD_RECORDREF)
				.map(f -> (NSField) Namespace.current().getNode(((NSRecordRef) f).getTargetName()));
		return actualRecord.orElse(field.orElse(null));
	}

	/**
	 * Keeps the URL-decoded text only when decoding changed its length. For example, "a%20b" (5
	 * characters) decodes to "a b" (3 characters) and the decoded form is returned; otherwise the
	 * original string is kept.
	 */
	protected String decodeParameters(Object parameterObject) {
		String value = EncodeURL.decode(parameterObject.toString());
		if (value != null && value.length() != parameterObject.toString().length()) {
			return value;
		} else {
			return parameterObject.toString();
		}
	}
	
	/**
	 * Records the visited record names in recordList, which the caller owns. Every
	 * record-reference child is followed, each with its own copy of the names on its path.
	 */
	public boolean isRecursiveRecord(NSRecord recordField, Queue<String> recordList) {

		Optional<NSField> actualField = Optional.ofNullable(getRefRecord(Optional.ofNullable(recordField)));
		actualField.ifPresent( fld -> recordList.add(fld.getNSName().getFullName()));
		NSField[] childFields = recordField.getFields();
		for (NSField field : childFields) {
			if (field.getType() == NSField.FIELD_RECORDREF) {
				NSField fld = getRefRecord(Optional.ofNullable(field));
				// A child reference whose target name is already on the current path is a cycle.
				// Otherwise the child is searched, and the method returns at the first cycle found
				// along any branch.
				if (fld != null && recordList.contains(fld.getNSName().toString())) {
					return true;
				} else if (isRecursiveRecord((NSRecord) field, new LinkedList<>(recordList))) {
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Adds every field below a record, depth-first, into fieldList; a non-record input adds
	 * nothing. A nested record already in the set is not expanded again, and each nested record is
	 * added after its own children.
	 */
	protected void getFlatListForFields(NSField field, Set<NSField> fieldList) {
		if ( field == null || ( field.getType() != NSField.FIELD_RECORD && field.getType() != NSField.FIELD_RECORDREF) ) {
			return;
		}
		NSField[] fields = ((NSRecord) field).getFields();
		for ( NSField fld : fields ) {
			if ( fld.getType() != NSField.FIELD_RECORD && fld.getType() != NSField.FIELD_RECORDREF) {
				fieldList.add(fld);
			} else {
				if (!fieldList.contains(fld)) {
					getFlatListForFields(fld, fieldList);
				}
				fieldList.add(fld);
			}
		}
	}

	public static String getActualMediaType(Response response, String mediaType) {
		Map<String, Content> contentMap = response.getContent();
		Content content = null;
		String firstContentType = null;
		if ( contentMap != null) {
			content = contentMap.get(mediaType);
			if (content == null) {
				Set<String> medias = contentMap.keySet();
				for (String media : medias) {
					// Remembered as the fallback; which key comes first depends on the content
					// map's iteration order.
					if (firstContentType == null) {
						firstContentType = media;
					}
					String pattern = media.replace("*", "(.*)");
					if (mediaType.contains(";")) {
						// Parameters after ';' are dropped so that only the type and subtype take
						// part in the match.
						mediaType = mediaType.substring(0, mediaType.indexOf(";"));
					}
					if (mediaType.matches(pattern)) {
						content = contentMap.get(media);
						return media;
					}
				}
			}
		}

		//If no declared media type matches, fall back to the first one declared.
		if (content == null) {
			return firstContentType;
		}
		return mediaType;
	}


	/**
	 * Key under which a Values content carries the raw HttpInputStream that formatData reads for
	 * BASE64 and BINARY fields.
	 */
	public static final String CONTENT_STREAM_KEY= "contentStream";
}
