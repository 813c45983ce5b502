/*
 * Applies property values to keystore alias configuration files, with one file per keystore alias
 * taken from the part of each property key before its first dot. process finds the file for each
 * key, creating it from the subclass template when absent. It parses each file once into a cached
 * KeystoreAliasConfig and passes the nested DOM to the subclass's applyPropertyChange. Subclasses
 * set the changed flag on a cached config, and saveConfigs runs once at the end of process to
 * write back only the flagged files. The ksConfigs cache is instance state that process fills and
 * never clears.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesHelper;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.migrate.util.DOMUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Document;

public abstract class KeystoreAliasBaseProcessor extends AbstractDynamicVariablesProcessor {

	private static final String KEYSTORE_KEY = "keystore";
	private static final String SECURITY_PARAMS_CONFIG_KEY = "securityConfigParams";
	/**
	 * Keyed by keystore alias, so several properties for the same alias edit one parsed document,
	 * which is written once.
	 */
	HashMap<String, KeystoreAliasConfig> ksConfigs = new HashMap<>();
	
	@Override
	public void process(Properties props) throws DynamicVariablesException{
		// The server security keystore folder is checked even when a package name later sends
		// files to the package's own config folder.
		checkAndCreateFolder(Server.getResources().getSecurityDir(), KEYSTORE_KEY);
		
		String packageName = resolvePackageName(props);

		Set<String> keys = props.stringPropertyNames();
		for(String key : keys) {
			String cleanKey = key;
			// With a package name, the leading segment is dropped, e.g. "pkg.myks.ksLocation"
			// becomes "myks.ksLocation", before alias and file name are derived.
			if(packageName != null && !packageName.isEmpty()) {
				cleanKey = stripPackageName(key);
			}
			File storeFile = getConfigFile(cleanKey, packageName);
			if (!storeFile.exists()) {
				// A missing file is created from the subclass template, with the alias
				// substituted.
				processTemplateFile(storeFile, keystoreAliasFromKey(cleanKey));
			}
			checkIfFileExists(storeFile);
			Document cfg = getKeystoreConfiguration(cleanKey, storeFile);
			
			// The raw value goes through replaceDynamicVariable before the subclass applies it.
			applyPropertyChange(cfg, packageName, cleanKey,
					DynamicVariablesHelper.replaceDynamicVariable(props.getProperty(key)));			
		}
		// Saving happens only after every key is applied, so a failure part way leaves all files
		// unwritten.
		saveConfigs();
	}

	/**
	 * Returns the value of the first key ending in ".packageName", or null; with several such keys
	 * the winner depends on key set iteration order.
	 */
	private String resolvePackageName(Properties props) {
		Optional<Object> packageNameKey = props.keySet().stream().filter(key -> ((String)key).endsWith(".packageName")).findFirst();
		return packageNameKey.isPresent() ? props.getProperty((String)packageNameKey.get()) : null;
	}

	private String stripPackageName(String key) {
		// A key with no dot is returned whole, since indexOf gives -1 and substring(0) keeps
		// everything.
		return key.substring(key.indexOf('.') + 1);
	}

	private File getConfigFile(String key, String packageName) {
		// The file name comes from the subclass; the folder is <package dir>/config/keystore with
		// a package name, else the security keystore folder.
		String fName = fileNameFromKey(key);
		File dir;
		if(packageName != null && !packageName.isEmpty()) {
			dir = Paths.get(Server.getResources().getPackageDir(packageName).toString(), "config", KEYSTORE_KEY).toFile();
		}
		else {
			dir = new File(Server.getResources().getSecurityDir(), KEYSTORE_KEY);
		}
		return new File(dir, fName);
	}

	/**
	 * Only the first call for an alias reads the file; later calls return the cached document and
	 * ignore the file argument.
	 */
	private Document getKeystoreConfiguration(String key, File file) throws DynamicVariablesException {
		String ksAlias = keystoreAliasFromKey(key);
		if(!ksConfigs.containsKey(ksAlias)) {
			KeystoreAliasConfig ksCfg = parseKeystoreConfig(file);
			ksConfigs.put(ksAlias, ksCfg);
		}
		
		return ksConfigs.get(ksAlias).nestedXML;
		
	}

	/**
	 * The XMLCoder file holds the keystore settings as an XML string under securityConfigParams,
	 * which is parsed into a DOM; a missing entry raises message 9 and read errors are wrapped.
	 */
	KeystoreAliasConfig parseKeystoreConfig(File file) throws DynamicVariablesException  {
	    XMLCoder coder = new XMLCoder();
	    
		try {
			Values values = coder.readFromFile(file);
			String nestedCfg = values.getString(SECURITY_PARAMS_CONFIG_KEY);
			if (nestedCfg == null) {
				throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(9, SECURITY_PARAMS_CONFIG_KEY, file.getName()));
			}
			Document doc = getXmlDOM(nestedCfg);	
			return new KeystoreAliasConfig(file, values, doc);		
		} catch (IOException e) {
			throw new DynamicVariablesException(e);
		}
	}

	Document getXmlDOM(String xml) throws DynamicVariablesException {
		// The string is encoded as UTF-8 bytes before parsing, and any parser exception is
		// wrapped.
		InputStream stream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
		try {
			return DOMUtil.getDocumentFromStream(stream);
		} catch (Exception e) {
			throw new DynamicVariablesException(e);
		}
	}

	abstract void applyPropertyChange(Document cfgDoc, String packageName, String propKey, String propValue) throws DynamicVariablesException;

	protected abstract IData getXMLDataTemplate() throws DynamicVariablesException;

	abstract String fileNameFromKey(String key);


	/**
	 * Only the template's securityConfigParams string gets its "alias" placeholder replaced; if
	 * the template lacks that entry, no file is written.
	 */
	void processTemplateFile(File file, String alias) throws DynamicVariablesException {
		IData ksTemplate = getXMLDataTemplate();
		IDataCursor cursor = ksTemplate.getCursor();
		if(cursor.first(SECURITY_PARAMS_CONFIG_KEY)) {
			String xml = (String)cursor.getValue();
			String newxml = DynamicVariablesHelper.substituteSingleString(xml,"alias",alias);
			cursor.setValue(newxml);

			DynamicVariablesHelper.saveXMLFile(ksTemplate, file);
			cursor.destroy();
		}
	}


	/**
	 * Each flagged config has its DOM serialized back into securityConfigParams before the whole
	 * Values set overwrites the file; an exception stops the loop, leaving later files unwritten.
	 */
	void saveConfigs() throws DynamicVariablesException {
        XMLCoder coder = new XMLCoder();
        
        Set<String> ksAliases = ksConfigs.keySet();
        
        try {
            for(String ksAlias : ksAliases) {
                KeystoreAliasConfig ksCfg = ksConfigs.get(ksAlias);
                if(ksCfg.changed == true) {
                    String nestedXMLStr = DOMUtil.docToString(ksCfg.nestedXML);
                    ksCfg.values.put(SECURITY_PARAMS_CONFIG_KEY, nestedXMLStr);
                    coder.writeToFile(ksCfg.cfgFile, ksCfg.values);
                }
            }
        } catch (Exception e) {
            throw new DynamicVariablesException(e);
        }		
	}
	
	
	/**
	 * Returns the text before the first dot, e.g. "myks.ksLocation" gives "myks"; a key without a
	 * dot makes substring throw StringIndexOutOfBoundsException.
	 */
	String keystoreAliasFromKey(String key) {
		int idx = key.indexOf('.');
		return key.substring(0, idx);
	}

	/**
	 * Pairs a file with its decoded Values and parsed nested DOM; the DOM is copied back into
	 * values only in saveConfigs.
	 */
	protected static class KeystoreAliasConfig{
		File cfgFile;
		Values values;
		Document nestedXML;
		boolean changed;
		
		KeystoreAliasConfig(File cfgFile, Values values, Document nestedXML) {
			this.cfgFile = cfgFile;
			this.values = values;
			this.nestedXML = nestedXML;
			changed = false;
		}
	}
}
