package com.wm.app.b2b.server.auth.saml;

import com.talrero.sin.common.jaas.principals.WebmethodsGeneralSecurityException;
import com.talrero.sin.identity.InternalSecurityTokenService;
import com.talrero.sin.identity.WebmethodsSecurityToken;
import com.talrero.sin.identity.util.SynchronizedPassiveExpiringCache;
import com.talrero.sin.idp.saml2.SAML2AssertionEngine;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.resources.B2BServMsgBundle;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.security.keystore.ISKeyStoresHelper;
import com.wm.util.CipherUtil;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;

import java.io.File;
import java.util.Map;

/**
 * 
 * SAML 2 token engine
 * 
 */
public class SAML2ManagerImpl extends SAMLOSGiManager {

	private static SAML2ManagerImpl instance;
	private boolean initialized = false;
	
    /** Skew period in seconds */
    public static final String ASSERTION_SKEW_PERIOD = "watt.security.saml.assertion.skew";
    
    /** Expire period in seconds */
    public static final String ASSERTION_LIFE_PERIOD = "watt.security.saml.assertion.lifeperiod";
    
    /** Expire period in seconds */
    public static final String SSO_ASSERTION_LIFE_PERIOD = "watt.security.saml.sso_assertion.lifeperiod";
    
    /** Location of the truststore used by the Webmethods Integration Server */
    public static final String TRUSTSTORE_PATH = "watt.security.saml.truststore.location";
    
    /** Password for the truststore used by the Webmethods Integration Server */
    public static final String TRUSTSTORE_PASS = "watt.security.saml.truststore.password";
    
    /** Alias used to identify the certificate used when verifying signatures */
    public static final String TRUSTSTORE_KEY_ALIAS = "watt.security.saml.truststore.keyalias";
    
    /** Truststore type*/
    public static final String TRUSTSTORE_TYPE = "watt.security.saml.truststore.type";
    
    /** Location of the Webmethods Integration Server keystore */
    public static final String KEYSTORE_PATH = "watt.security.saml.keystore.location";
    
    /** Password for the Webmethods Integration Server keystore */
    public static final String KEYSTORE_PASS = "watt.security.saml.keystore.password";
    
    /** Alias used to identify the private key used when signing assertions */
    public static final String KEYSTORE_PRIVATE_KEY_ALIAS = "watt.security.saml.privateKey.keyalias";
    
    /** Private Key Password */
    public static final String KEYSTORE_PRIVATE_KEY_PASSWORD = "watt.security.saml.privateKey.password";
    
    /** Keystore type*/
    public static final String KEYSTORE_TYPE = "watt.security.saml.keystore.type";
    
    /** Keystore alias*/
    public static final String KEY_KEYSTORE_ALIAS = "watt.security.saml.keystore.alias";
    
    /** Truststore alias*/
    public static final String KEY_TRUSTSTORE_ALIAS = "watt.security.saml.truststore.alias";
    
    /** SAML engine */
    private static volatile InternalSecurityTokenService SAML_ENGINE;
    
    private SAML2ManagerImpl() {
    	
    }
    
    /**
     * Get the default instance
     * @return instance
     * @throws ServiceException 
     */
    public static SAML2ManagerImpl instance() throws ServiceException {
    	// A new instance is built whenever none exists or the last one did not finish init, so a
    	// failed init is retried on the next call. The static engine survives this, because
    	// standaloneSAMLEngine only builds it while SAML_ENGINE is null.
    	if (instance == null || !instance.initialized) {
    		instance = new SAML2ManagerImpl();
    		instance.init();
    	}
    	return instance;
    }
    
    /** 
     * Initialize manager
     * @throws ServiceException
     */
    private void init() throws ServiceException {
    	standaloneSAMLEngine();
    	initialized = SAML_ENGINE != null;
    }
    
