/*
 * Installs connector provider packages and their extension packages into the Integration Server
 * from zip blobs read from a database, then switches each connector on or off to match its stored
 * desired state. triggerInstallConnectors gathers provider names from the tenant manifest plus
 * three fixed providers. Each name goes through checkAndInstallConnectorPackage, which installs a
 * missing package or reinstalls one whose version differs from the database copy. Every package
 * install goes through installPackageinIS under one class-wide lock. CSProvider objects carry the
 * blobs, desired state and install results, and their status flags and error text become the
 * returned per-provider map.
 */
package com.talrero.wmio.commons;

import com.talrero.is.util.IDataMap;
import com.talrero.wmio.commons.util.CommonsUtil;
import com.talrero.wmio.commons.util.ConnectorDBUtils;
import com.talrero.wmio.commons.util.ISApplicationProperties;
import com.talrero.wmio.commons.util.JLUtils;
import com.talrero.wmio.commons.util.ManifestUtils;
import com.talrero.wmio.commons.util.ProviderUtils;
import com.talrero.wmio.commons.util.ServiceInvocationUtils;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.PackageReplicator;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;

/**
 * Singleton: the private constructor and getInstance give the static install paths access to the
 * instance-only update and connector-state methods.
 */
public class ILiveConnectorPackageInstaller {

  private static final ILiveConnectorPackageInstaller instance = new ILiveConnectorPackageInstaller();
  public static final String MANIFEST_V3 = "manifest.v3";

  /**
   * Returns a map keyed by provider name. Each value holds providerName and
   * packageInstallationStatus, plus the extension name and status when the provider has an
   * extension name. An Exception entry appears only for a failed main package with a non-empty
   * message. Any exception is logged and not rethrown, so the caller gets whatever entries were
   * built before the failure, possibly an empty map.
   */
  public IDataMap triggerInstallConnectors() throws Exception {
    JLUtils.logInfo("Received request to install connectors");
    boolean isUserNull = false;
    IDataMap connectorsListMap = new IDataMap();
    try {
      // With no user on the invoke state, the Administrator user is set so the install and
      // lifecycle services run with a user; isUserNull makes the finally block clear it again only
      // when this method was the one that set it.
      if (null == InvokeState.getCurrentState().getUser()) {
        isUserNull = true;
        JLUtils.logInfo("Setting Administrator user as current user in invokestate");
        InvokeState.getCurrentState().setUser(UserManager.getUser("Administrator"));
      }
      String tenantId = InvokeState.getCurrentState().getTenantID();
      // The tenant package name is built from the invoke state's tenant id and the fixed stage
      // "stage00"; it selects the manifest whose required packages name the providers.
      String tenantPackageName = CommonsUtil.getTenantPackageName(tenantId, "stage00");
      List<CSProvider> csProviderInstallationStatus = checkAndInstallConnectorsFromTenantManifest(tenantPackageName);

      for (CSProvider provider : csProviderInstallationStatus) {
        IDataMap providersMap = new IDataMap();
        providersMap.put("providerName", provider.providerName);
        providersMap.put("packageInstallationStatus", provider.packageInstallationStatus);

        if (provider.extensionName != null) {
          providersMap.put("extensionName", provider.extensionName);
          providersMap.put("packageExtInstallationStatus", provider.packageExtInstallationStatus);
        }
        if (!provider.packageInstallationStatus && null != provider.exception && !provider.exception.isEmpty()) {
          providersMap.put("Exception", provider.exception);
        }
        connectorsListMap.put(provider.providerName, providersMap);
      }
    } catch (Exception th) {
      JLUtils.logError(9999, th);
    } finally {
      if (isUserNull) {
        JLUtils.logInfo("Setting null as current user in invokestate");
        // Only the user is cleared; the tenant id and stage that
        // getProviderListFromManifestOrTenantPackage set on the invoke state stay in place.
        InvokeState.getCurrentState().setUser(null);
      }
    }
    return connectorsListMap;
  }

