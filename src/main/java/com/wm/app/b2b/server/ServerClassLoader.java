/*
 * Loads classes and resources for server packages, with one loader per package plus a global
 * loader that has no package and searches the package loaders instead. Package loaders are built
 * by addPackage or reset from the package's classes.zip, its jar directory, its class directory
 * and its resource directories. They are kept per workspace in workspacePkgs, and they are marked
 * defunct and emptied when reset or deleted, with registered listeners told before and after each
 * change. A lookup first searches the loader's own paths, then the loaders of required packages,
 * or for the global loader, priority packages and then every root package. The global loader also
 * caches resolved classes and evicts those whose defining loader has become defunct.
 */
package com.wm.app.b2b.server;

import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Streams;
import com.wm.util.ValidationsUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * The parent is the application class loader, so the standard parent-first loadClass asks it
 * before findClass searches package paths.
 */
public class ServerClassLoader extends ClassLoader {

	/**
	 * Set from the system property watt.server.serverclassloader.debug in the static block;
	 * together with _trace it switches on output through log.
	 */
	protected static final boolean _debug;

	/**
	 * Besides enabling log output, this makes loadClass print a stack trace on each cache miss of
	 * the global loader.
	 */
	protected static final boolean _trace; 
	
	protected static boolean isDebug(){
		return _debug||_trace;
	}

	/**
	 * When false, loadClass bypasses the global class cache and goes straight to the standard
	 * ClassLoader path; it defaults to true when the system property is absent.
	 */
	private static final boolean cacheClasses = Boolean.valueOf(System.getProperty("watt.server.cacheClasses", "true"));

	/**
	 * This is the list of blacklisted class names which will be ignored by the ServerClassLoader
	 */
	private final String defaultBlackListClasses = "java.lang.ObjectCustomizer;com.talrero.portal.portlet.wm_xt_staticrole.StaticroleThingCustomizer;com.talrero.portal.portlet.wm_xt_userprofileprovider.UserprofileproviderThingCustomizer;com.talrero.portal.service.meta2.storage.impl.FormCustomizer;com.talrero.portal.service.meta2.thing.impl.ThingBasedCustomizer;com.talrero.portal.service.meta2.thing.impl.ThingCustomizer;com.talrero.portal.service.meta2.thing.impl.ThingInfoBaseCustomizer;";

	/** The list of blacklisted class names is derived from the property: 'watt.server.serverclassloader.ignoreClasses'.
	 *  If this property is available then this list will be taken otherwise the list of blacklisted class names is the default list.
	 */
	private String blackListClasses = Config.getProperty(defaultBlackListClasses, "watt.server.serverclassloader.ignoreClasses");

	/**
	 * Controls whether local lookups consult the name caches built by cachePackageClasses instead
	 * of probing every path on each request; defaults to true.
	 */
	protected boolean cachePackageClasses = Boolean.valueOf(System.getProperty("watt.server.cacheAvailablePackageClasses", "true"));
	/**
	 * Forced to true after the first local lookup triggers caching, so the scan of directories and
	 * archives runs once per loader instance.
	 */
	protected boolean cachePackageClassesDone;

	/**
	 * The global loader with no package; created lazily by getCurrent and replaced by reset().
	 */
	static ServerClassLoader gLoader;
	private static ConcurrentHashMap pkgs = new ConcurrentHashMap(1);
	/**
	 * Maps a workspace id to that workspace's map from package name to loader; the entry under
	 * _ROOT holds the root workspace's loaders.
	 */
	static ConcurrentHashMap workspacePkgs= new ConcurrentHashMap(1);
	// Writer used for the debug log output
	private static PrintWriter fileWriter = null;

	// Cache of previously loaded classes, keyed by their class names
	protected ConcurrentHashMap loaded = new ConcurrentHashMap();
	/**
	 * Used only by the global loader in loadClass, where it is read and written inside
	 * synchronized(this).
	 */
	protected HashMap<String, Class> allLoadedClasses = new HashMap<String, Class>();

	// List of directories used by the classloader to find resources and
	// classes.
	protected Vector cldirs = new Vector(1);
	/**
	 * Resource directories are searched before archives and class directories, for both resources
	 * and class files.
	 */
	protected Vector resdirs = new Vector(1);

	// List of jar files used by the classloader to find classes.
	protected Vector jars = new Vector(1);

	/**
	 * Holds every file found under resdirs at caching time, keyed as directory joined with file
	 * name, so a request for a/b.txt under /r matches the key /r/a/b.txt.
	 */
	protected Set<File> resourcesCache = Collections.synchronizedSet(new HashSet<File>());
	/**
	 * Holds entry names from all archives together, with any versioned prefix removed; it records
	 * only that some archive held a name, not which one.
	 */
	protected Set<String> jarsCache = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Holds every file found under cldirs at caching time, keyed the same way as resourcesCache.
	 */
	protected Set<File> classesCache = Collections.synchronizedSet(new HashSet<File>());

	/**
	 * Set when the loader is reset or deleted; the global loader checks it to evict cached classes
	 * that this loader defined.
	 */
	boolean defunct;
	/**
	 * Package served by this loader; null for the global loader, which then has no local paths and
	 * searches other loaders instead.
	 */
	String pkg;

	protected ClassLoader myLoader;
	
	// Packages whose classloaders are asked first when no package is set
	private LinkedHashSet priorityPkgList= null;

	/**
	 * Builds the global loader; only this constructor assigns fileWriter and reads the package
	 * priority list.
	 */
	public ServerClassLoader() {
		super(com.wm.app.Application.getApplicationClassLoader());
		fileWriter = new PrintWriter(System.out);
		this.loaded = new ConcurrentHashMap(101);
		this.defunct = false;
		//use this classloader as client classes loader (tied to IS)
		myLoader = getClass().getClassLoader();
		// The value is comma separated: for example " a, ,b " gives the ordered set {a, b},
		// because tokens are trimmed, empty ones are dropped, and LinkedHashSet keeps first-seen
		// order while ignoring repeats.
		String pkgList = Config.getProperty("watt.server.classloader.pkgpriority");
		if ((pkgList != null) && (pkgList.trim().length() != 0)) {
			priorityPkgList= new LinkedHashSet();
				StringTokenizer t = new StringTokenizer(pkgList, ",");
			while (t.hasMoreTokens()) {
				String token = ((String) t.nextToken()).trim();
						if (token.length() > 0) {
					priorityPkgList.add(token);
						}
					}
			}
	}

	/**
	 * Builds a loader for one package with empty path lists; callers add classes.zip, jars and
	 * directories afterwards.
	 */
	public ServerClassLoader(String pkg) {
		super(com.wm.app.Application.getApplicationClassLoader());
		this.pkg = pkg;
		//use this classloader as client classes loader (tied to IS)
		myLoader = getClass().getClassLoader();
	}

	/**
	 * Picks the loader type from the package manifest: a classloader property equal to package,
	 * ignoring case, gives a PackageClassLoader, while any other value, no property or no manifest
	 * gives a plain ServerClassLoader.
	 */
	private static ServerClassLoader create(String pkg) {
		Manifest m = PackageManager.getManifest(pkg);
		if(m != null) {
			String ctype = (String)m.getProperty("classloader");
			if(ctype != null && "package".equalsIgnoreCase(ctype)) {
				return (new PackageClassLoader(pkg));
			}
		}
		return (new ServerClassLoader(pkg));
	}

	/**
	 * Delegates to the global loader, so getCurrent must have created it first.
	 */
	public static Class locateClass(String name) throws ClassNotFoundException {
		return (gLoader.loadClass(name));
	}

	/**
	 * Creates the global loader on first call and returns the same instance afterwards until
	 * reset() replaces it.
	 */
	public static ServerClassLoader getCurrent() {
		if(gLoader == null) {
			gLoader = new ServerClassLoader();
		}
		return gLoader;
	}

	/**
	 * Looks in the current workspace's map, then the root map; if neither holds the package, it
	 * creates a loader with no paths and publishes it with putIfAbsent, so concurrent callers end
	 * up sharing one instance.
	 */
	public static ServerClassLoader getPackageLoader(String pkg) {
		ServerClassLoader sc = (ServerClassLoader)getPkgs().get(pkg);
		if(sc == null) {
			sc = (ServerClassLoader)getRootPkgs().get(pkg);
		}
		
		if(sc == null) {
			sc = create(pkg);
		
			ServerClassLoader alreadyCached = (ServerClassLoader)getPkgs().putIfAbsent(pkg, sc);
		
			if(alreadyCached!= null) {
				//other thread beat us to it so we use their classloader
				sc=alreadyCached;
			}
		}

		return sc;
	}

