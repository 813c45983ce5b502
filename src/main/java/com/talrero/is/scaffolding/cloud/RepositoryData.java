/*
 * An immutable holder for a git repository's location, type and sign-in credentials. All values
 * are set once in the constructor and only read afterwards; none is checked, so any of them may be
 * null.
 */
package com.talrero.is.scaffolding.cloud;

/**
 * Where a project's git repository is and how to sign in to it, as the control plane's project
 * list or a package dependency gives it.
 */
public class RepositoryData {
	private final String url;
	private final String type;
	private final String username;
	private final String password;

	public RepositoryData(String url, String type, String username, String password) {
		this.url = url;
		this.type = type;
		this.username = username;
		this.password = password;
	}

	public String getUrl() {
		return url;
	}

	public String getType() {
		return type;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
