// Stand-in for the maker's package manager (WPM) library: installs, updates and versions server packages from git repositories (JGit) and registries.
package com.talrero.is.wpm;

import com.talrero.is.wpm.api.API;
import com.talrero.is.wpm.api.IMessage;
import com.talrero.is.wpm.api.IPackage;
import com.talrero.is.wpm.api.IResponse;
import com.talrero.is.wpm.api.MessageType;
import com.talrero.is.wpm.api.OperationType;
import com.talrero.is.wpm.api.Status;
import com.talrero.is.wpm.api.WpmException;
import com.talrero.is.wpm.config.CoreConfig;
import com.talrero.is.wpm.impl.Messages;
import com.talrero.is.wpm.registry.RemoteRegistry;
import com.talrero.is.wpm.repo.IRepository;
import com.talrero.is.wpm.repo.OperationState;
import com.talrero.is.wpm.repo.RepoResponse;
import com.talrero.is.wpm.repo.git.GitRepository;
import com.talrero.is.wpm.utils.LogUtils;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.merge.MergeStrategy;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.TagOpt;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.transport.RemoteRefUpdate;

public class CoreManager implements API {
	private static final CoreManager INSTANCE = new CoreManager();
	private static final int CONNECTION_FAILURE = 504;
	private static final String CONFIG_DIR = "config.dir";
	private final CoreConfig coreConfig = new CoreConfig();

	public static CoreManager getInstance() {
		return INSTANCE;
	}

	public CoreConfig getCoreConfig() {
		return coreConfig;
	}

	public File getPackagesDir() {
		return new File((String) coreConfig.getServerConfigByKey("path"), "packages");
	}

	/** Clones each package's repository (location/name) into the server's packages folder. */
	public IResponse install(GitRepository repo, Set<IPackage> packages) throws WpmException {
		return fetch(repo, packages, OperationType.INSTALL);
	}

	/** Brings each package up to its repository: pulls a package that is a clone, clones one that is not. */
	public IResponse update(GitRepository repo, Set<IPackage> packages) throws WpmException {
		return fetch(repo, packages, OperationType.UPDATE);
	}

	/** Replaces each package with its archive from the registry. */
	public IResponse update(RemoteRegistry registry, Set<IPackage> packages) throws WpmException {
		List<IMessage> messages = new ArrayList<>();
		File downloads = new File(System.getProperty("java.io.tmpdir"), "wpm-downloads");
		for (IPackage pkg : packages) {
			File zip = registry.download(pkg.getName(), pkg.getVersion(), downloads);
			unzipPackage(zip, new File(getPackagesDir(), pkg.getName()));
			zip.delete();
			Messages m = new Messages(MessageType.OUT, LogUtils.getString(101, pkg.getName(), registry.getName()));
			m.setUpdatedPackageName(pkg.getName());
			messages.add(m);
		}
		return new RepoResponse(registry, new OperationState(OperationType.UPDATE, messages, Status.SUCCESS));
	}

	private IResponse fetch(GitRepository repo, Set<IPackage> packages, OperationType type) {
		List<IMessage> messages = new ArrayList<>();
		Status status = Status.SUCCESS;
		for (IPackage pkg : packages) {
			Messages m = fetchPackage(repo, pkg, type);
			if (m.getType() == MessageType.ERR) {
				status = Status.FAILURE;
			}
			messages.add(m);
		}
		return new RepoResponse(repo, new OperationState(type, messages, status));
	}

