/*
 * Handles a schema that is a $ref. getField resolves the target and either emits a link to an
 * already registered doctype or builds the target inline. collectSchema gathers referenced
 * definition names, and addDependentSchemas adds one edge from the parent to the target.
 * Resolution looks first in components.schemas under the definition name derived from the $ref and
 * falls back to ReferenceResolver; an unresolvable reference raises SwaggerBuilderException. The
 * isParentArray flag is set through setParentArray and changes the outcome only when the target is
 * itself an array schema.
 */
package com.talrero.is.rest.openapi.schema;

import com.talrero.is.rest.SchemasGraphSorter;
import com.talrero.is.rest.openapi.OpenAPIData;
import com.talrero.is.rest.openapi.reference.ReferenceResolver;
import com.talrero.is.rest.swagger.SwaggerBuilderException;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.openapi.OpenAPIProperties;
import com.wm.util.text.Strings;

import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.parser.util.RefUtils;

import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class RefType implements SchemaType {

    /**
     * This is per-instance state, and the factory returns a new RefType on each call, so a flag
     * set on one handler does not reach any other.
     */
    boolean isParentArray = false;

    protected static ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.RESTMsgBundle");

    public RefType() {
        super();
    }

    @Override
    public void setParentArray(boolean parentArray) {
        this.isParentArray = parentArray;
    }

    @Override
    public NSField getField(final OpenAPIData openAPIData, final String name, final Schema schema,
        final Map<String, NSName> tempDoctypes, final boolean isRef) throws SwaggerBuilderException {

        // get the original schema
        final String defName = RefUtils.computeDefinitionName(schema.get$ref());
        // ReferenceResolver is consulted only when the definition name is not found among the
        // component schemas.
        Schema refSchema = openAPIData.getOpenAPI().getComponents().getSchemas().get(defName);
        if (refSchema == null) {
            refSchema = (Schema) ReferenceResolver.resolve(openAPIData.getOpenAPI(), schema.get$ref());
        }
        if (refSchema == null) {
            throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.134", schema.get$ref()));
        }

        // Determine if reference is to a primitive type or not
        boolean isPrimitive = computeIfPrimitive(schema, openAPIData);

        boolean isConsecutiveArray = false;
        // Only an array target under an array parent counts; a non-array target keeps the flag
        // false even when isParentArray is set.
        if (this.isParentArray && refSchema instanceof ArraySchema) { // array of arrays
            isConsecutiveArray = true;
        }

        // For any ref, we will either use NSRecordRef or create a new Doc.
        // For primitive references, we will create a new Doc
        // For non-primitive object/array references, we will use NSRecordRef
        if (isRef && (!isPrimitive || isConsecutiveArray) && tempDoctypes.containsKey(defName)) {
            // A record reference is emitted only when isRef is true, the target is non-primitive
            // or an array inside an array, and the definition is already in tempDoctypes. For
            // example, a property referring to an object definition Pet registered there yields a
            // link named after the property, or Pet when name is null.
            final NSRecordRef recordRef = new NSRecordRef(openAPIData.getNamespace(),
                name == null ? defName : name, tempDoctypes.get(defName), 0);
            recordRef.setJson(true);

            final OpenAPIProperties openAPIProperties = new OpenAPIProperties();
            // Only the target's type is copied into the reference's properties.
            openAPIProperties.setType(refSchema.getType());

            recordRef.setJsonSchemaProperties(openAPIProperties);
            recordRef.setOptional(true);

            return recordRef;
        }
        // Otherwise the target schema is built inline by its own handler, named by the definition
        // name when no name was given.
        final SchemaType schemaType = SchemaFactory.getInstance().getSchema(name, refSchema);

        return schemaType.getField(openAPIData, name == null ? defName : name, refSchema, tempDoctypes, isRef);
    }

    @Override
    public void collectSchema(final OpenAPIData openAPIData, final Schema schema, final List<String> schemaList)
        throws SwaggerBuilderException {

        final String defName = RefUtils.computeDefinitionName(schema.get$ref());
        // Checking the list before adding stops repeated and cyclic references from recursing
        // forever; a definition that refers to itself is added once, and the second visit returns
        // here.
        if (schemaList.contains(defName)) {
            return;
        }
        final Schema refSchema = openAPIData.getOpenAPI().getComponents().getSchemas().get(defName);

        // Unlike getField, there is no ReferenceResolver fallback here, so a reference outside
        // components.schemas is not collected.
        if (refSchema != null) {
            schemaList.add(defName);
            SchemaType schemaType = SchemaFactory.getInstance().getSchema("name", refSchema);
            schemaType.collectSchema(openAPIData, refSchema, schemaList);
        }
    }

    /**
     * Reports whether a reference resolves to a type that getField builds inline rather than
     * links: string, boolean, number, generic, array or not. When the target has no type but is
     * itself a $ref, the chain is followed; for example, if A refers to B and B is a string, A
     * counts as primitive. Object, composed and map targets give false.
     */
    private boolean computeIfPrimitive(Schema schema, OpenAPIData openAPIData) throws SwaggerBuilderException {
        final String defName = RefUtils.computeDefinitionName(schema.get$ref());
        Schema refSchema = openAPIData.getOpenAPI().getComponents().getSchemas().get(defName);
        if (refSchema == null) {
            refSchema = (Schema) ReferenceResolver.resolve(openAPIData.getOpenAPI(), schema.get$ref());
        }
        if (refSchema == null) {
            throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.134", schema.get$ref()));
        }

        final String refType = refSchema.getType();

        boolean isPrimitive = false;

        SchemaType refSchemaType = SchemaFactory.getInstance().getSchema(defName, refSchema);
        if ((refSchemaType instanceof StringType) || (refSchemaType instanceof BooleanType)
            || (refSchemaType instanceof NumberType) || (refSchemaType instanceof GenericType)
            || (refSchemaType instanceof ArrayType) || (refSchemaType instanceof NotType)) {
            isPrimitive = true;
        } else if (refType == null && !Strings.isEmpty(refSchema.get$ref())) {
            isPrimitive = computeIfPrimitive(refSchema, openAPIData); // follow the nested $ref
        }
        return isPrimitive;
    }

    @Override
    public void addDependentSchemas(final SchemasGraphSorter.SchemasGraph schemaGraph, final String parentSchemaName,
        final String currentSchemaName, final Schema schema) throws SwaggerBuilderException {

        // Only this single edge is added; the referenced definition itself is not walked here.
        final String dependentSchemaNames = RefUtils.computeDefinitionName(schema.get$ref());
        schemaGraph.addEdge(parentSchemaName, dependentSchemaNames);
    }
}
