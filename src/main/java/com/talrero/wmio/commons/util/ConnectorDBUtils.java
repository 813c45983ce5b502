/*
 * Reads connector rows from the INTEGRATION_CONNECTORS table of a tenant's database. For each
 * query it puts that tenant's id into the invoke state and restores the caller's id afterwards.
 * All public read methods go through one query routine, whose mode is picked by a package name or
 * a flag. Failures there are retried after a pause by a helper that also removes the failed
 * connection from the pool. Enable/disable results are also grouped by package name in a static
 * map, and a later lookup by package reuses that map, querying again only when the package is
 * absent.
 */
package com.talrero.wmio.commons.util;

import com.talrero.wmio.commons.ILiveConnectorPackageInstaller.CSProvider;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.util.JournalLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class ConnectorDBUtils {

	/**
	 * Maps a package name to its connector entries and is filled only by the enable/disable query.
	 * Each such query appends to the lists already stored, and nothing in this class removes
	 * entries. The map is concurrent, but the lists inside it are plain ArrayLists.
	 */
	private static Map<String, List<CSProvider>> packageToListCSProviderMap = new ConcurrentHashMap<String, List<CSProvider>>();
	public static List<CSProvider> getProviderListFromDB(String tenantId) throws SQLException, ServiceException, InterruptedException {
		return getIntegrationConnectorDetailsBasedOnCondition(tenantId, null, false);
	}
	
	public static List<CSProvider> getEnableorDisableConnectorListFromDB(String tenantId) throws SQLException, ServiceException, InterruptedException {
		return getIntegrationConnectorDetailsBasedOnCondition(tenantId, null, true);
	}
	
	/**
	 * Never returns null. When no row matches, it returns a placeholder holding only the name,
	 * with every other field null; otherwise it returns the first row, and the query itself is
	 * limited to one.
	 */
	public static CSProvider getProviderBlobFromDB(String provideName, String tenantId) throws SQLException, ServiceException, InterruptedException {
		List<CSProvider> providerList = getIntegrationConnectorDetailsBasedOnCondition(tenantId, provideName, false);
		if (providerList == null || providerList.isEmpty()) {
			return new CSProvider(provideName, null, null, null, null,null,null,null);
		} else {
			return providerList.stream().findFirst().get();
		}	
	}
	
	/**
	 * The mode is chosen in this order: a non-blank packageName selects the single-package query
	 * with both blobs, whatever the flag; otherwise the flag picks the enable/disable query, and
	 * false picks the version list. A null connection from the pool is logged and ends the loop
	 * with an empty list rather than a retry.
	 */
	public static List<CSProvider> getIntegrationConnectorDetailsBasedOnCondition(String tenantId, String packageName, boolean enableOrDisableFlag) throws SQLException, ServiceException, InterruptedException {

		Connection tenantDBConnection = null;
		List<CSProvider> providerList = new ArrayList<>();
		CSProvider provider = null;
		int failedCount = 0;

		// The caller's tenant id is captured before the loop so that the finally block can put it
		// back after every attempt, whether it succeeded or failed.
		InvokeState currentInvokeState = InvokeState.getCurrentState();
		String actualTenantId = currentInvokeState.getTenantID();
		do {
			try {
				currentInvokeState.setTenantID(tenantId);
				tenantDBConnection = ConnectionUtils.getWMICConnectionPool().getConnection();
				if (tenantDBConnection != null) {
					String logMessage, query;
					if (!StringUtils.isBlank(packageName)) {
						logMessage = "Got tenant DB connection to table INTEGRATION_CONNECTORS to get enable or disable connector list.";
						query = "SELECT PACKAGENAME, PKGVERSION, EXTVERSION, packageblob, extensionblob, EXTENSIONNAME FROM INTEGRATION_CONNECTORS WHERE PKGVERSION IS NOT NULL AND PACKAGENAME = ? LIMIT 1";
					} else if(enableOrDisableFlag) {
						logMessage = "Got tenant DB connection to table INTEGRATION_CONNECTORS to get enable or disable connector list.";
						query = "SELECT CONNECTORID, PACKAGENAME, ENABLECONNECTOR,EXTENSIONNAME FROM INTEGRATION_CONNECTORS WHERE ENABLECONNECTOR IS NOT NULL";
					} else {
						logMessage = "Got tenant DB connection to table INTEGRATION_CONNECTORS to get provider list from DB.";
						query = "SELECT DISTINCT(PACKAGENAME), PKGVERSION, EXTVERSION, EXTENSIONNAME FROM INTEGRATION_CONNECTORS WHERE PKGVERSION IS NOT NULL";
					}
					JournalLogger.logDebugPlus(9999, 21, logMessage);

					String providerName;
					String extensionName;
					byte[] pkgBlobData;
					byte[] extBlobData;
					String packageVersion;
					String extensionVersion;
					if (!StringUtils.isBlank(packageName)) {
						try (PreparedStatement st = tenantDBConnection.prepareStatement(query)) {
							st.setString(1, packageName);
							try(ResultSet rs = st.executeQuery()){
								while (rs.next()) {
									providerName = rs.getString("PACKAGENAME");
									packageVersion = rs.getString("PKGVERSION");
									extensionVersion = rs.getString("EXTVERSION");
									pkgBlobData = rs.getBytes("packageblob");
									extBlobData = rs.getBytes("extensionblob");
									extensionName = rs.getString("EXTENSIONNAME");
									provider = new CSProvider(providerName, packageVersion, extensionVersion, pkgBlobData,
											extBlobData, null, null,extensionName);
									providerList.add(provider);
									JLUtils.logDebugPlus(provider.toString());
								}
							}
						}
					}  else {
						// Both remaining modes take no parameters, so they share a plain
						// Statement; which columns are read for each row depends on the flag.
						try (Statement st = tenantDBConnection.createStatement(); ResultSet rs = st.executeQuery(query)) {
							while (rs.next()) {
								providerName = rs.getString("PACKAGENAME");
								extensionName =  rs.getString("EXTENSIONNAME");
								
								if(enableOrDisableFlag) {		
									String connectorId = rs.getString("CONNECTORID");
									int connectorState = rs.getInt("ENABLECONNECTOR");
									
									provider = new CSProvider(providerName, null, null, null,null, connectorState, connectorId, extensionName);
								} else {
									packageVersion = rs.getString("PKGVERSION");
									extensionVersion = rs.getString("EXTVERSION");

									provider = new CSProvider(providerName, packageVersion, extensionVersion, null, null, null, null, extensionName);
								}
								providerList.add(provider);
								// Only rows from the enable/disable query are grouped by package.
								// When the key already exists, put stores the same list again.
								if(enableOrDisableFlag) {
									List<CSProvider> csProviderList;
									if(packageToListCSProviderMap.containsKey(providerName)) {
										csProviderList = packageToListCSProviderMap.get(providerName);
									} else {
										csProviderList = new ArrayList<CSProvider>();
									}
									csProviderList.add(provider);
									packageToListCSProviderMap.put(providerName, csProviderList);
								}
							}
						}
					}
				} else {
					JLUtils.logError("Could not get connection from pool for getting connectors from DB.");
				}
				// Reached on success or on a null connection; only a thrown exception leads to
				// another attempt.
				break;
			} catch (Exception e) {
				// The count passed is the number of earlier failures, and the helper throws a
				// ServiceException on the third failure. Example: failures at counts 0 and 1 each
				// sleep 2 seconds, and the failure at count 2 throws and ends the loop.
				logMessageAndAndSleepAndRetry(e, failedCount, tenantDBConnection);
				failedCount++;
			} finally {
				setTenantIDAndReleaseDBConnection(actualTenantId, tenantDBConnection, currentInvokeState);
			}
		} while (failedCount < 3);

		if (failedCount >= 3) {
			JLUtils.logError("Getting connectors from db failed after " + failedCount + " retry");
		}
		return providerList;
	}

	/**
	 * Increments only its own copy of the count for the log message and the limit check, which is
	 * why the caller bumps its own counter afterwards. A connection, if present, is removed from
	 * the pool rather than returned. An interruption during the sleep propagates to the caller.
	 */
	public static void logMessageAndAndSleepAndRetry(Exception e, int failedCount, Connection tenantDBConnection)
			throws SQLException, ServiceException, InterruptedException {
		failedCount++;
		if (tenantDBConnection != null) {
			ConnectionUtils.removeConnection(tenantDBConnection);
			tenantDBConnection = null;
		}
		JLUtils.logError(e, "Exception occurred while getting DB connection. Retry count: " + failedCount + " Error: "
				+ e.getMessage());
		JLUtils.logError(9999, e);
		if (failedCount >= 3) {
			JLUtils.logError(e, "Exception occurred while getting DB connection.. Retry count: " + failedCount
					+ " Error: " + e.getMessage());
			throw new ServiceException(e);
		}
		Thread.sleep(2000);
	}

	public static void setTenantIDAndReleaseDBConnection(String tenantIdInInvokeState, Connection tenantDBConnection,
			InvokeState currentInvokeState) throws SQLException {
		// The original tenant is restored, none included, so the tenant set for the query does not
		// stay in the invoke state.
		JLUtils.logInfo("Setting back the original tenant id in invoke state with " + tenantIdInInvokeState);
		currentInvokeState.setTenantID(tenantIdInInvokeState);
		ConnectionUtils.releaseConnection(tenantDBConnection);
	}
	
	/**
	 * Names come from the version-list query, so rows with a null PKGVERSION are excluded, and
	 * duplicate names collapse into one entry of the set.
	 */
	public static Set<String> getProviderNamesFromDB(String tenantId) throws Exception {
		List<CSProvider> providerList = ConnectorDBUtils.getProviderListFromDB(tenantId);
		Set<String> providerNames = providerList.stream().map(CSProvider::getProviderName).collect(Collectors.toSet());
		return providerNames;
	}
	
	/**
	 * Takes the union of names from a fixed tenant id and from the given tenant; each lookup is a
	 * separate query with its own retries.
	 */
	public static Set<String> getProviderNamesFromAdminAndTenantDB(String tenantId) throws Exception {
		Set<String> providerNamesFromAdmin = ConnectorDBUtils.getProviderNamesFromDB("892085391");
		Set<String> providerNamesFromTenant = ConnectorDBUtils.getProviderNamesFromDB(tenantId);
		
		Set<String> providerNames = new HashSet<>();
		providerNames.addAll(providerNamesFromAdmin);
		providerNames.addAll(providerNamesFromTenant);
		
		return providerNames;
	}
	
	/**
	 * Queries only when the map lacks the package. It then stores an empty list if that package
	 * had no rows, so later calls for the same name return the cached list, even an empty one,
	 * without querying. The map is keyed by package alone, so tenantId matters only on that first
	 * query.
	 */
	public static List<CSProvider> getCSProviderListBasedOnPackageName(String tenantId, String packageName) throws Exception {
		if(packageToListCSProviderMap.isEmpty() || !packageToListCSProviderMap.containsKey(packageName)) {
			ConnectorDBUtils.getEnableorDisableConnectorListFromDB(tenantId);
			packageToListCSProviderMap.putIfAbsent(packageName, new ArrayList<CSProvider>());
		}
		return packageToListCSProviderMap.get(packageName);
	}
}
