/*
 * Authenticates a login by checking the client's X.509 certificate chain against a truststore.
 * initConfiguration loads a truststore named in the module options and reads whether expired
 * chains may be tolerated. When no alias was configured, authenticate first tries the listener's
 * truststore and then the server-wide one, and validates the chain against the result. It may
 * accept a chain whose only fault is expiry, and it checks revocation when CRLs are present. Once
 * trustAlias is resolved it stays set for later calls on this instance.
 */
package com.wm.app.b2b.server.auth.jaas;

import com.talrero.sin.common.jaas.login.WebmethodsCredentials;
import com.talrero.sin.misc.jaas.login.modules.X509CertificateLoginModule;
import com.talrero.sin.misc.pkix.CertificateValidationResult;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.Config;
import com.wm.util.FacilityInfo;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.i18n.ResourceFormatter;

import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.security.auth.login.LoginException;

public class X509ValidatorModule extends X509CertificateLoginModule {

	static protected final String TRUSTSTORE_ALIAS = "truststore_alias";
	
	static protected final String X509VALIDATION_FAILED = "x509validationFailed";
	
	String trustAlias = null;
	
	boolean ignoreExpired = false;
	
	private static ResourceFormatter formatter = null;
	
	static 
	{	
		FacilityInfo f = FacilityInfo.lookup(12);
		formatter = new ResourceFormatter(f.getBundleName());
	}

	/**
	 * Perform Cert Initialization
	 */
	@Override
	public void initConfiguration() {
		overwriteUserName = false;
		super.initConfiguration();
		try {
			trustAlias = (String) options.get(TRUSTSTORE_ALIAS);
			if (trustAlias != null) {
				ISKeyStoreManager keystoreMan = ISKeyStoreManager.getInstance();
				truststore = keystoreMan.getTrustStore(trustAlias);
							}
			// Boolean.getBoolean reads a JVM system property, which is true only when it equals
			// "true" ignoring case, so an absent property leaves expired chains rejected.
			ignoreExpired = Boolean.getBoolean("watt.security.ssl.ignoreExpiredChains");
		} catch (Exception e) {
			JournalLogger.logError(16, 12, e.getLocalizedMessage());
			// Failures are recorded as a flag in the options and logged, not thrown, so this
			// method never propagates an exception.
			options.put(X509VALIDATION_FAILED, "true");
			Server.logError(e);
		}
	}

	/**
	 * Nullify certificate member
	 */
	public boolean abort() throws LoginException {
		clientCert = null;
		return true;
	}

	/**
	 * Nullify certificate member
	 */
	public boolean logout() throws LoginException {
		clientCert = null;
		return true;
	}

	@Override
	protected boolean authenticate(WebmethodsCredentials userCreds)
			throws LoginException {
		X509Certificate[] chain = userCreds.getX509CertChain();
		// A missing or empty chain returns false, so this module simply does not authenticate
		// rather than reporting an error.
		if ((chain != null) && (chain.length > 0)) {
			{
				// Use specified truststore, else the listener's truststore, else
				// the system truststore.
				if ((trustAlias == null) || (trustAlias.length() == 0)) {
					if (userCreds instanceof ISCredentials) {
						trustAlias = ((ISCredentials) userCreds)
								.getListenerTruststore();
						if ((trustAlias == null) || (trustAlias.length() == 0)) {
							trustAlias = Config
									.getProperty("watt.security.trustStoreAlias");
						}
					} else {
						trustAlias = Config
								.getProperty("watt.security.trustStoreAlias");
					}
				}
				// If every fallback yields null, the truststore already held by the instance is
				// used unchanged.
				if (trustAlias != null) {
					try {
						ISKeyStoreManager keystoreMan = ISKeyStoreManager
								.getInstance();
						truststore = keystoreMan.getTrustStore(trustAlias);
					} catch (ServerException se) {
						throw new LoginException(se.getLocalizedMessage());
					}
				}
			}

			CertificateValidationResult cvResult = certValidator
					.validate(chain, truststore, crls, additionalCerts);
			if (!cvResult.isValid()) {
				// An invalid chain passes only when the property is on and expiredOnly confirms
				// that expiry is its sole fault; otherwise login fails.
				if (!ignoreExpired || !expiredOnly(chain)) {
					JournalLogger.logError(17, 12);
					throw new LoginException(formatter
							.getString("12.17"));
				} else {
					JournalLogger.log(18, 12, 7);
				}
			} else {
				JournalLogger.log(19, 12, 7);
			}
			// Revocation is consulted only when CRLs are loaded; without them a chain that got
			// past the validity check reaches the final return true.
			if (crls != null) {
				if (!cvResult.isRevoked()) {
					JournalLogger.log(21, 12, 7);
					return true;
				} else {
					JournalLogger.logError(20, 12);
					throw new LoginException(formatter
							.getString("12.20"));
				}
			}
		} else {
			// no certificate was found
			return false;
		}
		return true; 
	}

	/**
	 * Whether the chain is valid when checked again as of the earliest expiry among its expired
	 * certificates: then expiry is its only fault.
	 */
	private boolean expiredOnly(X509Certificate[] chain) {
		// Finds the earliest notAfter among the certificates that have already expired. If the
		// leaf expired on day 10 and an intermediate on day 40, the chain is re-validated as of
		// day 10, when every certificate was still within its dates.
		Date expired = null;
		Date now = new Date();
		for (X509Certificate c : chain) {
			if (c.getNotAfter().before(now) && (expired == null || c.getNotAfter().before(expired))) {
				expired = c.getNotAfter();
			}
		}
		// No certificate has expired, so the failure must have another cause.
		if (expired == null) {
			return false;
		}
		try {
			PKIXParameters params = new PKIXParameters(truststore);
			// Revocation is disabled so that the re-check tests only the path and dates; any
			// exception, including a validation failure, yields false.
			params.setRevocationEnabled(false);
			params.setDate(expired);
			CertPathValidator.getInstance("PKIX").validate(CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(chain)), params);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
