/*
 * JAAS login module that turns a SAML assertion carried in IS credentials into a security token
 * and, when the token names a tenant, signs the user in through the container user manager.
 * authenticate runs first: it asks continueWithAuthentication whether to proceed, resolves the
 * assertion, and files the token in the shared state under a container key or under the plain key,
 * depending on whether a tenant is present. commit later reads only the container key, registers
 * the user, and copies the user's name into the shared credentials before handing over to the
 * superclass.
 */
package com.wm.app.b2b.server.auth.jaas;

import com.talrero.sin.common.jaas.login.WebmethodsCredentials;
import com.talrero.sin.identity.WebmethodsSecurityToken;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.auth.saml.SAMLOSGiManager;
import com.wm.app.b2b.server.ilive.ILiveContainerUserManager;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import javax.security.auth.login.LoginException;

public class SamlILiveContainerAuthLoginModule extends AbstractLoginModule {
	
	/**
	 * Shared-state flag set to "true" once this module authenticates; SamlOSGiLoginModule passes
	 * this key to continueWithAuthentication.
	 */
	protected final static String IS_SAML_ILIVE_CONTAINER_AUTH_LM_SUCCESS = "IS_SamlILiveContainerAuthLoginModule_Success";

	@Override
	public boolean commit() throws LoginException {
	    // Only a token that authenticate stored under the container key is used here; a
	    // tenant-less token sits under the plain key, so commit returns false for it.
	    WebmethodsSecurityToken token = (WebmethodsSecurityToken) sharedState.get("WebmethodsSecurityToken_iLiveContainer");
	    if (token != null) {
	    	User user = ILiveContainerUserManager.addUser(token);
            if (user != null) {
                authnResult = UserManager.createAuthnResult(user);
                userId = user.getName();
                // The name of the user registered by the container user manager replaces the name
                // in the shared credentials, so later consumers see the resolved name.
                WebmethodsCredentials sagCreds = (WebmethodsCredentials) sharedState.get("com.talrero.sin.jaas.sagcredentials");
                sagCreds.setUserName(userId);
                return super.commit();
            }
	    }
		
		return false;
	}

	protected boolean authenticate(WebmethodsCredentials userCreds) throws LoginException {

		boolean retVal = false;
		// Passes the basic module's success key to continueWithAuthentication and declines with
		// false when it says not to proceed.
		if (!continueWithAuthentication(new String[] { "IS_BasicLoginModule_Success" }))
			return false;

        String tenantId = null;
        String userName = null;

        // Only ISCredentials carry an assertion; other credential types skip to the tenant check
        // below and decline there.
        if (userCreds instanceof ISCredentials) {
        	String samlAssertion = (String) ((ISCredentials) userCreds).getSamlAssertion();
	        if (samlAssertion != null) {
	        	try {
			        SAMLOSGiManager manager = SAMLOSGiManager.instance();
			        String assertion = samlAssertion;
			        WebmethodsSecurityToken token = manager.getWebmethodsSecurityToken(assertion);
			        tenantId = SamlILiveAuthUtil.getTenantID(token); 
			        userName = SamlILiveAuthUtil.getUserPrincipalName(token);
			        if (Strings.isEmpty(tenantId)) //without a tenant the token is stored under the normal key and treated as normal authentication, otherwise under the iLiveContainer key
			            sharedState.put("WebmethodsSecurityToken",token); 
			        else 
			        	sharedState.put("WebmethodsSecurityToken_iLiveContainer",token);
	        	} catch (Exception e) {
	        		// Any failure while resolving clears the user id and surfaces as a
	        		// LoginException instead of a false result.
	        		JournalLogger.logError(12, 12, userId, e);
	               	if (JournalLogger.isLogEnabled(12, 6)) {
	               		e.printStackTrace();
	               		Server.logError(e);
	               	}		
	        		userId = null;
	        		throw new LoginException(e.getLocalizedMessage());
	        	}
	        }
        }
        
        // Both tenant and principal name are required, so a tenant-less token or a missing
        // assertion makes the module decline even though a token may already be stored.
        if (Strings.isEmpty(tenantId) || Strings.isEmpty(userName))
        	return retVal;
        
        retVal = true;
        JournalLogger.log(9, 12, 6, userName);
        // Marks success for later modules that consult this flag.
        sharedState.put(IS_SAML_ILIVE_CONTAINER_AUTH_LM_SUCCESS, "true");

        return retVal;
	}
	
}
