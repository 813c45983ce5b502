// Stand-in for the maker's package manager (WPM) library: how a git repository is signed in to.
package com.talrero.is.wpm.security.git;

import org.eclipse.jgit.api.TransportConfigCallback;
import org.eclipse.jgit.transport.CredentialsProvider;

public interface GitAuthStrategy {
	CredentialsProvider getCredentialsProvider();

	/** How the transport is set up beyond the credentials; none by default. */
	default TransportConfigCallback getTransportConfigCallback() {
		return null;
	}
}
