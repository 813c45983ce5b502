/*
 * Prepares packages on the server at startup. It refreshes tenant packages from their remote
 * repositories, re-cloning any that cannot be updated, and installs connector packages whose
 * zipped provider and extension content is held in the database. downloadPackages installs for the
 * admin tenant and, when a paid tenant exists, for that tenant too. Each install unzips missing
 * provider packages into the packages directory, records each name in unzippedPackages, then
 * rewrites each connector's manifest state from the database. After both installs, every recorded
 * package is loaded after the packages it requires.
 */
package com.talrero.wmio.commons;

import com.talrero.wmio.commons.util.CommonsUtil;
import com.talrero.wmio.commons.util.ConnectorDBUtils;
import com.talrero.wmio.commons.util.JLUtils;
import com.talrero.wmio.commons.util.PackageListenerDBUtils;
import com.wm.app.b2b.server.IPackageUpdater;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceLocator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

public class PackageDownloaderImpl implements PackageDownloader {

	// the connector packages unzipped here, in the order unzipped
	private final List<String> unzippedPackages = new ArrayList<>();

	/**
	 * Updates the tenant packages from the remote repo, re-cloning those that fail,
	 * and clones the paid or shared tenant packages that are missing.
	 * @return names of the tenant packages that are available
	 */
	@Override
	public List<String> cleanupOrUpdateTenantPackage() throws Exception {

		// Holds every tenant package found on disk plus any cloned below. An entry is removed only
		// when both the update and the re-clone fail.
		List<String> tenanatPackagesList = new ArrayList<>();
		IPackageUpdater ipu = ServiceLocator.getPackageUpdater();

		try {
			File packageDir = PackageManager.getPackageDir();
			String paidTenantId = ILiveConnectorPackageInstaller.getPaidTenantId();
			// The paid tenant package name is built for stage00 only. With no paid tenant it stays
			// null, and the shared-package branch runs instead.
			String paidTenantPackage = null != paidTenantId ? CommonsUtil.getTenantPackageName(paidTenantId, "stage00")
					: null;
			// With no packages directory nothing is updated or cloned, and an empty list is
			// returned.
			if (packageDir.exists()) {
				List<String> tenantPackages = Arrays.asList(packageDir.list()).stream()
						.filter(CommonsUtil::isIntegrationCloudTenantPackage).collect(Collectors.toList());

				for (String onePackage : tenantPackages) {
					tenanatPackagesList.add(onePackage);
					File packageFolder = new File(packageDir, onePackage);
					try {
						JLUtils.logInfo("Checking if .git/index.lock file exists in package: " + onePackage);
						// A leftover git index lock is cleared before the update. The catch below
						// handles a failure of either step by deleting the folder and cloning
						// afresh.
						checkAndDeleteGitLockInTenantPackage(onePackage);

						JLUtils.logInfo("Updating the tenant package from remote repo for package: " + onePackage);
						// try to update the package first
						ipu.updatePackageWithoutReloadingDuringISstartup(onePackage);
					} catch (Exception e) {
						JLUtils.logWarning("Error occurred while deleting the .git/index.lock file. So deleting whole package with name: "
								+ onePackage, e);
						try {
							// The folder is deleted before cloning so the clone starts from an
							// empty location. If either step throws, the package is dropped from
							// the result and the loop moves on.
							FileUtils.deleteDirectory(packageFolder);
							ipu.clonePackage(onePackage, false);
						} catch (Exception e1) {
							tenanatPackagesList.remove(onePackage);
							JLUtils.logError(e1.getMessage(), e1);
							JLUtils.logWarning("Error occurred while deleting the Tenant package with name: "
									+ onePackage + ". Skipping this and proceding further.");
						}
					}
				}

				// if the package of the current paid tenant is not on the file system yet,
				// clone it
				if (null != paidTenantPackage) {
					// The check uses the list built above, so a paid tenant package that failed
					// both update and re-clone is cloned once more here.
					if (!tenanatPackagesList.contains(paidTenantPackage)) {
						long startTime = System.currentTimeMillis();
						JLUtils.logInfo("Start: Cloning the tenant package: " + paidTenantPackage);
						// Unlike in the loop above, a failure here is not caught locally. It
						// reaches the outer catch, which logs it and returns the list as built so
						// far.
						ipu.clonePackage(paidTenantPackage, false); // clone package from remote
						tenanatPackagesList.add(paidTenantPackage);
						JLUtils.logInfo("End: Cloning the tenant package: " + paidTenantPackage + ". Time taken: "
								+ (System.currentTimeMillis() - startTime) + " ms");
					}
				} else {
					// check shared tenant package
					List<String> packagesList = PackageListenerDBUtils.getPackagesWithListeners(WmCloudConstants.ADMIN_TENANT_ID);

					// Runs only without a paid tenant. Packages with listeners under the admin
					// tenant are cloned if missing, and a clone failure ends the whole method
					// through the outer catch.
					for (String packageName : packagesList) {
						if (!tenanatPackagesList.contains(packageName)) {
							JLUtils.logInfo("Start: Cloning the shared tenant package: " + packageName);
							ipu.clonePackage(packageName, false); // clone package from remote
							tenanatPackagesList.add(packageName);
							JLUtils.logInfo("End: Cloning the shared tenant package: " + packageName);
						}
					}

				}
			}
		} catch (Exception e) {
			// Errors are logged and swallowed, so callers get a list, possibly partial, and never
			// see an exception from this block.
			JLUtils.logError("cleanupOrUpdateTenantPackage failed", e);
		}

		return tenanatPackagesList;
	}

