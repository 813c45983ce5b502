/*
 * Converts an OpenAPI composed schema (allOf, anyOf, oneOf, not) into a namespace record field,
 * and walks the same members to collect schema names and to register dependencies in a schemas
 * graph. getField builds one NSRecord, adds a child field for each composed member through
 * addFields, stores the members' names in OpenAPIProperties, and then appends the schema's own
 * properties. When flattening is on, member names are rewritten into readable descriptors. The
 * result then either collapses to a single plain field, when any member has a non-object type, or
 * has the members' child fields lifted into the record. The counter field persists across calls,
 * so untitled names keep numbering for the life of the instance.
 */
package com.talrero.is.rest.openapi.schema;

import com.talrero.is.rest.SchemasGraphSorter.SchemasGraph;
import com.talrero.is.rest.openapi.OpenAPIData;
import com.talrero.is.rest.openapi.OpenAPIServiceBuilder.FieldNames;
import com.talrero.is.rest.swagger.SwaggerBuilderException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.openapi.OpenAPIProperties;
import com.wm.util.Strings;

import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.ComposedSchema;
import io.swagger.v3.oas.models.media.Schema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

public class ComposedType implements SchemaType {
    /**
     * Shared by every computeName call on this instance and never reset, so an untitled member in
     * a later schema gets the next number rather than starting again at _1.
     */
    private int counter = 0;