  public static ILiveConnectorPackageInstaller getInstance() {
    return instance;
  }

  private ILiveConnectorPackageInstaller() {
  }

  /**
   * Reloads an extension package only if the server knows it, so a name with no installed package
   * is skipped; enableorDisableConnectors calls this once per extension after toggling connectors.
   */
  private void reloadExtPackages(String extPackageName) {
    com.wm.app.b2b.server.Package extPackage = PackageManager.getPackage(extPackageName);
    if (extPackage != null) {
      JLUtils.logInfo("Loading extension package  " + extPackageName);
      PackageManager.loadPackage(extPackageName, true);
    }
  }

  /**
   * A provider made by checkAndInstallConnectorPackage has no blobs, so they are fetched from the
   * tenant's database record first. Each package whose installed version differs from its blob is
   * reinstalled in place. If either reinstall fails, both packages are removed and installProvider
   * runs the full install, dependencies included.
   */
  private void updateProvider(CSProvider csProvider, String tenantID) throws Exception {
    JLUtils.logInfo("Checking if package update is required for " + csProvider.toString());
    if (csProvider.getProvider() == null) {
      csProvider = ConnectorDBUtils.getProviderBlobFromDB(csProvider.getProviderName(), tenantID);
    }
    checkAndUpdateProviderInIS(csProvider);
    if (!csProvider.packageInstallationStatus || !csProvider.packageExtInstallationStatus) {
      uninstallTenantConnectorinIS(csProvider.getProviderName(), tenantID);
      installProvider(csProvider, tenantID);
    }
  }

  /**
   * Records each package's result on the status flags, then drops the blob references; because
   * getProvider() is then null, the installProvider fallback in updateProvider fetches the blobs
   * from the database again.
   */
  private void checkAndUpdateProviderInIS(CSProvider csProvider) throws Exception {
    boolean packageInstalledStatus = checkAndInstallPackageInISIfPackageVersionDiffFromDB(csProvider.getProvider(),
        csProvider.getProviderName());
    csProvider.packageInstallationStatus = packageInstalledStatus;
    boolean packageExtInstallationStatus = checkAndInstallPackageInISIfPackageVersionDiffFromDB(csProvider.getExtension(),
        csProvider.getExtensionName());
    csProvider.packageExtInstallationStatus = packageExtInstallationStatus;
    csProvider.provider = null;
    csProvider.extension = null;
  }

  /**
   * Returns true without installing when the blob is null or the installed version equals the
   * blob's version. Otherwise it installs "<packageName>.zip" and returns the install result.
   * Example: installed version A against blob version B installs the zip, while A against A just
   * returns true. When the package is not installed, versionFromDB is never read and logs as null.
   */
  private boolean checkAndInstallPackageInISIfPackageVersionDiffFromDB(byte[] blobData, String packageName)
      throws Exception {
    boolean installPackageStatus = true;
    if (blobData != null) {
      String installedVersion = null;
      String versionFromDB = null;
      com.wm.app.b2b.server.Package installedPackage = PackageManager.getPackage(packageName);
      if (installedPackage != null) {
        installedVersion = installedPackage.getManifest().getVersion();
        versionFromDB = ProviderUtils.getPackageVersionFromBlob(blobData);
      }

      if (installedPackage == null || !installedVersion.equals(versionFromDB)) {
        JLUtils.logInfo("Provider package version from DB is " + versionFromDB + " and installed provider [ " + installedPackage
            + " ] version in IS is " + installedVersion);
        packageName = packageName + ".zip";
        installPackageStatus = installPackageinIS(packageName, blobData);
      }
    }
    return installPackageStatus;
  }

