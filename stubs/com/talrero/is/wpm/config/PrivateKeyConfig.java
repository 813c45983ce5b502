// Stand-in for the maker's package manager (WPM) library: an SSH private key for a repository.
package com.talrero.is.wpm.config;

public class PrivateKeyConfig {
	private final String privateKeyPath;
	private final String passphrase;

	public PrivateKeyConfig(String privateKeyPath, String passphrase) {
		this.privateKeyPath = privateKeyPath;
		this.passphrase = passphrase;
	}

	public String getPrivateKeyPath() {
		return privateKeyPath;
	}

	public String getPassphrase() {
		return passphrase;
	}
}
