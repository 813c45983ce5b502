/*
 * Base for cloud request handlers that authenticate with a token. It adds the Authorization header
 * to each connection the base class opens, and it offers calls for repository lists, git, WPM and
 * user tokens, agent passwords and remote service execution. Many service calls go through
 * executeServiceViaCloudProxy, which wraps the service name and input in a routing envelope and
 * posts it to the cloud execution proxy. Jwt only tags requests with a token family header. OAuth
 * adds edge registration, runtime pinging, licence retrieval, and load and save of scaffolding and
 * agent manifests.
 */
package com.talrero.is.scaffolding.cloud;

import com.talrero.is.alert.AlertFrameworkDelegate;
import com.talrero.is.alert.AlertFrameworkDelegateHolder;
import com.talrero.is.scaffolding.AgentException;
import com.talrero.is.scaffolding.ScaffoldingConstants;
import com.talrero.is.scaffolding.manifest.ManifestProcessorLogger;
import com.talrero.is.scaffolding.model.ManifestData;
import com.talrero.is.scaffolding.model.ManifestModel;
import com.talrero.is.scaffolding.model.Model;
import com.talrero.is.scaffolding.model.ScaffoldingData;
import com.talrero.is.scaffolding.model.ScaffoldingModel;
import com.talrero.is.scaffolding.util.AccountUtils;
import com.talrero.is.scaffolding.util.ScaffoldingKeystoreUtils;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.Build;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ilive.ILiveUtil;
import com.wm.app.b2b.server.lic.LicUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.net.HTTPMethod;
import com.wm.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Config;
import com.wm.util.Strings;
import com.wm.util.text.UUID;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

public abstract class RequestHandlerToken extends RequestHandlerBase {

	/**
	 * Key of the licence string in the registration response; when present its value goes to
	 * LicUtil.updateLicenseFile.
	 */
	public static final String LICENSEKEY = "licenseKey";
	/**
	 * Key under which registerEdgeServer sends the display version.
	 */
	public static final String EDGE_VERSION = "version";

	/**
	 * Credential sent on every request; the constructor guarantees it is neither null nor empty,
	 * and registerEdgeServer also stores it as pairingToken in the saved account.
	 */
	final String token;

	RequestHandlerToken(final String cloudUrl, final String token) {
		super(cloudUrl);
		final Optional<String> optionalToken = Optional.ofNullable(token)
			// token needs specified.
			.filter(Predicate.not(String::isEmpty));
		// A null or empty token fails construction with AgentException.illegalArgument(22), so no
		// handler exists without a token.
		this.token = optionalToken.orElseThrow(() -> AgentException.illegalArgument(22));
	}

	@Override
	HttpURLConnection openConnection(final URL url, final HTTPMethod httpMethod) throws IOException {
		setDefaultHostNameVerifier();
		final HttpURLConnection connection = super.openConnection(url, httpMethod);

		// A token containing the marker IS_AUTOMATION_TOKEN switches to Basic auth, sending the
		// watt.edge.basicAuth system property as is, and the token itself is not sent; every other
		// token is sent as a Bearer value.
		if(this.token.contains("IS_AUTOMATION_TOKEN")) {
			final String basicAuthValue =  System.getProperty("watt.edge.basicAuth");
			connection.setRequestProperty("Authorization", String.format("Basic %s", basicAuthValue));
		}
		else {
			connection.setRequestProperty("Authorization", String.format("Bearer %s", this.token));
		}
		return connection;
	}

	/**
	 * Shorthand that targets the default agent from CloudStateManager, the agent group "default"
	 * and no instance ID.
	 */
	IData executeServiceViaCloudProxy(final String serviceName, final IData input) {
		return executeServiceViaCloudProxy(CloudStateManager.getDefaultAgentID(), "default", null, serviceName, input);
	}

