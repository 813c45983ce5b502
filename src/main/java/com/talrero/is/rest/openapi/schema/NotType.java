/*
 * Represents a schema built around the not keyword as a JSON field whose only extra metadata is
 * the name of the excluded schema. getField resolves that name from the temporary doctype map when
 * the not schema is a reference, or from getInlineNsName when it is inline. collectSchema records
 * only a referenced name, and addDependentSchemas delegates to the handler type of the not schema.
 */
package com.talrero.is.rest.openapi.schema;

import com.talrero.is.rest.SchemasGraphSorter;
import com.talrero.is.rest.openapi.OpenAPIData;
import com.talrero.is.rest.swagger.SwaggerBuilderException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.openapi.OpenAPIProperties;

import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.parser.util.RefUtils;

import java.util.List;
import java.util.Map;

public class NotType implements SchemaType {

    public NotType() {}

    @Override
    public NSField getField(final OpenAPIData openAPIData, final String name, final Schema schema,
        final Map<String, NSName> tempDoctypes, final boolean isRef) throws SwaggerBuilderException {

        final Schema notSchema = schema.getNot();
        // The factory handler is used only to tell a reference from an inline schema; no child
        // field is built from it.
        final SchemaType schemaType = SchemaFactory.getInstance().getSchema(name, notSchema);
        final NSField field = new NSField(openAPIData.getNamespace(), name, 3, 0);
        field.setOptional(true);

        final OpenAPIProperties openAPIProperties = new OpenAPIProperties();
        if (schemaType instanceof RefType) {
            // For a reference, the full doctype name comes from tempDoctypes under the definition
            // name derived from the $ref, so the code expects that doctype to be registered before
            // this call.
            openAPIProperties.setNot(tempDoctypes.get(RefUtils.computeDefinitionName(notSchema.get$ref())).getFullName());
        } else {
            final String doctypeName = getInlineNsName(openAPIData, notSchema);
            openAPIProperties.setNot(doctypeName);
        }

        field.setJson(true);
        field.setJsonSchemaProperties(openAPIProperties);

        return field;
    }

    @Override
    public void collectSchema(final OpenAPIData openAPIData, final Schema schema, final List<String> schemaList)
        throws SwaggerBuilderException {

        final Schema notSchema = schema.getNot();
        final SchemaType schemaType = SchemaFactory.getInstance().getSchema("Untitled", notSchema);
        if (schemaType instanceof RefType) {
            // Only a direct reference is collected; references nested inside an inline not schema
            // are not walked here.
            schemaList.add(RefUtils.computeDefinitionName(notSchema.get$ref()));
        }
    }

    @Override
    public void addDependentSchemas(final SchemasGraphSorter.SchemasGraph schemaGraph, final String parentSchemaName,
        final String currentSchemaName, final Schema schema) throws SwaggerBuilderException {

        final Schema notSchema = schema.getNot();
        final SchemaType schemaType = SchemaFactory.getInstance().getSchema(currentSchemaName, notSchema);
        // The not schema's own handler adds its edges under the same parent, so a referenced not
        // schema becomes a dependency of that parent.
        schemaType.addDependentSchemas(schemaGraph, parentSchemaName, currentSchemaName, notSchema);
    }
}
