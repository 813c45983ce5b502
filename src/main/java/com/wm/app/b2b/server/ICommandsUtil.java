package com.wm.app.b2b.server;

import java.io.IOException;

import org.eclipse.jgit.api.Git;

/**
 * Implementations supply the JGit handle for a repository path; callers own the returned Git
 * object.
 */
public interface ICommandsUtil {
	
	/**
	 * Returns the Git object for the given repository path.
	 */
	Git getGitReference(String repoPath) throws IOException;
}
