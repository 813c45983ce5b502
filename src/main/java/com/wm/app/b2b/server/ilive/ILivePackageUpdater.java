/*
 * Keeps each tenant package folder in step with a git repository. Each package is either cloned
 * into its folder under PackageManager.getPackageDir() or fetched and hard-reset there, then
 * handed to PackageManager for loading. The repository URL and the credentials are rebuilt on
 * every call from server properties, with environment settings as fallback.
 */
package com.wm.app.b2b.server.ilive;

import com.talrero.wmio.commons.WmCloudConstants;
import com.talrero.wmio.commons.util.ISApplicationProperties;
import com.talrero.wmio.commons.util.JLUtils;
import com.wm.app.b2b.server.ICommandsUtil;
import com.wm.app.b2b.server.IPackageUpdater;
import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.PackageManager;
import com.wm.util.Config;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.TransportCommand;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

/**
 * The Integration Live package updater: each tenant package is a clone of its git repository
 * (watt.server.ilive.git.host, else GIT_HOST, with GIT_PORT and GIT_ORGANIZATION_NAME) named after
 * the package; an update resets it to the remote master and reloads it. The update frequency is
 * watt.server.ilive.updateSeconds (60; -1 turns updating off). It also gives the git object of a
 * tenant package, one per package, which writers of the package's password store lock.
 */
public class ILivePackageUpdater implements IPackageUpdater, ICommandsUtil {

	/**
	 * Open repositories by package name. Only getGitReference fills this map, and entries are
	 * never closed or removed, so one Git object serves each package for this updater's lifetime.
	 */
	private final Map<String, Git> gits = new HashMap<>();

	/**
	 * Synchronized so that two threads asking for the same package get the same cached Git. The
	 * first call opens the existing clone and throws IOException if the folder is not a
	 * repository.
	 */
	public synchronized Git getGitReference(String packageName) throws IOException {
		Git git = gits.get(packageName);
		if (git == null) {
			gits.put(packageName, git = Git.open(packageDir(packageName)));
		}
		return git;
	}

	public long getUpdateFrequency() {
		// The setting is in seconds and the result in milliseconds: 60 gives 60000 and -1 gives
		// -1000. The multiplication is done in long, so large settings cannot overflow int.
		return Config.getIntProperty(60, "watt.server.ilive.updateSeconds") * 1000L;
	}

	/**
	 * Brings the package to the remote master; reloads it when it changed and reload is asked. A
	 * recreated workspace is a fresh clone in place of the package folder.
	 */
	public boolean updatePackage(String packageName, boolean reload, boolean recreateWorkspace) {
		try {
			boolean changed;
			// The folder is deleted first because git will not clone into a non-empty directory. A
			// fresh clone always counts as changed.
			if (recreateWorkspace) {
				FileUtils.deleteDirectory(packageDir(packageName));
				cloneRepository(packageName);
				changed = true;
			} else {
				changed = pull(packageName);
			}
			if (changed && reload) {
				PackageManager.loadPackage(packageName, true);
			}
			return changed;
		} catch (Exception e) {
			JLUtils.logError("Updating package " + packageName + " from git failed", e);
			return false;
		}
	}

	/**
	 * The change flag is dropped and nothing is loaded; failures reach the caller.
	 */
	public void updatePackageWithoutReloadingDuringISstartup(String packageName) throws Exception {
		pull(packageName);
	}

	public void clonePackage(String packageName, boolean enableOnStartUp) {
		try {
			cloneRepository(packageName);
			if (enableOnStartUp) {
				PackageManager.loadPackage(packageName, false);
			}
		} catch (Exception e) {
			throw new IllegalStateException("Cloning package " + packageName + " from git failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Loads the packages the tenant package requires that are on disk but not loaded, then loads
	 * (or refreshes) the tenant package itself.
	 */
	public void loadPackagesAfterReadingmanifest(String packageName) throws Exception {
		Manifest manifest = PackageManager.getManifest(packageName, true);
		Vector requires = manifest == null ? null : manifest.getRequires();
		if (requires != null) {
			for (Object r : requires) {
				String required = ((Manifest.Requires) r).getPackage();
				// Only requirements that are not loaded yet and whose folder exists are loaded
				// here.
				if (PackageManager.getPackage(required) == null && packageDir(required).isDirectory()) {
					PackageManager.loadPackage(required, false);
				}
			}
		}
		PackageManager.loadPackage(packageName, PackageManager.getPackage(packageName) != null);
	}

	private boolean pull(String packageName) throws Exception {
		try (Git git = Git.open(packageDir(packageName))) {
			// HEAD is compared before and after the reset to tell whether the working tree moved
			// to another commit.
			ObjectId before = git.getRepository().resolve("HEAD");
			credentials(git.fetch().setRemote("origin")).call();
			// The hard reset discards local changes in the package folder and moves it to the ref
			// named by GIT_MASTER_BRANCH_NAME.
			git.reset().setMode(ResetCommand.ResetType.HARD).setRef(WmCloudConstants.GIT_MASTER_BRANCH_NAME).call();
			return !git.getRepository().resolve("HEAD").equals(before);
		}
	}

	private void cloneRepository(String packageName) throws Exception {
		credentials(Git.cloneRepository().setURI(repositoryUrl(packageName)).setDirectory(packageDir(packageName))
				.setBranch("master")).call().close();
	}

	private static File packageDir(String packageName) {
		return new File(PackageManager.getPackageDir(), packageName);
	}

	private static String setting(String watt, String env) {
		String value = Config.getProperty(watt);
		return value == null || value.isEmpty() ? env : value;
	}

	private static String repositoryUrl(String packageName) {
		String host = setting(WmCloudConstants.WATT_GIT_HOST_NAME, ISApplicationProperties.ENV_GIT_HOST_NAME);
		if (host == null || host.isEmpty()) {
			throw new IllegalStateException("No git host for the tenant packages (" + WmCloudConstants.WATT_GIT_HOST_NAME + ")");
		}
		String base = host.contains("://") ? host : "https://" + host
				+ (ISApplicationProperties.ENV_GIT_PORT == null ? "" : ":" + ISApplicationProperties.ENV_GIT_PORT);
		String org = ISApplicationProperties.ENV_GIT_ORG_NAME;
		// Trailing slashes are stripped before the organisation and the package are added: base B,
		// organisation O and package Pkg give B/O/Pkg.git.
		return base.replaceAll("/+$", "") + (org == null ? "" : "/" + org) + "/" + packageName + ".git";
	}

	private static <C extends TransportCommand<C, ?>> C credentials(C command) {
		String user = setting(WmCloudConstants.WATT_GIT_USER_NAME, ISApplicationProperties.ENV_GIT_USER_NAME);
		// Without a user the command runs with no credentials provider; a missing password becomes
		// empty.
		if (user != null && !user.isEmpty()) {
			String password = setting(WmCloudConstants.WATT_GIT_PASSWORD, ISApplicationProperties.ENV_GIT_PASSWORD);
			command.setCredentialsProvider(new UsernamePasswordCredentialsProvider(user, password == null ? "" : password));
		}
		return command;
	}
}
