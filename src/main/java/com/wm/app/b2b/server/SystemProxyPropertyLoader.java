package com.wm.app.b2b.server;

import com.wm.net.ISProxySelector;
import com.wm.util.Config;
import com.wm.util.ISProxyManager;
import com.wm.util.JournalLogger;
import com.wm.util.ValidationsUtil;
import com.wm.util.Values;
import com.wm.util.ValuesRegistry;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Optional;

/**
 * Sets the "HAUTH" and "http.nonProxyHosts" system properties from the proxy server
 * configuration stored in proxy.cnf.
 */
public class SystemProxyPropertyLoader {

	private static final String PROXY_ALIAS_PROP = "watt.net.proxy.proxyAlias";
	private static final String PROXY_SKIP_LIST_PROP = "watt.net.proxySkipList";
	private static final String NON_PROXY_HOSTS_PROP = "http.nonProxyHosts";
	/**
	 * Read once when the class loads; later changes to the property are not seen.
	 */
	private static final String PROXY_ALIAS_NAME = Config.getProperty(PROXY_ALIAS_PROP);
	private static final boolean disableSystemProxy = Config.getBooleanProperty(false, "watt.server.disableSystemProperty.HPROXY");
	private static final String HAUTH = "HAUTH";
	
	private SystemProxyPropertyLoader() {}
	/**
	 * Reads the proxy aliases from proxy.cnf and sets the proxy system properties.
	 * <p> The alias named by "watt.net.proxy.proxyAlias" is used. If that property is not set, the alias marked as default is used.
	 * <p> If the selected alias is enabled and has a user name and password, "HAUTH" is set to USERNAME:PASSWORD, unless "watt.server.disableSystemProperty.HPROXY" is true.
	 * <p> If "watt.net.proxySkipList" is set, its comma separated hosts are written to "http.nonProxyHosts" separated by '|'.
	 */
	public static void setProxySystemProps() {
		try {
			File proxyConfigFile = new File(Server.getConfDir(), "proxy.cnf");
			if (proxyConfigFile.exists()) {
				ValuesRegistry servers = new ValuesRegistry(proxyConfigFile);
				ProxyInfo defaultProxy = null;
				boolean done = false;
				// The first alias whose name equals the configured property wins and stops the
				// loop; otherwise the last alias flagged default is remembered.
				for (String proxyAlias : servers.getValueKeys()) {
					ProxyInfo proxyInfo = new ProxyInfo((Values) servers.get(proxyAlias));
					// If the Alias is same as the property, always use all the configuration for the Alias
					if (proxyInfo.isConfiguredAlias) {
						setSystemProxyProperties(proxyInfo);
						done = true;
						break;
					}
					// Checking for the default alias in a loop
					if (proxyInfo.isDefaultAlias()) {
						defaultProxy = proxyInfo;
					}
				}

				// No alias has been set as a property, look for default alias
				if (ValidationsUtil.isNullOREmpty(PROXY_ALIAS_NAME) && !done && defaultProxy != null) {
					setSystemProxyProperties(defaultProxy);
				}
			}
		}catch (Exception ex){
			JournalLogger.logError(5, 11, "Exception while setting H(Proxy/Auth) system properties: "+ex);
			Server.logError(ex);
		}
	}

	private static void setSystemProxyProperties(ProxyInfo proxyInfo) {

		if (proxyInfo.isEnabled) {

			// Both user name and password must be non-empty; e.g. user "u" and password "p" give
			// HAUTH "u:p".
			if (!ValidationsUtil.isNullOREmpty(proxyInfo.getUsername()) && !ValidationsUtil.isNullOREmpty(proxyInfo.getPassword())) {
				if(!disableSystemProxy) {
					System.setProperty(HAUTH, proxyInfo.getUsername().concat(":").concat(proxyInfo.getPassword()));
				}
			}

			// Read from system properties, not Config, and only applied when the chosen alias is
			// enabled.
			String proxyBypassList = System.getProperty(PROXY_SKIP_LIST_PROP);
			if (!ValidationsUtil.isNullOREmpty(proxyBypassList)) {
				// For "a.com, b.com" the result is "a.com|b.com".
				String nonProxyHosts = arraysToPSV(proxyBypassList.split(","));
				System.setProperty(NON_PROXY_HOSTS_PROP, nonProxyHosts);
			}
		}
	}

	/**
	 * Joins the trimmed hosts with '|'.
	 */
	private static String arraysToPSV(String[] proxyBypassList) {
		// An empty array yields "", though the caller never passes one because it skips empty
		// lists.
		StringBuffer nonProxyHosts = new StringBuffer();
		boolean first = true;
		for (String proxyHost : proxyBypassList) {
			if (!first) {
				nonProxyHosts.append("|");
			}
			nonProxyHosts.append(proxyHost.trim());
			first = false;
		}
		return nonProxyHosts.toString();
	}
	static class ProxyInfo{
		String proxyAlias;
		String protocol;
		String hostname;
		int port;
		String username;
		String handle;
		String password;
		boolean isDefaultAlias;
		boolean isEnabled;
		boolean isConfiguredAlias;

		ProxyInfo(Values proxyDetail){
			this.proxyAlias = proxyDetail.getNonEmptyString("proxyAlias");
			this.protocol = proxyDetail.getNonEmptyString("protocol");
			this.hostname = proxyDetail.getNonEmptyString("host");
			this.port = ISProxySelector.getValidPort((Integer)proxyDetail.get("port"), protocol);
			// result is discarded; this only validates the host and port
			InetSocketAddress.createUnresolved(hostname, port);
			Optional<String> isDefault = Optional.ofNullable(proxyDetail.getNonEmptyString("isDefault"));
			// Only the exact value "Y" marks the default; "y" or "yes" do not.
			this.isDefaultAlias = isDefault.isPresent() && isDefault.get().equals("Y");
			Optional<String> enabled = Optional.ofNullable(proxyDetail.getNonEmptyString("status"));
			// Only the exact value "Enabled" counts; anything else, including a missing status,
			// leaves the alias disabled.
			this.isEnabled = enabled.isPresent() && enabled.get().equals("Enabled");
			this.username= proxyDetail.getNonEmptyString("username");
			this.handle = proxyDetail.getNonEmptyString("handle");
			this.password = ISProxyManager.getProxyPassword(handle);
			// Requires a non-empty alias name that exactly equals the configured property.
			this.isConfiguredAlias = !ValidationsUtil.isNullOREmpty(proxyAlias) && proxyAlias.equals(PROXY_ALIAS_NAME);
		}

		public String getProtocol() {
			return protocol;
		}

		public String getHostname() {
			return hostname;
		}

		public int getPort() {
			return port;
		}

		public String getUsername() {
			return username;
		}

		public String getHandle() {
			return handle;
		}

		public String getPassword() {
			return password;
		}

		public boolean isDefaultAlias() {
			return isDefaultAlias;
		}

		public boolean isEnabled() {
			return isEnabled;
		}

	}

}
