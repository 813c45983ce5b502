package com.wm.lang.ns.openapi.models;

import com.wm.lang.ns.rsd.SwaggerXMLProperty;

/**
 * How a schema value is written in XML: name, namespace, prefix, attribute, wrapped.
 */
public class XMLProperty extends SwaggerXMLProperty {
}
