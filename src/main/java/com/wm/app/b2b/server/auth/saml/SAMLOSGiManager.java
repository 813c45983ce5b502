/*
 * Defines the SAML assertion operations: validating an assertion string, generating one for a user
 * with optional groups, attributes and properties, resolving a token string to a security token
 * object, and closing. Callers reach the concrete implementation only through instance().
 */
package com.wm.app.b2b.server.auth.saml;

import com.talrero.sin.common.jaas.principals.WebmethodsGeneralSecurityException;
import com.talrero.sin.identity.InternalSecurityTokenService;
import com.talrero.sin.identity.WebmethodsSecurityToken;
import com.wm.app.b2b.server.ServiceException;

import java.util.Map;

public abstract class SAMLOSGiManager {
	
	/**
	 * Delegates on every call, so SAML2ManagerImpl alone decides whether the same object comes
	 * back each time.
	 */
	public static SAMLOSGiManager instance() throws ServiceException {
		return SAML2ManagerImpl.instance();
	}
	
	public abstract InternalSecurityTokenService getSamlService() throws ServiceException;
	
	public abstract String validateAssertion(String assertion) throws Exception;
	
	public abstract String generateAssertion(String userName) throws Exception;
	
	public abstract String generateAssertion(String userName, Map<String, String> attributes, Map<String, String> properties) throws Exception;
	
	public abstract String generateAssertion(String userName, String[] groups, Map<String, String> attributes, Map<String, String> properties) throws Exception;

	public abstract WebmethodsSecurityToken getWebmethodsSecurityToken(String token) throws ServiceException, WebmethodsGeneralSecurityException;
	
	public abstract void close();
}
