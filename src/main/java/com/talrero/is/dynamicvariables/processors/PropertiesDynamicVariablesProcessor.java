package com.talrero.is.dynamicvariables.processors;

/**
 * Base of the processors whose variables are kept as properties in memory or in a properties
 * file rather than in an XML-coded configuration file.
 */
public abstract class PropertiesDynamicVariablesProcessor extends AbstractDynamicVariablesProcessor {
}
