package com.talrero.is.rest.swagger;

import com.talrero.is.rest.RestData;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.datatypev2.Constraint;
import com.wm.lang.schema.datatypev2.Datatype;
import com.wm.lang.schema.datatypev2.WmString;
import com.wm.util.JournalLogger;

import io.swagger.models.ArrayModel;
import io.swagger.models.Model;
import io.swagger.models.ModelImpl;
import io.swagger.models.Path;
import io.swagger.models.RefModel;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.ComposedProperty;
import io.swagger.models.properties.ObjectProperty;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.RefProperty;
import io.swagger.models.properties.StringProperty;
import io.swagger.models.properties.UntypedProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class SwaggerGenericBuilder builds NSField structures from swagger models and properties.
 */
public abstract class SwaggerGenericBuilder extends GenericBuilder {
	
	/**
	 * Instantiates a new swagger generic builder.
	 *
	 * @param restData the rest data
	 * @param nestedBuilder the nested builder
	 */
	public SwaggerGenericBuilder(RestData restData, GenericBuilder nestedBuilder) {
		super(restData, nestedBuilder);
	}

	/**
	 * Process property.
	 * This method processes the simple (non array, non ref, non object) properties.
	 *
	 * @param property the property
	 * @return the NSField
	 */
	private NSField processProperty(Property property) {
		int dim = 0;
		NSField field = new NSField(restData.getNamespace(),
										property.getName(), 1, dim);
		setType(property.getType(), property.getFormat(), field);
		// if this is a string property, then let's set its content type (max length, min length, pattern, enum value)
		if ("string".equals(property.getType())) {
			setContentType(property, field);
			setPasswordFieldType(property.getFormat(), field);
		}
		return field;
	}

	/**
	 * Sets the content type.
	 *
	 * @param property the property
	 * @param field the field
	 */
	protected void setContentType(Object property, NSField field) {
		int maxLength = -1;
		int minLength = -1;
		String pattern = null;
		List<String> enumVal = null;
		ContentType type = null;
		if (property instanceof StringProperty) {
			StringProperty prop = (StringProperty) property;
			if (prop.getMaxLength() != null) {
				maxLength = prop.getMaxLength();
			}
			if (prop.getMinLength() != null) {
				minLength = prop.getMinLength();
			}
			if (prop.getPattern() != null && !prop.getPattern().isEmpty()) {
				pattern = prop.getPattern();
			}
			if (prop.getEnum() != null && !prop.getEnum().isEmpty()) {
				enumVal = prop.getEnum();
			}
		}
		else if (property instanceof ModelImpl) {
			ModelImpl modelImpl = (ModelImpl)property;
			if (modelImpl.getMaxLength() != null) {
				maxLength = modelImpl.getMaxLength();
			}
			if (modelImpl.getMinLength() != null) {
				minLength = modelImpl.getMinLength();
			}
			if (modelImpl.getPattern() != null && !modelImpl.getPattern().isEmpty()) {
				pattern = modelImpl.getPattern();
			}
			if (modelImpl.getEnum() != null && !modelImpl.getEnum().isEmpty()) {
				enumVal = modelImpl.getEnum();
			}
		}
		// Only string properties and ModelImpl carry these facets; any other object leaves all
		// values at their unset defaults and no content type is assigned.
		try {
			Datatype datatype = Datatype.create("string");
			ArrayList<Constraint> list = new ArrayList<>();
			// facets: 1 = min length, 2 = max length, 3 = pattern, 4 = enumeration
			if (minLength>-1)
				list.add(Constraint.create(1, new String[] { "" + minLength }, true));
			if (maxLength>-1)
				list.add(Constraint.create(2, new String[] { "" + maxLength }, true));
			if (pattern != null)
				list.add(Constraint.create(3, new String[] { pattern }, true));
			if (enumVal != null)
				list.add(Constraint.create(4, enumVal.toArray(new String[0]), true));
			// The content type is attached only when at least one facet was found, so a plain
			// string keeps its default type.
			if (!list.isEmpty()) {
				((WmString)datatype).setConstraints(list.toArray(new Constraint[0]));
				field.setContentType((ContentType)datatype);
			}
		} catch (NSException e) {
			// A failure to build the datatype is logged and the field is left without constraints
			// rather than aborting the build.
			JournalLogger.logError(0, 166, e.getMessage());
		}
	}

	/**
	 * Creates the field.
	 *
	 * @param name the name
	 * @param prop the prop
	 * @return the NS field
	 * @throws SwaggerBuilderException the swagger builder exception
	 */
	NSField createField(String name, Property prop) throws SwaggerBuilderException  {
		return createField(name, prop, restData.getDoctypes());
	}
	
