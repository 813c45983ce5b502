/*
 * Picks the template file once, in the constructor, and loads its properties there, so a reader
 * never changes after it is built. A caller checks processTemplate before using the properties.
 */
package com.talrero.is.dynamicvariables;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the configuration template (application.properties): the file named by the environment
 * variable when set, else the primary file, else the secondary one.
 */
public class DynamicVariablesTemplateReader {

	private final File template;
	private final Properties properties = new Properties();

	public DynamicVariablesTemplateReader(String environmentVariable, File primary, File secondary) throws IOException {
		// An environment variable that is unset or empty falls through to the files.
		String fromEnv = environmentVariable == null ? null : System.getenv(environmentVariable);
		if (fromEnv != null && !fromEnv.isEmpty()) {
			// A file named by the environment is taken even if it does not exist; then the files
			// are not tried and no properties are loaded.
			template = new File(fromEnv);
		} else if (primary != null && primary.isFile()) {
			template = primary;
		} else if (secondary != null && secondary.isFile()) {
			template = secondary;
		} else {
			template = null;
		}
		if (template != null && template.isFile()) {
			// The stream is closed even when loading fails; an IOException reaches the caller of
			// the constructor.
			try (InputStream in = new FileInputStream(template)) {
				// Properties.load on a stream reads the text as ISO 8859-1.
				properties.load(in);
			}
		}
	}

	/**
	 * Whether there is a template with properties to apply.
	 */
	public boolean processTemplate() {
		// False for an existing template with no properties, as well as for none at all.
		return template != null && !properties.isEmpty();
	}

	public File getTemplateFile() {
		return template;
	}

	public Properties getProperties() {
		return properties;
	}
}
