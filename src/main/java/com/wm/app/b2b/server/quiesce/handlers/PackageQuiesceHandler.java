/*
 * Handles PACKAGE assets during quiesce: from start-up it loads the three core packages if they
 * are not yet loaded, then loads every other package in load order with its manifest set to
 * disabled; from the active state it disables each non-core package together with its enabled
 * predecessors. System packages met while disabling are deferred to a second pass and disabled
 * after the rest. Resume reloads all packages through PackageManager and starts a new empty list
 * of packages enabled during quiesce mode. A failed load or disable of one package is recorded as
 * a failed asset and the run goes on, while an exception outside those per-package steps ends the
 * pass and marks the whole report failed.
 */
package com.wm.app.b2b.server.quiesce.handlers;

import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.quiesce.framework.IS_STATUS;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandler;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandlerReport;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.quiesce.framework.profile.Asset;
import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * 
 * Custom implementation of Package Quiesce operation
 *
 */
public class PackageQuiesceHandler implements QuiesceAssetHandler {

    /**
     * These core packages are skipped when quiescing from active and loaded first at start-up.
     */
    private  static final String PACKAGE_WMROOT = "WmRoot";
    private  static final String PACKAGE_WMPUBLIC = "WmPublic";
    private  static final String PACKAGE_WMADMIN = "WmAdmin";

    /**
     * collection to keep track of packages enabled while in quiesce mode.
     */
    private  Collection<String> enabledList = new ArrayList<>();

    @Override
    public QuiesceAssetHandlerReport resumeAssets() {

        JournalLogger.logDebugPlus(507, 145);

	ResourceBundle errorMessageBundle = ResourceBundle.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
	QuiesceAssetHandlerReport quiesceAssetHandlerReport = new QuiesceAssetHandlerReport(interestedAssetType(),
			errorMessageBundle.getString("145.512"));

	String packagename = null;
	boolean result = true;
	/**
	 * load all the packages
	 */

	try {
	    // An exception here marks the report failed and is logged, but the enabled list is still
	    // reset and the report returned.
	    PackageManager.loadPackages();

	} catch (Exception e) {
	    quiesceAssetHandlerReport.setStatusFailure(e.getMessage());
	    Server.logError(e);
	    JournalLogger.logError(509, 145, e.getMessage());
	}

	// A new empty list, so names recorded during this quiesce period do not carry into the next
	// one.
	enabledList = new ArrayList<>();
	
        JournalLogger.logDebugPlus(508, 145);

	return quiesceAssetHandlerReport;
    }

