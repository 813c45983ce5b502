/*
 * Validates a JSON payload against a JSON schema and reports the result in the pipeline. validate
 * needs exactly one schema source, either a schema path or a JSON document type. For a document
 * type, docTypeSchema turns the namespace record into schema text by walking its fields
 * recursively through recordSchema and fieldSchema, and put adds a keyword only when its value is
 * present. The payload is built from whichever of the string, stream or document inputs are set.
 * The engine choice comes from a server property that is read on every call.
 */
package pub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.talrero.is.json.JSONSchema;
import com.talrero.is.json.resources.JSONValidatorBundle;
import com.talrero.is.json.validator.JSONPayload;
import com.talrero.is.json.validator.JSONValidator;
import com.talrero.is.json.validator.JSONValidatorFacade;
import com.talrero.is.json.validator.ValidationReport;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.openapi.OpenAPIProperties;
import com.wm.util.Config;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.StringUtils;

/**
 * The pub.json services (WmPublic): JSON schema validation. pub.json.schema:validate, which
 * document validation calls for JSON document types, runs the same method.
 */
public final class json {

    /**
     * Private, so the class only holds static service methods.
     */
    private json() {
    }

    /**
     * validate: checks a JSON document (jsonString, else jsonStream read in encoding, UTF-8 when
     * none, else the document jsonDocument) against a JSON schema, either the file or class path
     * resource schemaPath or the JSON document type conformsTo. Gives isValid and, for an invalid
     * document, errors (pathName, errorCode, errorMessage). The engine is the one
     * watt.server.json.schemaValidator names: everit (the default) or fge.
     */
    public static void validate(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        String schemaPath = p.getAsString("schemaPath");
        String conformsTo = p.getAsString("conformsTo");
        // Exactly one of schemaPath and conformsTo must be given, because two blanks or two values
        // compare equal and fail. For example, schemaPath "a.json" with an empty conformsTo gives
        // false == true, so the call goes on.
        if (StringUtils.isBlank(schemaPath) == StringUtils.isBlank(conformsTo)) {
            throw new ServiceException(JSONValidatorBundle.class, "33", "");
        }
        // A blank schemaPath means conformsTo is the input that was given, so the schema is built
        // from that document type. Otherwise the path goes to JSONSchema with a null second
        // argument.
        JSONSchema schema = StringUtils.isBlank(schemaPath) ? docTypeSchema(conformsTo) : new JSONSchema(schemaPath, null);
        // The stream is read untyped, so a jsonStream value that is not an InputStream is passed
        // on as null instead of failing a cast.
        Object stream = p.get("jsonStream");
        JSONPayload payload;
        try {
            // All three setJson calls run in this order even when their values are null, and the
            // builder decides which source wins when several are set. The encoding falls back to
            // UTF-8 when encoding has no value.
            payload = new JSONPayload.PayloadBuilder().setJson(p.getAsString("jsonString"))
                    .setJson(stream instanceof InputStream ? (InputStream) stream : null)
                    .setJson(p.getAsIData("jsonDocument")).setEncoding(p.getAsString("encoding", "UTF-8")).build();
        } catch (IOException e) {
            throw new ServiceException(e);
        }
        // Config.getProperty takes the default first, so a missing property reads as everit. Only
        // fge in any case, such as FGE, selects the FGE engine, and every other value falls to
        // EVERIT.
        JSONValidator.parser engine = "fge".equalsIgnoreCase(Config.getProperty("everit", "watt.server.json.schemaValidator"))
                ? JSONValidator.parser.FGE : JSONValidator.parser.EVERIT;
        ValidationReport report = new JSONValidatorFacade().validate(schema, payload, engine);
        // isValid is put as the text "true" or "false". errors is added only for an invalid
        // result, so a valid run leaves any earlier errors value in place.
        p.put("isValid", String.valueOf(report.isValid()));
        if (!report.isValid()) {
            p.put("errors", report.getErrorsAsIData());
        }
    }

    /** The schema of the JSON document type named, built from its fields. */
    private static JSONSchema docTypeSchema(String name) throws ServiceException {
        // The name is resolved in the current namespace. Anything that is not a record, or a
        // record not flagged as JSON, fails with a bundle message that carries the name.
        NSNode node = Namespace.current().getNode(NSName.create(name));
        if (!(node instanceof NSRecord) || !((NSRecord) node).isJson()) {
            throw new ServiceException(JSONValidatorBundle.class, "32", "", name);
        }
        // The schema text is rendered once here and captured, so every getSchema call returns the
        // same string. The variable is final because the anonymous class below captures it.
        final String text = recordSchema((NSRecord) node, JSONSchema.createObjectMapper()).toString();
        // This JSONSchema has no path and overrides getSchema to hand back the generated text.
        return new JSONSchema(null, null) {
            @Override
            public String getSchema() {
                return text;
            }
        };
    }

