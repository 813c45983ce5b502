package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSPolicyAttachment;
import com.wm.util.Debug2;
import com.wm.util.FileUtil;
import com.wm.util.JournalLogger;
import com.wm.util.Name;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.XMLCoder;
import com.wm.util.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

public class Package extends NSPackage {
	// ----------------------------------------------------------
    // Instance Variables
	// ----------------------------------------------------------

    PackageState gState;      // installation state
    PackageStore gLocalStore; // on-disk repository for all physical files in a package
    String gName;	          // package name
    IData gServiceEntries = null;   // service description cache, by full name
    AtomicInteger runningServices;  // count of running services
    long lastGitUpdate = 0;

	boolean gManifestHasChanged = false;
	Manifest gManifest = null;

    // stores entries with pkg-relative path as key, and ACL group name as value
    Hashtable gAccessEntries = null;
    String workspaceId;


    public String getWorkspaceId() {
        return workspaceId;
    }

    public void setWorkspaceId(String workspaceId) {
        this.workspaceId = workspaceId;
    }
   // ----------------------------------------------------------
    // Constants
    // ----------------------------------------------------------

    static final public String JAV_FILE = "java.frag"; //$NON-NLS-1$
    static final public String FLW_FILE = "flow.xml"; //$NON-NLS-1$
    static final public String NDF_FILE = "node.ndf"; //$NON-NLS-1$
    static final public String IDF_NAME = "_interface"; //$NON-NLS-1$
    static final public String IDF_FILE = "node.idf"; //$NON-NLS-1$
    static final public String _BAK = ".bak"; //$NON-NLS-1$
    static final public String _VERSION = "version"; //$NON-NLS-1$
    public static final String JAVA_SUFFIX = ".java"; //$NON-NLS-1$
    public static final String CLASS_SUFFIX = ".class"; //$NON-NLS-1$
    public static final String TEMPLATES_DIR = "templates"; //$NON-NLS-1$

    public static final int PCKGES0018 = 18;
    public static final int PCKGES0019 = 19;
    public static final int PCKGES0020 = 20;
    public static final int PCKGES0021 = 21;
    // ----------------------------------------------------------
    // Constructor
    // ----------------------------------------------------------

    public Package(String name) {
        super(name);
        init(name);
    }

    public Package(String name, File packageFile) {
        super(name);
        init(name, packageFile);
    }

    public Package(String name, PackageState state) {
        super(name);
        gState = state;
        init(name);
        
    
    }

    /**
     * Registration with the class loader is attempted first; its failure is only logged, so the
     * package is still built.
     */
    private void init(String name) {
        try {
            // register the package name with the ServerClassLoader
            ServerClassLoader.addPackage(name);
        }
        catch (Exception e) { Server.logError(e); }
        gName = name;
        gServiceEntries = IDataFactory.create(); // cache for service descriptions
        runningServices = new AtomicInteger();
        gLocalStore = new PackageFS(name);
    }

    private void init(String name, File packageFile) {
        try {
            // register the package name with the ServerClassLoader
            ServerClassLoader.addPackage(name);
        }
        catch (Exception e) { Server.logError(e); }
        gName = name;
        gServiceEntries = IDataFactory.create(); // cache for service descriptions
        runningServices = new AtomicInteger();
        gLocalStore = new PackageFS(name, packageFile);
    }
    //returns the boolean value true of false to denote if the name is valid or not.
    public static boolean validatePackageName(String pkgName) {
        // Null and empty names are rejected before the file-name check, which throws
        // IllegalArgumentException for invalid names.
        int nameLength = pkgName == null ? 0 : pkgName.length();
        if (null != pkgName && nameLength >= 1) {
            try {
                Files.validateFileName(pkgName);
                return true;
            } catch (IllegalArgumentException e) {
                return false;
            }

        } else {
            return false;
        }

    }

    /**
     *  All of the following methods on a Package instance simply delegate 
     *  to the PackageState or PackageStore
     */

    public void setState(PackageState state) {
        gState = state;
    }


    public PackageState getState() { return gState; }


