/*
 * JAAS login module that accepts any SAML-derived security token and uses its principal's
 * qualified name as the user id. authenticate first calls continueWithAuthentication with the
 * success keys of the basic module and the three iLive SAML modules. It then reuses a token from
 * the shared state, or resolves the assertion in the IS credentials and stores the result. commit
 * needs only the user id that authenticate set; it copies that id into the shared credentials and
 * calls the superclass commit.
 */
package com.wm.app.b2b.server.auth.jaas;

import com.talrero.sin.common.jaas.login.WebmethodsCredentials;
import com.talrero.sin.identity.WebmethodsSecurityToken;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.auth.saml.SAMLOSGiManager;
import com.wm.util.JournalLogger;

import javax.security.auth.login.LoginException;

/**
 * SamlOSGiLoginModule is used to authenticate using SAML credential.
 */
public class SamlOSGiLoginModule extends AbstractLoginModule {

	/**
	 * Shared-state flag set to "true" after success.
	 */
	protected final static String IS_SAML_OSGI_LM_SUCCESS = "IS_SamlOSGiLoginModule_Success";

    @Override
    public boolean commit() throws LoginException {

        // authenticate sets userId when it finds a token and clears it on failure.
        if (userId != null) {
            WebmethodsCredentials sagCreds = (WebmethodsCredentials) sharedState.get("com.talrero.sin.jaas.sagcredentials");
            sagCreds.setUserName(userId);
            return super.commit();
        }

        return false;
    }
    
    protected boolean authenticate(WebmethodsCredentials userCreds) throws LoginException {
    	
    	boolean retVal = false;
		if (!continueWithAuthentication(new String[] {
				"IS_BasicLoginModule_Success",
				SamlILiveDelegatedAuthLoginModule.IS_SAML_ILIVE_DELEGATED_AUTH_LM_SUCCESS,
				SamlILiveCredentialAuthLoginModule.IS_SAML_ILIVE_CREDENTIAL_AUTH_LM_SUCCESS,
				SamlILiveContainerAuthLoginModule.IS_SAML_ILIVE_CONTAINER_AUTH_LM_SUCCESS }))
			return false;
        
        // A token left under the plain key by an earlier module is reused without resolving the
        // assertion again.
        WebmethodsSecurityToken token = (WebmethodsSecurityToken) sharedState.get("WebmethodsSecurityToken");

        if (token == null && userCreds instanceof ISCredentials) {
            String samlAssertion = (String) ((ISCredentials) userCreds).getSamlAssertion();
	        if (samlAssertion != null) {
	        	try {
	        		SAMLOSGiManager manager = SAMLOSGiManager.instance();
			        token = manager.getWebmethodsSecurityToken(samlAssertion);
			        sharedState.put("WebmethodsSecurityToken",token);
	        	} catch (Throwable e) {
	        		JournalLogger.logError(12, 12, userId, Server.getErrorText(e));
	        		userId = null;
	        		throw new LoginException(e.getLocalizedMessage());
	        	}
	        }
        }
        
        // Unlike the iLive modules, no tenant is required: any token leads to success.
        if (token != null) {
        	//the qualified principal name is used as the user id
        	userId = token.getWebmethodsUserPrincipal().getQualifiedName();
        	retVal = true;
            JournalLogger.log(9, 12, 6, userId);
            sharedState.put(IS_SAML_OSGI_LM_SUCCESS, "true");
        }

		return retVal; 
	}

}
