package com.talrero.is.dynamicvariables;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A configuration file to apply variables to: the file, the template of a new entry, whether
 * the entries are kept in an array (and under which key, each identified by which field), and
 * the records to apply.
 */
public class DynamicVariablesConfig {

	private final File configFile;
	private String templateFileName;
	private boolean array;
	private String arrayKey;
	private String recordKey;
	private final Map<String, DynamicVariablesRecord> records = new LinkedHashMap<>();

	public DynamicVariablesConfig(File configFile) {
		this.configFile = configFile;
	}

	public File getConfigFile() {
		return configFile;
	}

	public String getTemplateFileName() {
		return templateFileName;
	}

	public void setTemplateFileName(String templateFileName) {
		this.templateFileName = templateFileName;
	}

	public boolean isArray() {
		return array;
	}

	public void setArray(boolean array) {
		this.array = array;
	}

	public String getArrayKey() {
		return arrayKey;
	}

	public void setArrayKey(String arrayKey) {
		this.arrayKey = arrayKey;
	}

	public String getRecordKey() {
		return recordKey;
	}

	public void setRecordKey(String recordKey) {
		this.recordKey = recordKey;
	}

	public void addDynamicVariablesRecord(DynamicVariablesRecord record) {
		records.put(record.getName(), record);
	}

	public Map<String, DynamicVariablesRecord> getDynamicVariablesRecords() {
		return records;
	}

	public DynamicVariablesRecord getDynamicVariablesRecord(String name) {
		return records.get(name);
	}
}
