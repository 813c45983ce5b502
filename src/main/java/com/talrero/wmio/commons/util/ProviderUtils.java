package com.talrero.wmio.commons.util;

import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.util.Values;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Reads package manifests from archive bytes and narrows provider name sets to those known in the
 * database.
 */
public class ProviderUtils {
	public static final String MANIFEST_V3 = "manifest.v3";

	/**
	 * Adds the required package names from the manifest of a package archive
	 * (blob) to the given set.
	 * 
	 * @param blob              package contents
	 * @param packageDependents set receiving the required package names
	 */
	public static void getPackageNamesFromBlob(byte[] blob, Set<String> packageDependents)
			throws ServiceException, IOException {
		// The archive must contain an entry named exactly manifest.v3. If it has none,
		// getFileFromZip returns null and building the String from it fails.
		byte[] manifestFile = ZipUtils.getFileFromZip(blob, MANIFEST_V3);
		IData manifestData = CommonsUtil.getIDataFromXMLValues(new String(manifestFile, StandardCharsets.UTF_8));
		Manifest manifest = new Manifest(Values.use(manifestData));
		String[] packages = manifest.getRequiredPackageNames();
		// When the manifest lists no required packages, the set is left unchanged.
		if (packages != null) {
			packageDependents.addAll(Arrays.asList(packages));
		}
	}

	/**
	 * Get the version of a connector package from the manifest in its archive
	 * (blob)
	 * 
	 * @param connectorPackage package contents
	 * @return package version
	 */
	public static String getPackageVersionFromBlob(byte[] connectorPackage) throws IOException, ServiceException {
		// This has the same precondition: the connector archive must contain manifest.v3 at its
		// root path.
		byte[] manifestFile = ZipUtils.getFileFromZip(connectorPackage, MANIFEST_V3);
		IData manifestData = CommonsUtil.getIDataFromXMLValues(new String(manifestFile, StandardCharsets.UTF_8));
		Manifest manifest = new Manifest(Values.use(manifestData));
		return manifest.getVersion();
	}

	/**
	 * Keeps only those provider names from the passed set that are also found in
	 * the provider list of the admin tenant's DB.
	 * 
	 * @param providerNames A set of providers to be filtered
	 * @return the filtered set of provider names
	 */
	public static Set<String> removeCustomConnectorProvidersFromSet(Set<String> providerNames) throws Exception {
		// This uses the same tenant ID that PackageListenerDBUtils removes from the trial tenant
		// list.
		Set<String> providerNamesFromAdminDB = ConnectorDBUtils.getProviderNamesFromDB("892085391");
		// The result is a new set, and the caller's set is not modified. Names missing from the
		// admin DB are dropped.
		return providerNames.stream().filter(providerNamesFromAdminDB::contains).collect(Collectors.toSet());
	}

	/**
	 * This function will remove all non cloud stream providers from the set of
	 * provider names passed. We will fetch the list of providers from the both the
	 * DB using the tenant ID to get the list of these cloud stream providers
	 * 
	 * @param providerNames     A set of providers to be filtered
	 * @param tenantPackageName tenant package name the tenant ID is taken from
	 * @return the set of cloud stream provider names
	 */
	public static Set<String> getCloudStreamProviderNames(Set<String> providerNames, String tenantPackageName)
			throws Exception {
		// The tenant ID is derived from the package name, so the lookup covers both the admin
		// tenant's providers and this tenant's own providers.
		Set<String> cloudStreamProviderNames = ConnectorDBUtils.getProviderNamesFromAdminAndTenantDB(
				CommonsUtil.getTenantIdFromTenantPackageName(tenantPackageName));
		return providerNames.stream().filter(cloudStreamProviderNames::contains).collect(Collectors.toSet());
	}
}
