/*
 * Builds and caches one process-wide record of cloud pairing data: cloud URL, access, refresh and
 * pairing tokens, agent and instance IDs, package-registry settings and ping interval. The static
 * instance methods fill the cached field from one of three sources: environment variables or
 * command-line switches at startup, a stored pairing account looked up by agent ID, or a live
 * registration call that exchanges a pairing token. Once the field is set, every factory method
 * except the registration one returns it unchanged. The registration method returns it only when
 * the pairing token matches; otherwise, given a URL and token, it registers again and replaces it.
 */
package com.talrero.is.scaffolding.cloud;

import com.talrero.is.scaffolding.AgentException;
import com.talrero.is.scaffolding.manifest.EdgeSwitchDefinition;
import com.talrero.is.scaffolding.manifest.ManifestProcessorLogger;
import com.talrero.is.scaffolding.util.AccountUtils;
import com.talrero.is.scaffolding.util.CloudUtils;
import com.talrero.is.scaffolding.util.UserUtils;
import com.talrero.is.util.IDataMap;
import com.talrero.sc.WmSecureString;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.ilive.ILiveUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Base64;
import com.wm.util.CipherUtil;
import com.wm.util.DebugLoggingUtil;
import com.wm.util.Strings;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;
import static java.util.function.Predicate.not;

public class CloudProperties {

	/**
	 * Name of a system property; when it reads true, instance(String[]) returns empty without
	 * contacting the cloud.
	 */
	public static final String WATT_SERVER_ORIGIN_DISCONNECTED = "watt.server.cloudruntime.disconnected";
	/**
	 * Cached singleton, null until instance(String) or the registration method succeeds, and
	 * checked first by every factory method.
	 */
	private static CloudProperties instance;
	private final String cloudUrl;
	private final String accessToken;
	private String refreshToken;
	private String agentId;
	private String instanceId;
	private String pairingToken;
	private String wpmServer;
	private String wpmLicensedRegistry;
	/**
	 * Set from the registration response; stays 0 for objects rebuilt from a stored account,
	 * because that path never calls setPingInterval.
	 */
	private int pingInterval;

	/**
	 * Rejects a null or empty URL or access token with an illegal-argument AgentException, so
	 * every constructed object carries both.
	 */
	private CloudProperties(String cloudUrl, String accessToken) {
		this.cloudUrl = cloudUrl;
		Optional.ofNullable(cloudUrl).filter(not(String::isEmpty)).orElseThrow(() -> AgentException.illegalArgument(21));
		this.accessToken = accessToken;
		Optional.ofNullable(accessToken).filter(not(String::isEmpty)).orElseThrow(() -> AgentException.illegalArgument(22));
	}
	
	/**
	 * The URL and token check is delegated to the two-argument constructor; the remaining values
	 * may be null.
	 */
	private CloudProperties(String cloudUrl, String accessToken, String refreshToken, String agentId, 
			String instanceId, String pairingToken, String wpmServer) {
		this(cloudUrl, accessToken);
		this.refreshToken = refreshToken;
		this.agentId = agentId;
		this.instanceId = instanceId;
		this.pairingToken = pairingToken;
		this.wpmServer = wpmServer;
	}
	
