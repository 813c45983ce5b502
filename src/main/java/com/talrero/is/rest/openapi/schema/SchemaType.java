/*
 * Defines the converter contract that turns one OpenAPI schema into a namespace field, plus shared
 * helpers that translate schema details into their namespace equivalents. Each implementation
 * builds its field in getField and records schema dependencies in a SchemasGraph through
 * addDependentSchemas. The default helpers convert XML settings, external docs, discriminators,
 * additionalProperties and not. They resolve $ref strings to generated doc type names through the
 * tempDoctypes map, which is keyed by definition name. Inline schemas that have no name are
 * registered on the shared OpenAPIData under freshly generated keys.
 */
package com.talrero.is.rest.openapi.schema;

import com.talrero.is.rest.SchemasGraphSorter;
import com.talrero.is.rest.openapi.OpenAPIData;
import com.talrero.is.rest.swagger.SwaggerBuilderException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.openapi.models.Discriminator;
import com.wm.lang.ns.openapi.models.XMLProperty;
import com.wm.lang.ns.rsd.RestExternalDoc;
import com.wm.util.Strings;

import io.swagger.v3.oas.models.ExternalDocumentation;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.XML;
import io.swagger.v3.parser.util.RefUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface SchemaType {
	
	/**
	 * Type keywords as spelled in OpenAPI schemas.
	 */
	public static final String TYPE_STRING = "string";

	public static final String TYPE_INTEGER = "integer";

	public static final String TYPE_NUMBER = "number";

	public static final String TYPE_BOOLEAN = "boolean";
	
	public static final String TYPE_ARRAY = "array";
	
	/**
	 * Builds the field called name from prop; tempDoctypes maps definition names to the doc type
	 * names generated for them.
	 */
	public NSField getField(OpenAPIData restData, String name, Schema prop,
            Map<String,NSName> tempDoctypes, boolean isRef) throws SwaggerBuilderException;
	
	/**
	 * Records in schemaGraph the edges from parentSchemaName that this schema kind implies.
	 */
	public void addDependentSchemas(SchemasGraphSorter.SchemasGraph schemaGraph, String parentSchemaName, String currentSchemaName, Schema schema) throws SwaggerBuilderException;
	
	/**
	 * The default does nothing, so an implementation overrides it only when it needs to gather
	 * nested schemas.
	 */
	public default void collectSchema(OpenAPIData restData, Schema schema, List<String> schemaList) throws SwaggerBuilderException {}
	
	public default void setParentArray(boolean isParentArray) {}
	
	/**
	 * Returns null for a null input. Wrapped and attribute are copied only when set, so
	 * XMLProperty keeps its own values otherwise, while name, namespace and prefix are copied even
	 * when null.
	 */
	public default XMLProperty getXMLProperty(XML xml) {
		if(xml != null) {
			XMLProperty xmlProperty = new XMLProperty();
			
			xmlProperty.setName(xml.getName());
			
			if (xml.getWrapped() != null) {
				xmlProperty.setWrapped(xml.getWrapped());
			}
			
			if (xml.getAttribute() != null) {
				xmlProperty.setAttribute(xml.getAttribute());
			}
			
			xmlProperty.setNamespace(xml.getNamespace());
			
			xmlProperty.setPrefix(xml.getPrefix());
			
			return xmlProperty;
		}
		return null;
	}
	
	public default RestExternalDoc getExternalDocs(ExternalDocumentation externalDocumentation){
		if(externalDocumentation != null){			
			return new RestExternalDoc(externalDocumentation.getUrl(), externalDocumentation.getDescription());
		}
		return null;
		
	}
	
	/**
	 * Each mapping value is a $ref that RefUtils reduces to its last segment; for example,
	 * "#/components/schemas/Cat" becomes "Cat", which is then looked up in tempDoctypes. Mappings
	 * whose target has no doc type are dropped, and LinkedHashMap keeps the source order. schema
	 * must be non-null.
	 */
	public default Discriminator getDiscriminator(Schema schema, Map<String,NSName> tempDoctypes){
		if(schema.getDiscriminator() != null){			
			Discriminator localDiscriminator = new Discriminator(schema.getDiscriminator().getPropertyName());
			Map<String, String> mappings = schema.getDiscriminator().getMapping();
			if (mappings != null) {
				Map<String, String> localMapping = new LinkedHashMap<>();
				for (Map.Entry<String, String> entry : mappings.entrySet()) {
					NSName docName = tempDoctypes
							.get(RefUtils.computeDefinitionName(entry.getValue()));
					if (docName != null) {
						localMapping.put(entry.getKey(), docName.getFullName());
					}
				}
				localDiscriminator.setMappings(localMapping);
			}
			return localDiscriminator;
		}
		return null;
		
	}
	
	/**
	 * A Boolean gives "true" or "false", a referenced schema gives its doc type name, and an
	 * inline schema gets a new inline name. When the keyword is absent, an object without declared
	 * properties yields "true" and one with properties yields null.
	 */
	public default String getAdditionalProperties(Schema schema, Map<String,NSName> tempDoctypes, OpenAPIData restData) {
		Object additionalProps = schema.getAdditionalProperties();
		if(additionalProps != null) {
			if(additionalProps instanceof Boolean) {
				return additionalProps.toString();
			} else if(additionalProps instanceof Schema) {
				String ref = ((Schema)schema.getAdditionalProperties()).get$ref();
				if(!Strings.isEmpty(ref)) {
					// Expects the referenced definition to already have an entry in tempDoctypes.
					return tempDoctypes.get(RefUtils.computeDefinitionName(ref)).getFullName();
				} else {
					return getInlineNsName(restData, (Schema)additionalProps);
				}
			}
		}
		else if(schema.getProperties() == null)
			return "true"; 
		return null;
	}
	
	public default String getInlineNsName(OpenAPIData restData, Schema schema) {
		//Builds a node name that does not exist yet in the namespace and registers the schema as an inline schema under its key.
		String key = restData.getUntitledKey() + "_" + restData.incrementCounter();
		String nsName = restData.getFolder()+"."+restData.getRADName()+"_"+".docTypes:"+key;
		// Retries with the next counter value until the name is free; only the final key is
		// registered. If getUntitledKey gives "U" and the counter gives 3, the key is "U_3" and
		// the name is "<folder>.<rad>_.docTypes:U_3".
		while(restData.getNamespace().nodeExists(NSName.create(nsName))) {
			key = restData.getUntitledKey() + "_" + restData.incrementCounter();
			nsName = restData.getFolder()+"."+restData.getRADName()+"_"+".docTypes:"+key;
		}
		restData.addInlineSchemas(key, schema);
		return nsName;
	}
	
	/**
	 * Lets the factory classify the not schema: a reference resolves to the existing doc type
	 * name, and anything else becomes a new inline schema.
	 */
	public default String getNotType(Schema schema, Map<String,NSName> tempDoctypes, OpenAPIData restData) throws SwaggerBuilderException {
		Schema notSchema = schema.getNot();
		if(notSchema != null) {
			SchemaType localSchemaType = SchemaFactory.getInstance().getSchema(notSchema.getName(), notSchema);
			if(localSchemaType instanceof RefType) {
				return tempDoctypes.get(RefUtils.computeDefinitionName(notSchema.get$ref())).getFullName();
			} else {
				return getInlineNsName(restData, notSchema);
			}
		}
		return null;
	}

}
