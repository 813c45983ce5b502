/*
 * Resolves variable references in text and exports the server's configuration as template
 * properties; DynamicVariablesHelper reaches it through DynamicVariablesManagerHolder.
 */
package com.talrero.is.dynamicvariables;

import java.util.Properties;

/**
 * The configuration variables of the server: variable references in values, and the current
 * configuration as template properties.
 */
public interface IDynamicVariablesManager {

	boolean containsDynamicVariable(String content);

	String replaceDynamicVariable(String content);

	Properties getTemplateProperties();

	Properties getTemplatePropertiesForOrigin();
}
