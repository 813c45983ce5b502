package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.NSLockManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.ServiceSetupExceptionBundle;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.template.Reporter;

import java.io.File;
import java.io.IOException;

/**
 * Manager for FlowService. This is a pure server class which manages the
 * FlowService functionality.
 */
public class FlowManager {
	/**
	 * Static flag shared by all callers; init logs the startup message only on the first call
	 * after a terminate.
	 */
	static boolean running = false;

	public static void init() {
		if (!running) {
			JournalLogger.logInfo(4, 25);
			running = true;
		}
	}

	public static void terminate() {
		running = false;
	}

	/**
	 * Store specific functions for FlowService object
	 * 
	 * @exception ServiceSetupException
	 */
	public static void saveFlow(BaseService fs) throws ServiceSetupException {
		saveFlow((Package) fs.getPackage(), ((FlowSvcImpl) fs).getFlowRoot(), fs.getNSName(), true);
	}
	
	public static void saveFlow(BaseService fs, boolean useDM)	throws ServiceSetupException {
		saveFlow((Package) fs.getPackage(), ((FlowSvcImpl) fs).getFlowRoot(), fs.getNSName(), useDM);
	}

	public static void saveFlow(Package pkg, FlowRoot fr, NSName name) throws ServiceSetupException {
		saveFlow(pkg, fr, name, true);
	}

	/**
	 * Writes flow.xml first and only then attaches the FlowRoot to the service, so a failed write
	 * leaves the in-memory service unchanged. A null FlowRoot skips the file write entirely.
	 */
	public static void saveFlow(Package pkg, FlowRoot fr, NSName name, boolean useDM)
			throws ServiceSetupException {
		// write to flow file first, then fr to service

		Object[] args;
		File flowDir = pkg.getStore().getNodePath(name);
		File flow = new File(flowDir, "flow.xml");
		BaseService svc = Namespace.getService(name);
		if (fr != null) {
			if (svc != null) {
				// A read-only flow.xml for an existing service locks the node as the system user
				// before throwing, so no further edits are attempted until it is unlocked.
				if (flow.exists() && !flow.canWrite()) {
					NSLockManager.lock(name.getFullName(), "WM_NS_SYSTEM_USER", ServerAPI.getServerName());
					try {
						// The canonical path is preferred in the error message; the absolute path
						// is the fallback when resolving the canonical path fails.
						args = new Object[] { flow.getCanonicalPath() };
					} catch (IOException fse) {
						args = new Object[] { flow.getAbsolutePath() };
					}
					throw new ServiceSetupException(ServiceSetupExceptionBundle.class,
							ServiceSetupExceptionBundle.READ_ONLY_FLOW_XML, "",
							args);
				}
				// Releases the system lock only when the file is writable, undoing a lock left by
				// an earlier read-only failure.
				NSLockManager.systemUnLock(name.getFullName(), false);
			}

			try {
				// If flow file exists move it to backup, otherwise we do not
				// have a folder to create the file in
				if (flow.exists()) {
					// If a backup flow file exists remove it

					File bkup = new File(flowDir, "flow.xml.bak");

					// Any old backup is deleted even when backups are off, so a stale flow.xml.bak
					// never survives a save.
					if (bkup.exists()) {
						bkup.delete();
					}

					// Move the existing flow file to the backup file

                    if (Boolean.getBoolean("watt.server.ns.backupFlows"))
                    {
						// With backups on, the current file is renamed to flow.xml.bak and the new
						// file is written at the original path. Without backups, the report
						// overwrites flow.xml in place.
						flow.renameTo(bkup);

						// Next in the steps is to create the new flow file in
						// its place
						flow = new File(flowDir, "flow.xml");
                    }
                }
                else
                {
                    // make sure the package folder is created
                    flowDir.mkdirs();
                }

				File tmpl = new File(Server.getHomeDir(), "lib" + File.separator + "flow.tmpl");
				String encoding = "UTF8";
				Reporter rep = new Reporter(tmpl.getName(), new File(tmpl.getParent()), encoding);

				Values repV = fr.getValues();
				repV.put("isroot", "x");
				// The "isroot" marker is added to the FlowRoot's values before rendering the
				// flow.tmpl template as UTF8.
				rep.reportToFile(flow, repV);
			} catch (IOException ioe) {
				throw new ServiceSetupException(ServiceSetupExceptionBundle.class,
						ServiceSetupExceptionBundle.UNABLE_TO_WRITE_TO_FLOW_XML, "");
			}
		}

		// A null FlowRoot with an unregistered service fails here when getParentWSD is called.
		if (svc == null) {
			svc = new FlowSvcImpl(pkg, name, Values.use(pkg.getStore().getDescription(name)));
			((FlowSvcImpl) svc).setParentWSD(fr.getParentWSD());
			((FlowSvcImpl) svc).setFlowRoot(fr, useDM);
			// The extra true argument is used only when no description exists yet in the store for
			// this name.
			if (pkg.getStore().descriptionExists(name)) {
				PackageManager.registerBaseService(pkg, svc);
			} else {
				PackageManager.registerBaseService(pkg, svc, true);
			}
		} else {
			((FlowSvcImpl) svc).setFlowRoot(fr, useDM);
		}
	}

	public static BaseService create(Values vals) {

		if (vals == null) {
			return null;
		}
		return new FlowSvcImpl(vals);
	}

	/**
	 * Any failure in construction or validation is logged and turned into a null return; callers
	 * must check for null.
	 */
	public static BaseService create(Package pkg, NSName name, Values vals) {
		try {
			FlowSvcImpl fs = new FlowSvcImpl(pkg, name, vals);
			fs.validate();
			return fs;
		} catch (Exception e) {
			Server.logError(e);
			return null;
		}
	}

	/** Get flow service FlowRoot */
	public static FlowRoot getFlowByName(NSName name) {
		NSService svc = Namespace.getService(name);
		if (svc != null && svc instanceof FlowSvcImpl) {
			return ((FlowSvcImpl) svc).getFlowRoot();
		}
		return null;
	}
}