	/**
	 * Startup entry point: returns empty when the disconnected property is true or the server is
	 * not in the hosted origin runtime, otherwise resolves a URL and pairing token and registers
	 * through the six-argument instance method.
	 */
	public static Optional<CloudProperties> instance(String[] args) {
		if(instance != null) {
			return Optional.of(instance);
		}
		if(!Boolean.getBoolean(WATT_SERVER_ORIGIN_DISCONNECTED) && ILiveUtil.inOrigin()) {
			var env = System.getenv();
			// The environment variable wins over the command-line switch, but getOrDefault still
			// evaluates the switch lookup. A null URL is logged as critical and fails startup with
			// initializerError.
			var url = env.getOrDefault("SAG_IS_CLOUD_URL", CloudUtils.getCloudPropertyFor(args, EdgeSwitchDefinition.WM_IS_CLOUD_REGISTER_URL.getSwitchName()));
			if(isNull(url)) {
				ManifestProcessorLogger.logCritical(21);
				throw AgentException.initializerError(102);
			}else {
				var token = env.getOrDefault("SAG_IS_CLOUD_TOKEN", CloudUtils.getCloudPropertyFor(args, EdgeSwitchDefinition.WM_IS_CLOUD_REGISTER_TOKEN.getSwitchName()));
				// With no token, this falls back to a user name and password. Both must be
				// non-empty and a tenant ID must be found, and the token is then read from the
				// pairingToken field of the access-token response.
				if(CloudProperties.isEmpty(token)) {
					ManifestProcessorLogger.logInfo(104);
					var userName = env.getOrDefault("SAG_IS_CLOUD_USER", CloudUtils.getCloudPropertyFor(args, "-clouduser"));
					ManifestProcessorLogger.logInfo(9999, "Env variable: SAG_IS_CLOUD_USER is " + userName);
					var password = env.getOrDefault("SAG_IS_CLOUD_PASSWORD", CloudUtils.getCloudPropertyFor(args, "-cloudpassword"));
					if(!CloudProperties.isEmpty(userName) && !CloudProperties.isEmpty(password)) {
						var tenantId = getTenantId(env, args);
						if(CloudProperties.isEmpty(tenantId)) {
							ManifestProcessorLogger.logInfo(105);
							throw AgentException.initializerError(102);
						}else {
							// obtain token using user given name and password
							ManifestProcessorLogger.logInfo(9999, "Env variable: SAG_IS_CLOUD_PASSWORD " + DebugLoggingUtil.printIsPresent(password));
							// An empty response leaves token unset, so the emptiness check after
							// this block throws initializerError.
							var tokenData = IDataMap.of(RequestHandler.usernamePasswordRequest(url, userName, password).getCloudAccessToken(tenantId));
							if(!tokenData.isEmpty()) {
								token = tokenData.getAsString("pairingToken");
								ManifestProcessorLogger.logInfo(110, DebugLoggingUtil.printIsPresent(token));
							}else {
								// invalid user name or password given in env or cmdline
								ManifestProcessorLogger.logInfo(111);
							}
						}
					}
					if(CloudProperties.isEmpty(token)) {
						throw AgentException.initializerError(102);
					}
				}
				var wpmServer = CloudProperties.getWpmServerFromEnv(env, args);
				// Retry count and timeouts are passed as null, and the licensed registry is set
				// afterwards because the registration method has no parameter for it.
				var cloudProperties = CloudProperties.instance(url, token, wpmServer, null, null, null);
				cloudProperties.ifPresent(props -> 
					props.setWpmLicensedRegistry(CloudProperties.getWpmLicensedRegistryFromEnv(env, args)));
				return cloudProperties;
			}
		}else {
			return Optional.empty();
		}
	}
	
	/**
	 * Rebuilds the singleton from the stored pairing account for agentId. Each account field must
	 * be non-empty, and the token handles are resolved through the outbound password manager.
	 * IOException and PasswordManagerException are rethrown as IllegalArgumentException.
	 */
	public static CloudProperties instance(String agentId) {
		if(instance != null) {
			return instance;
		}else {
			try {
				var account = new IDataMap(AccountUtils.create().getAccount(agentId));
				var cloudUrl = verifyAndGet(account, "iLiveURL");
				var instanceId = verifyAndGet(account, "instanceID");
				var accessToken = verifyAndGetAccessToken(verifyAndGet(account, "accessTokenHandle"));
				var refreshToken = verifyAndGetRefreshToken(verifyAndGet(account, "refreshTokenHandle"));
				var pairingToken = verifyAndGetPairingToken(verifyAndGet(account, "pairingTokenHandle"));
				// Passes no arguments, so only the environment variable or CloudUtils' result for
				// an empty array can supply these values.
				var wpmServer = getWpmServerFromEnv(System.getenv(), new String[] {});
				var wpmLicensedRegistry = getWpmLicensedRegistryFromEnv(System.getenv(), new String[] {});
				instance = new CloudProperties(cloudUrl, accessToken, refreshToken, agentId, instanceId, pairingToken, wpmServer);
				instance.setWpmLicensedRegistry(wpmLicensedRegistry);
				return instance;
			} catch(IOException|PasswordManagerException e) {
				throw new IllegalArgumentException(e);
			}
		}
	}
	
