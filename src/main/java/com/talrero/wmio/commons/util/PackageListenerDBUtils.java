/*
 * Collects package names from LISTENER_DATA and keeps only those whose tenant, taken from the
 * package name, is in the active trial tenant set after removing suspended tenants and the tenants
 * that HttpInvokerCtp reports as over their transaction limit. Each of the three queries sets the
 * thread's invoke-state tenant to the given tenant and reads through its own pooled connection. In
 * finally, each passes the saved tenant ID and the connection to
 * ConnectorDBUtils.setTenantIDAndReleaseDBConnection. A failed query goes to
 * ConnectorDBUtils.logMessageAndAndSleepAndRetry, and whatever rows were read before the failure
 * are still used.
 */
package com.talrero.wmio.commons.util;

import com.talrero.wmio.utils.HttpInvokerCtp;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PackageListenerDBUtils {

	/**
	 * Get the distinct list of packages that have any listeners configured and
	 * belong to an active trial tenant
	 * 
	 * @param tenantId customer id
	 * @return List of package names
	 * @throws SQLException         if SQL exception occurs during the DB
	 *                              operations.
	 * @throws ServiceException     If any service exception occurrs
	 * @throws IOException          If any IO Exception occurs
	 * @throws InterruptedException If the thread is interrupted
	 */
	public static List<String> getPackagesWithListeners(String tenantId)
			throws SQLException, ServiceException, IOException, InterruptedException {
		Connection tenantDBConnection = null;
		List<String> packagesList = new ArrayList<>();
		List<String> trialTenantPackages = new ArrayList<>();
		InvokeState currentInvokeState = InvokeState.getCurrentState();
		// The tenant ID in place before this call is saved so that the finally block can hand it
		// back after setTenantID below changes it.
		String tenantIdInInvokeState = currentInvokeState.getTenantID();
		try {
			currentInvokeState.setTenantID(tenantId);
			tenantDBConnection = ConnectionUtils.getWMICConnectionPool().getConnection();
			// A null connection skips the query, which leaves packagesList empty, so the method
			// returns an empty list.
			if (tenantDBConnection != null) {
				JLUtils.logInfo("Got listener PACKAGE_LIST from LISTENER_DATA.");
				final String query = "SELECT DISTINCT PKG_NAME AS PACKAGE_LIST FROM LISTENER_DATA";
				JLUtils.logDebugPlus("query " + query);
				try (Statement st = tenantDBConnection.createStatement();
						java.sql.ResultSet rs = st.executeQuery(query);) {
					while (rs.next()) {
						String pkgName = rs.getString("PACKAGE_LIST");
						packagesList.add(pkgName);
					}
				}
			}
		} catch (final Exception e) {
			// If this helper returns normally, execution goes on past the try with the packages
			// read so far, possibly none.
			ConnectorDBUtils.logMessageAndAndSleepAndRetry(e, 0, tenantDBConnection);
		} finally {
			ConnectorDBUtils.setTenantIDAndReleaseDBConnection(tenantIdInInvokeState, tenantDBConnection,
					currentInvokeState);
		}
		// These lookups run after the listener connection has been handed back, and each one
		// switches the tenant and takes a connection again.
		Set<String> activeTrialTenants = getActiveTrialTenants(tenantId);

		Set<String> suspendedTenants = getSuspendedTenants(tenantId);
		// removeAll changes only the fresh HashSet built by getActiveTrialTenants. Example:
		// packages of tenants A, B and C, an active trial set of {A, B}, suspended {B} and no
		// limit-exceeded tenants leave only A's packages.
		activeTrialTenants.removeAll(suspendedTenants);
		activeTrialTenants.removeAll(HttpInvokerCtp.getTransactionLimitExceededTenants());
		for (String tenantPackage : packagesList) {
			// Packages whose derived tenant ID is not in the filtered set are dropped, and the
			// order of the query result is kept.
			if (activeTrialTenants.contains(CommonsUtil.getTenantId(tenantPackage))) {
				trialTenantPackages.add(tenantPackage);
			}
		}
		return trialTenantPackages;
	}

	private static Set<String> getActiveTrialTenants(String tenantId)
			throws SQLException, ServiceException, InterruptedException {
		Connection connection = null;
		Set<String> trialTenants = new HashSet<>();
		InvokeState currentInvokeState = InvokeState.getCurrentState();
		String tenantIdInInvokeState = currentInvokeState.getTenantID();
		try {
			currentInvokeState.setTenantID(tenantId);
			connection = ConnectionUtils.getWMICConnectionPool().getConnection();
			if (connection != null) {
				JLUtils.logInfo("Fetching the trial tenants list.");
				String queryString = new StringBuilder(
						"SELECT a.tenant_id AS customer_id FROM relationals.WMIO_TENANT a WHERE a.is_active = 1 AND a.type = 1 OR a.type = 2 ")
								.append("ORDER BY a.type ASC").toString();
				try (Statement stmt = connection.createStatement();
						java.sql.ResultSet results = stmt.executeQuery(queryString)) {
					while (results.next()) {
						trialTenants.add(results.getString("customer_id"));
					}
				}
				// Exclude these fixed tenant IDs
				trialTenants.remove("766224774");
				trialTenants.remove("1000");
				trialTenants.remove("892085391");
			}
		} catch (Exception e) {
			ConnectorDBUtils.logMessageAndAndSleepAndRetry(e, 0, connection);
			// On failure the set holds the rows read before the exception, and the finally block
			// still runs before this value is returned.
			return trialTenants;
		} finally {
			ConnectorDBUtils.setTenantIDAndReleaseDBConnection(tenantIdInInvokeState, connection, currentInvokeState);
		}
		return trialTenants;
	}

	private static Set<String> getSuspendedTenants(String tenantId)
			throws SQLException, ServiceException, InterruptedException {
		Connection connection = null;
		Set<String> trialTenants = new HashSet<>();
		InvokeState currentInvokeState = InvokeState.getCurrentState();
		String tenantIdInInvokeState = currentInvokeState.getTenantID();
		try {
			currentInvokeState.setTenantID(tenantId);
			connection = ConnectionUtils.getWMICConnectionPool().getConnection();
			if (connection != null) {
				JLUtils.logInfo("fetching the suspended tenanats list.");
				// Rows with state 3 are collected into a HashSet, so a repeated tenant ID
				// collapses into one entry.
				String queryString = "SELECT TENANT_ID FROM FFE_TENANT_DETAILS WHERE TENANT_STATE = 3";
				try (Statement stmt = connection.createStatement();
						java.sql.ResultSet results = stmt.executeQuery(queryString)) {
					while (results.next()) {
						trialTenants.add(results.getString("TENANT_ID"));
					}
				}
			}
		} catch (Exception e) {
			ConnectorDBUtils.logMessageAndAndSleepAndRetry(e, 0, connection);
			return trialTenants;
		} finally {
			ConnectorDBUtils.setTenantIDAndReleaseDBConnection(tenantIdInInvokeState, connection, currentInvokeState);
		}
		return trialTenants;
	}
}
