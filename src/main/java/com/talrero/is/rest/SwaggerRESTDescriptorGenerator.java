/*
 * Turns a REST descriptor node into a Swagger 2.0 document and serializes it with the writer
 * chosen for the format. getSwagger fills in info, host, base path, schemes, media types, tags,
 * paths and definitions from the descriptor. getOperation, getParameter and getProperty convert
 * the operations, parameters and fields. getProperty is shared by response schemas and definition
 * properties. Paths are written only for v2 descriptors.
 */
package com.talrero.is.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.talrero.is.rest.swagger.SwaggerFormat;
import com.wm.app.b2b.server.ServiceException;
import com.wm.lang.ns.NSRESTDescriptor;
import com.wm.lang.ns.NSRESTV2Descriptor;
import com.wm.lang.ns.rsd.RESTApplicationInfo;
import com.wm.lang.ns.rsd.RESTDefinition;
import com.wm.lang.ns.rsd.RESTGeneralInfo;
import com.wm.lang.ns.rsd.RESTOperation;
import com.wm.lang.ns.rsd.RESTParam;
import com.wm.lang.ns.rsd.RESTParamType;
import com.wm.lang.ns.rsd.RESTResource;
import com.wm.lang.ns.rsd.RESTResponse;
import com.wm.lang.ns.rsd.RestPath;
import com.wm.lang.ns.rsd.RestTag;
import com.wm.util.Strings;

import io.swagger.models.ArrayModel;
import io.swagger.models.Info;
import io.swagger.models.Model;
import io.swagger.models.ModelImpl;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.RefModel;
import io.swagger.models.Response;
import io.swagger.models.Scheme;
import io.swagger.models.Swagger;
import io.swagger.models.Tag;
import io.swagger.models.parameters.AbstractSerializableParameter;
import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.RefProperty;

import java.util.Map;

/**
 * This generates the Swagger 2.0 document of a REST API descriptor from its general
 * information, paths, resources, operations and definitions. The default serialization is
 * JSON.
 */
public class SwaggerRESTDescriptorGenerator {

    /**
     * The generator holds no other state, so each call rebuilds the whole Swagger object from the
     * descriptor.
     */
    private NSRESTDescriptor nsRESTDescriptor;

    public SwaggerRESTDescriptorGenerator(NSRESTDescriptor nsNode) {
        this.nsRESTDescriptor = nsNode;
    }

    public String getRESTDescriptor() throws ServiceException {
        return getRESTDescriptor(SwaggerFormat.JSON);
    }

    public String getRESTDescriptor(SwaggerFormat format) throws ServiceException {
        try {
            // A serialization failure is returned wrapped in ServiceException.
            return SwaggerWriterFactory.createInstance().createWriter(format).writeValueAsString(getSwagger());
        } catch (JsonProcessingException e) {
            throw new ServiceException(e);
        }
    }

    /** The Swagger object of the descriptor. */
    private Swagger getSwagger() {
        Swagger swagger = new Swagger();
        String name = nsRESTDescriptor.getNSName().getFullName();
        RESTGeneralInfo general = nsRESTDescriptor.getGeneralInfo();
        RESTApplicationInfo app = nsRESTDescriptor.getAppInfo();
        Info info = new Info();
        // The title falls back to the descriptor's full namespace name when the application info
        // is missing or its title is empty; the version falls back to "1.0".
        info.setTitle(app != null && !Strings.isEmpty(app.getTitle()) ? app.getTitle() : name);
        info.setDescription(app != null ? app.getDescription() : null);
        info.setVersion(app != null && !Strings.isEmpty(app.getAppVersion()) ? app.getAppVersion() : "1.0");
        swagger.setInfo(info);
        // The default base path is the rad directive plus the full name, e.g.
        // "/rad/my.folder:api"; a non-empty base path in the general info replaces it.
        swagger.setBasePath("/rad/" + name);
        if (general != null) {
            swagger.setHost(general.getHostName());
            if (!Strings.isEmpty(general.getBasePath())) {
                swagger.setBasePath(general.getBasePath());
            }
            if (general.getSchemes() != null) {
                for (String s : general.getSchemes()) {
                    // Scheme.forValue gives null for values it does not know, and those values are
                    // skipped.
                    Scheme scheme = Scheme.forValue(s);
                    if (scheme != null) {
                        swagger.scheme(scheme);
                    }
                }
            }
            swagger.setConsumes(general.getConsumes());
            swagger.setProduces(general.getProduces());
        }
        if (nsRESTDescriptor.getRestTags() != null) {
            for (RestTag t : nsRESTDescriptor.getRestTags().values()) {
                swagger.tag(new Tag().name(t.getName()).description(t.getDescription()));
            }
        }
        // Only v2 descriptors carry rest paths; a v1 descriptor gives a document without paths.
        if (nsRESTDescriptor instanceof NSRESTV2Descriptor && ((NSRESTV2Descriptor) nsRESTDescriptor).getRestPaths() != null) {
            for (Map.Entry<String, RestPath> e : ((NSRESTV2Descriptor) nsRESTDescriptor).getRestPaths().entrySet()) {
                Path path = new Path();
                if (e.getValue().getRestResources() != null) {
                    for (RESTResource resource : e.getValue().getRestResources()) {
                        if (resource.getOperations() != null) {
                            for (RESTOperation op : resource.getOperations().values()) {
                                // All resources under one path write into one Path object, keyed
                                // by the lower-cased method name. If two resources declare the
                                // same method, the later one replaces the earlier.
                                path.set(op.getType().name().toLowerCase(), getOperation(op));
                            }
                        }
                    }
                }
                swagger.path(e.getKey(), path);
            }
        }
        if (nsRESTDescriptor.getRESTDefinitions() != null) {
            for (Map.Entry<String, RESTDefinition> e : nsRESTDescriptor.getRESTDefinitions().entrySet()) {
                // Each definition becomes an object model whose properties are its parameters;
                // each property carries its parameter's required flag.
                ModelImpl model = new ModelImpl().type(ModelImpl.OBJECT).description(e.getValue().getDescription());
                if (e.getValue().getParameters() != null) {
                    for (RESTParam p : e.getValue().getParameters().values()) {
                        Property prop = getProperty(p);
                        prop.setRequired(p.isRequired());
                        model.property(p.getName(), prop);
                    }
                }
                swagger.addDefinition(e.getKey(), model);
            }
        }
        return swagger;
    }

