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

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Base of the processors of XML-coded configuration files (users.cnf, acls.cnf, ...): the file is
 * read, the records are applied, and the file is written back when something changed.
 */
public abstract class XMLCoderDynamicVariablesProcessor extends AbstractDynamicVariablesProcessor {

	private static final String TEMPLATES = "com/wm/app/b2b/server/dynamicvariables/templates/";

	private boolean useOIDs;

	protected void setUseOIDs(boolean useOIDs) {
		this.useOIDs = useOIDs;
	}

	private XMLCoder coder() {
		XMLCoder coder = new XMLCoder(true);
		coder.setUseOIDs(useOIDs);
		return coder;
	}

	protected void processIDataXML(DynamicVariablesConfig config) throws DynamicVariablesException {
		Values data;
		try (InputStream in = new FileInputStream(config.getConfigFile())) {
			data = config.getConfigFile().length() == 0 ? new Values() : coder().decode(in);
		} catch (IOException e) {
			throw new DynamicVariablesException(e);
		}
		if (processIDataXML(data, config)) {
			try (OutputStream out = new FileOutputStream(config.getConfigFile())) {
				coder().encode(out, data);
			} catch (IOException e) {
				throw new DynamicVariablesException(e);
			}
			DynamicVariablesLogger.logInfo(9999, "Updated " + config.getConfigFile());
		}
	}

	/**
	 * Applies each record's properties to its entry (under the array key when the config is an
	 * array); true when a value changed.
	 */
	protected boolean processIDataXML(IData data, DynamicVariablesConfig config) throws DynamicVariablesException {
		Values values = Values.use(data);
		boolean modified = false;
		for (DynamicVariablesRecord record : config.getDynamicVariablesRecords().values()) {
			Values target = values;
			if (config.isArray()) {
				Values array = values.getValues(config.getArrayKey());
				if (array == null) {
					array = new Values();
					values.put(config.getArrayKey(), array);
				}
				Values entry = array.getValues(record.getName());
				if (entry == null) {
					entry = new Values();
					array.put(record.getName(), entry);
				}
				target = entry;
			}
			modified = processVariables(target, record.getProperties(), config.getConfigFile().getName()) || modified;
		}
		return modified;
	}

	/**
	 * Sets each property (its variable references replaced) on the data, converted to the type of
	 * the value it replaces; true when a value changed.
	 */
	protected boolean processVariables(IData data, Properties properties, String fileName) throws DynamicVariablesException {
		Values values = Values.use(data);
		boolean modified = false;
		for (String key : properties.stringPropertyNames()) {
			DynamicVariable variable = processVariable(properties.getProperty(key));
			Object old = values.get(key);
			Object value = DynamicVariablesHelper.checkDynamicVariablesType(variable.getValue(), old);
			if (value != null && !value.equals(old)) {
				values.put(key, value);
				modified = true;
				DynamicVariablesLogger.logDebug(9999, fileName + ": " + key + (DynamicVariablesHelper.isKeyMasked(key) ? "" : "=" + value));
			}
		}
		return modified;
	}

	/** The field names of secrets, mapped to the stored field names. */
	protected Properties getPasswordFields() {
		return new Properties();
	}

	/**
	 * The template of a new entry: the XML-coded resource of that name.
	 */
	protected IData getXMLDataTemplate(String templateFileName) throws DynamicVariablesException {
		try (InputStream in = XMLCoderDynamicVariablesProcessor.class.getClassLoader().getResourceAsStream(TEMPLATES + templateFileName)) {
			if (in == null) {
				throw new DynamicVariablesException("No template " + templateFileName);
			}
			return coder().decode(in);
		} catch (IOException e) {
			throw new DynamicVariablesException(e);
		}
	}
}
