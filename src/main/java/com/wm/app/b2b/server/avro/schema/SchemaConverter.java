/*
 * Converts between Avro schemas and document types in both directions. convertToDocumentType
 * parses a root record schema and walks its fields recursively through buildRecordFromSchema and
 * the add*Type helpers. These create NSRecord and NSField nodes, each tagged with an
 * AvroSchemaFieldDescription holding the Avro type name, logical type, doc, name and attributes.
 * convertToSchema runs the other way: buildSchemaFromRecord and convertField rebuild each field
 * from its dimensions, type code, wrapper code and that stored description, so details a document
 * type cannot hold survive a round trip. Maps become dimension-1 records with a "key" and a
 * "value" field, and unions of several types become an object field plus a "#type" companion
 * field; convertField recognises both shapes. Every method is static and no state is shared
 * between calls.
 */
package com.wm.app.b2b.server.avro.schema;

import com.wm.lang.ns.AvroSchemaDescription;
import com.wm.lang.ns.AvroSchemaFieldDescription;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.Namespace;
import com.wm.lang.ns.SchemaRegistryDescription;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.avro.LogicalType;
import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.Schema.Type;
import org.apache.avro.SchemaBuilder;

public class SchemaConverter {
	
	/**
	 * Each subschema is parsed into the same parser before the root, so the root and any later
	 * subschema can refer to named types defined earlier; a subschema that uses a name defined
	 * only in a later one fails to parse. Null or blank subschema strings are skipped, while a
	 * null namespace, a blank root name or a blank schema string fail before any parsing.
	 */
	public static NSRecord convertToDocumentType(Namespace ns, String rootRecordName, SchemaRegistryDescription registry, String schemaString, String ...subschemaStrings) {
		Objects.requireNonNull(ns);
		if(rootRecordName==null || rootRecordName.isBlank()) {
			throw new IllegalArgumentException("Unable to convert schema to document type. Missing required input: rootRecordName");
		}
		if(schemaString==null || schemaString.isBlank()) {
			throw new IllegalArgumentException("Unable to convert schema to document type. Missing required input: schemaString");
		}
		JournalLogger.logInfo(9995, 185, "Converting Avro schema into document type "+rootRecordName);
		Schema.Parser parser = new Schema.Parser();
		if(subschemaStrings!=null) {
			for(String subschemaString : subschemaStrings) {
				if(subschemaString!=null && !subschemaString.isBlank()) { parser.parse(subschemaString); }
			}
		}
		Schema schema = parser.parse(schemaString);
		// A root that is not a record, such as a bare "string" schema, is rejected after parsing,
		// since only a record's fields can become the document type's fields.
		if(schema.getType() != Schema.Type.RECORD) {
			throw new IllegalArgumentException("Unable to convert schema to document type. Root schema must be of type 'RECORD'");
		}
        // The root is built with dimension 0 as a single document, and the top-level metadata is
        // attached afterwards so it can keep the full parsed schema text and the optional
        // registry.
        NSRecord avroRecord = buildRecordFromSchema(ns, schema, rootRecordName, 0);
        addTopLevelRecordMetadata(avroRecord, schema, registry);
        return avroRecord;
	}
	
	/**
	 * Each of namespace, root name and doc comes from the stored Avro description when present and
	 * not blank, otherwise from the document type itself: its interface name, its node name and
	 * its comment. A document type imported from a schema therefore keeps its Avro name and
	 * namespace. pretty selects indented JSON output.
	 */
	public static String convertToSchema(Namespace ns, NSRecord nsRecord, boolean pretty) {
        Objects.requireNonNull(ns);
        Objects.requireNonNull(nsRecord);
        AvroSchemaDescription desc = nsRecord.getAvroSchemaDescription();
        NSName nsName = nsRecord.getNSName();
        String topLevelNamespace = (desc!=null && desc.getNamespace()!=null && !desc.getNamespace().isBlank()) ? desc.getNamespace() : nsName.getInterfaceName().toString();
        String rootRecordName = (desc!=null && desc.getName()!=null && !desc.getName().isBlank()) ? desc.getName() : nsName.getNodeName().toString();
        String doc = (desc!=null && desc.getDoc()!=null && !desc.getDoc().isBlank()) ? desc.getDoc() : nsRecord.getComment();
        JournalLogger.logInfo(9995, 185, "Converting document type "+nsRecord.getName()+" into Avro schema. namespace="+topLevelNamespace+", root="+rootRecordName+", doc="+doc);
        Schema schema = buildSchemaFromRecord(nsRecord, rootRecordName, doc, topLevelNamespace);
        return schema.toString(pretty);
    }
	
	/**
	 * Creates a record with the given name and dimension and adds one field per Avro field,
	 * dispatching on the field's type. Top-level fields are added with dimension 0 and not
	 * optional; only a nullable union makes one optional. A schema that is not a record yields an
	 * empty record. The enclosing schema is passed on as parentSchema so the helpers can find each
	 * field's doc in it.
	 */
	private static NSRecord buildRecordFromSchema(Namespace ns, Schema schema, String recordName, int dim) {
		NSRecord nsRecord = new NSRecord(ns, recordName, dim);
		if(schema.getType()==Type.RECORD) {
	        for (Schema.Field field : schema.getFields()) {
	            String name = field.name();
	            Schema fieldSchema = field.schema();
	            switch(fieldSchema.getType()) {
	            	case RECORD: {
	            		addRecordType(ns, nsRecord, schema, fieldSchema, name, 0, false);
	            		break;
	            	}
	            	case MAP: {
	            		Schema valueSchema = fieldSchema.getValueType();
	            		addMapType(ns, nsRecord, schema, valueSchema, name, false);
	            		break;
	            	}
	            	case ARRAY: {
	                	Schema itemSchema = fieldSchema.getElementType();
	                	addArrayType(ns, nsRecord, schema, itemSchema, name, false);
	                	break;
	            	}
	            	case UNION: {
	            		addUnionType(ns, nsRecord, schema, fieldSchema, name, 0);
	            		break;
	            	}
	            	default: {
	            		addSimpleType(ns, nsRecord, schema, fieldSchema, name, 0, false);
	            	}
	            }
	        }
		}
		return nsRecord;
	}
	