	/**
	 * Executes a service via the cloud service proxy.
	 *
	 * @param agentId the agent id
	 * @param agentGroup the agent group; in principle should be "default".
	 * @param instanceId the instance id or null
	 * @param serviceName the service name to execute on the agent
	 * @param input the service input
	 *
	 * @return the service result
	 */
	IData executeServiceViaCloudProxy(final String agentId, final String agentGroup, final String instanceId, final String serviceName, final IData input) {
		// Starts as an empty IData, so callers get a map rather than null when the call fails; it
		// is replaced only when the response has a result entry.
		IData data = IDataMap.of().getIData();
		try {
			final IData payload = routeTo(agentId, agentGroup, instanceId, serviceName, input);
			final IData response = post(endpointCloudExecutionProxy(), payload);
			if (response != null) {
				final IDataCursor cursorResponse = response.getCursor();
				if (cursorResponse.first("result")) {
					data = (IData)cursorResponse.getValue();
				} else {
					ManifestProcessorLogger.logCritical(3, this.cloudUrl);
				}
			} else {
				ManifestProcessorLogger.logCritical(7, this.cloudUrl);
			}
		} catch (IOException e) {
			// IOExceptions are logged and swallowed here, unlike the single-argument overload,
			// which lets them propagate.
			ManifestProcessorLogger.logCritical(132, this.cloudUrl, e.getMessage());
		}
		return data;
	}

	/**
	 * Posts a call already in the envelope the cloud proxy routes on (tenant, agentID, agentGroup,
	 * instanceID, serviceName, timeToLive, input) to the cloud service proxy.
	 *
	 * @return the service result, or null when the proxy gave none
	 */
	public IData executeServiceViaCloudProxy(final IData call) throws IOException {
		final IData response = post(endpointCloudExecutionProxy(), call);
		// Returns null both when the response is null and when it holds no result entry.
		return response == null ? null : IDataUtil.getIData(response.getCursor(), "result");
	}

	/**
	 * Only builds the routing envelope and does no I/O despite the declared IOException;
	 * timeToLive is always the string 3000 and instanceID may be null.
	 */
	private IData routeTo(final String agentId, final String agentGroup, final String instanceId, final String serviceName, final IData input)
			throws IOException {
		final IDataMap payload = IDataMap.of(
				"agentID", agentId,
				"agentGroup", agentGroup,
				"instanceID", instanceId,
				"serviceName", serviceName,
				"timeToLive", "3000",
				"input", input
			);
		return payload.getIData();
	}

	/**
	 * Like the token getters below, logs an IOException and returns null instead of throwing.
	 */
	public IData getProjects() {
		try {
			final URL repoListURL = endpointCloudRepoList();
			ManifestProcessorLogger.logInfo(9999, String.format("Requesting for a project repository list from %s", repoListURL));
			return get(repoListURL);
		} catch (IOException ioException) {
			ManifestProcessorLogger.logError(89, this.cloudUrl, ioException.getMessage());
			return null;
		}
	}

	public IData getPackageRepoDetails(final List<String> packageNames){
		try {
			// Names are joined with commas and appended without URL encoding, e.g. [orders,
			// billing] gives ...?projectName=orders,billing; an empty list yields an empty
			// projectName value.
			final String repoListURL = endpointCloudRepoList().toString() + "?projectName=" + String.join(",", packageNames);
			ManifestProcessorLogger.logInfo(9999, String.format("Requesting for a project repository list from %s", repoListURL));
			return get(new URL(repoListURL));
		} catch (IOException ioException) {
			ManifestProcessorLogger.logError(89, this.cloudUrl, ioException.getMessage());
			return null;
		}
	}

	public IData getGitTokens(final String gitServerName) {
		try {
			return get(endpointGitTokenPath(gitServerName));
		} catch (IOException ioException) {
			ManifestProcessorLogger.logError(89, this.cloudUrl, ioException.getMessage());
			return null;
		}
	}

	public IData getWPMTokens() {
		try {
			return get(endpointWPMTokenPath());
		} catch (IOException ioException) {
			ManifestProcessorLogger.logError(89, this.cloudUrl, ioException.getMessage());
			return null;
		}
	}

	public IData getUserToken(final String username, final String projectName) {
		try {
			return get(endpointUserProjectTokenPath(username, projectName));
		} catch (IOException ioException) {
			ManifestProcessorLogger.logError(89, this.cloudUrl, ioException.getMessage());
			return null;
		}
	}

