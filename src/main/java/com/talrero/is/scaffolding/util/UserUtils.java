package com.talrero.is.scaffolding.util;

import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesManager;
import com.talrero.is.dynamicvariables.processors.UserDynamicVariablesProcessor;
import com.talrero.is.scaffolding.manifest.ManifestProcessorLogger;
import com.talrero.sc.WmSecureString;
import com.wm.app.b2b.server.Server;
import com.wm.util.Base64;

import java.util.Properties;

/**
 * Utility methods for managing users
 *
 */
public class UserUtils {
	/**
	 * Sets the Administrator password
	 * 
	 * @param adminPassword new password, Base64 encoded
	 * @return <code>true</code> in case the new password can be successfully set, <code>false</code> otherwise
	 */
	public boolean setAdministratorPassword(final WmSecureString adminPassword) {
		try {
			// The input is expected to be Base64; the decoded plain password is wrapped so that it
			// can be erased after use.
			WmSecureString decodedAdminPassword = new WmSecureString(Base64.decodeUTF8(adminPassword.toString()));

			final Properties adminProps = new Properties();
			adminProps.put("Administrator.password", decodedAdminPassword.toString());

			// The dynamic variables manager is initialized before the processor is created and
			// applies the property.
			DynamicVariablesManager.delayedInit(Server.getResources());
			UserDynamicVariablesProcessor processor = new UserDynamicVariablesProcessor();
			processor.process(adminProps);
			// Erasing happens only on success; when processing throws, the decoded password is not
			// erased.
			decodedAdminPassword.erase();
		} catch (DynamicVariablesException e) {
			// A failure is logged at info level and reported only through the false return.
			ManifestProcessorLogger.logInfo(178,e.getMessage());
			return false;
		}

		ManifestProcessorLogger.logInfo(179);
		return true;
	}
}
