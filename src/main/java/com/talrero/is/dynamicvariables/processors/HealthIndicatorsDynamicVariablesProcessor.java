/*
 * Applies injected health indicator settings to healthindicators.cnf under the server config
 * directory, and can also export the file's current values as flat properties. process groups the
 * input by indicator name and makes sure the healthindicators folder exists. If the file exists,
 * it loads it, edits each named indicator's enabled flag and property values in place, and saves
 * it back. getTemplateProperties walks the same structure the other way, producing keys prefixed
 * with the type and indicator name.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesHelper;
import com.talrero.is.dynamicvariables.DynamicVariablesLogger;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class HealthIndicatorsDynamicVariablesProcessor extends IDataXMLCoderDynamicVariablesProcessor {
	private static final String HEALTHINDICATOR_FOLDER = "healthindicators";
	private static final String HEALTHINDICATOR_TYPE = "healthindicators";
	private static final String HEALTHINDICATOR_CONFIG_FILE = "healthindicators.cnf";
	private static final String PROPERTIES_KEY = "properties";
	private static final String ENABLED = "enabled";
	/**
	 * Positions in a dotted key such as properties.timeout.value: index 1 names the property
	 * document, index 2 the field set in it, so three tokens are the minimum.
	 */
	private static final int PROPERTY_INDEX = 1;
	private static final int VALUE_INDEX = 2;
	private static final int MINIMUM_TOKENS = 3;

	public String getType() {
		return HEALTHINDICATOR_TYPE;
	}

	public void process(Properties p) throws DynamicVariablesException {

		Map<String, Properties> healthindicatorProperties = DynamicVariablesHelper.groupProperties(p);	
		Set<String> healthindicators = healthindicatorProperties.keySet();
		checkAndCreateFolder(Server.getConfDir(), HEALTHINDICATOR_FOLDER);

		File healthFolder = new File(Server.getConfDir(), HEALTHINDICATOR_FOLDER);
		File config = new File(healthFolder, HEALTHINDICATOR_CONFIG_FILE);

		// When the file is absent nothing is written, even though the folder was just created.
		if (config.exists()) {
			IData root = loadIndicators(config);
			IDataCursor cursor = root.getCursor();
			processHealthIndicators(healthindicatorProperties, healthindicators, cursor);
			cursor.destroy();

			save(root, config);
		}
	}

	/**
	 * processHealthIndicators() - process the incoming Health Indicators
	 * @param healthindicatorProperties
	 * @param healthindicators
	 * @param cursor
	 */
	private void processHealthIndicators(Map<String, Properties> healthindicatorProperties, Set<String> healthindicators,
			IDataCursor cursor) {
		for (String indicator : healthindicators) {
			// Each indicator must already be a top-level entry in the file; unknown names are
			// logged and skipped, never added.
			if (cursor.first(indicator)) {
				IData ind = (IData) cursor.getValue();
				IDataCursor csr = ind.getCursor();
				IData indProperties = null;
				IDataCursor indPropCursor = null;
				if (csr.first(PROPERTIES_KEY)) {
					indProperties = (IData) csr.getValue();
					indPropCursor = indProperties.getCursor();
				}
				Properties indicatorProp = healthindicatorProperties.get(indicator);

				processIndicator(indicator, indPropCursor, indicatorProp, csr, indProperties);

				if (indPropCursor != null) {
					indPropCursor.destroy();
				}
			} else {
				DynamicVariablesLogger.logError(21, indicator);
			}
		}
	}

	/**
	 * processIndicator() - Process a single indicator entry
	 * @param indicator
	 * @param indPropCursor
	 * @param indicatorProp
	 * @param csr
	 * @param indProperties
	 */
	private void processIndicator(String indicator, IDataCursor indPropCursor, Properties indicatorProp,
			IDataCursor csr, IData indProperties) {
		// Applies every key of one indicator: "enabled" overwrites the existing flag, and keys
		// starting with "properties" set one field of one named property. A flag, property or
		// field missing from the file is logged, not created.
		Set<Object> keys = indicatorProp.keySet();
		for (Object k : keys) {
			String key = (String) k;
			if (ENABLED.equals(key)) {
				String enabled = indicatorProp.getProperty(ENABLED);
				if (csr.first(ENABLED)) {
					csr.setValue(enabled);
				} else {
					DynamicVariablesLogger.logError(18, indicator);
				}
			}
			// A non-null indProperties also guarantees that indPropCursor was opened, since the
			// two are set together.
			if (key.startsWith(PROPERTIES_KEY) && indProperties != null) {
				String value = indicatorProp.getProperty(key);
				// "properties.threshold.value" splits into properties, threshold and value;
				// "properties.threshold" has only two tokens and is logged as an error.
				String[] tokens = key.split("\\.");
				if (tokens.length < MINIMUM_TOKENS) {
					DynamicVariablesLogger.logError(19, new Object[] { key, indicator });
					continue;
				}
				if (indPropCursor.first(tokens[PROPERTY_INDEX])) {
					IData prop = (IData) indPropCursor.getValue();
					IDataCursor pc = prop.getCursor();
					if (pc.first(tokens[VALUE_INDEX])) {
						pc.setValue(value);
					} else {
						DynamicVariablesLogger.logError(20, new Object[] { key, indicator });
					}
					pc.destroy();
				} else {
					DynamicVariablesLogger.logError(20, new Object[] { key, indicator });
				}

			}
		}
	}

	/**
	 * No health indicator field is treated as a password.
	 */
	protected Properties getPasswordFields() {
		return new Properties();
	}

	/**
	 * Reads the file into keys such as healthindicators.Memory.enabled and
	 * healthindicators.Memory.properties.threshold.value. Indicators without an enabled field are
	 * skipped, and any failure stops reading and returns the entries gathered so far.
	 */
	public Properties getTemplateProperties() {
		Properties prop = new Properties();
		try {
			File config = Paths
					.get(Server.getConfDir().getAbsolutePath(), HEALTHINDICATOR_FOLDER, HEALTHINDICATOR_CONFIG_FILE)
					.toFile();
			IData data = loadIndicators(config);
			IDataCursor cursor = data.getCursor();
			while (cursor.next()) {
				String name = cursor.getKey();
				IData ind = (IData) cursor.getValue();
				IDataCursor csr = ind.getCursor();
				if (csr.first(ENABLED)) {
					String enabled = (String) csr.getValue();
					prop.put(getType() + "." + name + "." + ENABLED, enabled);
					
					if (csr.first(PROPERTIES_KEY)) {
						IData p = (IData) csr.getValue();
						IDataCursor c = p.getCursor();
						while (c.next()) {
							String k = c.getKey();
							IData pd = (IData) c.getValue();
							IDataCursor pc = pd.getCursor();
							if (pc.first("value")) {
								String v = (String) pc.getValue();
								prop.put(getType() + "." + name + "." + PROPERTIES_KEY + "." + k + ".value", v);
							}
							pc.destroy();
						}
						c.destroy();
					}
					csr.destroy();
				}
			}
			cursor.destroy();

		} catch (Exception e) {
			//if we have a problem processing a health indicator just don't add it
		}
		return prop;
	}

	/**
	 * Any read or parse failure is rethrown wrapped in DynamicVariablesException.
	 */
	private IData loadIndicators(File root) throws DynamicVariablesException {
		IDataXMLCoder coder = new IDataXMLCoder();
		try {
			return coder.readFromFile(root);
		} catch (Exception ex) {
			throw (new DynamicVariablesException(ex));
		}
	}
}
