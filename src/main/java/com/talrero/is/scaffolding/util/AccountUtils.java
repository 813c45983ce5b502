/*
 * Keeps edge agent accounts in an XML-encoded IData file in the integrationlive folder of the
 * server config directory, named accounts_cloud.cnf when ILiveUtil.inOrigin reports true and
 * accounts.cnf otherwise. Each public method first reloads the file into accountsData, so an
 * instance only holds what was last read. saveAccountInfo updates or creates the entry for an
 * agent ID and rewrites the whole file. Tokens never go into the file: they are stored in the
 * static PasswordManager under derived handles. For that reason setPasswordManager must be called
 * before saveAccountInfo, which dereferences the manager.
 */
package com.talrero.is.scaffolding.util;

import com.talrero.is.scaffolding.AgentException;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ilive.ILiveUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.util.SecurityUtil;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Predicate;

public final class AccountUtils {

	public static final String ACCOUNT_ALIAS_KEY = "alias";
	public static final String AGENT_ID_KEY = "agentID";
	public static final String AGENT_NAME_KEY = "agentName";
	public static final String AGENT_GROUP_KEY = "agentGroup";
	public static final String ACCESS_TOKEN_KEY = "accessToken";
	public static final String ACCESS_TOKEN_HANDLE_KEY = "accessTokenHandle";
	public static final String USERNAME_KEY = "username";
	public static final String IS_ADMIN_REQUEST_KEY = "isAdminRequest";
	public static final String IS_EDGE_SERVER_KEY = "isEdgeServer";
	public static final String IS_EDGE_SERVICE_KEY = "isEdgeService";
	public static final String IS_ENABLED_KEY = "isEnabled";
	public static final String REFRESH_TOKEN_KEY = "refreshToken";
	public static final String REFRESH_TOKEN_HANDLE_KEY = "refreshTokenHandle";
	public static final String ILIVE_URL_KEY = "iLiveURL";
	public static final String ILIVE_CONFIG_DIR_NAME = "integrationlive";
	public static final String ACCOUNTS_CNF_FILE_NAME = "accounts.cnf";
	public static final String ACCOUNTS_CNF_FILE_NAME_CLOUD = "accounts_cloud.cnf";
	public static final String INSTANCE_ID_KEY = "instanceID";
	public static final String PAIRING_TOKEN_KEY = "pairingToken";
	public static final String PAIRING_TOKEN_HANDLE_KEY = "pairingTokenHandle";
	public static final String EDGE_IDENTIFIER = "edgeIdentifier";
	public static final String EDGE_VERSION = "version";
	public static final String EDGE_BUILD = "build";
	public static final String EDGE_PATCHES = "patches";
	public static final String SAG_HOSTED = "sagHosted";
	public static final String TRUSTSTORE_ALIAS = "trustStoreAlias";
	public static final String PING_INTERVAL_SECS = "pingInterval";
	public static final String ADMIN_PASSWORD_KEY = "adminPassword";
	public static final String INSTANCE_VERSION_KEY = "instanceVersion";

	public static final String MASTER_PASSWORD_KEY = "masterPassword";
	public static final String DEFAULT_AGENT_GROUP = "default";
	public static final String WPM_SERVER = "wpmServer";

	/**
	 * Top-level map of account entries, with new entries added under their alias; it is replaced
	 * on every load and written back whole by saveAccounts.
	 */
	IData accountsData;

	public static AccountUtils create() {
		return new AccountUtils();
	}

	/**
	 * Shared by all instances.
	 */
	private static PasswordManager passwordManager;

	public static void setPasswordManager(PasswordManager passwordManager) {
		AccountUtils.passwordManager = passwordManager;
	}

	/**
	 * Every entry whose agentID equals the given one is refreshed through addAccountData. Only
	 * when none matches is a new entry built and added.
	 */
	public void saveAccountInfo(IData accountInfo) throws IOException, PasswordManagerException {
		IDataMap accountMap = new IDataMap(accountInfo);
		final String agentId = accountMap.getAsNonEmptyString(AGENT_ID_KEY);
		loadAccounts();
		boolean accountExists = false;
		IDataCursor icursor = accountsData.getCursor();
		while (icursor.next()) {
			IData value = (IData) icursor.getValue();
			if (accountMatches(value, agentId)) {
				addAccountData(IDataMap.of(value), accountMap);
				accountExists = true;
			}
		}

		if (!accountExists) {
			addAccount(IDataMap.of(), accountMap);
		}
		saveAccounts();
	}

	/**
	 * Returns the first entry, in the map's iteration order, whose agentID is present and
	 * non-empty, or an empty Optional when there is none.
	 */
	public Optional<IData> maybeGetAccount() throws IOException {
		loadAccounts();
		return IDataMap.of(accountsData).values().stream().filter(it -> {
			return Optional.ofNullable(IDataMap.of((IData) it).getAsString(AGENT_ID_KEY))
					.filter(Predicate.not(String::isEmpty)).isPresent();
		}).findFirst().map(it -> {
			return (IData) it;
		});
	}

	/**
	 * When several entries share the agent ID, the last one the cursor meets is returned; when
	 * none matches, an AgentException is thrown.
	 */
	public IData getAccount(String agentId) throws IOException {
		loadAccounts();
		IData accountData = null;
		IDataCursor icursor = accountsData.getCursor();
		while (icursor.next()) {
			IData value = (IData) icursor.getValue();
			if (accountMatches(value, agentId)) {
				accountData = value;
			}
		}
		if (accountData == null)
			throw AgentException.illegalArgument(55, agentId);
		return accountData;
	}