    public void setStore(PackageStore pstore) {
        gLocalStore = pstore;
    }


    public PackageStore getStore() { return gLocalStore; }


    public void resetClasses() {
        try {
            // clear current instances of package classes
            ServerClassLoader.reset(getName(), true);
        }
        catch (Exception e) { Server.logError(e); }
    }


    public void setManifest(Manifest manifest) { gManifest = manifest; }
    public Manifest getManifest() { return gManifest; }

    /**
     * These accessors and the startup, shutdown and replication methods need gManifest to be set,
     * and fail with a NullPointerException otherwise.
     */
    public void setVersion(String id) { gManifest.setVersion(id); }
    public String getVersion() { return gManifest.getVersion(); }


    @Override
    public String getName() { return gName; }

   /**
    * Set attribute for a package in memory and attempts to save it to the manifest
    * 
    * @param key attribute key
    * @param value attribute value
    */
    public synchronized void setProperty(String key, Object value) {

        // A manifest is created on demand so properties can be stored before one was loaded; the
        // change flag is set before saving so the save sees the package as modified.
        if (gManifest == null) {
            gManifest = new Manifest();
        }
        
        gManifest.setProperty(key,value);
        setChanged(true);
        PackageManager.savePackageConfiguration(this);
    }
    
    public Object getProperty(String key) {
        return gManifest == null ? 
            null :
            gManifest.getProperty(key);
    }

    public IData getProperties() {
        return gManifest.getProperties();
    }

     /**
     * Add a publicly accessible directory. 
     */

    public void addPublicACLFile(String filePath, String acl) {
        if (gAccessEntries == null)
            gAccessEntries = new Hashtable();
        gAccessEntries.put(filePath, acl);
    }

    /**
     * Retreive the publicly accessible directory mapping table.
     */

    public Hashtable getPublicACLMapping() {
        if (gAccessEntries == null)
            gAccessEntries = new Hashtable();
        return gAccessEntries;
    }

   /**
    * Get flag indicating whether package manifest has changed
    * 
    * @return boolean true if package manifest has changed 
    */

    public boolean isChanged() { return gManifestHasChanged; }
   /**
    * Set flag indicating whether package manifest has changed
    * 
    * @param b 
    */

    public void setChanged(boolean b) { gManifestHasChanged = b; }


    // -------------------------------------------------------- //
    // Startup services
    // -------------------------------------------------------- //

    /**
     * Add a startup service.  
     */

    public void addStartupService(String name) { 
		addStartupService(NSName.create(name)); 
	}


    public void addStartupService(NSName name) { 
		gManifest.addStartupService(name); 
	    // save the manifest
	    PackageManager.savePackageConfiguration(gName);
    }


    public void removeStartupService(String name) { 
		removeStartupService(NSName.create(name)); 
	}


    public void removeStartupService(NSName name) { 
		gManifest.removeStartupService(name); 
	    // save the manifest
    	PackageManager.savePackageConfiguration(gName);
    }


    public Vector getStartupServices() { return gManifest.getStartupServices(); }


    // -------------------------------------------------------- //
    // Shutdown services
    // -------------------------------------------------------- //

    /**
     * Add a shutdown service.  
     */

    public void addShutdownService(String name) { 
		addShutdownService(NSName.create(name)); 
	}


    public void addShutdownService(NSName name) { 
		gManifest.addShutdownService(name); 
	    // save the manifest
    	PackageManager.savePackageConfiguration(gName);
    }


    public void removeShutdownService(String name) { 
		removeShutdownService(NSName.create(name)); 
    }


    public void removeShutdownService(NSName name) { 
		gManifest.removeShutdownService(name); 
	    // save the manifest
    	PackageManager.savePackageConfiguration(gName);
    }


    public Vector getShutdownServices() { return gManifest.getShutdownServices(); }


    // -------------------------------------------------------- //
    // Replication services
    // -------------------------------------------------------- //

    /**
     * Add a replication service.  
     */

    public void addReplicationService(String name) { 
		addReplicationService(NSName.create(name)); 
	}


