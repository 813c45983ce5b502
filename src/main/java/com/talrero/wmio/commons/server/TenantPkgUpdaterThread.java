/*
 * Runs a single background thread that periodically refreshes the tenant's stage00 package through
 * the platform package updater. startTenantPkgUpdaterThread spawns one ServerThread on the shared
 * singleton, but only on paid tenants that are not design time or single IS hosts. The thread
 * waits for server startup, gives itself an Administrator invoke state, then loops until shutdown
 * clears keepRunning, sleeping between rounds. Each round updates the package only if it is
 * already loaded and the updater reports a positive frequency. The static started flag keeps a
 * second start from spawning another thread until shutdown resets it.
 */
package com.talrero.wmio.commons.server;

import com.talrero.wmio.commons.ILiveConnectorPackageInstaller;
import com.talrero.wmio.commons.util.CommonsUtil;
import com.talrero.wmio.commons.util.ISApplicationProperties;
import com.talrero.wmio.commons.util.JLUtils;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.IPackageUpdater;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.ServiceLocator;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.net.HttpHeader;

import java.io.IOException;

/**
 * 
 * This Thread basically handles the management of the Tenant Package Updater.
 * 
 *
 */
public final class TenantPkgUpdaterThread implements Runnable {

    /**
     * Read once when the singleton is built and used as the sleep between rounds; the frequency
     * re-read in each round only decides whether to update, not how long to sleep.
     */
    private long updateFreq; // updateFrequency in milliseconds
    /**
     * Volatile so that a shutdown called from another thread is seen by the loop in run.
     */
    private volatile boolean keepRunning = true;

    private static boolean started = false;

    public static final String name = "tenant_pkg_updater";

    /**
     * Built eagerly when the class loads, so the package updater is asked for the frequency at
     * that point.
     */
    private static TenantPkgUpdaterThread instance = new TenantPkgUpdaterThread();

    public static final int GIT_UPDATE_EXCEPTN = 2;

    public static TenantPkgUpdaterThread getInstance() {
        return instance;
    }

    private TenantPkgUpdaterThread() {
        setUpdateFrequency();
    }

    private void setUpdateFrequency() {
        try {
            IPackageUpdater ipu = ServiceLocator.getPackageUpdater();
            this.updateFreq = ipu.getUpdateFrequency();
        } catch (Exception e) {
            JLUtils.logError("Failed to get update frequency from ILivePackageUpdater, Setting the default value", e);
            // The fallback is 60000 ms, one update round per minute.
            this.updateFreq = 60000L;
        }
    }

    public static boolean isStarted() {
        return started;
    }

    /**
     * Starts the thread that periodically updates the tenant package. The
     * thread is only started once, for paid tenants that are not running on a
     * design time or single IS.
     * 
     */
    public static void startTenantPkgUpdaterThread() throws IOException {
        if (started) {
            return;
        }

        if (ILiveConnectorPackageInstaller.isPaidTenant() && !CommonsUtil.isDesignTimeOrSingleIS()) {
            started = true;
            JLUtils.logInfo("Spanning tenant_pkg_updater thread.");
            // Reset because an earlier shutdown leaves it false, which would end the new thread's
            // loop at once.
            getInstance().keepRunning = true;
            // A ServerThread is required because setInvokeStateForCurrentThread casts the current
            // thread to ServerThread.
            ServerThread pkgUpdater = new ServerThread(getInstance());
            pkgUpdater.setName(name);
            pkgUpdater.start();
        }
    }

    public void shutdown(String tenantId) {
        String currentTenantId = ISApplicationProperties.TENANT_ID;
        // A null tenant ID or a different tenant leaves the updater running.
        if (null != currentTenantId && currentTenantId.equals(tenantId)) {
            shutdown();
        }
    }

    public void shutdown() {
        JLUtils.logInfo("shutting down the tenant package updater");
        keepRunning = false;
        // Clearing started lets a later start spawn a new thread; the running thread exits only
        // after its current sleep ends and the loop re-checks keepRunning.
        started = false;
    }

    @Override
    public void run() {
        // Blocks until the server has started, so that package and user lookups are available.
        Server.waitForStartup();
        setInvokeStateForCurrentThread();
        while (keepRunning) {
            try {
                String tenantId = ISApplicationProperties.TENANT_ID;
                // For tenant 1000 this gives pkg_1000_stage00.
                updateTenantPackage("pkg_" + tenantId + "_stage00");
            } catch (Exception ex) {
                AuditLogManager.errorLog(ex);
                JLUtils.logError(ex.getClass().getName(), ex.getLocalizedMessage());
            } finally {
                try {
                    // Sleeping in finally means a failed round still waits a full interval before
                    // the next try.
                    Thread.sleep(updateFreq);
                } catch (InterruptedException e) {
                    // No need to Handle InterruptedException as of
                    // now
                }
            }
        }
    }

    private void updateTenantPackage(String pkgName) {
        try {
            IPackageUpdater ipu = ServiceLocator.getPackageUpdater();
            long updatedFrequency = ipu.getUpdateFrequency();

            JLUtils.logDebugPlus("Tenant package : " + pkgName + " updateFreq:" + updatedFrequency);

            // To avoid updating of git package of IS if that package has
            // not been already cloned
            // Will start updating code ,if the package has been cloned
            // already
            boolean pkgAlreadyInIS = PackageManager.getPackage(pkgName) != null;
            // A frequency of 0 or less disables updating, and a package not yet loaded is skipped
            // rather than cloned.
            if (updatedFrequency > 0 && pkgAlreadyInIS) {
                String tenantId = ISApplicationProperties.TENANT_ID;
                InvokeState currentInvokeState = (InvokeState) InvokeState.getCurrentState().clone();
                currentInvokeState.setTenantID(tenantId);
                JLUtils.logInfo("Started updating git package : " + pkgName + " with frequency:" + updatedFrequency);
                ipu.updatePackage(pkgName, true, false);
            }
        } catch (Exception e) {
            AuditLogManager.errorLog(e);
            JLUtils.logError(GIT_UPDATE_EXCEPTN,
                    new Object[] { "Error Cloning package name :" + pkgName, e.getClass().getName(), e.getLocalizedMessage() });
        }
    }

    private void setInvokeStateForCurrentThread() {
        // Sits outside the try, so running this on a plain Thread throws ClassCastException and
        // ends run before the loop starts.
        ServerThread severThread = (ServerThread) Thread.currentThread();
        InvokeState newState = severThread.getInvokeState();
        User adminUser = UserManager.getUser("Administrator");
        // Any failure here is ignored, so the loop still runs with whatever parts of the state
        // were set before the failure.
        try {
            newState.setUser(adminUser);
            Session newSession = SessionManager.create().createContext(Long.MAX_VALUE, name);
            newState.setSession(newSession);
            HTTPState httpState = new HTTPState();
            InvokeState.setRGConnection(true);
            httpState.setLocalHost("localhost");
            HttpHeader httpheader = new HttpHeader(1);
            httpheader.setRequestType(1);
            httpState.setRequestHeader(httpheader);
            httpState.setRemoteHost("localhost");
            httpState.setClientHost("localhost");
            newState.setProtocolInfoIf(httpState);
        } catch (Exception e) {

        }
    }
}