	private Messages fetchPackage(GitRepository repo, IPackage pkg, OperationType type) {
		String url = repo.getLocation().replaceAll("/+$", "") + "/" + pkg.getName();
		// The project "config.dir" is the server's config folder.
		File target = CONFIG_DIR.equals(pkg.getName()) ? new File((String) coreConfig.getServerConfigByKey("path"), "config")
				: new File(getPackagesDir(), pkg.getName());
		try {
			if (target.isDirectory() && !new File(target, ".git").exists() && type == OperationType.UPDATE) {
				// A folder that is not yet a clone becomes one in place: its files of the repository
				// are replaced, others stay.
				try (Git git = Git.init().setDirectory(target).call()) {
					git.remoteAdd().setName("origin").setUri(new URIish(url)).call();
					repo.configure(git.fetch().setRemote("origin").setRefSpecs(new RefSpec("+refs/heads/*:refs/remotes/origin/*"))
							.setTagOpt(TagOpt.FETCH_TAGS)).call();
					String branch = git.getRepository().getRefDatabase().getRefsByPrefix("refs/remotes/origin/").stream()
							.map(r -> r.getName().substring("refs/remotes/origin/".length()))
							.sorted((a, b) -> a.equals("main") || a.equals("master") ? -1 : b.equals("main") || b.equals("master") ? 1 : 0)
							.findFirst().orElse(null);
					String ref = branch == null ? null : versionRef(git, pkg, "origin/" + branch);
					if (ref == null) {
						return error(0, LogUtils.getString(104, pkg.getVersion(), pkg.getName()));
					}
					git.reset().setMode(ResetCommand.ResetType.HARD).setRef(ref).call();
					StoredConfig config = git.getRepository().getConfig();
					config.setString("branch", git.getRepository().getBranch(), "remote", "origin");
					config.setString("branch", git.getRepository().getBranch(), "merge", "refs/heads/" + branch);
					config.save();
				}
			} else if (new File(target, ".git").isDirectory() && type == OperationType.UPDATE) {
				try (Git git = Git.open(target)) {
					repo.configure(git.fetch().setTagOpt(TagOpt.FETCH_TAGS)).call();
					String ref = versionRef(git, pkg, "origin/" + git.getRepository().getBranch());
					if (ref == null) {
						return error(0, LogUtils.getString(104, pkg.getVersion(), pkg.getName()));
					}
					git.reset().setMode(ResetCommand.ResetType.HARD).setRef(ref).call();
				}
			} else {
				if (target.exists()) {
					if (type == OperationType.INSTALL) {
						return error(0, LogUtils.getString(102, pkg.getName()));
					}
					deleteTree(target.toPath());
				}
				try (Git git = repo.configure(Git.cloneRepository().setURI(url).setDirectory(target)).call()) {
					String ref = versionRef(git, pkg, null);
					if (ref == null) {
						git.getRepository().close();
						deleteTree(target.toPath());
						return error(0, LogUtils.getString(104, pkg.getVersion(), pkg.getName()));
					}
					if (!ref.isEmpty()) {
						git.checkout().setName(ref).call();
					}
				}
				if (!repo.isIgnoreStructure() && !new File(target, "manifest.v3").isFile()) {
					deleteTree(target.toPath());
					return error(0, LogUtils.getString(103, url));
				}
			}
			Messages m = new Messages(MessageType.OUT, LogUtils.getString(type == OperationType.INSTALL ? 100 : 101, pkg.getName(), url));
			m.setUpdatedPackageName(pkg.getName());
			return m;
		} catch (TransportException e) {
			return error(CONNECTION_FAILURE, e.getMessage());
		} catch (GitAPIException | IOException | URISyntaxException e) {
			return error(0, e.getMessage());
		}
	}

	/** The tag of the package version ("" or fallback when no version is asked for), null when there is none. */
	private static String versionRef(Git git, IPackage pkg, String fallback) throws GitAPIException {
		String version = pkg.getVersion();
		if (version == null || version.isEmpty()) {
			return fallback == null ? "" : fallback;
		}
		for (Ref tag : git.tagList().call()) {
			String name = tag.getName().substring("refs/tags/".length());
			if (name.equals(version) || name.equals("v" + version)) {
				return tag.getName();
			}
		}
		return null;
	}

	private static Messages error(int code, String text) {
		Messages m = new Messages(MessageType.ERR, text);
		m.setErrorCode(code);
		return m;
	}

