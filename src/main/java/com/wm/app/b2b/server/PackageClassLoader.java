package com.wm.app.b2b.server;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;

/**
 * A PackageClassLoader is a special class loader for package classes that defer to 
 * the current enabled version of packages they depend on.
 * 
 */

public class PackageClassLoader extends ServerClassLoader {

	public PackageClassLoader(String pkg) {
		super(pkg);
	}

	// Classes in java.* are loaded by the system class loader. 
	// Other classes are first looked up in this package; if not found,
	// they are loaded from its non-package owner classloader.
	@Override
	protected Class loadClass(String name, boolean resolve, boolean recurse) throws ClassNotFoundException {
		// Names starting with "java." go straight to the system loader and are never looked up in
		// the package.
		if (name.indexOf("java.") == 0) return (getSystemClassLoader()).loadClass(name);
		try { 
			return(loadClassInPackage(name, resolve));
		}
		catch (ClassNotFoundException e) {
			Class found = null;
			try {
				// Any failure in the owner loader, not only a missing class, is rethrown as
				// ClassNotFoundException with its message.
				found =  myLoader.loadClass(name);
				return found;
			} catch (Exception ex) {
				throw new ClassNotFoundException(ex.getMessage());
			}
		}
	}
	
	/**
	 * Synchronized so the loaded-class check, the one-time cache fill and findClass cannot
	 * interleave and define a class twice.
	 */
	public synchronized Class loadClassInPackage(String name, boolean resolve) throws ClassNotFoundException {
		// check the cache
		Class clazz = findLoadedClass(name);
		if (clazz != null) return(clazz);

		// Cache all classes in this package 
		if (cachePackageClasses && !cachePackageClassesDone)
			cachePackageClasses();

		// load the specified class in the current package
		clazz = findClass(name);
		// resolve the link
		if (resolve) resolveClass(clazz);
		return clazz;
	}
   
	// Looks the class up in the enabled packages this package depends on,
	// or in all enabled root packages when no package is set.
	@Override
	protected Class findClassInDepChain(String name) throws ClassNotFoundException {
		if (pkg != null) {
			Package p = PackageManager.getPackage(pkg);
			Manifest m = p.getManifest();
						   
			if (m == null) {
				throw new ClassNotFoundException("ServerClassLoader.findClassInDepChain - Manifest for package " + pkg + " not found.");
			}
		
			String[] depends = m.getRequiredPackageNames();
			if (depends != null) {
				for (int i=0;i<depends.length;i++) {
					if (PackageManager.isEnabled(depends[i])) {
						// Loaded packages are checked before root packages; the first enabled
						// dependency that has the class wins, in manifest order.
						ServerClassLoader loader = (ServerClassLoader)getPkgs().get(depends[i]);
						if (loader == null) {
							loader=(ServerClassLoader)getRootPkgs().get(depends[i]);
						}
						if (loader != null) {
							try {
								// PackageClassLoader dependencies are searched only within their
								// own package, which stops the lookup from following their
								// dependency chains further.
								return(loader instanceof com.wm.app.b2b.server.PackageClassLoader 
									? ((PackageClassLoader)loader).loadClassInPackage(name, false) 
									: loader.loadClass(name));
							}
							catch (ClassNotFoundException e) {
								continue;
							}
						}
				   	}
				}
			}

		} else {
			Enumeration keys = getRootPkgs().keys();
			while (keys.hasMoreElements()) {
				String pkgName = (String) keys.nextElement();
				if (PackageManager.isEnabled(pkgName)) {
					ServerClassLoader loader=(ServerClassLoader)getRootPkgs().get(pkgName);
					// This loader is skipped so a root loader does not search itself again.
					if(loader != null && loader != this)
					{
						try {
							return(loader instanceof com.wm.app.b2b.server.PackageClassLoader 
								? ((PackageClassLoader)loader).loadClassInPackage(name, false) 
								: loader.loadClass(name) );
						}
						catch (ClassNotFoundException e) {
							continue;
						}
					}
				}
			}
		}
		throw new ClassNotFoundException(name);
	}

	@Override
	public URL getResource(String name) {
	    
	    URL url = findResource(name);
		if (url == null) 
			url = super.getResource(name);
		return url;
	}
	
	@Override
	public Enumeration<URL> getResources(String name) throws IOException {
		
		Enumeration<URL> urls =null;
		// If findResources returns an empty enumeration rather than null, the parent is not asked.
		urls = findResources(name);
		if(urls == null)
			urls = super.getResources(name);
			
		if(isDebug())
		  log("Package classLoader :: "+urls.toString()+" For name :: "+name);
		return urls;
	}
}
