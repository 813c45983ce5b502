/*
 * Static helpers for JNDI-based JMS aliases. getJNDIConfigurationFromIData validates the alias
 * input and checks a newly supplied credential against the primary vault connection and any stored
 * password. It doubles backslashes in the provider URL, passes the values to
 * JMSJNDIPropertiesBuilder, and then adds SSL settings and hands the result to
 * JNDIConfigurationManager for credential processing. retrievePassword reads outbound passwords by
 * handle, and createConnectionNode registers a node with the runtime configuration when one
 * exists.
 */
package com.wm.app.b2b.server.jms;

import com.talrero.is.vault.logging.VaultExceptionMessageBundle;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.app.b2b.server.jndi.JNDIConfigurationManager;
import com.wm.app.b2b.server.jndi.JNDISSLSettings;
import com.wm.app.b2b.server.vault.VaultConnectionCache;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;
import com.wm.util.security.WmSecureString;

import java.util.Arrays;
import java.util.Properties;

public final class JMSJNDIUtils {

	private JMSJNDIUtils() {}
	
	public static JMSJNDIPropertiesBuilder builder() {
		return new JMSJNDIPropertiesBuilder();
	}
	
	/**
	 * Get all the configuration parameters for JNDI from the parameters given in
	 * input pipeline and create a Properties object from these values.
	 *
	 */
	public static Properties getJNDIConfigurationFromIData(IData pipeline) throws ServiceException, JMSSubsystemException {

		if (pipeline == null) {
			throw new IllegalArgumentException("Pipeline cannot be null");
		}

		IDataCursor ic = pipeline.getCursor();
		// A missing aliasName produces "null_jndi" through string concatenation.
		String jndiAliasName = IDataUtil.getString(ic, "aliasName") + "_jndi";

		String initialContextFactory = IDataUtil.getString(ic, "initialContextFactory");
		String providerURL = IDataUtil.getString(ic, "providerURL");
		String providerURLFailoverList = IDataUtil.getString(ic, "providerURLFailoverList");

		String securityPrincipal = IDataUtil.getString(ic, "securityPrincipal");
		String securityCredentials = IDataUtil.getString(ic, "securityCredentials");
		String otherProps = IDataUtil.getString(ic, "otherProps");
		boolean isPasswdChanged = IDataUtil.getBoolean(ic, "passwordChanged");

		try {
			// The checks run inside the try block, so a missing factory or URL is logged and
			// reported as JMS_UNEXPECTED_ERROR rather than MISSING_REQUIRED_PARAMETER.
			if (initialContextFactory == null || initialContextFactory.trim().length() < 1) {
				throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "initialContextFactory");
			}
			if (( providerURL == null || providerURL.trim().length() < 1)) {
				throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "providerURL");
			}
			
			// The vault is pinged only when the credential is non-empty and not the six-asterisk
			// string.
			if (!Strings.isEmpty(securityCredentials) && !securityCredentials.equals("******")) {
				try {
					checkPrimaryVaultConn();
				} catch (ValidationException e) {
					throw new ServiceException(e);
				}
			}
				
