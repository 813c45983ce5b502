/*
 * Exposes the server's package registry as pipeline services. Each public method reads its input
 * from the pipeline through an IDataMap wrapper, calls PackageManager or the hot deployment
 * manager, and writes its answer back into the same pipeline. The private helper name reads and
 * trims the "package" input. The helper require adds a lookup that fails for an unknown package.
 * The helper info builds the per-package summary that packageList and packageInfo share. Enable,
 * disable, reload and create report a refusal by the manager as "message" and a Boolean "success";
 * they do not throw for it.
 */
package wm.server;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.invoke.HotDeploymentException;
import com.wm.app.b2b.server.invoke.HotDeploymentManager;
import com.wm.data.IData;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The wm.server.packages services: list the packages and their state, enable,
 * disable, reload and create a package, and save its settings.
 */
public class packages {

    /**
     * The class holds only static service methods, so it is never instantiated.
     */
    private packages() {
    }

    /** packages: each loaded package's name, enabled, version, system flag and load counts. */
    public static void packageList(IData pipeline) {
        List<IData> list = new ArrayList<IData>();
        Package[] all = PackageManager.getAllPackages();
        // The null test covers getAllPackages answering null; the loop then does nothing and
        // "packages" is an empty array.
        for (int i = 0; all != null && i < all.length; i++)
            list.add(info(all[i]));
        new IDataMap(pipeline).put("packages", list.toArray(new IData[0]));
    }

    /**
     * The state of "package": as packageList, with the nodes that did not load and why, and its
     * manifest's description, build, publisher and jvm_version.
     */
    public static void packageInfo(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        Package pkg = require(p);
        // info returns a separate IData, so the fields below go into that summary and reach the
        // pipeline only through putAll at the end.
        IDataMap out = new IDataMap(info(pkg));
        // The load state goes out as a nested document, beside the counts that info already turned
        // into strings.
        out.put("state", pkg.getState().getAsData());
        Manifest m = pkg.getManifest();
        // A package without a manifest gets only the fields from info and the state; no manifest
        // key is written.
        if (m != null) {
            out.put("requires", m.getRequiresAsStr());
            out.put("description", m.getDescription());
            out.put("build", m.getBuildNum());
            if (m.getProperties() != null) {
                out.put("publisher", m.getProperties().getString("publisher"));
                out.put("jvm_version", m.getProperties().getString("jvm_version"));
            }
            // startupServices is always a String array, empty when the manifest lists none, so
            // callers need not test for null.
            out.put("startupServices", m.getStartupServices() == null ? new String[0]
                    : (String[]) m.getStartupServices().toArray(new String[0]));
        }
        // Merges every summary key into the caller's pipeline; the "package" input stays, since
        // info writes the name under "name".
        p.putAll(out);
    }

    public static void packageEnable(IData pipeline) throws ServiceException {
        setEnabled(pipeline, true);
    }

    public static void packageDisable(IData pipeline) throws ServiceException {
        setEnabled(pipeline, false);
    }

