/*
 * Applies variables to java.util.Properties files. processProperties loads the file, runs each
 * given value through variable replacement and decryption, and sets only the values that differ
 * from the file's. It stores the file only when at least one value changed. load and save are the
 * file half of that cycle and can also be used alone.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariable;
import com.talrero.is.dynamicvariables.DynamicVariablesEncryptionException;
import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesHelper;
import com.talrero.is.dynamicvariables.DynamicVariablesLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

/**
 * Base of the processors whose variables are kept as properties in memory or in a properties
 * file (server.cnf, jndi_*.properties, ...) rather than in an XML-coded configuration file.
 */
public abstract class PropertiesDynamicVariablesProcessor extends AbstractDynamicVariablesProcessor {

	/**
	 * Sets the properties (variable references replaced, encrypted values decrypted) in the
	 * properties file, which is written back when a value changed.
	 */
	protected void processProperties(File file, Properties properties) throws DynamicVariablesException {
		Properties current = load(file);
		boolean modified = false;
		// Example: the file holds a=1 and the input holds a=1 and b=2. a is left alone, b is set,
		// and the file is saved once.
		for (String key : properties.stringPropertyNames()) {
			DynamicVariable variable = processVariable(properties.getProperty(key));
			String value = variable.getValue();
			try {
				// Encrypted values are decrypted before the comparison, so the file receives plain
				// text. A decryption failure stops the whole run before anything is saved.
				if (value != null && dynamicVariablesEncryptor.isEncrypted(value)) {
					value = dynamicVariablesEncryptor.decryptData(value);
				}
			} catch (DynamicVariablesEncryptionException e) {
				throw new DynamicVariablesException(e);
			}
			// A value that is null after replacement is skipped, and the file's value is kept.
			if (value != null && !value.equals(current.getProperty(key))) {
				current.setProperty(key, value);
				modified = true;
				// For a masked key only the key is logged, never the value.
				DynamicVariablesLogger.logDebug(9999, file.getName() + ": " + key + (DynamicVariablesHelper.isKeyMasked(key) ? "" : "=" + value));
			}
		}
		if (modified) {
			save(current, file);
			DynamicVariablesLogger.logInfo(9999, "Updated " + file);
		}
	}

	protected Properties load(File file) throws DynamicVariablesException {
		Properties properties = new Properties();
		// A missing path or a directory gives empty properties rather than an error, so
		// processProperties can create the file.
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				throw new DynamicVariablesException(e);
			}
		}
		return properties;
	}

	protected void save(Properties properties, File file) throws DynamicVariablesException {
		// Parent folders are made first, and the whole file is rewritten from the Properties
		// object. The old file's comments and key order are not kept.
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		} catch (IOException e) {
			throw new DynamicVariablesException(e);
		}
	}

	/** The properties template of that name. */
	protected Properties getPropertiesTemplate(String templateFileName) throws DynamicVariablesException {
		Properties properties = new Properties();
		// Loads through this class's class loader from TEMPLATES. A missing resource throws
		// instead of giving empty properties.
		try (InputStream in = PropertiesDynamicVariablesProcessor.class.getClassLoader().getResourceAsStream(TEMPLATES + templateFileName)) {
			if (in == null) {
				throw new DynamicVariablesException("No template " + templateFileName);
			}
			properties.load(in);
		} catch (IOException e) {
			throw new DynamicVariablesException(e);
		}
		return properties;
	}

	/** Adds this processor's current settings to the template properties. */
	public Properties appendTemplateProperties(Properties templateProperties) {
		// The default adds nothing and returns the same object it was given.
		return templateProperties;
	}

	/** The component codes of the logging components this processor knows, by description. */
	public Map<String, String> getCompDescCompCodeMappings() {
		return Collections.emptyMap();
	}
}
