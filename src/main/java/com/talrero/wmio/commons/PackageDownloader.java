/*
 * Contract for downloading packages and cleaning up or updating the tenant package.
 */
package com.talrero.wmio.commons;

import java.util.List;

public interface PackageDownloader {

  void downloadPackages() throws Exception;

  List<String> cleanupOrUpdateTenantPackage() throws Exception;
}
