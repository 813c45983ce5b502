/*
 * Changes how the XML-coded processors store entries. Files are written with IDataXMLCoder instead
 * of XMLCoder. For array configurations, the entries live in an IData[] under the array key and
 * are matched by the value of their record key field, instead of sitting in a Values keyed by
 * record name. Non-array configurations keep the parent's lookup and insertion.
 * processIDataXML(File, Properties) applies a single set of properties to the top level of the
 * file.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariablesConfig;
import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesLogger;
import com.talrero.is.dynamicvariables.DynamicVariablesRecord;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;

/**
 * Base of the processors of IData XML files (globalVariables.cnf, jms.cnf, pool files, ...):
 * arrays are IData lists whose entries are found by their record key field.
 */
public abstract class IDataXMLCoderDynamicVariablesProcessor extends XMLCoderDynamicVariablesProcessor {

	/**
	 * Writes through IDataXMLCoder, so the parent's useOIDs setting does not apply here. Parent
	 * folders are made first, and the whole file is rewritten.
	 */
	@Override
	protected void save(Values data, File file) throws DynamicVariablesException {
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			new IDataXMLCoder(true).encode(out, data);
		} catch (IOException e) {
			throw new DynamicVariablesException(e);
		}
	}

	protected IData getIDataTemplate(String templateFileName) throws DynamicVariablesException {
		return getXMLDataTemplate(templateFileName);
	}

	/**
	 * Applies the properties to the top level of the file.
	 */
	protected void processIDataXML(File file, Properties properties) throws DynamicVariablesException {
		Values data = readConfigFile(file);
		// Rewrites the file only when processVariables reports a changed value.
		if (processVariables(data, properties, file.getName())) {
			save(data, file);
			DynamicVariablesLogger.logInfo(9999, "Updated " + file);
		}
	}

	@Override
	protected IData findEntry(IData data, DynamicVariablesConfig config, DynamicVariablesRecord record) {
		if (!config.isArray()) {
			return super.findEntry(data, config, record);
		}
		Object array = Values.use(data).get(config.getArrayKey());
		if (array instanceof IData[]) {
			for (IData entry : (IData[]) array) {
				if (entry == null) {
					continue;
				}
				IDataCursor c = entry.getCursor();
				// Compares the record key value in its toString form, so a numeric key 5 matches a
				// record named "5". Null entries and entries without the field are skipped, and
				// the first match wins.
				Object key = c.first(config.getRecordKey()) ? c.getValue() : null;
				c.destroy();
				if (key != null && key.toString().equals(record.getName())) {
					return entry;
				}
			}
		}
		return null;
	}

	@Override
	protected void addEntry(IData data, DynamicVariablesConfig config, String name, IData entry) {
		if (!config.isArray()) {
			super.addEntry(data, config, name, entry);
			return;
		}
		Values values = Values.use(data);
		Object array = values.get(config.getArrayKey());
		// Anything under the array key that is not an IData[] counts as empty and is overwritten.
		// With two entries, the copy has length three and the new entry goes at index 2. No check
		// is made for an entry of the same name.
		IData[] entries = array instanceof IData[] ? (IData[]) array : new IData[0];
		entries = Arrays.copyOf(entries, entries.length + 1);
		entries[entries.length - 1] = entry;
		values.put(config.getArrayKey(), entries);
	}
}
