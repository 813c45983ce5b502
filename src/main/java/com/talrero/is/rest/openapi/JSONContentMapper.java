/*
 * Converts between decoded JSON content and the NSField signatures of services, in both
 * directions: mapContentToField and the two mapStringContentToField overloads turn incoming JSON
 * into a pipeline shaped by the signature, while mapFieldToContent and mapFieldToStringContent
 * turn pipeline data back into JSON. Either way the work funnels into mapDocument, which picks a
 * path by dimensions, field type and OpenAPI properties: composed allOf/anyOf/oneOf/not schemas,
 * arrays, records via mapRecord, or single values via mapPrimitivefield. mapRecord consumes keys
 * from the body it reads and hands the leftovers to mapAdditionalFields. JSON roots that are not
 * objects travel under the $rootValue and $rootArray keys, and the source field decides whether
 * read-only and write-only properties are skipped.
 */
package com.talrero.is.rest.openapi;

import com.talrero.is.rest.openapi.exception.InvalidDataFormatException;
import com.talrero.is.util.DateUtil;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.openapi.OpenAPIProperties;
import com.wm.lang.ns.openapi.models.ComposedSchema;
import com.wm.lang.ns.openapi.models.Discriminator;
import com.wm.lang.ns.openapi.models.ParameterType;
import com.wm.lang.ns.openapi.models.Schema;
import com.wm.net.EncodeURL;
import com.wm.util.Config;
import com.wm.util.Name;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.coder.IDataJSONCoder;
import com.wm.util.coder.InvalidDatatypeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Holds only the request source; every mapping call builds its own result Values, so no other
 * state is kept between calls.
 */
public class JSONContentMapper extends ContentMapper {
	/**
	 * Compared with "consumer" in mapDocument: any other value, or null, drops read-only fields on
	 * input and write-only fields on output. It is also passed to every getDefaultValueIfEmpty
	 * call.
	 */
	private String source;
	
	/**
	 * Leaves source null, so read-only and write-only filtering always applies for this instance.
	 */
	public JSONContentMapper() {
	}
	
	
	/**
	 * @param source The source of the mapping request
	 */
	public JSONContentMapper(String source) {
		this.source = source;
    }

	/**
	 * Maps the JSON content to the field signature
	 * 
	 * @param doc      The decoded JSON content
	 * @param schema   The {@link Schema} of the content
	 * @param outField The {@link NSField} signature to align with.
	 * @return The parsed {@link IData} representing the NSField signature.
	 */
	@Override
	public IData mapContentToField(Values doc, Schema schema, NSField outField) {
		// Result pipeline; mapDocument writes the mapped value under outField's name.
		Values pipeline = new Values();
		// An empty decoded document is treated as absent, so mapDocument takes its default-value
		// paths instead of mapping an empty record.
		Optional<Object> document = doc.isEmpty() ? Optional.empty() : Optional.ofNullable(doc);

		
		// Composed schemas other than not map the whole decoded document directly, without
		// unwrapping $rootValue or $rootArray.
		if (schema instanceof ComposedSchema && !(((ComposedSchema) schema).getCompositionType() == ComposedSchema.CompositionType.NOT)) {
			mapDocument(outField, document,pipeline,false);
		}
		else if (schema instanceof ComposedSchema && ((ComposedSchema) schema).getCompositionType() == ComposedSchema.CompositionType.NOT) {
			// A not schema passes the decoded document through untouched under the field name,
			// even when it is empty.
			pipeline.put(outField.getName(), doc);
		}
		else if(doc.containsKey("$rootValue")) {
			// A non-object root held under $rootValue is unwrapped, and only the inner value is
			// mapped onto the field.
			mapDocument(outField,Optional.ofNullable(doc.get("$rootValue")),pipeline,false);
		}
		else if(doc.containsKey("$rootArray")) {
			// Same unwrapping for an array root held under $rootArray; mapDocument then sees an
			// Object[] directly.
			mapDocument(outField,Optional.ofNullable(doc.get("$rootArray")),pipeline,false);
		}
		else {
			mapDocument(outField,document,pipeline,false);
		}
		
		return pipeline;
	}

	/**
	 * Maps the content to String, uses {@link #mapFieldToContent(Schema, NSField, Optional)} to do the transformation
	 * 
	 * @param schema		The {@link Schema} representing the OpenAPI Document
	 * @param inField		The {@link NSField} representing the IDoc.
	 * @param body			The supplied {@link Values} request body
	 * @return				The mapped content as a String, returns null if the mapped content is empty
	 * @throws ServiceException	throws an exception when Json encoding fails
	 */
	@Override
	public String mapFieldToStringContent(Schema schema, NSField inField, Values body) throws ServiceException {
		try {
			// A null body becomes an empty Optional; mapFieldToContent also treats an empty body
			// as absent.
			IData mappedData = mapFieldToContent(schema, inField, Optional.ofNullable(body)); 
			
			// Nothing mapped means no body, so null is returned rather than an empty JSON object.
			if(!mappedData.getCursor().hasMoreData()) {
				return null;
			}
			
			// The same name selects the coder's enum constant and the charset used to turn the
			// bytes back into text, so the two stay in step.
			String encoding = "UTF8";
			IDataJSONCoder jsonCoder = new IDataJSONCoder();
			jsonCoder.setEncoding(IDataJSONCoder.JSON_ENCODING.valueOf(encoding));
			ByteArrayOutputStream encodedStream = new ByteArrayOutputStream();
			jsonCoder.encode(encodedStream, mappedData);
			return new String(encodedStream.toByteArray(), encoding);
		} catch (Exception e) {
			// Any failure, encoding included, is wrapped in a ServiceException.
			throw new ServiceException(e);
		}
	}
	
	/**
	 * Maps the JSON Request into flow service signature
	 * 
	 * @param contentAsString A {@link String} representation of the JSON.
	 * @param schema     The {@link Schema} of the content.
	 * @param field      The {@link NSField} signature to align with.
	 * @return An {@link IData}
	 */
	@Override
	public IData mapStringContentToField(String contentAsString, Schema schema, NSField field)
			throws ServiceException {
		IDataJSONCoder jsonCoder = new IDataJSONCoder();
		IData decodedValues = null;
		try {
			// unescape
			contentAsString = EncodeURL.unescape(contentAsString.getBytes());
			// The content is URL-unescaped first, then decoded from its UTF-8 bytes into IData.
			decodedValues = jsonCoder.decode(new ByteArrayInputStream(contentAsString.getBytes(StandardCharsets.UTF_8)));
		} catch (InvalidDatatypeException | IOException e) {
			// Decode failures become InvalidDataFormatException, using message 166.122 of the REST
			// message bundle with the coder's message as its argument.
			throw new InvalidDataFormatException(BundleUtil.getString(
					BundleUtil.getBundle("com.wm.resources.RESTMsgBundle"), "166.122",
					new Object[] { e.getMessage() }));
		}
		// The decoded data, seen as Values, goes through the same dispatch as already-decoded
		// content.
		return mapContentToField(Values.use(decodedValues), schema, field);
	}
	
