/*
 * Authenticates a client by its X.509 certificate chain and resolves it to an Integration Server
 * user. Only the first certificate in the chain is used. If a subject attribute is configured, the
 * value of that attribute in the certificate's subject DN names the user. Otherwise, or when no
 * user has that name, the Certificate Manager mapping is tried. If that finds no user either, a
 * pluggable authentication module registered for X.509 tokens gets the last chance. A found user
 * is recorded through setUser, which fills the inherited userId and authnResult fields that later
 * checks in authenticate rely on.
 */
package com.wm.app.b2b.server.auth.jaas;

import com.talrero.is.dynamicvariables.processors.CertificateUserMappingDynamicVariableProcessor;
import com.talrero.sin.common.jaas.login.WebmethodsCredentials;
import com.wm.app.b2b.server.AuthenticationManager;
import com.wm.app.b2b.server.CertificateManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.auth.X509Token;
import com.wm.security.auth.Module;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.security.cert.X509Certificate;
import java.util.Map;

import javax.security.auth.login.LoginException;

import org.apache.commons.lang.StringUtils;

public class X509LoginModule extends com.wm.app.b2b.server.auth.jaas.AbstractLoginModule {

	/**
	 * Resolves the client certificate chain to a user, either through the
	 * certificate user mapping dynamic variable, the Certificate Manager or a
	 * pluggable authentication module.
	 */
	@Override
	protected boolean authenticate(WebmethodsCredentials userCreds) throws LoginException {
		X509Certificate[] chain = userCreds.getX509CertChain();
		
		Map<String, String> certUserMap= CertificateUserMappingDynamicVariableProcessor.instance().getCertUserMap(); 
		boolean useOldFlow=false;
		// When this property is empty or unset, the attribute lookup is skipped entirely and only
		// the Certificate Manager mapping and the modules are used.
		String defaultProperty = Config.getProperty("watt.security.certificateUserMap.subjectAttribute");
		
		if (chain != null && chain.length > 0) {
			if (JournalLogger.isLogEnabled(12, 8))
			{
				String certKey = getCertKey(chain[0]);
				AuthenticationManager.logTrace("X509LM: Entering auth for cert : " + certKey);
			}

			// if there are issues with the supplied certificate, deny the login.
			String validationFailed = (String) options.get("x509validationFailed");
			// This flag is checked before any user lookup, so a failed setup denies every
			// certificate rather than letting a mapping succeed. The key matches the one
			// X509ValidatorModule writes when its initialisation fails.
			if ((validationFailed != null) && "true".equals(validationFailed)) {
				JournalLogger.logInfo(15, 12);
				return false;
			}

			//
			// test this certificate against the Certificate Manager's database.
			String subject = chain[0].getSubjectX500Principal().getName();
			// This is a decimal string, so entries in certUserMap must use the decimal form of the
			// serial number to match.
			String certSerialNo = chain[0].getSerialNumber().toString();
				// Certificate Manager allows a Server Administrator to map a cert to a user.
			String certProperty="";
			User isUser = null;
			if(StringUtils.isEmpty(defaultProperty)){
				useOldFlow=true;
			}
			else{
				// A per-certificate entry takes precedence. An empty or missing entry falls back
				// to the global default attribute.
				certProperty=certUserMap.get(certSerialNo);
				if(StringUtils.isEmpty(certProperty)){
					certProperty=defaultProperty;
				}
				
			// For example, the subject "CN=svc01,OU=ops,O=org" with certProperty "cn" yields
			// "svc01". If the attribute is absent, the login is denied at once, without trying the
			// Certificate Manager.
			String certProp=getSubjectPropValue(subject,certProperty);
			if(certProp!=null){
			    isUser=UserManager.getUser(certProp);	
			}
			else{
				JournalLogger.logWarning(76, 12, certProperty);
				return false;
			}
				
			}	

			// The Certificate Manager is used both in the old flow and when the attribute value
			// names no existing user.
			if(useOldFlow || isUser==null){
			//else user look up through certificate name failed
			User user = CertificateManager.getMapping(chain[0]);

			if (user == null) {
				JournalLogger.logDebugPlus(4, 46, 12);
			} else {
				setUser(userCreds, user);
				AuthenticationManager.logTrace(
						"X509LM: CertificateMgr resolved this cert to user: "
								+ user.getSourceName());
	
			}
			}
			else{
				setUser(userCreds, isUser);
				AuthenticationManager.logTrace("X509LM: CertificateMgr resolved this cert to user through dynamic variable: "+isUser.getSourceName());
			}
            
			// userId is set in this method only by setUser, so null here means neither lookup
			// produced a user.
			if (userId == null) {
				// no user could be found for this certificate. In this state, we will
				// check if _any_ of configured modules pick up the token and process it.

				if (AuthenticationManager.isPAMused()) {
					X509Token token = new X509Token(userCreds
							.getX509CertChain());
					Module module = AuthenticationManager
							.getAuthenticationModule(token.getType());
					if (module == null) {
						JournalLogger.logDebugPlus(4, 48, 12);
						return false;
					}

					// The module's returned name becomes the login identity. On this path
					// authnResult is not set by this class.
					userId = module.processToken(token);
					if (userId == null) {
						JournalLogger.logDebugPlus(4, 49, 12);
						return false;
					}
					userCreds.setUserName(userId);
					JournalLogger.log(13, 12, 8, userId);
					return true;
				} else {
					return false;
				}
			} // this is a known user.
		} else {
			// no certificate was found
			JournalLogger.logDebugPlus(4, 47, 12);
			return false;
		}
		

		// Reached only when a user was resolved by the attribute or the Certificate Manager.
		return true;
	}

	// Builds a readable key from the certificate's subject, issuer and serial number
	private String getCertKey(X509Certificate cert) {
		if (cert == null)
			return null;
		
		StringBuilder sb = new StringBuilder();
		sb.append("(SubjectDN=");
		sb.append(cert.getSubjectDN().toString());
		sb.append(")");
		sb.append(" ");
		sb.append("(IssuerDN=");
		sb.append(cert.getIssuerDN().toString());
		sb.append(")");
		sb.append(" ");
		sb.append("(SerialNumber=");
		sb.append(cert.getSerialNumber().toString());
		sb.append(")");
		return sb.toString();
	}
	
	String getSubjectPropValue(String subject,String props){
		// The split is on every comma and the first "=" of each part. The attribute name is
		// matched case-insensitively, and the first match wins.
		String[] subjectProps=subject.split(",");
		for(int i=0;i<subjectProps.length;i++){
			String[] subProp=subjectProps[i].split("=");
			if(subProp[0].equalsIgnoreCase(props)){
				return subProp[1];
			}
		}	
		return null;
	}
	
	/**
	 * All three values come from the same User, so userId and the credential's user name always
	 * agree after this call.
	 */
	void setUser(WebmethodsCredentials userCreds,User isUser){
		authnResult = UserManager.createAuthnResult(isUser);
		userId = isUser.getName();
        userCreds.setUserName(isUser.getName());
	}
}
