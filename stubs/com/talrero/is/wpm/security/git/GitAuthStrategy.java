// Stand-in for the maker's package manager (WPM) library: how a git repository is signed in to.
package com.talrero.is.wpm.security.git;

import org.eclipse.jgit.transport.CredentialsProvider;

public interface GitAuthStrategy {
	CredentialsProvider getCredentialsProvider();
}
