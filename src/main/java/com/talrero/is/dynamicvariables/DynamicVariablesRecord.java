package com.talrero.is.dynamicvariables;

import java.util.Properties;

/**
 * The properties of one asset (alias) of a configuration file.
 */
public class DynamicVariablesRecord {

	private final String name;
	private final Properties properties;

	public DynamicVariablesRecord(String name, Properties properties) {
		this.name = name;
		this.properties = properties;
	}

	public String getName() {
		return name;
	}

	public Properties getProperties() {
		return properties;
	}
}
