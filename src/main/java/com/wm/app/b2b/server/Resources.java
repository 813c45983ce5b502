package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.FileUtil;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * The paths to Apps resources on the file system.
 */
public class Resources {
    public static final String logDir = "logs";
    public static final String staticDir = "static";

    File rootDir;
    boolean create;
    private File installRootDir;
    private String instanceName;
    private boolean isMultiInstanceLayout;
    /**
     * This field is static, so every Resources instance shares one workspace folder name, and a
     * setter call affects all of them. It is null until set, and workspace paths then contain the
     * segment "null".
     */
    private static String workspaceDirName;

    /**
     * Initialize internal properties
     */
    private void init() {
        // Order matters: setInstallRootDir and setInstanceName read isMultiInstanceLayout, so the
        // layout flag must be computed first.
        setMutliInstanceLayout();
        setInstallRootDir();
        setInstanceName();
    }
    
	/**
     * Define the Apps resources under 'rootDir'.
     */
    public Resources(String rootDir, boolean create) {
        this(new File(rootDir), create);
    }
    
    /**
     * Define the Apps resources under 'rootDir'.
     */
    public Resources(File rootDir, boolean create) {
        this.rootDir = rootDir;
        this.create = create;
        init();
    }
    
    /**
     * Create resource path helper for another layout.
     */
    public Resources(Resources r) {
        // A copy shares rootDir but never creates directories, whatever the source's setting.
        this.rootDir = r.rootDir;
        this.create = false;
        init();
    }

    /**
     * Are we creating non-existant resources?
     */
    public boolean isCreate() {
        return create;
    }
    
    /**
     * Turn on or off the creation of non-existant resources.
     */
    public synchronized boolean setCreate(boolean create) {
        this.create = create;
        return create;
    }

    /**
     * Get the default directory. If it does not exist
     * it is created if 'create' is true.
     */
    public File getDir(File base, String name) {
        // The first exists check skips the lock on the common path. Creation is done under this
        // object's monitor, and the second check avoids a redundant mkdirs. mkdirs failure is
        // ignored, so the returned File may not exist.
        File f = this.getFile(base, name);
        if (f.exists()) {
            return f;
        }
        // serialize directory creation on this object
        synchronized (this) {
            // check again (could have been created already)
            if (this.create && !f.exists()) {
                f.mkdirs();
            }
        }
        return f;
    }
    
    /**
     * Convenience routine for getting a file off the given base.
     */
    public File getFile(File base, String name) {
        // Names may use '/' on any platform; it is converted to the local separator, so
        // "TCDB/cache" becomes nested directories.
        return new File(base, name.replace('/', File.separatorChar));
    }
    
    /**
     * Get the root directory.
     */
    public File getRootDir() {
        return rootDir;
    }

    /**
     * Get pipeline directory.
     */
    public File getPipelineDir() {
        return getDir(rootDir, "pipeline");
    } 

    /**
     * Get packages directory.
     */
    public File getPackagesDir() {
    	// Offline with the system property IS.useRootDir set, rootDir itself is treated as the
    	// packages directory, and no directory is created.
    	if(PackageManager.isOffline() && Boolean.getBoolean("IS.useRootDir")){
    		return rootDir;
    	}
    	else if(Server.isMultiWorkspace == false){
    		return getDir(rootDir, "packages");
    	}
        // we will do this only if its a workspace enabled server. meaning it is multi-workspace
    	else if(InvokeState.getCurrentState()!=null){
	        String workspaceId = InvokeState.getCurrentState().getWorkspaceIdOrRoot();
	        if("_ROOT".equals(workspaceId))
	            return getDir(rootDir, "packages");
	        else 
	        	return getDir(rootDir, getWorkspaceDirName()+File.separator+workspaceId+File.separator+"packages");
    	}
        // no invoke state: use the root packages directory
    	return getDir(rootDir, "packages");
    }

	/**
     * Get workspaces directory.
     */
    public File getWorkspacesDir() {
    	return getDir(rootDir, getWorkspaceDirName());
    }
    /**
     * Get the datastore directory.
     */
    public File getDatastoreDir() {
        return getDir(rootDir, "datastore");
    }

    /**
     * Get the config directory.
     */
    public File getConfigDir() {
        return getDir(rootDir, "config");
    }
    