    /**
     * Member fields are added in a fixed order: allOf, anyOf, oneOf, then not, then plain
     * properties. Because flattenFields runs before properties are added, it rebuilds the record
     * from composed members alone and leaves the schema's own properties as declared.
     */
    @Override
    public NSField getField(OpenAPIData openAPIData, String name, Schema schema, Map<String, NSName> tempDoctypes, boolean isRef) throws SwaggerBuilderException {
        boolean flatten = openAPIData.isFlattenComposed();
        ComposedSchema composedSchema = (ComposedSchema) schema;
        List<Schema> allOf = composedSchema.getAllOf();
        List<Schema> anyOf = composedSchema.getAnyOf();
        List<Schema> oneOf = composedSchema.getOneOf();
        Schema not = composedSchema.getNot();
        // Dimension 0 makes this a single record, where getFieldNameList treats dimension 1 as an
        // array. The record is always optional, and it is nillable only when nullable is
        // explicitly true, with null counting as false.
        NSRecord nsRecord = new NSRecord(openAPIData.getNamespace(), name, 0);
        nsRecord.setNillable(Boolean.TRUE.equals(schema.getNullable()));
        nsRecord.setOptional(true);
        OpenAPIProperties openAPIProperties = new OpenAPIProperties();
        openAPIProperties.setDiscriminator(getDiscriminator((Schema) composedSchema, tempDoctypes));
        openAPIProperties.setTitle(schema.getTitle());
        openAPIProperties.setDescription(schema.getDescription());
        openAPIProperties.setDefaultValue(schema.getDefault());
        openAPIProperties.setReadOnly(schema.getReadOnly());
        openAPIProperties.setWriteOnly(schema.getWriteOnly());
        openAPIProperties.setXml(getXMLProperty(schema.getXml()));
        openAPIProperties.setExternalDocs(getExternalDocs(schema.getExternalDocs()));
        openAPIProperties.setDeprecated(schema.getDeprecated());
        openAPIProperties.setExtensions(schema.getExtensions());
        // The flatten flag is only stored when it is set, so otherwise the property keeps its
        // default.
        if(openAPIData.isFlattenComposed()) {
            openAPIProperties.setFlatten(openAPIData.isFlattenComposed());
        }        
        // One map is shared by all three member lists, so a $ref that appears in, for example,
        // both allOf and oneOf produces a single child field whose name both lists reuse.
        Map<String, FieldNames> addedRef = new HashMap<>();
        // Computed over the whole schema before any field is built. When flattening, a true result
        // makes getField return a plain field and discard the record built below.
        boolean isMixedType = computeMixedType(composedSchema);
        String[] allOfFields = null, anyOfFields = null, oneOfFields = null;
        if (allOf != null && !allOf.isEmpty()) {
            allOfFields = addFields(nsRecord, allOf, openAPIData, tempDoctypes, true, addedRef, false);
            // Without flattening, the raw field names are stored right away. With flattening, they
            // are rewritten into descriptors only after all members exist.
            if(!flatten) {
                openAPIProperties.setAllOf(allOfFields);
            }
        }
        if (anyOf != null && !anyOf.isEmpty()) {
            if(flatten) {
                // Only the flatten path needs this value. It tells addFields to describe object
                // members as object or object(name), so they can sit next to primitive
                // alternatives.
                boolean isAnyType = computeAnyType(anyOf);
                anyOfFields = addFields(nsRecord, anyOf, openAPIData, tempDoctypes, true, addedRef, isAnyType);
            } else {
                anyOfFields = addFields(nsRecord, anyOf, openAPIData, tempDoctypes, true, addedRef, false);
                openAPIProperties.setAnyOf(anyOfFields);
            }
        }
        if (oneOf != null && !oneOf.isEmpty()) {
            if(flatten) {
                boolean isAnyType = computeAnyType(oneOf);
                oneOfFields = addFields(nsRecord, oneOf, openAPIData, tempDoctypes, true, addedRef, isAnyType);
            } else {
                oneOfFields = addFields(nsRecord, oneOf, openAPIData, tempDoctypes, true, addedRef, false);
                openAPIProperties.setOneOf(oneOfFields);
            }
        }
        if (not != null) {
            // The factory is keyed with the enclosing name, while the field's own name comes from
            // the not schema's name or from a fresh untitled name.
            SchemaType schemaType = SchemaFactory.getInstance().getSchema(name, not);
            NSField field = schemaType.getField(openAPIData, computeName(not.getName(), openAPIData.getUntitledKey()), not, tempDoctypes, true);
            nsRecord.addField(field);
            openAPIProperties.setNot(field.getName());
        }
        if (flatten) {
            if(allOfFields != null) {
                // Each stored name is rewritten only after all members are added, because
                // computeComposedString looks the names up in the finished record.
                openAPIProperties.setAllOf(Arrays.stream(allOfFields).map((String s) -> computeComposedString(s, nsRecord, tempDoctypes, openAPIData.getInlineSchemas())).toList().toArray(new String[allOfFields.length]));
            }
            if(anyOfFields != null) {
                openAPIProperties.setAnyOf(Arrays.stream(anyOfFields).map((String s) -> computeComposedString(s, nsRecord, tempDoctypes, openAPIData.getInlineSchemas())).toList().toArray(new String[anyOfFields.length]));
            }
            if(oneOfFields != null) {
                openAPIProperties.setOneOf(Arrays.stream(oneOfFields).map((String s) -> computeComposedString(s, nsRecord, tempDoctypes, openAPIData.getInlineSchemas())).toList().toArray(new String[oneOfFields.length]));
            }
            // isMixedType is true whenever addFields was given isAnyType true, so the object and
            // object(name) descriptors only ever reach this return and never reach flattenFields.
            if(isMixedType) {
                // Returns a leaf field in place of the record, carrying the same properties, built
                // with the same type and dimension codes as GenericType's fields. The child fields
                // added above are not part of this result.
                NSField field = new NSField(openAPIData.getNamespace(), name, 3, 0);
                field.setOptional(true);
                field.setNillable(Boolean.TRUE.equals(schema.getNullable()));
                field.setJson(true);
                field.setJsonSchemaProperties(openAPIProperties);
                return field;
            }
            // Runs before properties are added, so the schema's own properties keep their required
            // flags and are not removed by removeAllFields.
            flattenFields(nsRecord, allOfFields, anyOfFields, oneOfFields);
        }
        // Each declared property becomes a child field. Only names listed in required are made
        // mandatory; the others keep whatever optional setting their SchemaType gave them.
        List<String> requiredList = schema.getRequired();
        Map<String, Schema> properties = schema.getProperties();
        if (properties != null) {
            for(Entry<String, Schema> entry : properties.entrySet()) {
                SchemaType schemaType = SchemaFactory.getInstance().getSchema(entry.getKey(), entry.getValue());
                NSField field = schemaType.getField(openAPIData, entry.getKey(), entry.getValue(), tempDoctypes, true);
                if(requiredList != null && requiredList.contains(entry.getKey())) {
                    field.setOptional(false);
                }
                nsRecord.addField(field);
            }
        }
        nsRecord.setJson(true);
        nsRecord.setJsonSchemaProperties(openAPIProperties);
        return nsRecord;
    }
    
