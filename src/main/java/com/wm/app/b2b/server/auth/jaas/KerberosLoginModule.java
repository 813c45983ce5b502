/*
 * Handles "negotiate" logins by validating the Kerberos ticket carried in ISCredentials. The
 * ticket goes to KerberosValidator together with the credential's Kerberos settings and
 * sharedState. The resolved KerberosPrincipal is then stored in sharedState under
 * "is.kerberos.principal", where KerberosPrincipalMapper reads it to map it to an IS user. Returns
 * true only when a principal is resolved.
 */
package com.wm.app.b2b.server.auth.jaas;

import com.talrero.sin.common.jaas.login.WebmethodsCredentials;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.auth.KerberosValidator;
import com.wm.util.JournalLogger;

import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.LoginException;

public class KerberosLoginModule extends AbstractLoginModule {
	boolean parseKerberosPrincipal = false;
	boolean useISKerberosPrincipal = false;

	public boolean authenticate(WebmethodsCredentials userCreds)
			throws LoginException {
		String username = userCreds.getUserName();

		if ((username != null) && (username.length() != 0)) {
			// we do login for rest call with 'negotiate' support only.
			if (!"negotiate".equals(username)) {
				return false;
			}
			// only IS native ISCredentials carry the Kerberos ticket.
			if (!(userCreds instanceof ISCredentials)) {
				return false;
			}
		} else {
			return false;
		}

		// validate
		ISCredentials isCreds = (ISCredentials) userCreds;
		byte[] ticket = isCreds.getKerberosTicket();
		if (ticket == null)
			return false;
		KerberosPrincipal krbPrincipal = null;
		// Any validation exception becomes a LoginException with the same message, so a bad ticket
		// fails the login rather than returning false.
		try {
			// validate and get kerberos principal. update
			// shared-state.
			krbPrincipal = KerberosValidator.instance().validate(ticket,
					isCreds.getKerberosSettings(), this.sharedState);

		} catch (Exception e) {
			e.printStackTrace();
			throw new LoginException(e.getMessage());
		}

		JournalLogger
				.logDebugPlus(
						9999,
						12,
						"*** Kerberos ticket resolved to principal : "
								+ (krbPrincipal == null ? "NULL"
										: krbPrincipal.getName()));

		if (krbPrincipal != null) {
			sharedState.put("is.kerberos.principal", krbPrincipal);
			return true;
		}
		return false;
	}

	@Override
	public void initConfiguration() {
		// Only "true" or "false", in any case, change the flag; a missing or other value leaves it
		// as it was.
		String parseUserWithDomain = (String) options
				.get("parse_kerberos_principal");
		if ("false".equalsIgnoreCase(parseUserWithDomain)) {
			this.parseKerberosPrincipal = false;
		} else if ("true".equalsIgnoreCase(parseUserWithDomain)) {
			this.parseKerberosPrincipal = true;
		}
	}
}