    public void addReplicationService(NSName name) { 
		gManifest.addReplicationService(name); 
	    // save the manifest
    	PackageManager.savePackageConfiguration(gName);
    }


    /**
	 * Sync the policy files of a package and the Server
	 */
    public enum PolicySyncDirection {
        /**
         * This syncs policies in a package upto the Server
         */
        PACKAGE_TO_SERVER {
            @Override
            public boolean sync(Package pkg) {
                String serverRepoPath = Server.getAxisRepoPath();
                File packageRepoPath = pkg.gLocalStore.pkgDir;

                if (serverRepoPath == null) {
                    JournalLogger.logDebugPlus(75, 28, "returned null");
                    return false;
                }

                if (packageRepoPath == null) {
                    JournalLogger.logDebugPlus(75, 28, "returned null");
                    return false;
                }

                File src = new File(pkg.gLocalStore.pkgDir, "config/wss/policies");
                File target = new File(serverRepoPath + "/policies");

                if (!(src.exists() && src.isDirectory())) {
                    JournalLogger.logDebugPlus(75, 28, src.getAbsolutePath());
                    return false;
                }

                if (!(target.exists() && target.isDirectory())) {
                    JournalLogger.logDebugPlus(76, 28, target.getAbsolutePath());
                    return false;
                }

                // Collect all .policy files to copy, if any. If none, then simply return.
                // NOTE: There is no check of usage at this point. i.e., validation of whether or not the policy file is used is not done here.
                // All policies will be synced.
                File[] policyFiles = src.listFiles((dir, name) -> name.endsWith(".policy"));

                // listFiles returns null on an I/O error; both null and an empty result end the
                // sync with false before anything is copied.
                if (policyFiles == null || policyFiles.length == 0) { // Check for any files exist or not
                    JournalLogger.logDebugPlus(83, 28, src.getAbsolutePath());
                    return false;
                }

                // A failed copy does not stop the loop; the remaining files are still copied and
                // only the overall result turns false.
                boolean allCopied = true;
                for (File policyFile : policyFiles) {
                    try {
                        FileUtil.copyTo(policyFile, new File(target, policyFile.getName()));
                    } catch (IOException e) {
                        allCopied = false;
                        Server.logError(e);
                        JournalLogger.logError(78, 28, new Object[] {policyFile.getAbsolutePath(), target.getAbsolutePath()});
                    }
                }

                if (allCopied) {
                    JournalLogger.logInfo(77, 28, new Object[] {"package to server", pkg.getName()});
                }

                return allCopied;
            }
        },
        /**
         * This syncs policies from the Server's axis repo down to the package
         */
        SERVER_TO_PACKAGE {
            @Override
            public boolean sync(Package pkg) {
                HashSet<String> policyIds = pkg.getAttachedPolicyIDs();
                // No attached policy ids counts as success and leaves the package folder
                // untouched, so stale files stay in that case.
                if (policyIds == null || policyIds.isEmpty()) {
                    JournalLogger.logDebugPlus(79, 28, Server.getAxisRepoPath().toString());
                    return true;
                }
                File srcDir = new File(Server.getAxisRepoPath() + "/policies");
                File targetDir = new File(pkg.gLocalStore.pkgDir, "config/wss/policies");
                /**
                 * Delete the entire /policies folder, this enables the removal of policy files that
                 * are no longer used by any of the services in a package
                 */
                if (targetDir.exists()) {
                    try {
                        FileUtil.rmDir(targetDir);
                    } catch (IOException e) {
                        Server.logError(e);
                        JournalLogger.logError(78, 28, new Object[] {targetDir.getName(), pkg.getName()});
                        return false;
                    }
                }

                // This check comes after the target folder has already been deleted, so a missing
                // server folder leaves the package with no policies folder at all.
                if (!(srcDir.exists() && srcDir.isDirectory())) {
                    JournalLogger.logDebugPlus(76, 28, srcDir.getAbsolutePath());
                    return false;
                }

                if (!targetDir.exists()) {
                    try {
                        if (!targetDir.mkdirs()) {
                            JournalLogger.logDebugPlus(82, 28, targetDir.getAbsolutePath());
                            return false;
                        }
                    } catch (Exception e) {
                        Server.logError(e);
                        return false;
                    }

                }
                File[] matchingFiles = srcDir.listFiles((dir, name) -> {
                    if (name.endsWith(".policy")) {
                        // The suffix ".policy" is 7 characters long, so "abc.policy" (10 chars)
                        // yields the id "abc"; this must stay in step with the endsWith check
                        // above.
                        String baseName = name.substring(0, name.length() - 7); // Remove the last 7 characters
                        return policyIds.contains(baseName); // The policy file matches the required criteria, i.e to be present in policyIdSet
                    }
                    return false;
                });

                // Having no matching files on the server is reported as success, unlike the
                // package-to-server direction, which returns false when no files are found.
                if (matchingFiles == null || matchingFiles.length == 0) {
                    JournalLogger.logDebugPlus(79, 28, pkg.getName());
                    return true;
                }

                /**
                 * Boolean to track copy errors across all policies
                 */
                boolean allCopied = true;

                for (File file : matchingFiles) {
                    try {
                        File destFile = new File(targetDir, file.getName());
                        FileUtil.copyTo(file, destFile);
                    } catch (IOException e) {
                        JournalLogger.logError(78, 28, new Object[] {file.getName(), pkg.getName()});
                        Server.logError(e);
                        allCopied = false;
                    }
                }

                if (allCopied) {
                    JournalLogger.logInfo(77, 28, new Object[] {"server to package", pkg.getName()});
                }

                return allCopied;
            }
        };

