/*
 * Chooses which Swagger 2 definitions become doc types for a REST consumer. When operations are
 * selected, it walks each selected path and method, collects the definitions reachable from body
 * parameters and response schemas, and then follows each referenced definition's model
 * recursively. Without a selection, the caller's names pass through unchanged. All traversal
 * writes into one shared set.
 */
package com.talrero.is.rest.swagger;

import com.wm.lang.ns.NSName;
import com.wm.net.HTTPMethod;

import io.swagger.models.ArrayModel;
import io.swagger.models.HttpMethod;
import io.swagger.models.Model;
import io.swagger.models.ModelImpl;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.RefModel;
import io.swagger.models.Response;
import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.parameters.RefParameter;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.ObjectProperty;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.RefProperty;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ConsumerDoctypeBuilder extends DoctypeBuilder {

    public ConsumerDoctypeBuilder(ConsumerData restData) {
        super(restData);
    }

    @Override
    protected Map<String, NSName> createDoctypesNSNames(Collection<String> defNames) throws SwaggerBuilderException {
          
            Map<String, Collection<HTTPMethod>> selectedOpr = ((ConsumerData) restData).getSelectedOperations();
            if( selectedOpr != null && !selectedOpr.isEmpty() ) {
               //Filter doctypes to be generated based on selected operations
                defNames = getDefinitions();
            }
                
        return super.createDoctypesNSNames(defNames);
    }
    
    protected Collection<String> getDefinitions() throws SwaggerBuilderException {
        Collection<String> definitionNames = new HashSet<>();
        Map<String, Collection<HTTPMethod>> selectedOpr= ((ConsumerData) restData).getSelectedOperations();
             
        for (Map.Entry<String, Collection<HTTPMethod>> oprEntry : selectedOpr.entrySet())   {
        	
        	// The key is trimmed before lookup, and an unknown path aborts the whole build, with
        	// the untrimmed key in the message.
        	Path path = ((ConsumerData) restData).getSwagger().getPath(oprEntry.getKey().trim());
        	if (path == null) {
                throw new SwaggerBuilderException("Select Operation Path: " + oprEntry.getKey() + " does not exisit");
            }
            
            // A null method collection makes that path contribute no definitions.
            if (oprEntry.getValue() != null) {
            for (HTTPMethod httpMethod : oprEntry.getValue()) {
            	Operation op = null;
                if (path != null) {
                    // The method is matched by enum name, and methods the path does not define are
                    // skipped.
                    op = path.getOperationMap().get(HttpMethod.valueOf(httpMethod.getName()));
                	
                	if ( op != null ) {
                		List<Parameter> parameters = op.getParameters();
                		for (Parameter parameter : parameters) {
                			processParameter(definitionNames, parameter);
                		}
                		processResponseDefinitions(definitionNames,
                				op.getResponses());
                	}
                }
            
            }
            }
        }

        return definitionNames;
        
    }
    
    /**
     * Only response schemas are followed; other response parts add nothing.
     */
    private void processResponseDefinitions(
			Collection<String> definitionNames,
			Map<String, Response> responses) {
		for (Map.Entry<String, Response> responseEntry : responses.entrySet()) {
            Property property = responseEntry.getValue().getSchema();
            if (property != null) {
                populateDefinitionName(definitionNames, property);
            }
        }
		
	}

	/**
	 * Body parameters lead to models, and reference parameters are resolved by simple name among
	 * the global parameters and processed again. Query, path and other parameter kinds add
	 * nothing.
	 */
	private void processParameter(Collection<String> definitionNames, Parameter parameter) {
		if (parameter instanceof BodyParameter) {
			Model model = ((BodyParameter) parameter).getSchema();
			populateFromModel(definitionNames, model);
		} else if (parameter instanceof RefParameter) {
			RefParameter refParameter = (RefParameter) parameter;
			Parameter nestedParam = ((ConsumerData) restData).getSwagger()
					.getParameter(refParameter.getSimpleRef());
			processParameter(definitionNames, nestedParam);
		}
	}

	/**
	 * References, array items and the properties of a plain model are followed; any other model
	 * kind adds nothing.
	 */
	private void populateFromModel(Collection<String> definitionNames,
			Model model) {
		if (model instanceof RefModel) {
			populateRef(definitionNames, ((RefModel) model).getSimpleRef());
		} else if (model instanceof ArrayModel) {
			ArrayModel arrayModel = (ArrayModel) model;
			Property prop = arrayModel.getItems();
			populateDefinitionName(definitionNames, prop);
		} else if (model instanceof ModelImpl) {
			Map<String, Property> props = model.getProperties();
			if (props != null) {
				for (Map.Entry<String, Property> propertyEntry : props.entrySet()) {
					populateDefinitionName(definitionNames, propertyEntry.getValue());
				}
			}
		}
	}
	
	/**
	 * Recurses through array items and inline object properties until it reaches references;
	 * primitive types stop the walk.
	 */
	private void populateDefinitionName(Collection<String> definitionNames,
			Property prop) {
		String type = prop.getType();
		if ("array".equals(type)) {
			Property arrayProp = ((ArrayProperty) prop).getItems();
			populateDefinitionName(definitionNames, arrayProp);
		} else if ("ref".equals(type)) {
			populateRef(definitionNames, ((RefProperty) prop).getSimpleRef());
		} else if ("object".equals(type) && prop instanceof ObjectProperty) {
			Map<String, Property> objProperties = ((ObjectProperty) prop)
					.getProperties();
			if (objProperties != null) {
				for (Map.Entry<String, Property> propertyEntry : objProperties
						.entrySet()) {
					populateDefinitionName(definitionNames,
							propertyEntry.getValue());
				}
			}
		}
	}
	
	private void populateRef(Collection<String> definitionNames,
			String simpleRef) {
		// The set check ends cycles. If A refers to B and B refers to A, then A and B are added,
		// and the second visit to A returns at once.
		if (definitionNames.contains(simpleRef)) {
			return;
		}
		definitionNames.add(simpleRef);
		Model model = ((ConsumerData) restData).getSwagger().getDefinitions()
				.get(simpleRef);
		populateFromModel(definitionNames, model);
	}

}
