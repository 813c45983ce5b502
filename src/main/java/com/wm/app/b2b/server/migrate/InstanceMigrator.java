/*
 * Sets up a named instance in a multi-instance destination layout and brings its Wm packages in
 * line with the source installation. It does nothing unless the destination is multi-instance. The
 * instance is named after the last path element of the destination directory. If no directory of
 * that name exists under the instances directory, it is created with the Ant target create, and
 * then the update target installs the missing packages. Both targets come from is_instance.xml in
 * the destination's parent directory. Each helper rereads the installation data from MigrationApp,
 * and an Ant build failure records an error event and ends the JVM.
 */
package com.wm.app.b2b.server.migrate;

import com.wm.app.b2b.server.migrate.cmd.IntegrationServerCmdLineToolMigrationDriver;
import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.data.IData;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * This Migrator manages the creation of a new Instance for a multi-instance installation and install of
 * required packages, based on what exists in the source
 */
public class InstanceMigrator extends MigrationBase
{
    /**
     * Main migration execution method
     * @param input input params
     * @throws Exception throws exception
     */
    @Override
    public void migrate(IData input) throws Exception
    {
        InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
        File targetDir = new File(installationData.getDestDir());

        // Returns silently, with no event, for a single-instance layout.
        if (!IntegrationServerCmdLineToolMigrationDriver.isMultiInstanceLayout(installationData.getDestDir())) {
            return;
        }

        // For example a destination of .../instances/prod gives the instance name prod.
        String instanceName = targetDir.getName();
        String migratorName = migratorBean.getName();

        boolean instanceExists = checkInstanceExists(instanceName);

        if (!instanceExists) {
            createInstance(instanceName);
        }

        // update packages for existing and new instances
        updatePackages(instanceName);

        // Recorded whenever update returns, even if no packages needed installing.
        MigrationEvent event = new MigrationEvent(migratorName, instanceName, MigrationUtil.formatMessage("instanceMigratorSuccessfulMsg", instanceName));
        MigrationApp.addMigrationEvent(event);
    }

    /**
     * Create the instance
     * @param instanceName name of the new instance to be created
     */
    private void createInstance(String instanceName)
    {
        InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
        File targetDir = new File(installationData.getDestDir());

        // The license key is taken from the default instance's config directory.
        File defaultInstanceDir = new File(DirectoryProvider.getInstancesDir(targetDir), "default");
        File configDir = DirectoryProvider.getConfigDir(defaultInstanceDir);

        File licenseFile = new File (configDir, "licenseKey.xml");
        String licensePath = (new File(configDir, "licenseKey.xml")).getAbsolutePath();

        MigrationUtil.recordMessage("\n");
        MigrationUtil.recordMessage("instanceMigratorCreateInstanceMsg", instanceName);

        HashMap<String, String> propertyMap = new HashMap<String, String>();

        propertyMap.put("instance.name", instanceName);

        // license.file is passed only if that license file exists; otherwise the create target
        // runs without it.
        if (licenseFile.exists())
        {
            propertyMap.put("license.file", licensePath);
        }

        // Only a case-insensitive "true" adds install.service; any other value or an absent
        // property leaves it out.
        String installAsService = System.getProperty("watt.migrate.installAsService");
        if (installAsService != null && installAsService.equalsIgnoreCase("true"))
        {
            propertyMap.put("install.service", "true");
        }
        // A build failure exits the JVM inside executeAntTarget, so the success message below is
        // logged only when the target ran.
        executeAntTarget("create", propertyMap);

        MigrationUtil.recordMessage("instanceMigratorInstanceSuccessMsg", instanceName);
    }

    /**
     * Check if the new instance already exists
     * @param instanceName name of the new instance
     * @return returns true if the instance exists
     */
    private boolean checkInstanceExists(String instanceName)
    {
        InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
        File targetDir = new File(installationData.getDestDir());

        File instanceDir = new File(DirectoryProvider.getInstancesDir(targetDir), instanceName);

        // Any existing entry with this name counts as present, whatever it is, and no check is
        // made on its contents.
        boolean instanceExists = instanceDir.exists();

        if (instanceExists) {
            MigrationUtil.recordMessage("instanceMigratorInstanceExistsMsg", instanceName);
            return true;
        }

        return false;
    }

