// Stand-in for the maker's package manager (WPM) library: a git repository of packages.
package com.talrero.is.wpm.repo.git;

import com.talrero.is.wpm.repo.IRepository;
import com.talrero.is.wpm.security.git.GitAuthStrategy;
import java.io.File;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.TransportCommand;

public abstract class GitRepository implements IRepository {
	private final String name;
	private String location;
	private GitAuthStrategy authStrategy;
	private File workingDir;
	private int timeout;
	private boolean ignoreStructure;
	private Git git;

	protected GitRepository(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setAuthStrategy(GitAuthStrategy authStrategy) {
		this.authStrategy = authStrategy;
	}

	public File getWorkingDir() {
		return workingDir;
	}

	public void setWorkingDir(File workingDir) {
		this.workingDir = workingDir;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public boolean isIgnoreStructure() {
		return ignoreStructure;
	}

	public void setIgnoreStructure(boolean ignoreStructure) {
		this.ignoreStructure = ignoreStructure;
	}

	public Git getGit() {
		return git;
	}

	public void setGit(Git git) {
		this.git = git;
	}

	/** Applies the sign-in and timeout to a command that reaches the remote. */
	public <C extends TransportCommand<C, ?>> C configure(C command) {
		if (authStrategy != null) {
			command.setCredentialsProvider(authStrategy.getCredentialsProvider());
			command.setTransportConfigCallback(authStrategy.getTransportConfigCallback());
		}
		if (timeout > 0) {
			command.setTimeout(timeout);
		}
		return command;
	}

	public void close() {
		if (git != null) {
			git.getRepository().close();
		}
	}
}