	@Override
	public void downloadPackages() throws Exception {
		// The admin tenant is installed first, so its connector packages are unzipped and recorded
		// before the paid tenant's.
		installConnectorPackageInIS(WmCloudConstants.ADMIN_TENANT_ID);

		if (ILiveConnectorPackageInstaller.isPaidTenant()) {
			installConnectorPackageInIS(ILiveConnectorPackageInstaller.getPaidTenantId());
		} else {
			JLUtils.logInfo("Shared IS Custom Connector Installer Thread will not run");
		}
		// the enabled connector packages unzipped load, whether a tenant package requires them or not
		Set<String> seen = new HashSet<>();
		for (String name : unzippedPackages) {
			loadWithRequired(name, seen);
		}
	}

	// loads the enabled package on disk that is not loaded yet, after the packages it requires;
	// a required package not on disk is left for the load of the package requiring it to report
	private static void loadWithRequired(String name, Set<String> seen) {
		com.wm.app.b2b.server.Manifest manifest = PackageManager.getManifest(name, true);
		// seen.add comes first, so a name is marked even when it is skipped, and a cycle of
		// required packages cannot recurse forever. Packages that are already loaded, disabled,
		// missing a directory or missing a manifest are not loaded.
		if (seen.add(name) && new File(PackageManager.getPackageDir(), name).isDirectory() && manifest != null && manifest.isEnabled()
				&& PackageManager.getPackage(name) == null) {
			String[] required = manifest.getRequiredPackageNames();
			for (String r : required == null ? new String[0] : required) {
				loadWithRequired(r, seen);
			}
			// Loaded only after the recursive calls return, so any loadable requirements are
			// loaded first.
			PackageManager.loadPackage(name, false);
		}
	}

	/**
	 * Install Connector package
	 */
	public void installConnectorPackageInIS(String tenantId) throws Exception {
		JLUtils.logInfo("Starting Installation of Connector for tenant : " + tenantId);

		List<ILiveConnectorPackageInstaller.CSProvider> listOfCSProvider = ConnectorDBUtils.getProviderListFromDB(tenantId);
		// An empty provider list means the tenant has no connectors, so neither unzipping nor
		// manifest updates run.
		if (!listOfCSProvider.isEmpty()) {
			createConnectorPackagesInIS(listOfCSProvider, tenantId);

			// update manifest
			changeConnectorStateBasedOnDBInIS(tenantId);
		} else {
			JLUtils.logInfo("Connector not available in tenant db schema and tenantId :" + tenantId);
		}
	}