        public abstract boolean sync(Package pkg);
    }

    /**
	 * Get a list of locally used policy ids by the package 
	 */
    public HashSet<String> getAttachedPolicyIDs() {
        HashSet<String> policySet = new HashSet<>();
        for (NSWSDescriptor wsd : Namespace.getAllWebServiceDescriptors()) {
            if (wsd.getPackage().getName().equals(this.getName())) {
                wsd.getPolicyAttachmentList()   // Stream over all the policy attachments
                    .stream()
                    .map(WSPolicyAttachment::getPolicyId)   // Extract policy IDs
                    .forEach(policySet::add);   // Add them to HashSet
            }
        }
        return policySet;
    }

    /**
	 * Sync a package's policy files (for web service descriptors) with the server.
	 * The direction can be package -> server or server -> package
	 */
    public void syncPolicies(PolicySyncDirection direction) {
        // The boolean result of the sync is dropped; callers see failures only through the log.
        direction.sync(this);
    }

   /**
    * Remove a replication service.  
    * 
    * @param name name of replication service
    */
    public void removeReplicationService(String name) { 
		removeReplicationService(NSName.create(name)); 
	}


   /**
    * Remove a replication service.  
    * 
    * @param name name of replication service
    */
    public void removeReplicationService(NSName name) { 
		gManifest.removeReplicationService(name); 
	    // save the manifest
    	PackageManager.savePackageConfiguration(gName);
    }


   /**
    * Get all replication services.  
    * 
    * @return vector of replication service ids 
    */
    public Vector getReplicationServices() { return gManifest.getReplicationServices(); }


    /**
     * Get the service entry information for the given name from this package
     */
    public NSService getServiceInfo(String name) {
        return getServiceInfo(NSName.create(name));
    }


    /**
     * Get the service entry information for the given name from this package
     */
    public NSService getServiceInfo(NSName name) {
        NSService ns = null;
        IDataCursor ptr = gServiceEntries.getCursor();
		if (ptr.first(name.getFullName())) {
            // get the existing description object
		    ns = (NSService)ptr.getValue();
	    }
        ptr.destroy();
        return ns;
    }


    /**
     * Load the service description object into the given package.
     */
    public void setServiceInfo(String name, BaseService ns) {
        setServiceInfo(NSName.create(name), ns);
    }