	/**
	 * Recurses into buildRecordFromSchema for the nested record, then tags it "record", or
	 * "record-array" for dimension 1. The Avro record name is stored so convertField can reuse it
	 * as the rebuilt record's name instead of deriving one from the field name.
	 */
	private static void addRecordType(Namespace ns, NSRecord nsRecord, Schema parentSchema, Schema schema, String name, int dim, boolean isOptional) {
		NSRecord recordField = buildRecordFromSchema(ns, schema, name, dim); // recursive
		if(isOptional) { recordField.setOptional(true); }
        String doc = resolveDoc(Schema.Type.RECORD, name, parentSchema, schema);
        String typeName = dim == 1 ? "record-array" : "record";
        addFieldMetadata(recordField, typeName, null, doc, schema.getName());
        nsRecord.addField(recordField);
	}
	
	private static void addMapType(Namespace ns, NSRecord nsRecord, Schema parentSchema, Schema schema, String name, boolean isOptional) {
		// The map becomes a dimension-1 record whose first field is a string "key" and whose
		// second is "value". convertField detects exactly this two-field shape and turns it back
		// into an Avro map, so adding or reordering fields here breaks the round trip. Example:
		// {"type":"map","values":"int"} under field "counts" gives a record list "counts" holding
		// key and value.
		NSRecord mapRecord = new NSRecord(ns, name, 1);
		NSField nameField = new NSField(ns, "key", 1, 0);
        addFieldMetadata(nameField, "string", null, null);
        mapRecord.addField(nameField);
		switch(schema.getType()) {
        	case RECORD: {
        		addRecordType(ns, mapRecord, parentSchema, schema, "value", 0, false);
        		break;
        	}
        	case MAP: {
        		Schema valueSchema = schema.getValueType();
        		addMapType(ns, mapRecord, schema, valueSchema, "value", false);
        		break;
        	}
        	case ARRAY: {
            	Schema itemSchema = schema.getElementType();
            	addArrayType(ns, mapRecord, schema, itemSchema, "value", false);
            	break;
        	}
        	case UNION: {
        		addUnionType(ns, mapRecord, parentSchema, schema, "value", 0);
        		break;
        	}
        	default: {
        		// With a null parentSchema resolveDoc skips the parent lookup, so a simple value
        		// gets only a doc carried by an enum or fixed schema itself.
        		addSimpleType(ns, mapRecord, null, schema, "value", 0, false);
        	}
		}
		if(isOptional) { mapRecord.setOptional(true); }
		// The value schema's type decides the doc: a record, enum or fixed value uses its own doc
		// if it has one, otherwise the map field's doc in the parent record is used.
		String doc = resolveDoc(schema.getType(), name, parentSchema, schema);
        addFieldMetadata(mapRecord, "map", null, doc);
        nsRecord.addField(mapRecord);
	}
	
	/**
	 * Turns an array's item schema into a dimension-1 field named after the array, and passes
	 * isOptional on to the field it creates. Record and simple items become a record list or a
	 * typed array directly. A map item becomes a "map-array" record wrapping the map record, and
	 * an array of arrays becomes an "array" record holding an inner field of the same name, so
	 * each extra nesting level adds one record level.
	 */
	private static void addArrayType(Namespace ns, NSRecord nsRecord, Schema parentSchema, Schema schema, String name, boolean isOptional) {
		switch(schema.getType()) {
			case RECORD: {
    			addRecordType(ns, nsRecord, parentSchema, schema, name, 1, isOptional);
    			break;
    		}
    		case MAP: {
    			NSRecord mapRecord = new NSRecord(ns, name, 1);
    			if(isOptional) { mapRecord.setOptional(true); }
	    		Schema valueSchema = schema.getValueType();
	    		// addMapType adds a map record with the same name inside this outer list record,
	    		// giving "items" > "items" > key/value.
	    		addMapType(ns, mapRecord, schema, valueSchema, name, false);
	    		String doc = resolveDoc(schema.getType(), name, parentSchema, schema);
	            addFieldMetadata(mapRecord, "map-array", null, doc);
	    		nsRecord.addField(mapRecord);
	    		break;
    		}
    		case ARRAY: {
    	    	NSRecord arrayRecord = new NSRecord(ns, name, 1);
    	    	if(isOptional) { arrayRecord.setOptional(true); }
	        	Schema itemSchema = schema.getElementType();
	        	addArrayType(ns, arrayRecord, schema, itemSchema, name, false);
	        	String doc = resolveDoc(schema.getType(), name, parentSchema, schema);
	        	addFieldMetadata(arrayRecord, "array", null, doc);
	            nsRecord.addField(arrayRecord);
	        	break;
    		}
    		case UNION: {
    			// Union items pass dimension 1 so the union helper produces array-shaped fields.
    			addUnionType(ns, nsRecord, parentSchema, schema, name, 1);
    			break;
    		}
    		default: {
    			addSimpleType(ns, nsRecord, parentSchema, schema, name, 1, isOptional);
    		}
    	}
	}
	