    /**
     * Get the transient configuration directory.
     */
    public File getTransientConfigDir() {
        return getDir(rootDir, "transientConfig");
    }


    /**
     * Get the bin directory.
     */
    public File getBinDir() {
        return getDir(rootDir, "bin");
    }

    /**
     * Get dir where all caching config files live
     */
    public File getCachingDir() {
        return getDir(getConfigDir(), "Caching");
    }

    /**
     * Get the cache config directory.
     */
    public File getJsr107CacheDir(boolean forceCreate) {
        // Temporarily overrides the shared create flag and restores it afterwards. The
        // save/set/restore sequence is not atomic, so a concurrent caller may see the forced value
        // meanwhile.
        boolean oldcreate = isCreate();
        setCreate(forceCreate);
        final File dir = getDir(getCachingDir(), "jsr107");
        setCreate(oldcreate);
        return dir;
    }

    /**
     * Get the cache store directory.
     */
    public File getCacheStoreDir() {
        return getDir(rootDir, "cacheStore");
    }

    /**
     * Get the TCDB directory.
     */
    public File getTCDBCacheDir() {
        return getDir(getConfigDir(), "TCDB/cache");
    }


    /**
     * Get the TCDB directory.
     */
    public File getTCDBStoreDir() {
        return getDir(getConfigDir(), "TCDB/store");
    }

    /**
     * Get the auditing directory.
     */
    public File getAuditingDir() {
        return getDir(getConfigDir(), "auditing");
    }

    public File getLwqConfigDir() {
        return getDir(getConfigDir(), "lwq");
    }

    /**
     * Get the lib directory.
     */
    public File getLibDir() {
        return getDir(rootDir, "lib");
    }

    /**
     * Get the replicate directory.
     */
    public File getReplicateDir() {
        return getDir(rootDir, "replicate");
    }

    /**
     * Get the log directory.
     */
    public File getLogDir() {
        return getDir(rootDir, logDir);
    }

    /**
     * Get the jobs directory.
     */
    public File getJobsDir() {
        return getDir(rootDir, "jobs");
    }

    /**
     * Get the recycle directory.
     */
    public File getRecycleDir() {
        return getDir(rootDir, "recycle");
    }

    /**
     * Get the directory for all the JDBC specific configuration.
     */
    public File getJdbcDir() {
        return getDir(getConfigDir(), "jdbc");
    }
    
    /**
     * Get the function alias directory.
     */
    public File getJdbcFunctionDir() {
        return getDir(getJdbcDir(), "function");
    }
    
    /**
     * Get the directory to store the JDBC driver information
     * @return the driver directory
     */
    public File getJdbcDriverDir() {
        return getDir(getJdbcDir(), "driver");
    }
    
    /**
     * Get the directory to store the JDBC pool information
     * @return the pool directory
     */
    public File getJdbcPoolDir() {
        return getDir(getJdbcDir(), "pool");
    }

    /**
     * Get the ESAPI resources directory.
     */
    public File getESAPIResourceDir() {
        return getFile(getConfigDir(), "security/esapi");
    }
    
    /**
     * Get current user's FTP root directory.
     */
    public File getUserFtpRootDir() {
        // A relative setting is resolved against the server home rather than the process working
        // directory.
        String altDir = Config.getProperty("userFtpRoot", "watt.server.userFtpRootDir");
        File ufrd = new File(altDir);
        if (!ufrd.isAbsolute())
            ufrd = new File(Server.getHomeDir(), altDir);
        if (create && !ufrd.exists())
            ufrd.mkdirs();
        return ufrd;
    }

    /**
     * The replicate inbound autodeploy directory.
     */
    public File getReplicateAutoDeployDir() {
        return getDir(getReplicateDir(), "autodeploy");
    }
    
    /**
     * The replicate inbound directory.
     */
    public File getReplicateInDir() {
        return getDir(getReplicateDir(), "inbound");
    }
    
    /**
     * The replicate outbound directory.
     */
    public File getReplicateOutDir() {
        return getDir(getReplicateDir(), "outbound");
    }
    
    /**
     * The replicate salvage directory.
     */
    public File getReplicateSaveDir() {
        return getDir(getReplicateDir(), "salvage");
    }