    private QuiesceAssetHandlerReport quiesceFromActive(){
	ResourceBundle errorMessageBundle = ResourceBundle.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
	QuiesceAssetHandlerReport quiesceAssetHandlerReport = new QuiesceAssetHandlerReport(interestedAssetType(),
			errorMessageBundle.getString("145.501"));

		try {

		    // Walks packages in load order; names with no loaded package are skipped below.
		    String[] packages = PackageManager.getLoadOrder();
		    Vector<String> allpreds = null;
		    String packagename = null;
		    boolean result = true;
		    Vector<String> systemPkgs = new Vector<>();

		    for (int i = 0; i < packages.length; i++) {

			packagename = packages[i];

			com.wm.app.b2b.server.Package curpackage = PackageManager
				.getPackage(packagename);

			if (curpackage != null) {

			    if (curpackage.getName().equals(PACKAGE_WMROOT)
				    || curpackage.getName().equals(PACKAGE_WMPUBLIC)
				    || curpackage.getName().equals(PACKAGE_WMADMIN)) {
				continue;
			    }

			    packagename = packages[i];
			    /**
			     * Disable the package and its enabled predecessors,
			     * deferring system packages.
			     */
			    allpreds = new Vector<String>();
			    // Fills allpreds, which the loop below walks backward from its last element to its
			    // first.
			    PackageManager.getAllPredecessors(packagename, allpreds);

			    for (int revindex = allpreds.size() - 1; revindex > -1; revindex--) {

				packagename = allpreds.get(revindex);
				if (PackageManager.isEnabled(packagename)) {

				    // System packages are collected instead of disabled now; one reached through
				    // several chains can be added more than once.
				    if (PackageManager.getPackage(packagename).isSystemPackage()) {
					systemPkgs.add(packagename);
				    }

				    else {

					try {
					    // A Throwable from one package is caught and recorded so the remaining
					    // packages are still processed.
					    result = PackageManager.disablePackage(packagename, false, true);
					} catch (Throwable t) {
					    quiesceAssetHandlerReport.addFailedAsset(
						    new Asset(packagename, AssetType.PACKAGE));

					    JournalLogger.logDebugPlus(513, 145, new Object[] { packagename, t.getMessage() });
					}

					if (result == true) {
					    
                                            JournalLogger.logDebugPlus(505, 145, new Object[] { packagename, "logically" });

					} else {

					    // A false return from disablePackage also records the package as failed.
					    quiesceAssetHandlerReport
						    .addFailedAsset(new Asset(packagename, AssetType.PACKAGE));
					    JournalLogger.logDebugPlus(510, 145, new Object[] { packagename });
					}
				    }

				}

			    }
			}

		    }
		    
		    /**
		     * Disable enabled system packages finally
		     */
		    for (int i = 0; i < systemPkgs.size(); i++) {

			String sysPkgName = systemPkgs.get(i);
			// Re-checked before each disable, so a system package collected more than once is
			// disabled only while still enabled.
			if (PackageManager.isEnabled(sysPkgName)) {
			    try {
				result = PackageManager.disablePackage(sysPkgName, false, true);
			    } catch (Throwable t) {
				quiesceAssetHandlerReport
					.addFailedAsset(new Asset(sysPkgName, AssetType.PACKAGE));
                                JournalLogger.logDebugPlus(513, 145, new Object[] { sysPkgName, t.getMessage() });
			    }

			    if (result == true) {
                                JournalLogger.logDebugPlus(505, 145, new Object[] { sysPkgName, "logically" });

			    } else {

				quiesceAssetHandlerReport.addFailedAsset(new Asset(sysPkgName, AssetType.PACKAGE));
                                JournalLogger.logDebugPlus(510, 145, new Object[] { sysPkgName });

			    }
			}

		    }

		} catch (Exception e) {
		    // Packages already disabled before the exception stay disabled; the report as a whole
		    // is marked failed.
		    quiesceAssetHandlerReport.setStatusFailure(e.getMessage());
                    JournalLogger.logError(504, 145, e.getMessage());

		}

        return quiesceAssetHandlerReport;
    }