    /**
     * Load the service description object into the given package.
     */
    public void setServiceInfo(NSName name, BaseService ns) {
        // Without a cache or a name this does nothing; a null service instead removes both the
        // cached entry and its description file.
        if (gServiceEntries == null || name == null) return;
        IDataCursor ptr = gServiceEntries.getCursor();
		if (ns != null) {
	        // insertAfter adds a new entry and does not replace an existing key, so lookups
	        // through first() return the earliest entry stored under that name.
	        ptr.insertAfter(name.getFullName(), ns);
	        // make sure there is a NDF available
	        try { 
				// A failed description write is ignored; the service stays in the cache without a
				// matching node file.
				getStore().updateDescription(name, ns.getNodeValues());
			}
			catch (IOException e) { }
		}
		else { // remove service 
			// remove the existing description object
		    if (ptr.first(name.getFullName())) ptr.delete();
        	// remove NDF
        	getStore().deleteDescription(name);
		}
        ptr.destroy();
    }


    public boolean canWrite(NSName name) {
        return(getStore().canWrite(name));
    }


    public void addToNode(NSName name, String fname, Values data) throws IOException {
        gLocalStore.addToNode(name, fname, data);
    }

	
    /**
	 * Return true if the package could potentially contain the given node, as indicated 
	 * by the presence of an NDF for that node in the repository. 
	 */
    public boolean existsDF(NSName name) {
		return(gLocalStore.descriptionExists(name));
    }

    public File getPackageDir() {
		return(gLocalStore.getPackageDir());
    }

	
    public boolean isEnabled() { return gState.isEnabled(); }

	
    public Enumeration getLoaded() { return gState.getLoaded(); }
  
  
    public int incrementRunningSvcCount() {
	    return runningServices.incrementAndGet();
    }


    public int decrementRunningSvcCount() {
	    return runningServices.decrementAndGet();
    }


    /**
     * The counter can go below zero if decrements outnumber increments; this check only reports a
     * positive count.
     */
    public boolean hasRunningServices() { return runningServices.get() > 0; }

    /**
     * Return lastGitUpdate's value for a package
     * @return Long value indicating last time git pull happened
     */
    public long getLastGitUpdate(){
        return lastGitUpdate;
    }

    /**
     * Update lastGitUpdate for a package
     * @param lastUpdate value indicating last time git pull happened
     */
    public void setLastGitUpdate (long lastUpdate){
        lastGitUpdate = lastUpdate;
    }


	// ----------------------------------------------------------
    // Methods which wrap PackageStore methods
	// NOTE: these are deprecated in favour of direct calls to
	// the API available in PackageStore.
	// ----------------------------------------------------------

    static Coder gDFCoder = new XMLCoder(true);


    /**
     * Get the public directory of this package.
     */
	// XXX [[new]] need to audit the use of getPubDir. This approach gets a
	// file on the mounted file system. Better to give PackageStore
	// a method to copy a public resource relative to a relative file path
	// into an OutputStream or PrintWriter.
    @Deprecated
    public File getPubDir() {
		return(gLocalStore.getPubDir());
    }

	
	// XXX [[new]] need to audit the use of getTemplateDir
	// The TemplatesDir concept is utilized for easy invocation of web documents using 
	// the template name. This can probably be implemented in the PackageFS implementation
	// rather than publishing the dir to the core server.
    @Deprecated
    public File getTemplateDir() {
		return(gLocalStore.getTemplateDir(null));
    }


	// XXX [[new]] need to audit the use of getNodeSubDir
    @Deprecated
    public File getNodeSubDir(NSName name) {
        
		File subdir = null;
	    File nodeDir = PackageManager.getNSPath(gLocalStore.getNSDir(), name);
	    if (nodeDir != null) {
			// XXX getNodeName should be NodeName type
            Name node = name.getNodeName();
            // Interface nodes use the namespace path itself; other nodes get a subfolder named
            // after the node.
            if (name.isInterface()) // leaf dir 
                subdir = nodeDir;
            else // separate into subdir
                subdir = new File(nodeDir, node.toString());
        }
        return subdir;
    }