    /**
     * The replicate archive directory.
     */
    public File getReplicateArchiveDir() {
        return getDir(getReplicateDir(), "archive");
    }

    /**
     * The replicate deployer directory.
     */
    public File getReplicateDeployerDir() {
        return getDir(getReplicateDir(), "deployer");
    }
    
    /**
     * The logging service directory.
     */
    public File getLogServiceDir() {
        return getDir(getLogDir(), "service");
    }
    
    /**
     * A package directory.
     */
    public File getPackageDir(String name) {
        return getDir(getPackagesDir(), name);
    }

    /**
     * A package configuration directory.
     */
    public File getPackageConfigDir(String name) {
        return getDir(getPackageDir(name), "config");
    }

    /**
     * A package configuration directory.
     */
    public File getPackageConfigDir(String name, boolean create) {
        // Same temporary override of the create flag as getJsr107CacheDir. Note that the parent
        // package directory is also created when create is true.
        boolean oldcreate = this.isCreate();
        this.setCreate(create);
        final File retPackageConfigDir = getDir(getPackageDir(name), "config");
        this.setCreate(oldcreate);
        return retPackageConfigDir;
    }

    /**
     * A package templates directory.
     */
    public File getPackageTemplateDir(String name) {
        return getDir(getPackageDir(name), "templates");
    }

    /**
     * A package public node directory.
     */
    public File getPackagePubDir(String name) {
        return getDir(getPackageDir(name), "pub");
    }

    /**
     * A package namespace directory.
     */
    public File getPackageNSDir(String name) {
        return getDir(getPackageDir(name), "ns");
    }

    /**
     * A package executables/resources directory.
     */
    public File getPackageCodeDir(String name) {
        return getDir(getPackageDir(name), "code");
    }

    /**
     * A package libs directory.
     */
    public File getPackageLibsDir(String name) {
        return getDir(getPackageCodeDir(name), "libs");
    }

    /**
     * A package jars directory.
     */
    public File getPackageJarsDir(String name) {
        return getDir(getPackageCodeDir(name), "jars");
    }

    /**
     * A package static directory.
     */
    public File getPackageJarsStaticDir(String name) {
        return getDir(getPackageJarsDir(name), "static");
    }

    /**
     * A package classes directory.
     */
    public File getPackageClassDir(String name) {
        return getDir(getPackageCodeDir(name), "classes");
    }

    /**
     * A package source directory.
     */
    public File getPackageSourceDir(String name) {
        return getDir(getPackageCodeDir(name), "source");
    }

    /**
     * A package resources directory (this directory
     * is deprecated).
     */
    public File getDeprecatedPackageResourceDir(String name) {
        return getDir(getPackageDir(name), "lib");
    }

    /**
     * A package resources directory.
     */
    public File getPackageResourceDir(String name) {
        return getDir(getPackageDir(name), "resources");
    }

	/**
	 * The node directory node for a node.
	 */
	public File getNSNodeDir(String pkg, NSName node) {
		File pd = getPackageNSDir(pkg);
		return node.getNodeDir(pd);
	}

    /**
     * A Library, or other Jar File.
     */
    public File getLibFile(String name) {
        return getFile(getLibDir(), name);
    }
    
    /**
     * A configuration file.
     */
    public File getConfigFile(String name) {
        return getFile(getConfigDir(), name);
    }

    /**
     * Get the WSS config directory.
     */
    public File getWssConfigDir() {
        return getFile(getConfigDir(), "wss");
    }

    /**
     * Get the Security config directory.
     */
    public File getSecurityConfigFile(String name) {
        return getFile(getSecurityDir(), name);
    }

    /**
     * Get the Security policies directory.
     */
    public File getWssPoliciesDir() {
        return getFile(getWssConfigDir(), "policies");
    }
    
    public File getWorkDir() {
        return getFile(getConfigDir(), "work");
    }
    
    public File getDynamicVariablesDir() {
        return getFile(getConfigDir(), "dynamicvariables");
    }
    
    public File getDynamicVariablesProcessorsDir() {
        return getFile(getDynamicVariablesDir(), "processors");
    }
    
    public File getHealthIndicatorsDir() {
        return getFile(getConfigDir(), "healthindicators");
    }
    