	/** Releases what a response holds: the git handle of its repository. */
	public void clean(IResponse response) {
		if (response instanceof RepoResponse && ((RepoResponse) response).getRepository() instanceof GitRepository) {
			((GitRepository) ((RepoResponse) response).getRepository()).close();
		}
	}

	/** Commits the files (all changes when saveAllFiles) of the working folder and pushes them. */
	public IResponse commitAndPush(GitRepository repo, String message, String username, String version, Set<String> files,
			boolean saveAllFiles, boolean force) throws WpmException {
		try (Git git = open(repo, "commit")) {
			if (saveAllFiles) {
				git.add().addFilepattern(".").call();
				git.add().setUpdate(true).addFilepattern(".").call();
			} else if (files != null) {
				for (String f : files) {
					if (new File(repo.getWorkingDir(), f).exists()) {
						git.add().addFilepattern(f).call();
					} else {
						git.rm().addFilepattern(f).call();
					}
				}
			}
			if (git.status().call().getUncommittedChanges().isEmpty()) {
				return response(repo, OperationType.SAVE, Status.SUCCESS, new Messages(MessageType.OUT, LogUtils.getString(107)));
			}
			RevCommit commit = git.commit().setMessage(message).setAuthor(username, username).setCommitter(username, username).call();
			if (version != null && !version.isEmpty()) {
				git.tag().setName(version).setForceUpdate(true).call();
			}
			String branch = git.getRepository().getBranch();
			return push(repo, git, force, OperationType.SAVE, LogUtils.getString(106, commit.getName(), branch));
		} catch (GitAPIException | IOException e) {
			return failure(repo, OperationType.SAVE, e);
		}
	}

	private IResponse push(GitRepository repo, Git git, boolean force, OperationType type, String done) throws GitAPIException, IOException {
		for (PushResult result : repo.configure(git.push().setPushTags().add(git.getRepository().getFullBranch().toString()).setForce(force)).call()) {
			for (RemoteRefUpdate update : result.getRemoteUpdates()) {
				if (update.getStatus() != RemoteRefUpdate.Status.OK && update.getStatus() != RemoteRefUpdate.Status.UP_TO_DATE) {
					return response(repo, type, Status.FAILURE, error(0, update.getRemoteName() + ": " + update.getStatus()));
				}
			}
		}
		return response(repo, type, Status.SUCCESS, new Messages(MessageType.OUT, done));
	}

	public IResponse pull(GitRepository repo, MergeStrategy mergeStrategy, boolean rebase) throws WpmException {
		try (Git git = open(repo, "pull")) {
			PullResult result = repo.configure(git.pull().setStrategy(mergeStrategy).setRebase(rebase)).call();
			if (!result.isSuccessful()) {
				return response(repo, OperationType.PULL, Status.FAILURE, error(0, String.valueOf(result.getMergeResult() != null
						? result.getMergeResult().getMergeStatus() : result.getRebaseResult().getStatus())));
			}
			return response(repo, OperationType.PULL, Status.SUCCESS,
					new Messages(MessageType.OUT, LogUtils.getString(108, git.getRepository().resolve("HEAD").getName())));
		} catch (GitAPIException | IOException e) {
			return failure(repo, OperationType.PULL, e);
		}
	}

	/** Starts branch versionNumber from baseBranch, carrying the local changes when includeLocalChanges is "true", and pushes it. */
	public IResponse createNewVersion(GitRepository repo, String includeLocalChanges, String packageProjectName, String versionNumber,
			String username, String baseBranch) throws WpmException {
		try (Git git = open(repo, "version")) {
			boolean carry = Boolean.parseBoolean(includeLocalChanges);
			if (!carry) {
				git.reset().setMode(ResetCommand.ResetType.HARD).call();
			}
			String start = baseBranch == null || baseBranch.isEmpty() ? git.getRepository().getBranch() : baseBranch;
			git.checkout().setCreateBranch(true).setName(versionNumber).setStartPoint(start).call();
			if (carry && !git.status().call().getUncommittedChanges().isEmpty()) {
				git.add().addFilepattern(".").call();
				git.commit().setAll(true).setMessage(packageProjectName + " " + versionNumber).setAuthor(username, username).call();
			}
			return push(repo, git, false, OperationType.VERSION, LogUtils.getString(110, versionNumber, versionNumber));
		} catch (GitAPIException | IOException e) {
			return failure(repo, OperationType.VERSION, e);
		}
	}

