/*
 * Applies variable records to an XML-coded configuration file. processIDataXML(config) reads the
 * file and lets applyXMLDataTemplate adjust it. Then, for each record, it finds the entry, creates
 * a missing one from the template, and sets the record's properties through processVariables.
 * postProcess and save run only when something changed. getContainer decides whether entries sit
 * at the top level or under a document named by the record key. findEntry decides whether they are
 * keyed by name, held inside an array key, or found by a search key field. Secret fields go to the
 * password store instead of the file.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariable;
import com.talrero.is.dynamicvariables.DynamicVariablesConfig;
import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesHelper;
import com.talrero.is.dynamicvariables.DynamicVariablesLogger;
import com.talrero.is.dynamicvariables.DynamicVariablesRecord;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Base of the processors of XML-coded configuration files (users.cnf, acls.cnf, ...): the file is
 * read, each record is applied to its entry (made from the template when missing), and the file is
 * written back when something changed.
 */
public abstract class XMLCoderDynamicVariablesProcessor extends AbstractDynamicVariablesProcessor {

	/**
	 * Passed only to the XMLCoder in save(Values, File), and false unless a subclass sets it.
	 */
	private boolean useOIDs;

	protected void setUseOIDs(boolean useOIDs) {
		this.useOIDs = useOIDs;
	}

	protected boolean isUseOIDs() {
		return useOIDs;
	}

	/** The file's content; an empty file gives empty data. */
	protected Values readConfigFile(File file) throws DynamicVariablesException {
		try {
			// A missing file reads as empty bytes, and empty content gives new empty Values
			// instead of a decode error. Otherwise decodeXML picks the coding from the head of the
			// file.
			byte[] bytes = file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
			return bytes.length == 0 ? new Values() : Values.use(decodeXML(new ByteArrayInputStream(bytes)));
		} catch (IOException e) {
			throw new DynamicVariablesException(e);
		}
	}