    public synchronized String[] getPackageList() {
        // Creation is switched off while listing, so probing each entry's manifest does not create
        // package folders. The method is synchronized so the restored flag is not lost to another
        // synchronized caller.
        boolean oldcreate = this.isCreate();
        this.setCreate(false);

        File pkgDir = getPackagesDir();
        // list() returns null if the packages folder is missing or unreadable; that case yields an
        // empty array. Only entries with an existing manifest.v3 are reported.
        String[] l = pkgDir.list();
        Vector<String> collect = new Vector<String>();
        if (l != null) {
            for (String s : l) {
                File man = getPackageManifest(s);
                if (man != null && man.exists()) {
                    collect.addElement(s);
                }
            }
        }
        String[] f = new String[collect.size()];
        collect.copyInto(f);

        this.setCreate(oldcreate);
        return f;
    }

    public synchronized String[] getCustomPackageList() {
        boolean oldcreate = this.isCreate();
        this.setCreate(false);

        File pkgDir = getPackagesDir();
        String[] l = pkgDir.list();
        Vector<String> collect = new Vector<>();
        if (l != null) {
            for (String s : l) {
            	// A package whose manifest cannot be read or parsed is logged and skipped, so one
            	// bad manifest does not abort the whole listing. System packages are left out.
            	try{
	            	File manifestFile = this.getPackageManifest(s);
	                if (manifestFile != null && manifestFile.exists()) {
	                    Coder coder = new XMLCoder(true);
	                    Values manvals = null;
	                    manvals = coder.readFromFile(manifestFile);
	                    Manifest man = new Manifest (manvals);
	                    if (!man.isSystemPkg())
	                    	collect.addElement(s);
	                }
            	}catch(Exception e){
            			JournalLogger.logCritical(9999,14,"Exception occurred while reading 'manifest.v3' file for package ->"+s);
            			e.printStackTrace();
            	}
            }
        }
        String[] f = new String[collect.size()];
        collect.copyInto(f);

        this.setCreate(oldcreate);
        return f;
    }

    // The .mak and .c source files for a C service node.
    
    public File[] getNSNodeCSource(String pkg, NSName cServiceNode){
    	return getNSNodeCSource(pkg,cServiceNode,true);
    }
    
    public File[] getNSNodeCSource(String pkg, NSName cServiceNode, boolean createDir){
    	List<File> files = new ArrayList<>();
        File psd = getPackageSourceDir(pkg);
        NSName parent = cServiceNode.getParent();
        String prefix = "";
        if (parent != null) {
            // The parent namespace "a.b" becomes source folder a/b. The .mak and .c files sit
            // beside it, named after the node.
            File dir = new File(psd, this.getPath(parent.toString()));
            if (!dir.exists() && createDir) {
                dir.mkdirs();
            }
            prefix = this.getPath(parent.toString()) + File.separatorChar;
        }
        files.add(this.getFile(psd, prefix + cServiceNode.getNodeName().toString()+".mak"));
        files.add(this.getFile(psd, prefix + cServiceNode.getNodeName().toString()+".c"));
        return files.toArray(new File[0]);

    }
    
    
    public File getNSNodeJavaSource(String pkg, NSName node) {
        return getNSNodeJavaSource(pkg, node, true);
    }
    
    public File getNSNodeJavaSource(String pkg, NSName node, boolean createDir) {
        File psd = getPackageSourceDir(pkg);
        NSName parent = node.getParent();
        if (parent != null) {
            File dir = new File(psd, this.getPath(parent.toString()));
            if (!dir.exists() && createDir) {
                dir.mkdirs();
            }
        }
		// An interface node maps directly to its own .java file. Any other node maps to the file
		// of its interface, so all services of one interface share a single source file.
		if (node.isInterface()) {
	        return this.getFile(psd, this.getPath(node.toString()) + ".java");
		}
        return this.getFile(psd, this.getPath(node.getInterfaceNSName().toString()) + ".java");
    }

	public File getNSNodeJavaSource(String pkg, String className, NSName node, boolean createDir) {
        File psd = getPackageSourceDir(pkg);
        NSName parent = node.getParent();
        if (parent != null) {
			File dir = new File(psd, this.getPath(parent.toString()));
			if (!dir.exists() && createDir) {
				dir.mkdirs();
			}
        }
		// The file name comes from className, with dots turned into folders. The node is used only
		// to create the parent folder.
		return this.getFile(psd, this.getPath(className) + ".java");
    }