    /**
     * Instantiate the default SWIS engine.  Uses Truststore and keystore from saml
     * props to provide signing and verification
     */
    private void standaloneSAMLEngine() throws ServiceException {
        // Ensure we're not creating this repeatedly
        if (SAML_ENGINE == null) {

            // Prepare stores
            String keystoreAlias = Config.getProperty(KEY_KEYSTORE_ALIAS);
            String keyAlias = Config.getProperty(KEYSTORE_PRIVATE_KEY_ALIAS);
            String truststoreAlias = Config.getProperty(KEY_TRUSTSTORE_ALIAS);
            String truststoreCertAlias = Config.getProperty(TRUSTSTORE_KEY_ALIAS);
            
            // Replayed or cached assertions expire passively after 2 * 60 * 1000 = 120000 ms, that
            // is two minutes.
            SynchronizedPassiveExpiringCache assertionCache = new SynchronizedPassiveExpiringCache(2 * 60 * 1000L);
            // Defaults are a 30 second clock skew, a 300 second assertion life and a 5 second SSO
            // assertion life when the properties are unset.
            int assertionSkewPeriodInSeconds = Config.getIntProperty(30, ASSERTION_SKEW_PERIOD);
            int assertionLifePeriodInSeconds = Config.getIntProperty(300, ASSERTION_LIFE_PERIOD);
            int ssoAssertionLifePeriodInSeconds = Config.getIntProperty(5, SSO_ASSERTION_LIFE_PERIOD);

            // Defaults
            File keystoreFile = getFileProperty(Config.getProperty(KEYSTORE_PATH));
            String keystoreType = Config.getProperty(KEYSTORE_TYPE);
            char[] keystorePass = decryptProperty(Config.getProperty(KEYSTORE_PASS));
            char[] keyPass = decryptProperty(Config.getProperty(KEYSTORE_PRIVATE_KEY_PASSWORD));
            File truststoreFile = getFileProperty(Config.getProperty(TRUSTSTORE_PATH));
            String truststoreType = Config.getProperty(TRUSTSTORE_TYPE);
            char[] truststorePass = decryptProperty(Config.getProperty(TRUSTSTORE_PASS));
            
            // A named IS keystore overrides the file, type and passwords read from the plain
            // properties above. If the lookup throws, the error is logged and the property values
            // already read are still used.
            if(keystoreAlias != null){
    
	            IData ks = null;
	            try{
	            	ks = ISKeyStoreManager.getInstance().getKeyStoreAsIData(keystoreAlias);
	            	// This replaces keyPass even when the keystore lookup later fails, because it
	            	// runs before any exception can skip it.
	            	keyPass = ISKeyStoreManager.getInstance().getAliasPassword(keystoreAlias, keyAlias);
	            	keystorePass = ISKeyStoresHelper.getKeystorePassword(keystoreAlias).toString().toCharArray();
	            }catch(ServerException e){
	            	JournalLogger.logError(75, 12, new Object[]{"Keystore", "Issuing", e});
	            }

	            
	            if(ks != null) {
	            	keystoreType = IDataUtil.getString(ks.getCursor(),"keyStoreType");
	            	keystoreFile = getFileProperty(IDataUtil.getString(ks.getCursor(),"keyStoreLocation"));
	            }
            }
            
            // A named IS truststore overrides the truststore file, type and password in the same
            // way.
            if(truststoreAlias != null){

	            IData ts = null;
	            try{
	            	ts = ISKeyStoreManager.getInstance().getTrustStoreAsIData(truststoreAlias);
	            	truststorePass = ISKeyStoresHelper.getTrustStorePassword(truststoreAlias).toString().toCharArray();
	            }catch(ServerException e){
	            	JournalLogger.logError(75, 12, new Object[]{"Truststore", "Validation", e});
	            }

	            
	            if(ts != null) {
	            	truststoreType = IDataUtil.getString(ts.getCursor(),"keyStoreType");
	            	truststoreFile = getFileProperty(IDataUtil.getString(ts.getCursor(),"keyStoreLocation"));
	            }
            }
	
				// Create engine
				try {
					SAML_ENGINE = new SAML2AssertionEngine(keystoreFile, keystoreType, keystorePass, keyAlias,
							keyPass, truststoreFile, truststoreType, truststorePass, truststoreCertAlias, assertionCache,
							assertionLifePeriodInSeconds, ssoAssertionLifePeriodInSeconds, assertionSkewPeriodInSeconds);
				} catch (WebmethodsGeneralSecurityException e) {
					// A failed engine build is only logged; SAML_ENGINE stays null, so the next
					// time init runs it tries again.
					JournalLogger.logError(71, 12, e);
				}
        }
	}
    
    /**
     * Get file property
     * @param path
     * @return file or null
     */
    private File getFileProperty(String path) {
    	File file = null;
    	// Yields null both for an unset property and for a path that does not exist on disk.
    	if (path != null) {
            file = new File(path);
            if (!file.exists()) {
                file = null;
            }
    	}
    	return file;
    }
    