	/**
	 * Unlike its sibling getters, this logs the failure with the agent id and then rethrows it to
	 * the caller.
	 */
	public IData getErtMasterPw(final String agentId) throws IOException {
		try {
			return get(endpointErtMasterPsw(agentId));
		} catch (IOException ioException) {
			ManifestProcessorLogger.logError(186, agentId, ioException.getMessage());
			throw ioException;
		}
	}

	/**
	 * Sends the token through the parent's header logic and additionally marks it as belonging to
	 * the jwt token family.
	 */
	public static final class Jwt extends RequestHandlerToken {

		Jwt(final String cloudUrl, final String token) {
			super(cloudUrl, token);
		}

		@Override
		HttpURLConnection openConnection(final URL url, final HTTPMethod httpMethod) throws IOException {
			// Calling super first keeps the Authorization header set by the parent; this override
			// only adds Auth-Token-Family.
			final HttpURLConnection connection = super.openConnection(url, httpMethod);
			connection.setRequestProperty("Auth-Token-Family", "jwt");
			return connection;
		}
	}

	/**
	 * Token handler that adds edge registration, runtime ping, licence retrieval and scaffolding
	 * and manifest calls.
	 */
	public static final class OAuth extends RequestHandlerToken {
		OAuth(final String cloudUrl, final String token) {
			super(cloudUrl, token);
		}

		/**
		 * Registers this edge server
		 * with the cloud.
		 *
		 * On success saves the account information
		 * and returns the data returned from the cloud.
		 *
		 * @return the registration data, or null if the registration failed
		 */
		public IData registerEdgeServer() {
			IData registrationData = null;
			final boolean inOrigin = ILiveUtil.inOrigin();
			final IDataMap data = IDataMap.of();
			String displayVersion = null;
			try {
				// The environment variable takes precedence; the local host name is used when it
				// is unset or empty.
				String edgeIdentifier = System.getenv().getOrDefault("SAG_IS_CLOUD_EDGE_IDENTIFIER", null);
				if(Strings.isEmpty(edgeIdentifier)) {
					edgeIdentifier = InetAddress.getLocalHost().getHostName();
				}
				final StringBuilder sb = new StringBuilder(edgeIdentifier);
				sb.append('_');
				final String uuid = UUID.generate();
				// Appends the last six characters of a fresh UUID, so each call yields a new
				// identifier, e.g. host edge01 gives edge01_ followed by six UUID characters.
				sb.append(uuid.substring(uuid.length() - 6));
				data.put("edgeIdentifier", sb.toString());
				if (inOrigin) {
					// sagHosted is sent only when running in origin; otherwise the key is absent
					// from the request.
					data.put("sagHosted", Boolean.valueOf(true));
				}
				displayVersion = Config.getProperty(Build.getVersion(), "watt.server.displayVersion");
				final String build = Build.getBuild();
				data.put(EDGE_VERSION, displayVersion);
				data.put("build", build);
				final String patches = Config.getProperty("", "wm.server.updates");
				// With no wm.server.updates property, the default empty string splits into a
				// one-element array holding an empty string.
				final String[] patchesArray = patches.split(";");
				data.put("patches", patchesArray);
				ManifestProcessorLogger.logInfo(108, new Object[]{ edgeIdentifier, (inOrigin ? ", and sagHosted=true." : ".")});
				ManifestProcessorLogger.logInfo(9999, String.format("Additionally sending version=%s, build=%s, patches=%s", displayVersion, build, Arrays.toString(patchesArray)));
				// Any IOException up to this point aborts registration and returns null, before
				// licence, certificate or account handling runs.
				registrationData = post(endpointEdgeServerRegistration(), data.getIData());
			} catch (IOException ioException) {
				ManifestProcessorLogger.logCritical(24, this.cloudUrl, ioException.getMessage());
				ioException.printStackTrace();
				return null;
			}

			if(registrationData == null) {
				ManifestProcessorLogger.logCritical(24, this.cloudUrl, "RegistrationData returned is null.");
				return null;
			}

			final String licenseData = IDataUtil.getString(registrationData.getCursor(), LICENSEKEY);
			// A missing licence key only produces a warning; registration continues.
			if(licenseData == null) {
				ManifestProcessorLogger.logWarning(76);
			}
			else {
				try {
					LicUtil.updateLicenseFile(licenseData);
				} catch (IOException ioException) {
					ManifestProcessorLogger.logCritical(75, ioException.getMessage());
				}
			}

			final IDataMap registrationMap = new IDataMap(registrationData);
			// Updating default trust and key stores with the certificate data returned by the cloud.
			final IData defaultStoreData = registrationMap.getAsIData("certificatesStore");
			if(defaultStoreData != null) {
				try {
					final IDataMap defaultStoreMap = new IDataMap(defaultStoreData);
					ScaffoldingKeystoreUtils.updateDefaultStores(defaultStoreMap);
				} catch (Exception ioException) {
					ManifestProcessorLogger.logCritical(164, "keystore.jks", ioException.getMessage());
				}
			}
			try {
				final PasswordManager passman = OutboundPasswordManager.getPasswordManager();
				// The outbound password manager is handed to AccountUtils before
				// AccountUtils.create() is used to save the account.
				AccountUtils.setPasswordManager(passman);
				final IDataCursor cursor = registrationData.getCursor();
				// The sent identifier, display version, pairing token and cloud URL are written
				// into the response object itself, so both the saved account and the returned data
				// carry them.
				IDataUtil.put(cursor, "edgeIdentifier", data.getAsNonEmptyString("edgeIdentifier"));
				IDataUtil.put(cursor, "instanceVersion", displayVersion);
				IDataUtil.put(cursor, "pairingToken", this.token);
				IDataUtil.put(cursor, "iLiveURL", this.cloudUrl.toString());
				AccountUtils.create().saveAccountInfo(registrationData);
			} catch (IOException | PasswordManagerException exception) {
				ManifestProcessorLogger.logCritical(26, this.cloudUrl, exception.getMessage());
			}

			// Returned even when saving the account failed; only a failed or null POST yields
			// null.
			return registrationData;
		}