    /**
     * Get the list of packages to be installed and run installer to install them
     *
     * @param instanceName name of the new instance
     */
    private void updatePackages(String instanceName)
    {
        InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
        File targetDir = new File(installationData.getDestDir());

        File targetPkgDir = DirectoryProvider.getPackageDir(targetDir);
        File targetISRootPkgDir = DirectoryProvider.getPackageDir(DirectoryProvider.getISRootDir(targetDir));

        File srcDir = new File(installationData.getSrcDir());
        File srcPackagesDir = DirectoryProvider.getPackageDir(srcDir);

        // Core packages are excluded from both sides of the comparison, so they are never passed
        // to the update target.
        String[] corePkgArray = { "WmART", "WmARTExtDC", "WmFlatFile", "WmISExtDC", "WmPublic", "WmRoot", "WmTomcat",
                "WmVCS", "WmXSLT" };

        final List<String> corePkgList = Arrays.asList(corePkgArray);

        // package list from source Packages directory
        FilenameFilter dirFilter = new FilenameFilter() {
            // Accepts only directories whose names start with "Wm" and are not core packages;
            // custom packages with other names are ignored.
            public boolean accept(File d, String name) {
                File dir = new File(d, name);

                if (dir.isDirectory()) {
                    return (name.startsWith("Wm") && !corePkgList.contains(name));
                } else {
                    return false;
                }
            }
        };

        String[] srcWmPackageList = srcPackagesDir.list(dirFilter);

        // A missing or unreadable source Packages directory yields null and is handled the same as
        // an empty one.
        if (srcWmPackageList == null || srcWmPackageList.length == 0)
        {
            return;
        }

        // package list from IS root packages directory
        List<String> targetRepoWmPackageList = Arrays.asList(targetISRootPkgDir.list(dirFilter));

        // package list from new instance
        List<String> targetInstalledWmPackages = Arrays.asList(targetPkgDir.list(dirFilter));

        // List of packages to be installed
        List<String> targetInstallPkgs = new ArrayList<String>();

        // List of packages from source that do not exist in IS root packages directory
        List<String> notInTargetPkgList = new ArrayList<String>();

        // Example: the source has WmA, WmB and WmPublic; the IS root has WmA and WmC; the instance
        // has none. WmPublic is core and filtered out, WmA is queued to install, and WmB is
        // reported as missing from the target.
        for (String pkgName : srcWmPackageList)
        {
            if (targetRepoWmPackageList.contains(pkgName))
            {
                if (!targetInstalledWmPackages.contains(pkgName))
                {
                    targetInstallPkgs.add(pkgName);
                }
            }
            else
            {
                notInTargetPkgList.add(pkgName);
            }
        }

        // Packages that exist only in the source are reported but not installed, since the target
        // has no copy to install from.
        if (!notInTargetPkgList.isEmpty()) {
            MigrationUtil.recordMessage("instanceMigratorNoPkgsTarget", notInTargetPkgList.toString());
        }

        if (targetInstallPkgs.isEmpty())
        {
            return;
        }

        // Construct package list
        String pkgs = "";
        // Builds the comma-separated list expected in package.list, for example WmA,WmC.
        for (String pkgName : targetInstallPkgs) {
            if (!pkgs.isEmpty()) {
                pkgs += ",";
            }
            pkgs += pkgName;
        }

        MigrationUtil.recordMessage("instanceMigratorNoInstallPkgs", pkgs);

        HashMap<String, String> propertyMap = new HashMap<String, String>();

        propertyMap.put("instance.name", instanceName);
        propertyMap.put("package.list", pkgs);

        executeAntTarget("update", propertyMap);

        MigrationUtil.recordMessage("instanceMigratorInstallSuccess");
    }

        /**
         * Executes the specified Ant target
         */
    private void executeAntTarget(String targetName, HashMap<String, String> propertyMap)
    {
        InstallationData installationData =
                MigrationApp.getUserFeedbackProvider().getInstallationData();
        File targetDir = new File(installationData.getDestDir());
        // The destination is the instance directory, so its parent is the instances directory
        // holding is_instance.xml.
        File targetInstancesDir = targetDir.getParentFile().getAbsoluteFile();

        File buildFile = new File(targetInstancesDir, "is_instance.xml");
        String migratorName = migratorBean.getName();


        try
        {
            Project p = new Project();
            p.setUserProperty("ant.file", buildFile.getAbsolutePath());

            try {
                // Falls back to the absolute path if canonical resolution fails.
                p.setUserProperty("instances.dir", targetInstancesDir.getCanonicalPath());
            } catch (Exception ex) {
                p.setUserProperty("instances.dir", targetInstancesDir.getAbsolutePath());
            }

            p.setUserProperty("platform.installDir", DirectoryProvider.getInstallRootDir(targetDir).getAbsolutePath());

            // Set as user properties, which in Ant take precedence over property definitions in
            // the build file.
            if(propertyMap != null && !propertyMap.isEmpty()){
                for(String key : propertyMap.keySet()){
                    p.setUserProperty(key, propertyMap.get(key));
                }
            }

            // Init comes before parsing the build file; ant.projectHelper is registered so the
            // parsed project can find its helper.
            p.init();

            ProjectHelper helper = ProjectHelper.getProjectHelper();
            p.addReference("ant.projectHelper", helper);

            helper.parse(p, buildFile);
            // Runs only the named target and the targets it depends on.
            p.executeTarget(targetName);
        }
        catch (BuildException ex)
        {
            String description = MigrationUtil.formatMessage("instanceMigratorScriptTarget", targetName);
            MigrationEvent event = new MigrationEvent(migratorName, description, MigrationUtil.formatMessage("instanceMigratorErrExecutingMsg", new Object[] {description,
                    ex.getLocalizedMessage()}), false, ex.getLocalizedMessage(), ex);
            MigrationApp.addMigrationEvent(event);

            MigrationUtil.recordError("instanceMigratorErrExecutingMsg", new Object[] {description,
                    ex.getLocalizedMessage()}, ex);

            // Terminates the whole migration process, so later migrators do not run after a failed
            // create or update.
            System.exit(1);
        }
    }
}
