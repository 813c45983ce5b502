/*
 * Resolves variable references of one prefix in text and exposes the variables it knows by name.
 */
package com.talrero.is.dynamicvariables;

import java.util.Map;

/**
 * A source of variables that values refer to by a prefix, e.g. "$env{NAME}".
 */
public interface IDynamicVariablesProvider {

	String getPrefix();

	String replaceDynamicVariable(String content);

	Map<String, String> getDynamicVariables();
}
