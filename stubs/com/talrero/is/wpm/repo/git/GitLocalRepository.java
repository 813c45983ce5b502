// Stand-in for the maker's package manager (WPM) library: a git repository on this machine only.
package com.talrero.is.wpm.repo.git;

public class GitLocalRepository extends GitRepository {
	public GitLocalRepository(String name) {
		super(name);
	}
}
