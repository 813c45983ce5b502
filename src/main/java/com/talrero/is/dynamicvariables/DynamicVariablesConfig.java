/*
 * Gathers, for one configuration file, the settings that say how variable records are matched to
 * its entries, and the records themselves. A caller builds it for a file, sets the flags and keys,
 * adds one record per asset, and later code reads the records by name or walks them in the order
 * they were added. The non-template property set and the record map are handed out directly rather
 * than copied, so changes made through a getter change this config.
 */
package com.talrero.is.dynamicvariables;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A configuration file to apply variables to: the file, the template of a new entry, whether
 * the entries are kept in an array (and under which key, each identified by which field), and
 * the records to apply.
 */
public class DynamicVariablesConfig {

	/**
	 * Fixed at construction; every other setting may be set later and stays null or false until
	 * then.
	 */
	private final File configFile;
	private String templateFileName;
	private boolean array;
	private String arrayKey;
	private String recordKey;
	private boolean iData;
	private boolean searchIData;
	private String searchKey;
	private String passwordHandleKey;
	private String passPhrase;
	/**
	 * A HashSet, so adding the same property twice keeps one copy and iteration order is not
	 * fixed.
	 */
	private final Set<String> nonTemplateProperties = new HashSet<>();
	/**
	 * Keyed by record name in insertion order, so records are walked in the order they were added;
	 * adding a record whose name is already present replaces the earlier record but keeps its
	 * original position.
	 */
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

	/** Whether each record is an IData entry of the file (under the record key when searched). */
	public boolean isIData() {
		return iData;
	}

	public void setIData(boolean iData) {
		this.iData = iData;
	}

	/** Whether a record is found among the entries under the record key by its search key field. */
	public boolean isSearchIData() {
		return searchIData;
	}

	public void setSearchIData(boolean searchIData) {
		this.searchIData = searchIData;
	}

	public String getSearchKey() {
		return searchKey;
	}

	public void setSearchKey(String searchKey) {
		this.searchKey = searchKey;
	}

	/** The field of a new entry that takes a new password handle. */
	public String getPasswordHandleKey() {
		return passwordHandleKey;
	}

	public void setPasswordHandleKey(String passwordHandleKey) {
		this.passwordHandleKey = passwordHandleKey;
	}

	/** The field of a new entry that takes a new pass phrase handle. */
	public String getPassPhrase() {
		return passPhrase;
	}

	public void setPassPhrase(String passPhrase) {
		this.passPhrase = passPhrase;
	}

	/** Properties that are applied to the records but not copied into a new entry's template. */
	public void addNonTemplateProperty(String property) {
		nonTemplateProperties.add(property);
	}

	public Set<String> getNonTemplateProperties() {
		// The live set, so properties added after this call show up in it.
		return nonTemplateProperties;
	}

	public void addDynamicVariablesRecord(DynamicVariablesRecord record) {
		// The record's name is read once, here; renaming is not possible, since the name field is
		// final.
		records.put(record.getName(), record);
	}

	public Map<String, DynamicVariablesRecord> getDynamicVariablesRecords() {
		return records;
	}

	public DynamicVariablesRecord getDynamicVariablesRecord(String name) {
		// Null when no record of that name was added.
		return records.get(name);
	}
}
