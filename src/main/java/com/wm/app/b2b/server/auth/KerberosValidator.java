/*
 * Validates a client's Kerberos token by first logging in the server's own principal through JAAS
 * and then running the check as that principal. The settings supply the JAAS context, client
 * principal, password and service principal form. The first principal of the logged-in subject
 * becomes the service name handed to KerberosServiceExceptionAction, which runs under
 * Subject.doAs. A delegated credential from that action is put into the caller's shared state and,
 * for HTTP invocations, onto the current HTTP state. The KerberosSettings overload converts to
 * Values and delegates to the Values form.
 */
package com.wm.app.b2b.server.auth;

import com.talrero.is.client.auth.UsernamePasswordCallbackHandler;
import com.talrero.is.client.kerberos.KerberosException;
import com.talrero.is.client.kerberos.KerberosSettings;
import com.talrero.is.client.kerberos.KerberosUtil;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ListenerManager;
import com.wm.app.b2b.server.Server;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.security.Principal;
import java.security.PrivilegedActionException;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public class KerberosValidator {
	private static KerberosValidator instance;
	
	/**
	 * Lazily creates one shared validator; synchronized so concurrent first calls receive the same
	 * instance.
	 */
	public static synchronized KerberosValidator instance() {
		if(instance == null)
			instance = new KerberosValidator();
		
		return instance;
	}
		
	public KerberosPrincipal validate(byte[] token, Values kerberosSettings, Map sharedState) throws KerberosException {
		if(null == kerberosSettings) 
			throw new KerberosException("Unable to validate kerberos ticket because Kerberos Settings are not specified");
		
		 Values props = new Values();
	     props.put("kerberosSettings", kerberosSettings);
	     // Runs before clientPassword is read below, on a Values that holds these same settings
	     // under the key kerberosSettings.
	     ListenerManager.decodeKerberosClientPassword(props); 
				
		String username = kerberosSettings.getString("clientPrincipal");
		String password = kerberosSettings.getString("clientPassword");
		String contextName = kerberosSettings.getString("jaasContext");
		String servicePrincipalFrom = kerberosSettings.getString("servicePrincipalForm");
		kerberosSettings.getString("servicePrincipal");

		boolean isUsernameServiceNameForm = true;
		
		// Only the value hostbased, in any letter case, selects the host-based service name form;
		// null or any other value keeps the user-name form.
		if(servicePrincipalFrom != null && servicePrincipalFrom.toLowerCase().equals("hostbased")) {
			isUsernameServiceNameForm = false;
		}
		
		UsernamePasswordCallbackHandler callbackHandler = new UsernamePasswordCallbackHandler(username,password);		
		LoginContext loginContext = null;
		try {
			if (callbackHandler == null) {
				loginContext = new LoginContext(contextName);
		    } else {
				loginContext = new LoginContext(contextName, callbackHandler);
		    }
			loginContext.login();	
			
			JournalLogger.log(58, 12, 5, (username==null)?"NULL" : username);
		} catch (LoginException ex)
		{
			ex.printStackTrace();          
            Server.logError(ex);

            throw new KerberosException(ex.getMessage());
		}
		

		Subject subject = loginContext.getSubject();
		String service = null;
		Set<Principal> principals = subject.getPrincipals();
		if(principals.isEmpty()) {
			throw new KerberosException("kerberosLoginError - No Client principals found after login") ;
		}
		
		// If the subject holds several principals, whichever the set's iterator yields first is
		// used as the service name.
		service = principals.iterator().next().getName();
		
		KerberosServiceExceptionAction action = new KerberosServiceExceptionAction(token, service, isUsernameServiceNameForm);
		KerberosPrincipal principal = null;

		try
		{
			principal = Subject.doAs(subject,action);

            // The delegated credential is stored only when both it and the shared-state map are
            // non-null, under the key is.kerberos.delegation.cred.
            if(action.getDelegatedCredential() != null && sharedState != null)
            {
                sharedState.put("is.kerberos.delegation.cred", action.getDelegatedCredential());
            }

            if ((action.getDelegatedCredential() != null) && (InvokeState.getCurrentState().getProtocolInfoIf() instanceof HTTPState))
            {
                com.wm.app.b2b.server.HTTPState httpState =
                        (com.wm.app.b2b.server.HTTPState)(InvokeState.getCurrentState().getProtocolInfoIf());

                if (httpState != null)
                {
                    httpState.setDelegatedGSSCredential(action.getDelegatedCredential());
                }
            }

		} catch (PrivilegedActionException e)
		{			
			// A failure inside the privileged action is logged, not rethrown, so the method then
			// returns null instead of a principal.
			e.printStackTrace();
			Server.logError(e);
		}
		
		return principal;		
	}
	
	public KerberosPrincipal validate(byte[] token, KerberosSettings kerberosSettings, Map sharedState) throws KerberosException {
		if(null == kerberosSettings) 
			throw new KerberosException("Unable to validate kerberos ticket because Kerberos Settings are not specified");
		
		Values kerberosValues = KerberosUtil.getIDataKrbSettingsFromKerberosSettings(kerberosSettings);
		return validate(token, kerberosValues, sharedState); 

	}
}