    /**
     * A document as an object schema: its fields as properties, the fields that are not optional
     * required.
     */
    private static ObjectNode recordSchema(NSRecord rec, ObjectMapper m) {
        // Every record becomes type object, and properties is created even when there are no
        // fields. An empty record therefore gives {"type":"object","properties":{}}.
        ObjectNode s = m.createObjectNode().put("type", "object");
        ObjectNode props = s.putObject("properties");
        ArrayNode required = m.createArrayNode();
        NSField[] fields = rec.getFields();
        // A null field array is treated like an empty one. A field name that appears twice
        // overwrites its earlier property but is added to required twice.
        for (int i = 0; fields != null && i < fields.length; i++) {
            props.set(fields[i].getName(), fieldSchema(fields[i], m));
            if (!fields[i].isOptional()) {
                required.add(fields[i].getName());
            }
        }
        // required is left out when empty, so a record whose fields are all optional gets no
        // required keyword.
        if (required.size() > 0) {
            s.set("required", required);
        }
        // The record's JSON schema properties add only the property counts, and put skips either
        // count when it is null.
        OpenAPIProperties p = rec.getJsonSchemaProperties();
        if (p != null) {
            put(s, m, "minProperties", p.getMinProperties());
            put(s, m, "maxProperties", p.getMaxProperties());
        }
        return s;
    }

    /**
     * A field's schema: a document's, else its JSON schema type (string for a string field),
     * with the value rules of its JSON schema properties, null allowed when it is nillable; a
     * list or table wraps it in arrays that carry the item rules.
     */
    private static ObjectNode fieldSchema(NSField f, ObjectMapper m) {
        // p may be null. In that case only the derived type, the nillable widening and the array
        // wrapping apply.
        OpenAPIProperties p = f.getJsonSchemaProperties();
        ObjectNode s;
        // A nested record recurses into recordSchema, and the value rules below are added beside
        // its object keywords.
        if (f instanceof NSRecord) {
            s = recordSchema((NSRecord) f, m);
        } else {
            s = m.createObjectNode();
            // An explicit JSON schema type wins. Otherwise a string field gets "string" and any
            // other field gets no type, because put skips null. For example, an untyped object
            // field without rules yields {}.
            put(s, m, "type", p != null && p.getType() != null ? p.getType() : f.getType() == NSField.FIELD_STRING ? "string" : null);
        }
        if (p != null) {
            put(s, m, "enum", p.getEnumProperty());
            put(s, m, "multipleOf", p.getMultipleOf());
            put(s, m, "maximum", p.getMaximum());
            put(s, m, "exclusiveMaximum", p.getExclusiveMaximum());
            put(s, m, "minimum", p.getMinimum());
            put(s, m, "exclusiveMinimum", p.getExclusiveMinimum());
            put(s, m, "minLength", p.getMinLength());
            put(s, m, "maxLength", p.getMaxLength());
            put(s, m, "pattern", p.getPattern());
        }
        // Nillable only widens a type that exists: {"type":"string"} becomes
        // {"type":["string","null"]}. A schema without a type keyword stays as it is.
        if (f.isNillable() && s.has("type")) {
            s.set("type", m.createArrayNode().add(s.get("type")).add("null"));
        }
        // Each dimension wraps the current schema as the items of a new array, innermost first. A
        // two-dimensional string field therefore becomes an array of arrays of strings.
        for (int d = 0; d < f.getDimensions(); d++) {
            ObjectNode array = m.createObjectNode().put("type", "array");
            array.set("items", s);
            s = array;
        }
        // The item rules are put on the outermost array only, after the wrapping. For two
        // dimensions, minItems counts the outer rows.
        if (p != null && f.getDimensions() > 0) {
            put(s, m, "minItems", p.getMinItems());
            put(s, m, "maxItems", p.getMaxItems());
            put(s, m, "uniqueItems", p.getUniqueItems());
        }
        return s;
    }

    /**
     * Adds the keyword only for a non-null value, converting it through the mapper so numbers,
     * booleans and lists keep their JSON types.
     */
    private static void put(ObjectNode s, ObjectMapper m, String keyword, Object value) {
        if (value != null) {
            s.set(keyword, m.valueToTree(value));
        }
    }
}