	/*
	 * This is done to support multitenancy, where the InvokeState will have a workspaceID to map the
	 * classloader of a particular package to that workspace
	 */
	public static void setPackageLoader(String pkg, ServerClassLoader scl) {
		// Registers scl under pkg in the map for the calling thread's workspace, creating an
		// InvokeState and that map when missing; a null loader is ignored.
		if(scl != null) {
			if(InvokeState.getCurrentState() == null) {
				InvokeState.setCurrentState(new InvokeState());
			}
			String workspaceId = InvokeState.getCurrentState().getWorkspaceIdOrRoot();
			// This local map shadows the static field of the same name.
			ConcurrentHashMap pkgs = (ConcurrentHashMap) workspacePkgs.get(workspaceId);
			if (pkgs== null) {
				pkgs= new ConcurrentHashMap();
				workspacePkgs.put(workspaceId, pkgs);
			}
			pkgs.put(pkg, scl);
		}
	}



	/**
	 * Marks the global loader defunct, empties its paths and caches, and installs a new global
	 * loader; gLoader must already exist.
	 */
	public static void reset() {
		gLoader.defunct = true;
		gLoader.clean();
		gLoader = new ServerClassLoader();
	}

	/**
	 * Listeners are told before and after in every case, but the loader is rebuilt only when
	 * from_resetclasses is true and the current workspace already holds a loader for pkg; the new
	 * loader gets classes.zip, the jar directory, the class directory and the resource directory.
	 */
	public static void reset(String pkg, boolean from_resetclasses) throws IOException, ZipException {
		notifyPreReset(pkg, from_resetclasses);
		if(from_resetclasses) {
			ServerClassLoader sc = (ServerClassLoader)getPkgs().get(pkg);
			if(sc != null) {
				sc.defunct = true;
				sc.clean();
				sc = create(pkg);
				Resources res = Server.getResources();
				// classes.zip goes in before the jar directory, so its entries come first when
				// lookupJarFile walks jars in order.
				sc.addJar(new File(res.getPackageCodeDir(pkg), "classes.zip"));
				Manifest m = PackageManager.getManifest(pkg);
				// A package counts as a system package when its name starts with wm in any case or
				// its manifest says so; system packages always get their jar directory, others
				// only when Config allows package jars.
				boolean isSytemPkg = pkg.toLowerCase().startsWith("wm") || m.isSystemPkg();
				if(isSytemPkg || Config.isPackageJarLoadAllowed()) {
					sc.addJarDir(res.getPackageJarsDir(pkg));
				}
				sc.addClassDir(res.getPackageClassDir(pkg));
				sc.addResourceDir(res.getPackageResourceDir(pkg));
				getPkgs().put(pkg, sc);
				
			}
		}
		notifyPostReset(pkg, from_resetclasses);
	}
	
	/**
	 * Replaces the loader without adding any paths here, unlike the two-argument form; nothing is
	 * replaced when the current workspace has no loader for pkg.
	 */
	public static void reset(String pkg) {
		notifyPreReset(pkg);
		ServerClassLoader sc = (ServerClassLoader)getPkgs().get(pkg);
		if(sc != null) {
			sc.defunct = true;
			sc.clean();
			sc = create(pkg);
			getPkgs().put(pkg, sc);
		} 
		notifyPostReset(pkg);
	}

	/**
	 * Creates and registers a package loader. Path order sets lookup order within each kind:
	 * classes.zip precedes jars from the jar directory, and the package resource directory
	 * precedes the deprecated one. The add methods skip missing files and directories without
	 * error.
	 */
	public static void addPackage(String pkgName) throws IOException, ZipException
	{
		notifyPreAddPackage(pkgName);
	        Resources res = Server.getResources();
		ServerClassLoader scl = create(pkgName);
		scl.addJar(new File(res.getPackageCodeDir(pkgName), "classes.zip"));
		Manifest m = PackageManager.getManifest(pkgName);
		boolean isSytemPkg = pkgName.toLowerCase().startsWith("wm") || m.isSystemPkg();
		if (isSytemPkg || Config.isPackageJarLoadAllowed()) {
		     scl.addJarDir(res.getPackageJarsDir(pkgName));
		}
		scl.addClassDir(res.getPackageClassDir(pkgName));
		scl.addResourceDir(res.getPackageResourceDir(pkgName));
		scl.addResourceDir(res.getDeprecatedPackageResourceDir(pkgName));
		// put replaces any loader already registered under this name without marking the old one
		// defunct.
		getPkgs().put(pkgName, scl);
		notifyPostAddPackage(pkgName);
	}

	/**
	 * Returns before any notification when the current workspace has no loader for pkgName.
	 */
	public static void delPackage(String pkgName)
	{
		ServerClassLoader scl = (ServerClassLoader)getPkgs().get(pkgName);
		if (scl == null) {
			return;
		}
		notifyPreDeletePackage(pkgName);
		scl.defunct = true;
		scl.clean();
		getPkgs().remove(pkgName);
		//this is to remove the workspace entry if no more pkgs are loaded for this workspace
		if(InvokeState.getCurrentState() == null) {
			InvokeState.setCurrentState(new InvokeState());
		}
		String workspaceId = InvokeState.getCurrentState().getWorkspaceIdOrRoot();
        // Drops the workspace's map once its last package is gone; getPkgs recreates an empty one
        // on demand.
        if(((Map)workspacePkgs.get(workspaceId)).isEmpty())  {
        	workspacePkgs.remove(workspaceId);
        }
		notifyPostDeletePackage(pkgName);
	}

	public boolean isDefunct()
	{
		return this.defunct;
	}

	/**
	 * Loads and links the class through the two-argument loadClass, so the global loader's cache
	 * applies.
	 */
	public Class forName(String name)
		throws ClassNotFoundException
	{
		return loadClass(name, true);
	}

	/**
	 * Searches this loader's own paths first and then the dependency chain; url starts null, so
	 * the local check always runs.
	 */
	protected URL findResource(String name)
	{
		URL url = null;
		if(isDebug()) ServerClassLoader.log("ServerClassLoader.findResource : "+name);
		if(url == null) {
			url = findResourceLocally(name);
		}
		if(url == null) {
			url = findResourceInDepChain(name);
                }
		return url;
	}

	/**
	 * Returns the first non-null enumeration, either local matches of a single kind of path or
	 * those of the first dependency loader that has any; results are not merged across loaders.
	 */
	protected Enumeration<URL> findResources(String name)
		throws IOException
	{
		if(isDebug()) ServerClassLoader.log("ServerClassLoader.findResources : "+name);
		Enumeration<URL> urls = findResourcesLocally(name);
		if(urls == null) {
			urls = findResourcesInDepChain(name);
		}
		return urls;
	}

	/*
	 * First check against the local i.e. target package
	 */
	protected URL findResourceLocally(String name)
	{
		// The global loader has no paths of its own.
		if(pkg == null) {
			return null;
		}
		// The first lookup on this loader fills the name caches; later calls skip the scan even if
		// part of it failed, since the flag is set to true here regardless.
		if(cachePackageClasses && !cachePackageClassesDone) {
			if(isDebug()) ServerClassLoader.log("findResourceLocally:ServerClassLoader ("+pkg+"): Started caching.");
			cachePackageClasses();
			if(isDebug()) ServerClassLoader.log("findResourceLocally:ServerClassLoader ("+pkg+"): Completed caching.");
			cachePackageClassesDone = true;
		}

		// Order decides which copy wins: a resource directory beats an archive, and an archive
		// beats a class directory.
		File rfile = cacheLookupResourceFile(name);
		if( rfile!= null) {
			try {
				return(rfile.toURL());
			} catch(MalformedURLException mue) {
				JournalLogger.log(49, 28, name);
				AuditLogManager.errorLog(mue);
				return(null);
			}
		} else {
			File jarfile = cacheLookupJarFile(name);
			if(jarfile != null) {
				try {
					// For example, a.txt held in /p/lib/x.jar becomes
					// jar:file:/p/lib/x.jar!/a.txt.
					return(createJarFileUrl(jarfile, name));
				} catch(MalformedURLException mue) {
					JournalLogger.log(49, 28, name);
					AuditLogManager.errorLog(mue);
					return(null);
				}
			} else {
				File cfile = cacheLookupClassFile(name);
				if(cfile != null) {
					try {
						return(cfile.toURL());
					} catch(MalformedURLException mue) {
						JournalLogger.log(49, 28, name);
						AuditLogManager.errorLog(mue);
						return(null);
					}
				}
			}
		}
		return(null);
	}

