/*
 * Resolves dynamic variables in every property value and masks password-like keys with asterisks.
 * process writes each resolved value back only when it differs from the original, then masks every
 * password key. maskTextPasswords masks only password values that contain no dynamic variable.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariable;
import com.talrero.is.dynamicvariables.DynamicVariablesException;

import java.util.Properties;
import java.util.Set;

public class TemplatePropertiesProcessor extends AbstractDynamicVariablesProcessor
{

	@Override public String getType()
	{
		return "template";
	}
	
	private boolean isPassword(String key)
	{
		// Only the "password" suffix is matched regardless of case. For example, "dbPASSWORD"
		// matches, but "SecurityCredentials" does not, because the other two suffix checks are
		// case-sensitive.
		if(key != null && (key.toLowerCase().endsWith("password") || key.endsWith("securityCredentials") || key.endsWith("useSubjectCreds")))
		{
			return true;
		}
		return false;
	}

	// since process method masks all values of password keys, this method can be used to mask
	// only text passwords (passwords not containing dynamic variables) for logging.
	public void maskTextPasswords(Properties dynamicProperties) throws DynamicVariablesException
	{
		// stringPropertyNames builds a separate key set, so replacing values inside the loop does
		// not disturb the iteration.
		Set<String> keys = dynamicProperties.stringPropertyNames();
		for (String key : keys)
		{
			if(isPassword(key) &&
                    !containsDynamicVariable(dynamicProperties.getProperty(key, ""))){
                dynamicProperties.put(key, "*****");
            }
		}
	}

	@Override public void process(Properties dynamicProperties) throws DynamicVariablesException
	{
		Set<String> keys =  dynamicProperties.stringPropertyNames();
		String value;
		for(String key : keys)
		{
			// Non-String values read as "" here.
			value = dynamicProperties.getProperty(key, "");
			DynamicVariable variable = processVariable(value);
			if(!value.equals(variable.getValue())){
                dynamicProperties.put(key, variable.getValue());
            }
            // Masking runs after resolution, so a password key always ends up as asterisks,
            // replacing whatever value was just resolved.
            if(isPassword(key)){
                dynamicProperties.put(key, "*****");
            }
		}
	}

}
