// Stand-in for the maker's package manager (WPM) library: git sign-in with user name and password.
package com.talrero.is.wpm.security.git;

import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

public class GitAuthStrategyBasic implements GitAuthStrategy {
	private final String username;
	private final String password;

	public GitAuthStrategyBasic(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public CredentialsProvider getCredentialsProvider() {
		return new UsernamePasswordCredentialsProvider(username == null ? "" : username, password == null ? "" : password);
	}
}