	/**
	 * If a git index lock file exists in the package, copies the package to the
	 * salvage folder and deletes the lock file, or the whole package if that fails.
	 * 
	 * @return true if the lock file or the package was deleted
	 */
	private boolean checkAndDeleteGitLockInTenantPackage(String pkgName) throws Exception {
		File packageDir = PackageManager.getPackageDir();
		File packageLockFile = new File(packageDir, pkgName + "/.git/index.lock");
		boolean isLockDeleted = false;
		if (packageLockFile.exists()) {
			// Step 1 : Copy the package to salvage folder
			File packageFolder = new File(packageDir, pkgName);
			File salvageFolder = new File(Server.getPkgSalvageDir(), pkgName);
			try {
				// The salvage copy is best effort. If it fails, the failure is logged and lock
				// deletion still goes ahead.
				FileUtils.copyDirectory(packageFolder, salvageFolder, false);
			} catch (Exception ex) {
				JLUtils.logError(ex.getMessage(), ex);
				JLUtils.logWarning("Moving to salvage folder failed for package: " + pkgName
						+ ". Proceding to delete .git/index.lock file");
			}

			// Step 2 : delete the file
			isLockDeleted = packageLockFile.delete();
			// File.delete returns false instead of throwing, so a failed delete falls through to
			// removing the whole package folder.
			if (isLockDeleted) {
				JLUtils.logWarning("Git lock in tenant package " + pkgName + " is deleted during tenant package load");
			} else {
				JLUtils.logWarning("Git lock in tenant package " + pkgName
						+ " is could not be deleted during tenant package load. Going ahead with deletion of the whole package");
				try {
					FileUtils.deleteDirectory(packageFolder);
					// true here means the whole package is gone. A failed folder delete is logged,
					// and the method returns false without throwing.
					isLockDeleted = true;
				} catch (Exception e1) {
					JLUtils.logError(e1.getMessage(), e1);
					JLUtils.logWarning("Error occurred while deleting the Tenant package with name: "
							+ pkgName + ". Skipping this and proceding further.");
				}
			}
		}
		return isLockDeleted;
	}

	private void changeConnectorStateBasedOnDBInIS(String tenantId) {
		try {
			// A separate database query supplies the enable flags. Any failure is logged and not
			// rethrown, which leaves the manifests as they were.
			List<ILiveConnectorPackageInstaller.CSProvider> listOfCSProvider = ConnectorDBUtils.getEnableorDisableConnectorListFromDB(tenantId);
			JLUtils.logInfo("connectorList " + listOfCSProvider);
			updateConnectorStateInIS(listOfCSProvider);
		} catch (Exception ex) {
			JLUtils.logError("Exception occurred while updating manifest ");
			JLUtils.logError(9999, ex);
		}
	}

	// update Connectors state based on database
	public static void updateConnectorStateInIS(List<ILiveConnectorPackageInstaller.CSProvider> csProviderList) {
		for (ILiveConnectorPackageInstaller.CSProvider csProvider : csProviderList) {
			try {
				JLUtils.logInfo("Updating manifest for " + csProvider.toString());

				// For provider P and connector c1, the path is <package dir of
				// P>/connectors/c1/manifest.cpd.
				String pathname = Server.getResources().getPackageDir(csProvider.getProviderName()) + File.separator
						+ "connectors" + File.separator + csProvider.getconnectorId() + File.separator
						+ "manifest.cpd";

				JLUtils.logInfo("Connector manifest path is " + pathname);

				// Only the value 1 writes Enabled; 0 or any other value writes Disabled. An
				// exception for one provider is logged, and the loop continues with the next.
				String stateStr = csProvider.getenableConnector().intValue() == 1 ? "Enabled" : "Disabled";
				updateConnectorManifest(pathname, "Connector-State", stateStr);

			} catch (Exception ex) {
				JLUtils.logError("Error occurred while updating manifest for connector Id  "
						+ csProvider.getconnectorId());
				JLUtils.logError(9999, ex);
			}
		}
	}

	// update the connector manifest
	private static void updateConnectorManifest(String path, String key, String value) throws IOException {
		File manifestFile = new File(path);

		// A missing manifest is logged and skipped, so the caller's loop is unaffected.
		if (!manifestFile.exists()) {
			JLUtils.logError("Manifest file for path " + path + " not found.");
			return;
		}

		Manifest manifest = readManifest(manifestFile);

		Attributes mainAttributes = manifest.getMainAttributes();
		// putValue replaces the attribute and returns the old value, or null when the key was
		// absent. Other attributes read from the file are written back with it.
		String previousValue = mainAttributes.putValue(key, value);

		JLUtils.logInfo("Manifest.cpd attribute Key " + key + " previous value:" + previousValue + " new value: "
				+ value);

		// The whole file is regenerated by Manifest.write rather than edited in place.
		save(manifestFile, manifest);
	}

	private static Manifest readManifest(File javaManifestFile) throws IOException {
		try (FileInputStream fis = new FileInputStream(javaManifestFile)) {
			return new Manifest(fis);
		}
	}

	private static void save(File file, Manifest javaManifest) throws IOException {
		try (FileOutputStream fos = new FileOutputStream(file)) {
			javaManifest.write(fos);
		}
	}

