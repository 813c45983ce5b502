/*
 * Validates the SSL part of a JNDI provider configuration, converts it to Properties, and later
 * resolves store aliases into concrete store locations, formats and passwords.
 * validateAndGetSSLSettings reads aliases and target property names from a pipeline, checks the
 * aliases against ISKeyStoreManager unless the request is a deploy, and returns trimmed
 * Properties. mergeSSLSettings copies those Properties back into an IData. processJNDISSLSettings
 * rewrites the same Properties in place, so that each target property name maps to the resolved
 * value.
 */
package com.wm.app.b2b.server.jndi;

import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.passman.PasswordManager;
import com.wm.app.b2b.server.jndi.resources.JNDIBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.security.OutboundPasswordStore;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.ValidationsUtil;

import java.util.Arrays;
import java.util.Optional;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class JNDISSLSettings {

	/**
	 * The *Alias keys hold store and key alias names, while the *Prop keys hold the names of the
	 * properties that resolved values are later written under.
	 */
	public static final String KEY_KS_ALIAS = "keyStoreAlias";
	public static final String KEY_TS_ALIAS = "trustStoreAlias";
	public static final String KEY_KS_KEY_ALIAS = "keyAlias";
	public static final String KEY_KS_PROP = "keyStoreProp";
	public static final String KEY_TS_PROP = "trustStoreProp";
	public static final String KEY_KS_KEY_PROP = "privateKeyProp";
	public static final String KEY_KS_PWD_PROP = "keyStorePwdProp";
	public static final String KEY_TS_PWD_PROP = "trustStorePwdProp";
	public static final String KEY_KS_FORMAT_PROP = "keyStoreFormatProp";
	
	/**
	 * Returns Properties holding only the nine keys above that have values, with each value
	 * trimmed. It throws JNDIConfigurationException on the first rule that fails.
	 */
	public static Properties validateAndGetSSLSettings(IData pipeline) throws JNDIConfigurationException, ServerException {
		IDataCursor inCur = pipeline.getCursor();
		//validate if keyStore and trustStore alias is present or not.
		//Also validate if keyAlias is present.
		//semantics: either keystore or truststore(or both) is reqd and key is only allowed if keystore is present.
		String keyStoreAlias = IDataUtil.getNonEmptyString(inCur, KEY_KS_ALIAS);
		String keyAlias = IDataUtil.getNonEmptyString(inCur, KEY_KS_KEY_ALIAS);
		String trustStoreAlias = IDataUtil.getNonEmptyString(inCur, KEY_TS_ALIAS);		
		// An isDeploy value of exactly "Yes" skips the alias lookups below, but the checks for the
		// required *Prop entries further down still run.
		String isDeploy = IDataUtil.getNonEmptyString(inCur, "isDeploy");

		//check if keystore ts props are valid.
		if(ValidationsUtil.isNullOREmpty(keyStoreAlias)) {
			if(ValidationsUtil.isNullOREmpty(trustStoreAlias)) {
				throw new JNDIConfigurationException(JNDIBundle.JNDI_SSL_NO_KS_OR_TS_FND);
			}

			if (isDeploy == null || !isDeploy.equals("Yes")) {
				if (!isTruststoreAliasValid(trustStoreAlias))
					throw new JNDIConfigurationException(JNDIBundle.JNDI_SSL_INVALID_TS_ALIAS, new Object[]{trustStoreAlias});
			}

			if(!ValidationsUtil.isNullOREmpty(keyAlias)) {				
				throw new JNDIConfigurationException(JNDIBundle.JNDI_SSL_NO_KS_FOR_KEY);
			}
		} else {

			// When deploying with a keystore alias, none of the three aliases is looked up,
			// including the key alias.
			if (isDeploy != null && isDeploy.equals("Yes")) {
				//Skip validation when deploying the JNDI template/ provider.
			}
			else {
				if (!isKeystoreAliasValid(keyStoreAlias))
					throw new JNDIConfigurationException(JNDIBundle.JNDI_SSL_INVALID_KS_ALIAS, new Object[]{keyStoreAlias});

				if (!ValidationsUtil.isNullOREmpty(keyAlias) && !isKeyAliasValid(keyStoreAlias, keyAlias))
					throw new JNDIConfigurationException(JNDIBundle.JNDI_SSL_INVALID_KEY_ALIAS, new Object[]{keyAlias, keyStoreAlias});

				if (!ValidationsUtil.isNullOREmpty(trustStoreAlias) && !isTruststoreAliasValid(trustStoreAlias))
					throw new JNDIConfigurationException(JNDIBundle.JNDI_SSL_INVALID_TS_ALIAS, new Object[]{trustStoreAlias});
			}
		}		

		//If truststoreAlias is given then truststoreProp and truststorePwdProp is necessary
		String trustStore = IDataUtil.getNonEmptyString(inCur, KEY_TS_PROP);
		String trustStorePwd = IDataUtil.getNonEmptyString(inCur, KEY_TS_PWD_PROP);
		// For example, trustStoreAlias=T with no trustStorePwdProp fails here even when isDeploy
		// is "Yes".
		if(!ValidationsUtil.isNullOREmpty(trustStoreAlias)) {
			if(ValidationsUtil.isNullOREmpty(trustStore)) {
				throw new JNDIConfigurationException(JNDIBundle.JNDI_SSL_NO_TS_PROP);
			}
			if(ValidationsUtil.isNullOREmpty(trustStorePwd)) {
				throw new JNDIConfigurationException(JNDIBundle.JNDI_SSL_NO_TS_PWD_PROP);
			}
		}

		//If keyStoreAlias is given then keyStoreProp and keyStorePwdProp is necessary
		String keyStore = IDataUtil.getNonEmptyString(inCur, KEY_KS_PROP);
		String keyStorePwd = IDataUtil.getNonEmptyString(inCur, KEY_KS_PWD_PROP);
		if(!ValidationsUtil.isNullOREmpty(keyStoreAlias)) {
			if(ValidationsUtil.isNullOREmpty(keyStore)) {
				throw new JNDIConfigurationException(JNDIBundle.JNDI_SSL_NO_KS_PROP);
			}
			if(ValidationsUtil.isNullOREmpty(keyStorePwd)) {
				throw new JNDIConfigurationException(JNDIBundle.JNDI_SSL_NO_KS_PWD_PROP);
			}
		}
		// The format and private key property names are optional and are never required by any
		// rule.
		String keyStoreFormat = IDataUtil.getNonEmptyString(inCur, KEY_KS_FORMAT_PROP);
		String privateKey = IDataUtil.getNonEmptyString(inCur, KEY_KS_KEY_PROP);
		
		Properties sslProperties = new Properties();
		putIfNotNull(sslProperties, KEY_KS_ALIAS, keyStoreAlias);
		putIfNotNull(sslProperties, KEY_TS_ALIAS, trustStoreAlias);
		putIfNotNull(sslProperties, KEY_KS_KEY_ALIAS, keyAlias);
		putIfNotNull(sslProperties, KEY_KS_PROP, keyStore);
		putIfNotNull(sslProperties, KEY_TS_PROP, trustStore);
		putIfNotNull(sslProperties, KEY_KS_PWD_PROP, keyStorePwd);
		putIfNotNull(sslProperties, KEY_KS_FORMAT_PROP, keyStoreFormat);
		putIfNotNull(sslProperties, KEY_TS_PWD_PROP, trustStorePwd);
		putIfNotNull(sslProperties, KEY_KS_KEY_PROP, privateKey);		
		
		return sslProperties;
	}

	/**
	 * Null values are skipped, so absent settings leave no key in the Properties.
	 */
	static void putIfNotNull(Properties p, String key, String value) {
		if(value != null) {
			p.put(key, value.trim());
		}
	}

	/**
	 * Only the nine known keys are copied into the IData, and their values are written as they
	 * are. Any other entry falls to the default case and is dropped.
	 */
	public static void mergeSSLSettings(Properties p, IData data) {
		IDataCursor c = data.getCursor();
		p.forEach((k, v) -> {
			switch ((String)k) {
			case JNDISSLSettings.KEY_KS_ALIAS:
				IDataUtil.put(c, JNDISSLSettings.KEY_KS_ALIAS, v);
				break;
			case JNDISSLSettings.KEY_TS_ALIAS:
				IDataUtil.put(c, JNDISSLSettings.KEY_TS_ALIAS, v);
				break;
			case JNDISSLSettings.KEY_KS_KEY_ALIAS:
				IDataUtil.put(c, JNDISSLSettings.KEY_KS_KEY_ALIAS, v);
				break;
			case JNDISSLSettings.KEY_KS_PROP:
				IDataUtil.put(c, JNDISSLSettings.KEY_KS_PROP, v);
				break;
			case JNDISSLSettings.KEY_KS_FORMAT_PROP:
				IDataUtil.put(c, JNDISSLSettings.KEY_KS_FORMAT_PROP, v);
				break;
			case JNDISSLSettings.KEY_KS_PWD_PROP:
				IDataUtil.put(c, JNDISSLSettings.KEY_KS_PWD_PROP, v);
				break;
			case JNDISSLSettings.KEY_TS_PROP:
				IDataUtil.put(c, JNDISSLSettings.KEY_TS_PROP, v);
				break;
			case JNDISSLSettings.KEY_TS_PWD_PROP:
				IDataUtil.put(c, JNDISSLSettings.KEY_TS_PWD_PROP, v);
				break;
			case JNDISSLSettings.KEY_KS_KEY_PROP:
				IDataUtil.put(c, JNDISSLSettings.KEY_KS_KEY_PROP, v);
				break;
			default:
				break;
			}
		});
	}

	
	/**
	 * Each computeIfPresent callback returns null, which removes the entry it was called for.
	 * After the call, an alias and its *Prop entries are replaced by entries keyed by the *Prop
	 * values.
	 */
	public static void processJNDISSLSettings(Properties p) {

		// Keystore entries are processed only when keyStoreAlias is present. Without it,
		// keyStoreProp and the others stay unchanged in p.
		p.computeIfPresent(KEY_KS_ALIAS, (ksKey, ksVal) -> {
			p.computeIfPresent(KEY_KS_PROP, (ksPropKey, ksPropVal) -> {
				// For example, keyStoreAlias=A and keyStoreProp=X become X mapped to A's location,
				// and both original keys are removed. If the location lookup gives null, X is not
				// added, but keyStoreProp is still removed.
				Optional.ofNullable(JNDISSLSettings.getKeyStoreLocation((String)ksVal)).ifPresent(val -> p.put(ksPropVal, val));
				return null;
			});
			p.computeIfPresent(KEY_KS_PWD_PROP, (ksPwdPropKey, ksPwdPropVal) -> {
				// The secure password is put as a plain String under the property named by
				// keyStorePwdProp.
				Optional.ofNullable(JNDISSLSettings.getKeyStorePassword((String)ksVal)).ifPresent(val -> p.put(ksPwdPropVal, val.toString()));
				return null;
			});
			p.computeIfPresent(KEY_KS_FORMAT_PROP, (ksFormatPropKey, ksFormatPropVal) -> {
				Optional.ofNullable(JNDISSLSettings.getKeyStoreFormat((String)ksVal)).ifPresent(val -> p.put(ksFormatPropVal, val));
				return null;
			});
			// The key alias value itself is stored under the property named by privateKeyProp.
			// Nothing is looked up for it.
			p.computeIfPresent(KEY_KS_KEY_ALIAS, (ksKeyKey, ksKeyVal) -> {
				p.computeIfPresent(KEY_KS_KEY_PROP, (ksKeyPropKey, ksKeyPropVal) -> {
					p.put(ksKeyPropVal, ksKeyVal);
					return null;
				});
				return null;
			});
			return null;
		});
		
		// The truststore is handled the same way as the keystore, keyed by trustStoreAlias.
		p.computeIfPresent(KEY_TS_ALIAS, (tsKey, tsVal) -> {
			p.computeIfPresent(KEY_TS_PWD_PROP, (tsPwdPropKey, tsPwdPropVal) -> {
				Optional.ofNullable(JNDISSLSettings.getTrustStorePassword((String)tsVal)).ifPresent(val -> p.put(tsPwdPropVal, val.toString()));
				return null;
			});
			p.computeIfPresent(KEY_TS_PROP, (tsPropKey, tsPropVal) -> {
				Optional.ofNullable(JNDISSLSettings.getTrustStoreLocation((String)tsVal)).ifPresent(val -> p.put(tsPropVal, val));
				return null;
			});
			return null;
		});
	}

	/**
	 * Returns null for an empty alias or when the keystore has no non-empty keyStoreLocation. A
	 * ServerException is logged as a warning, and null is returned.
	 */
	public static String getKeyStoreLocation(String storeAlias) {
		String keyStoreLocation = null;
		try {
			keyStoreLocation = StringUtils.isNotEmpty(storeAlias) ? IDataUtil.getNonEmptyString(ISKeyStoreManager.getInstance().getKeyStoreAsIData(storeAlias).getCursor(), "keyStoreLocation") : null;
		} catch (ServerException e) {
			JournalLogger.logWarning(5, 135, e);
		}
		return keyStoreLocation;
	}

	/**
	 * Reads the keyStoreType field of the keystore entry. Errors are handled the same way as for
	 * the location.
	 */
	public static String getKeyStoreFormat(String storeAlias) {
		String keyStoreFormat = null;
		try {
			keyStoreFormat = StringUtils.isNotEmpty(storeAlias) ? IDataUtil.getNonEmptyString(ISKeyStoreManager.getInstance().getKeyStoreAsIData(storeAlias).getCursor(), "keyStoreType") : null;
		} catch (ServerException e) {
			JournalLogger.logWarning(5, 135, e);
		}
		return keyStoreFormat;
	}

	public static String getTrustStoreLocation(String storeAlias) {
		String trustStoreLocation = null;
		try {
			// Truststore entries store their path under the same keyStoreLocation field name as
			// keystores.
			trustStoreLocation = StringUtils.isNotEmpty(storeAlias) ? IDataUtil.getNonEmptyString(ISKeyStoreManager.getInstance().getTrustStoreAsIData(storeAlias).getCursor(), "keyStoreLocation") : null;
		} catch (ServerException e) {
			JournalLogger.logWarning(5, 135, e);
		}
		return trustStoreLocation;
	}

	/**
	 * Looks up the handle "wm.security.keystore." plus the alias. Any exception, not only
	 * ServerException, is logged, and null is returned.
	 */
	public static WmSecureString getKeyStorePassword(String storeAlias) {
		try {
			if (!StringUtils.isNotEmpty(storeAlias)) {
				return null;
			}
			return ISKeyStoreAccessorUtil.getKeystorePasswordManager().retrievePassword("wm.security.keystore." + storeAlias);
		} catch (Exception e) {
			JournalLogger.logWarning(5, 135, e);
		}
		return null;
	}

	/**
	 * The choice of password manager depends on whether ISKeyStoreManager reports a tenant package
	 * name.
	 */
	public static WmSecureString getTrustStorePassword(String storeAlias) {
		try {
			if (!StringUtils.isNotEmpty(storeAlias)) {
				return null;
			}
			String packageName = ISKeyStoreManager.getInstance().getTenantPackageName();
			String keyStorePasswordHandle = "wm.security.truststore." + storeAlias;
			PasswordManager pm;
			// With no tenant package, the outbound SC password manager is tried with the
			// truststore handle first.
			if (packageName == null) {
				pm = OutboundPasswordStore.getSCPasswordManager();
				WmSecureString pwdSecureStr = pm.retrievePassword(keyStorePasswordHandle);
				if (pwdSecureStr == null) {
					// If nothing is stored under the truststore handle, the keystore handle for
					// the same alias is used instead, so the password is retrieved a second time
					// with that handle.
					keyStorePasswordHandle = "wm.security.keystore." + storeAlias;
				}
			} else {
				// With a tenant package, the package's keystore password manager is queried with
				// the truststore handle only, and there is no fallback.
				pm = ISKeyStoreAccessorUtil.getKeystorePasswordManager(packageName);
			}
			return pm.retrievePassword(keyStorePasswordHandle);
		} catch (ServerException e) {
			JournalLogger.logWarning(5, 135, e);
		}
		return null;
	}
	
	/**
	 * Requires an exact, case-sensitive match among the aliases that ISKeyStoreManager lists for
	 * the keystore. A ServerException from the listing reaches the caller.
	 */
	private static boolean isKeyAliasValid(String keyStoreAlias, String keyAlias) throws ServerException {
		return Arrays.asList(ISKeyStoreManager.getInstance().listKeyAliases(keyStoreAlias)).contains(keyAlias);
	}
	
	/**
	 * Returns false when no keystores are listed, when the name is not among them, or when the
	 * lookup throws. The comparison is exact and case-sensitive.
	 */
	private static boolean isKeystoreAliasValid(String aliasName) {
		boolean isValid = false;
		try {
			String[] keystores = ISKeyStoreManager.getInstance().listKeyStoreNames();
			if(keystores == null)
				return false;
	        for (String keystore: keystores) {
	            if (keystore.equals(aliasName)) {
	            	isValid = true;
	            	break;
	            }
	        }
		} catch (Exception e) {
			return false; 
		}
		return isValid;
	}
	
	/**
	 * Applies the same rules to the list of truststore names.
	 */
	private static boolean isTruststoreAliasValid(String aliasName) {
		boolean isValid = false;
		try {
			String[] truststores = ISKeyStoreManager.getInstance().listTrustStoreNames();
			if(truststores == null)
				return false;
	        for (String truststore: truststores) {
	            if (truststore.equals(aliasName)) {
	            	isValid = true;
	            	break;
	            }
	        }
		} catch (Exception e) {
			return false;
		}
		return isValid;
	}

}