    /**
     * Turns one member name into its flattened descriptor. A name that matches a child field, or
     * whose node name is a known inline schema, is expanded by getFieldNameList into a
     * doctype{children} form; any other name is returned unchanged.
     */
    private String computeComposedString(String s, NSRecord nsRecord, Map<String, NSName> tempDoctypes, Map<String, Schema> inlineSchema) {
        boolean isDoctype = false;
        NSField field = nsRecord.getFieldByName(s);
        isDoctype = field != null;
        if(!isDoctype) {
            // Reached only when no child field matches. Here field stays null, so a match found
            // through the inline schemas yields the bare {s} form.
            NSName temp = NSName.create(s);
            String nodeName = temp.getNodeName().toString();
            isDoctype = (inlineSchema.containsKey(nodeName));
        }
        if(isDoctype) {
            return getFieldNameList(field, s);
        } else {
            return s;
        }
    }

    @Override
    public void collectSchema(OpenAPIData openAPIData, Schema schema, List<String> schemaList) throws SwaggerBuilderException {
        ComposedSchema composedSchema = (ComposedSchema) schema;
        List<Schema> allOf = composedSchema.getAllOf();
        List<Schema> anyOf = composedSchema.getAnyOf();
        List<Schema> oneOf = composedSchema.getOneOf();
        if (allOf != null && !allOf.isEmpty()) {
            collectSchemaList(openAPIData, allOf, schemaList);
        }
        if (anyOf != null && !anyOf.isEmpty()) {
            collectSchemaList(openAPIData, anyOf, schemaList);
        }
        if (oneOf != null && !oneOf.isEmpty()) {
            collectSchemaList(openAPIData, oneOf, schemaList);
        }
        Map<String, Schema> properties = schema.getProperties();
        if (properties != null) {
            for(Entry<String, Schema> entry : properties.entrySet()) {
                SchemaType schemaType = SchemaFactory.getInstance().getSchema(entry.getKey(), entry.getValue());
                schemaType.collectSchema(openAPIData, entry.getValue(), schemaList);
            }
        }
    }

    private void collectSchemaList(OpenAPIData openAPIData, List<Schema> schemas, List<String> schemaList) throws SwaggerBuilderException {
        for(Schema schema : schemas) {
            SchemaType schemaType = SchemaFactory.getInstance().getSchema(schema.getName(), schema);
            schemaType.collectSchema(openAPIData, schema, schemaList);
        }
    }

