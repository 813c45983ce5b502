// Stand-in for the maker's package manager (WPM) library: an access token for a repository.
package com.talrero.is.wpm.config;

public class TokenConfig {
	private final String token;

	public TokenConfig(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}