    /**
     * Decrypt property
     * @param value
     * @return value or null
     * @throws ServiceException
     */
    private char[] decryptProperty(String value) throws ServiceException {
    	// Plain values pass through unchanged; only values that CipherUtil reports as encrypted
    	// are decrypted, and a decryption failure aborts init.
    	if (CipherUtil.isEncrypted(value)) {
    		try {
    			value = CipherUtil.decrypt(value);
    		} catch (Exception e) {
    			throw new ServiceException(e);
    		}
    	}
    	// A missing property gives null rather than an empty array.
    	return (value != null) ? value.toCharArray() : null;
    }
    
    /**
     * Get SAML service
     * @return SAML service or null
     */
    @Override
    public InternalSecurityTokenService getSamlService() throws ServiceException {
    	// This may return null when the engine could not be built.
    	return SAML_ENGINE;
    }
    
    /**
     * Validates a SAML and returns the principal name on success, null on failure
     * 
     * @param assertion to validate
     * @return principal name or null
     */
    @Override
    public String validateAssertion(String assertion) throws Exception {
    	// Every public operation checks this first, so a closed manager refuses work.
    	if (!initialized) {
    		throw new ServiceException(B2BServMsgBundle.class, "12.71");
    	}
		JournalLogger.logDebugPlus(37, 12, assertion);
		WebmethodsSecurityToken token = getSamlService().parseAssertion(assertion);
		JournalLogger.logDebugPlus(38, 12, token);
		if (token != null) {
			JournalLogger.logDebugPlus(39, 12, 
				token.getWebmethodsUserPrincipal().getName());
			// This returns the simple principal name, while the OSGi manager returns the qualified
			// name.
			return token.getWebmethodsUserPrincipal().getName();
		}
	    return null;
    }
    
    /**
     * Generate SAML
     * @return SAML string
     * @throws Exception if problem exists
     */
    @Override
    public String generateAssertion(String userId) throws Exception {
    	if (!initialized) {
    		throw new ServiceException(B2BServMsgBundle.class, "12.71");
    	}
    	// A user with no groups is issued an empty group array rather than null.
    	return getSamlService().issueAssertion(userId, new String[0]);
    }
    
    /**
     * Generate SAML
     * @return SAML string
     * @throws Exception if problem exists
     */
    @Override
    public String generateAssertion(String userId, Map<String,String> roles, Map<String,String> attributes) throws Exception {
    	if (!initialized) {
    		throw new ServiceException(B2BServMsgBundle.class, "12.71");
    	}
    	return getSamlService().issueAssertion(userId, new String[0], roles, attributes);
    }
    
    /**
     * Generate SAML
     * @return SAML string
     * @throws Exception if problem exists
     */
    @Override
    public String generateAssertion(String userId, String[] groups, Map<String,String> roles, Map<String,String> attributes) throws Exception {
    	if (!initialized) {
    		throw new ServiceException(B2BServMsgBundle.class, "12.71");
    	}
    	// A null groups argument becomes an empty array before it is passed to the engine.
    	return getSamlService().issueAssertion(userId, (groups == null) ? new String[0] : groups, roles, attributes);
    }
    
    /**
     * Get Webmethods security token
     * @param assertion (XML)
     * @return token or null
     * @throws ServiceException 
     * @throws WebmethodsGeneralSecurityException 
     */
    @Override
    public WebmethodsSecurityToken getWebmethodsSecurityToken(String assertion) throws ServiceException, WebmethodsGeneralSecurityException {
    	if (!initialized) {
    		throw new ServiceException(B2BServMsgBundle.class, "12.71");
    	}
	    try {
	    	JournalLogger.logDebugPlus(37, 12, assertion);
	    	WebmethodsSecurityToken token = getSamlService().parseAssertion(assertion);
	    	JournalLogger.logDebugPlus(38, 12, token);
	    	if (token == null) {
	    		return null;
	    	}
	        JournalLogger.logDebugPlus(39, 12, token.getWebmethodsUserPrincipal().getName());
	        return token;
	    } catch (WebmethodsGeneralSecurityException sgsE) {
	    	JournalLogger.logDebugPlus(9999, 12, sgsE.getLocalizedMessage());
	    	JournalLogger.logDebugPlus(9999, 12, sgsE.getStackTrace());
	    	// The failure is logged at debug level and rethrown unchanged, so callers still see
	    	// the security error.
	    	throw sgsE;
	    } 
    }
    
    @Override
    public void close() {
    	// Only the instance is dropped; the static SAML_ENGINE is kept, so a later instance()
    	// reuses the same engine and does not reread the stores or properties.
    	instance = null;
    	initialized = false;
    }
}