  /**
   * Collects package names from the provider blob and, when present, the extension blob into one
   * set. It then removes the provider, its extension and the two WmCloudStreams packages, leaving
   * the packages installProvider installs beforehand. A null provider blob yields an empty set
   * even if an extension blob exists. Collectors.toSet gives no order guarantee, so dependencies
   * are not installed in the order they were read.
   */
  private static Set<String> getAllDependentPackages(byte[] packageBlob, byte[] extensionBlob, String providerName,
      String extensionName) throws IOException, ServiceException {
    if (packageBlob == null) {
      return Collections.emptySet();
    }

    String[] defaultDependents = { providerName, extensionName, "WmCloudStreams", "WmCloudStreamsExt" };
    Set<String> defaultDependentsSet = new LinkedHashSet<>(Arrays.asList(defaultDependents));
    Set<String> packageDependents = new LinkedHashSet<>();
    ProviderUtils.getPackageNamesFromBlob(packageBlob, packageDependents);
    if (extensionBlob != null) {
      ProviderUtils.getPackageNamesFromBlob(extensionBlob, packageDependents);
    }

    packageDependents = packageDependents.stream().filter(e -> !defaultDependentsSet.contains(e)).collect(Collectors.toSet());
    return packageDependents;
  }

  /**
   * Installs dependency packages first, then the provider, then its extension. The blobs come from
   * the given tenant's database record, or from the paid tenant's database when that record has no
   * data. A failure stores its message on the provider object and is rethrown; success drops the
   * blob references.
   */
  public static void installProvider(CSProvider csProvider, String tenantID) throws Exception {
    String providerName = csProvider.getProviderName();

    boolean flag = false;
    try {
      long startTime = System.currentTimeMillis();
      if (csProvider.getProvider() == null) {
        JLUtils.logInfo("Setting " + providerName + " data from admin db.");
        csProvider = ConnectorDBUtils.getProviderBlobFromDB(providerName, tenantID);
      }
      // default this was set true during object creation. make this false
      csProvider.packageInstallationStatus = false;
      csProvider.packageExtInstallationStatus = false;

      byte[] providerBlobData = csProvider.getProvider();
      byte[] extensionBlobData = csProvider.getExtension();
      String providerFilename = providerName + ".zip";

      // The paid tenant fallback runs only when the first lookup gave neither blob and a paid
      // tenant id is configured; flag then makes dependency resolution use the paid tenant's
      // package name.
      if (csProvider.getProvider() == null && providerBlobData == null && extensionBlobData == null && isPaidTenant()) {
        String paidTenantId = getPaidTenantId();
        JLUtils.logInfo("As admin db does not contain data for this provider. Setting " + providerName
            + " data from paid tenant db " + paidTenantId);
        csProvider = ConnectorDBUtils.getProviderBlobFromDB(providerName, paidTenantId);
        providerBlobData = csProvider.getProvider();
        extensionBlobData = csProvider.getExtension();
        flag = Boolean.TRUE;
      }

      JLUtils.logInfo(
          "Time taken to download provider: " + providerName + " from database is " + (System.currentTimeMillis() - startTime) + " ms");

      Set<String> dependentPackages = getAllDependentPackages(providerBlobData, extensionBlobData, csProvider.getProviderName(),
          csProvider.getExtensionName());

      if (dependentPackages != null && !dependentPackages.isEmpty()) {
        // Dependencies are installed under the paid tenant's package name when the blobs came from
        // there, but each is still looked up in the database with the tenantID passed in.
        String tenantPackageName = CommonsUtil.getTenantPackageName(flag ? getPaidTenantId() : tenantID, "stage00");

        JLUtils.logInfo("To install this provider :" + csProvider.getProviderName()
            + " we need install dependent packages first.This are the dependent packages list: " + dependentPackages
            + "  and tenantPackage :" + tenantPackageName);

        // Each dependency goes through checkAndInstallConnectorPackage, so it is installed or
        // version-checked and its connector states applied; the first dependency that throws
        // aborts this provider before its own package is written.
        for (String packageName : dependentPackages) {
          checkAndInstallConnectorPackage(packageName, tenantPackageName, tenantID);
        }
      }

      // installPackageinIS throws a ServiceException when the provider blob is null, so a provider
      // missing from both lookups fails here.
      boolean providerInstallstatus = installPackageinIS(providerFilename, providerBlobData);
      csProvider.packageInstallationStatus = providerInstallstatus;
      if (!providerInstallstatus) {
        JLUtils.logError("Provider package installation failed for package " + providerFilename);
        throw new ServiceException("Provider package installation failed for " + providerFilename);
      }

      // The extension is optional: with no extension blob, packageExtInstallationStatus stays
      // false from the reset above.
      if (extensionBlobData != null) {
        String extFilename = csProvider.getExtensionName() + ".zip";
        boolean extInstallstatus = installPackageinIS(extFilename, extensionBlobData);
        csProvider.packageExtInstallationStatus = extInstallstatus;
        if (!extInstallstatus) {
          JLUtils.logError("Extension package installation failed for " + extFilename);
          throw new ServiceException("Extension package installation failed for " + providerFilename);
        }
      }
      JLUtils.logInfo("Connector Installation successful and installed connector details : " + csProvider + "  and tenantId :"
          + tenantID);
      // Blobs are dropped only after both installs succeed; on failure the catch below leaves them
      // on the object.
      csProvider.provider = null;
      csProvider.extension = null;
    } catch (Exception e) {
      csProvider.exception = e.getMessage();
      throw e;
    }
  }

