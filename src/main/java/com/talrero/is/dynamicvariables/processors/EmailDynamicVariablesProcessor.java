/*
 * Resolves dynamic variables in email listener properties and pre-stores each listener's password
 * before normal listener processing. process groups the properties by package and then by port
 * alias, replaces dynamic variables in type, user and host, and writes the results back into that
 * group. When all three are present it builds the listener handle and stores the resolved password
 * under it in the outbound password manager. It then always hands the whole property set to the
 * parent processor.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesHelper;
import com.talrero.is.dynamicvariables.DynamicVariablesLogger;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.data.IData;
import com.wm.passman.PasswordManager;
import com.wm.util.security.WmSecureString;
import com.wm.util.text.Strings;

import java.util.Map;
import java.util.Properties;

public class EmailDynamicVariablesProcessor extends ListenerDynamicVariablesProcessor {
	@Override
	public String getType() {
		return "email";
	}
	
	@Override
	protected IData getXMLDataTemplate() throws DynamicVariablesException {
		return this.getXMLDataTemplate("Email_Template.xml");
	}
	
	@Override
	public void process(Properties p) throws DynamicVariablesException {
		//Password gets stored by setting the handle for pkg.portAlias
		Map<String, Properties> emailProperties = DynamicVariablesHelper.groupProperties(p);
		// Group type.scope.portAlias
		for (String pkg : emailProperties.keySet()) {
			Properties emailProp = emailProperties.get(pkg);
			// A second grouping of one package's properties yields one property set per port
			// alias.
			Map<String, Properties> emailProps = DynamicVariablesHelper.groupProperties(emailProp);
			for (String portAlias : emailProps.keySet()) {
				Properties props = emailProps.get(portAlias);
				String type = props.getProperty("type");
				String user = props.getProperty("user");
				String host = props.getProperty("host");

				// replace any dynamic variables in type, user, and host
				if (type != null && dynamicVariablesManager.containsDynamicVariable(type)) {
					type = dynamicVariablesManager.replaceDynamicVariable(type);
					props.setProperty("type", type);
				}
				if (user != null && dynamicVariablesManager.containsDynamicVariable(user)) {
					user = dynamicVariablesManager.replaceDynamicVariable(user);
					props.setProperty("user", user);
				}
				if (host != null && dynamicVariablesManager.containsDynamicVariable(host)) {
					host = dynamicVariablesManager.replaceDynamicVariable(host);
					props.setProperty("host", host);
				}

				if (type != null && user != null && host != null) {
					// The handle is built from the resolved values; for example type imap, user
					// ops and host h give wm.is.admin.listenMgr.EmailListener:imap:ops@h. The
					// client secret handle adds the suffix :clientSecretHandle.
					String handle = "wm.is.admin.listenMgr.EmailListener:" + type + ":" + user + "@" + host;
					// set handle
					props.setProperty("handle", handle);
					props.setProperty("clientSecretHandle", handle+":"+"clientSecretHandle");

					// pre-store password (replace DV if necessary)
					String password = props.getProperty("password");
					// A missing or empty password skips only the storing step. The handle
					// properties set above are kept, and the loop moves on to the next port alias.
					if (password == null || Strings.isEmpty(password))
						continue;
					if (dynamicVariablesManager.containsDynamicVariable(password)) {
						password = dynamicVariablesManager.replaceDynamicVariable(password);
					}
					try {
						PasswordManager passman = OutboundPasswordManager.getPasswordManager();
						// The resolved password is stored only in the password manager under the
						// handle and is not written back into props.
						WmSecureString securePassword = new WmSecureString(password.toCharArray());
						passman.storePassword(handle, securePassword);
						DynamicVariablesLogger.logInfo(8, new Object[] { handle });
					} catch (Exception e) {
						String errorMsg = "Failed to pre-store password: " + e.getMessage();
						DynamicVariablesLogger.logError(9999, errorMsg);
						// Any failure while storing stops the whole run. The parent processing is
						// then skipped for every port alias, including those already handled.
						throw new DynamicVariablesException(errorMsg);
					}
				}
			}
		}

		// do the rest of the regular processing
		super.process(p);
	}

}
