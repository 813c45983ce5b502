// Stand-in for the maker's package manager (WPM) library: git sign-in through the control plane with the account's git user and token.
package com.talrero.is.wpm.security.git;

import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

public class GitAuthStrategyCTP implements GitAuthStrategy {
	private final String username;
	private final String gitAccount;
	private final String token;

	public GitAuthStrategyCTP(String username, String gitAccount, String token) {
		this.username = username;
		this.gitAccount = gitAccount;
		this.token = token;
	}

	public String getUsername() {
		return username;
	}

	public CredentialsProvider getCredentialsProvider() {
		return new UsernamePasswordCredentialsProvider(gitAccount == null ? "" : gitAccount, token == null ? "" : token);
	}
}