  /*
  Enable or disable each connector to match its desired state from the DB. If the value is 0 then disable the connector
  and if the value is 1 then enable the connector.
   */
  private void enableorDisableConnectors(String tenantId, String packageName) throws Exception {
    // With a package name, only that package's connectors are read; with null, the tenant-wide
    // list from the database is used.
    List<CSProvider> connectorList;
    if (packageName != null) {
      connectorList = ConnectorDBUtils.getCSProviderListBasedOnPackageName(tenantId, packageName);
    } else {
      connectorList = ConnectorDBUtils.getEnableorDisableConnectorListFromDB(tenantId);
    }

    //Contains the extension name for which the connectors are enabled or disabled.
    // We need to reload the package explicitly after changing the connectors state.
    Set<String> providerExtensionList = new LinkedHashSet<>();
    for (CSProvider oneProvider : connectorList) {
      // getenableConnector returns an Integer, so a record without a desired state throws
      // NullPointerException on unboxing here.
      int desiredState = oneProvider.getenableConnector();
      String state = getCurrentStateofConnector(oneProvider.getProviderName(), oneProvider.getconnectorId());
      // Only mismatches act: desired 1 with "disabled" enables, and desired 0 with "enabled"
      // disables. Any other value, or a state that already matches, does nothing. Example: desired
      // 1 with current "enabled" makes no service call.
      if (desiredState == 1 && state.equalsIgnoreCase("disabled")) {
        IDataMap enableResponseMap = new IDataMap(enableConnector(oneProvider.getProviderName(), oneProvider.getconnectorId()));
        // The extension is queued for reload only when the service reports status true, so a
        // failed toggle causes no reload.
        if (Boolean.TRUE.equals(enableResponseMap.getAsBoolean("status"))) {
          if (!providerExtensionList.contains(oneProvider.getExtensionName())) {
            providerExtensionList.add(oneProvider.getExtensionName());
          }
        }
      } else if (desiredState == 0 && state.equalsIgnoreCase("enabled")) {
        IDataMap disableResponseMap = new IDataMap(disableConnector(oneProvider.getProviderName(), oneProvider.getconnectorId()));
        if (Boolean.TRUE.equals(disableResponseMap.getAsBoolean("status"))) {
          if (!providerExtensionList.contains(oneProvider.getExtensionName())) {
            providerExtensionList.add(oneProvider.getExtensionName());
          }
        }
      }
    }
    JLUtils.logInfo("Extension package added to reload list are: " + providerExtensionList);
    // The set holds each extension once, so each is reloaded once however many of its connectors
    // changed.
    providerExtensionList.stream().forEach(this::reloadExtPackages);
  }