	/**
	 * Creates the field.
	 *
	 * @param name the name
	 * @param prop the prop
	 * @param docTypes the doc types
	 * @return the NS field
	 * @throws SwaggerBuilderException the swagger builder exception
	 */
	NSField createField(String name, Property prop, Map<String, NSName> docTypes) throws SwaggerBuilderException {
		NSField field;
		String type = prop.getType();
		if ("array".equals(type))  {
			field = processArrayProperty((ArrayProperty)prop, docTypes);
		} else if ("ref".equals(type)) {
			field = processRefProperty((RefProperty)prop, docTypes);
		} else if ("object".equals(type) && prop instanceof ObjectProperty) {
			field = processObjectProperty((ObjectProperty) prop, docTypes);
		} else {
			field = processProperty(prop);
		}
		
		// Name, optionality and comment are applied after the type-specific builders, so the key
		// from the enclosing map always wins over any name the builder set.
		field.setName(name);
		// getRequired is unboxed here, so the property must report a non-null required flag.
		field.setOptional(!prop.getRequired());
		field.setComment(prop.getDescription());
		
		return field;
	}

	/**
	 * Object property may have simple properties listed within. So we create a record and
	 * associate the properties contained in the object as the fields in the record.
	 *
	 * @param prop the prop
	 * @param docTypes the doc types
	 * @return the NS field
	 * @throws SwaggerBuilderException the swagger builder exception
	 */
	private NSField processObjectProperty(ObjectProperty prop, Map<String, NSName> docTypes) throws SwaggerBuilderException {
		NSRecord nsRecord = new NSRecord(restData.getNamespace(), prop.getName(), 0);
		Map<String, Property> properties = prop.getProperties();

		if (properties != null) {
			for (Map.Entry<String, Property> propertyEntry : properties.entrySet()) {
				Property property = propertyEntry.getValue();
				nsRecord.addField(createField(propertyEntry.getKey(), property, docTypes));
			}
		}
		
		return nsRecord;
	}

	/**
	 * Create the nsarray for the inner property. 
	 * If the inner property is object then it creates an NSRecord whose field are the attributes of the object itself.
	 *
	 * @param property the property
	 * @param docTypes the doc types
	 * @return the NS field
	 * @throws SwaggerBuilderException the swagger builder exception
	 */
	private NSField processArrayProperty(ArrayProperty property, Map<String, NSName> docTypes) throws SwaggerBuilderException {
		NSField field;
		int dim = 1;
		Property prop = property.getItems();
		// Missing, composed or untyped array items cannot be mapped; a warning is recorded and a
		// field of type 3 with no dimensions is returned, skipping the setDimensions call below.
		if (prop == null || (prop instanceof ComposedProperty) || (prop instanceof UntypedProperty)) {
			JournalLogger.logError(22, 166, new Object[0]);
			String message = BundleUtil.getString(bundle, "166.22", new Object[0]);
			Warning warning = new Warning(22, message);
			restData.addWarning(warning);
			field = new NSField(restData.getNamespace(),
					property.getName(), 3, 0);
			return field;
		} else {
			String type = prop.getType();
			if ("array".equals(type))  {
				field = processArrayProperty((ArrayProperty)prop, docTypes);
			} else if ("ref".equals(type)) {
				field = processRefProperty((RefProperty)prop, docTypes);
			} else if ("object".equals(type) && prop instanceof ObjectProperty ) {
				
				// An object item with no listed properties has no fields to build a record from,
				// so it falls back to a simple field.
				if( ((ObjectProperty) prop).getProperties() != null ) {
					field = processObjectProperty((ObjectProperty) prop, docTypes);
				}
				else {
					field = processProperty(prop);
				}
			} else {
				field = processProperty(prop);
			}
		}
		// The dimension is overwritten rather than incremented, so a nested array such as array of
		// array of string still ends up with dimension 1.
		field.setDimensions(dim);
		return field;
	}

	/**
	 * The method should take the RefProperty and create NSField of NSRecordRef kind.
	 *
	 * @param property the property
	 * @param docTypes the doc types
	 * @return the NS field
	 * @throws SwaggerBuilderException the swagger builder exception
	 */
	private NSField processRefProperty(RefProperty property, Map<String, NSName> docTypes) throws SwaggerBuilderException {
		int dim = 0;
		// refNSName may be null when the definition is not registered as a doctype; the record
		// reference is then created without a target.
		String refProperty = property.getSimpleRef();
		NSName refNSName = docTypes.get(refProperty);

		// Look at the definitions section and extract the model for the reference
		if (((SwaggerData)restData).getSwagger() != null) {
			Model refModel = ((SwaggerData)restData).getSwagger()
					.getDefinitions().get(refProperty);
			// A definition that is not a doctype, or that is itself a ref or an array of refs, is
			// expanded inline instead of referenced by name; the placeholder name is replaced by
			// createField's setName afterwards.
			if (!isDoctype(refModel) || isRefAtRoot(refModel)) {				
				return getFieldFromModel("xxx", refModel, docTypes);
			}
		}
		// An unnamed property falls back to the simple name of the referenced definition.
		return new NSRecordRef(restData.getNamespace()
				, (property.getName() == null) ? refProperty : property.getName()
				, refNSName, dim);
	}

	/**
	 * get the NSField from the json Schema.
	 *
	 * @param name the name
	 * @param model the model 
	 * @return the field from model
	 * @throws SwaggerBuilderException the swagger builder exception
	 */
	protected NSField getFieldFromModel(String name, Model model) throws SwaggerBuilderException {
		return getFieldFromModel(name, model, restData.getDoctypes());
	}