    /**
     * Returns an array parallel to schemaList, whose i-th entry names or describes the i-th
     * member. Where a member adds a child field, the entry equals that field's name, except for
     * the object(name) form.
     */
    private String[] addFields(NSRecord nsRecord, List<Schema> schemaList, OpenAPIData openAPIData, Map<String, NSName> tempDoctypes, boolean isRef,  Map<String, FieldNames> addedRef, boolean isAnyType) throws SwaggerBuilderException {
        String[] allOfFields = new String[schemaList.size()];
        int i = 0;
        for(Schema schema : schemaList) {
            SchemaType schemaType = SchemaFactory.getInstance().getSchema(schema.getName(), schema);
            String fieldName = null;
            if (schemaType instanceof RefType || (schema instanceof ArraySchema && ((ArraySchema) schema).getItems().get$ref() != null)) {
                //A ref entry (or an array of refs) is added once per ref and reused afterwards.
                String ref = null;
                boolean isArray = false, exists = false;
                if(schemaType instanceof RefType) {
                    ref = schema.get$ref();
                } else {
                    ref = ((ArraySchema) schema).getItems().get$ref();
                    isArray = true;
                }
                // FieldNames holds one scalar name and one array name per ref, so a ref used both
                // on its own and as array items gets two distinct child fields.
                FieldNames fieldNames = addedRef.get(ref);
                if(fieldNames == null) {
                    fieldNames = new FieldNames();
                    addedRef.put(ref, fieldNames);
                }
                // Reuse only checks the slot that matches this member's shape. If only the other
                // slot is filled, a new field is built below.
                if(isArray && !Strings.isEmpty(fieldNames.array)) {
                    exists = true;
                    allOfFields[i] = fieldNames.array;
                }                
                if(!isArray && !Strings.isEmpty(fieldNames.scalar)) {
                    exists = true;
                    allOfFields[i] = fieldNames.scalar;
                }
                if(!exists) {
                    NSField body = schemaType.getField(openAPIData, schema.getName(), schema, tempDoctypes, true);
                    int bodyDim = body.getDimensions();
                    // The slot is chosen from the built field's dimensions rather than from
                    // isArray. If the other slot is already taken, _1 is appended: for example,
                    // after a ref is used alone, a later array of the same ref gets its built name
                    // plus _1.
                    if(bodyDim == 0) {
                        if(!Strings.isEmpty(fieldNames.array)) { //Array field is present.
                            body.setName(body.getName() + "_1");
                        }
                        fieldNames.scalar = body.getName();
                    } else {
                        if(!Strings.isEmpty(fieldNames.scalar)) { //Scalar field is present.
                            body.setName(body.getName() + "_1");
                        }
                        fieldNames.array = body.getName();
                    }
                    nsRecord.addField(body);
                    allOfFields[i] = body.getName();
                }
            } else {
                // With flattening, each non-ref member is reduced to a descriptor string, and only
                // object and composed members also add a child field.
                if(openAPIData.isFlattenComposed()) {
                    if(schemaType instanceof ObjectType) {
                        if(isAnyType) {
                            // An object with no properties adds no field and is described simply
                            // as object.
                            if(schema.getProperties() == null) {
                                allOfFields[i] = "object";
                            } else {
                                String doctypeName = getInlineNsName(openAPIData, schema);
                                // The child field is named by the node part only, while the
                                // descriptor keeps the full inline name, so this entry does not
                                // match any field name.
                                fieldName = NSName.create(doctypeName).getNodeName().toString();
                                NSField field = schemaType.getField(openAPIData, fieldName, schema, tempDoctypes, isRef);
                                nsRecord.addField(field);
                                allOfFields[i] = "object(" + doctypeName + ")";
                            }
                        } else {
                            String doctypeName = getInlineNsName(openAPIData, schema);
                            fieldName = NSName.create(doctypeName).getNodeName().toString();
                            // Here the child field takes the full inline name, so
                            // computeComposedString finds it by the same string and expands it.
                            NSField field = schemaType.getField(openAPIData, doctypeName, schema, tempDoctypes, isRef);
                            nsRecord.addField(field);
                            allOfFields[i] = doctypeName;
                        }
                    } else if (schemaType instanceof ArrayType) {
                        Schema itemSchema = schema.getItems();
                        if (itemSchema != null && itemSchema.getType() != null) {
                            // For example, type array with items of type integer and format int64
                            // gives array[integer($int64)]. Items without a type give just array.
                            String name = schema.getType() + "[" + itemSchema.getType() + (itemSchema.getFormat() == null ? "" : "($" + itemSchema.getFormat() + ")") + "]";
                            allOfFields[i] = name;
                        } else {
                            String name = schema.getType();
                            allOfFields[i] = name;
                        }
                    } else if(schemaType instanceof ComposedType) {
                        String doctypeName = getInlineNsName(openAPIData, schema);
                        fieldName = NSName.create(doctypeName).getNodeName().toString();
                        NSField field = schemaType.getField(openAPIData, doctypeName, schema, tempDoctypes, isRef);
                        nsRecord.addField(field);
                        allOfFields[i] = doctypeName;
                    } else {
                        // For example, string with format date gives string($date), while a member
                        // without a format gives just its type.
                        String name = schema.getType() + (schema.getFormat() == null ? "" : "($" + schema.getFormat() + ")");
                        allOfFields[i] = name;
                    }
                } else {
                    // Without flattening, every member becomes a child field, and unnamed members
                    // get untitled names from computeName.
                    fieldName = computeName(schema.getName(), openAPIData.getUntitledKey());
                    NSField field = schemaType.getField(openAPIData, fieldName, schema, tempDoctypes, isRef);
                    nsRecord.addField(field);
                    allOfFields[i] = field.getName();                
                }
            }
            i++;
        }
        return allOfFields;
    }