	// XXX [[new]] don't make this public
    @Deprecated
    public void updateDF(NSName name, com.wm.util.Values definition) {
        File df;
		File binFile = null;
        File subdir = getNodeSubDir(name);
        if (subdir != null && !subdir.exists()) subdir.mkdirs();
        name.getNodeName();
        if (name.isInterface()) { 
            df = new File(subdir, IDF_FILE);
        }
        else {
            df = new File(subdir, NDF_FILE);
            binFile = new File(subdir, "node.bin");
        }
        try {
        	// A node.bin file next to the node switches both reading and writing to the binary
        	// coder; interface files are always XML.
        	if (binFile != null && binFile.exists()) {
        		IDataBinCoder binCoder = new IDataBinCoder();
                binCoder.writeToFile(df, definition);
        	} else {
                gDFCoder.writeToFile(df, definition);        				
        	}
        }
        catch (Exception e) {
            Debug2.log(PCKGES0018, 28);
            Debug2.log(PCKGES0019, 28, e.getMessage());
            Server.logError(e);
        }
    }

	
	// XXX [[new]] don't make this public
    @Deprecated
    public void deleteDF(NSName name) {
        File df, nf, test;
        boolean canDeleteSubdir = true;
        File subdir = getNodeSubDir(name);
        if (subdir != null) {
            name.getNodeName();
            if (name.isInterface()) {
                df = new File(subdir, IDF_FILE);
                nf = new File(subdir, Strings.cat(IDF_FILE, _BAK));
                test = new File(subdir, NDF_FILE);
                // If the sibling description (node or interface) still exists, only this file is
                // removed, not the shared folder.
                if (test.exists()) canDeleteSubdir = false;
            }
            else {
                df = new File(subdir, NDF_FILE);
                nf = new File(subdir, Strings.cat(NDF_FILE, _BAK));
                test = new File(subdir, IDF_FILE);
                if (test.exists()) canDeleteSubdir = false;
            }
            if (nf.exists()) nf.delete();
            // With backups enabled the current file replaces any previous .bak; without them the
            // whole folder may be removed recursively.
            if (PackageManager.backupNodes()) 
                df.renameTo(nf);
            else {
                if (canDeleteSubdir)
                    com.wm.util.Files.rmrf(subdir);
                else 
                    df.delete();
            }
        }
        df = null;
        nf = null;
    }

	
	// XXX [[new]] don't make this public
    @Deprecated
    public boolean existsDFDir(NSName name) {
        boolean exists = false;
        File subdir = getNodeSubDir(name);
        if (subdir != null) {
			String rpath = null;
            try {
                rpath = name.getInterfaceName().toString().replace('.', java.io.File.separatorChar);
				String cpath = subdir.getCanonicalPath();
                // The canonical path must end with the dotted interface name mapped to folders, so
                // case or link differences make this false.
                exists = subdir.exists() && cpath.endsWith(rpath);
            }
            catch (Exception e) { exists = false; }
        }
        return exists;
    }

	
	@Deprecated
	public Values getDF(NSName name) {
		File binNode = null;
        File df;
		Values rvals = null;
        File subdir = getNodeSubDir(name);
        if (subdir != null) {
            name.getNodeName();
            if (name.isInterface()) 
                df = new File(subdir, IDF_FILE);
            else
                {
                    df = new File(subdir, NDF_FILE);
                    binNode = new File(subdir,"node.bin");
                }
            if (df.exists()) {
                try { 
                	if (binNode != null && binNode.exists()) {
                		IDataBinCoder binCoder = new IDataBinCoder();
                		rvals =  Values.use(binCoder.readFromFile(df));
                	} else { 
                    		rvals = gDFCoder.readFromFile(df);
                	}
                	
                }
                catch (Exception e) {
                    Debug2.log(PCKGES0020, 28);
                    Debug2.log(PCKGES0019, 28, e.getMessage());
                    Server.logError(e);
                }
            }
        }
        return rvals;
    }