	protected void save(Values data, File file) throws DynamicVariablesException {
		// Parent folders are made first, and then the file is truncated and fully rewritten.
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			XMLCoder coder = new XMLCoder(true);
			coder.setUseOIDs(useOIDs);
			coder.encode(out, data);
		} catch (IOException e) {
			throw new DynamicVariablesException(e);
		}
	}

	protected void save(IData data, File file) throws DynamicVariablesException {
		// Wraps the data so that both forms end in the Values overload, which a subclass may
		// override.
		save(Values.use(data), file);
	}

	/** Hook run on the file's content before the records are applied. */
	protected void applyXMLDataTemplate(Values values) throws DynamicVariablesException {
	}

	/** Hook run on the file's content after the records changed it, before it is saved. */
	protected void postProcess(IData data, DynamicVariablesConfig config) {
	}

	protected void processIDataXML(DynamicVariablesConfig config) throws DynamicVariablesException {
		Values data = readConfigFile(config.getConfigFile());
		// The hook runs only for search configurations, and only when their container already
		// exists in the file.
		if (config.isSearchIData() && getContainer(data, config, false) != null) {
			applyXMLDataTemplate(data);
		}
		// A run that changes nothing leaves the file untouched and skips postProcess.
		if (processIDataXML(data, config)) {
			postProcess(data, config);
			save(data, config.getConfigFile());
			DynamicVariablesLogger.logInfo(9999, "Updated " + config.getConfigFile());
		}
	}

	/**
	 * Applies each record's properties to its entry, making a missing entry from the template;
	 * true when something changed.
	 */
	protected boolean processIDataXML(IData data, DynamicVariablesConfig config) throws DynamicVariablesException {
		boolean modified = false;
		for (DynamicVariablesRecord record : config.getDynamicVariablesRecords().values()) {
			// Each record gets its own copy of its properties with the config's non-template keys
			// removed, so removing them does not change the record.
			Properties properties = new Properties();
			properties.putAll(record.getProperties());
			config.getNonTemplateProperties().forEach(properties::remove);
			IData entry = findEntry(data, config, record);
			if (entry == null) {
				// Search configurations never create entries: a record with no match is logged and
				// skipped.
				if (config.isSearchIData()) {
					DynamicVariablesLogger.logWarning(9999, config.getConfigFile().getName() + ": no entry " + record.getName());
					continue;
				}
				entry = newEntry(config, record.getName(), properties);
				addEntry(data, config, record.getName(), entry);
				// Adding the entry counts as a change even when the processVariables call that
				// follows sets nothing.
				modified = true;
			}
			// processVariables comes before the ||, so it runs for every record even after
			// modified is already true.
			modified = processVariables(entry, properties, config.getConfigFile().getName()) || modified;
			// For non-IData configurations, the entry's record key value is copied back onto the
			// record.
			if (config.getRecordKey() != null && !config.isIData()) {
				IDataCursor c = entry.getCursor();
				if (c.first(config.getRecordKey())) {
					record.setRecordValue(c.getValue());
				}
				c.destroy();
			}
		}
		return modified;
	}

	/**
	 * The values the entries are kept in: the file's top level, or the document under the record
	 * key when each record is an entry of that document.
	 */
	protected Values getContainer(IData data, DynamicVariablesConfig config, boolean create) {
		Values values = Values.use(data);
		// Without IData mode or a record key, the top level itself is the container.
		if (!config.isIData() || config.getRecordKey() == null) {
			return values;
		}
		Values container = values.getValues(config.getRecordKey());
		// With create set to false, a missing nested document gives null, and findEntry treats
		// that as no entry.
		if (container == null && create) {
			container = new Values();
			values.put(config.getRecordKey(), container);
		}
		return container;
	}

	/** The entry a record applies to, or null. */
	protected IData findEntry(IData data, DynamicVariablesConfig config, DynamicVariablesRecord record) {
		Values container = getContainer(data, config, false);
		if (container == null) {
			return null;
		}
		if (config.isSearchIData()) {
			Values found = searchIData(config, container, record);
			return found == null ? null : found.getIData();
		}
		if (config.isArray()) {
			Values array = container.getValues(config.getArrayKey());
			// In array mode this parent keeps a Values keyed by record name, unlike the IData[]
			// used by IDataXMLCoderDynamicVariablesProcessor.
			return array == null ? null : (IData) array.get(record.getName());
		}
		Object entry = container.get(record.getName());
		// A value under the name that is not an IData counts as no entry.
		return entry instanceof IData ? (IData) entry : null;
	}

	protected void addEntry(IData data, DynamicVariablesConfig config, String name, IData entry) {
		Values values = getContainer(data, config, true);
		if (config.isArray()) {
			Values array = values.getValues(config.getArrayKey());
			if (array == null) {
				array = new Values();
				values.put(config.getArrayKey(), array);
			}
			// put replaces any entry already stored under that name.
			array.put(name, entry);
		} else {
			values.put(name, entry);
		}
	}

	/**
	 * The entry among the children of the container whose search key holds the record's name.
	 */
	protected Values searchIData(DynamicVariablesConfig config, Values container, DynamicVariablesRecord record) {
		if (container == null) {
			return null;
		}
		IDataCursor c = container.getCursor();
		try {
			// Visits children in cursor order. The first child whose search key value, in toString
			// form, equals the record name wins, and children that are not IData are skipped.
			while (c.next()) {
				if (c.getValue() instanceof IData) {
					Values child = Values.use((IData) c.getValue());
					Object key = child.get(config.getSearchKey());
					if (key != null && key.toString().equals(record.getName())) {
						return child;
					}
				}
			}
		} finally {
			// The cursor is destroyed even when a match returns early.
			c.destroy();
		}
		return null;
	}

	/** A new entry from the template record, named and with new password handles. */
	protected IData newEntry(DynamicVariablesConfig config, String name, Properties properties) throws DynamicVariablesException {
		// Without a template file, the entry starts as empty Values.
		IData template = config.getTemplateFileName() == null ? new Values() : getTemplateRecordData(config);
		Properties required = new Properties();
		required.putAll(properties);
		if (config.getRecordKey() != null) {
			// Adds the record key to the substitution values, so the substitution sees the record
			// name under that key.
			required.setProperty(config.getRecordKey(), name);
		}
		IData entry = DynamicVariablesHelper.substituteRequiredValues(template, required);
		if (config.getRecordKey() != null && !config.isIData()) {
			// For non-IData configurations, the name is also written directly into the entry,
			// whatever the substitution produced.
			Values.use(entry).put(config.getRecordKey(), name);
		}
		// The password handle field and the pass phrase field each get a fresh handle built for
		// this name.
		if (config.getPasswordHandleKey() != null) {
			setPasswordHandle(entry, name, config.getPasswordHandleKey(), properties);
		}
		if (config.getPassPhrase() != null) {
			setPasswordHandle(entry, name, config.getPassPhrase(), properties);
		}
		return entry;
	}

	/** The template of one entry: the first entry of the template's array, or the whole template. */
	protected IData getTemplateRecordData(DynamicVariablesConfig config) throws DynamicVariablesException {
		IData template = getXMLDataTemplate(config.getTemplateFileName());
		if (config.getArrayKey() != null) {
			// An IData[] array yields its first element, and an IData yields the value of its
			// first key. Any other shape, or no array key, yields the whole template.
			Object array = Values.use(template).get(config.getArrayKey());
			if (array instanceof IData[]) {
				return ((IData[]) array)[0];
			}
			if (array instanceof IData) {
				IDataCursor c = ((IData) array).getCursor();
				Object first = c.first() ? c.getValue() : null;
				c.destroy();
				return (IData) first;
			}
		}
		return template;
	}

	/** Gives the handle field of a new entry a new password handle. */
	protected void setPasswordHandle(IData templateData, String key, String passwordHandleKey, Properties properties)
			throws DynamicVariablesException {
		IDataCursor c = templateData.getCursor();
		if (c.first(passwordHandleKey)) {
			// Builds the handle from the entry name alone: for type jdbc and name main, the
			// encryptor receives ".jdbc." and "main". An existing field is overwritten, and a
			// missing one is inserted.
			c.setValue(getNewPasswordHandle(new String[] { key }));
		} else {
			c.insertAfter(passwordHandleKey, getNewPasswordHandle(new String[] { key }));
		}
		c.destroy();
	}

	/**
	 * Sets each property (its variable references replaced) on the data, converted to the type of
	 * the value it replaces; a secret goes to the password store under the handle its field holds.
	 * True when a value of the file changed.
	 */
	protected boolean processVariables(IData data, Properties properties, String fileName) throws DynamicVariablesException {
		Values values = Values.use(data);
		Properties passwordFields = getPasswordFields();
		boolean modified = false;
		for (String key : properties.stringPropertyNames()) {
			DynamicVariable variable = processVariable(properties.getProperty(key));
			// A secret field never goes into the file and never marks the data as modified; its
			// value goes to the password store instead.
			if (passwordFields.containsKey(key)) {
				storePassword(values, passwordFields.getProperty(key), variable.getValue());
				continue;
			}
			Object old = values.get(key);
			// Converts the replaced text to the type of the value it replaces. The old value is
			// passed even when it is null.
			Object value = DynamicVariablesHelper.checkDynamicVariablesType(variable.getValue(), old);
			// A null result is skipped and an equal value leaves the data alone, so running the
			// same properties again changes nothing.
			if (value != null && !value.equals(old)) {
				values.put(key, value);
				modified = true;
				DynamicVariablesLogger.logDebug(9999, fileName + ": " + key + (DynamicVariablesHelper.isKeyMasked(key) ? "" : "=" + value));
			}
		}
		return modified;
	}

	/**
	 * Puts the secret into the password store under the handle its field holds; a field with no
	 * handle is left to the processor (a hash, say), and the secret is never written in the file.
	 */
	private void storePassword(Values values, String handleField, String value) throws DynamicVariablesException {
		Object handle = values.get(handleField);
		// When the handle is not a String, or is an empty one, the secret is not stored here at
		// all.
		if (!(handle instanceof String) || ((String) handle).isEmpty()) {
			return;
		}
		// The store decrypts an encrypted value itself.
		dynamicVariablesEncryptor.updatePasswordInPassMan((String) handle, value);
	}

	/** The field names of secrets, mapped to the fields that hold their password handles. */
	protected Properties getPasswordFields() {
		// The default is empty, so every property is written to the file.
		return new Properties();
	}
}