	/**
	 * Handles two shapes. A union of exactly two types, one of them null, becomes a field of the
	 * non-null branch marked optional; for example ["null","string"] gives an optional string
	 * field. Any other union becomes a generic object field plus a "#type" field whose options
	 * name the branches, with each branch's details packed into the description's type string so
	 * convertField can rebuild it.
	 */
	private static void addUnionType(Namespace ns, NSRecord nsRecord, Schema parentSchema, Schema schema, String name, int dim) {
		List<Schema> types = schema.getTypes();
		boolean isNullable = types.stream().anyMatch(t -> t.getType() == Type.NULL);
		// if there are only 2 types and one is a NULL value, then treat this as an optional simple field
		if(types.size()==2 && isNullable) {
	    	for (Schema type : types) {
	    		switch(type.getType()) {
        			case RECORD: {
        				// The record branch of a nullable union takes the union's dim. Inside an
        				// array, the map and array branches below are added as array items.
        				addRecordType(ns, nsRecord, schema, type, name, dim, true);
        				break;
        			}
        			case MAP: {
        				// Inside an array a map branch goes through addArrayType and becomes an
        				// optional "map-array". Outside an array it is an optional map.
        				if(dim == 1) { addArrayType(ns, nsRecord, schema, type, name, true); break; }
    	        		Schema valueSchema = type.getValueType();
    	        		addMapType(ns, nsRecord, schema, valueSchema, name, true);
    	        		break;
    	        	}
        			case ARRAY: {
        				// Outside an array the element schema is passed, giving an optional array
        				// of those items; inside an array the whole array type is the item, giving
        				// an array of arrays.
        				if(dim == 1) { addArrayType(ns, nsRecord, schema, type, name, true); break; }
    	            	Schema itemSchema = type.getElementType();
    	            	addArrayType(ns, nsRecord, schema, itemSchema, name, true);
    	            	break;
        			}
        			case UNION: {
        				addUnionType(ns, nsRecord, parentSchema, type, name, dim);
    	            	break;
        			}
    	            // The null branch adds no field; the optional flag passed with the other
    	            // branch carries it.
    	            case NULL: {
    	            	// ignore null
    	            	break;
    	            }
    	            default: {
    	            	addSimpleType(ns, nsRecord, schema, type, name, dim, true);
    	            }
	    		}
	    	}
	    	return;
		}
		
		// Otherwise, it is a generic OBJECT type containing multiple union types
		// build array of branch options and build strings for branch details (all branches)
		// create field for generic object (actual value) and its branch supplement "#type"
		List<String> branchNamesList = new ArrayList<String>();
		List<String> branchDetailsList = new ArrayList<String>();
		// Example: ["null","int",{"type":"long","logicalType":"timestamp-millis"}] gives the
		// branch names null, int, long and the details "null", "int", "long timestamp-millis".
		for (Schema type : types) {
			String branchName;
			String branchDetail;
			Type fieldType = type.getType();
			LogicalType logicalType = type.getLogicalType();
			switch(fieldType) {
				case RECORD:
				case ENUM:
				case FIXED: {
					// Named types are listed by their own name so the "#type" options can tell two
					// records or enums apart; other kinds use the lower-case type name.
					branchName = type.getName(); // this is the name of the type
					break;
				}
				default: {
					branchName = fieldType.name().toLowerCase();
				}
			}
			branchNamesList.add(branchName);
			switch(fieldType) {
				case RECORD: {
					branchDetail = "record " + type.getName(); // this is the name of the type
					break;
				}
				case ENUM: {
					branchDetail = "enum " + type.getName();
					break;
				}
				case FIXED: {
					// A decimal fixed named Money with precision 10, scale 2 and size 8 gives
					// "fixed Money decimal (precision=10, scale=2, size=8)".
					if (logicalType instanceof LogicalTypes.Decimal dec) {
				    	branchDetail = "fixed " + type.getName() + " decimal (precision=" + dec.getPrecision() + ", scale=" + dec.getScale() + ", size=" + type.getFixedSize() + ")";
	                } else {
	                	branchDetail = "fixed " + type.getName() + (logicalType!=null ? " " + logicalType.getName() : "") + " (size=" + type.getFixedSize() + ")";
	                }
					break;
				}
				case INT: 
				case LONG: {
					branchDetail = fieldType.name().toLowerCase();
					if(logicalType!=null) { branchDetail += " " + logicalType.getName(); }
					break;
				}
				case BYTES: {
					if (logicalType == null) {
				    	branchDetail = "bytes";
				    } else if (logicalType instanceof LogicalTypes.Decimal dec) {
				    	branchDetail = "bytes decimal (precision=" + dec.getPrecision() + ", scale=" + dec.getScale() + ")";
				    } else {
				    	branchDetail = "bytes " + logicalType.getName();
				    }
					break;
				}
				default: {
					branchDetail = fieldType.name().toLowerCase();
				}
			}
			branchDetailsList.add(branchDetail);
		}
        String[] branchOptions = branchNamesList.toArray(new String[0]);
        // Details are wrapped in braces and joined, e.g. "{ null } { int } { long timestamp-millis
        // }"; convertField splits on the same " } { " separator.
        String branchDetails = "{ " + String.join(" } { ", branchDetailsList) + " }";
        // The value field and its "#type" companion share the union's dimension, and the
        // companion's options list the branch names in union order.
        NSField genericObject = new NSField(ns, name, 3, dim);
        NSField branchType = new NSField(ns, name+"#type", 1, dim);
        branchType.setStringOptions(branchOptions);
        // The generic object is optional only when one branch is null, e.g.
        // ["null","int","string"].
        if(isNullable) { genericObject.setOptional(true); }
        String doc = resolveDoc(schema.getType(), name, parentSchema, schema);
        // Both "union-array" and "union" start with "union", the prefix convertField checks before
        // rebuilding the branches.
        String typeName = dim == 1 ? "union-array " + branchDetails : "union "+branchDetails;
        addFieldMetadata(genericObject, typeName, null, doc, null);
        nsRecord.addField(genericObject);
        nsRecord.addField(branchType);
	}
	