  /**
   * Calls the lifecycle disable service through ServiceInvocationUtils and returns its raw
   * response; enableorDisableConnectors reads its "status" field.
   */
  private IData disableConnector(String providerName, String connectorId) throws Exception {
    String disableMessage = "Disabling provider " + providerName + "  and connectorId  is " + connectorId;
    IData disableResponse = ServiceInvocationUtils.createSessionIfRequiredAndInvokeServiceWithAdminUser(null,
        NSName.create("wm.cloudstreams.connector.lifecycle.ui:disable"),
        new IDataMap("providerName", providerName, "connectorID", connectorId).getIData());
    JLUtils.logDebugPlus(disableMessage + ". Response from CS: " + disableResponse);
    return disableResponse;
  }

  /**
   * Invokes a service directly under the current invoke state, without the ServiceInvocationUtils
   * helper that enable and disable use.
   */
  private static IData doInvoke(String serviceName, IDataMap input) throws Exception {
    return Service.doInvoke(NSName.create(serviceName), input.getIData());
  }

  /**
   * Same as disableConnector but calls the enable service.
   */
  private IData enableConnector(String providerName, String connectorId) throws Exception {
    String enableMessage = "Enabling provider " + providerName + "  and connectorId  is " + connectorId;
    IData enableResponse = ServiceInvocationUtils.createSessionIfRequiredAndInvokeServiceWithAdminUser(null,
        NSName.create("wm.cloudstreams.connector.lifecycle.ui:enable"),
        new IDataMap("providerName", providerName, "connectorID", connectorId).getIData());
    JLUtils.logDebugPlus(enableMessage + ". Response from CS: " + enableResponse);
    return enableResponse;
  }

  /**
   * Lists the provider's connectors and returns the state of the entry whose id equals
   * connectorId. With no match the result is "disabled", and with several matches the last one
   * wins. Example: a list holding only id c1 as "enabled" gives "disabled" for c2, so a desired
   * state of 1 triggers an enable.
   */
  private String getCurrentStateofConnector(String providerName, String connectorId) throws Exception {
    String state = "disabled";
    IData response = doInvoke("wm.cloudstreams.connector.lifecycle.ui:list", new IDataMap("providerName", providerName));
    IDataMap responseMap = new IDataMap(response);

    IData[] connectorsIdata = responseMap.getAsIDataArray("connectorList");
    for (IData connectorsIdatum : connectorsIdata) {
      IDataMap connectorMap = new IDataMap(connectorsIdatum);
      JLUtils.logDebugPlus("connectorMap " + connectorMap);
      if (connectorMap.getAsString("id").equals(connectorId)) {
        state = connectorMap.getAsString("state");
      }
    }
    return state;
  }

  /**
   * Removes the extension package before the provider package. The database record is used only
   * for the extension name, and a missing record throws a ServiceException with nothing removed.
   */
  public static void uninstallTenantConnectorinIS(String packageName, String tenantId) throws Exception {
    CSProvider connectorInfo = ConnectorDBUtils.getProviderBlobFromDB(packageName, tenantId);
    if (connectorInfo != null) {
      uninstallPackageinIS(connectorInfo.getExtensionName());
      uninstallPackageinIS(packageName);
    } else {
      throw new ServiceException("Unable to delete package" + packageName + " from IS for Tenant ");
    }
  }

  /**
   * Returns without action for a package the server does not know. Otherwise the package is
   * quiesced, flushed from the package manager and its directory under the package root deleted,
   * in that order.
   */
  public static void uninstallPackageinIS(String packageName) {
    com.wm.app.b2b.server.Package isPackage = PackageManager.getPackage(packageName);
    if (isPackage == null) {
      return;
    }
    JLUtils.logInfo("Un-installing package: " + packageName);
    File pkgDir = new File(PackageManager.getPackageDir(), packageName);
    // Deactivate the package before deleting it
    PackageManager.quiescePackage(packageName);
    PackageManager.flushPackage(PackageManager.getPackage(packageName), true);
    PackageReplicator.deleteDirectory(pkgDir);
    JLUtils.logInfo("Deleted package: " + packageName);
  }