	/**
	 * get the NSField from the json Schema.
	 *
	 * @param name the name
	 * @param model the model
	 * @param docTypes the doc types
	 * @return the NS field
	 * @throws SwaggerBuilderException the swagger builder exception
	 */
	protected NSField getFieldFromModel(String name, Model model, Map<String, NSName> docTypes) throws SwaggerBuilderException {
		NSField field = null;
		// A missing definition, including an unresolved ref target, is reported with the requested
		// name.
		if (model == null) {
			throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.48", "'" + name + "'"));
		}
		if (model instanceof RefModel) {
			RefModel refModel = (RefModel)model;
			String def = refModel.getSimpleRef();
			NSName doctype = docTypes.get(def);	
			// A registered doctype is referenced rather than copied into the field tree.
			if (doctype != null) {
				field = new NSRecordRef(restData.getNamespace(), getRecordNameByModel(model, doctype, null), doctype, 0);
			} else {
				Model actualModel = ((SwaggerData) restData).getSwagger()
						.getDefinitions().get(def);
				// An unresolved ref may only be expanded inline when its target is not a doctype
				// or is itself a ref at root; a doctype with no registered NSName cannot be
				// referenced, so building fails.
				if (!isRefAtRoot(actualModel) && isDoctype(actualModel)) {
					throw new SwaggerBuilderException("Definition not available");
				}
				field = getFieldFromModel(name, actualModel, docTypes);
			}
		}
		else if (model instanceof ArrayModel) {
			ArrayModel arrayModel = (ArrayModel)model;
			Property prop = arrayModel.getItems();
			int dim = 1;
			// The item property becomes the field itself, with dimension 1 making it a list.
			field = createField(getRecordNameByModel(model, null, prop), prop, docTypes);
			field.setDimensions(dim);			
		}
		else if (model instanceof ModelImpl) {
			Map<String, Property> props = model.getProperties();
			// A model without properties is treated as a single typed value that can carry string
			// facets.
			if (props != null) {
				NSRecord record = new NSRecord(restData.getNamespace(), getRecordNameByModel(model, null, null), 0);
				for (Map.Entry<String, Property> propertyEntry: props.entrySet()) {
					record.addField(createField(propertyEntry.getKey(), propertyEntry.getValue(), docTypes));
				}
				field = record;
			}
			else {				
				field = new NSField(restData.getNamespace(), getRecordNameByModel(model, null, null), 1, 0);
				setType(((ModelImpl) model).getType(), ((ModelImpl) model).getFormat(), field);
				setContentType(model, field);
			}
		}
		// Any Model subclass not handled above yields null.
		return field;
	}

	/**
	 * create a map of resource names to the interface names computed from the paths.
	 *
	 * @return the Map
	 */
	protected Map<String, String> mapResourceToInterface() {
		Map<String, String> resourceInterfaceMap = new HashMap<String, String>();
		List<String> tempResName = new ArrayList<String>();
		Map<String, Path> paths = ((SwaggerData)restData).getSwagger().getPaths();
		for (String path:paths.keySet()) {
			String resourceName = computeResourceName(path);
			// Only the first path seen for each resource name decides its interface; map iteration
			// order therefore determines which path wins when several share a resource.
			if (!resourceInterfaceMap.containsKey(resourceName)) {
				String interfaceName = getInterface(path);				
				tempResName.add(interfaceName);
				resourceInterfaceMap.put(resourceName, interfaceName);
			    
			}
		}
		return resourceInterfaceMap;
	}
	
	/**
	 * verify whether the model is a doctype record, instead of nativetype
	 *
	 * @param model the model
	 * @return true, if is doctype
	 */
	boolean isDoctype(Model model) {
		if (model instanceof ModelImpl) {
			ModelImpl modelImpl = ((ModelImpl)model);
			// A model with no type is treated as an object definition and hence a doctype.
			if (modelImpl.getType() == null) {
				return true;
			}
			else if (!"object".equals((modelImpl).getType())){
				return false;
			}
		}
		else if (model instanceof RefModel) {
			RefModel refModel = (RefModel)model;
			String def = refModel.getSimpleRef();
			Model actualModel = ((SwaggerData) restData).getSwagger()
					.getDefinitions().get(def);
			// Refs are followed through the definitions until a concrete model is reached; a cycle
			// of refs would recurse without end.
			return isDoctype(actualModel);
		}
		else if (model instanceof ArrayModel) {
			return false;
		}
		return true;
	}
	
	/**
	 * Checks if is ref at root.
	 *
	 * @param model the model
	 * @return true, if is ref at root
	 */
	boolean isRefAtRoot(Model model) {
		if (model instanceof ArrayModel) {
			ArrayModel arrModel = (ArrayModel) model;
			Property items = arrModel.getItems();
			// An array counts as a root-level ref only when its items are a direct reference.
			if (items instanceof RefProperty) {
				return true;
			}
		}
		else if (model instanceof RefModel) {
			return true;
		}
		return false;
	}

	protected String getRecordNameByModel(Model model, NSName doctype, Property prop) {
		return "_generatedInput";
	}	
}
