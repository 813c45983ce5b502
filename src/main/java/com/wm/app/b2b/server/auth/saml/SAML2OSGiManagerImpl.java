/*
 * Gives SAML 2.0 assertion validation and issuing through a token service found in the OSGi
 * registry. A single shared instance is built on first use; it opens a ServiceTracker that follows
 * matching services. Every operation checks the initialized flag, then asks the tracker for the
 * current service, throwing if none is registered. close() shuts the tracker and clears the
 * instance, so the next instance() call builds a new one.
 */
package com.wm.app.b2b.server.auth.saml;

import com.talrero.is.osgi.OSGiServiceHelper;
import com.talrero.sin.common.jaas.principals.WebmethodsGeneralSecurityException;
import com.talrero.sin.identity.InternalSecurityTokenService;
import com.talrero.sin.identity.WebmethodsSecurityToken;
import com.wm.app.b2b.server.ServiceException;
import com.wm.resources.B2BServMsgBundle;
import com.wm.util.JournalLogger;

import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.util.tracker.ServiceTracker;

/**
 * SAML2 OSGi Manager
 */
public class SAML2OSGiManagerImpl extends SAMLOSGiManager {
	
	/**
	 * LDAP-style filter that matches only services registered under the
	 * InternalSecurityTokenService class name whose samlVersion property equals 2.0; it is also
	 * logged when no match exists.
	 */
	private static final String SAML_TOKEN_SERVICE_FILTER = String.format("(&(objectClass=%s)(samlVersion=2.0))", 
			InternalSecurityTokenService.class.getName());
	
	private static SAML2OSGiManagerImpl instance;
    private ServiceTracker<InternalSecurityTokenService, InternalSecurityTokenService> samlTokenServiceTracker;
    private boolean initialized = false;
    
    /**
     * Get instance
     * @return instance
     * @throws ServiceException 
     */
    public static SAMLOSGiManager instance() throws ServiceException {
    	// Because the field is set before init() runs, a failed init leaves an uninitialized
    	// instance in place. Later calls return it, and its operations throw 12.40 until close()
    	// clears it.
    	if (instance == null) {
    		instance = new SAML2OSGiManagerImpl();
    		instance.init();
    	}
    	return instance;
    }
    
    /** 
     * Initialize manager
     * @throws ServiceException
     */
    private void init() throws ServiceException {
        BundleContext bundleContext = OSGiServiceHelper.getBundleContext();
        Filter filter;
        try {
            // createFilter throws InvalidSyntaxException only for a malformed filter string; here
            // that string is a constant.
            filter = bundleContext.createFilter(SAML_TOKEN_SERVICE_FILTER);
        } catch (InvalidSyntaxException e) {
            JournalLogger.logError(40, 12, e);
            throw new ServiceException(B2BServMsgBundle.class, "12.40");
        }
        // A null customizer makes the tracker hold the service objects themselves. open() must run
        // first, since a ServiceTracker that is not open returns null from getService.
        samlTokenServiceTracker = new ServiceTracker<InternalSecurityTokenService, InternalSecurityTokenService>(bundleContext, filter, null);
        samlTokenServiceTracker.open();
    	initialized = true;
    }
	
	/**
	 * Get SAML service
	 * @return SAML service
	 * @throws ServiceException if no SAML service is available
	 */
	@Override
	public InternalSecurityTokenService getSamlService() throws ServiceException {
		// The service is looked up on each call rather than cached, so a service registered or
		// replaced after init is used. No matching service causes an exception here, not a null
		// result.
		InternalSecurityTokenService samlService = samlTokenServiceTracker.getService();
	    if (samlService == null) {
	        JournalLogger.logError(41, 12, new Object[]{SAML_TOKEN_SERVICE_FILTER});
	        throw new ServiceException(B2BServMsgBundle.class, "12.40");
	    }
    	return samlService;
	}
	
	/**
     * Validates a SAML and returns the principal name on success, null on failure
     * 
     * @param assertion to validate
     * @return principal name or null
     */
    @Override
    public String validateAssertion(String assertion) throws Exception {
    	if (!initialized) {
    		throw new ServiceException(B2BServMsgBundle.class, "12.40");
    	}
		JournalLogger.logDebugPlus(37, 12, assertion);
		// A null token means parsing produced no principal, and the method then returns null.
		// Exceptions from the service pass through unchanged.
		WebmethodsSecurityToken token = getSamlService().parseAssertion(assertion);
		JournalLogger.logDebugPlus(38, 12, token);
		if (token != null) {
			JournalLogger.logDebugPlus(39, 12, 
				token.getWebmethodsUserPrincipal().getQualifiedName());
			// Returns the principal's qualified name, while getWebmethodsSecurityToken logs only
			// getName.
			return token.getWebmethodsUserPrincipal().getQualifiedName();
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
    		throw new ServiceException(B2BServMsgBundle.class, "12.40");
    	}
    	// Issues an assertion with an empty group list.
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
    		throw new ServiceException(B2BServMsgBundle.class, "12.40");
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
    		throw new ServiceException(B2BServMsgBundle.class, "12.40");
    	}
    	// A null groups argument becomes an empty array; roles and attributes are passed on as
    	// given.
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
    		throw new ServiceException(B2BServMsgBundle.class, "12.40");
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
	    	// The failure is logged at debug level and then rethrown unchanged, so callers still
	    	// see the original exception.
	    	JournalLogger.logDebugPlus(9999, 12, sgsE.getLocalizedMessage());
	    	JournalLogger.logDebugPlus(9999, 12, sgsE.getStackTrace());
	    	throw sgsE;
	    } 
    }

	@Override
	public void close() {
		// The null check lets close() run more than once, or run before init, without error.
		if (samlTokenServiceTracker != null) {
			samlTokenServiceTracker.close();
			samlTokenServiceTracker = null;
		}
    	instance = null;
    	initialized = false;
	}

}
