/*
 * Applies truststore-typed dynamic properties to cached truststore configurations. The second
 * dot-separated token of each key selects the setting. Location, provider name and type become
 * attributes on the first truststore element of the config XML. A password is pushed to the
 * password manager under the element's handle attribute. HSM flag and description go into the
 * config's Values map. After each change, the document is stored back into ksConfigs under the
 * key's alias. The changed flag records which configs were actually modified.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariable;
import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesHelper;
import com.talrero.is.dynamicvariables.DynamicVariablesLogger;
import com.wm.app.b2b.server.migrate.util.DOMUtil;
import com.wm.data.IData;
import com.wm.util.Values;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TruststoreAliasDynamicVariablesProcessor extends
		KeystoreAliasBaseProcessor {
	private static final String HSM_KEY = "isHsm";
	private static final String KS_LOCATION_KEY = "ksLocation";
	private static final String KS_PASSWORD_KEY = "ksPassword";
	private static final String KS_DESCRIPTION_KEY = "ksDescription";
	private static final String KS_TYPE_KEY = "ksType";
	private static final String KS_IS_HSM_KEY = "ksIsHsm";
	private static final String KS_STORE_PROVIDER_NAME_KEY = "ksStoreProviderName";
	private static final String PROVIDER_NAME_KEY = "storeProviderName";
	private static final String TYPE_KEY = "type";
	private static final String TRUSTSTORE_KEY = "truststore";
	private static final String DESCRIPTION_KEY = "description";

	@Override
	public String getType() {
		return "truststore";
	}

	@Override
	String fileNameFromKey(String key) {
		String ksAlias = keystoreAliasFromKey(key);
		// For example, alias "MyTS" gives "myts_ts_config.xml".
		return ksAlias.toLowerCase(Locale.getDefault()) + "_ts_config.xml";
	}

	@Override
	void applyPropertyChange(Document cfgDoc, String packageName,
			String propKey, String propValue) throws DynamicVariablesException {
		// get a token
		String[] tokens = propKey.split("\\.");
		// tokens[1] names the setting, so the key needs at least one dot. For example,
		// "a.ksLocation" splits into ["a", "ksLocation"].
		if (KS_LOCATION_KEY.equals(tokens[1])) {
			cfgDoc = changeTruststoreAttribute(cfgDoc, propKey, "location",
					propValue);
		} else if (KS_PASSWORD_KEY.equals(tokens[1])) {
			// The password itself never enters the XML. The handle attribute identifies the
			// password-manager entry. Because the document is unchanged, the changed flag is set
			// here by hand.
			String passwordHandle = getTruststoreAttribute(cfgDoc, propKey,
					"handle");
			try {
				dynamicVariablesEncryptor.updatePasswordInPassMan(
						passwordHandle, propValue, packageName);
				ksConfigs.get(keystoreAliasFromKey(propKey)).changed = true;
			} catch (Exception e) {
				throw new DynamicVariablesException(e);
			}
		} else if (KS_STORE_PROVIDER_NAME_KEY.equals(tokens[1])) {
			cfgDoc = changeTruststoreAttribute(cfgDoc, propKey,
					PROVIDER_NAME_KEY, propValue);
		} else if (KS_TYPE_KEY.equals(tokens[1])) {
			cfgDoc = changeTruststoreAttribute(cfgDoc, propKey, TYPE_KEY,
					propValue);
		} else if (KS_IS_HSM_KEY.equals(tokens[1])) {
			Values values = ksConfigs.get(keystoreAliasFromKey(propKey)).values;
			// Values is only replaced when the key is already present. A missing isHsm entry is
			// not added.
			if (values.contains(HSM_KEY)) {
				values.put(HSM_KEY, propValue);
			}
		} else if (KS_DESCRIPTION_KEY.equals(tokens[1])) {
			Values values = ksConfigs.get(keystoreAliasFromKey(propKey)).values;
			if (values.contains(DESCRIPTION_KEY)) {
				values.put(DESCRIPTION_KEY, propValue);
			}
		} else {
			// An unknown setting name is logged rather than thrown, and the document is still
			// stored below.
			DynamicVariablesLogger.logError(10, new Object[] { tokens[1],
					getType(), propKey });
		}

		// update document in map
		String ksAlias = keystoreAliasFromKey(propKey);
		// changeTruststoreAttribute edits the document in place and returns it. This put stores
		// the same config entry again with that document.
		KeystoreAliasConfig ksCfg = ksConfigs.get(ksAlias);
		ksCfg.nestedXML = cfgDoc;
		ksConfigs.put(ksAlias, ksCfg);
	}

	@Override
	protected IData getXMLDataTemplate() throws DynamicVariablesException {
		return getXMLDataTemplate("TrustStore_Template.xml");
	}

	Document changeTruststoreAttribute(Document cfgDoc, String propKey,
			String attributeName, String value) throws DynamicVariablesException {

		Element ks = getTruststoreElement(cfgDoc, propKey);
		// The value is resolved through processVariable before comparison, so the attribute
		// receives the resolved value, not the raw one.
		DynamicVariable variable = processVariable(value);
		String newValue = variable.getValue();
		String oldValue = ks.getAttribute(attributeName);
		// An equal value leaves the changed flag and the log untouched.
		if (!newValue.equals(oldValue)) {
			ks.setAttribute(attributeName, newValue);
			// log a message for attribute change
			KeystoreAliasConfig ksCfg = ksConfigs.get(keystoreAliasFromKey(propKey));
            ksCfg.changed = true;
            // Keys reported as masked log asterisks in place of both the old and new values.
            if(DynamicVariablesHelper.isKeyMasked(propKey)){
                DynamicVariablesLogger.log(7, 3, new Object[] { ksCfg.cfgFile.getAbsolutePath(), "******", "******",propKey});
            }else{
            	 DynamicVariablesLogger.log(7, 3, new Object[] { ksCfg.cfgFile.getAbsolutePath(), oldValue, newValue,propKey});
            }
		}
		return cfgDoc;
	}

	String getTruststoreAttribute(Document cfgDoc, String propKey,
			String attributeName) throws DynamicVariablesException {
		Element ks = getTruststoreElement(cfgDoc, propKey);
		return ks.getAttribute(attributeName);
	}

	Element getTruststoreElement(Document cfgDoc, String propKey)
			throws DynamicVariablesException {
		Element root = cfgDoc.getDocumentElement();
		// Only the first truststore element under the root is used. A document without one raises
		// an exception naming the config file and the tag.
		Element ks = DOMUtil.getFirstElementByTagName(root,
				TRUSTSTORE_KEY);
		if (ks == null) {
			throw new DynamicVariablesException(DynamicVariablesHelper
					.getMessage(6, new Object[] { fileNameFromKey(propKey),
							TRUSTSTORE_KEY }));
			
		}

		return ks;
	}

}