	/*
	 * First check against the local i.e. target package
	 */
	protected Enumeration<URL> findResourcesLocally(String name)
	{
		if(pkg == null) {
			return null;
		}
		// Unlike findResourceLocally, this probes the directories and archives directly rather
		// than the caches, and returns all matches of the first kind that has any.
		List<File> rfiles = lookupResourceFiles(name);
		if( rfiles != null) {
			try {
				return convertFilesToURLs(rfiles);
			} catch(MalformedURLException mue) {
				JournalLogger.log(49, 28, name);
				AuditLogManager.errorLog(mue);
				return(null);
			}
		} else {
			List<File> jarfiles = lookupJarFiles(name);
			if(jarfiles != null) {
				try {
					return(convertJarFilesToURLs(jarfiles, name));
				} catch(MalformedURLException mue) {
					JournalLogger.log(49, 28, name);
					AuditLogManager.errorLog(mue);
					return(null);
				}
			} else {
				List<File> cfiles = lookupClassFiles(name);
				if(cfiles != null) {
					try {
						return(convertFilesToURLs(cfiles));
					} catch(MalformedURLException mue) {
						JournalLogger.log(49, 28, name);
						AuditLogManager.errorLog(mue);
						return(null);
					}
				}
			}
		}
		return(null);
	}

	/**
	 * Builds one jar URL per archive, all pointing at the same entry name.
	 */
	private Enumeration<URL> convertJarFilesToURLs(List<File> jarFiles, String name) throws MalformedURLException {
		Vector<URL> urls = new Vector<URL>();
		for(File jarFile: jarFiles) {
			urls.add(createJarFileUrl(jarFile, name));
		}
		return urls.elements();
	}

	private Enumeration<URL> convertFilesToURLs(List<File> rfiles) throws MalformedURLException {
		Vector<URL> urls = new Vector<URL>();
		for(File file: rfiles) {
			urls.add(file.toURI().toURL());
		}
		return urls.elements();
	}

	/**
	 * The non-short-circuit & runs all three scans even when one fails, so each cache is as
	 * complete as it can be; the result is true only if every scan succeeded. Synchronized so that
	 * scans on this loader run one at a time.
	 */
	protected synchronized void cachePackageClasses() {
		cachePackageClassesDone = cacheResourceFiles() & cacheJarFiles() & cacheClassFiles();
	}

	private boolean cacheResourceFiles() {
		boolean rc = true;
		for(Object resDirObj: resdirs) {
			File resDir = (File)resDirObj;
			rc &= cacheResourceDir(resDir);
		}
		return rc;
	}

	/**
	 * Walks the tree recursively; results of the nested calls are ignored, so a failure deep in
	 * the tree is logged while the top-level call can still return true.
	 */
	private boolean cacheResourceDir(File dir) {
		try {
			if(dir.isDirectory()) {
				File[] resourceFiles = dir.listFiles();
				for(File resourceFile: resourceFiles) {
					if(resourceFile.isDirectory()) {
						cacheResourceDir(resourceFile);
					} else {
						resourcesCache.add(new File(dir, resourceFile.getName()));
					}
				}
			}
			return true;
		} catch(Throwable t) {
			JournalLogger.logWarning(55, 28, dir, t.getMessage());
			return false;
		}
	}

	/**
	 * Combines the results of scanning every class directory, visiting them in the order they were
	 * added.
	 */
	private boolean cacheClassFiles() {
		boolean rc = true;
		for(int i=0; i<cldirs.size(); i++) {
			File resDir = (File)cldirs.elementAt(i);
			rc &= cacheClassDir(resDir);
		}
		return rc;
	}

	/**
	 * Same recursive walk as cacheResourceDir, filling classesCache from a class directory.
	 */
	private boolean cacheClassDir(File dir) {
		try {
			if(dir.isDirectory()) {
				File[] classFiles = dir.listFiles();
				for(File classFile: classFiles) {
					if(classFile.isDirectory()) {
						cacheClassDir(classFile);
					} else {
						classesCache.add(new File(dir, classFile.getName()));
					}
				}
			}
			return true;
		} catch(Throwable t) {
			JournalLogger.logWarning(55, 28, dir, t.getMessage());
			return false;
		}
	}

	/**
	 * One scan per archive; a broken archive logs a warning and makes the result false, but the
	 * remaining archives are still read.
	 */
	private boolean cacheJarFiles() {
		boolean rc = true;
		for(Object jarObj: jars) {
			File jarDir = (File)jarObj;
			rc &= cacheJarFile(jarDir);
		}
		return rc;
	}

	private static final String META_INF_VERSIONS="META-INF/versions/";
	/**
	 * Strips a multi-release prefix so versioned entries are cached under their plain name:
	 * META-INF/versions/9/a/B.class loses the prefix, giving 9/a/B.class, then the text up to the
	 * next slash, giving a/B.class. Other names, and null, come back unchanged.
	 */
	private String getBaseName(String name) {
		if (name != null && name.startsWith(META_INF_VERSIONS)) {
			String str= name.substring(META_INF_VERSIONS.length());
			str= str.substring(str.indexOf("/")+1);
			return str; // Return Name after removing the version
		}
		return name;
	}

