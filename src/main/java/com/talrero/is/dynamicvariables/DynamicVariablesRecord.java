/*
 * Holds the name and properties of one asset of a configuration file, and the record key value of
 * the entry it ends up applied to.
 */
package com.talrero.is.dynamicvariables;

import java.util.Properties;

/**
 * The properties of one asset (alias) of a configuration file.
 */
public class DynamicVariablesRecord {

	private final String name;
	private final Properties properties;
	/**
	 * Null until the record is applied to an entry.
	 */
	private Object recordValue;

	public DynamicVariablesRecord(String name, Properties properties) {
		this.name = name;
		this.properties = properties;
	}

	public String getName() {
		return name;
	}

	/** The value of the record key of the entry the record was applied to (its name until then). */
	public Object getRecordValue() {
		// A record named "alias1" reports "alias1" until setRecordValue gives it another value;
		// setting null brings back the name.
		return recordValue == null ? name : recordValue;
	}

	public void setRecordValue(Object recordValue) {
		this.recordValue = recordValue;
	}

	public Properties getProperties() {
		return properties;
	}
}