  /**
   * Carries one provider's identity, package blobs, desired connector state and install results
   * between the database lookups and the install steps. Only the two blobs, the status flags and
   * exception change after construction, and the blobs are set to null once used.
   */
  public static class CSProvider {

    private final String providerName;
    private final String providerVer;
    private final String extensionVer;
    private byte[] provider;
    private byte[] extension;
    private final Integer enableConnector;
    private final String connectorId;
    private final String extensionName;
    /**
     * Both flags start true; installProvider sets them to false before installing so a failed step
     * leaves them false.
     */
    private boolean packageInstallationStatus = true;
    private boolean packageExtInstallationStatus = true;
    /**
     * Message of the last install failure, read by triggerInstallConnectors for its report.
     */
    public String exception;

    public CSProvider(String providerName, String providerVer, String extensionVer, byte[] provider, byte[] extension,
        Integer enableConnector, String connectorId, String extensionName) {
      this.providerName = providerName;
      this.extensionName = extensionName;
      this.providerVer = providerVer;
      this.extensionVer = extensionVer;
      this.provider = provider;
      this.extension = extension;
      this.enableConnector = enableConnector;
      this.connectorId = connectorId;
    }

    public String getProviderName() {
      return providerName;
    }

    public Integer getenableConnector() {
      return enableConnector;
    }

    public String getconnectorId() {

      return connectorId;
    }

    public byte[] getProvider() {
      return provider;
    }

    public byte[] getExtension() {
      return extension;
    }

    public String getExtensionName() {
      return extensionName;
    }

    /**
     * Leaves out the blobs and status flags; the result appears in install log lines.
     */
    @Override public String toString() {
      return "Provider " + providerName + " provider version " + providerVer + " extension version " + extensionVer + " enable "
          + enableConnector + " connectorId " + connectorId;
    }
  }

  /**
   * All installs across threads are serialized on the class lock. The blob is written under
   * fileName in the server's replicate inbound directory, and the packageInstall service installs
   * and activates it. The package, named by fileName without its extension, is then enabled if it
   * is not already. The method returns that enabled state, not the service response: "Foo.zip" is
   * written, then checked as package "Foo". A null blob throws before anything is written.
   */
  private static boolean installPackageinIS(String fileName, byte[] blobData) throws Exception {
    JLUtils.logInfo("Waiting for installing provider " + fileName);
    synchronized (ILiveConnectorPackageInstaller.class) {
      long initalTime = System.currentTimeMillis();
      JLUtils.logInfo("Installing provider " + fileName);
      String providerName = FilenameUtils.removeExtension(fileName);
      File file = new File(Server.getResources().getReplicateInDir(), fileName);
      if (blobData == null) {
        JLUtils.logInfo("Provider package BLOB data is  missing in DB for " + fileName);
        throw new ServiceException("BLOB data missing in DB for package " + fileName);
      }
      Files.write(Paths.get(file.getPath()), blobData);
      IDataMap installInput = new IDataMap();
      installInput.put("file", fileName);
      installInput.put("action", "install");
      installInput.put("activateOnInstall", "true");
      installInput.put("hidePackageList", "true");
      long fileWriteTimeTaken = System.currentTimeMillis()-initalTime;
      IData response = doInvoke("wm.server.packages:packageInstall", installInput);
      // Subtracting the write time leaves the install service call: start 1000, write done 1200
      // (fileWriteTimeTaken 200), now 1700 gives 1700 - 200 - 1000 = 500 ms.
      long timeTakenForInstalling = System.currentTimeMillis()-fileWriteTimeTaken-initalTime;
      boolean isEnabled = PackageManager.isEnabled(providerName);
      if (!isEnabled) {
        isEnabled = PackageManager.enablePackage(providerName);
      }
      JLUtils.logInfo("Package install response " + response + " for provider " + providerName
          + " .Package currently Enable or Disable status :" + isEnabled+" .Package installation time taken in IS : "+timeTakenForInstalling+" ms ");
      return isEnabled;
    }
  }


