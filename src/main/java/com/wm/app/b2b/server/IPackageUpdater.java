/*
 * Contract for updating and cloning workspace packages; it declares signatures only, so timing
 * units and reload behavior are left to the implementing classes.
 */
package com.wm.app.b2b.server;

/**
 * 
 * Interface to update and clone packages of workspace.  
 */
public interface IPackageUpdater {
	
	public long getUpdateFrequency();	
	public boolean updatePackage(String packageName, boolean reload, boolean recreateWorkspace);
	public void updatePackageWithoutReloadingDuringISstartup(String packageName)throws Exception;
	public void clonePackage(String packageName, boolean enableOnStartUp);
	public void loadPackagesAfterReadingmanifest(String isWorkspacePath) throws Exception;
}
