/*
 * Sends authenticated JSON requests to CTP and turns CTP responses into tenant settings. callCTP
 * tries each configured host in order, takes its password from SAMLTokenGenerator and passes each
 * request through invokeCTP, which retries transport failures; the first 200 response is parsed
 * into an IData. getTenantPropertiesFromCTP uses the three-argument callCTP to read one tenant's
 * properties, falls back to defaults on any failure, and pushes the result into metering and
 * Integration Live settings. The transaction-exceeded tenant list lives in static fields shared by
 * all threads and is refetched at most once a day.
 */
package com.talrero.wmio.utils;

import com.talrero.is.client.registry.http.HttpClient;
import com.talrero.is.client.registry.http.HttpRequest;
import com.talrero.is.client.registry.http.HttpResponse;
import com.talrero.is.util.IDataMap;
import com.talrero.wmio.commons.util.CommonsUtil;
import com.talrero.wmio.integrationlive.ILiveEnvironment;
import com.talrero.wmio.metering.WMIOMeteringService;
import com.talrero.wmio.metering.WMIOMeteringUtil;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * A utility class that allow to send one or many http requests
 * 	
 */
public class HttpInvokerCtp{
	
	/**
	 * Only static members are used, so no instance is created.
	 */
	private HttpInvokerCtp() {
		//do nothing
	}
	/**
	 * Result of the last daily fetch; it is replaced as a whole under the class lock and handed
	 * out only as a copy.
	 */
	private static List<String> transactionExceededTenantsList = new ArrayList<>();
	/**
	 * Zero makes the first call to getTransactionLimitExceededTenants fetch at once, since any
	 * current time is more than a day after it.
	 */
	private static long txnExceededTenantsLastUpdatedTimeStamp = 0;
    private static final int MAX_RETRIES = 3;
    private static final long DEFAULT_TIME_TO_WAIT_MS = 2000;
    private static final long MILLI_SECONDS_IN_A_DAY = 24 * 60 * 60 * 1000;
	/**
	 * Sends the request to each configured nginx host in turn and returns the
	 * parsed JSON body of the first response with status 200.
	 * 
	 * @param tenantId input tenantId
	 * @param urlPath path appended to each host
	 * @param userName user the SAML token is issued for
	 * @param userId Integration Live user id
	 * @param pipeline request body, sent as JSON for "post".
	 * @param method "post" or "get"
	 * @throws ServiceException
	 */
	public static IData callCTP(String tenantId, String urlPath, String userName, String userId, IData pipeline, String method) throws ServiceException {

		// Comma-separated list of host entries, each tried in turn until one answers with 200.
		String nginxHostPorts = Config.getProperty("watt.wmic.is.nginx.external.hostport");
		if (StringUtils.isBlank(nginxHostPorts)) {
			throw new ServiceException("Watt property \"watt.wmic.is.nginx.external.hostport\" value is null or empty, provide valid value");
		}
		String[] hosts = nginxHostPorts.split(",");
		// One token serves every host attempt; SAMLTokenGenerator caches it per tenant and user
		// for ten minutes.
		String password = SAMLTokenGenerator.getSAMLToken(tenantId, userName, userId);
		// Gets one entry per host that threw a non-service exception, and becomes the message if
		// no host succeeds.
		StringBuilder failures = new StringBuilder();
		for (String host : hosts) {
			try {
				HttpRequest requestHdr = new HttpRequest();
				requestHdr.setRequestUrl("http://" + host + urlPath);
				logInfo(" CTP URL: " + host+urlPath);
				// Any value other than "post" or "get" leaves the request's method unset, and a
				// null method throws here, which the generic catch records as a failure for that
				// host.
				if (method.equals("post")) {
					requestHdr.setHttpMethod(2);
					logDebugPlus("Input Pipeline " + pipeline);
					String streamingInputData = CommonsUtil.getJSONStringFromIData(pipeline);
					requestHdr.setRequestBodyAsString(streamingInputData);
				} else if (method.equals("get")) {
					requestHdr.setHttpMethod(0);
				}
				requestHdr.setUserName(userName);
				requestHdr.setPassword(password);
				requestHdr.setContentType("application/json");
				logDebugPlus("Invoking Http request");
				HttpResponse response = invokeCTP(requestHdr);
				logDebugPlus("Output of invoking http service : " + response);
				int status = response.getResponseHeader().getResponseCode();
				logInfo("CTP Response status " + status);
				// The body is read fully as UTF-8, and the stream is closed whether or not the
				// status is 200.
				try (InputStream responseBodyStream = response.getResponseBody()) {
					String responseString = new String(responseBodyStream.readAllBytes(), StandardCharsets.UTF_8);
					if (HttpURLConnection.HTTP_OK == status) {
						return CommonsUtil.getIDataFromJSONString(responseString);
					} else {
						// A non-200 status is only logged; the loop moves on to the next host
						// without adding to failures.
						logError("Got " + status + " response from CTP for host " + requestHdr.getRequestUrl() +" with response: "+ responseString);
					}
				}
			} catch (ServiceException e) {
				// A ServiceException, including the one invokeCTP throws after its retries run
				// out, ends the whole call at once instead of trying the next host.
				throw e;
			} catch (Exception e) {
				// Other exceptions, such as an InterruptedException from the retry wait, are
				// logged and the next host is tried.
				Server.logError(e, "Exception while invoking this url :" + urlPath);
				failures.append(MessageFormat.format("Host: {0}, Error: {1} ", host, e.getMessage()));
			}
		}
		// Reached when no host returned 200; if every host answered with a non-200 status,
		// failures is empty and so is this message.
		throw new ServiceException(failures.toString());
	}

