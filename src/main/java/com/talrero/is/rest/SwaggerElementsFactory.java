/*
 * Builds swagger-models parameter and property objects from webMethods REST parameter metadata,
 * for use when a Swagger document is assembled.
 */
package com.talrero.is.rest;

import com.wm.lang.ns.rsd.RESTParamSourceType;
import com.wm.lang.ns.rsd.RESTParamType;

import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.parameters.FormParameter;
import io.swagger.models.parameters.HeaderParameter;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.parameters.PathParameter;
import io.swagger.models.parameters.QueryParameter;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.PropertyBuilder;

public class SwaggerElementsFactory {

    /**
     * QUERY, HEADER, PATH and FORMDATA map to their own parameter classes, and any other source
     * type becomes a BodyParameter. The result is a fresh object with no name or type set.
     */
    public static Parameter createParameter(RESTParamSourceType sourceType) {
        Parameter param = null;
        switch (sourceType) {
        case QUERY:
            param = new QueryParameter();
            break;
        case HEADER:
            param = new HeaderParameter();
            break;
        case PATH:
            param = new PathParameter();
            break;
        case FORMDATA:
            param = new FormParameter();
            break;
        default:
            param = new BodyParameter();
        }
        return param;
    }

    /**
     * Passes the type and format strings to PropertyBuilder with a null argument map, so no extra
     * constraints are applied to the property.
     */
    public static Property creatProperty(RESTParamType paramType) {
        return PropertyBuilder.build(paramType.getType(), paramType.getFormat(), null);
    }

}
