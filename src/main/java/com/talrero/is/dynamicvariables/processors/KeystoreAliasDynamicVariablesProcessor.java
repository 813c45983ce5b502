/*
 * Handles keystore properties of the form "<ksAlias>.<setting>...", where the second dot-separated
 * segment picks the action. Location, type and store provider name become attributes of the
 * keystore element in the nested XML. Keystore and key alias passwords go to the password manager
 * under handles read from or added to that XML. isHsm and description are written to the outer
 * Values. Files are named after the lowercased alias, for example "MyKs" gives
 * "myks_ks_config.xml".
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariable;
import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesHelper;
import com.talrero.is.dynamicvariables.DynamicVariablesLogger;
import com.wm.app.b2b.server.migrate.util.DOMUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class KeystoreAliasDynamicVariablesProcessor extends KeystoreAliasBaseProcessor {

	private static final String HANDLE_KEY = "handle";

	private static final String KEYSTORE_KEY = "keystore";
	private static final String KS_LOCATION_KEY = "ksLocation";
	private static final String KS_PASSWORD_KEY = "ksPassword";

	private static final String KS_DESCRIPTION_KEY = "ksDescription";
	private static final String KS_IS_HSM_KEY = "ksIsHsm";
	private static final String KS_TYPE_KEY = "ksType";
	private static final String KS_STORE_PROVIDER_NAME_KEY = "ksStoreProviderName";
	private static final String KEY_ALIAS_KEY = "keyAlias";

	private static final String KEY_ALIAS_TOKEN = ".keyAlias.";

	@Override
	public String getType() {
		return KEYSTORE_KEY;
	}	

	@Override
	void applyPropertyChange(Document cfgDoc, String packageName, String propKey, String propValue) throws DynamicVariablesException {
		Document changedDoc = null;
		String[] tokens = propKey.split("\\.");
		if (KS_LOCATION_KEY.equals(tokens[1])) {
			changedDoc = changeKeystoreAttribute(cfgDoc, propKey, "location", propValue);
		}else if (KS_PASSWORD_KEY.equals(tokens[1])) {
			// The password is not stored in the file: the keystore element's handle attribute
			// names the password manager entry, and the config is flagged so the file is still
			// rewritten.
			String passwordHandle = getKeystoreAttribute(cfgDoc, propKey, HANDLE_KEY);
			try {
				dynamicVariablesEncryptor.updatePasswordInPassMan(passwordHandle, propValue, packageName);
				ksConfigs.get(keystoreAliasFromKey(propKey)).changed = true;
			} catch (Exception e) {
				throw new DynamicVariablesException(e);
			}
		}
		else if (KEY_ALIAS_KEY.equals(tokens[1])){
			// Expects keys shaped "<ksAlias>.keyAlias.<name>.keyAliasPassword".
			changeKeyAliasPassword(cfgDoc, propKey, propValue);
		}
		else if (KS_STORE_PROVIDER_NAME_KEY.equals(tokens[1])){
			changedDoc = changeKeystoreAttribute(cfgDoc, propKey, "storeProviderName", propValue);
		}
		else if (KS_TYPE_KEY.equals(tokens[1])){
			changedDoc = changeKeystoreAttribute(cfgDoc, propKey, "type", propValue);
		}
		else if (KS_IS_HSM_KEY.equals(tokens[1])){
			// Written directly into the top-level Values, and only when the entry already exists
			// there; a missing isHsm entry is left absent.
			IData values = ksConfigs.get(keystoreAliasFromKey(propKey)).values.getIData();
			IDataCursor cursor = values.getCursor();
			if(cursor.first("isHsm")) {
				cursor.setValue(propValue);
			}
			cursor.destroy();
		}
		else if (KS_DESCRIPTION_KEY.equals(tokens[1])){
			IData values = ksConfigs.get(keystoreAliasFromKey(propKey)).values.getIData();
			IDataCursor cursor = values.getCursor();
			if(cursor.first("description")) {
				cursor.setValue(propValue);
			}
			cursor.destroy();
		}
		else {
			// An unknown setting is only logged; no exception is thrown and the remaining keys are
			// still processed.
			DynamicVariablesLogger.logError(10, tokens[1],getType(), propKey);
		}
		String ksAlias = keystoreAliasFromKey(propKey);
		KeystoreAliasBaseProcessor.KeystoreAliasConfig ksCfg = ksConfigs.get(ksAlias);
		// Every branch returns the same cfgDoc object or none, so the cached config keeps the same
		// document.
		ksCfg.nestedXML = changedDoc == null? cfgDoc : changedDoc;
		ksConfigs.put(ksAlias,  ksCfg);
	}

	@Override
	protected IData getXMLDataTemplate() throws DynamicVariablesException {
		return getXMLDataTemplate("KeyStore_Template.xml");
	}

	String getKeystoreAttribute(Document cfgDoc, String propKey, String attributeName) throws DynamicVariablesException {
		Element ks = getKeystoreElement(cfgDoc, propKey);

		// DOM returns an empty string when the attribute is absent, so a missing handle reaches
		// the password manager as "".
		return ks.getAttribute(attributeName);
	}

	Document changeKeystoreAttribute(Document cfgDoc, String propKey, String attributeName, String value) throws DynamicVariablesException {
		Element ks = getKeystoreElement(cfgDoc, propKey);
		// The value is resolved through processVariable, and the attribute is written and the
		// config flagged only when the resolved value differs, so unchanged values cause no
		// rewrite; masked keys log both values as asterisks.
		DynamicVariable variable = processVariable(value);
		String newValue = variable.getValue();
		String oldValue = ks.getAttribute(attributeName);

		if(!newValue.equals(oldValue)) {
			ks.setAttribute(attributeName, newValue);
			KeystoreAliasConfig ksCfg = ksConfigs.get(keystoreAliasFromKey(propKey));
			ksCfg.changed = true;
			if(DynamicVariablesHelper.isKeyMasked(propKey)) {
				DynamicVariablesLogger.log(7, 3, ksCfg.cfgFile.getAbsolutePath(), "******", "******", propKey);
			}
			else {
				DynamicVariablesLogger.log(7, 3, ksCfg.cfgFile.getAbsolutePath(), oldValue, newValue, propKey);
			}
		}
		return cfgDoc;
	}

	/**
	 * A missing aliasHandles element raises message 6. A key alias with no handle element gets one
	 * appended, e.g. "myks.keyAlias.k1.keyAliasPassword" adds alias "k1" with value
	 * "wm.security.keystore.myks.k1". The password is then stored under that handle, and the flag
	 * ensures the new element is saved.
	 */
	Document changeKeyAliasPassword(Document cfgDoc,  String propKey, String newPassword) throws DynamicVariablesException {
		Element ks = getKeystoreElement(cfgDoc, propKey);
		Element aliasHandles = DOMUtil.getFirstElementByTagName(ks, "aliasHandles");
		if(aliasHandles == null) {
			throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(6, fileNameFromKey(propKey), "aliasHandles"));
		}
		String keyAlias = keyAliasFromKey(propKey);
		Element keyAliasEl = DOMUtil.getFirstElementByTagNameAndAttrValue(aliasHandles, HANDLE_KEY, "alias", keyAlias);
		if(keyAliasEl == null) {
			String[] tokens = propKey.split("\\.");
			keyAliasEl = DOMUtil.appendNewChild(aliasHandles, "handle", new String[][]{{"alias", keyAlias},
				{"value", "wm.security.keystore." + tokens[0] + "." + keyAlias}}, "");
		}
		String passwordHandle = keyAliasEl.getAttribute("value");
		try {
			dynamicVariablesEncryptor.updatePasswordInPassMan(passwordHandle, newPassword);
			ksConfigs.get(keystoreAliasFromKey(propKey)).changed = true;
			return cfgDoc;
		} catch (Exception e) {
			throw new DynamicVariablesException(e);
		}

	}	

	/**
	 * Uses the first keystore element under the root; none raises message 6 naming the expected
	 * file.
	 */
	Element getKeystoreElement(Document cfgDoc, String propKey) throws DynamicVariablesException {
		Element root = cfgDoc.getDocumentElement();
		Element ks = DOMUtil.getFirstElementByTagName(root, KEYSTORE_KEY);
		if(ks == null) {
			throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(6, fileNameFromKey(propKey), KEYSTORE_KEY));
		}
		return ks;
	}

	String keyAliasFromKey(String key) {
		// For "myks.keyAlias.k1.keyAliasPassword" the start is 4 + 10 = 14 and the end is 16,
		// giving "k1".
		int start = key.indexOf(KEY_ALIAS_TOKEN) + KEY_ALIAS_TOKEN.length();
		int end = key.indexOf(".keyAliasPassword");
		return key.substring(start, end);
	}

	@Override
	String fileNameFromKey(String key) {
		String ksAlias = keystoreAliasFromKey(key);
		return ksAlias.toLowerCase(Locale.getDefault()) + "_ks_config.xml";
	}
}
