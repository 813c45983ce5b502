// Stand-in for the maker's package manager (WPM) library: a git repository reached through its remote.
package com.talrero.is.wpm.repo.git;

public class GitRemoteRepository extends GitRepository {
	public GitRemoteRepository(String name) {
		super(name);
	}
}