    /**
     * A package/node java class file.
     */
    public File getNSNodeJavaClass(String pkg, NSName node) {
        return getNSNodeJavaClass(pkg, node, true);
    }

    /**
     * A package/node java class file.
     */
    public File getNSNodeJavaClass(String pkg, NSName node, boolean createDir) {
        File pcd = getPackageClassDir(pkg);
        NSName parent = node.getParent();
        if (parent != null) {
            File dir = new File(pcd, this.getPath(parent.toString()));
            if (!dir.exists() && createDir) {
                dir.mkdirs();
            }
        }
		// Uses the same interface-to-file mapping as getNSNodeJavaSource, but under the classes
		// folder with a .class suffix.
		if (node.isInterface()) {
	        return this.getFile(pcd, this.getPath(node.toString()) + ".class");
		}
        return this.getFile(pcd, this.getPath(node.getInterfaceNSName().toString()) + ".class");
    }

	/**
	 * A java class not directly related to a nsnode.
	 */
	public File getNSNodeJavaClass(String pkg, String className, NSName node, boolean createDir) {
		File pcd = getPackageClassDir(pkg);
		NSName parent = node.getParent();
		if (parent != null) {
			File dir = new File(pcd, this.getPath(parent.toString()));
			if (!dir.exists() && createDir) {
				dir.mkdirs();
			}
		}
		return this.getFile(pcd, this.getPath(className) + ".class");
	}

	public File getNSNodeSourceDir(String pkg, NSName node) {
        return getNSNodeSourceDir(pkg, node, true);
    }

    /**
     * Get the source directory for a javaService.
     */
    public File getNSNodeSourceDir(String pkg, NSName node, boolean isJavaService) {
        File nodeDir = getPackageSourceDir(pkg);
        // For a Java service the folder is that of its parent interface. If the resulting node is
        // null, the package source root is returned. Folders are created regardless of the create
        // flag.
        if (isJavaService) {
            node = node.getParent();
        }
        if (node != null) {
            nodeDir = new File(nodeDir, this.getPath(node.toString()));
            if (!nodeDir.exists()) {
                nodeDir.mkdirs();
            }
        }
        return nodeDir;
    }

    /**
     * Get the source directory for a javaService.
     */
    public File getNSNodeSourceDir(File nodeDir, NSName node, boolean isJavaService) {
        if (isJavaService) {
            node = node.getParent();
        }
        if (node != null) {
            nodeDir = new File(nodeDir, this.getPath(node.toString()));
            if (!nodeDir.exists()) {
                nodeDir.mkdirs();
            }
        }
        return nodeDir;
    }

    public File getNSNodeClassDir(String pkg, NSName node) {
        return getNSNodeClassDir(pkg, node, true);
    }

    /**
     * Get the class directory for a javaService.
     */
    public File getNSNodeClassDir(String pkg, NSName node, boolean isJavaService) {
        File nodeDir = getPackageClassDir(pkg);
        // Same rule as getNSNodeSourceDir, applied under the package classes folder.
        if (isJavaService) {
            node = node.getParent();
        }
        if (node != null) {
            nodeDir = new File(nodeDir, this.getPath(node.toString()));
            if (!nodeDir.exists()) {
                nodeDir.mkdirs();
            }
        }
        return nodeDir;
    }
    
    /**
    * The sftp directory.
    */
    public File getSFTPDir() {
        return getDir(getConfigDir(), "sftp");
    }
    
    /**
     * The jwt directory.
     */
     public File getJWTDir() {
         return getDir(getConfigDir(), "jwt");
     }
     
    public File getSecurityDir() {
        return getDir(getConfigDir(), "security");
    }

    /**
     * To get the Microservice runtime related configuration files
     */
    public File getMicroservicesConfigDir() {
        return getDir(getConfigDir(), "microservices");
    }


    /**
     * To get the Open Id configuration files directory.
     */
    public File getOpenIdDir() {
        return getDir(getSecurityDir(), "openid");
    }

