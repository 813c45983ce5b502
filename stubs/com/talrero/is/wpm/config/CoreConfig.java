// Stand-in for the maker's package manager (WPM) library: settings of the package manager core.
package com.talrero.is.wpm.config;

import java.util.HashMap;
import java.util.Map;

public class CoreConfig {
	private final Map<String, Object> serverConfig = new HashMap<>();

	public void setServerPath(String path) {
		serverConfig.put("path", path);
	}

	public Object getServerConfigByKey(String key) {
		return serverConfig.get(key);
	}
}
