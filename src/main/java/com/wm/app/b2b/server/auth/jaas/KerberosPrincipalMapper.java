/*
 * Maps a Kerberos principal to an IS user after Kerberos authentication. It looks first in
 * sharedState for the principal that KerberosLoginModule stored, then in the header field
 * "sin.jaas.binary.security.token.principal". When parse_kerberos_principal is true, the realm
 * after '@' is stripped off before the lookup. The name is written into the credentials and looked
 * up through UserManager. A user that is found gets authnResult and userId assigned, plus any
 * delegated credential held in sharedState.
 */
package com.wm.app.b2b.server.auth.jaas;

import com.talrero.sin.common.jaas.login.WebmethodsCredentials;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.util.JournalLogger;

import java.security.Principal;
import java.util.Map;

import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.LoginException;

public class KerberosPrincipalMapper extends AbstractLoginModule {
	protected static final String IS_BASIC_LM_SUCCESS = "IS_BasicLoginModule_Success";

	boolean parseKerberosPrincipal = false;
	boolean useISKerberosPrincipal = false;
	
	public boolean authenticate(WebmethodsCredentials userCreds)
			throws LoginException {
		KerberosPrincipal krbPrincipal = null;

		// The principal in sharedState takes precedence over the header value.
		Object obj = sharedState.get("is.kerberos.principal");
		if (obj != null && (obj instanceof KerberosPrincipal)) {
			krbPrincipal = (KerberosPrincipal) obj;
			log("KerberosPrincipalMapper.authenticate(), IS krbPrincipal is not null and Name= "
					+ krbPrincipal.getName());
		} else {
			Map headers = userCreds.getHeaderFields();
			if (headers != null) {
				Principal principal = (Principal) headers
						.get("sin.jaas.binary.security.token.principal");
				if ((principal != null)
						&& (principal instanceof KerberosPrincipal)) {
					krbPrincipal = (KerberosPrincipal) principal;
					log("KerberosPrincipalMapper.authenticate(), sin.jaas krbPrincipal is not null and Name= "
							+ krbPrincipal.getName());
				}
			}
		}

		if (krbPrincipal == null) {
			return false;
		}

		String username = krbPrincipal.getName();
		String realmName = null;
		String userStr = null;
		if (this.parseKerberosPrincipal) {
			// index > 0 leaves names with no '@', or beginning with it, whole; "user1@REALM" gives
			// username "user1" and realmName "REALM".
			int index = username.indexOf('@');
			if (index > 0) {
				userStr = username;
				username = userStr.substring(0, index);
				realmName = userStr.substring(index + 1);
			}
			log("KerberosPrincipalMapper.authenticate(), parsed username= "
					+ username + "; realmName=" + realmName);
		}

		// The user name is set before the lookup, so the credentials are rewritten even when no IS
		// user is found.
		userCreds.setUserName(username);

		User user = UserManager.getUser(username);
		if (user != null) {
			this.authnResult = UserManager.createAuthnResult(user);
			this.userId = user.getName();
			log("KerberosPrincipalMapper.authenticate(), resolved to userId= "
					+ this.userId);
		
			// attach the delegated credential to the user if present
			if(( sharedState.get("is.kerberos.delegation.cred") != null)) {
				JournalLogger.log(59, 12, 5, username);
				// The delegated credential is stored on the User object under the property
				// "kerberosDelegatedCredential".
				user.setProperty("kerberosDelegatedCredential", sharedState.get("is.kerberos.delegation.cred"));
			} 
		} else {
			log("KerberosPrincipalMapper.authenticate(), cannot resolve username= "
					+ username);
		}
		// Returns true whenever a principal was found, including when UserManager has no matching
		// user; in that case authnResult and userId are not assigned here.
		return true;
	}

	@Override
	public void initConfiguration() {
		// Parses the option the same way as KerberosLoginModule; values other than "true" or
		// "false" leave the flag unchanged.
		String parseUserWithDomain = (String) options
				.get("parse_kerberos_principal");
		if ("false".equalsIgnoreCase(parseUserWithDomain)) {
			this.parseKerberosPrincipal = false;
		} else if ("true".equalsIgnoreCase(parseUserWithDomain)) {
			this.parseKerberosPrincipal = true;
		}
	}

	private void log(String msg) {
		JournalLogger.log(9999, 12, 5, msg);
	}
}
