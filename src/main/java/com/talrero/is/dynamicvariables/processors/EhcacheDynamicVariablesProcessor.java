package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariable;
import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesHelper;
import com.talrero.is.dynamicvariables.DynamicVariablesLogger;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.migrate.util.DOMUtil;
import com.wm.util.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class EhcacheDynamicVariablesProcessor extends AbstractDynamicVariablesProcessor {

	private static final int KEY_ERROR_CODE = 5;
	private static final int INVALID_PROPERTY_VALUE_CODE = 1;
	private static final int CACHE_CONFIG_ERROR_CODE = 41;

	@Override
	public String getType() {
		return "cachemanager";
	}

	/**
	 * 
	 * @see com.talrero.is.dynamicvariables.processors.AbstractDynamicVariablesProcessor#
	 *      process(java.util.Properties)
	 */
	@Override
	public void process(Properties props) throws DynamicVariablesException {
		Set<String> keys = props.stringPropertyNames();
		for (String key : keys) {
			// Keys must have the form name.urls with a non-empty name; the last dot separates
			// them, so the name itself may contain dots.
			int idx = key.lastIndexOf('.');
			if (idx < 1) {
				throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(KEY_ERROR_CODE, new Object[] { key }));
			}
			String cacheMgrName = key.substring(0, idx);
			String propertyName = key.substring(idx + 1);
			if (!"urls".equals(propertyName)) {
				DynamicVariablesLogger.log(KEY_ERROR_CODE, 0,
						new Object[] { key });
				throw new DynamicVariablesException(
						DynamicVariablesHelper.getMessage(KEY_ERROR_CODE, new Object[] { key }));
			}
			String propValue = props.getProperty(key);
			processCacheManagerFile(cacheMgrName, propValue, key);
		}
	}

	/**
	 * Modifies the cache manager file utilized by the cache manager specified by
	 * <code>cacheMgrName</code> parameter by setting the <code>url</code>
	 * attribute on the <code>terracottaConfig</code> element to <code>propValue</code>.
	 * 
	 * @param cacheMgrName
	 *            The name of the cache manager.
	 * @param propValue
	 *            The value of property to be set.
	 * @param key
	 *            The key to be processed.
	 * @throws DynamicVariablesException
	 *             Dynamic Variable Exception
	 */
	void processCacheManagerFile(String cacheMgrName, String propValue, String key) throws DynamicVariablesException {
		File cfgFile = getCacheManagerConfigFile(cacheMgrName);
		Document cfgDoc = modifyCacheManagerConfiguration(cfgFile, propValue, key);
		saveCacheManagerConfiguration(cfgDoc, cfgFile);
	}

	File getCacheManagerConfigFile(String cacheMgrName) throws DynamicVariablesException {
		return getCacheManagerConfigFile(cacheMgrName, null);
	}

	// defaultDir is used only when no server resources are available
	File getCacheManagerConfigFile(String cacheMgrName, String defaultDir) throws DynamicVariablesException {
		// Dots in the manager name become hyphens in the file name, for example "a.b" gives
		// a-b.xml in the caching directory.
		String cfgFileName = cacheMgrName.replace('.', '-') + ".xml";
		Resources r = Server.getResources();
		File dir;
		// Without server resources, defaultDir must be non-null, because new File(null) throws.
		if (r == null) {
			dir = new File(defaultDir);
		} else {
			dir = r.getCachingDir();
		}
		// mkdir creates only the last directory level, so a missing parent causes the error to be
		// thrown.
		if (!dir.exists() && !dir.mkdir()) {
			throw new DynamicVariablesException(
					DynamicVariablesHelper.getMessage(CACHE_CONFIG_ERROR_CODE, new Object[] { dir.getAbsolutePath() }));
		}
		File cfgFile = new File(dir, cfgFileName);
		checkIfFileExists(cfgFile);
		return cfgFile;
	}

	/**
	 * Modifies the cache manager configuration file located in <code>cfgFile</code>
	 * 
	 * @param cfgFile
	 *            The file containing cache manager configuration.
	 * @param propValue
	 *            The property value to be set.
	 * @param key
	 *            The key to be processed.
	 * @return The configuration document.
	 * @throws DynamicVariablesException
	 */
	Document modifyCacheManagerConfiguration(File cfgFile, String propValue, String key)
			throws DynamicVariablesException {
		// cfgFile must exist
		checkIfFileExists(cfgFile);
		try {
			Document cfgDoc = DOMUtil.getDocumentFromFile(cfgFile);
			Element root = cfgDoc.getDocumentElement();
			Element tcCfg = DOMUtil.getFirstElementByTagName(root, "terracottaConfig");
			// A missing terracottaConfig element is an error only when a value was supplied; an
			// empty value with no element leaves the document unchanged.
			if (tcCfg == null && !Strings.isEmpty(propValue)) {
				// error - terracottaConfig element not found but propValue set
				// attempt to
				// set property value
				try {
					String name = cfgFile.getCanonicalPath();
					throw new DynamicVariablesException(DynamicVariablesHelper
							.getMessage(INVALID_PROPERTY_VALUE_CODE, new Object[] { key, name }));
				} catch (IOException e) {
					throw new DynamicVariablesException(e);
				}
			}
			if (tcCfg != null) {
				// if propValue is null/empty, it means that caching should not
				// be used
				DynamicVariable variable = processVariable(propValue);
				String newValue = variable.getValue();
				String oldValue = tcCfg.getAttribute("url");
				if (!newValue.equals(oldValue)) {
					tcCfg.setAttribute("url", newValue);
					// Masked keys log asterisks instead of the old and new URLs.
					if (DynamicVariablesHelper.isKeyMasked(key)) {
						DynamicVariablesLogger.log(7, 3,
								new Object[] { cfgFile.getAbsolutePath(), "******",
										"******", key });
					} else {
						DynamicVariablesLogger.log(7, 3,
								new Object[] { cfgFile.getAbsolutePath(), oldValue, newValue, key });
					}
				}
			}
			return cfgDoc;
		} catch (IOException | ParserConfigurationException | SAXException e) {
			throw new DynamicVariablesException(e);
		}
	}

	/**
	 * Save the cache manager configuration document.
	 * 
	 * @param cfgDoc
	 *            The document to be saved.
	 * @param cfgFile
	 *            The file into which the document will be saved.
	 * @throws DynamicVariablesException
	 *             Dynamic Variable Exception
	 */
	void saveCacheManagerConfiguration(Document cfgDoc, File cfgFile) throws DynamicVariablesException {
		try {
			byte[] bytes = DOMUtil.docToBytes(cfgDoc);
			// The stream is closed only on success; if write throws, it is left open.
			FileOutputStream foStream = new FileOutputStream(cfgFile);
			foStream.write(bytes);
			foStream.flush();
			foStream.close();
		} catch (TransformerException | IOException e) {
			throw new DynamicVariablesException(e);
		}
	}
}
