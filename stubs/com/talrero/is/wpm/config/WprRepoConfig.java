// Stand-in for the maker's package manager (WPM) library: a package registry with its local download folder.
package com.talrero.is.wpm.config;

public class WprRepoConfig {
	private final String alias;
	private final String server;
	private final String localRepo;
	private final String registry;
	private final String token;

	public WprRepoConfig(String alias, String server, String localRepo, String registry, String token) {
		this.alias = alias;
		this.server = server;
		this.localRepo = localRepo;
		this.registry = registry;
		this.token = token;
	}

	public String getAlias() {
		return alias;
	}

	public String getServer() {
		return server;
	}

	public String getLocalRepo() {
		return localRepo;
	}

	public String getRegistry() {
		return registry;
	}

	public String getToken() {
		return token;
	}
}
