/*
 * Builds one NSRecord doctype from one OpenAPI schema. The schema handler chosen by SchemaFactory
 * produces a field, which either is used as the record or is wrapped in one. The record is then
 * placed under the doctypes folder with fixed settings.
 */
package com.talrero.is.rest.openapi;

import com.talrero.is.rest.openapi.schema.SchemaFactory;
import com.talrero.is.rest.openapi.schema.SchemaType;
import com.talrero.is.rest.swagger.SwaggerBuilderException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;

import io.swagger.v3.oas.models.media.Schema;

import java.util.Map;

public class OpenAPIDoctypeGenerator {
    OpenAPIData openAPIData;
    String doctypesFolder;

    public OpenAPIDoctypeGenerator(OpenAPIData openAPIData, String doctypesFolder) {
        this.openAPIData = openAPIData;
        this.doctypesFolder = doctypesFolder;
    }

    protected NSRecord createDocType(String key, Schema model, Map<String, NSName> tempDoctypes)
            throws SwaggerBuilderException {

        // The key must already have an entry in tempDoctypes; its node name becomes the record
        // name inside the doctypes folder.
        String nodeName = tempDoctypes.get(key).getNodeName().toString();
        final NSRecord doctype = addFields(model, nodeName, tempDoctypes);
        doctype.setPackage(openAPIData.getPkg());
        doctype.setNSName(NSName.create(doctypesFolder, nodeName));
        // Generated doctypes are marked non-public and non-modifiable and get Java wrapper type 1,
        // whichever schema type produced them.
        doctype.setPublic(false);
        doctype.setJavaWrapperType(1);
        doctype.setModifiable(false);
        doctype.setComment(model.getDescription());
        return doctype;
    }

    protected NSRecord addFields(Schema model, String nsName, Map<String, NSName> tempDoctypes)
            throws SwaggerBuilderException {
        NSRecord doctype = null;
        final SchemaType schemaType = SchemaFactory.getInstance().getSchema(nsName, model);
        final NSField field = schemaType.getField(openAPIData, nsName, model, tempDoctypes, false);
        // fields of type 3 or 1 are wrapped in a new document
        if(field.getType() == 3 || field.getType() == 1) {
            doctype = new NSRecord(openAPIData.getNamespace(), nsName, 0);
            doctype.setJson(true);
            field.setName(openAPIData.getUntitledKey() + "_1");
            doctype.addField(field);
        } else {
            // Any other field type is used directly as the record and must therefore be an
            // NSRecord.
            doctype = (NSRecord) field;
        }
        return doctype;
    }
}