	/** One message per commit of the current branch, newest first: id, author, time and subject. */
	public IResponse listCommits(GitRepository repo) throws WpmException {
		try (Git git = open(repo, "list-commits")) {
			Messages m = new Messages(MessageType.OUT);
			for (RevCommit c : git.log().call()) {
				m.addText(c.getName() + " " + c.getAuthorIdent().getName() + " "
						+ Instant.ofEpochSecond(c.getCommitTime()) + " " + c.getShortMessage());
			}
			return response(repo, OperationType.LIST, Status.SUCCESS, m);
		} catch (GitAPIException e) {
			return failure(repo, OperationType.LIST, e);
		}
	}

	/** Resets the working folder to a commit, or to its branch on the remote when resetToRemote. */
	public IResponse reset(GitRepository repo, ResetCommand.ResetType resetType, String commitHash, boolean resetToRemote)
			throws WpmException {
		try (Git git = open(repo, "reset")) {
			String ref = commitHash;
			if (resetToRemote) {
				repo.configure(git.fetch()).call();
				ref = "origin/" + git.getRepository().getBranch();
			}
			git.reset().setMode(resetType == null ? ResetCommand.ResetType.HARD : resetType).setRef(ref == null ? "HEAD" : ref).call();
			return response(repo, OperationType.RESET, Status.SUCCESS,
					new Messages(MessageType.OUT, LogUtils.getString(109, git.getRepository().resolve("HEAD").getName())));
		} catch (GitAPIException | IOException e) {
			return failure(repo, OperationType.RESET, e);
		}
	}

	public GitRepository openGitRepoAndFailIfNotGit(GitRepository repo, String operation) throws WpmException {
		open(repo, operation);
		return repo;
	}

	private static Git open(GitRepository repo, String operation) throws WpmException {
		File dir = repo.getWorkingDir();
		if (dir == null || !new File(dir, ".git").exists()) {
			throw new WpmException(105, dir);
		}
		try {
			repo.setGit(Git.open(dir));
			return repo.getGit();
		} catch (IOException e) {
			throw new WpmException(e);
		}
	}

	private static IResponse response(IRepository repo, OperationType type, Status status, Messages message) {
		return new RepoResponse(repo, new OperationState(type, List.of(message), status));
	}

	private static IResponse failure(IRepository repo, OperationType type, Exception e) {
		return response(repo, type, Status.FAILURE, error(e instanceof TransportException ? CONNECTION_FAILURE : 0, e.getMessage()));
	}

	/** Replaces the package folder with the content of the archive. */
	public static void unzipPackage(File zip, File packageDir) throws WpmException {
		try {
			if (packageDir.exists()) {
				deleteTree(packageDir.toPath());
			}
			Path root = packageDir.toPath().normalize();
			try (InputStream in = Files.newInputStream(zip.toPath()); ZipInputStream zin = new ZipInputStream(in)) {
				for (ZipEntry e; (e = zin.getNextEntry()) != null;) {
					Path p = root.resolve(e.getName()).normalize();
					if (!p.startsWith(root)) {
						throw new IOException("Entry outside the package: " + e.getName());
					}
					if (e.isDirectory()) {
						Files.createDirectories(p);
					} else {
						Files.createDirectories(p.getParent());
						Files.copy(zin, p, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		} catch (IOException e) {
			throw new WpmException(e);
		}
	}

	private static void deleteTree(Path path) throws IOException {
		if (Files.exists(path)) {
			try (Stream<Path> walk = Files.walk(path)) {
				for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
					Files.delete(p);
				}
			}
		}
	}
}