	/**
	 * Records only entries that are files, not directories; the archive is closed in finally even
	 * when reading fails.
	 */
	private boolean cacheJarFile(File jarDir) {
		ZipFile zFile = null;
		try {

			zFile = new ZipFile(jarDir);
			Enumeration<? extends ZipEntry> zipEntry = zFile.entries();
			while (zipEntry.hasMoreElements()) {
				ZipEntry entry = zipEntry.nextElement();
				if (!entry.isDirectory()) {
					jarsCache.add(getBaseName(entry.getName()));

				}
			}
			return true;
		} catch(Throwable t) {
			JournalLogger.logWarning(55, 28, jarDir, t.getMessage());
			return false;
		} finally {
			try {
				if(zFile != null) {
					zFile.close();
				}
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Asks other packages' loaders for a resource and returns the first hit. A package loader asks
	 * the required packages from its manifest in listed order, looking each up in the current
	 * workspace and then the root map. The global loader asks every root package except itself.
	 * Packages that answered nothing are added to this thread's record for the name.
	 */
	protected URL findResourceInDepChain(String name)
	{
		URL url = null;
		// The record is reused only while it belongs to the same name; a different name starts a
		// fresh record, so a package that missed one name is still asked for the next.
		PackagesTraversedInfo pkgInfo = (PackagesTraversedInfo)pkgsTraversed.get();
		if(pkgInfo == null) {
			pkgInfo = new PackagesTraversedInfo();
			pkgInfo.setClassName(name);
			pkgsTraversed.set(pkgInfo);
		} else {
		     	if(!pkgInfo.getClassName().equals(name)) {
				pkgInfo = new PackagesTraversedInfo();
				pkgInfo.setClassName(name);
				pkgsTraversed.set(pkgInfo);
		     	}
		}
		// A package unknown to PackageManager, or one without a manifest, has no dependencies to
		// ask.
		if(pkg != null) { //using a pkg classloader
			// get the package based on the pkg name
			Package p = PackageManager.getPackage(pkg);
			if(p == null) {
				return null;
			}
			// get the manifest for this package
			Manifest m = p.getManifest();
			if(m == null) {
				return null;
			}
			// get the list of packages that this pkg depends on
			String[] depends = m.getRequiredPackageNames();
			if(depends != null) {
				// for each package in the list, find the package's
				// classloader and ask it if it has a resource for the
				// current name
				for(int i=0; i<depends.length; i++) {
					// Null entries, disabled packages and packages already recorded for this name
					// on this loader are skipped.
					if(depends[i] != null && PackageManager.isEnabled(depends[i]) && !pkgInfo.hasPackage(depends[i])) {
						ServerClassLoader loader = (ServerClassLoader)getPkgs().get(depends[i]);
						if(loader == null) {
							loader = (ServerClassLoader)getRootPkgs().get(depends[i]);
						}
						if(loader != null) {
							// The dependency's findResource checks its own paths and then its own
							// dependencies.
							url = loader.findResource(name);
							if(url != null) {
								return url;
							}
							pkgInfo.addPackage(depends[i]);
						}
					} else {
						if(isDebug()) ServerClassLoader.log("ServerClassLoader.findResourceInDepChain : skipped package "+depends[i]+" for "+name);
					}
				}
			}
		} else {
			// if no pkg, then use all the pkg classloaders to see if
			// they have a resource that matches this name
			if(isDebug()) log("ServerClassLoader.findResourceInDepChain : "+name);
			// Map key order is not defined, so when several packages hold the same name, which one
			// answers is not fixed.
			Enumeration en = getRootPkgs().keys();
			while(en.hasMoreElements()) {
				String pkgName = (String)en.nextElement();
				if(pkgName != null && PackageManager.isEnabled(pkgName) && !pkgInfo.hasPackage(pkgName)) {
					ServerClassLoader loader = (ServerClassLoader)getRootPkgs().get(pkgName);
					if(loader != null && loader != this) {
						url = loader.findResource(name);
						if(url != null) {
							return url;
						}
						pkgInfo.addPackage(pkgName);
					}
				} else {
					if(isDebug()) log("ServerClassLoader.findResourceInDepChain : skipped package "+pkgName+" for "+name);
				}
			}
		}
		return null;
	}

	/**
	 * Mirrors findResourceInDepChain for enumerations; findResources returns null only when
	 * nothing matched, so a package with no matches lets the search move on.
	 */
	protected Enumeration<URL> findResourcesInDepChain(String name) throws IOException
	{
		Enumeration<URL> url = null;
		PackagesTraversedInfo pkgInfo = (PackagesTraversedInfo)pkgsTraversed.get();
		if(pkgInfo == null) {
			pkgInfo = new PackagesTraversedInfo();
			pkgInfo.setClassName(name);
			pkgsTraversed.set(pkgInfo);
		} else {
		     	if(!pkgInfo.getClassName().equals(name)) {
				pkgInfo = new PackagesTraversedInfo();
				pkgInfo.setClassName(name);
				pkgsTraversed.set(pkgInfo);
		     	}
		}
		if(pkg != null) { //using a pkg classloader
			// get the package based on the pkg name
			Package p = PackageManager.getPackage(pkg);
			if(p == null) {
				return null;
			}
			// get the manifest for this package
			Manifest m = p.getManifest();
			if(m == null) {
				return null;
			}
			// get the list of packages that this pkg depends on
			String[] depends = m.getRequiredPackageNames();
			if(depends != null) {
				// for each package in the list, find the package's
				// classloader and ask it if it has resources for the
				// current name
				for(int i=0; i<depends.length; i++) {
					if(depends[i] != null && PackageManager.isEnabled(depends[i]) && !pkgInfo.hasPackage(depends[i])) {
						ServerClassLoader loader = (ServerClassLoader)getPkgs().get(depends[i]);
						if(loader == null) {
							loader = (ServerClassLoader)getRootPkgs().get(depends[i]);
						}
						if(loader != null) {
							url = loader.findResources(name);
							if(url != null) {
								return url;
							}
							pkgInfo.addPackage(depends[i]);
						}
					} else {
						if(isDebug()) ServerClassLoader.log("ServerClassLoader.findResourcesInDepChain : skipped package "+depends[i]+" for "+name);
					}
				}
			}
		} else {
			// if no pkg, then use all the pkg classloaders to see if
			// they have resources that match this name
			if(isDebug()) log("ServerClassLoader.findResourceInDepChain : "+name);
			Enumeration en = getRootPkgs().keys();
			while(en.hasMoreElements()) {
				String pkgName = (String)en.nextElement();
				if(pkgName != null && PackageManager.isEnabled(pkgName) && !pkgInfo.hasPackage(pkgName)) {
					ServerClassLoader loader = (ServerClassLoader)getRootPkgs().get(pkgName);
					if(loader != null && loader != this) {
						url = loader.findResources(name);
						if(url != null) {
							return url;
						}
						pkgInfo.addPackage(pkgName);
					}
				} else {
					if(isDebug()) log("ServerClassLoader.findResourcesInDepChain : skipped package "+pkgName+" for "+name);
				}
			}
		}
		return null;
	}

	/**
	 * The standard loadClass calls this after the parent fails. Search order is this package's own
	 * paths, then other packages, then the system class loader for a few JDK name prefixes;
	 * otherwise a new ClassNotFoundException carrying only the name is thrown. A name that appears
	 * in blackListClasses followed by a semicolon returns null instead of throwing.
	 */
	protected Class findClass(String name) throws ClassNotFoundException
	{
		if(isDebug()) ServerClassLoader.log("ServerClassLoader ("+pkg+"): looking for class "+name);
		// For example, java.lang.ObjectCustomizer becomes java.lang.ObjectCustomizer; which is in
		// the default list, so the class is not searched.
		if (blackListClasses.contains(name+";")) {
			return null;
		}
		try
		{
			// first lookup if the class belongs to the package.
			return findClassLocally(name);
		} catch(ClassNotFoundException e) {
			//also check in other packages of the classloader hierarchy.
			try {
				return findClassInDepChain(name);
			} catch(ClassNotFoundException e1) {
				//certain JDK classes are supposed to be loaded by the
				//System Class Loader:
				//1. com.sun.crypto*
				//2. sun.security*
				//3. sun.uti.resources*
				if (name != null && (name.startsWith("com.sun.crypto") || name.startsWith("sun.security")
						|| name.startsWith("sun.uti.resources"))) {
					return getSystemClassLoader().loadClass(name);
				}

				throw new ClassNotFoundException(name);
			}
		}
	}

	/**
	 * Reads the class bytes from the first local location that has them, in the same order used
	 * for resources. Unreadable bytes and absent classes both become ClassNotFoundException, which
	 * findClass answers by moving on to the dependency chain.
	 */
	protected Class findClassLocally(String name) throws ClassNotFoundException
	{
		Class c;
		byte[] b;
		File rfile, jarfile, cfile;
		if(pkg == null) {
			throw new ClassNotFoundException(name);
		}
		// For example, a.b.C becomes a/b/C.class, the path form used as keys in the caches,
		// archives and directories.
		String clname = name.replace('.', '/') + ".class";
		if(cachePackageClasses && !cachePackageClassesDone) {
			if(isDebug()) ServerClassLoader.log("findClassLocally:ServerClassLoader ("+pkg+"): Started caching.");
			cachePackageClasses();
			if(isDebug()) ServerClassLoader.log("findClassLocally:ServerClassLoader ("+pkg+"): Completed caching.");
			cachePackageClassesDone = true;
		}
		// A hit in a resource directory returns at once; the archive and class-directory branches
		// share the final return.
		rfile = cacheLookupResourceFile(clname);
		if(rfile != null) {
			b = bytesFromFile(rfile);
			if(b == null) {
				throw new ClassNotFoundException(name);
			}
			return classFromBytes(b, name);
		}
		jarfile = cacheLookupJarFile(clname);
		if(jarfile != null) {
			b = bytesFromZip(jarfile, clname);
			if(b == null) {
				throw new ClassNotFoundException(name);
			}
			c = classFromBytes(b, name);
		} else {
			cfile = cacheLookupClassFile(clname);
			if(cfile != null) {
				b = bytesFromFile(cfile);
				if(b == null) {
					throw new ClassNotFoundException(name);
				}
				c = classFromBytes(b, name);
			} else {
				throw new ClassNotFoundException(name);
			}
		}
		return c;
	}

	/**
	 * Returns null after logging on any read error, which callers turn into
	 * ClassNotFoundException; the stream is closed in finally.
	 */
	private byte[] bytesFromFile(File inFile) throws ClassNotFoundException {
		InputStream strm = null;
		try {
			strm = new FileInputStream(inFile);
			return Streams.readFully(strm);
		} catch(Throwable t) {
			if(isDebug()) Server.logError(t);
			JournalLogger.log(48, 28, inFile.getName());
			AuditLogManager.errorLog(t);
			return null;
		} finally {
			try {
				if(strm != null) {
					strm.close();
				}
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Unless the Config property jdk.util.jar.enableMultiRelease is false, the archive is opened
	 * as a multi-release JarFile for the running JDK version, so a versioned copy of the entry is
	 * read when present. Any failure is logged and yields null.
	 */
	private byte[] bytesFromZip(File inFile, String inName) throws ClassNotFoundException {
		ZipFile zFile = null;
		InputStream strm = null;
		try {
			ZipEntry zEntry = null;
			boolean isMultiReleaseEnabled = true;
			String value = Config.getProperty("jdk.util.jar.enableMultiRelease");
			if ("false".equalsIgnoreCase(value)) {
				isMultiReleaseEnabled = false;
			}
			if (isMultiReleaseEnabled) {
				zFile = new JarFile(inFile, true, ZipFile.OPEN_READ, JarFile.runtimeVersion());
				zEntry = ((JarFile)zFile).getJarEntry(inName);
			} else {
				zFile = new ZipFile(inFile);
				zEntry = zFile.getEntry(inName);
			}
			strm = zFile.getInputStream(zEntry);
			return Streams.readFully(strm);
		} catch(Throwable t) {
			if(isDebug()) Server.logError(t);
			JournalLogger.log(48, 28, inFile.getName());
			AuditLogManager.errorLog(t);
			return null;
		} finally {
			try {
				if(zFile != null) {
					// The stream is closed only when the archive was opened; closing a ZipFile
					// also closes streams it handed out.
					if(strm != null) strm.close();
					zFile.close();
				}
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Defines the class in this loader and records it in loaded. If no java.lang.Package exists
	 * for the name's prefix, one is defined first, for example a.b for a.b.C; a name without a dot
	 * skips this step. Any failure, such as malformed bytes or a second definition of the same
	 * name, is logged and rethrown as ClassNotFoundException with the cause attached.
	 */
	private Class classFromBytes(byte[] inBytes, String inName) throws ClassNotFoundException {
		try
		{
			if(isDebug()) ServerClassLoader.log("ServerClassLoader ("+this.pkg+"): defining class "+inName);
			int pkgIndex = inName.lastIndexOf('.');
			if(pkgIndex != -1) {
				String pkgName = inName.substring(0, pkgIndex);
				java.lang.Package pkg = getPackage(pkgName);
				if(pkg == null) {
					definePackage(pkgName, null ,null ,null ,null ,null ,null, null);
				}
			}
			Class c = defineClass(inName, inBytes, 0, inBytes.length);
			loaded.put(inName, c);
			return c;
		} catch(Throwable t) {
			if(isDebug()) t.printStackTrace();
			JournalLogger.log(48, 28, new Object[] {inName});
			AuditLogManager.errorLog(t);
			throw new ClassNotFoundException(inName, t);
		}
	}

	/**
	 * Like findResourceInDepChain but for classes, asking each loader through loadClass so its
	 * parent and cache take part. A package loader whose package or manifest cannot be found
	 * throws at once. The first successful load is returned, and each ClassNotFoundException
	 * records the package and moves on to the next.
	 */
	protected Class findClassInDepChain(String name) throws ClassNotFoundException
	{
		PackagesTraversedInfo pkgInfo = (PackagesTraversedInfo)pkgsTraversed.get();
		if(pkgInfo == null) {
			pkgInfo = new PackagesTraversedInfo();
			pkgInfo.setClassName(name);
			pkgsTraversed.set(pkgInfo);
		} else {
		     	if(!pkgInfo.getClassName().equals(name)) {
				pkgInfo = new PackagesTraversedInfo();
				pkgInfo.setClassName(name);
				pkgsTraversed.set(pkgInfo);
		     	}
		}

		if(pkg != null) { //using a pkg classloader
			// get the package based on the pkg name
			Package p = PackageManager.getPackage(pkg);
			Manifest m=null;
			if (p!=null){
			// get the manifest for this package
			 m= p.getManifest();}
			if(m == null) {
				throw new ClassNotFoundException("ServerClassLoader.findClassInDepChain - Manifest for package "+pkg+" not found.");
			}
			// get the list of packages that this pkg depends on
			String[] depends = m.getRequiredPackageNames();
			if(depends != null) {
				// for each package in the list, find the package's
				// classloader and ask it if it has a class for the
				// current class name
				for(int i=0; i<depends.length; i++) {
					if(PackageManager.isEnabled(depends[i]) && !pkgInfo.hasPackage(depends[i]))
					{
						ServerClassLoader loader = (ServerClassLoader)getPkgs().get(depends[i]);
						if(loader == null) {
							loader = (ServerClassLoader)getRootPkgs().get(depends[i]);
						}
						if(loader != null) {
							try {
								// The dependency's own loadClass may reach its
								// findClassInDepChain, which keeps a separate record because
								// pkgsTraversed is an instance field.
								Class clazz = loader.loadClass(name);
								if(clazz == null) {
									pkgInfo.addPackage(depends[i]);
								}
								return clazz;
							} catch(ClassNotFoundException e) {
								pkgInfo.addPackage(depends[i]);
							}
						}
					} else {
						if(isDebug()) log("ServerClassLoader.findClassInDepChain : skipped package "+depends[i]+" for "+name);
					}
				}
			}
		} else {
			// Only the global loader reaches here; it tries priorityPkgList first, then the other
			// root packages.
			if(isDebug()) ServerClassLoader.log("Trying to lookup for " + name + " using all package class loaders.");
			long start = 0;

			if(isDebug()) start = System.currentTimeMillis();

			// Priority packages are tried in configured order, each looked up in the current
			// workspace map and then the root map.
			if (priorityPkgList != null) {
				Iterator ite = priorityPkgList.iterator();
				while (ite.hasNext()) {
					String pkgName = (String) ite.next();
					if (PackageManager.isEnabled(pkgName) && !pkgInfo.hasPackage(pkgName)) {
						ServerClassLoader loader = (ServerClassLoader) getPkgs().get(pkgName);
						if (loader == null) {
							loader = (ServerClassLoader) getRootPkgs().get(pkgName);
						}
						if (loader != null && loader != this) {
							try {
								Class clz = loader.loadClass(name);
								if (clz == null) {
									pkgInfo.addPackage(pkgName);
								}
								if(isDebug()) ServerClassLoader.log("Loaded " + name + " in " + (System.currentTimeMillis() - start) + " msec using " + pkgName + " priority classloaser");

								return clz;
							} catch (ClassNotFoundException e) {
								pkgInfo.addPackage(pkgName);
							}
						}
					} else {
						if(isDebug()) ServerClassLoader.log("ServerClassLoader.findClassInDepChain : skipped package " + pkgName + " for " + name);
					}
				}
			}
			if(isDebug()) {
				log(name + "not found using priority package classloaders.Try lookup using other package classloaders");
			}
			// if no pkg, then use all the pkg classloaders to see if
			// they have a class that matches this name
			Enumeration en = getRootPkgs().keys();
			while(en.hasMoreElements()) {
				String pkgName = (String)en.nextElement();
				if ((priorityPkgList != null) && priorityPkgList.contains(pkgName))
					continue;
				if(PackageManager.isEnabled(pkgName) && !pkgInfo.hasPackage(pkgName)){
					ServerClassLoader loader = (ServerClassLoader)getRootPkgs().get(pkgName);
					if(loader != null && loader != this) {
						try {
							Class classz = loader.loadClass(name);
							if(classz == null) {
								pkgInfo.addPackage(pkgName);
							}
							if(isDebug()) ServerClassLoader.log("Loaded "+name+" in " + (System.currentTimeMillis() - start) + " msec  using "+ pkgName + " normal classloaser");
							return classz;
						} catch(ClassNotFoundException e) {
							pkgInfo.addPackage(pkgName);
						}
					}
				} else {
					if(isDebug()) log("ServerClassLoader.findClassInDepChain : skipped package "+pkgName+" for "+name);
				}
			}
		}
		throw new ClassNotFoundException(name);
	}

	/**
	 * Both public overloads go through the three-argument loadClass, so the global class cache
	 * applies.
	 */
	public Class loadClass(String name) throws ClassNotFoundException
	{
		return loadClass(name, false, true);
	}

	public Class loadClass(String name, boolean resolve) throws ClassNotFoundException
	{
		return loadClass(name, resolve, true);
	}

	// check to verify if already this class has been loaded prior to return it
	// if not found, then call super.loadClass(name)
	protected Class loadClass(String name, boolean resolve, boolean recurse)
		throws ClassNotFoundException
	{
		// Blacklisted names return null first. For the global loader with caching on, lookups run
		// one at a time on this loader and are answered from allLoadedClasses when possible;
		// package loaders, and every loader when cacheClasses is false, use the standard
		// parent-first loadClass.
		Class loadedClass;
		if(isDebug()) log("ServerClassLoader.loadClass : "+name);
		if (blackListClasses.contains(name+";")) {
			return null;
		}
		if(!cacheClasses) {
			return super.loadClass(name, resolve);
		}
		if(pkg == null) {
			// Class loading is synchronized on ServerClassLoader instance (only for pkg=null)
			// so that parallel threads do not load the same class.
			synchronized (this) {
				// A cached class whose defining ServerClassLoader has been marked defunct by reset
				// or delete is evicted here, so the lookup goes on to the loaders now registered.
				loadedClass = (Class)allLoadedClasses.get(name);
				if(loadedClass != null) {
					ClassLoader loadedClassLoader = loadedClass.getClassLoader();
					if(loadedClassLoader instanceof ServerClassLoader && ((ServerClassLoader)loadedClassLoader).defunct) {
						allLoadedClasses.remove(name);
						loadedClass = null;
					} 
					if(loadedClass != null) {
						return loadedClass;
					}
				}
				// Names containing Bundle are left out of this log.
				if(isDebug() && name.indexOf("Bundle")<0) {
					log("ServerClassLoader.loadClass. Not found in cache.");
					if (_trace){
						log("loadClass call stackstrace : ");
						(new Exception()).printStackTrace();
					}
				}
				// Array type names (starting with '[') are resolved separately
				if(isArrayTypeClass(name)) {
					// Array names such as [La.b.C; are resolved with Class.forName rather than the
					// standard loadClass path.
					loadedClass = loadArrayTypeClass(name, resolve);
				}else {
					loadedClass = super.loadClass(name, resolve);
				}
				// Only classes defined by a ServerClassLoader or by the direct parent are cached;
				// a JDK class, for instance, reports the bootstrap loader as null and is not
				// stored.
				if(loadedClass.getClassLoader() instanceof ServerClassLoader || loadedClass.getClassLoader() == this.getParent()) {
					allLoadedClasses.put(name, loadedClass);
				}
				return loadedClass;
			}
		}
		return super.loadClass(name, resolve);
	}


	/**
	 * This method checks if the name of class is an Array type class. In this case,
	 * first character of class name should be '['
	 * @param name
	 * @return return true if class name starts with character '['
	 */
	boolean isArrayTypeClass(String name) {
		// Null or empty names are never array names.
		return !ValidationsUtil.isNullOREmpty(name) && name.charAt(0) == '[';
	}

	/**
	 * This method attempts to load an Array type class using the thread context class loader,
	 * falling back to the class loader of this class.
	 * @param name
	 * @param resolve
	 * @return the loaded array class
	 * @throws ClassNotFoundException
	 */
	Class loadArrayTypeClass(String name, boolean resolve) throws ClassNotFoundException
	{
		// ClassLoader.loadClass does not take array names, so Class.forName builds the array class
		// from its component type.
		Class clazz;
	    try {
	    	// try to resolve name using Thread context ClassLoader
	    	ClassLoader cl = Thread.currentThread().getContextClassLoader();
	    	if(isDebug()) log("Resolving array class using context class loader: " + cl + " for class "+name);
	        // The thread context loader is tried first; if it fails, the single-argument
	        // Class.forName uses the loader that defined ServerClassLoader itself.
	        clazz= Class.forName(name, resolve, cl);
	      } catch (ClassNotFoundException ex) {
	    	  if(isDebug()) log("Resolving array class using current class loader for class "+name);
	    	  // In case of still not resolved, try to resolve name using the class loader of this class
	          clazz= Class.forName(name);
	      }
		return clazz;
	}

	protected URL createJarFileUrl(File jarfile, String entry) throws MalformedURLException
	{
		URL result = null;
		result = new URL("jar:" + jarfile.toURL() + "!/" + entry);
		return result;
	}

	/**
	 * Ignored when null or not an existing directory, so callers can pass optional package
	 * directories.
	 */
	protected void addResourceDir(File dir)
	{
		if(dir != null && dir.isDirectory()) {
			resdirs.addElement(dir);
		}
	}

	protected void addClassDir(File dir)
	{
		if(dir != null && dir.isDirectory()) {
			cldirs.addElement(dir);
		}
	}

	/**
	 * Adds every file directly inside jardir whose name ends in .jar or .zip, ignoring case, in
	 * the order File.list returns them; subdirectories are not searched, and a missing directory
	 * is ignored.
	 */
	protected void addJarDir(File jardir)
		throws IOException, ZipException
	{
		if(jardir == null || (!jardir.exists())) {
			return;
		}

		String[] l = jardir.list();
		for(int i=0; i<l.length; i++) {
			String low = l[i].toLowerCase();
			if(low.endsWith(".jar") || low.endsWith(".zip")) {
				jars.addElement(new File(jardir, l[i]));
			}
		}
	}

	/**
	 * Only an existing file is added, so a package without classes.zip simply gets no entry.
	 */
	private void addJar(File jar)
		throws IOException, ZipException
	{
		if(jar != null && jar.exists() && !jar.isDirectory()) {
			jars.addElement(jar);
		}
	}

	private void delJar(File jar)
	{
		jars.removeElement(jar);
	}

	private void delJarDir(File dir)
	{
		if(dir == null || (!dir.isDirectory())) {
			return;
		}

		String[] l = dir.list();
		for(int i=0; i<l.length; i++) {
			String low = l[i].toLowerCase();
			if(low.endsWith(".jar")) {
			} else
			if(low.endsWith(".zip")) {
			}
		}
	}

	private void delClassDir(File dir) {
		cldirs.removeElement(dir);
	}

	/**
	 * Lists class directories, then archives, as canonical file URLs; a path that cannot be made
	 * canonical is logged and left out, and resource directories are not included.
	 */
	public URL[] getURLs() {
		Vector urls = new Vector();
		File f = null;
		for(int i=0; i<cldirs.size(); i++) {
			f = (File)cldirs.get(i);
			if(f != null) {
				try {
					urls.add(f.getCanonicalFile().toURL());
				} catch (IOException e) {
					if(isDebug()) log("ServerClassLoader.getURLs : "+e);
					JournalLogger.logWarning(44, 28, f);
				}
			}
		}
		for(int i=0; i<jars.size(); i++) {
			f = (File)jars.get(i);
			if(f != null) {
				try{
					urls.add(f.getCanonicalFile().toURL());
				} catch (IOException e) {
					if(isDebug()) log("ServerClassLoader.getURLs : "+e);
					JournalLogger.logWarning(44, 28, f);
				}
			}
		}
		return((URL[])urls.toArray(new URL[urls.size()]));
	}

	/*
	 * Collects the URLs of the pkg itself and all its dependencies.
	 */
	public URL[] getAllURLs(Vector visited) {
		// visited collects packages already expanded, so with A needing B and C and both needing
		// D, D contributes once. A package loader returns its dependencies' URLs before its own;
		// the global loader returns only the direct URLs of the other loaders.
		if(pkg != null && visited.contains(pkg)) {
			return null;
		}
		Vector allUrls = new Vector();
		if(pkg != null) {
			Package p = PackageManager.getPackage(pkg);
			Manifest manifest = p.getManifest();
			if(manifest != null) {
				String[] depends = manifest.getRequiredPackageNames();
				if(depends != null) {
					for(int i=0; i<depends.length; i++) {
						ServerClassLoader scl = getPackageLoader(depends[i]);
						if(scl != null) {
							URL[] urls = scl.getAllURLs(visited);
							if(urls != null && urls.length > 0) {
								allUrls.addAll(Arrays.asList(urls));
							}
						}
					}
				}
			}
			allUrls.addAll(Arrays.asList(getURLs()));
			visited.add(pkg);
		} else {
			Enumeration en = getPkgs().keys();
			while(en.hasMoreElements()) {
				ServerClassLoader scl = (ServerClassLoader)getRootPkgs().get(en.nextElement());
				if(scl != null && scl != this) {
					URL[] urls = scl.getURLs();
					if(urls != null && urls.length > 0) {
						allUrls.addAll(Arrays.asList(urls));
					}
				}
			}
		}
		return((URL[])allUrls.toArray(new URL[allUrls.size()]));
	}

	/**
	 * Shows the package, archives and class directories for diagnostics.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString());
		sb.append(" [Old][");
		sb.append(pkg).append("] jars:<");
		sb.append(jars).append("> classes dirs:<");
		sb.append(cldirs).append(">");
		return(sb.toString());
	}

	/**
	 * Returns the file from the first resource directory, in the order added, that holds name.
	 */
	protected File lookupResourceFile(String name)
	{
		for(int i=0; i<resdirs.size(); i++) {
			File rfile = new File((File)resdirs.elementAt(i), name);
			if(rfile.exists()) {
				return rfile;
			}
		}
		return null;
	}

	/**
	 * Returns null rather than an empty list when nothing matches, which callers use to fall
	 * through to the next kind of path.
	 */
	protected List<File> lookupResourceFiles(String name)
	{
		List<File> resourceFiles = new Vector<File>();
		for(int i=0; i<resdirs.size(); i++) {
			File rfile = new File((File)resdirs.elementAt(i), name);
			if(rfile.exists()) {
				resourceFiles.add(rfile);
			}
		}
		return resourceFiles.size()==0? null: resourceFiles;
	}

	/**
	 * With caching on, the cache only tells whether some resource directory held the name at scan
	 * time; the file is then located again on disk, so a file deleted since the scan gives null,
	 * and one created since is not seen by this loader.
	 */
	private File cacheLookupResourceFile(String name) {
		if(cachePackageClasses) {
			for(Object resDirObj: resdirs) {
				File rfile = new File((File)resDirObj, name);
				if(resourcesCache.contains(rfile)) {
					if(isDebug()) ServerClassLoader.log("ServerClassLoader.cacheLookupResourceFile, found in the cache : "+name);
					return lookupResourceFile(name);
				}
			}
			if(isDebug()) ServerClassLoader.log("ServerClassLoader.cacheLookupResourceFile, could not find : "+name);
			return null;
		} else {
			return lookupResourceFile(name);
		}
	}

	/**
	 * Opens each archive in order and returns the first that has the entry, reading multi-release
	 * jars the same way as bytesFromZip; an archive that cannot be opened is logged and skipped.
	 */
	protected File lookupJarFile(String name)
	{
		for(int i=0; i<jars.size(); i++) {
			ZipFile zFile = null;
			try {
				File jarfile = (File)jars.elementAt(i);
				ZipEntry zEntry = null;
				boolean isMultiReleaseEnabled = true;
				String value = Config.getProperty("jdk.util.jar.enableMultiRelease");
				if ("false".equalsIgnoreCase(value)) {
					isMultiReleaseEnabled = false;
				}
				if (isMultiReleaseEnabled) {
					zFile = new JarFile(jarfile, true, ZipFile.OPEN_READ, JarFile.runtimeVersion());
					zEntry = ((JarFile)zFile).getJarEntry(name);
				} else {
					zFile = new ZipFile(jarfile);
					zEntry = zFile.getEntry(name);
				}
				if(zEntry != null) {
					return jarfile;
				}
			}
			catch (Exception e) {
				JournalLogger.log(22, 28, name);
			} finally {
				try {
					if(zFile != null) {
						zFile.close();
					}
				} catch(Throwable e) {
				}
			}
		}
		return null;
	}

	/**
	 * Uses a plain ZipFile, so entries are matched only by their exact stored name.
	 */
	protected List<File> lookupJarFiles(String name)
	{
		List<File> jarFiles = new Vector<File>();
		for(int i=0; i<jars.size(); i++) {
			ZipFile zfile = null;
			try {
				File jarfile = (File)jars.elementAt(i);
				zfile = new ZipFile(jarfile);
				if(zfile.getEntry(name) != null) {
					jarFiles.add(jarfile);
				}
			}
			catch (Exception e) {
				JournalLogger.log(22, 28, name);
			} finally {
				try { 
					if(zfile != null) {
						zfile.close();
					}
				} catch (Throwable e) {
				}
			}
		}
		return jarFiles.size()==0? null: jarFiles;
	}

	/**
	 * jarsCache pools names from all archives, so a hit is confirmed by lookupJarFile, which scans
	 * the archives again to find the one holding the name.
	 */
	private File cacheLookupJarFile(String name) {
		if(cachePackageClasses) {
			if(jarsCache.contains(name)) {
				if(isDebug()) ServerClassLoader.log("ServerClassLoader.cacheLookupJarFile, found in the cache : "+name);
				return lookupJarFile(name);
			} else {
				if(isDebug()) ServerClassLoader.log("ServerClassLoader.cacheLookupJarFile, could not find : "+name);
				return null;
			}
		} else {
			return lookupJarFile(name);
		}
	}

	/**
	 * Returns the file from the first class directory, in the order added, that holds name.
	 */
	protected File lookupClassFile(String name)
	{
		for(int i=0; i<cldirs.size(); i++) {
			File cfile = new File((File)cldirs.elementAt(i), name);
			if(cfile.exists()) {
				return cfile;
			}
		}
		return null;
	}

	/**
	 * Returns null instead of an empty list so findResourcesLocally can treat no match as a miss.
	 */
	protected List<File> lookupClassFiles(String name)
	{
		List<File> classFiles = new Vector<File>();
		for(int i=0; i<cldirs.size(); i++) {
			File cfile = new File((File)cldirs.elementAt(i), name);
			if(cfile.exists()) {
				classFiles.add(cfile);
			}
		}
		return classFiles.size()==0? null: classFiles;
	}

	/**
	 * Same pattern as cacheLookupResourceFile, applied to class directories.
	 */
	private File cacheLookupClassFile(String name) {
		if(cachePackageClasses) {
			for(Object dirObj: cldirs) {
				File cfile = new File((File)dirObj, name);
				if(classesCache.contains(cfile)) {
					if(isDebug()) ServerClassLoader.log("ServerClassLoader.cacheLookupClassFile, found in the cache : "+name);
					return lookupClassFile(name);
				}
			}
			if(isDebug()) ServerClassLoader.log("ServerClassLoader.cacheLookupClassFile, could not find : "+name);
			return null;
		} else {
			return lookupClassFile(name);
		}
	}

	/**
	 * Listeners told about reset, add and delete; the static block assigns a fresh Vector to this
	 * field.
	 */
	protected static Vector gLoaderListenerList = new Vector(1);

	/**
	 * Records which packages were already asked for one name; the list allows repeats, and
	 * hasPackage scans it linearly.
	 */
	protected class PackagesTraversedInfo {
		private String className;
		private List<String> packages = new ArrayList<String>();

		protected boolean hasPackage(String pkg) {
			return packages.contains(pkg);
		}

		protected String getClassName() {
			return className;
		}

		protected void setClassName(String name) {
			this.className=name;
		}

		protected void addPackage(String pkg) {
			packages.add(pkg);
		}
	}

	/**
	 * Adds a listener at most once, using its equals to spot repeats.
	 */
	public static void addLoaderListener(ServerClassLoaderListener l) {
		if(!gLoaderListenerList.contains(l)) {
			if(isDebug()) log("ServerClassLoader.addLoaderListener added:"+l);
			gLoaderListenerList.add(l);
		} else {
			if(isDebug()) log("ServerClassLoader.addLoaderListener dup call for:"+l);
		}
	}

	public static void removeLoaderListener(ServerClassLoaderListener l) {
		gLoaderListenerList.remove(l);
	}

	/**
	 * Each notify method walks the listeners in registration order, removes those reporting
	 * themselves defunct, and logs an exception thrown by one listener without stopping the
	 * others.
	 */
	public static void notifyPreReset(String pkgName, boolean from_resetclasses) {
		if(isDebug()) log("ServerClassLoader.notifyPreReset pkg:"+pkgName+" from_resetclasses:"+from_resetclasses);
		Iterator it = gLoaderListenerList.iterator();
		while(it.hasNext()) {
			ServerClassLoaderListener l = (ServerClassLoaderListener)it.next();
			try {
				if (!l.isDefunct()) {
					l.preReset(pkgName , from_resetclasses);
				} else {
					it.remove();
				}
			} catch(Throwable tr) {
				Server.logError(tr);
			}
		}
	}

	/**
	 * Unlike the other notify methods, this one also prints the stack trace of a failing listener
	 * before logging it.
	 */
	public static void notifyPostReset(String pkgName,boolean from_resetclasses) {
		if(isDebug())  log("ServerClassLoader.notifyPostReset pkg:"+pkgName+" from_resetclasses:"+from_resetclasses);
		Iterator it = gLoaderListenerList.iterator();
		while(it.hasNext()) {
			ServerClassLoaderListener l = (ServerClassLoaderListener)it.next();
			try {
				if (!l.isDefunct()) {
					l.postReset(pkgName,from_resetclasses);
				} else {
					it.remove();
				}
			} catch(Throwable tr) {
				tr.printStackTrace();
				Server.logError(tr);
			}
		}
	}

	public static void notifyPreReset(String pkgName) {
		if(isDebug()) log("ServerClassLoader.notifyPreReset pkg:"+pkgName);
		Iterator it = gLoaderListenerList.iterator();
		while(it.hasNext()) {
			ServerClassLoaderListener l = (ServerClassLoaderListener)it.next();
			try {
				if (!l.isDefunct()) {
					l.preReset(pkgName);
				} else {
					it.remove();
				}
			} catch(Throwable tr) {
				Server.logError(tr);
			}
		}
	}

	public static void notifyPostReset(String pkgName) {
		if(isDebug())  log("ServerClassLoader.notifyPostReset pkg:"+pkgName);
		Iterator it = gLoaderListenerList.iterator();
		while(it.hasNext()) {
			ServerClassLoaderListener l = (ServerClassLoaderListener)it.next();
			try {
				if (!l.isDefunct()) {
					l.postReset(pkgName);
				} else {
					it.remove();
				}
			} catch(Throwable tr) {
				Server.logError(tr);
			}
		}
	}

	public static void notifyPreAddPackage(String pkgName) {
		if(isDebug()) log("ServerClassLoader.notifyPreAddPackage pkg:"+pkgName);
		Iterator it = gLoaderListenerList.iterator();
		while(it.hasNext()) {
			ServerClassLoaderListener l = (ServerClassLoaderListener)it.next();
			try {
				if (!l.isDefunct()) {
					l.preAddPackage(pkgName);
				} else {
					it.remove();
				}
			} catch(Throwable tr) {
				Server.logError(tr);
			}
		}
	}

	public static void notifyPostAddPackage(String pkgName) {
		if(isDebug()) log("ServerClassLoader.notifyPostAddPackage pkg:"+pkgName);
		Iterator it = gLoaderListenerList.iterator();
		while(it.hasNext()) {
			ServerClassLoaderListener l = (ServerClassLoaderListener)it.next();
			try {
				if (!l.isDefunct()) {
					l.postAddPackage(pkgName);
				} else {
					it.remove();
				}
			} catch(Throwable tr) {
				Server.logError(tr);
			}
		}
	}

	public static void notifyPreDeletePackage(String pkgName) {
		if(isDebug()) log("ServerClassLoader.notifyPreDeletPackage pkg:"+pkgName);
		Iterator it = gLoaderListenerList.iterator();
		while(it.hasNext()) {
			ServerClassLoaderListener l = (ServerClassLoaderListener)it.next();
			try {
				if (!l.isDefunct()) {
					l.preDeletePackage(pkgName);
				} else {
					it.remove();
				}
			} catch(Throwable tr) {
				Server.logError(tr);
			}
		}
	}

	public static void notifyPostDeletePackage(String pkgName) {
		if(isDebug()) log("ServerClassLoader.notifyPostDeletPackage pkg:"+pkgName);
		Iterator it = gLoaderListenerList.iterator();
		while(it.hasNext()) {
			ServerClassLoaderListener l = (ServerClassLoaderListener)it.next();
			try {
				if (!l.isDefunct()) {
					l.postDeletePackage(pkgName);
				} else {
					it.remove();
				}
			} catch(Throwable tr) {
				Server.logError(tr);
			}
		}
	}

	/**
	 * Joins the path part of each URL from getURLs, with the platform separator after every entry
	 * including the last; for a directory /a and an archive /b.jar on a system using a colon, the
	 * result is /a/:/b.jar: because directory URLs end in a slash.
	 */
	public String getClasspath() {
		StringBuffer sb = new StringBuffer(4000);
		String path = null;
		String separator = System.getProperty("path.separator");
		URL[] urls = getURLs();
		for(int i=0; i<urls.length; i++) {
			path = urls[i].getPath();
			sb.append(path);
			sb.append(separator);
		}
		return sb.toString();
	}

	/**
	 * Empties every path list and cache so a retired loader finds nothing locally; setting the
	 * ThreadLocal to null clears only the calling thread's record.
	 */
	private void clean() {
		this.loaded.clear();
		this.allLoadedClasses.clear();
		this.cldirs.clear();
		this.resdirs.clear();
		this.jars.clear();
		this.resourcesCache.clear();
		this.jarsCache.clear();
		this.classesCache.clear();
		this.pkgsTraversed.set(null);		
	}

	/**
	 * Prefixes each message with a timestamp and the current thread's hash code; fileWriter is
	 * assigned only by the no-arg constructor, so logging relies on the global loader having been
	 * built.
	 */
	public static void log(String msg) {
		StringBuilder sb = new StringBuilder();
		sb.append("ServerClassLoader> ");
		sb.append((new Timestamp(System.currentTimeMillis())).toString());
		sb.append(" (tid=");
		sb.append(Thread.currentThread().hashCode());
		sb.append(") : ");
		sb.append(msg);
		fileWriter.println(sb.toString());
		fileWriter.flush();
	}

	static {
		// Boolean.getBoolean reads system properties, so these flags are fixed once the class is
		// initialized.
		_debug = Boolean.getBoolean("watt.server.serverclassloader.debug");
		_trace = Boolean.getBoolean("watt.server.serverclassloader.trace");;
		// Publishes this class's name in Config under watt.server.serverclassloadername.
		Config.setProperty("watt.server.serverclassloadername", ServerClassLoader.class.getName());
		gLoaderListenerList = new Vector(1);
	}


	// Packages already searched for the name currently being looked up, per thread
	private ThreadLocal pkgsTraversed = new ThreadLocal();
	
	/**
	 * Returns the map for the calling thread's workspace, creating an InvokeState and an empty map
	 * when either is missing.
	 */
	static ConcurrentHashMap getPkgs(){
		if(InvokeState.getCurrentState() == null) {
			InvokeState.setCurrentState(new InvokeState());
		}
		String workspaceId = InvokeState.getCurrentState().getWorkspaceIdOrRoot();
		if(!workspacePkgs.containsKey(workspaceId)){
			workspacePkgs.put(workspaceId, new ConcurrentHashMap());
		}
		return (ConcurrentHashMap) workspacePkgs.get(workspaceId);
	}
    /**
     * Always the map stored under _ROOT, created on first use.
     */
    static ConcurrentHashMap getRootPkgs(){
            String workspaceId= "_ROOT";
	    if(!workspacePkgs.containsKey(workspaceId)){
		workspacePkgs.put(workspaceId, new ConcurrentHashMap());
	    }
	    return (ConcurrentHashMap) workspacePkgs.get(workspaceId);
    	}

    /**
     * Prefers the current workspace's loader for pkgName and falls back to the root map; unlike
     * getPkgs, it creates no InvokeState or map.
     */
    static ServerClassLoader getClassloader(String pkgName) {
               String workspaceId = null;
    	       if(InvokeState.getCurrentState() != null) {
    				workspaceId = InvokeState.getCurrentState().getWorkspaceIdOrRoot();
    	       }
               ConcurrentHashMap pkgs = (ConcurrentHashMap) workspacePkgs.get(workspaceId);
    	       if((pkgs == null || !pkgs.containsKey(pkgName))){
    	    	   pkgs = (ConcurrentHashMap) workspacePkgs.get("_ROOT");
    	       }
    	       return (ServerClassLoader) pkgs.get(pkgName);
    }
	
}