	/**
	 * Builds one leaf field for a primitive, enum or fixed schema. The wrapper code chosen here
	 * for each type is the one convertField switches on to rebuild it. The logical type name and
	 * attributes stored in the description carry what the wrapper code cannot, such as decimal
	 * precision and scale.
	 */
	private static void addSimpleType(Namespace ns, NSRecord nsRecord, Schema parentSchema, Schema schema, String name, int dim, boolean isOptional) {
		NSField field;
		LogicalType logicalType = schema.getLogicalType();
		String doc = resolveDoc(schema.getType(), name, parentSchema, schema);
        switch(schema.getType()) {
            case STRING: {
                // A logical type on a string is stored by name, but convertField restores only
                // "uuid".
                field = new NSField(ns, name, 1, dim);
                String typeName = dim == 1 ? "string-array" : "string";
                String logicalTypeName = logicalType==null ? null : logicalType.getName();
                // note there is no 'fixed' string type, a string always varies in length, so we always use type='string'
                addFieldMetadata(field, typeName, logicalTypeName, doc, null);
                break;
            }
            case INT: {
                String logicalTypeName;
                field = new NSField(ns, name, 3, dim);
                // Wrapper code 6 is rebuilt as an int; of its logical types only "date" and
                // "time-millis" are restored.
                field.setJavaWrapperType(6);
                String typeName = dim == 1 ? "int-array" : "int";
                logicalTypeName = logicalType==null ? null : logicalType.getName();
                addFieldMetadata(field, typeName, logicalTypeName, doc);
                break;
            }
            case LONG: {
                String logicalTypeName;
                field = new NSField(ns, name, 3, dim);
                // Timestamp variants get 9, which convertField rebuilds as a long with the stored
                // timestamp logical type, defaulting to timestamp-millis. Every other long gets 7,
                // on which only "time-micros" is restored.
                if (logicalType instanceof LogicalTypes.TimestampMillis ||
                		logicalType instanceof LogicalTypes.TimestampMicros ||
                		logicalType instanceof LogicalTypes.LocalTimestampMillis ||
                		logicalType instanceof LogicalTypes.LocalTimestampMicros ) {
                	field.setJavaWrapperType(9);
                } else {
                	field.setJavaWrapperType(7);
                }
                String typeName = dim == 1 ? "long-array" : "long";
                logicalTypeName = logicalType==null ? null : logicalType.getName();
                addFieldMetadata(field, typeName, logicalTypeName, doc);
                break;
            }
            case FLOAT: {
                field = new NSField(ns, name, 3, dim);
                field.setJavaWrapperType(5);
                String typeName = dim == 1 ? "float-array" : "float";
                addFieldMetadata(field, typeName, null, doc);
                break;
            }
            case DOUBLE: {
            	field = new NSField(ns, name, 3, dim);
                field.setJavaWrapperType(4);
                String typeName = dim == 1 ? "double-array" : "double";
                addFieldMetadata(field, typeName, null, doc);
            	break;
            }
            case BOOLEAN: {
            	field = new NSField(ns, name, 3, dim);
                field.setJavaWrapperType(1);
                String typeName = dim == 1 ? "boolean-array" : "boolean";
                addFieldMetadata(field, typeName, null, doc);
            	break;
            }
            case NULL: {
            	field = new NSField(ns, name, 3, dim);
                addFieldMetadata(field, "null", null, doc);
                break;
            }
            case BYTES: {
            	String logicalTypeName;
            	field = new NSField(ns, name, 3, dim);
            	logicalTypeName = logicalType==null ? null : logicalType.getName();
            	String attributes = null;
                if (logicalType instanceof LogicalTypes.Decimal dec) {
                	// Scale 0 selects 12, any other scale 11. Precision 10, scale 2 gives 11 and
                	// the attributes "precision=10, scale=2", which convertField reads back with
                	// getIntAttribute because the stored type starts with "bytes".
                	field.setJavaWrapperType(dec.getScale()==0 ? 12 : 11);
                	attributes = "precision=" + dec.getPrecision() + ", scale="+dec.getScale();
                } else {
                    // if the logical type is not decimal, then default to bytes[]
                	field.setJavaWrapperType(10); 
                }
                String typeName = dim == 1 ? "bytes-array" : "bytes";
                addFieldMetadata(field, typeName, logicalTypeName, doc, null, attributes);
            	break;
            }
            case FIXED: {
            	String logicalTypeName = logicalType==null ? null : logicalType.getName();
            	if(logicalTypeName==null || logicalTypeName.isEmpty()) {
	            	// Workaround... the FIXED logical type 'duration' uses a schema property "logicalType" instead
	            	Object x = schema.getProp("logicalType");
	            	// Example: {"type":"fixed","name":"D","size":12,"logicalType":"duration"}
	            	// records "duration". The same property on a fixed of another size is not
	            	// recorded.
	            	if(x!=null && "duration".equals(x)) {
	            		if(schema.getFixedSize()==12) { logicalTypeName = "duration"; }
	            	}
            	}
            	String attributes = null;
                field = new NSField(ns, name, 3, dim);
                // Decimal attributes include the size so convertField can recreate a fixed of the
                // same length. A non-decimal fixed gets 10 and only "size=N", which convertField
                // turns back into a named fixed of N bytes.
                if(logicalType instanceof LogicalTypes.Decimal dec) {
                	field.setJavaWrapperType(dec.getScale()==0 ? 12 : 11);
                	attributes = "precision="+dec.getPrecision()+", scale="+dec.getScale()+", size="+schema.getFixedSize();
                } else {
                	field.setJavaWrapperType(10);
                	attributes = "size="+schema.getFixedSize();
                }
            	String typeName = dim == 1 ? "fixed-array" : "fixed";
                // The fixed's own name is stored so convertField can give the rebuilt fixed the
                // same name.
                addFieldMetadata(field, typeName, logicalTypeName, doc, schema.getName(), attributes);	
            	break;
            }
            case ENUM: {
            	// Enum symbols become string options in declared order, and convertField turns a
            	// type-1 field with options back into an enum. An enum with no symbols gets no
            	// options and comes back as a plain string.
            	field = new NSField(ns, name, 1, dim);
            	List<String> symbols = schema.getEnumSymbols();
            	if(symbols!=null && !symbols.isEmpty()) {
            		field.setStringOptions(symbols.toArray(new String[0]));
            	}
            	String typeName = dim == 1 ? "enum-array" : "enum";
            	addFieldMetadata(field, typeName, null, doc, schema.getName());	
            	break;
            }
            default: {
            	// default to 'String'
                field = new NSField(ns, name, 3, dim);
                String typeName = dim == 1 ? "string-array" : "string";
                String typeDisplay = dim == 1 ? "array [ string ]" : "string";
                addFieldMetadata(field, typeName, typeDisplay, doc);
            }
        }
        // Optionality is applied after the switch so every branch honours it.
        if(isOptional) { field.setOptional(true); }
        nsRecord.addField(field);
	}
	