    /**
     * To get the SAML configuration files directory.
     */
    public File getSamlDir() {
        return getDir(getSecurityDir(), "saml");
    }
    
    /**
     * The package manifest file.
     */
    public File getPackageManifest(String pkg) {
        return getFile(getPackageDir(pkg), "manifest.v3");
    }

    /**
     * Get the path of a name, replaced '.' with the path separator.
     */
    private String getPath(String name) {
        return name.replace('.', File.separatorChar);
    }
    
    public File getCSRFDir() {
        return getDir(getSecurityDir(), "csrf");
    }  

    /**
     * To get the Digital Signature Policy (DSP) configuration files directory
     * under the config directory.
     */
    public File getDspDir() {
        return getDir(getConfigDir(), "dsp");
    }

	public File getEnterpriseGatewayDir() {
		return getDir(getSecurityDir(), "enterprisegateway");
	}
	
	public File getQuiesceConf() {
		return getFile(getConfigDir(), "quiesce.cnf");
	}
	
	/**
	 * To get the IntegrationServer directory
	 * under the installation root directory.
	 */
	public File getIntegrationServerDir() {
		return getDir(getInstallRootDir(), "IntegrationServer");
	}

	public File getBrokerDir() {
		return getDir(getInstallRootDir(), "Broker");
	}

	public File getUMDir() {
		return getFile(getInstallRootDir(), "UniversalMessaging");
	}

	/**
	 * To get the Updates directory
	 * under the IS_INSTALL_DIR/IntegrationServer/ directory.
	 */
	public File getUpdatesDir() {
		return getDir(getIntegrationServerDir(), "updates");
	}

	/**
	 * To get the profiles directory
	 * under the installation root directory.
	 */
	public File getProfilesDir() {
		File installRootDir = getInstallRootDir();
		File profilesDir = getDir(installRootDir, "profiles");
		if (isMultiInstanceLayout()) {
			// Each instance gets its own profile folder, e.g. rootDir ".../instances/default" maps
			// to profiles/IS_default. A single-instance layout shares profiles/IS.
			return getDir(profilesDir, "IS_" + rootDir.getName());
		}
		return getDir(profilesDir, "IS");
	}
	
	/**
	 * To get the "configuration" directory under the profiles directory.
	 */
	public File getProfilesConfigDir() {
		return getDir(getProfilesDir(), "configuration");
	}
	/**
	 * To get the Profiles log directory
	 * under the installation root directory.
	 */
	public File getProfilesLogsDir() {
		return getDir(getProfilesDir(), "logs");
	}
	/**
	 * To get the common directory
	 * under the installation root directory.
	 */
	public File getCommonDir() {
		return getDir(getInstallRootDir(), "common");
	}

	public File getCommonDbDir() {
		return getDir(getCommonDir(), "db");
	}

	/**
	 * To get the 'common/conf' directory.
	 *
	 * @return 'common/conf' directory
	 */
	public File getCommonConfDir() {
		return getDir(getCommonDir(), "conf");
	}

	/**
	 * To get the monitor directory
	 * under the config directory.
	 */
	public File getMonitorDir() {
		return getFile(getConfigDir(), "monitor");
	}
	
	/**
	 * To get the IntegrationLive config directory
	 * under the config directory.
	 */
	public File getIntegrationLiveDir() {
		return getFile(getConfigDir(), "integrationlive");
	}
	
	private void setInstallRootDir() {
		File baseDir = null;
		if (isMultiInstanceLayout()) {
			// In a multi-instance layout rootDir is taken to sit three levels below the install
			// root, e.g. <root>/profiles/x/instances/default gives <root>. If rootDir has fewer
			// ancestors, getParentFile returns null and this line throws NullPointerException.
			baseDir = rootDir.getParentFile().getParentFile().getParentFile().getAbsoluteFile();
		} else if (rootDir != null) {
			// Walks up from rootDir to the nearest ancestor named "IntegrationServer"; the install
			// root is that ancestor's parent. If no such ancestor exists, installRootDir stays
			// null.
			File f = rootDir;
			do {
				String name = f.getName();
				if ("IntegrationServer".equals(name)) {
					baseDir = f.getParentFile();
					break;
				}
				f = f.getParentFile();
			} while (f != null);
		}
		this.installRootDir = baseDir;
	}
	
