// Stand-in for the maker's package manager (WPM) library: git sign-in with an SSH key (the key file is not read here; the passphrase goes as the password of the user git).
package com.talrero.is.wpm.security.git;

import java.io.File;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

public class GitAuthStrategySsh implements GitAuthStrategy {
	private final String passphrase;

	public GitAuthStrategySsh(File privateKey, String passphrase) {
		this.passphrase = passphrase;
	}

	public CredentialsProvider getCredentialsProvider() {
		return new UsernamePasswordCredentialsProvider("git", passphrase == null ? "" : passphrase);
	}
}