	/**
	 * Named types (record, enum, fixed) use their own doc when it is not blank. Anything else, or
	 * a named type without a doc, uses the doc of the parent record's field with this name.
	 * Without a record parent the result is the named type's blank doc or null. Example: a field
	 * "id" of type long declared with doc "key" resolves to "key".
	 */
	private static String resolveDoc(Type type, String name, Schema parentSchema, Schema schema) {
		String doc = null;
		if(type==Type.RECORD || type==Type.ENUM || type==Type.FIXED) {
			// doc is on the schema itself
			doc = schema.getDoc();
			if(doc!=null && !doc.trim().isEmpty()) { 
				return doc; 
			} 
		}
		// otherwise fall back to the doc of the matching field in the parent record
		if(parentSchema!=null && parentSchema.getType()==Type.RECORD) {
			// Avro's getField returns null for an unknown name, which leaves doc unchanged.
			Field field = parentSchema.getField(name);
			if(field != null) { doc = field.doc(); }
		}
		return doc;
	}
	
	private static void addFieldMetadata(NSField field, String type, String display, String doc) {
		addFieldMetadata(field, type, display, doc, null, null);
	}
	
    private static void addFieldMetadata(NSField field, String type, String display, String doc, String name) {
    	addFieldMetadata(field, type, display, doc, name, null);
    }
	
	/**
	 * The doc is also stored as the field comment, which buildSchemaFromRecord and convertField
	 * read back as the Avro doc.
	 */
	private static void addFieldMetadata(NSField field, String type, String logicalType, String doc, String name, String attributes) {
        AvroSchemaFieldDescription fieldDescription = new AvroSchemaFieldDescription();
        fieldDescription.setType(type);
        fieldDescription.setLogicalType(logicalType);
        fieldDescription.setDoc(doc);
        fieldDescription.setName(name);
        fieldDescription.setAttributes(attributes);
        field.setComment(doc);
        field.setAvroSchemaFieldDescription(fieldDescription);
    }
	
	/**
	 * Stores the root's Avro name, namespace, doc, aliases, the parsed schema's JSON text and the
	 * current time. convertToSchema later prefers this name, namespace and doc over the document
	 * type's own. The registry is attached only when one is given.
	 */
	private static void addTopLevelRecordMetadata(NSRecord avroRecord, Schema schema, SchemaRegistryDescription registry) {
		AvroSchemaDescription schemaDescription = new AvroSchemaDescription();
		schemaDescription.setName(schema.getName()); // record name, e.g., "Customer"
		schemaDescription.setNamespace(schema.getNamespace()); // record namespace, e.g., "com.example.avro"
		schemaDescription.setDoc(schema.getDoc());
		schemaDescription.setAliases(schema.getAliases());
		schemaDescription.setImportedOn(System.currentTimeMillis());
		schemaDescription.setSchemaString(schema.toString());
		avroRecord.setAvroSchemaDescription(schemaDescription);
		if(registry!=null) {
			avroRecord.setSchemaRegistryDescription(registry);
		}
	}
	
    /**
     * Builds an Avro record named name from the record's fields in order, recursing through
     * convertField for nested records. Fields for which convertField returns null, the "#type"
     * companions, are left out. An empty namespace is not set, so a record without a parent path
     * has none. Example: an optional int field "qty" becomes {"name":"qty","type":["null","int"]}.
     */
    private static Schema buildSchemaFromRecord(NSRecord nsRecord, String name, String doc, String namespace) {
    	SchemaBuilder.RecordBuilder<Schema> recordBuilder = SchemaBuilder.record(name);
    	if (namespace!=null && !namespace.isEmpty()) { recordBuilder = recordBuilder.namespace(namespace); }
    	if (doc!=null && !doc.isBlank()) { recordBuilder = recordBuilder.doc(doc); }	
        SchemaBuilder.FieldAssembler<Schema> fields = recordBuilder.fields();
        for(NSField field: nsRecord.getFields()) {
        	JournalLogger.logDebugPlus(4, 9995, 185, "FIELDS: "+field.getName()+" = "+field.getType());
        	Schema fieldSchema = convertField(field, null, null);
        	if (fieldSchema != null) {
        		// An optional field becomes a union with null placed first, unless it is a union
        		// already, which keeps its own null branch. The field itself still gets no default.
        		if (field.isOptional() && fieldSchema.getType() != Type.NULL && fieldSchema.getType() != Type.UNION) {
	                fieldSchema = Schema.createUnion(Arrays.asList(Schema.create(Type.NULL), fieldSchema));
	            }
        		SchemaBuilder.FieldBuilder<Schema> fieldBuilder = fields.name(field.getName());
        		// don't set the field doc for records, as records carry their own doc
        		if(fieldSchema.getType() != Type.RECORD) {
        			// Only a non-empty comment becomes the field doc.
        			if(field.getComment()!=null && !field.getComment().isEmpty()) { fieldBuilder = fieldBuilder.doc(field.getComment()); }
        		}
        		// handle type null
        		if(fieldSchema.getType() == Type.NULL) {
        			// Only a field whose type is null gets a default, null; every other field is
        			// declared without one.
        			fieldBuilder.type(fieldSchema).withDefault(null);
        		} else {
        			fieldBuilder.type(fieldSchema).noDefault();
        		}
        	
        	}
        }
        return fields.endRecord();
    }