		/**
		 * To sync the manifest file of an agent to the cloud.
		 *
		 * @param agentId the agent id
		 * @param agentManifest the agent manifest
		 * @param packages the package names
		 * @param connections the connection names and their enabled states
		 * @return an empty list on success, otherwise the returned message
		 * @throws IOException
		 */
		public List<String> refreshManifest(final String agentId, final ManifestModel agentManifest, final List<String> packages, final Map<String, Boolean> connections) throws IOException {
			var serviceName = "wm.client.scaffolding.scaffolding:requestRefresh";
			// Each package name becomes an IData with packageName, and each map entry becomes an
			// IData with connectionName and enable; both are sent as arrays.
			var projectsData = packages.stream().map(it -> IDataFactory.create("packageName", it)).toArray(IData[]::new);
			var connectionsData = connections.entrySet().stream().map(it -> IDataFactory.create("connectionName", it.getKey(), "enable", it.getValue())).toArray(IData[]::new);
			var input = IDataMap.of("agentId", agentId, "agentManifest", agentManifest.toIData(), "projects", projectsData, "connectionStates", connectionsData).getIData();
			var response = IDataMap.of(executeServiceViaCloudProxy(serviceName, input));
			var result = response.getAsString("result");

			// Success is matched against the string form of ScaffoldingConstants.Result.SUCCESS;
			// any other result returns the response message as a one-element list.
			if (result.equals(ScaffoldingConstants.Result.SUCCESS.toString())) {
				return Collections.emptyList();
			} else {
				return Collections.singletonList(response.getAsString("message"));
			}
		}

		public IData retrieveAgentLicense(final String agentId) {
			try {
				final IData propertyData = IDataFactory.create();
				IDataUtil.put(propertyData.getCursor(), "agentID", agentId);
				// agentID travels as the GET input rather than in the endpoint URL.
				return get(endpointAgentLicense(), propertyData);
			} catch (IOException ioException) {
				ManifestProcessorLogger.logError(95, agentId, this.cloudUrl, ioException.getMessage());
				return null;
			}
		}
		