	// create connector packages in IS
	public void createConnectorPackagesInIS(List<ILiveConnectorPackageInstaller.CSProvider> listOfCSProvider,
			String tenantId) throws Exception {
		Resources resources = Server.getResources();
		// The package list is read once before the loop, so it does not include packages unzipped
		// during this call.
		String[] pkgnames = resources.getPackageList();
		List<String> packageNamesInIS = Arrays.asList(pkgnames);

		for (ILiveConnectorPackageInstaller.CSProvider csProvider : listOfCSProvider) {
			String providerName = csProvider.getProviderName();
			// Only providers with no package of the same name are installed. Existing packages are
			// left as they are.
			if (!packageNamesInIS.contains(providerName))// if package is not there
			{

				try {
					// The list entry is replaced by a fresh lookup that carries the zipped blobs,
					// so the extension name below comes from that lookup.
					csProvider = ConnectorDBUtils.getProviderBlobFromDB(providerName, tenantId);
					// provider data and extension data both are in bytearray in zip format and
					// get unzipped in the packages folder.
					byte[] providerBlobData = csProvider.getProvider();
					byte[] extensionBlobData = csProvider.getExtension();

					JLUtils.logDebugPlus("Provider " + providerName + " is getting unzipped in IS packages.");
					copyContentToConnectorFileInIS(providerName, providerBlobData);

					// The extension is optional. When present, it is unzipped into its own package
					// folder named by getExtensionName.
					if (extensionBlobData != null) {
						JLUtils.logDebugPlus("Provider " + providerName + "Ext is getting unzipped in IS packages.");
						copyContentToConnectorFileInIS(csProvider.getExtensionName(), extensionBlobData);
					}

				} catch (Exception ex) {
					// A failure for one provider is logged, and the remaining providers are still
					// installed.
					JLUtils.logError("Exception occurred while installing connector " + providerName);
					JLUtils.logError(9999, ex);
				}
			}
		}
	}

	// file handling and unzip happen in this function
	private void copyContentToConnectorFileInIS(String providerName, byte[] blobData) throws Exception {
		JLUtils.logInfo("Downloading provider " + providerName);

		// The target is <packages dir>/<providerName>. The trailing slash added below lets zip
		// entry names be appended directly.
		String targetDir = new File(Server.getResources().getPackagesDir(), providerName).getPath();
		unzipFile(blobData, targetDir + "/");
		// Recorded whether or not unzipFile extracted anything, so an existing directory of that
		// name is still queued for loading.
		unzippedPackages.add(providerName);

	}

	// unzip the stream data of providerName.zip, providerNameExt.zip, etc
	private void unzipFile(byte[] zipFileByteArray, String targetDirPath) throws Exception {
		try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zipFileByteArray))) {
			FileSystem fileSystem = FileSystems.getDefault();
			// An existing target directory counts as already installed, and no entries are read
			// from the archive.
			if (fileSystem.getPath(targetDirPath).toFile().exists()) {
				return;
			}

			// createDirectory throws if the path appeared in the meantime or its parent is
			// missing, and the exception reaches the caller.
			Files.createDirectory(fileSystem.getPath(targetDirPath));
			// The canonical path gets a trailing separator so that a sibling such as /pkgs/AB
			// cannot pass a prefix check meant for /pkgs/A.
			String canonicalTargetDir = new File(targetDirPath).getCanonicalPath() + File.separator;

			ZipEntry zipEntry = zis.getNextEntry();

			while (zipEntry != null) {
				try {
					String zipEntryName = zipEntry.getName();
					// skip entries that would be written outside the target directory
					if (!new File(targetDirPath + zipEntryName).getCanonicalPath().startsWith(canonicalTargetDir)) {
						zis.closeEntry();
						zipEntry = zis.getNextEntry();
						continue;
					}
					if (zipEntry.isDirectory()) {
						new File(targetDirPath + zipEntryName).mkdirs();
					} else {

						String uncompressedFileName = targetDirPath + zipEntryName;
						File uncompressedFile = new File(uncompressedFileName);
						File parent = uncompressedFile.getParentFile();

						// Parent directories are created because an archive may list a file before
						// its directory entry, or without one.
						if (parent != null && !parent.exists()) {
							parent.mkdirs();
						}

						// Files.copy reads only the current entry's bytes from the zip stream and
						// throws FileAlreadyExistsException rather than overwriting.
						Files.copy(zis, fileSystem.getPath(uncompressedFileName));

					}
					zis.closeEntry();
					zipEntry = zis.getNextEntry();
				} catch (FileAlreadyExistsException ex) {
					zis.closeEntry();
					zipEntry = zis.getNextEntry();
				}
			}
			zis.closeEntry();
		}
	}
}