    /**
     * Converts one field into an Avro schema, or returns null for a field to leave out.
     * fieldNamespace and fieldName are set only for a map's value, which takes the map's namespace
     * and the capitalised map name as its type name. For example, record values of a map "prices"
     * become a record named "Prices". Most paths build a base schema and wrap it in an array at
     * dimension 1, but the map and two-dimensional cases return at once.
     */
    private static Schema convertField(NSField field, String fieldNamespace, String fieldName) {
    	String namespace, name;
        Schema baseSchema = null;
    	int dim = field.getDimensions();
    	AvroSchemaFieldDescription desc = field.getAvroSchemaFieldDescription(); // may be null
    	
    	// EXIT POINTS -
    	
    	// handle map type
        if(dim == 1 && field instanceof NSRecord recordField) { // detect NSRecord of map type
        	NSField[] nestedFields = recordField.getFields();
        	// Only this exact shape counts as a map; a dimension-1 record with any other fields is
        	// handled below as a list of records.
        	if (nestedFields.length==2 && "key".equals(nestedFields[0].getName()) && "value".equals(nestedFields[1].getName()) &&
        			nestedFields[0].getType()==1) {
        		namespace = fieldNamespace != null ? fieldNamespace : getParentPath(field);
        		// RECURSIVE CALL FOR MAP VALUES
        		Schema valueSchema = convertField(nestedFields[1], namespace, capitalize(field.getName()));
        		if(valueSchema==null) return null;
        		JournalLogger.logDebugPlus(4, 9995, 185, "FIELD "+fieldName+"... Add MAP");
        		return Schema.createMap(valueSchema);
        	}
        } else if(dim==2) { // detect 2-dimensional docType and convert into a 'list of list' schema
            Schema stringType = Schema.create(Type.STRING);
            Schema rowType = Schema.createArray(stringType);
            JournalLogger.logDebugPlus(4, 9995, 185, "FIELD "+fieldName+"... Add TABLE");
            return Schema.createArray(rowType);
        }
    	
        // RECURSIVE EXIT POINT FOR RECORDS
        if(field instanceof NSRecordRef nestedRecord) {
        	NSName refName = nestedRecord.getTargetName();
        	namespace = refName.getInterfaceName().toString();
        	name = refName.getNodeName().toString();
        	String doc = desc!=null && desc.getName()!=null ? desc.getDoc() : field.getComment();
        	// RECURSIVE CALL FOR RECORDS
        	JournalLogger.logDebugPlus(4, 9995, 185, "FIELD "+fieldName+"... Build REF RECORD");
        	baseSchema = buildSchemaFromRecord(nestedRecord, name, doc, namespace);
        } else if(field instanceof NSRecord plainRecord) {
        	if(desc!=null && desc.getName()!=null && !desc.getName().isBlank()) {
        		name = desc.getName();
        	} else if(fieldName!=null && !fieldName.isBlank()) {
        		name = fieldName;
        	} else {
        		// Without a stored or inherited name, field "address" becomes record
        		// "AddressRecord".
        		name = capitalize(field.getName()) + "Record";
        	}
        	String doc = desc!=null && desc.getName()!=null ? desc.getDoc() : field.getComment();
        	namespace = fieldNamespace != null ? fieldNamespace : getParentPath(field);
        	JournalLogger.logDebugPlus(4, 9995, 185, "FIELD "+fieldName+"... Build NESTED RECORD");
        	baseSchema = buildSchemaFromRecord(plainRecord, name, doc, namespace);
        }
        // handle type string and enumerated string
        else if(field.getType() == 1) {
        	// filter out duplicate '#type' union branch marker fields, as these were already factored into the avro generic object
        	if(field.getName().endsWith("#type")) { 
        		return null; 
        	}
        	String[] options = field.getStringOptions();
        	// String options make an enum; a field "status" with options and no stored name
        	// becomes enum "StatusEnum" in the parent path's namespace.
        	if(options!=null && options.length>0) {
        		if(desc!=null && desc.getName()!=null && !desc.getName().isBlank()) {
	        		name = desc.getName();
	        	} else if(fieldName!=null && !fieldName.isBlank()) {
	        		name = fieldName;
	        	} else {
	        		name = capitalize(field.getName()) + "Enum";
	        	}
	        	String doc = desc!=null && desc.getName()!=null ? desc.getDoc() : field.getComment();
	        	namespace = fieldNamespace != null ? fieldNamespace : getParentPath(field);
	        	baseSchema = Schema.createEnum(name, doc, namespace, Arrays.asList(options));
	        	JournalLogger.logDebugPlus(4, 9995, 185, "FIELD "+fieldName+"... Add ENUM");
        	} else {
        		baseSchema = Schema.create(Type.STRING);
        		String logicalTypeName = desc == null ? null : desc.getLogicalType();
        		// "uuid" is the only logical type restored on a string.
        		if("uuid".equals(logicalTypeName)) {
        			baseSchema = LogicalTypes.uuid().addToSchema(baseSchema);
        		}
        		JournalLogger.logDebugPlus(4, 9995, 185, "FIELD "+fieldName+"... Add STRING");
        	}
        } // handle type object
        else if(field.getType() == 3) {
        	// Each case matches a wrapper code. The codes addSimpleType sets (1, 4, 5, 6, 7, 9,
        	// 10, 11, 12) come back with the logical types restored below. Codes 2, 3 and 8 are
        	// never set by this class and map to a one-byte fixed, a string and a plain int.
        	switch (field.getJavaWrapperType()) {
	        	case 6: {
	        		baseSchema = Schema.create(Type.INT);
	        		String logicalTypeName = desc==null ? null : desc.getLogicalType();
		        	if("date".equals(logicalTypeName)) {
		        		baseSchema = LogicalTypes.date().addToSchema(baseSchema);
		        	} else if("time-millis".equals(logicalTypeName)) {
		        		baseSchema = LogicalTypes.timeMillis().addToSchema(baseSchema);
		        	}
		        	break;
	        	}
	        	case 7: {
	        		baseSchema = Schema.create(Type.LONG);
		        	String logicalTypeName = desc==null ? null : desc.getLogicalType();
		        	if("time-micros".equals(logicalTypeName)) {
		        		baseSchema = LogicalTypes.timeMicros().addToSchema(baseSchema);
		        	}
		        	break;
	        	}
	        	case 8: {
	        		baseSchema = Schema.create(Type.INT);
	        		break;
	        	}
	        	case 9: {
	        		baseSchema = Schema.create(Type.LONG);
		        	String logicalTypeName = desc==null ? null : desc.getLogicalType();
		        	if("timestamp-micros".equals(logicalTypeName)) {
		        		baseSchema = LogicalTypes.timestampMicros().addToSchema(baseSchema);
		        	} else if("local-timestamp-micros".equals(logicalTypeName)) {
		        		baseSchema = LogicalTypes.localTimestampMicros().addToSchema(baseSchema);
		        	} else if("local-timestamp-millis".equals(logicalTypeName)) {
		        		baseSchema = LogicalTypes.localTimestampMillis().addToSchema(baseSchema);
		        	} else { // default is java.sql.Timestamp long milliseconds
		        		baseSchema = LogicalTypes.timestampMillis().addToSchema(baseSchema);
		        	}
		        	break;
	        	}
	            case 5: {
	                baseSchema = Schema.create(Type.FLOAT);
	            	break;
	            }
	            case 4: {
	                baseSchema = Schema.create(Type.DOUBLE);
	                break;
	            }
	            case 1: {
	                baseSchema = Schema.create(Type.BOOLEAN);
	                break;
	            }
	            case 2: {
	            	// single byte value, mapped to a fixed of size 1
	            	if(desc!=null && desc.getName()!=null && !desc.getName().isBlank()) {
		        		name = desc.getName();
		        	} else if(fieldName!=null && !fieldName.isBlank()) {
		        		name = fieldName;
		        	} else {
		        		name = capitalize(field.getName()) + "Fixed";
		        	}
	            	String doc = desc!=null && desc.getName()!=null ? desc.getDoc() : field.getComment();
	            	namespace = fieldNamespace != null ? fieldNamespace : getParentPath(field);
	            	// A single byte maps to a fixed of size 1, named by the same fallback order as
	            	// records, ending with e.g. "FlagFixed".
	            	baseSchema = Schema.createFixed(name, doc, namespace, 1);
	            	break;
	            }
	            case 3: {
	                baseSchema = Schema.create(Type.STRING);
	                break;
	            }
	            case 11: {
	            	String type = desc==null ? null : desc.getType();
	        		// Example: stored type "fixed" with precision=10, scale=2, size=8 gives an
	        		// 8-byte fixed named by the stored name, with no namespace, carrying
	        		// decimal(10,2).
	        		if(type!=null && type.startsWith("fixed")) {
	        			int precision = desc.getIntAttribute("precision");
		            	int scale = desc.getIntAttribute("scale");
		            	int size = desc.getIntAttribute("size");
		            	baseSchema = Schema.createFixed(desc.getName(), null, null, size);
		            	baseSchema = LogicalTypes.decimal(precision, scale).addToSchema(baseSchema);
	        		} else if(type!=null && type.startsWith("bytes")) {
	        			int precision = desc.getIntAttribute("precision");
		            	int scale = desc.getIntAttribute("scale");
	        			baseSchema = Schema.create(Type.BYTES);
	        			baseSchema = LogicalTypes.decimal(precision, scale).addToSchema(baseSchema);
	        		} else {
	        			baseSchema = Schema.create(Type.BYTES);
	        			baseSchema = LogicalTypes.decimal(20, 6).addToSchema(baseSchema);
	        		}
	                break;
	            }
	            case 12: {
	            	String type = desc==null ? null : desc.getType();
	            	if(type!=null && type.startsWith("fixed")) {
	            		int size, precision;
	            		precision = desc.getIntAttribute("precision");
		            	size = desc.getIntAttribute("size");
		            	baseSchema = Schema.createFixed(desc.getName(), null, null, size);
		            	baseSchema = LogicalTypes.decimal(precision, 0).addToSchema(baseSchema);
	        		} else if(type!=null && type.startsWith("bytes")) {
	        			int precision = desc.getIntAttribute("precision");
	        			baseSchema = Schema.create(Type.BYTES);
	        			baseSchema = LogicalTypes.decimal(precision, 0).addToSchema(baseSchema);
	        		} else {
	        			baseSchema = Schema.create(Type.BYTES);
	        			// Same fallback as the scaled case, but with scale 0.
	        			baseSchema = LogicalTypes.decimal(20, 0).addToSchema(baseSchema);
	        		}
	                break;
	            }
	            case 10: {
	            	String type = desc==null ? null : desc.getType();
	            	if(type!=null && type.startsWith("fixed")) {
			        	int size = desc.getIntAttribute("size");
			        	// A fixed needs a positive size; with none stored the field falls back to
			        	// plain bytes.
			        	if(size>0) {
			        		if(desc!=null && desc.getName()!=null && !desc.getName().isBlank()) {
				        		name = desc.getName();
				        	} else if(fieldName!=null && !fieldName.isBlank()) {
				        		name = fieldName;
				        	} else {
				        		name = capitalize(field.getName()) + "Fixed";
				        	}
			        		String doc = desc!=null && desc.getName()!=null ? desc.getDoc() : field.getComment();
			            	namespace = fieldNamespace != null ? fieldNamespace : getParentPath(field);
			        		baseSchema = Schema.createFixed(name, doc, namespace, size);
			        		String logicalTypeName = desc.getLogicalType();
			        		// The duration property is added back only for size 12, matching the
			        		// check on import.
			        		if("duration".equals(logicalTypeName) && size==12) {
			        			// Workaround... the FIXED logical type 'duration' uses a schema property "logicalType" instead
			        			baseSchema.addProp("logicalType", "duration");
			        		}
	                		break;
			        	} else {
			        		baseSchema = Schema.create(Type.BYTES);
			        		break;
			        	}
	                }
	            	baseSchema = Schema.create(Type.BYTES);
	                break;
	            }
	            // A union of several types was imported as an object whose type keeps its branches,
	            // "union { int } { long timestamp-millis } { bytes decimal (precision=10, scale=2) }",
	            // and is rebuilt from them. A record, enum, fixed, array or map branch keeps only its
	            // name or kind there, so such a union, like any other wrapper code not listed here,
	            // including an unset one, is written as the Avro null type.
	            default: {
	            	baseSchema = Schema.create(Type.NULL);
	            	String type = desc==null ? null : desc.getType();
	            	// The regex rejects any union whose details include a record, enum, fixed,
	            	// array or map branch, because those details lack the full type definition.
	            	if(type!=null && type.startsWith("union") && !type.matches(".*\\{ (record|enum|fixed|array|map) .*")) {
	            		List<Schema> branches = new ArrayList<Schema>();
	            		// For "union { int } { long timestamp-millis } { bytes decimal
	            		// (precision=10, scale=2) }", cutting after the first "{ " and before the
	            		// final " }", then splitting on " } { ", gives "int", "long
	            		// timestamp-millis" and "bytes decimal (precision=10, scale=2)".
	            		for(String branchDetail : type.substring(type.indexOf("{ ") + 2, type.length() - 2).split(" \\} \\{ ")) {
	            			// Splitting on spaces, parentheses, "=" and commas drops the trailing
	            			// empty piece. "bytes decimal (precision=10, scale=2)" gives six
	            			// words: bytes, decimal, precision, 10, scale, 2.
	            			String[] words = branchDetail.split("[ (=,)]+");
	            			// The first word, upper-cased, names the Avro type, e.g. "long" gives
	            			// LONG.
	            			Schema branch = Schema.create(Type.valueOf(words[0].toUpperCase()));
	            			// Six words mean a decimal with words[3] as precision and words[5] as
	            			// scale. Two words mean a logical type written as a "logicalType"
	            			// property. One word is a bare type.
	            			if(words.length == 6) { branch = LogicalTypes.decimal(Integer.parseInt(words[3]), Integer.parseInt(words[5])).addToSchema(branch); }
	            			else if(words.length == 2) { branch.addProp("logicalType", words[1]); }
	            			branches.add(branch);
	            		}
	            		baseSchema = Schema.createUnion(branches);
	            	}
	            }
	        }
        }
        // all other types default to 'String'
        else {
        	baseSchema = Schema.create(Type.STRING);
        }
    	// Dimension 1 wraps the base schema in an array; the map and table cases have already
    	// returned.
    	if (dim == 1) {
    		baseSchema = Schema.createArray(baseSchema);
            JournalLogger.logDebugPlus(4, 9995, 185, "FIELD "+fieldName+"... Add ARRAY of "+field.getJavaWrapperType());
    	} else {
            JournalLogger.logDebugPlus(4, 9995, 185, "FIELD "+fieldName+"... Add "+field.getJavaWrapperType());
    	}
        return baseSchema;
    }

    /**
     * Collects the names of enclosing records up to the first one with an NSName and joins them
     * outermost first. Example: a field inside record "item", inside record "order", inside the
     * named document type, gives "order.item". A null field, or one whose parent is the named
     * record, gives "".
     */
    private static String getParentPath(NSField field) {
    	if(field==null) return "";
        List<String> parts = new ArrayList<String>();
        NSRecord r = field.getParentRecord();
        while(r!=null) {
        	String n = r.getName();
        	NSName naname = r.getNSName();
        	// If the parent record has a NSName, then we have reached the root and can exit
        	if(naname!=null) { break; } 
        	if (n!=null && !n.isBlank()) { 
        		JournalLogger.logInfo(998, 173, "NAMESPACE PARTS: "+field.getName()+" = "+n+" naname= "+ String.valueOf(field.getNSName()));
        		parts.add(n); 
        	}
        	r = r.getParentRecord();
        }
        if(parts.size()<1) { return ""; }
        Collections.reverse(parts);
        return String.join(".", parts);
    }

    /**
     * Upper-cases the first character, e.g. "address" becomes "Address". An empty name makes
     * charAt(0) throw StringIndexOutOfBoundsException.
     */
    private static String capitalize(String name) {
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
    
}