    /**
     * Example: with untitledKey K and counter at 0, two unnamed members get K_1 and then K_2. A
     * non-empty name passes through unchanged.
     */
    private String computeName(String name, String untitledKey) {
        if(Strings.isEmpty(name)) {
            counter++;
            return untitledKey + "_" + counter;
        } else {
            return name;   
        }
    }
    
    /**
     * True when at least one member declares a type other than object, with untyped members such
     * as refs counting as object. For example, [ref, {type: string}] gives true. An empty list
     * gives false, since allMatch holds for it.
     */
    private boolean computeAnyType(List<Schema> schemas) {
        return !schemas.stream().allMatch(schema -> (schema.getType() == null || schema.getType().equals("object")));
    }
    
    /**
     * Checks allOf, then anyOf, then oneOf, and stops at the first list that has a non-object
     * member.
     */
    private boolean computeMixedType(ComposedSchema composedSchema) {
        List<Schema> allOf = composedSchema.getAllOf();
        List<Schema> anyOf = composedSchema.getAnyOf();
        List<Schema> oneOf = composedSchema.getOneOf();
        boolean isAnyType = false;
        if (allOf != null && !allOf.isEmpty()) {
            isAnyType = computeAnyType(allOf);
        }
        if (!isAnyType && anyOf != null && !anyOf.isEmpty()) {
            isAnyType = computeAnyType(anyOf);
        }
        if (!isAnyType && oneOf != null && !oneOf.isEmpty()) {
            isAnyType = computeAnyType(oneOf);
        }
        return isAnyType;
    }
    
    /**
     * Example: a record ref with children id and name and dimension 1 gives array[T{id,name}],
     * where T is the ref's target full name; with dimension 0 the array wrapper is left off. A
     * child that is itself a record ref is listed by its target full name rather than its field
     * name.
     */
    private String getFieldNameList(NSField field, String name) {
        if(field == null) {
            return "{" + name + "}";
        } else if (field instanceof NSRecord) {
            String doctypeName;
            if(field instanceof NSRecordRef) {
                doctypeName = ((NSRecordRef) field).getTargetName().getFullName();
            } else {
                doctypeName = name;
            }
            int dim = field.getDimensions();
            List<String> fieldNames = Arrays.stream(((NSRecord) field).getFields()).map(nsField -> nsField instanceof NSRecordRef ? ((NSRecordRef) nsField).getTargetName().getFullName() : nsField.getName()).collect(Collectors.toList());
            return (dim == 1 ? "array[": "") + doctypeName + "{" + String.join(",", fieldNames) + "}" + (dim == 1 ? "]": "");
        } else {
            return "{" + field.getName() + "}";
        }
    }
    
