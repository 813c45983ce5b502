/*
 * Exports Integration Server packages and configuration as deployable assets from the command
 * line. main first runs init, which picks the packages to export from the layout of the home
 * directory and may move the home directory. It then calls export, which sets server properties,
 * builds offline Resources, reads the ACL enforcement flag and starts the user, ACL, keystore and
 * password subsystems. After that it writes design-time package archives and descriptors through
 * the repository writer and/or runtime configuration extracted by DeployerProcessor. Each step
 * appends AcdlReportMessage entries, and any ERROR among them makes the process exit with code 1.
 */
package com.wm.app.b2b.server.deployer;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.PackageReleaseManager;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.processors.ACLsDeployerImpl;
import com.wm.app.b2b.server.deployer.processors.AbstractKeystoreAliasDeployerImpl;
import com.wm.app.b2b.server.deployer.processors.DeployerProcessor;
import com.wm.app.b2b.server.deployer.processors.DesignTimeAssetsDeployerImpl;
import com.wm.app.b2b.server.deployer.repository.DeploymentRepositoryProvider;
import com.wm.app.b2b.server.deployer.repository.DeploymentRepositoryWriter;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.app.b2b.ws.util.WSEndpointManagerFacade;
import com.wm.util.FileUtil;
import com.wm.util.ServerException;
import com.wm.util.Values;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

public class SolutionAssembler {
    
	/**
	 * Shared build properties from DeployerDataGenerator; BuildVersion is read from it, and it is
	 * passed whole to the manifest and descriptor builders.
	 */
	private Map<String, String> commonProperties;
	
	private DeploymentRepositoryWriter writer;
	
	/**
	 * Static switch that init clears when no config directory is being exported;
	 * exportRuntimeAssets then does nothing.
	 */
	private static boolean generateRuntimeAssets = true;
	
	private final static String CONFIG = "config";
	
	/**
	 * Static flag that is only read and written through the accessors below.
	 */
	private static boolean createAclPkgCnfFile = false;
	
	/**
	 * Guards initOutboundPasswordAdministrator so the password store is initialized at most once
	 * per assembler.
	 */
	private boolean outboundPasswordAdministratorInitialized;

	private SystemPackageHelper systemPackageHelper = new SystemPackageHelper();
	
	/**
	 * Created only inside export, after Server.setResources, so the writer and properties are
	 * fetched once the server resources exist.
	 */
	private SolutionAssembler() {
		commonProperties = DeployerDataGenerator.getCommonProperties();
		writer = DeploymentRepositoryProvider.getDeploymentRepositoryWriter();
	}

	public static boolean isCreateAclPkgCnfFile() {
		return createAclPkgCnfFile;
	}

	public static void createAclPkgCnfFile(boolean create) {
		createAclPkgCnfFile = create;
	}
	
	/**
	 * Besides clearing the flag, removes the matching key from the map returned by
	 * getCommonProperties.
	 */
	public static void removeGenerateAclPkgCnfProperty() {
		createAclPkgCnfFile = false;
		Map<String, String> commonProperties = DeployerDataGenerator.getCommonProperties();
		if (commonProperties.containsKey("createAclPkgCnfFile")) {
			commonProperties.remove("createAclPkgCnfFile");
		}
	}
	
	/**
	 * In project-dir mode, is.acdl.config.dir wins if it names an existing path, otherwise the
	 * server config dir is used. In the other mode the server config dir wins, and the property is
	 * consulted only when that dir is missing. If the property is set but its path is also
	 * missing, the missing server dir is returned unchanged.
	 */
	public static File getConfigDir() {
		File configDirFile = null;
		if (java.lang.Boolean.getBoolean("watt.server.from.source.project.dir")) {
			String configDir = System.getProperty("is.acdl.config.dir");
			if (configDir != null && configDir.trim().length() != 0) {
				if (new File(configDir).exists()) {
					configDirFile = new File(configDir);
				} else {
					configDirFile = Server.getResources().getConfigDir();
				}
			} else {
				configDirFile = Server.getResources().getConfigDir();
			}
		} else {
			configDirFile = Server.getResources().getConfigDir();
			if(!configDirFile.exists()) {
				String configDir = System.getProperty("is.acdl.config.dir");
				if (configDir != null && configDir.trim().length() != 0) {
					if (new File(configDir).exists()) {
						configDirFile = new File(configDir);
					}
				} else {
					configDirFile = Server.getResources().getConfigDir();
				}
			}
		}
		return configDirFile;
	}
	