    private Operation getOperation(RESTOperation op) {
        Operation operation = new Operation().summary(op.getSummary()).description(op.getDescription());
        operation.setTags(op.getTagNames());
        operation.setConsumes(op.getConsumes());
        operation.setProduces(op.getProduces());
        if (op.getParameters() != null) {
            for (RESTParam p : op.getParameters().values()) {
                operation.parameter(getParameter(p));
            }
        }
        if (op.getResponses() != null) {
            for (Map.Entry<String, RESTResponse> e : op.getResponses().entrySet()) {
                RESTResponse r = e.getValue();
                // Swagger 2.0 requires a response description, so a missing one is written as an
                // empty string.
                Response response = new Response().description(r.getDescription() == null ? "" : r.getDescription());
                if (r.getResponseParam() != null) {
                    response.setSchema(getProperty(r.getResponseParam()));
                }
                // Response keys are parsed as integers; a non-numeric key makes parseInt throw
                // NumberFormatException, which is not caught here.
                operation.response(Integer.parseInt(e.getKey()), response);
            }
        }
        // Swagger 2.0 asks each operation for a response: one whose service declares none answers 200
        if (operation.getResponses() == null || operation.getResponses().isEmpty()) {
            operation.response(200, new Response().description("OK"));
        }
        return operation;
    }

    private Parameter getParameter(RESTParam p) {
        // The factory picks the Swagger parameter class from the parameter's source, e.g. a body
        // or query parameter.
        Parameter param = SwaggerElementsFactory.createParameter(p.getSource());
        param.setName(p.getName());
        param.setDescription(p.getDescription());
        param.setRequired(p.isRequired());
        if (param instanceof BodyParameter) {
            Model schema;
            // A body parameter with a referenced definition gets a reference model, or an array
            // model of reference items when it is an array. Without a reference it gets an inline
            // model of its type, object when it has none.
            if (p.getReferenceDefinition() != null) {
                RefModel ref = new RefModel(p.getReferenceDefinition());
                schema = p.isArray() ? new ArrayModel().items(new RefProperty(p.getReferenceDefinition())) : ref;
            } else {
                schema = new ModelImpl().type(p.getType() == null ? ModelImpl.OBJECT : p.getType().getType());
            }
            ((BodyParameter) param).setSchema(schema);
        } else {
            // Every parameter that is not a body parameter is cast here, so the factory must
            // return a serializable parameter for all other sources.
            AbstractSerializableParameter<?> sp = (AbstractSerializableParameter<?>) param;
            RESTParamType type = p.getType() == null ? RESTParamType.STRING : p.getType();
            if (p.isArray()) {
                // An array is typed "array" with an items property of the element type; a format
                // is set only for a single value.
                sp.setType(ArrayProperty.TYPE);
                sp.setItems(SwaggerElementsFactory.creatProperty(type));
            } else {
                sp.setType(type.getType());
                sp.setFormat(type.getFormat());
            }
            // A default value is written only for non-body parameters.
            sp.setDefault(p.getDefaultValue());
        }
        return param;
    }

    private Property getProperty(RESTParam p) {
        Property prop;
        // A reference wins over a plain type: the explicit reference definition first, else the
        // definition name for a REFERENCE type.
        if (p.getReferenceDefinition() != null || p.getType() == RESTParamType.REFERENCE) {
            prop = new RefProperty(p.getReferenceDefinition() != null ? p.getReferenceDefinition() : p.getDefinitionName());
        } else {
            prop = SwaggerElementsFactory.creatProperty(p.getType() == null ? RESTParamType.STRING : p.getType());
        }
        prop.setDescription(p.getDescription());
        // The array wrapper is added last, so the description sits on the item property, not on
        // the array.
        return p.isArray() ? new ArrayProperty(prop) : prop;
    }
}