	private static File getAccountsFile() {
		File configDir = Server.getResources().getConfigDir();
		File iLiveConfigDir = new File(configDir, ILIVE_CONFIG_DIR_NAME);
		// The folder is created on first use; the file itself is only created by saveAccounts.
		if (!iLiveConfigDir.exists())
			iLiveConfigDir.mkdirs();
		return new File(iLiveConfigDir, ILiveUtil.inOrigin() ? "accounts_cloud.cnf" : "accounts.cnf");
	}

	private void loadAccounts() throws IOException {
		File acctFile = getAccountsFile();
		// A missing file counts as no accounts, while a file that decodes to null fails with
		// AgentException.
		if (acctFile.exists()) {
			IDataXMLCoder coder = new IDataXMLCoder();
			accountsData = coder.readFromFile(acctFile);
			if (accountsData == null)
				throw AgentException.illegalArgument(46);
		} else {
			accountsData = IDataFactory.create();
		}
	}

	/**
	 * Entries without an agentID never match, and the given agentId must not be null, since equals
	 * is called on it.
	 */
	private static boolean accountMatches(IData accountData, final String agentId) {
		String accountAgentId = IDataUtil.getString(accountData.getCursor(), AGENT_ID_KEY);
		return agentId.equals(accountAgentId);
	}

	/**
	 * Copies the identity fields and stores the three tokens under an alias built from the agent
	 * name. Agent name edge1 gives alias EdgeRuntime_edge1 and access token handle
	 * <prefix>.ilive.EdgeRuntime_edge1.accessToken. Optional fields missing from the input are put
	 * as null, and a missing token is stored as an empty string.
	 */
	private static void addAccountData(IDataMap accountData, IDataMap additionalData) throws PasswordManagerException {
		String alias = createAccountAlias(additionalData.getAsNonEmptyString(AGENT_NAME_KEY));
		accountData.put(ACCOUNT_ALIAS_KEY, alias);
		// The group defaults to default and is lowercased with the default locale, so Prod is
		// stored as prod.
		String agentGroup = additionalData.getAsString(AGENT_GROUP_KEY, DEFAULT_AGENT_GROUP);
		accountData.put(AGENT_GROUP_KEY, agentGroup.toLowerCase(Locale.getDefault()));

		String agentId = additionalData.getAsString(AGENT_ID_KEY, null);
		accountData.put(AGENT_ID_KEY, agentId);

		String instanceId = additionalData.getAsString(INSTANCE_ID_KEY, null);
		accountData.put(INSTANCE_ID_KEY, instanceId);

		String agentName = additionalData.getAsString(AGENT_NAME_KEY, null);
		accountData.put(AGENT_NAME_KEY, agentName);

		String edgeIdentifier = additionalData.getAsString(EDGE_IDENTIFIER, null);
		accountData.put(EDGE_IDENTIFIER, edgeIdentifier);

		String instanceVersion = additionalData.getAsString(INSTANCE_VERSION_KEY, null);
		accountData.put(INSTANCE_VERSION_KEY, instanceVersion);

		String accessTokenHandle = getPasswordHandle(ACCESS_TOKEN_KEY, alias);
		passwordManager.storePassword(accessTokenHandle,
				new WmSecureString(additionalData.getAsString(ACCESS_TOKEN_KEY, "")));
		accountData.put(ACCESS_TOKEN_HANDLE_KEY, accessTokenHandle);

		String refreshTokenHandle = getPasswordHandle(REFRESH_TOKEN_KEY, alias);
		passwordManager.storePassword(refreshTokenHandle,
				new WmSecureString(additionalData.getAsString(REFRESH_TOKEN_KEY, "")));
		accountData.put(REFRESH_TOKEN_HANDLE_KEY, refreshTokenHandle);

		String pairingTokenHandle = getPasswordHandle(PAIRING_TOKEN_KEY, alias);
		passwordManager.storePassword(pairingTokenHandle,
				new WmSecureString(additionalData.getAsString(PAIRING_TOKEN_KEY, "")));
		accountData.put(PAIRING_TOKEN_HANDLE_KEY, pairingTokenHandle);

		// The JVM trust store alias is set only outside origin, local development and
		// trust-by-default setups.
		if (!(ILiveUtil.inOrigin() || SecurityUtil.isLocalDev() || SecurityUtil.isIliveTrustByDefault())) {
			accountData.put(TRUSTSTORE_ALIAS, "DEFAULT_JVM_TRUSTSTORE");
		}
	}

	private static String getPasswordHandle(String tokenType, String alias) {
		return passwordManager.adminHandlePrefix() + ".ilive" + "." + alias + "." + tokenType;
	}

	private static String createAccountAlias(String agentName) {
		return "EdgeRuntime_" + agentName;
	}

	/**
	 * A new entry is flagged as an enabled edge server and gets its iLive URL, then the shared
	 * fields, and is inserted into accountsData under its alias.
	 */
	private void addAccount(IDataMap accountData, IDataMap additionalData) throws PasswordManagerException {
		String alias = createAccountAlias(additionalData.getAsNonEmptyString(AGENT_NAME_KEY));
		accountData.put(IS_EDGE_SERVER_KEY, "true");
		accountData.put(IS_ENABLED_KEY, "true");
		accountData.put(ILIVE_URL_KEY, additionalData.getAsString(ILIVE_URL_KEY));

		addAccountData(accountData, additionalData);

		IDataCursor accountsCursor = accountsData.getCursor();
		accountsCursor.insertAfter(alias, accountData.getIData());
		accountsCursor.destroy();
	}

	/**
	 * Overwrites the file with the whole in-memory map, including entries left untouched since
	 * loading.
	 */
	private void saveAccounts() throws IOException {
		File acctFile = getAccountsFile();
		IDataXMLCoder coder = new IDataXMLCoder();
		coder.writeToFile(acctFile, accountsData);
	}

}