	public File getInstallRootDir() {
		// A null install root is recomputed on every call. With no matching ancestor it stays
		// null, and callers such as getIntegrationServerDir then receive a File built on a null
		// parent, i.e. a path relative to the working directory.
		if (this.installRootDir == null) {
			setInstallRootDir();
		}
		return this.installRootDir;
	}

	private void setInstanceName() {
		// Outside a multi-instance layout the instance name is always "Default". Inside one it is
		// the last element of rootDir's absolute path.
		String name = "Default";
		if (isMultiInstanceLayout()) {
			if (rootDir != null) {
				name = rootDir.getAbsoluteFile().getName();
			}
		}
		this.instanceName = name;
	}
	
	public String getInstanceName() {
		if (this.instanceName == null) {
			setInstanceName();
		}
		return this.instanceName;
	}

	/**
	 * Sets the flag when any element of rootDir's path is named exactly "instances", at any depth.
	 * It must run before setInstallRootDir and setInstanceName, which both branch on this flag.
	 */
	private void setMutliInstanceLayout() {
		this.isMultiInstanceLayout = false;
		if (rootDir != null) {
			Path path = rootDir.toPath();
			Iterator<Path> iterator = path.iterator();
			while (iterator.hasNext()) {
				Path s = iterator.next();
				if (s != null) {
					String name = s.toFile().getName();
					if (name.equals("instances")) {
						this.isMultiInstanceLayout = true;
						break;
					}
				}
			}
		}
	}
	
	/**
	 * To check if Integration Server directory 
	 * structure is multi-instanced structure. 
	 */
	public boolean isMultiInstanceLayout() {
		return this.isMultiInstanceLayout;
	}

	/**
	 * The canonical form resolves "." and ".." for readable messages. It falls back to the
	 * absolute path on I/O error; null gives "".
	 */
	public String getFilePath(File f) {
		// getting canonical path to get clear message on call stack
		// because canonical path resolved ".." and "." when it is possible 
		if (f != null) {
			try {
				return f.getCanonicalPath();
			} catch (IOException e) {
				return f.getAbsolutePath();
			}
		}
		return "";
	}

    public String getWorkspaceDirName() {
    	return workspaceDirName;
    }
    
    void setWorkspaceDirName(String workspaceDir) {
    	workspaceDirName = workspaceDir;
    }

    public String[] getAllWorkspaceIdFromFileSystem(){
    	//get all the folders from workspaces dir. This means package folder has to get created first.
    	File[] workspaceDirs = getWorkspacesDir().listFiles();
    	List<String> workspaceIdList = new ArrayList<>();
    	if (workspaceDirs != null) {
    		for(File workspaceIdFile : workspaceDirs){
    			// a folder counts as a workspace only if it has a packages folder
    			if(workspaceIdFile.isDirectory() && new File(workspaceIdFile,"packages").exists())
    				workspaceIdList.add(workspaceIdFile.getName());
    		}
    	}
        return workspaceIdList.toArray(new String[0]);
    }
    
    public boolean workspaceExists(String workspaceId){
    	return new File(getWorkspacesDir(),workspaceId).exists();
    }
    
    public boolean createWorkspace(String workspaceId){
    	File workspaceDir = new File(getWorkspacesDir(),workspaceId);
    	// mkdir, not mkdirs: creation fails if the workspace already exists. The result then
    	// reflects only whether the packages subfolder was made.
    	boolean created = workspaceDir.mkdir();
    	if(created){
    		created=new File(workspaceDir,"packages").mkdir();
    		JournalLogger.logDebugPlus(6, 184, new Object[]{workspaceId});
    	}
    	else
    		JournalLogger.logDebugPlus(7, 184, new Object[]{workspaceId});
    	return created;
    }
    
    public boolean removeWorkspace(String workspaceId){
    	File workspaceDir = new File(getWorkspacesDir(),workspaceId);
    	try {
    		JournalLogger.logDebugPlus(8, 184, new Object[]{workspaceId});
			// Any IOException from the recursive delete is reported as false.
			return FileUtil.rmDir(workspaceDir);
		} catch (IOException e) {
			e.printStackTrace();
		}	                	
    	return false;
    }
}