    /**
     * This method recursively resolves required nested packages and return a flat list 
     * of all packages of a package irrespective of their depth.
     * @param pkg
     * @param visitedPackages
     * @return
     */
    private Set<String> findNestedRequiredPackageNames(Package pkg, Set<String> visitedPackages) {
        Set<String> result = new HashSet<>();  // To store the result set

        if(pkg == null) {
            return result;
        }
        
        // The manifest must be set on every package reached, otherwise this throws a
        // NullPointerException.
        String[] reqPkgNames = pkg.getManifest().getRequiredPackageNames();

        // If there are required packages and the current package has not been visited 
        if (reqPkgNames != null && reqPkgNames.length > 0 && !visitedPackages.contains(pkg.getName())) {
            for (String reqPkgName : reqPkgNames) {
                // Add the required package name to the result set
                Package reqPkg = PackageManager.getPackage(reqPkgName);
                // The name is added even when PackageManager has no such package; the recursive
                // call then gets null and returns an empty set.
                result.add(reqPkgName);

                // Recursively find any deeper nested packages
                Set<String> deeperList = findNestedRequiredPackageNames(reqPkg, visitedPackages);
                result.addAll(deeperList);  // Add the deeper packages to the result set
            }
        }

        // Mark the current package as visited only after processing its required packages
        visitedPackages.add(pkg.getName());  


        return result;
    }

    /**
     * This method recursively resolves required nested packages and return a flat list 
     * of non wm packages. It exclude System packages from the output list <has system_package property "yes">
     * @param pkg
     * @param visitedPackages
     * @return
     */
    private Set<String> findNestedRequiredNonWmPackageNames(Package pkg, Set<String> visitedPackages) {
        Set<String> result = new HashSet<>();  // To store the result set

        // A system package contributes nothing, and neither do its own requirements, because the
        // walk stops here; a system package named directly as a requirement is still added by its
        // caller.
        if(pkg == null || pkg.isSystemPackage() == true) {
            return result;
        }
        
        String[] reqPkgNames = pkg.getManifest().getRequiredPackageNames();

        // If there are required packages and the current package has not been visited 
        if (reqPkgNames != null && reqPkgNames.length > 0 && !visitedPackages.contains(pkg.getName())) {
            for (String reqPkgName : reqPkgNames) {
                // Add the required package name to the result set
                Package reqPkg = PackageManager.getPackage(reqPkgName);
                result.add(reqPkgName);

                // Recursively find any deeper nested packages
                Set<String> deeperList = findNestedRequiredNonWmPackageNames(reqPkg, visitedPackages);
                result.addAll(deeperList);  // Add the deeper packages to the result set
            }
        }

        // Mark the current package as visited only after processing its required packages
        visitedPackages.add(pkg.getName());  
        return result;
    }

    
    /**
     * This method returns all nested required packages as flat list
     * @return
     */
    public String[] getNestedRequiredPackageNames(){
        Set<String> nestedReqPkgNames = findNestedRequiredPackageNames(this, new HashSet<String>());
        return nestedReqPkgNames.toArray(new String[nestedReqPkgNames.size()]);
    }

    /**
     * This method returns all nested required Non wm packages as flat list
     * @return
     */
    public String[] getNestedRequiredNonWmPackageNames(){
        Set<String> nestedReqPkgNames = findNestedRequiredNonWmPackageNames(this, new HashSet<String>());
        return nestedReqPkgNames.toArray(new String[nestedReqPkgNames.size()]);
    }

    /**
     * This method checks if given package is present in this package's nested required packages or not 
     * and returns boolean accordingly.
     * @param findPkgName
     * @return boolean
     */
    public boolean findRequiredNestedPackage(String findPkgName){
        boolean result = false;
        
        Set<String> nestedReqPkgNames = findNestedRequiredPackageNames(this, new HashSet<String>());

        if(findPkgName!= null && nestedReqPkgNames.contains(findPkgName)){
            result = true;
        }

        return result;
    }

    /**
     * Checks whether the manifest's "system_package" property is set to "yes".
     * @return true/false
     */
    @Override
    public boolean isSystemPackage() {
        Manifest manifest = this.getManifest();
        Values iValues = manifest.getProperties().immutable();
        // A missing manifest or missing properties fails here; only the exact lowercase value
        // "yes" counts as a system package.
        if(iValues.getValue("system_package") == null) {
            return false;
        }
        return iValues.getValue("system_package").equals("yes");
    }
}