    private static void setEnabled(IData pipeline, boolean enable) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        // The name is read first, so a blank input fails before any manager call.
        String name = name(p);
        // Only disabling checks that the package exists. Enabling passes the name straight on, so
        // an unknown name reaches enablePackage, and a false answer there becomes the "could not
        // be enabled" message.
        if (!enable)
            require(p);
        boolean ok = enable ? PackageManager.enablePackage(name) : PackageManager.disablePackage(name);
        String what = enable ? "enabled" : "disabled";
        // For example, disabling "Foo" gives "Package Foo disabled" when it works and "Package Foo
        // could not be disabled" when the manager refuses.
        p.put("message", ok ? "Package " + name + " " + what : "Package " + name + " could not be " + what);
        p.put("success", Boolean.valueOf(ok));
    }

    /** enabled: whether "package" is loaded and enabled (the subsystem MBeans' state). */
    public static void getPackageStatus(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        // The status is the string "true" or "false", not a Boolean like the "success" the other
        // services write.
        p.put("enabled", String.valueOf(PackageManager.isEnabled(name(p))));
    }

    /**
     * Unloads the package and loads it again from its folder. With hot
     * deployment on, the package's running services finish first and new
     * requests for them wait until the reload is done.
     */
    public static void packageReload(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        String name = name(p);
        // Called only so that an unknown package fails here; the returned Package is not needed.
        require(p);
        HotDeploymentManager hot = HotDeploymentManager.getInstance();
        boolean queued = false;
        boolean ok;
        try {
            // Enqueueing is tried only when hot deployment is on; otherwise queued stays false,
            // and there is no wait and no dequeue.
            queued = hot.isEnableHotDeployment() && hot.enqueuePackageForHotDeployment(name);
            if (queued)
                hot.waitForInFlightTasks();
            ok = PackageManager.loadPackage(name, true);
        } catch (HotDeploymentException e) {
            throw new ServiceException(e);
        } finally {
            // The finally block releases the queue entry even when the wait or the load throws, so
            // requests held for the package are not left waiting. It runs only when this call did
            // the queueing.
            if (queued)
                hot.dequeuePackageAfterHotDeployment(name);
        }
        p.put("message", ok ? "Package " + name + " reloaded" : "Package " + name + " could not be reloaded");
        p.put("success", Boolean.valueOf(ok));
    }

    /** Makes a new, empty package folder with its manifest, and loads it. */
    public static void packageCreate(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        String name = name(p);
        // A name that fails validation, or one already used by a package, is refused before
        // anything is written to disk.
        if (!Package.validatePackageName(name) || PackageManager.packageExists(name, false))
            throw new ServiceException("Cannot create package " + name);
        File dir = Server.getResources().getPackageDir(name);
        // mkdirs also makes missing parents, so "code/classes" creates "code" as well; its results
        // are ignored, so a folder that already exists is not an error.
        for (String sub : new String[] { "ns", "pub", "code/classes", "code/source", "code/jars", "templates", "config" })
            new File(dir, sub).mkdirs();
        // The manifest starts from an empty Values and gets only version 1.0, the enabled flag and
        // the name.
        Manifest man = new Manifest(new Values());
        man.setVersion("1.0");
        man.setEnabled(true);
        man.setName(name);
        try {
            // The manifest is encoded as XML into manifest.v3 in the new package folder; an
            // IOException ends the service after the folders exist.
            new XMLCoder(true).writeToFile(new File(dir, "manifest.v3"), man.getValues());
        } catch (IOException e) {
            throw new ServiceException(e);
        }
        // A failed load is reported as "created but not loaded" with success false; the folders
        // and manifest stay on disk.
        boolean ok = PackageManager.loadPackage(name);
        p.put("message", ok ? "Package " + name + " created" : "Package " + name + " created but not loaded");
        p.put("success", Boolean.valueOf(ok));
    }

    /** Sets the package's version and description (when given) and saves its manifest. */
    public static void setPackageInfo(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        Package pkg = require(p);
        Manifest m = pkg.getManifest();
        // A null version or description leaves the manifest's current value in place.
        String version = p.getAsString("version");
        if (version != null)
            m.setVersion(version);
        String description = p.getAsString("description");
        if (description != null)
            m.setDescription(description);
        // The package is flagged as changed before its configuration is saved.
        pkg.setChanged(true);
        PackageManager.savePackageConfiguration(pkg);
        p.put("message", "Settings of package " + pkg.getName() + " saved");
    }

    /**
     * Builds the flat summary of one package. Every value is a string except version, which is
     * null without a manifest. For example, 12 nodes loaded and none failed give "loadok"="12" and
     * "loaderr"="0".
     */
    private static IData info(Package pkg) {
        IDataMap m = new IDataMap();
        m.put("name", pkg.getName());
        m.put("enabled", String.valueOf(pkg.isEnabled()));
        m.put("version", pkg.getManifest() == null ? null : pkg.getManifest().getVersion());
        // system_package is "false" when the package has no manifest.
        m.put("system_package", String.valueOf(pkg.getManifest() != null && pkg.getManifest().isSystemPkg()));
        m.put("loadok", String.valueOf(pkg.getState().getLoadOkCount()));
        m.put("loaderr", String.valueOf(pkg.getState().getLoadErrorCount()));
        m.put("loadwarning", String.valueOf(pkg.getState().getLoadWarningCount()));
        // subsystem and product_id appear only when the manifest has properties.
        if (pkg.getManifest() != null && pkg.getManifest().getProperties() != null) {
            m.put("subsystem", pkg.getManifest().getProperties().getString("subsystem"));
            m.put("product_id", pkg.getManifest().getProperties().getString("product_id"));
        }
        return m.getIData();
    }

    private static String name(IDataMap p) throws ServiceException {
        String name = p.getAsString("package");
        // For example, "  MyPkg " becomes "MyPkg", while "   " fails just like a missing input.
        if (name == null || name.trim().isEmpty())
            throw new ServiceException("Missing required parameter: package");
        return name.trim();
    }

    private static Package require(IDataMap p) throws ServiceException {
        String name = name(p);
        Package pkg = PackageManager.getPackage(name);
        // Only a loaded package that the manager knows passes; the message names the trimmed name.
        if (pkg == null)
            throw new ServiceException("Package " + name + " does not exist");
        return pkg;
    }
}