	/**
	 * Maps the JSON Request in bytes into flow service signature
	 * 
	 * @param bytes A byte buffer of the JSON data
	 * @param schema The {@link Schema} of the content.
	 * @param field  The {@link NSField} signature to align with.
	 * @return An {@link IData}, or null if the content is empty
	 */
	@Override
	public IData mapStringContentToField(byte[] bytes, Schema schema, NSField field) throws ServiceException {
		IDataJSONCoder jsonCoder = new IDataJSONCoder();
		IData pipeline = null;
		try {
			String contentAsString = EncodeURL.unescape(bytes);
			// Content that is empty after unescaping skips decoding and the method returns null,
			// whereas the String overload always decodes.
			if (!Strings.isEmpty(contentAsString)) {
				IData decodedValues = jsonCoder
					.decode(new ByteArrayInputStream(contentAsString.getBytes(StandardCharsets.UTF_8)));
				pipeline = mapContentToField(Values.use(decodedValues), schema, field);
			}
		} catch (InvalidDatatypeException | IOException e) {
			throw new InvalidDataFormatException(BundleUtil.getString(
					BundleUtil.getBundle("com.wm.resources.RESTMsgBundle"), "166.122",
					new Object[] { e.getMessage() }));
		}
		return pipeline;
	}

	/**
	 * Maps the {@link NSField} signature to JSON content.
	 * 
	 * @param schema     The {@link Schema}
	 * @param outField   The {@link NSField}
	 * @param data       The data to map
	 * @return The mapped {@link IData}
	 */
	@Override
	public IData mapFieldToContent(Schema schema, NSField outField,  Optional<Values>data) {
		Values pipeline = new Values();
		
		if(data.isPresent()) {
			// An empty body counts as absent, so defaults can apply in mapDocument.
			data = data.get().isEmpty() ? Optional.empty() : data;
		}
		
		// For types 2 and 4 the signature is treated as a wrapper record: its child named by
		// schema.getFieldName() is the real body field, and the body entry under that same name is
		// what gets mapped. For any other type nothing is mapped, pipeline stays empty and none of
		// the unwrapping below fires.
		if(outField.getType() == 2
		   ||
		   outField.getType() == 4){	
			// outField is reassigned here, so every lookup below uses the child's name, not the
			// wrapper's.
			outField = ((NSRecord)outField).getFieldByName(schema.getFieldName());
			mapDocument(outField, data.map(dt->dt.get(schema.getFieldName())),pipeline,true);
		}
		// Unwraps the mapped result so the JSON root is the value itself. Example: child "items"
		// mapped to a two-entry IData[] yields {"$rootArray": [two documents]}; a single mapped
		// document becomes the whole result; a scalar ends under $rootValue.
		if(pipeline.getValuesArray(outField.getName())!=null) {
			pipeline.put("$rootArray", pipeline.getValuesArray(outField.getName()));
			pipeline.remove(outField.getName());
		}
		else if(pipeline.getValues(outField.getName())!=null) {
			// The mapped document replaces the pipeline, so its keys become the top-level JSON
			// keys.
			pipeline = pipeline.getValues(outField.getName());
		}
		
		else if(pipeline.get(outField.getName())!=null
				&&
				pipeline.get(outField.getName()).getClass().isArray()) {
			// Arrays that are not document arrays, such as String[], are also moved under
			// $rootArray.
			pipeline.put("$rootArray", pipeline.remove(outField.getName()));
		}
		
		else if(!pipeline.isEmpty()){
			// Reached only when something was mapped but it is neither a document nor an array.
			pipeline.put("$rootValue", pipeline.remove(outField.getName()));
		}
		
		return pipeline;
	}

