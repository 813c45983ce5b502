// Stand-in for the maker's package manager (WPM) library: git sign-in with an OAuth token.
package com.talrero.is.wpm.security.git;

import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

public class GitAuthStrategyOAuth implements GitAuthStrategy {
	private final String token;

	public GitAuthStrategyOAuth(String token) {
		this.token = token;
	}

	public CredentialsProvider getCredentialsProvider() {
		return new UsernamePasswordCredentialsProvider("oauth2", token == null ? "" : token);
	}
}