		public IData edgeRuntimePing(final EdgePingerParams pingerParams, final String status) throws Exception {
			// rtInstanceData may be null when no alerts are available, and it is sent that way.
			final IDataMap pipe = IDataMap.of("agentID",pingerParams.getCloudProperties().getAgentId(),
					"instanceID",pingerParams.getCloudProperties().getInstanceId(),
					"status",status,
					"rtInstanceData",prepareERTAlertsIData(pingerParams.getName()));
			if (pingerParams.isSagHosted()) {
				// Sent as the string true, whereas registration sends a Boolean.
				pipe.put("sagHosted", "true");
			}			
			return post(endpointEdgeRuntimePing(), pipe.getIData());
		}
		
		public static IData prepareERTAlertsIData(final String agentName) {
			// Stays null when there is no delegate, when the delegate returns no alerts, or when
			// any exception is thrown.
			IData rtInstanceData = null;
			try {
				final AlertFrameworkDelegate delegate = AlertFrameworkDelegateHolder.getInstance().getDelegate();
				if (delegate != null) {
					final List<IData> allAlertsList = delegate.bridgeAlertsWithWMIO(agentName);
					if (allAlertsList != null && !allAlertsList.isEmpty()) {
						rtInstanceData = IDataFactory.create();
						final var ertAlerts = allAlertsList.toArray(IData[]::new);
						IDataUtil.put(rtInstanceData.getCursor(), "notifications", ertAlerts);
					}
				}
			}
			catch(final Exception ex) {
				Server.logError(ex);
			}
			return rtInstanceData;
		}

		/**
		 * Loads the scaffolding of a package from the cloud.
		 *
		 * @param packageName the project package name
		 * @return the scaffolding model
		 */
		public ScaffoldingModel getScaffolding(final String packageName) {
			var serviceName = "wm.client.scaffolding.scaffolding:getScaffolding";
			var input = IDataMap.of("projectPackageName", packageName).getIData();
			var response = executeServiceViaCloudProxy(serviceName, input);
			var scaffolding = (String)IDataMap.of(response).get("scaffolding");
			return Model.loadScaffoldingModel(scaffolding);
		}

		public String saveScaffolding(ScaffoldingData scaffoldingData) throws IOException {
			var serviceName = "wm.client.scaffolding.scaffolding:saveScaffolding";
			// The model is serialized with dumpJson and sent with the package name; the message
			// string from the proxy reply is returned.
			var input = IDataMap.of("packageName", scaffoldingData.getPackageName(), "scaffolding", scaffoldingData.getScaffoldingModel().dumpJson()).getIData();
			var response = executeServiceViaCloudProxy(serviceName, input);
			var message = IDataMap.of(response).get("message");
			return (String)message;
		}

		/**
		 * Load Agent Manifest.
		 *
		 * @param agentId Agent ID
		 * @return Agent Manifest, or null if none was returned
		 */
		public ManifestModel getDefaultAgentManifest(final String agentId) {
			var serviceName = "wm.client.scaffolding.scaffolding:getAgentManifest";
			// Manifest version 1.0 is always requested.
			var input = IDataMap.of("agentId", agentId, "agentManifestVersion", "1.0").getIData();
			var response = executeServiceViaCloudProxy(serviceName, input);
			var agentManifest = (String)IDataMap.of(response).get("agentManifest");
			// Null or empty manifest strings return null instead of loading a model.
			if (agentManifest != null && !agentManifest.isEmpty()) {
				return Model.loadManifestModel(agentManifest);
			}
			return null;
		}

		public String saveDefaultAgentManifest(final ManifestData manifestData) throws IOException {
			var serviceName = "wm.client.scaffolding.scaffolding:saveAgentManifest";
			var input = IDataMap.of("agentId", manifestData.getAgentId(), "agentManifest", manifestData.getManifestModel().dumpJson()).getIData();
			var response = executeServiceViaCloudProxy(serviceName, input);
			var message = IDataMap.of(response).get("message");
			return (String)message;
		}

		/**
		 * Returns all runtime instances for specific runtimeLabels
		 * @param runtimeLabels
		 * @return all instances
		 * @throws URISyntaxException 
		 * @throws IOException 
		 */
		public IData getRuntimeInstances(final Set<String> runtimeLabels) throws URISyntaxException, IOException {
			// IOException and URISyntaxException propagate instead of being logged here.
			return super.get(endpointRuntimeInstances(runtimeLabels));
		}
	}
}