	public static Optional<CloudProperties> instance() {
		if(instance != null) {
			return Optional.of(instance);
		}else {
			// check the stored pairing account entry
			try {
				// Empty when no pairing account is stored; otherwise its agentID goes to
				// instance(String), which caches the result.
				var maybeAccount = AccountUtils.create().maybeGetAccount();
				if(maybeAccount.isPresent()) {
					var account = IDataMap.of(maybeAccount.get());
					var agentId = account.getAsString("agentID");
					instance = instance(agentId);
					return Optional.of(instance);
				}else {
					return Optional.empty();
				}
			} catch (IOException e) {
				throw new IllegalArgumentException(e);
			} 
		}
	}
	
	/**
	 * Pairs with the cloud by exchanging pairingToken for registration data, then stores the
	 * result as the cached instance.
	 */
	public static Optional<CloudProperties> instance(String cloudUrl, 
			String pairingToken, 
			String wpmServer,
			Integer retryCount,
			Integer requestTimeout,
			Integer requestTTL) {
		if(instance != null) {
			// The same token, compared ignoring case, returns the cache without a new
			// registration; a different token falls through and registers again.
			if(pairingToken.equalsIgnoreCase(instance.pairingToken)) {
				ManifestProcessorLogger.logInfo(112, ILiveUtil.inOrigin() ? "Sag hosted Cloud runtime" : "Edge instance", instance.agentId);
				return Optional.of(instance);
			}
		}
		if(nonNull(cloudUrl) && nonNull(pairingToken)) {
			var registrationData =  IDataMap.of(RequestHandler.oauthTokenRequest(cloudUrl, pairingToken).registerEdgeServer());
			// An empty response is only logged, and processing continues with whatever the map
			// yields.
			if(registrationData.isEmpty()) {
				ManifestProcessorLogger.logError(113);
			}
			var accessToken = registrationData.getAsString("accessToken");
			var refreshToken = registrationData.getAsString("refreshToken");
			var agentId = registrationData.getAsString("agentID");
			var instanceId = registrationData.getAsString("instanceID");
			
			// The administrator password is applied through UserUtils, and its secure string is
			// erased right after.
			if(!Strings.isEmpty(registrationData.getAsString("adminPassword"))) {
				var adminPassword = new WmSecureString(registrationData.getAsString("adminPassword"));
				var userUtils = new UserUtils();
				userUtils.setAdministratorPassword(adminPassword);
				adminPassword.erase();
			} else {
				ManifestProcessorLogger.logInfo(9999, "No administrator password in pairing response.");
			}
			
			// The master password arrives Base64-encoded; it is decoded and swapped in for the
			// current one. A failure is logged without stopping registration.
			if(!Strings.isEmpty(registrationData.getAsString("masterPassword"))) {
				var newMasterPassword = new WmSecureString(Base64.decode(registrationData.getAsString("masterPassword")));
				var oldMasterPassword = CipherUtil.getMasterPassword();
				try {
					OutboundPasswordAdministrator.updateMasterPassword(
							new WmSecureString(oldMasterPassword.getChars()), 
							new WmSecureString(newMasterPassword.getChars()), 
							true);
				} catch (PasswordManagerException | UnsupportedOperationException e) {
					ManifestProcessorLogger.logError(185);
				}
			} else {
				ManifestProcessorLogger.logInfo(9999, "No master password in pairing response.");
			}
		
			// A response without pingInterval gives 60, so getPingInterval() then returns 60.
			int pingInterval = registrationData.getAsInteger("pingInterval", Integer.valueOf(60));		
			if(!Strings.isEmpty(agentId) && !Strings.isEmpty(instanceId)) {
				ManifestProcessorLogger.logInfo(106, ILiveUtil.inOrigin() ? "Sag hosted Cloud Runtime" : "Edge instance", agentId, instanceId);
			}
			instance = new CloudProperties(cloudUrl, accessToken, refreshToken, agentId, instanceId, pairingToken, wpmServer);
			instance.setPingInterval(pingInterval);
			// The pinger thread runs only on edge instances. As a daemon it does not keep the JVM
			// alive, and it is named after the params' name plus " Pinger Thread".
			if(!ILiveUtil.inOrigin()) {
				// start the edge pinger thread only if its
				// edge instance
				EdgePingerParams edgePingerParams = new EdgePingerParams("EdgeRuntime", 
						"Provisioning", 
						false, 
						"Running", 
						false, 
						instance, 
						1);
				var pingerThread = new EdgePingerThread(edgePingerParams);
				pingerThread.setDaemon(true);
				pingerThread.setName(edgePingerParams.getName() + " Pinger Thread");
				pingerThread.start();
			}
			return Optional.of(instance);
		}else {
			return Optional.empty();
		}
	}
	