    /**
     * Rebuilds nsRecord from the child fields of each member record, in allOf, anyOf, oneOf order.
     * Member fields that are not records, and names with no matching field, contribute nothing.
     */
    private void flattenFields(NSRecord nsRecord, String[] allOfFields, String[] anyOfFields, String[] oneOfFields) {
        List<NSField> finalFields = new ArrayList<NSField>();
        List<NSName> processedDoctypes = new ArrayList<>();
        if (allOfFields != null) {
            for(String composedField: allOfFields) {
                NSField field = nsRecord.getFieldByName(composedField);
                if(field instanceof NSRecord) {
                    // Each ref target is expanded only once, even if it appears in several lists,
                    // and its children are read from a deep clone of the ref. Inline records are
                    // not deduplicated this way.
                    if(field instanceof NSRecordRef) {
                        if(!processedDoctypes.contains(((NSRecordRef) field).getTargetName())) {
                            processedDoctypes.add(((NSRecordRef) field).getTargetName());
                            NSRecordRef clonedRecRef = (NSRecordRef)field.deepClone();
                            finalFields.addAll(List.of(clonedRecRef.getFields()));
                        }
                    } else {
                        finalFields.addAll(List.of(((NSRecord) field).getFields()));
                    }
                }
            }
        }
        if (anyOfFields != null) {
            for(String composedField: anyOfFields) {
                NSField field = nsRecord.getFieldByName(composedField);
                if(field instanceof NSRecord) {
                    if(field instanceof NSRecordRef) {
                        if(!processedDoctypes.contains(((NSRecordRef) field).getTargetName())) {
                            processedDoctypes.add(((NSRecordRef) field).getTargetName());
                            NSRecordRef clonedRecRef = (NSRecordRef)field.deepClone();
                            finalFields.addAll(List.of(clonedRecRef.getFields()));
                        }
                    } else {
                        finalFields.addAll(List.of(((NSRecord) field).getFields()));
                    }
                }
            }
        }
        if (oneOfFields != null) {
            for(String composedField: oneOfFields) {
                NSField field = nsRecord.getFieldByName(composedField);
                if(field instanceof NSRecord) {
                    if(field instanceof NSRecordRef) {
                        if(!processedDoctypes.contains(((NSRecordRef) field).getTargetName())) {
                            processedDoctypes.add(((NSRecordRef) field).getTargetName());
                            NSRecordRef clonedRecRef = (NSRecordRef)field.deepClone();
                            finalFields.addAll(List.of(clonedRecRef.getFields()));
                        }
                    } else {
                        finalFields.addAll(List.of(((NSRecord) field).getFields()));
                    }
                }
            }
        }
        // The old member fields are removed before the collected children are added back, and each
        // child is forced optional whatever its earlier setting was.
        nsRecord.removeAllFields();
        finalFields.stream().forEach(field -> field.setOptional(true));
        finalFields.stream().forEach(field -> nsRecord.addField(field));
    }
    
    @Override
    public void addDependentSchemas(SchemasGraph schemaGraph, String parentSchemaName, String currentSchemaName, Schema schema) throws SwaggerBuilderException {
        ComposedSchema composedSchema = (ComposedSchema) schema;
        List<Schema> allOf = composedSchema.getAllOf();
        List<Schema> anyOf = composedSchema.getAnyOf();
        List<Schema> oneOf = composedSchema.getOneOf();
        Schema not = composedSchema.getNot();
        if (allOf != null && !allOf.isEmpty()) {
            traverseComposedSchemaList(schemaGraph, parentSchemaName, allOf);
        }
        if (anyOf != null && !anyOf.isEmpty()) {
            traverseComposedSchemaList(schemaGraph, parentSchemaName, anyOf);
        }
        if (oneOf != null && !oneOf.isEmpty()) {
            traverseComposedSchemaList(schemaGraph, parentSchemaName, oneOf);
        }
        if (not != null) {
            // As in getField, the factory is keyed with the current schema's name, while the not
            // schema's own name is passed on.
            SchemaType schemaType = SchemaFactory.getInstance().getSchema(currentSchemaName, not);
            schemaType.addDependentSchemas(schemaGraph, parentSchemaName, not.getName(), not);
        }
        parseRemainingSchema(schemaGraph, parentSchemaName, schema);
    }

    private void traverseComposedSchemaList(SchemasGraph schemaGraph, String parentSchemaName, List<Schema> schemas) throws SwaggerBuilderException {
        for (Schema schema : schemas) {
            SchemaType schemaType = SchemaFactory.getInstance().getSchema(schema.getName(), schema);
            schemaType.addDependentSchemas(schemaGraph, parentSchemaName, schema.getName(), schema);
        }
    }
    
    /**
     * Walks only the schema's own properties, since addDependentSchemas has already handled the
     * composed members before calling this.
     */
    private void parseRemainingSchema(SchemasGraph schemaGraph, String parentSchemaName, Schema schema) throws SwaggerBuilderException {
        Map<String, Schema> properties = schema.getProperties();
        if (properties != null) {
            for(Entry<String, Schema> entry : properties.entrySet()) {
                SchemaType schemaType = SchemaFactory.getInstance().getSchema(entry.getKey(), entry.getValue());
                schemaType.addDependentSchemas(schemaGraph, parentSchemaName, entry.getKey(), entry.getValue());
            }
        }
    }
             
}