	private void initOutboundPasswordAdministrator(final List<AcdlReportMessage> messages) {
		File configDir = getConfigDir();
    	File passmanCnf = new File(configDir, "passman.cnf");
    	// Runs only when passman.cnf is present; a failure is reported as WARNING, so it never
    	// changes the exit code.
    	if (!outboundPasswordAdministratorInitialized && passmanCnf.exists()) {
    	    try {
    	        OutboundPasswordAdministrator.initWithAbsolutePathnames(configDir);
                outboundPasswordAdministratorInitialized = true;
            } catch (Exception ex) {
                messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.WARNING,
                        DeployerUtils.formatMessage("deployerExportErr", new Object[]{"ispackage", ex}),
                        "ispackage", "ispackage", ex));
            }
    	}
	}
	
	/**
	 * Exports each package named in watt.server.deployer.packages as a zip plus an ACDL descriptor
	 * stream, handed to the repository writer under BuildVersion.
	 */
	private List<AcdlReportMessage> exportDesignTimeAssets() {
		List<AcdlReportMessage> messages = new ArrayList<>();
		File configDir = getConfigDir();
		// Packages must be loaded before PackageManager.getPackage can resolve names below.
		PackageManager.init(true);
		File endpointsDir = new File(configDir, "endpoints");
		if (endpointsDir.exists()) {
			try {
				// Endpoint definitions are loaded only when the endpoints directory exists; a
				// failure is an ERROR, but package export still continues.
				WSEndpointManagerFacade.initializeEndpointManager(configDir, true);
			} catch (ServerException e) {
                messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR,
                        DeployerUtils.formatMessage("deployerExportErr", new Object[]{"ispackage", e}),
                        "ispackage", "ispackage", e));
			}
		}
		
		String packages = System.getProperty("watt.server.deployer.packages");
		String deployVersion = commonProperties.get("BuildVersion");
		// With the property unset, no package is read and only endpoint messages are returned.
		if (packages != null) {
			StringTokenizer tokens = new StringTokenizer(packages, ",");
			FileUtil fileUtil = new FileUtil();
			messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.MESSAGE,
                    DeployerUtils.formatMessage("startReadPackages", new Object[]{packages}),
                    "ispackage", "ispackage"));
			while (tokens.hasMoreTokens()) {
				String packageName = tokens.nextToken();
				messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.MESSAGE,
                        DeployerUtils.formatMessage("startReadPackage", new Object[]{packageName}),
                        "ispackage", "ispackage"));
                com.wm.app.b2b.server.Package pkgobj = PackageManager.getPackage(packageName);
				if (pkgobj != null) {
					File pkgdir = pkgobj.getStore().getPackageDir();
					File workDir = null;
					try	{
						File manifestFile = new File(pkgdir, "manifest.v3");
						File backupManifestFile = new File(pkgdir, "manifest.bak");
						// System packages get a "partial" manifest and all others "full"; the
						// entries are then read back for the descriptor.
						Values values = DesignTimeAssetsDeployerImpl.createManifestEntries(packageName,
                                systemPackageHelper.isSystemPackage(pkgobj) ? "partial" : "full",
                                manifestFile, backupManifestFile, commonProperties);
						File relManifestFile = PackageReleaseManager.createReleaseManifest(values, packageName, pkgdir);
						Values manifestEntries = DesignTimeAssetsDeployerImpl.readManifest(manifestFile, backupManifestFile);
						workDir = DeployerUtils.getWorkDir();
						// A system package is exported only if it appears in the bundled system
						// package list; an unlisted one is silently skipped, though
						// completeWritePackage is still reported.
						if (systemPackageHelper.isSystemPackage(pkgobj)) {
						    if (systemPackageHelper.canExtractPackage(packageName)) {
						        CompositeConfig compositeConfig = DeployerDataGenerator
                                        .createSystemPackageCompositeConfig(packageName, commonProperties, messages,
                                                manifestEntries, systemPackageHelper.packageAssets(packageName));
						        FileUtil.TemporaryOutputStream scaStream = compositeConfig.getXMLAsStream();
                                // The archive holds only the display names of the "isfile"
                                // components plus both manifests, e.g. ["config/x.cnf",
                                // "manifest.v3", "manifest.rel"], zipped in "include" mode.
                                List<String> files = compositeConfig.getComponents("isfile")
                                        .stream()
                                        .map(ComponentConfig::getDisplayName)
                                        .collect(Collectors.toList());
                                files.add("manifest.v3");
                                files.add("manifest.rel");
						        FileUtil.TemporaryOutputStream zipStream = fileUtil.createZipStream(pkgdir, "include",
                                        files.toArray(new String[0]), null, workDir);
                                writer.write(zipStream, scaStream, deployVersion, packageName);
						    }
						} else {
						    FileUtil.TemporaryOutputStream scaStream = DeployerDataGenerator.createPackageACDLAsStream(packageName, commonProperties,
							    messages, manifestEntries);
						    // Non-system packages are zipped from the whole package directory.
						    FileUtil.TemporaryOutputStream zipStream = fileUtil.createZipStream(pkgdir, null, null, null, workDir);
							writer.write(zipStream, scaStream, deployVersion, packageName);
						}
						// The release manifest and package ACL map files are removed once the
						// archive has been written.
						relManifestFile.delete();
						deleteAclMapFiles(pkgdir);
						messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.MESSAGE,
                                DeployerUtils.formatMessage("completeWritePackage", new Object[]{packageName}),
                                "ispackage", "ispackage"));
					} catch (Exception ex) {
	                    // A failure affects only this package: it is logged as ERROR and the loop
	                    // moves on to the next name.
	                    messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR,
	                            DeployerUtils.formatMessage("deployerExportErr", new Object[]{packageName, ex}),
	                            packageName, "ispackage", ex));
					} finally {
						// The temporary work directory is removed whether or not export succeeded;
						// errors while removing it are ignored.
						if (workDir != null){
							try {
								FileUtil.rmDir(workDir);
							} catch(IOException ex) {
							}
						}
					}
				} else {
					// Names that resolve to no package are logged as a plain MESSAGE, so they do
					// not fail the run.
					messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.MESSAGE,
                            DeployerUtils.formatMessage("notAPackage", new Object[]{packageName}),
                            "ispackage", "ispackage"));
				}
			}

			messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.MESSAGE,
                    DeployerUtils.formatMessage("doneWithPackages", new Object[0]),
                    "ispackage", "ispackage"));
		}
		 
		return messages ;
	}

	private List<AcdlReportMessage> exportRuntimeAssets() {
		List<AcdlReportMessage> messages = new ArrayList<>();
		File serverDir = Server.getHomeDir();
		File configDir = getConfigDir();
		// Skipped when the config directory is missing or init turned runtime export off.
		if (configDir.exists() && generateRuntimeAssets) {
			String dbRoot = serverDir.getAbsolutePath() + File.separatorChar + "db";
			// IS.derby.system.home overrides the default, which for home /opt/is would be
			// /opt/is/db.
			System.setProperty("derby.system.home", System.getProperty("IS.derby.system.home", dbRoot));
			DeployerProcessor processor = new DeployerProcessor();
			File workDir = DeployerUtils.getWorkDir(Server.getPkgDeployerDir());
			try {
				// On success the processor's own message list replaces the local one; on
				// DeployerException the error is added to the still-empty local list.
				messages = processor.extract(serverDir.getAbsolutePath(), workDir.getAbsolutePath(), commonProperties);
			} catch (DeployerException ex) {
				messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR,
                        DeployerUtils.formatMessage("deployerExportErr", new Object[]{"isconfiguration", ex}),
                        "isconfiguration", "isconfiguration", ex));
			}
		} 
		return messages;
	}

	/**
	 * The accepted export types are "design", "run" and "all" (the default); any other value still
	 * sets properties and the ACL flag but returns an empty list.
	 */
	public static List<AcdlReportMessage> export() {
		String isHomeDir = System.getProperty("watt.server.homeDir", ".");
		// These properties are set before Resources is built so the offline server picks them up.
		System.setProperty("watt.server.ns.lockingMode", "none");
		System.setProperty("watt.server.service.lazyEval", "true");
		// Thread count defaults to 1 only when the caller did not set it.
		System.setProperty("watt.server.package.parallel.threads", System.getProperty("watt.server.package.parallel.threads", "1"));
		Resources res = new Resources(isHomeDir, false);
		Server.setResources(res);
		Server.checkProperties();
		String exportType = System.getProperty("watt.server.deployer.exportType", "all");
		// Keeps any value init already set, such as "false" for a packages directory.
		System.setProperty("IS.useRootDir", System.getProperty("IS.useRootDir", "true"));
 		SolutionAssembler assembler = new SolutionAssembler();
 		List<AcdlReportMessage> messages = new ArrayList<>();
 		// Must run before runtime export so the ACL deployer sees the configured enforcement.
 		setEnforceAclGroupAssociation();
 		if ("design".equals(exportType) || "run".equals(exportType) || "all".equals(exportType)) {
 			messages.addAll(assembler.initializeIS());
 		}
		if ("design".equals(exportType)) {
		    messages.addAll(assembler.exportDesignTimeAssets());
		} else if ("run".equals(exportType)) {
		    messages.addAll(assembler.exportRuntimeAssets());
		} else if ("all".equals(exportType)) {
 			messages.addAll(assembler.exportDesignTimeAssets());
 			messages.addAll(assembler.exportRuntimeAssets());
 		}
		return messages;
	}

	/**
	 * Prepares the offline keystore, users and ACLs from the config directory; nothing here runs
	 * when that directory is missing.
	 */
	private List<AcdlReportMessage> initializeIS() {
	    List<AcdlReportMessage> messages = new ArrayList<>();
	    initOutboundPasswordAdministrator(messages);
		File serverDir = Server.getHomeDir();
		File configDir = getConfigDir();
		if (configDir.exists()) {
			try {
				AbstractKeystoreAliasDeployerImpl.initKeystoreOffline(serverDir.getAbsolutePath());
			} catch (Exception ex) {
                messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR,
                        DeployerUtils.formatMessage("deployerExportErr", new Object[]{"isconfiguration", ex}),
                        "isconfiguration", "isconfiguration", ex));
			}
			try {
				UserManager.initOffline(new File(configDir, "users.cnf"));
			} catch (Throwable t) {
				// User loading failures are only printed and never become report messages.
				t.printStackTrace();
			}
			ACLManager.init(configDir, true);
		} 
        return messages;
	}
	
	private static File[] getDirs(File rootDir) {
		// Returns only subdirectories; File.listFiles yields null if rootDir is not a readable
		// directory.
		File[] dirs = rootDir.listFiles(new FilenameFilter() {
		       public boolean accept(File d, String name) {
		          File newFile = new File(d, name);
		          return newFile.isDirectory();
		       }
		 });
		return dirs;	
	}
	
	/**
	 * Must run before export because it sets watt.server.deployer.packages and may change
	 * watt.server.homeDir.
	 */
	private static void init() {
	    SystemPackageHelper systemPackageHelper = new SystemPackageHelper();
		String packageFilter = null;
		String passedHomeDir = System.getProperty("watt.server.homeDir", ".");
		File f = new File(passedHomeDir);
		if (java.lang.Boolean.getBoolean("watt.server.from.source.dir")) {
			File dirs[] = getDirs(f);
			StringBuilder buffer = new StringBuilder();
			boolean foundConfig = false;
			if (dirs != null) {
				for (int i = 0; i < dirs.length; i++) {
					String packageName = dirs[i].getName();
					// Wm-prefixed directories not in the system package list are skipped. A
					// "packages" directory contributes its own children under the same rule, and
					// every other directory, including "config", is added as a name. For example,
					// Foo, WmX (unlisted), config and packages/{Bar, WmY (unlisted)} give
					// "Foo,config,Bar" in listing order.
					if ((packageName.startsWith("Wm") && !systemPackageHelper.canExtractPackage(packageName))
							|| "packages".equals(packageName)) {
						if ("packages".equals(packageName)) {
							// Packages live under a packages subdirectory here, so the root is not
							// used directly.
							System.setProperty("IS.useRootDir", "false");
							File packageDir = dirs[i];
							File[] packages = getDirs(packageDir);
							for(File packageFile : packages) {
							    String name = packageFile.getName();
							    if (!name.startsWith("Wm") || systemPackageHelper.canExtractPackage(name)) {
							        buffer.append(packageFile.getName());
	                                buffer.append(",");
							    }
							}
						}
					} else {
						buffer.append(dirs[i].getName());
						buffer.append(",");
					}
					if (CONFIG.equals(packageName)) {
						foundConfig = true;
					}
				}
			}
			packageFilter = buffer.toString();
			// Drops the trailing comma; with no directories the filter becomes an empty string.
			if (packageFilter.endsWith(",")) {
				packageFilter = packageFilter.substring(0, packageFilter.length() - 1);
			}
			if (!foundConfig) {
				generateRuntimeAssets = false;
			}
			System.setProperty("watt.server.deployer.packages", packageFilter);
		} else if (java.lang.Boolean.getBoolean("watt.server.from.source.project.dir")) {
			packageFilter = f.getName();
			String newHomeDir = f.getParentFile() != null ? f.getParentFile().getAbsolutePath() : passedHomeDir;
			System.setProperty("watt.server.homeDir", newHomeDir);
			System.setProperty("watt.server.deployer.packages", packageFilter);
			if (!CONFIG.equals(packageFilter)) {
				generateRuntimeAssets = false;
			}
		}
	}
	
	/**
	 * Removes the four per-package ACL map files from the package's config directory, if that
	 * directory exists.
	 */
	public static void deleteAclMapFiles(File pkgdir) {
		File confDir = new File(pkgdir, CONFIG);
		if (confDir.exists()) {
			deleteFile(new File(confDir, "aclmap_pkg.cnf"));
			deleteFile(new File(confDir, "browsemap_pkg.cnf"));
			deleteFile(new File(confDir, "readmap_pkg.cnf"));
			deleteFile(new File(confDir, "writemap_pkg.cnf"));
		}
		
	}
	
	public static boolean isWmPackage(String packageName) {
		return packageName.startsWith("Wm");
	}
	
	private static void deleteFile(File file) {
		if (file.exists()) {
			file.delete();
		}
	}
	/**
	 * Any failure, including a missing properties.cnf or an unreadable value, leaves enforcement
	 * off.
	 */
	private static void setEnforceAclGroupAssociation() {
		boolean propertyValue = false;
		try{
			File propertiesCnfFile = new File(getConfigDir(), "properties.cnf");
			FileInputStream fileInputStream = new FileInputStream(propertiesCnfFile);
			Properties cnfProperties = new Properties();
			cnfProperties.load(fileInputStream);
			String enforceAclGrpAssn = cnfProperties.getProperty("watt.server.asset.build.enforceAclGroupAssociation", "false");
			propertyValue = java.lang.Boolean.parseBoolean(enforceAclGrpAssn);
		}catch(Exception e){
			//getting the default value in case of any exception reading from properties.cnf
		}
		ACLsDeployerImpl.setEnforceAclGroupAssociation(propertyValue);
	}

	public static void main(String[] args) {
	    int returnCode = 0;
	    init();
	    List<AcdlReportMessage> messages = export();
	    // Every message is printed; a single ERROR anywhere sets exit status 1, otherwise 0.
	    for (AcdlReportMessage message : messages) {
			System.out.println(message.toString());
			if (message.getMessageType().equals(AcdlReportMessage.MessageType.ERROR)) {
				returnCode = 1;
			}
		}
		System.exit(returnCode);
	}
	
}