    private QuiesceAssetHandlerReport quiesceFromStartUp(){
	ResourceBundle errorMessageBundle = ResourceBundle.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
	QuiesceAssetHandlerReport quiesceAssetHandlerReport = new QuiesceAssetHandlerReport(interestedAssetType(),
			errorMessageBundle.getString("145.501"));

		try {

		    boolean refresh = true;
		   
		    boolean loadPreds = false;
		    boolean result = true;
		    boolean okSoFar = true;

		    // The whole block below, including loading the non-core packages, runs only when
		    // WmRoot is not already loaded.
		    com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(PACKAGE_WMROOT);
		    
		    /**
		     * Load core packages
		     */
		    if (pkg == null) {
			// load up the right package
			result = PackageManager.loadPackage(PACKAGE_WMROOT, refresh, loadPreds);
			if (!result) {
			    quiesceAssetHandlerReport.setStatusFailure("Package not loaded : " + PACKAGE_WMROOT);
			    JournalLogger.logError(506, 145, PACKAGE_WMROOT);
			    okSoFar = false;
			}

			// okSoFar stops the chain at the first core package that fails to load, in the order
			// WmRoot, WmAdmin, WmPublic; a core package already loaded is not loaded again.
			if (okSoFar) {
			    pkg = PackageManager.getPackage(PACKAGE_WMADMIN);
			    if (pkg == null) {
				// load up the right package
				result = PackageManager.loadPackage(PACKAGE_WMADMIN, refresh, loadPreds);
				if (!result) {
				    quiesceAssetHandlerReport.setStatusFailure("Package not loaded : " + PACKAGE_WMADMIN);
				    JournalLogger.logError(506, 145, PACKAGE_WMADMIN);
				    okSoFar = false;
				}

			    }
			}

			if (okSoFar) {
			    pkg = PackageManager.getPackage(PACKAGE_WMPUBLIC);
			    if (pkg == null) {
				// load up the right package
				result = PackageManager.loadPackage(PACKAGE_WMPUBLIC, refresh, loadPreds);
				if (!result) {
				    quiesceAssetHandlerReport.setStatusFailure("Package not loaded : " + PACKAGE_WMPUBLIC);
				    JournalLogger.logError(506, 145, PACKAGE_WMPUBLIC);

				    okSoFar = false;
				}
			    }
			}

			if (okSoFar) {
			    /**
			     * Load the packages related to remaining assets
			     */
			    String[] pkgLoadOrder = PackageManager.getLoadOrder();
			    String packagename = null;
			    // A null or empty load order loads nothing more and leaves the report successful.
			    if (pkgLoadOrder != null && pkgLoadOrder.length > 0) {

				for (int index = 0; index < pkgLoadOrder.length; index++) {

				    packagename = pkgLoadOrder[index];

				    if (packagename.equals(PACKAGE_WMROOT) || packagename.equals(PACKAGE_WMPUBLIC)
					    || packagename.equals(PACKAGE_WMADMIN)) {
					continue;

				    }

				    /**
				     * Load Packages
				     */
				    Manifest manifest = PackageManager.getManifest(packagename, true);
				    // The manifest is marked disabled before loadPackage; the log line after
				    // reports the manifest's enabled state once loading returns.
				    manifest.setEnabled(false);
				    // Loaded with both flags false, unlike the core loads, which pass refresh true
				    // and loadPreds false.
				    result = PackageManager.loadPackage(packagename, false, false);
				    if (result) {
                                        JournalLogger.logDebugPlus(502, 145, new Object[] { packagename, (manifest.isEnabled() ? "enabled" : "disabled") });
				    } else {
					quiesceAssetHandlerReport
						.addFailedAsset(new Asset(packagename, AssetType.PACKAGE));
					JournalLogger.logDebugPlus(506, 145, new Object[] { packagename });

				    }

				}

			    }
			}
		    }

		} catch (Exception e) {
		    quiesceAssetHandlerReport.setStatusFailure(e.getMessage());
		    JournalLogger.logError(504, 145, e.getMessage());

		}
        return quiesceAssetHandlerReport;
    }

    @Override
    public QuiesceAssetHandlerReport quiesceAssets(IS_STATUS isStatus) {

	QuiesceAssetHandlerReport quiesceaAssetHandlerreport = null;

	// Only START_UP takes the start-up path; every other status, ACTIVE included, is treated as
	// quiescing from active.
	if (isStatus.equals(IS_STATUS.START_UP)) {
            JournalLogger.logDebugPlus(500, 145);
            try {
		quiesceaAssetHandlerreport = quiesceFromStartUp();
                JournalLogger.logInfo(501, 145);
	    } catch (Exception e) {
		Server.logError(e);
                JournalLogger.logError(504, 145, e.getMessage());
	    }
	}
	/**
	 * quiesce from Active state
	 */

	else {
            JournalLogger.logDebugPlus(503, 145);
            try {
		quiesceaAssetHandlerreport = quiesceFromActive();
                JournalLogger.logInfo(501, 145);
	    } catch (Exception e) {
		Server.logError(e);
                JournalLogger.logError(504, 145, e.getMessage());
	    }
	}

	return quiesceaAssetHandlerreport;
    }

    @Override
    public AssetType interestedAssetType() {
        return AssetType.PACKAGE;
    }

    /**
     * These three methods act only while QuiesceModeManager reports quiesce mode; otherwise add
     * and remove do nothing and the lookup returns false. Adding does not check for duplicates,
     * and remove drops one occurrence.
     */
    public void removeEnabledPackage(String pkg) {
        if(QuiesceModeManager.getInstance().isQuiesceMode()) {
	enabledList.remove(pkg);
    }
    }

    public void addEnabledPackage(String pkg) {
        if(QuiesceModeManager.getInstance().isQuiesceMode()) {
	enabledList.add(pkg);
    }
    }

    public boolean isEnabledPackage(String pkg) {
        if(QuiesceModeManager.getInstance().isQuiesceMode()) {
            return enabledList.contains(pkg);
        }
        return false;
    }
}