	/**
	 * Maps the JSON string message.
	 * 
	 * @param jsonString	The {@link String} representation of message.
	 * @param isEncoded Flag to check if message is URL encoded.
	 * @return			A mapped {@link IData} with $rootValue if the request isn't a valid JSON
	 */
	@Override
	public Optional<IData> mapStringToIData(Optional<String> jsonString, boolean isEncoded) {
		IDataJSONCoder jsonCoder = new IDataJSONCoder();
	
		try {
			// ThrowingFunction.uncheck lets the checked exceptions of unescape and decode leave
			// the lambdas, so the catch below receives them.
			if(isEncoded) jsonString = jsonString.map(ThrowingFunction.uncheck(s -> EncodeURL.unescape(s.getBytes())));
			
			// An absent input gives an absent result without any decoding.
			Optional<IData> decodedValues = jsonString.map(ThrowingFunction.uncheck(json->jsonCoder.decode(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)))));
			return decodedValues;
			
		}
		catch(Exception ex) {
			// Text that fails to unescape or decode is kept as a plain string under $rootValue,
			// which mapContentToField later unwraps. If unescaping succeeded and decoding failed,
			// jsonString was already reassigned, so the unescaped text is what gets stored.
			IData rootVal = IDataFactory.create();
			jsonString.ifPresent(json->IDataUtil.put(rootVal.getCursor(),"$rootValue",json));
			return Optional.of(rootVal);
		}
	}
	
	
	/**
	 * Writes one single value: on output formatContent shapes it for JSON; on input a String first
	 * goes through decodeParameters, then formatData converts it to the field's declared type.
	 */
	private void mapPrimitivefield(NSField outField,Object obj,Values values,boolean fieldToContent) {
        if(fieldToContent) values.put(outField.getName(), formatContent(outField, obj));
        else values.put(outField.getName(), formatData(outField, obj instanceof String?decodeParameters(obj):obj));
    }
    
    /**
     * Maps an array field. For types 2 and 4 each non-null Values element is mapped through
     * mapArraFields; null elements are skipped and the results are packed to the front, leaving
     * null slots at the end because the array keeps the input length. An empty input yields a
     * one-element array holding the record's default, or an empty array when there is none; a null
     * input or an array that is not Values[] writes nothing. Other types go through defaulting and
     * then formatContentArr or formatDataArr.
     */
    @SuppressWarnings("unchecked")
    	private void mapDocumentArray(NSField outField, Object[] document, Values pipeline, boolean fieldToContent) {
		
    	if (outField.getType() == 2 || outField.getType() == 4) {
			IData[] dataArray = null;
			if (document instanceof Values[]) {
				dataArray = new IData[document.length];
				int index = 0;
				for (Values val : (Values[]) document) {
					if(val != null) {
						Values values = mapArraFields(outField, val, fieldToContent);
						dataArray[index] = values;
						index++;
					}
				}
			} else if (document != null && document.length == 0) {
				// The default is taken from the referenced record rather than from the array field
				// itself.
				NSField record = getRefRecord(Optional.ofNullable(outField));
				Optional<Object> defaultValues = getDefaultValueIfEmpty(Optional.empty(), record, source);
				if (defaultValues.isPresent()) {
					dataArray = new IData[1];
					dataArray[0] = (IData) defaultValues.get();
				} else {
					dataArray = new IData[0];
				}
			}
			if (dataArray != null) {
				pipeline.put(outField.getName(), dataArray);
			}
		} else {
			// A null array can still produce a default here; the result is then handled as an
			// Object[].
			Optional<Object[]> object = getDefaultValueIfEmpty(Optional.ofNullable(document), outField, source)
					.map(Object[].class::cast);
			if (fieldToContent) {
				object.ifPresent(obj -> pipeline.put(outField.getName(), formatContentArr(outField, obj)));
			} else {
				// Only String[] input has each element run through decodeParameters; other array
				// types are formatted as they arrive.
				Optional<String[]> strArray = object.filter(String[].class::isInstance).map(String[].class::cast)
						.map(obj -> Arrays.stream(obj).map(PipelineTemplate::decodeParameters).toArray(String[]::new));
				if (strArray.isPresent())
					pipeline.put(outField.getName(), formatDataArr(outField, strArray.get(), true));
				else
					object.ifPresent(obj -> pipeline.put(outField.getName(), formatDataArr(outField, obj, true)));
			}
		}
	}
    
    
    /**
     * Maps one array element against the record's child fields. Each child's key is removed from
     * val as it is read, so the caller's element is modified and whatever remains afterwards is
     * treated as additional properties. Children are mapped with defaults applied through
     * mapDocument into a fresh Values, which is returned.
     */
    @SuppressWarnings("rawtypes")
	private Values mapArraFields(NSField outField,Values val,boolean fieldToContent) {
    	
    	Values values = new Values();
    	
    	NSField[] fields = ((NSRecord)outField).getFields();
    	
    	
        for(NSField chField:fields) {
            Object value = val.get(chField.getName());
            // Separates an explicit JSON null from a missing key; get returns null for both.
            boolean nullValue = (value == null && val.containsKey(chField.getName()))? true:false;
            val.remove(chField.getName());
            
            boolean isDefaultValue = false;
            
            // When isRecursiveRecord reports true for a missing type 4 child, isDefaultValue makes
            // mapDocument bypass its array and record branches for that child.
            if(chField.getType() == 4 && value == null) {
            	
            	boolean isRecursive = isRecursiveRecord((NSRecord)chField, new LinkedList<>());
				if(isRecursive) {
					isDefaultValue = true;
				}
            }
            
            Optional<Object> object = getDefaultValueIfEmpty(Optional.ofNullable(value), chField, source);
            // An explicit null with no default, for types 1 and 3, is written as null only when
            // watt.server.rest.includeNullFieldsInResponse is true; otherwise the key is dropped.
            if(nullValue && object.isEmpty()
            		&& (chField.getType() == 1 || chField.getType() == 3)
            ){
            	if(Boolean.parseBoolean(Config.getProperty("false", "watt.server.rest.includeNullFieldsInResponse"))){
            		values.put(chField.getName(), null);
            	}
            } else {
            	 mapDocument(chField, object, values, fieldToContent, isDefaultValue);
            }
        }
        
    	// The keys still in val are those that no declared child field claimed.
    	if(val.size()>0) {
            mapAdditionalFields(Optional.ofNullable(outField), val, values, fieldToContent);
        }
    	
    	return values;
    }


    
    /**
     * Output side of allOf/anyOf/oneOf. When the discriminator property is found in the document,
     * its value, translated through the discriminator mappings to a node name when one is mapped,
     * names the single child to map from the document entry of the same name. Otherwise, with
     * flatten set, the composite is mapped as an ordinary record; without it each child is mapped
     * from its own document entry, and children listed in the composition have their mapped fields
     * merged flat into one result, while other children keep their own names.
     */
    private void mapCompositeFieldsToContent(Optional<NSRecord> anyOfRecord,Optional<Object> document,Values pipeline,OpenAPIProperties openAPIProperties){
        Optional<Discriminator> discriminator = anyOfRecord.map(NSField::getJsonSchemaProperties).map(OpenAPIProperties.class::cast).map(OpenAPIProperties::getDiscriminator);
        Optional<String> discrimiatorPropName = discriminator.map(Discriminator::getPropertyName);
        // getDiscriminatorValue also searches nested documents, so the property can sit below the
        // top level.
        Optional<String> discriminatorValue = discrimiatorPropName.flatMap(name->document.filter(Values.class::isInstance).map(Values.class::cast).map(doc->getDiscriminatorValue(doc, name)));
        Optional<Map<String,String>> mappings =  discriminator.map(Discriminator::getMappings);
        Optional<String> mappingField = discriminatorValue.flatMap(discValue->mappings.map(mapping->mapping.get(discValue)));
        // A mapping target given as a namespace name is reduced to its node name so it can be
        // looked up as a child field name.
        Optional<String> mappingFieldName = mappingField.map(NSName::create).map(NSName::getNodeName).map(Name::toString);
        if(mappingFieldName.isPresent()) discriminatorValue = mappingFieldName; //overriding mapped value to data/xml name
        
        Optional<NSField> discriminatorRecord = discriminatorValue.flatMap(value->anyOfRecord.map(anyOfRec->anyOfRec.getFieldByName(value)));
        // The discriminator value doubles as the key of the document entry that is mapped.
        Optional<Object> discriminatorObject = discriminatorValue.flatMap(value->document.filter(Values.class::isInstance).map(Values.class::cast).map(doc->doc.get(value)));
        
        if(discriminatorObject.isPresent()){
            Values anyOfPipeline = new Values();
            discriminatorRecord.ifPresent(dRecord->mapDocument(dRecord, discriminatorObject, anyOfPipeline, true));
            // The mapped child is stored under the composite record's name, not under the child's.
            discriminatorValue.ifPresent(value->discriminatorObject.ifPresent(obj->anyOfRecord.ifPresent(rec->pipeline.put(rec.getName(), anyOfPipeline.get(value)))));
            
        }
        else {
        	boolean oneOf = openAPIProperties.getOneOf()!=null;
        	Optional<NSField[]> fields = anyOfRecord.map(NSRecord::getFields);
        	if(fields.isPresent()){
        		Values values = new Values();
                
        		// Flatten maps the composite as one record and lifts mapRecord's result out from
        		// under the record name.
        		if(openAPIProperties.getFlatten()!=null && openAPIProperties.getFlatten()==Boolean.TRUE) {
                		mapRecord(anyOfRecord.get(),document,values,true);
                		pipeline.put(anyOfRecord.get().getName(), values.get(anyOfRecord.get().getName()));
                		return;
                }
        		
        		boolean isField = false;
                
                // The composition list names the children whose mapped fields are merged flat
                // instead of nested.
                List<String> compList = getCompList(openAPIProperties);
                
        		for(NSField field:fields.get()){
        			Values anyOfPipeline = new Values();
			              Optional<Object> fieldObject = null;
			              if(document.isPresent()) fieldObject = document.map(Values.class::cast).map(doc->doc.get(field.getName()));
			              if((field.getType()==2)||(field.getType()==4)) fieldObject = document.filter(Values.class::isInstance).map(Values.class::cast).map(doc->doc.get(field.getName()));
			              
			              final Optional<Object> finalFieldObject = fieldObject;
			              // Children without an entry in the document are not mapped and
			              // contribute nothing.
			              fieldObject.ifPresent(fldObject->mapDocument(field, finalFieldObject, anyOfPipeline, true));
			              
			              // Example: with allOf [A, B] and record children A and B, the mapped
			              // fields of A and of B land side by side in one document instead of
			              // under "A" and "B".
			              if(compList.contains(field.getName()) && (field.getType() == 2 || field.getType() == 4)) {
			              		Values fieldData = anyOfPipeline.getValues(field.getName());
			              		if(fieldData!=null && !fieldData.isEmpty()) {
			              			values.copyFrom(fieldData);
			              		}
			              }
			              else {
			              		Object fieldData = anyOfPipeline.getValue(field.getName());
			              		if(fieldData!=null) {
			              			values.put(field.getName(), fieldData);
			              		}
			              }
                }
        		if(isField) {
        			anyOfRecord.ifPresent(rec->pipeline.put(rec.getName(), values.get("$rootValue")));
        		} else {
        			// The merged result is stored under the composite's name, even when nothing
        			// was mapped.
        			anyOfRecord.ifPresent(rec->pipeline.put(rec.getName(), values));
        		}
        	}
        }
    }
    
    /**
     * Only one composition list is used, preferring allOf, then anyOf, then oneOf; with none of
     * them the list is empty and no child is merged flat.
     */
    private List<String> getCompList(OpenAPIProperties openAPIProperties){
    	if(openAPIProperties.getAllOf()!=null) return Arrays.asList(openAPIProperties.getAllOf());
    	if(openAPIProperties.getAnyOf()!=null) return Arrays.asList(openAPIProperties.getAnyOf());
    	if(openAPIProperties.getOneOf()!=null) return Arrays.asList(openAPIProperties.getOneOf());
    	return new ArrayList<String>(0);
    }
    
    /**
     * Looks for the property at this level first, then depth-first through nested IData values,
     * returning the first non-null match; values held in IData[] are not searched. Example:
     * {"pet": {"petType": "cat"}} with property petType yields "cat".
     */
    private String getDiscriminatorValue(IData document, String discrinator) {
        String discriminatorValue = IDataUtil.getString(document.getCursor(), discrinator);
        if(discriminatorValue==null) {
            IDataCursor cur = document.getCursor();
            while(cur.next()){
                Object obj = cur.getValue();
                if(obj instanceof IData){
                   discriminatorValue = getDiscriminatorValue((IData)obj, discrinator);
                   if(discriminatorValue!=null) return discriminatorValue;
                }
            }
            return discriminatorValue;
        }
        return discriminatorValue;
    }

    /**
     * Input side of allOf/anyOf/oneOf, building one Values for the composite. The discriminator
     * comes from the record or, if it has none, from the target of a record reference; its value
     * in the top-level document, mapped to a node name when a mapping exists, selects the child
     * onto which the whole document is mapped. Without a discriminator value, flatten maps the
     * whole document as one record; otherwise composition members are each mapped from a copy of
     * the document and the remaining children as ordinary record fields with defaults.
     */
    private void mapCompositeContentToField(Optional<NSRecord> anyOfRecord,Optional<Object> document,Values pipeline,OpenAPIProperties openAPIProperties){
    			Values anyofPipeline =new Values();
    			Optional<Discriminator> discriminator = anyOfRecord.map(NSField::getJsonSchemaProperties).map(OpenAPIProperties.class::cast).map(OpenAPIProperties::getDiscriminator);
    			if(discriminator.isEmpty() && anyOfRecord.get() instanceof NSRecordRef  ) {
    				Optional<NSRecord> targetRec = Optional.of(((NSRecordRef)anyOfRecord.get()).getNSRecord());
    				discriminator = targetRec.map(NSField::getJsonSchemaProperties).map(OpenAPIProperties.class::cast).map(OpenAPIProperties::getDiscriminator);
    			}
    			Optional<String> discrimiatorPropName = discriminator.map(Discriminator::getPropertyName);
    			// Only the top level of the document is searched here, unlike the output side, and
    			// the value is cast to String.
    			Optional<String> discrimatorValue = discrimiatorPropName.flatMap(name->document.filter(Values.class::isInstance).map(Values.class::cast).map(doc->doc.get(discrimiatorPropName.get())).map(String.class::cast));
    			Optional<Map<String,String>> mappings =  discriminator.map(Discriminator::getMappings);
    			Optional<String> mappingField = discrimatorValue.flatMap(discValue->mappings.map(mapping->mapping.get(discValue)));
    			Optional<String> mappingFieldName = mappingField.map(NSName::create).map(NSName::getNodeName).map(Name::toString);
    			if(mappingFieldName.isPresent()) discrimatorValue = mappingFieldName; //overriding mapped value to data/xml name
    			if(discrimatorValue.isPresent()){
    				
    				// With flatten and a mapped discriminator, the mapping target is fetched from
    				// the namespace and the document is mapped against that record directly; the
    				// result is taken from under the node name.
    				if(openAPIProperties.getFlatten()!=null && openAPIProperties.getFlatten()==Boolean.TRUE && mappingField.isPresent()) {
                		Values values = new Values();
                		Optional<NSField> discriminatorRecord = Optional.of((NSField)Namespace.current().getNode(mappingField.get()));
                		discriminatorRecord.ifPresent(dRecord->mapRecord((NSRecord)dRecord, document, values, false));
                		pipeline.put(anyOfRecord.get().getName(), values.get(mappingFieldName.get()));
                		return ;
        		    }
                    Optional<NSField> discriminatorRecord = discrimatorValue.flatMap(value->anyOfRecord.map(anyOfRec->anyOfRec.getFieldByName(value)));
                    // The whole document, not an entry within it, is mapped onto the selected
                    // child.
                    discriminatorRecord.ifPresent(dRecord->mapDocument(dRecord, document, anyofPipeline, false));
                }
                else {
                		Optional<NSField[]> fields = anyOfRecord.map(NSRecord::getFields);
                		if(fields.isPresent()){
                			boolean oneOf = openAPIProperties.getOneOf()!=null;
                			if(openAPIProperties.getFlatten()!=null && openAPIProperties.getFlatten()==Boolean.TRUE) {
                				Values values = new Values();
                				
                				// mapRecord removes the keys it reads from the body, so an IData
                				// document is deep-cloned first and the caller's document keeps
                				// all its keys.
                				Optional<Object> clonedValue = null;
                				if(document.isPresent()) {
                					if(document.get() instanceof IData) {
                						clonedValue = document.map(IData.class::cast).map(ThrowingFunction.uncheck(IDataUtil::deepClone)).map(Object.class::cast);
                					} else {
                						clonedValue = Optional.of(document.get());
                					}
                				} else {
                					// With no document clonedValue is still null here, so
                					// ofNullable yields an empty Optional.
                					clonedValue = Optional.ofNullable(clonedValue);	
                				}
                				
                				// Documents and document arrays are mapped as one record; any
                				// other value is stored as it is under the composite's name.
                				if(clonedValue.get() instanceof IData || clonedValue.get() instanceof IData[]) {
                					mapRecord(anyOfRecord.get(),clonedValue,values,false);
                					pipeline.put(anyOfRecord.get().getName(), values.get(anyOfRecord.get().getName()));
                				}
                				else  {
                					pipeline.put(anyOfRecord.get().getName(), clonedValue.get());
                				}
                				
                		    return;
                		    }
                		    List<String> compList = getCompList(openAPIProperties);
                			for(NSField field:fields.get()){
									// Each composition member is mapped from its own copy of the
									// whole document, so every member sees all keys, including
									// those another member has already consumed.
									if(compList.contains(field.getName())){
											Values values = new Values();
											Optional<Object> clonedValue = null;
											if(document.isPresent()) {
												if(document.get() instanceof IData) {
													clonedValue = document.map(IData.class::cast).map(ThrowingFunction.uncheck(IDataUtil::deepClone)).map(Object.class::cast);
												} else {
													clonedValue = Optional.of(document.get());	
												}
											} else {
												clonedValue = Optional.ofNullable(clonedValue);	
											}
											if(openAPIProperties.getFlatten()!=null && openAPIProperties.getFlatten()==Boolean.TRUE) {
												mapRecord(anyOfRecord.get(), clonedValue,values,false);
											} else {
												mapDocument(field, clonedValue, values, false);
											}

											if(field.getType()==4 || field.getType()==2) {
												// A single member document is trimmed to the keys
												// its record declares and stored only if something
												// remains; member arrays are stored untouched.
												if(field.getDimensions()==0) {
													Values cleanedPipeline =  removeOtherFields(values.getValues(field.getName()), (NSRecord)field);
													if(cleanedPipeline != null && !cleanedPipeline.isEmpty()) { //avoiding empty values
														anyofPipeline.put(field.getName(), cleanedPipeline);
													}
												}
												else {
													anyofPipeline.put(field.getName(), values.get(field.getName()));
												}
												
											}
											else {
												if(values.get(field.getName())!=null) anyofPipeline.put(field.getName(), values.get(field.getName()));
											}
											// For oneOf the loop stops once anyofPipeline holds
											// any value, but only after a member whose type is
											// neither 2 nor 4; members of those types never stop
											// it.
											if(oneOf && !anyofPipeline.isEmpty() && field.getType()!=4 && field.getType()!=2) break;
									} else {
										// Children outside the composition are handled like
										// mapRecord's children: read by key from a copy of the
										// document, defaulted, and written as null only when the
										// key was present and
										// watt.server.rest.includeNullFieldsInResponse is true.
										// Keys are not removed from the caller's document here.
										final NSField childField = field;
										String key = childField.getName();
										Optional<Object> bData = null;
										if(document.isPresent()) {
											if(document.get() instanceof IData) {
												bData = document.map(Values.class::cast).map(ThrowingFunction.uncheck(IDataUtil::deepClone)).map(Object.class::cast);
											} else {
												bData = Optional.of(document.get());	
											}
										} else {
											bData = Optional.ofNullable(bData);	
										}
										ParameterType pType = ParameterType.getParameterType(childField);
										Optional<Object> object = bData.map(body->((Values)body).get(key));
										boolean keyPresent = false;
										if(bData.isPresent())
											keyPresent = ((Values)bData.get()).containsKey(key);
										
										boolean isDefaultValue = false;
										
										// Same isRecursiveRecord check as in mapArraFields,
										// flagging a missing type 4 child so mapDocument bypasses
										// its record branches.
										if(childField.getType() == 4 && !object.isPresent()) {
											
											boolean isRecursive = isRecursiveRecord((NSRecord)childField, new LinkedList<>());
											if(isRecursive) {
												isDefaultValue = true;
											}
										}
										
										object = getDefaultValueIfEmpty(object,childField,source);
										if(object.isPresent()) {			
											mapDocument(childField, object, anyofPipeline, false, isDefaultValue);
										}
										else if(keyPresent&&Boolean.parseBoolean(Config.getProperty("false", "watt.server.rest.includeNullFieldsInResponse"))) {
											anyofPipeline.put(key, null);
										}
									}	
							}
                		}
                }
	        // Unless a flatten branch returned earlier, the assembled Values is stored under the
	        // composite's name even when empty.
	        anyOfRecord.ifPresent(rec->pipeline.put(rec.getName(), anyofPipeline));
    }
    
    /**
     * Removes, in place, every key that names no field of the record, and returns the same object;
     * null or empty input comes back unchanged. Example: {id, extra} against a record declaring
     * only id leaves {id}.
     */
    private Values removeOtherFields(Values pipeline, NSRecord self) {
    		if(pipeline != null && !pipeline.isEmpty()) {
    			String[] keys = pipeline.getValueKeys();
	        for(String key : keys) {
	        		if(self.getFieldsByName(key) == null) {
	        			pipeline.remove(key);
	        		}
	        }
    		}
        return pipeline;
    }
    
    private NSField getLastAllOfParent(NSField field) {
    		NSField actualField = getRefRecord(Optional.ofNullable(field));
    		if(field != null && (field.getType() == 4 || field.getType() == 2 )) {
    			if(actualField.getJsonSchemaProperties() != null && ((OpenAPIProperties) actualField.getJsonSchemaProperties()).getAllOf() != null) {
    				NSField parent = field.getParentField();
    				if(parent == null) return field;
    				return getLastAllOfParent(parent);
    			} else {
    				return field;
    			}
    		} else {
    			return field;
    		}
    }
    
    /**
     * Single-value composed path. Properties are read from the referenced record: allOf, oneOf or
     * anyOf delegate to the output or input composite mapper by direction, and not copies the
     * document through unchanged. The record itself, when it is an NSRecord, is what gets mapped;
     * otherwise the composite mappers receive an empty record.
     */
    private void mapComposedDocuments(Optional<NSField> record,Optional<Object> document,Values pipeline,boolean fieldToContent) {
    		Optional<NSField> actuaField = Optional.ofNullable(getRefRecord(record));
        Optional<OpenAPIProperties> properties = actuaField.map(NSField::getJsonSchemaProperties).map(OpenAPIProperties.class::cast);
        Optional<OpenAPIProperties> composeProperties = properties.filter(prop->prop.getAllOf()!=null ||prop.getOneOf()!=null||prop.getAnyOf()!=null);
        composeProperties.ifPresent(prop->{
        		if(fieldToContent) mapCompositeFieldsToContent(record.filter(NSRecord.class::isInstance).map(NSRecord.class::cast), document, pipeline, composeProperties.get());
        		else mapCompositeContentToField(record.filter(NSRecord.class::isInstance).map(NSRecord.class::cast), document, pipeline, composeProperties.get());
        });
        Optional<OpenAPIProperties> notProperties = properties.filter(prop->prop.getNot()!=null);
        
        notProperties.ifPresent(prop->record.ifPresent(rec->document.ifPresent(doc->pipeline.put(rec.getName(),doc))));
    }

    /**
     * Maps each Values element of a composed array through the composite mapper for the direction,
     * taking each element's result from under the record's name. Example: two elements give a
     * two-entry IData[] stored under the record name. Input that is not a Values[] writes nothing.
     */
    private void mapComposedDocumentsArray(NSField record,Optional<Object> document,Values pipeline,boolean fieldToContent,OpenAPIProperties properties) {
			    Optional<NSRecord> compositeRecord = Optional.ofNullable(record).filter(NSRecord.class::isInstance).map(NSRecord.class::cast);
				if(fieldToContent) {
						Optional<Values[]> documentArray = document.filter(Values[].class::isInstance).map(Values[].class::cast);
				        if(documentArray.isPresent()){
				            IData[] dataArray = new IData[documentArray.get().length];
				            int index =0;
				            for(Values value:documentArray.get()) {
				            		Values result = new Values();
				                mapCompositeFieldsToContent(compositeRecord,Optional.ofNullable(value),result,properties);
				                dataArray[index] = result.getValues(record.getName());
				                index++;
				            }
				            pipeline.put(record.getName(), dataArray);
				        }
				} else {
						Optional<Values[]> documentArray = document.filter(Values[].class::isInstance).map(Values[].class::cast);
				        if(documentArray.isPresent()){
				            IData[] dataArray = new IData[documentArray.get().length];
				            int index =0;
				            for(Values value:documentArray.get()) {
				            		Values result = new Values();
				                mapCompositeContentToField(compositeRecord,Optional.ofNullable(value),result,properties);
				                dataArray[index] = result.getValues(record.getName());
				                index++;
				            }
				            pipeline.put(record.getName(), dataArray);
				        }
				}
    }
    
    /**
     * Entry point with isDefaultValue false, used wherever no recursion flag applies.
     */
    private void mapDocument(NSField record,Optional<Object> document,Values pipeline,boolean fieldToContent) {
    		mapDocument(record, document, pipeline, fieldToContent, false);
    }
    
    /**
     * Central dispatcher behind every mapping path. It resolves a reference to read OpenAPI
     * properties, then in order: drops read-only fields on input and write-only fields on output
     * unless source is consumer; passes not schemas through; sends composed arrays and composed
     * single values to the composite mappers, or to mapAnyTypeFields for type 3 with anyOf or
     * oneOf; maps other arrays via mapDocumentArray, records via mapRecord or their defaults, and
     * everything else as a single value. Any exception is logged and rethrown as
     * InvalidDataFormatException.
     */
    private void mapDocument(NSField record,Optional<Object> document,Values pipeline,boolean fieldToContent,boolean isDefaultValue) {
        Optional<Values> values = document.filter(Values.class::isInstance).map(Values.class::cast);
        Optional<NSField> actuaField = Optional.ofNullable(getRefRecord(Optional.ofNullable(record)));
    		// Properties count only when the resolved field carries a JSON schema extension;
    		// otherwise every property-based check below is skipped.
    		Optional<NSField> jsonSchemaRecord = actuaField.filter(NSField::isJSONSchemaExtension);
        Optional<OpenAPIProperties> properties = jsonSchemaRecord.map(NSField::getJsonSchemaProperties).map(OpenAPIProperties.class::cast);
        boolean isReadOnly = properties.map(OpenAPIProperties::getReadOnly).filter(Boolean::booleanValue).orElse(false);
        boolean isWriteOnly = properties.map(OpenAPIProperties::getWriteOnly).filter(Boolean::booleanValue).orElse(false);
        
      //Unless the source is a consumer, skip read-only fields on input and write-only fields on output
	      if (source == null || !source.equals("consumer")) {
	    	  if (!fieldToContent && isReadOnly) {
	    		  return;
	    	  }
	    	  
	    	  if (fieldToContent && isWriteOnly) {
	    		  return;
	    	  }
	      }
	      
       
        Optional<OpenAPIProperties> compProperties = properties.filter(prop->prop.getAllOf()!=null ||prop.getOneOf()!=null||prop.getAnyOf()!=null || prop.getNot()!=null);
        Optional<OpenAPIProperties> notProperties = properties.filter(p->p.getNot()!=null);
        properties.filter(prop->prop.getFlatten()!=null && prop.getFlatten()==Boolean.TRUE).isPresent();
        
        if(notProperties.isPresent()) { //Not schema validation, doesn't modify any bytes
        		document.ifPresent(cont->pipeline.put(record.getName(), cont));
        		return;
        }
        try {
            // A set isDefaultValue bypasses this array branch; a one-dimensional field then
            // matches neither branch and nothing is written.
            if(record.getDimensions()==1 && !isDefaultValue){
            		if(compProperties.isPresent()){ //handling allOf/anyOf/oneOf/not document
            			if(record.getType()==3 && (compProperties.get().getAnyOf() != null  || compProperties.get().getOneOf() != null )) {
            				mapAnyTypeFields(record,document,pipeline,fieldToContent);
            			}
            			else {
	                mapComposedDocumentsArray(record, document, pipeline, fieldToContent, compProperties.get());
            			}
            			return;
            		}
                // An array wrapped under $rootArray is mapped from inside the wrapper; a bare
                // Object[] document is handled on the next line.
                values.filter(val->val.containsKey("$rootArray")).ifPresent(val->mapDocumentArray(record, (Object[])val.get("$rootArray"), pipeline,fieldToContent));
                if(document.isPresent()) document.filter(Object[].class::isInstance).map(Object[].class::cast).ifPresent(val->mapDocumentArray(record,val,pipeline,fieldToContent));
                else mapDocumentArray(record,null,pipeline,fieldToContent);
                return;
            }
            else if(record.getDimensions()==0){
            			if(compProperties.isPresent()){
            				if(record.getType()==3 && (compProperties.get().getAnyOf() != null || compProperties.get().getOneOf() != null)) {
                				mapAnyTypeFields(record,document,pipeline,fieldToContent);
                			}
            				else {
            					mapComposedDocuments(Optional.ofNullable(record), document, pipeline, fieldToContent);
            				}
            				return;
                }
							
                // Present record data goes through mapRecord; absent data stores the record's
                // default, and only when that default is a Values.
                if((record.getType()==4 || record.getType()==2) && !isDefaultValue){
                    if(document.isPresent()){
                        mapRecord((NSRecord)record,document,pipeline,fieldToContent);
                        return;
                    }
                    else {
                        Optional<Object> defaultValues = getDefaultValueIfEmpty(document, record, source);
                        defaultValues.filter(Values.class::isInstance).map(Values.class::cast).ifPresent(dv->pipeline.put(record.getName(), dv));
                        return;
                    }
                }
                
                
                ParameterType pType = ParameterType.getParameterType(record);
								// Binary and base64 fields are mapped as they arrive, whatever the
								// document's shape.
								if(pType==ParameterType.BINARY || pType==ParameterType.BASE64) document.ifPresent(val->mapPrimitivefield(record,val,pipeline,fieldToContent));
								// A document supplied for a type 1 field is encoded to a JSON
								// string, and that string is what gets mapped.
								if(values.isPresent() && values.get().size()>0 &&  record.getType() == 1 ) {
									IDataJSONCoder coder = new IDataJSONCoder();
									values.map(ThrowingFunction.uncheck(val->new String(coder.encodeToBytes(val)))).ifPresent(val->mapPrimitivefield(record,val,pipeline,fieldToContent));
								};
								
								// For an UNKNOWN parameter type the document is mapped again
								// below, and that later put replaces any value stored above under
								// the same name.
								if(values.isPresent() && pType != ParameterType.UNKNOWN) {
									return;
								}
								
								document.ifPresent(val->mapPrimitivefield(record,val,pipeline,fieldToContent));
								
            }
        }
        catch(Exception e) {
        		Server.logError(e);
            throw new InvalidDataFormatException(e.getMessage());
        }
        
    }
    
    /**
     * Converts the value of a field whose anyOf or oneOf lists type names. On input, strings and
     * string arrays are tried as date, then datetime, then string; Long as integer, int64, int32;
     * Float as number, double, float; Boolean as boolean; documents and document arrays through
     * getTypedValueForMixedType. On output, Dates become strings and numbers are widened. The
     * first conversion that succeeds wins.
     */
    private void mapAnyTypeFields(NSField field,Optional<Object> document,Values pipeline,boolean fieldToContent) {

						if(!fieldToContent) { //content to field: convert to the declared types
								OpenAPIProperties properties = (OpenAPIProperties) field.getJsonSchemaProperties();
								String[] compArr = properties.getAnyOf();
								// anyOf takes precedence; oneOf is used only when anyOf is absent.
								if(compArr==null) compArr = properties.getOneOf();
																
								List<String> types =  Arrays.stream(compArr).toList();
								Object value = document.get();
								Object typedValue = null;
							
								if(value instanceof String[] ) {
											if(types.contains("array[string($date)]")) {
												try {
														// Parse failures are swallowed so the next listed
														// type can still be tried.
														typedValue =(Object) Arrays.stream((String[]) value).map(s->DateUtil.stringToDate(s.trim())).toArray(Date[]::new);
												}
												catch(Exception ex) {}
											}
											if(typedValue==null && types.contains("array[string($datetime)]")) {
												try {
														typedValue =(Object)Arrays.stream((String[]) value).map(s->DateUtil.stringToDatetime(s.trim())).toArray(Date[]::new);
												}
												catch(Exception ex) {}
											}
								} 
								else if(value instanceof String) {
											if(types.contains("string($date)")) {
												try {
													typedValue = DateUtil.stringToDate(value.toString().trim());
												}
												catch(Exception ex) {}
											}
											if(typedValue==null && types.contains("string($datetime)")) {
												try {
													typedValue = DateUtil.stringToDatetime(value.toString().trim());
												}
												catch(Exception ex) {}
											}
											if(typedValue==null && types.contains("string")) {
													typedValue = value.toString();
											}
								}
								else if(value instanceof Long) {
										if(types.contains("integer")) {
											try{
												// Example: types ["integer($int64)"] with Long 42:
												// the integer test fails, so Long.valueOf("42")
												// keeps 42 as a Long; with ["integer"] listed it
												// becomes BigInteger 42.
												typedValue = new BigInteger(value.toString().trim());
											} catch(Exception ex) {}
										}
										if(typedValue==null && types.contains("integer($int64)")) {
											try{
												typedValue = Long.valueOf(value.toString().trim());
											} catch(Exception ex) {}
										}
										if(typedValue==null && types.contains("integer($int32)")) {
											try{
												typedValue = Integer.valueOf(value.toString().trim());
											} catch(Exception ex) {}
										}
								}
								else if (value instanceof Float) {
											if(types.contains("number")) {
												try{
												// A plain number wins over double and float, giving
												// a BigDecimal built from the Float's decimal text.
												typedValue = new BigDecimal(value.toString().trim());
												} catch(Exception ex) {}
											}
											if(typedValue==null && types.contains("number(double)")) {
												try{
												typedValue = Double.valueOf(value.toString().trim());
												} catch(Exception ex) {}
											}
											if(typedValue==null && types.contains("number($float)")) {
												try{
												typedValue = Float.valueOf(value.toString().trim());
												} catch(Exception ex) {}
											}
								}
								
								else if (value instanceof Boolean) {
											if(types.contains("boolean")) {
												try{
												typedValue = Boolean.valueOf(value.toString().trim());
												} catch(Exception ex) {}
											}
								}
								else if (value instanceof IData) {
										// Documents are matched against document types named in
										// the list; see getTypedValueForMixedType.
										typedValue = getTypedValueForMixedType(compArr, document, value, fieldToContent,false);
								}
								else if (value instanceof IData[]) {
										typedValue = getTypedValueForMixedType(compArr, document, value, fieldToContent,true);
								} 
								
									if(typedValue==null) {
										typedValue = value; //the value matches none of the listed types, keep it as is
								}
									
								pipeline.put(field.getName(), typedValue);
						} 
						else { //field to content: convert to the JSON representation
									OpenAPIProperties properties = (OpenAPIProperties) field.getJsonSchemaProperties();
									String[] compArr = properties.getAnyOf();
									if(compArr==null) compArr = properties.getOneOf();
									List<String> types =  Arrays.stream(compArr).toList();
									Object value = document.get();
									Object typedValue = null;
								
									if(value instanceof Date[] ) {
												if(types.contains("array[string($date)]")) {
													// Date wins over datetime when both are listed,
													// because the else-if stops at the first match.
													typedValue = (Object) Arrays.stream((Date[]) value).map(s->DateUtil.dateToString(s)).toArray(String[]::new);
												}
												else if(types.contains("array[string($datetime)]")) {
													typedValue =(Object) Arrays.stream((Date[]) value).map(s->DateUtil.datetimeToString(s)).toArray(String[]::new);
												}
									} 
									else if(value instanceof Date) {
												if(types.contains("string($date)")) {
													typedValue = DateUtil.dateToString((Date)value);
												}
												else if(types.contains("string($datetime)")) {
													typedValue = DateUtil.datetimeToString((Date)value);
												}
									}
									else if(value instanceof Long) {
											// Long and Float values are converted only when plain
											// integer or number is listed; otherwise they are kept
											// as they are.
											if(types.contains("integer")) {
												try{
													typedValue = new BigInteger(value.toString().trim());
												} catch(Exception ex) {}
											}
									}
									else if (value instanceof Float) {
												if(types.contains("number")) {
													try{
													typedValue = new BigDecimal(value.toString().trim());
													} catch(Exception ex) {}
												}
									}
									
									else if (value instanceof Boolean) {
												if(types.contains("boolean")) {
													try{
													typedValue = Boolean.valueOf(value.toString().trim());
													} catch(Exception ex) {}
												}
									}
									else if (value instanceof IData) {
											typedValue = getTypedValueForMixedType(compArr, document, value, fieldToContent,false);
									}
									else if (value instanceof IData[]) {
											typedValue = getTypedValueForMixedType(compArr, document, value, fieldToContent,true);
									} 
									
										if(typedValue==null) {
											typedValue = value; //the value matches none of the listed types, keep it as is
									}
									
									pipeline.put(field.getName(), typedValue);
						}
						
		
	}
    
    /**
     * Treats each composition entry as a possible namespace document type and maps the value
     * against every one that exists and fits its shape: single documents against non-array entries
     * via mapRecord, document arrays against array entries via mapDocumentArray. If any entry
     * matched, the first value written to the scratch Values is returned; otherwise the value is
     * returned unchanged.
     */
    private Object getTypedValueForMixedType(String[] compArr,Optional<Object> document,Object value,boolean fieldToContent,boolean arrayValue) {
    		 Values values = new Values();
         boolean isProcessed = false;
          for(String comp : compArr) {
          	boolean isArray = false;
          	String doctypeName = comp;
          	// Example: "object(pkg:Doc)" gives the name "pkg:Doc"; a bare "object" is left as it
          	// is.
          	if(comp.startsWith("object") && !comp.equals("object")) {
          		doctypeName = doctypeName.substring(comp.indexOf("(") + 1,
							comp.lastIndexOf(")"));
          	}
          	// This uses comp rather than the name computed so far, so text before "{" replaces any
          	// object(...) result.
          	if(comp.contains("{")) {
          		doctypeName = comp.substring(0, comp.indexOf("{"));
          	}
          	if(comp.contains("array[")) {
          		// Drops the six-character "array[" prefix from the name computed so far. Example:
          		// "array[pkg:Doc{...}]" becomes "array[pkg:Doc" above and "pkg:Doc" here.
          		doctypeName = doctypeName.substring(6);
          		isArray = true;
          	}
          	if(!arrayValue && !isArray) {
          		// validateName returning null is taken as a valid name; the node must also exist
          		// and be an NSRecord.
          		if(NSName.validateName(doctypeName) == null && Namespace.current().nodeExists(NSName.create(doctypeName))
          				) {
							NSNode node = Namespace.current().getNode(doctypeName);
							if(node instanceof NSRecord) {
								isProcessed = true;
								// Every matching entry writes into the same values, and
								// values.get(0) below returns the first entry written.
								mapRecord((NSRecord)node, document, values, fieldToContent);
							}
							
            }
          	}
          	else if(arrayValue && isArray){
          		if(NSName.validateName(doctypeName) == null && Namespace.current().nodeExists(NSName.create(doctypeName))
          				) {
          			NSNode node = Namespace.current().getNode(doctypeName);
          			if(node instanceof NSRecord) {
          				isProcessed = true;
								mapDocumentArray((NSRecord) node, (Values[])value , values, fieldToContent);
							}
          		}
          	}
          }
				
				Object typedValue;
				if(isProcessed) {
					typedValue = values.get(0);
				}
				else {
					typedValue = value;
				}
				return typedValue;
		}

		
    /**
     * Maps a record by walking its declared children against the body: each child's value is
     * looked up by name, defaulted through getDefaultValueIfEmpty, and mapped with mapDocument
     * into a new Values stored under the record's name. Processed keys are removed from the body,
     * so the caller's Values is modified and the leftovers go to mapAdditionalFields. A key
     * present but mapping to nothing is written as null always on input, and on output only when
     * watt.server.rest.includeNullFieldsInResponse is true.
     */
    private void mapRecord(NSRecord record,Optional<Object> bodyData,Values pipeline,boolean fieldToContent) {
			    Values values = new Values();
        	// A body that is not a Values, such as a plain string, leaves each child to its
        	// default, except binary and byte children, which receive the body itself.
        	Optional<Values> bData = bodyData.filter(Values.class::isInstance).map(Values.class::cast);
	         
	        for(NSField childField:record.getFields()) {
	            String key = childField.getName();
	            ParameterType pType = ParameterType.getParameterType(childField);
	            Optional<Object> object = bData.map(body->body.get(key));
	            boolean keyPresent = false;
	            if(bData.isPresent())
		            keyPresent = bData.get().containsKey(key);
	            // JSON Object in case of binary type can either be in base 64 encoded string or not
	            if (!object.isPresent() && (pType == ParameterType.BINARY || pType == ParameterType.BYTE))
	            	object = bodyData;
	            
	            boolean isDefaultValue = false;
	            
	            // Same isRecursiveRecord check as in mapArraFields, so a missing type 4 child of
	            // this kind bypasses mapDocument's record branches.
	            if(childField.getType() == 4 && !object.isPresent()) {
	            	
	            	boolean isRecursive = isRecursiveRecord((NSRecord)childField, new LinkedList<>());
					if(isRecursive) {
						isDefaultValue = true;
					}
	            }
	            
	            //Compute default values
	            object = getDefaultValueIfEmpty(object,childField, source);
	            
	            //remove the processed key/value - we have to send unknown keys to service as additional fields
	            bData.ifPresent(body->body.remove(key));
	            
	            if(object.isPresent()) {			
	                mapDocument(childField, object, values, fieldToContent, isDefaultValue);
	            }
	            else if(keyPresent) {
	            	if(!fieldToContent || Boolean.parseBoolean(Config.getProperty("false", "watt.server.rest.includeNullFieldsInResponse"))) {
	            		values.put(key, null);
	            	}
	            }
	        }
	        // Example: body {id:1, note:"x"} against a record declaring only id leaves {note:"x"}
	        // for mapAdditionalFields.
	        bData.filter(body->body.size()>0).ifPresent(body->mapAdditionalFields(Optional.ofNullable(record), body, values, fieldToContent));
	        // Stored even when empty, so a mapped record always yields an entry under its name.
	        pipeline.put(record.getName(), values);
	        
	}

    /*  Additional Properties mapping to Service
     		null -> allows anything.
     		true -> allows anything.
     		false -> not allows
     		[field Name] -> document type; document values are mapped against it,
     		                other values against its first field
    */
    
    private void mapAdditionalFields(Optional<NSField> record, Values values, Values pipeline ,boolean fieldToContent) {
    		Optional<NSField> field = record.filter(fld->fld.getDimensions()==1);
    		if(!field.isPresent()) {
    			field = record.filter(fld->fld.getDimensions()==0).map(fld->getRefRecord(Optional.of(fld)));
    		}
    		// additionalProperties is read from the referenced record and only when it carries a
    		// JSON schema extension; when absent the leftovers are copied through as for true.
    		Optional<NSField> actuaField = Optional.ofNullable(getRefRecord(record));
    		Optional<String> additionalProperty = actuaField.filter(NSField::isJSONSchemaExtension).map(NSField::getJsonSchemaProperties).map(OpenAPIProperties.class::cast).map(OpenAPIProperties::getAdditionalProperties);
    		Optional<String> schemaProperty = additionalProperty.filter(prop->!(prop.equalsIgnoreCase("true") || prop.equalsIgnoreCase("false")));
    		Optional<NSRecord> schema = schemaProperty.map(prop->Namespace.current().getNode(prop)).map(NSRecord.class::cast);
    		
    		if(schema.isPresent()) {
    			Enumeration<String> keys = values.keys();
    			while(keys.hasMoreElements()) {
    				String key = keys.nextElement();
    				Optional<Object> value = Optional.ofNullable(values.get(key));
    				Optional<Object> valuesObject = value.filter(Values.class::isInstance);
    				// A leftover document is mapped against the schema record and the result
    				// renamed from the record's name to the leftover key. Example: leftover
    				// "extra" holding a document ends up as pipeline["extra"] shaped by that
    				// record.
    				if(valuesObject.isPresent()) {
    						valuesObject.ifPresent(val->mapDocument(schema.get(), valuesObject, pipeline, fieldToContent));
    						pipeline.put(key, pipeline.get(schema.get().getName()));
    						pipeline.remove(schema.get().getName());
    				}
    				// A null leftover is not mapped, and its key receives whatever the pipeline
    				// holds under the first field's name at that moment.
    				if(!valuesObject.isPresent()) {
    						value.ifPresent(val->schema.ifPresent(schm->
    						mapDocument(schema.get().getField(0), value, pipeline, fieldToContent)));//If Key doesn't match the pattern, auto add the fieldName in json and pass to service
    						pipeline.put(key, pipeline.get(schema.get().getField(0).getName()));
        				pipeline.remove(schema.get().getField(0).getName());
    				}
    			}	
    		}
    		else if(!additionalProperty.isPresent() || additionalProperty.filter(prop->prop.equalsIgnoreCase("true")).isPresent() ){
    			pipeline.copyFrom(values);
    		}
	}
    
    
}