  public static boolean isPaidTenant() {
    return getPaidTenantId() != null;
  }

  /**
   * The configured TENANT_ID is returned unless it is null, empty or "shared" in any case, all of
   * which give null; isPaidTenant is only this check. Example: "SHARED" means not paid, while any
   * other non-empty value is returned as is.
   */
  public static String getPaidTenantId() {
    String tenantId = ISApplicationProperties.TENANT_ID;
    if (tenantId == null || tenantId.isEmpty() || tenantId.equalsIgnoreCase("shared")) {
      return null;
    }
    return tenantId;
  }

  /**
   * Tenant id of the current invoke state, which getProviderListFromManifestOrTenantPackage may
   * have replaced with the one derived from the tenant package name.
   */
  public static String getTenantId() {
    return InvokeState.getCurrentState().getTenantID();
  }


  /**
   * Installs or updates each listed provider in order. A package that throws is logged and left
   * out of the result, so the returned list holds only providers whose
   * checkAndInstallConnectorPackage returned. For a paid tenant, every provider in that tenant's
   * database is processed as well, looked up with the paid tenant id.
   */
  public List<CSProvider> checkAndInstallConnectorsFromTenantManifest(String tenantPackageName)
      throws Exception {
    String[] connectorProvidersFromManifest = getProviderListFromManifestOrTenantPackage(tenantPackageName);
    List<String> connectorProvidersListFromManifest =
        connectorProvidersFromManifest != null ? new ArrayList<>(Arrays.asList(connectorProvidersFromManifest))
            : new ArrayList<>();
    // The three fixed providers go first, ahead of the manifest names. Duplicates are not removed,
    // so a manifest that also lists one of them processes it twice; with no manifest list only
    // these three are processed.
    connectorProvidersListFromManifest.add(0, "WmEDIProvider");
    connectorProvidersListFromManifest.add(1, "WmB2BProvider");
    connectorProvidersListFromManifest.add(2, "WmHipaaProvider");
    JLUtils.logInfo(
        "Tenant Package :" + tenantPackageName + " checkAndInstallConnectorsFromTenantManifest : ProviderList"
            + connectorProvidersListFromManifest);
    List<CSProvider> csProviderInstallationStatus = new ArrayList<>();
    CSProvider provider = null;
    for (String packageName : connectorProvidersListFromManifest) {
      try {
        // Manifest providers are looked up under the fixed tenant id literal passed here, not
        // under the invoke state's tenant.
        provider = checkAndInstallConnectorPackage(packageName, tenantPackageName, "892085391");
        csProviderInstallationStatus.add(provider);
      } catch (Exception e) {
        JLUtils.logError("Package " + packageName + " installation  failed for the tenant " + tenantPackageName);
        JLUtils.logError(9999, e);
      }
    }

    if (isPaidTenant()) {
      JLUtils.logInfo("Starting to download and install all connectors from the paid tenant db " + getPaidTenantId());
      List<CSProvider> providerList = ConnectorDBUtils.getProviderListFromDB(getPaidTenantId());
      for (CSProvider csProvider : providerList) {
        try {
          provider = checkAndInstallConnectorPackage(csProvider.getProviderName(), tenantPackageName, getPaidTenantId());
          csProviderInstallationStatus.add(provider);
        } catch (Exception e) {
          JLUtils.logError("Package " + csProvider.getProviderName() + " installation  failed for the tenant " + tenantPackageName);
          JLUtils.logError(9999, e);
        }
      }
    }
    return csProviderInstallationStatus;
  }