	/**
	 * The three log helpers write to JournalLogger under the same two fixed codes that
	 * SAMLTokenUtil uses.
	 */
	private static void logDebugPlus(Object... args) {
		JournalLogger.logDebugPlus(9999, 21, args);
	}

	private static void logInfo(Object... args) {
		JournalLogger.logInfo(9999, 21, args);
	}

	private static void logError(Object... args) {
		JournalLogger.logError(9999, 21, args);
	}

	public static IDataMap callCTP(String urlPath, IData pipeline, String method) throws ServiceException {
		// Uses a fixed tenant id, user name and user id for the SAML token, and wraps the parsed
		// body in an IDataMap for keyed access.
		return new IDataMap(callCTP("892085391", urlPath, "admin@tenant.example", "1424089492", pipeline, method));
	}

	private static HttpResponse invokeCTP(HttpRequest requestHdr) throws ServiceException, InterruptedException {
		// Attempts are counted from 1: failures on attempts 1 to 3 wait 2000 ms and retry, and the
		// failure on attempt 4 is thrown, so there are at most four sends and six seconds of
		// waiting.
		int retryCounter = 1;
		StringBuilder failures = new StringBuilder();
		// Need to Retry in case CTP is not reachable at a time.
		while (true) {
			try {
				requestHdr.setConnectionContext(null);
				// Only exceptions from sendRequest are retried; any HTTP status, error codes
				// included, is returned to callCTP as is.
				return HttpClient.sendRequest(requestHdr);
			} catch (Exception ex) {
				if (retryCounter > MAX_RETRIES) {
					Server.logError(ex,
							"Exception while invoking this url :" + requestHdr.getRequestUrl() + " retryCount :" + MAX_RETRIES);
					failures.append(MessageFormat.format("RequestUrl: {0}, Error: {1} ", requestHdr.getRequestUrl(),
							ex.getMessage()));
					throw new ServiceException(failures.toString());
				}
				retryCounter++;
				Thread.sleep(DEFAULT_TIME_TO_WAIT_MS);
			}
		}
	}
	/**
	 * Get tenant properties from CTP
	 * @param tenantId
	 * @throws ServiceException 
	 */
	public static void getTenantPropertiesFromCTP(String tenantId) throws ServiceException{

		String urlPath = "/integration/rest/admin/tenant/properties" + "?tenantId=" + tenantId;
		IDataMap responseMap = new IDataMap();
		Long transactionPeriodInSeconds;
		String sagCloudRealmName;
		try {
			responseMap = callCTP(urlPath, null, "get");
			// The data is nested under integration, then serviceData; serviceData holds one entry
			// keyed by the tenant id, and its other entries become Integration Live properties.
			responseMap = new IDataMap(new IDataMap(responseMap.getAsIData("integration")).getAsIData("serviceData"));
			IDataMap tenantSpecificResponseMap = new IDataMap(responseMap.getAsIData(tenantId));
			transactionPeriodInSeconds = tenantSpecificResponseMap.getAsLong("meteringTransactionTimeLimit");
			logInfo("Setting transaction time limit for tenant " + tenantId + " as " + transactionPeriodInSeconds);
			//Setting default txn time limit as 3 seconds if the property is not set
			if(transactionPeriodInSeconds == null || transactionPeriodInSeconds <= 0L) {
				transactionPeriodInSeconds = 3L;
				logInfo("Metering transaction time limit not set in CTP. Setting default transaction time limit for tenant " + tenantId + " as 3");
			}
			sagCloudRealmName = tenantSpecificResponseMap.getAsString("SagCloudRealmName");
			logInfo("CTP returned sagCloudRealmName : " + sagCloudRealmName + " for tenant Id :" + tenantId);
			// A blank realm name falls back to the tenant id itself.
			if(StringUtils.isBlank(sagCloudRealmName)) {
				sagCloudRealmName = tenantId;
			}
			//Removing the time limit and the tenant entry before setting the ILive properties
			tenantSpecificResponseMap.remove("meteringTransactionTimeLimit");
			responseMap.remove(tenantId);
			logInfo("After removing IDataMap available data of Tenant specific : " + tenantSpecificResponseMap);
			//Setting ILive properties.
			settingIlivePropertyValues(tenantId, responseMap, tenantSpecificResponseMap);
		} catch (Exception e) {
			// Any failure, including blank realm URLs rejected in settingIlivePropertyValues after
			// a valid limit was read, resets both values, so a tenant whose CTP limit is 10 still
			// ends up with 3.
			transactionPeriodInSeconds = 3L;
			sagCloudRealmName = tenantId;
			Server.logError(e, "Could not fetch tenant properties from CTP " + e.getMessage());
			logError("Setting default transaction time limit for tenant " + tenantId + " as 3");
			logError("Setting default sagCloudRealmName for tenant :" + tenantId + " so setting tenantId as sagCloudRealmName");
		}

		// The limit is applied only while the metering agent is initialized, but the realm-name
		// mapping below is updated in every case.
		if (WMIOMeteringService.isWmioMeteringAgentInitialized()) {
			WMIOMeteringService.getWMIOTransactionMeasure().setTransactionPeriodInSecondsForTenant(tenantId, transactionPeriodInSeconds);
		}
		//mapping tenantId to its sagCloudRealmName
		WMIOMeteringUtil.updateSAGCloudRealmNameForTenantId(tenantId, sagCloudRealmName);
	}
	/**
	 * Returns null when the call fails or the key is absent; errors are logged and never passed to
	 * the caller.
	 */
	private static String[] getTransactionLimitExceededTenantsFromCTP(String urlPath) {
		String[] txnExceededTenantList = null;
		try {
			IDataMap responseMap = callCTP(urlPath, null, "get");
			responseMap = new IDataMap(new IDataMap(responseMap.getAsIData("integration")).getAsIData("serviceData"));
			txnExceededTenantList = responseMap.getAsStringArray("txnExceededTenantList");
			if(null == txnExceededTenantList) {
				logInfo("CTP returned empty while getting txnExceededTenantList");
			}else {
				logInfo("CTP returned txnExceededTenantList : " + Arrays.toString(txnExceededTenantList));
			}
		} catch (Exception e) {
			Server.logError(e, "Could not fetch txnExceededTenantList due to following errors: " + e.getMessage());
		}
		return txnExceededTenantList;
	}
	public static List<String> getTransactionLimitExceededTenants() {
		// if list not updated for 24 hours then only get the latest transactionExceeded tenants from CTP
		if((System.currentTimeMillis() - txnExceededTenantsLastUpdatedTimeStamp) > MILLI_SECONDS_IN_A_DAY) {
			// Double-checked: the outer test skips the lock on most calls, and the inner test
			// stops a thread that waited on the lock from fetching again.
			synchronized (HttpInvokerCtp.class) {
				if((System.currentTimeMillis() - txnExceededTenantsLastUpdatedTimeStamp) > MILLI_SECONDS_IN_A_DAY) {
					// The stamp is set before the fetch, so a failed fetch still waits a full day
					// before the next try, and threads that see the new stamp return the old list
					// in the meantime.
					txnExceededTenantsLastUpdatedTimeStamp = System.currentTimeMillis();
					String[] txnExceededTenantsList=
							getTransactionLimitExceededTenantsFromCTP("/integration/rest/admin/tenants/txnData");
					// A null result, from an error or an absent key, empties the list rather than
					// keeping the previous one.
					if(null != txnExceededTenantsList) {
						transactionExceededTenantsList = Arrays.asList(txnExceededTenantsList);
					}else {
						transactionExceededTenantsList = new ArrayList<>();
					}
				}
			}
		}
		// Callers get an unmodifiable copy, so they cannot change the shared list.
		return List.copyOf(transactionExceededTenantsList);
	}
	private static void settingIlivePropertyValues(String tenantId, IDataMap responseMap,
			IDataMap tenantSpecificResponseMap) throws ServiceException {
		// Blank realm URLs raise a ServiceException, which getTenantPropertiesFromCTP catches and
		// turns into its defaults.
		String realmUrls = tenantSpecificResponseMap.getAsString("internalRealmUrls");
		logInfo("CTP returned internalRealmUrls : " + realmUrls + " for tenant Id :" + tenantId);
		if(StringUtils.isBlank(realmUrls)) {
			throw new ServiceException("CTP returned empty realm URLs");
		}
		// The CTP value is used only when the server property is unset, and then it is also added
		// to the tenant map; an existing server value is kept and the map gets no such key.
		if(StringUtils.isBlank(Config.getProperty("watt.wmic.hybrid.um.realmUrls"))) {
			Config.setProperty("watt.wmic.hybrid.um.realmUrls", realmUrls);
			tenantSpecificResponseMap.put("watt.wmic.hybrid.um.realmUrls", realmUrls);
		}
		ILiveEnvironment.getILiveEnvironment().setTenantSpecificPropertyValue(tenantId, tenantSpecificResponseMap);
		ILiveEnvironment.getILiveEnvironment().setILiveProperties(responseMap);
	}
}