			// When a new credential arrives with passwordChanged false, it must match the stored
			// password. For alias "x" the handle is "jndi_x_jndi_credsHandle". A mismatch is
			// rejected; a missing stored password is not.
			if (!ValidationsUtil.isNullOREmpty(securityPrincipal) 
					&& !ValidationsUtil.isNullOREmpty(securityCredentials) 
					&& !securityCredentials.equals("******") 
					&& isPasswdChanged == false) {
				String password = retrievePassword("jndi_" + jndiAliasName + "_credsHandle");
				if(password != null && !password.equals(securityCredentials)) {
					throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "isPasswdChanged");
				}
					
			}

			// Double every single backslash in the provider URL
			StringBuffer url = new StringBuffer(providerURL);
			// A lone backslash gets a second one inserted after it, and the index then skips past
			// the pair. "a\b" becomes "a\\b", "a\\b" stays unchanged, and a trailing "a\" becomes
			// "a\\".
			for (int i = 0; i < url.length(); i++) {
				if (url.charAt(i) != '\\')
					continue;
				if ((++i == url.length()) || (url.charAt(i) != '\\'))
					url.insert(i, '\\');
			}

			Properties prop = JMSJNDIUtils.builder().withInitialContextFactory(initialContextFactory) //
														.withUrl(url.toString()) //
														.withSecurityPrincipal(securityPrincipal) //
														.withSecurityCredentials(securityCredentials) //
														.withOtherProps(otherProps) //
														.withProviderURLFailoverList(providerURLFailoverList) //
														.build();
			if (prop == null) {
				prop = new Properties();
			}

			// The flag is stored as "true" or "false" alongside the JNDI keys.
			prop.setProperty("passwordChanged", Boolean.toString(isPasswdChanged));

			// SSL settings are read from the pipeline only when isSSL equals "Yes", ignoring case.
			String sslString = IDataUtil.getNonEmptyString(ic, "isSSL");
			if (sslString != null && sslString.equalsIgnoreCase("Yes")) {
				Properties sslProperties = JNDISSLSettings.validateAndGetSSLSettings(pipeline);
				prop.putAll(sslProperties);
			}
			
			JNDIConfigurationManager.getInstance().processJNDICredentials(jndiAliasName, prop, true);
			return prop;
		} catch (Exception ex) {
			JournalLogger.logError(999, 134, "Error processing JNDI configuration: " + ex.getMessage());
			throw new JMSSubsystemException(JMSBundle.JMS_UNEXPECTED_ERROR, ex.toString());
		} finally {
			if (securityCredentials != null)
				clearSensitiveData(securityCredentials);
		}
	}

	/**
	 * Does nothing when no primary vault connection is configured. A failed ping becomes a
	 * ValidationException that carries the vault alias and the error message.
	 */
	public static void checkPrimaryVaultConn() throws ValidationException {
		if (VaultConnectionCache.getPrimary().isPresent()) {
			try {
				VaultConnectionCache.getPrimary().get().operations().ping();
			} catch (Exception e) {
				throw new ValidationException(VaultExceptionMessageBundle.class, "20", "", new Object[] { VaultConnectionCache.getPrimary().get().alias(), e.getMessage() });
			}
		}
	}

	/**
	 * Retrieve password
	 *
	 */
	public static String retrievePassword(String handle) {
		// Returns null when nothing is stored under the handle or when the password manager fails;
		// the failure is logged, not thrown.
		String returnPass = null;
		WmSecureString secPw;
		try {
			secPw = OutboundPasswordManager.retrievePassword(handle);
			if (secPw != null) {
				returnPass = secPw.toString();
			}
		} catch (PasswordManagerException pme) {
			JournalLogger.logError(90, 134, handle, pme);
		}
		return returnPass;
	}
	
	/**
	 * Overwrite a character copy of the given data.
	 */
	public static void clearSensitiveData(String secureData)
    {
        if(secureData != null)
        {
            char[] chars = secureData.toCharArray();
            Arrays.fill(chars, '0');
        }
    }
	
	
	/**
	 * Create an alias for connection.
	 *
	 * @param newnode Node representing a connection alias.
	 */
	public static void createConnectionNode(ConnectionDataNode newnode) throws JMSSubsystemException {
		if (newnode == null) {
			throw new IllegalArgumentException("Node cannot be null");
		}

		// The node is silently not registered when the subsystem has no runtime configuration.
		RuntimeConfiguration runtime = JMSSubsystem.getInstance().getRuntimeConfiguration();
		if (runtime != null) {
			runtime.createConnectionAlias(newnode);
		}

	}
	
    /**
     * Standard JNDI environment keys used by JMSJNDIPropertiesBuilder.
     */
    public static final String JAVA_NAMING_PROVIDER_URL 	= "java.naming.provider.url";
    public static final String JAVA_NAMING_FACTORY_INITIAL 	= "java.naming.factory.initial";
    public static final String JNSC_PROPERTY              	= "java.naming.security.credentials";

}