  /**
   * Reads the required package names from the tenant manifest. It then sets the admin user, the
   * tenant id derived from the package name and stage "stage00" on the invoke state, and these
   * stay set after return. With no manifest, or no "updatedManifestWithConnectorDetails" property,
   * a provisioning service gets the current list, and the "connectorsList" entry read from that
   * pipeline map replaces it. Any failure is logged and the list read so far is returned, possibly
   * null.
   */
  private String[] getProviderListFromManifestOrTenantPackage(String tenantPackageName) {
    Object manifestUpdate = null;
    String[] connectorProvidersFromManifest = null;
    try {
      Manifest manifest = ManifestUtils.readTenantManifestFileFromIS(tenantPackageName);
      if (manifest != null) {
        connectorProvidersFromManifest = manifest.getRequiredPackageNames();
        manifestUpdate = manifest.getProperty("updatedManifestWithConnectorDetails");
      }

      InvokeState.getCurrentState().setUser(UserManager.getUser("Administrator"));
      InvokeState.getCurrentState().setTenantID(CommonsUtil.getTenantIdFromTenantPackageName(tenantPackageName));
      InvokeState.getCurrentState().setStageID("stage00");
      if (manifestUpdate == null) {
        try {
          IDataMap pipeline = new IDataMap();
          pipeline.put("onStartup", true);
          pipeline.put("connectorProvidersFromManifest", connectorProvidersFromManifest);
          pipeline.put("tenantPackageName", tenantPackageName);
          Service.doInvoke(
              NSName.create("integrationlive.provisioning.tenant:addCSProvidersAsDependentsToTenantPackageManifest"),
              pipeline.getIData());
          // If the service call throws, the list read from the manifest is kept.
          connectorProvidersFromManifest = pipeline.getAsStringArray("connectorsList");
        } catch (Exception e) {
          Server.logError(e);
        }
      }

    } catch (Exception e) {
      Server.logError(e);
    }

    return connectorProvidersFromManifest;
  }


  /**
   * Installs a provider the server does not have, or version-checks and updates one it has, then
   * applies the stored connector states for that package and tenant. tenantPackageName is used
   * only in log messages here; a null one is derived from the invoke state's tenant. A failure
   * marks the provider object as failed and is rethrown, wrapped with the package name.
   */
  public static CSProvider checkAndInstallConnectorPackage(String packageName, String tenantPackageName, String tenantId)
      throws Exception {
    InvokeState invokeState = InvokeState.getCurrentState();
    if (tenantPackageName == null) {
      tenantPackageName = CommonsUtil.getTenantPackageName(invokeState.getTenantID(), "stage00");
    }

    Object packageLock = new String(packageName);
    // The provider starts with only its name and null blobs, so installProvider and updateProvider
    // fetch the blobs from the database for tenantId.
    CSProvider provider = new CSProvider(packageName, null, null, null, null, null, null, null);
    synchronized (packageLock) {
      com.wm.app.b2b.server.Package providerPackage = PackageManager.getPackage(packageName);
      try {
        long installStartTime =  System.currentTimeMillis();
        if (providerPackage == null) {
          JLUtils.logInfo("Installing provider with provider name " + packageName + " Tenant Package Name " + tenantPackageName);
          installProvider(provider, tenantId);
        } else {
          JLUtils.logInfo("Updating provider with provider name " + packageName + " Tenant Package Name " + tenantPackageName);
          getInstance().updateProvider(provider, tenantId);
        }
        long installTotalTime = System.currentTimeMillis()-installStartTime;
        getInstance().enableorDisableConnectors(tenantId, packageName);
        // Subtracting the install time leaves only the time spent in enableorDisableConnectors.
        long enableOrDisableTotalTime =  System.currentTimeMillis()-installStartTime-installTotalTime;
        JLUtils.logInfo("Completed packages installation " + packageName + " Tenant Package Name " + tenantPackageName+" DownloadAndInstall Time :"+installTotalTime+" ms and Enable Time :"+enableOrDisableTotalTime+" ms");
      } catch (Exception e) {
        provider.packageInstallationStatus = false;
        provider.exception = e.getMessage();
        throw new Exception("Exception occurred while installing or updating the package " + packageName + ". Exception + ", e);
      }

    }
    return provider;
  }
}