	public String getCloudUrl() {
		return cloudUrl;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}
	
	public String getInstanceId() {
		return instanceId;
	}
	
	public String getAgentId() {
		return agentId;
	}
	
	/**
	 * Reads a required account field, throwing missingParam with that field's name when the value
	 * is null or empty.
	 */
	private static String verifyAndGet(IDataMap agentMap, String parameter){
		return Optional.ofNullable(agentMap.getAsString(parameter))
				.filter(not(String::isEmpty)).orElseThrow(() -> AgentException.missingParam(parameter));
	}
	
	/**
	 * The access token must resolve to a non-empty value, while the refresh and pairing tokens
	 * below only need to be non-null.
	 */
	private static String verifyAndGetAccessToken(String accessTokenHandle) throws PasswordManagerException {
		return Optional.ofNullable(OutboundPasswordManager.retrievePassword(accessTokenHandle))
				.map(Object::toString).filter(not(String::isEmpty)).orElseThrow(() -> AgentException.illegalArgument(50));
	}
	
	private static String verifyAndGetRefreshToken(String refreshTokenHandle) throws PasswordManagerException {
		return Optional.ofNullable(OutboundPasswordManager.retrievePassword(refreshTokenHandle))
				.map(Object::toString).orElseThrow(() -> AgentException.illegalArgument(51));
	}
	
	private static String verifyAndGetPairingToken(String pairingTokenHandle) throws PasswordManagerException {
		return Optional.ofNullable(OutboundPasswordManager.retrievePassword(pairingTokenHandle))
				.map(Object::toString).orElseThrow(() -> AgentException.illegalArgument(99));
	}
	
	/**
	 * The tenant ID comes from SAG_IS_CLOUD_TENANT_ID or the -cloudtenantid switch, falling back
	 * to the TENANT_ID variable; the result may still be null.
	 */
	private static String getTenantId(Map<String, String> env, String[] args) {
		var tenantId = env.getOrDefault("SAG_IS_CLOUD_TENANT_ID", CloudUtils.getCloudPropertyFor(args, "-cloudtenantid"));
		ManifestProcessorLogger.logInfo(9999, "Env variable: SAG_IS_CLOUD_TENANT_ID is " + tenantId);
		if(CloudProperties.isEmpty(tenantId)) {
			ManifestProcessorLogger.logInfo(107, "SAG_IS_CLOUD_TENANT_ID", "TENANT_ID");
			tenantId = env.getOrDefault("TENANT_ID", null);
			ManifestProcessorLogger.logInfo(9999, "Env Variable: TENANT_ID is " + tenantId);
		}
		return tenantId;
	}
	
	/**
	 * Besides what Strings.isEmpty accepts, the literal text "Optional.empty", the string form of
	 * an empty Optional, also counts as empty.
	 */
	private static boolean isEmpty(String value) {
		return Strings.isEmpty(value) || value.equals("Optional.empty");
	}
	
	/**
	 * The environment variable wins over a switch of the same name in args.
	 */
	private static String getWpmServerFromEnv(Map<String, String> env, String[] args) {
		return env.getOrDefault("WPM_SAG_SERVER", CloudUtils.getCloudPropertyFor(args, "WPM_SAG_SERVER"));
	}
	
	private static String getWpmLicensedRegistryFromEnv(Map<String, String> env, String[] args) {
		return env.getOrDefault("WM_WPM_LICENSED_REGISTRY", CloudUtils.getCloudPropertyFor(args, "WM_WPM_LICENSED_REGISTRY"));
	}

	public String getWpmServer() {
		return wpmServer;
	}

	public void setWpmServer(String wpmServer) {
		this.wpmServer = wpmServer;
	}
	
	public String getWpmLicensedRegistry() {
		return wpmLicensedRegistry;
	}

	public void setWpmLicensedRegistry(String wpmLicensedRegistry) {
		this.wpmLicensedRegistry = wpmLicensedRegistry;
	}

	public int getPingInterval() {
		return pingInterval;
	}

	public void setPingInterval(int pingInterval) {
		this.pingInterval = pingInterval;
	}
}
