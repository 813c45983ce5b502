/*
 * Reads, edits and writes a tenant package's manifest.v3 file to record connector packages as
 * required dependencies, then checks the written file into version control through a server
 * service. A boolean property in the manifest marks that connector dependencies were processed,
 * and reading the required names honours only manifests that carry it. Additions happen only on a
 * design time or single IS server; deletions have no such check.
 */
package com.talrero.wmio.commons.util;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

public class ManifestUtils {
	
	public static final String MANIFEST_V3 = "manifest.v3";
	public static final String UPDATED_MANIFEST_WITH_CONNECTOR_DETAILS = "updatedManifestWithConnectorDetails";

	/**
	 * Returns null when the manifest is missing, unreadable or lacks the marker property. Returns
	 * an empty array when the marker is present but nothing is required, so callers can tell an
	 * unprocessed manifest from a processed one with no dependencies.
	 */
	public static String[] getRequiredPackageNamesFromTenantManifest(String tenantPackageName) throws  IOException {

		String[] requiresFromTenantManifest = null;
		Manifest manifest = readTenantManifestFileFromIS(tenantPackageName);
		if (manifest != null && manifest.getProperty(UPDATED_MANIFEST_WITH_CONNECTOR_DETAILS) != null) {
			requiresFromTenantManifest = manifest.getRequiredPackageNames();
			if (requiresFromTenantManifest == null) {
				requiresFromTenantManifest = new String[0];
			}
		}
		return requiresFromTenantManifest;

	}
	
	/**
	 * Returns null both when the file does not exist and when it cannot be parsed; a parse error
	 * is logged, not thrown.
	 */
	public static Manifest readTenantManifestFileFromIS(String tenantPackageName) throws IOException {
		File manifestPath = new File(Server.getResources().getPackageDir(tenantPackageName), MANIFEST_V3);
		Values values;
		try {
			if(!manifestPath.exists()) return null;
			values = new XMLCoder(true).readFromFile(manifestPath);
			return new Manifest(values);
		} catch (Exception e) {

			JLUtils.logError("Unable to read manifest file of tenantPackageName :" + tenantPackageName + " and manifest file location :" + manifestPath.getAbsolutePath());
			JLUtils.logError(9999, e);
			return null;
		} 

	}
	
	/**
	 * The passed set is modified: names already required are removed from it, so afterwards it
	 * holds only the names added. The result comes from the last addDependency call, or is true
	 * for an empty set, and it decides whether the file is written back.
	 */
	public static boolean addProviderListIntoTenantManifestFile(String tenantPackageName, Set<String> providerList) throws Exception {
				
		boolean updatedManifest = false;
		Manifest manifest = null;
		
		if(ISHostNameUtils.isDesignTimeOrSingleIS()) {
			
			manifest = readTenantManifestFileFromIS(tenantPackageName);
			
			if(manifest == null)  {
				JLUtils.logError("Tenant package manifest file not present or unable to read manifest file : "+tenantPackageName);
				return updatedManifest;
			}
			
			// create a token when there are not connector dependencies
			if(providerList.isEmpty()) {
				updatedManifest = true;
				manifest.setProperty(UPDATED_MANIFEST_WITH_CONNECTOR_DETAILS, updatedManifest);
			}
			
			String[] existingRequiredPackages = manifest.getRequiredPackageNames();
			if(existingRequiredPackages != null) {
				providerList.removeAll(Arrays.asList(existingRequiredPackages));
			}
			
			for(String providerName : providerList) {
				// Each dependency is the provider name with ";*.*" appended, and delDependency
				// removes entries by the same form.
				updatedManifest = manifest.addDependency(tenantPackageName, providerName+";*.*", new StringBuffer(""));
				manifest.setProperty(UPDATED_MANIFEST_WITH_CONNECTOR_DETAILS, updatedManifest);
			}
			
			if(updatedManifest) {
				gitManifestFileCheckin(manifest, "Adding provider list to tenant manifest file of git", tenantPackageName);
				JLUtils.logInfo("Added package dependency into tenant manifest file and tenant package :" + tenantPackageName + " and Dependency list :"+providerList);
			}
		}
		return updatedManifest;
	}
	
	public static void deleteProviderNameFromTenantManifestFile(Set<String> providerNames, String tenantPackageName) throws Exception  {
		
		JLUtils.logInfo("Deleting dependencies "+providerNames+" from tenant package "+tenantPackageName+" manifest file");
		Manifest manifest = readTenantManifestFileFromIS(tenantPackageName);
		
		if(manifest == null)  {
			JLUtils.logError("Tenant package manifest file not present or unable to read manifest file : "+tenantPackageName);
			return;
		}
		
		for(String provider : providerNames) {
			manifest.delDependency(provider+";*.*");
		}
		
		// The file is written and checked in even when none of the given names were listed as
		// dependencies.
		gitManifestFileCheckin(manifest, "Deleting provider list to tenant manifest file of git", tenantPackageName);
		
		JLUtils.logInfo("deleted package dependency from tenant manifest file and tenant package :" + tenantPackageName + " and Dependency list :"+providerNames);
	}
	
	public static void gitManifestFileCheckin(Manifest manifest, String checkinComment, String tenantPackageName) throws Exception {

		try {
			// Only packages recognised as tenant packages are written. Any other package raises a
			// ServiceException before the file changes, and the catch logs it and rethrows.
			if (!CommonsUtil.isIntegrationCloudTenantPackage(tenantPackageName)) {
				throw new ServiceException("Invalid package name " + tenantPackageName + " provided.");
			}

			Coder coder = new XMLCoder(true);
			File manifestFile = new File(Server.getResources().getPackageDir(tenantPackageName), MANIFEST_V3);
			coder.writeToFile(manifestFile,manifest.getValues());

			IDataMap input = new IDataMap();
			input.put("filename", manifestFile.getAbsolutePath());
			input.put("description", checkinComment);
			// The check-in runs as the admin user of the tenant derived from the package name,
			// using the absolute path of the file just written.
			ServiceInvocationUtils.createSessionIfRequiredAndInvokeServiceWithAdminUser(
					CommonsUtil.getTenantIdFromTenantPackageName(tenantPackageName), NSName.create("wm.server.VCS:checkinFile"),
					input.getIData());
		} catch (Exception e) {
			JLUtils.logError("Unable to commit tenant package name manifest file :" + tenantPackageName);
			throw e;
		}
	}
}
