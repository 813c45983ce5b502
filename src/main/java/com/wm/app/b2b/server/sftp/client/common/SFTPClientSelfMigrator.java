/*
 * Upgrades stored SFTP server aliases so each carries explicit algorithm preferences. migrate
 * finds sftpServerAliases.cnf in the tenant's sftp dir, or in the server SFTP dir when no tenant
 * is given. For each alias map it fills missing key exchange, cipher, MAC and DH size settings
 * from watt.ssh.jsch properties checked against v1 defaults, and it trims v2 aliases' MAC lists to
 * the v2 defaults. It then writes all aliases back with an isMigratedToV2 marker. Properties are
 * read from Config unless setServerConfiguration supplies them, and any error is logged rather
 * than thrown.
 */
package com.wm.app.b2b.server.sftp.client.common;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.sftp.client.SFTPClientCommonConfig;
import com.wm.app.b2b.server.sftp.client.SFTPServerAlias;
import com.wm.data.IData;
import com.wm.util.Config;
import com.wm.util.IDataRegistry;
import com.wm.util.Strings;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

public class SFTPClientSelfMigrator {

	private static Properties serverConfiguration = null;
	/**
	 * Stays true until setServerConfiguration is called; together with Server.inILive() it selects
	 * mergeValidValues instead of getValidValues for ciphers.
	 */
	private static boolean isSelfMigration = true;
	
	private final static String COMMA_SEPARATE = ",";

	public static void setServerConfiguration(Properties props) {
		serverConfiguration = props;
		isSelfMigration = false;
	}

	private static String getWattProp(String prop) {
		// Returns null when the property is unset in whichever source is used.
		if (serverConfiguration != null) {
			return serverConfiguration.getProperty(prop);
		} else {
			return Config.getProperty(prop);
		}
	}

	public static void migrate(File rootDir, String tenant) {
		try {
			if (rootDir == null) {
				rootDir = Server.getHomeDir();
			}
			Resources resources = new Resources(rootDir, true);

			File sftpConfigDir = null;
			if (!Strings.isEmpty(tenant)) {
				File tenantConfigDir = resources.getPackageConfigDir(tenant);
				sftpConfigDir = resources.getDir(tenantConfigDir, "sftp");
			} else {
				sftpConfigDir = resources.getSFTPDir();
			}

			File serverAliasConfigFile = new File(sftpConfigDir, "sftpServerAliases.cnf");
			// With no alias file there is nothing to migrate, and nothing is written.
			if (!serverAliasConfigFile.exists())
				return;

			IDataRegistry serverAliasesRegistry = new IDataRegistry(serverAliasConfigFile, new IDataXMLCoder());
			// Loaded before any SFTPClientCommonConfig getter is used in the loop below.
			SFTPClientCommonConfig.loadDefaultConfiguration();

			Map<String, SFTPServerAlias> serverAliases = new LinkedHashMap<>();

			IData[] svrAliasList = (IData[]) serverAliasesRegistry.get("SFTPServerAliases");
			if (svrAliasList == null || svrAliasList.length == 0) {
				// Returns before save, so an empty alias list leaves the file without the
				// migration marker.
				return;
			}

			for (IData serverAlias : svrAliasList) {
				IDataMap serverAliasMap = new IDataMap(serverAlias);
				SFTPServerAlias hostInfo = new SFTPServerAlias();
				// v2 aliases are left untouched here; aliases of other versions get missing
				// settings filled in before hostInfo takes the IData.
				migrateJschWattProperties(serverAliasMap);
				hostInfo.setIData(serverAlias);
				// Keeps the v2 default MACs that also appear in the alias's preferred list, in
				// default order; for example, defaults "a,b,c" and preferred "c,a,x" give [a,c].
				List<String> hostInfomacC2S = Arrays
						.asList(SFTPClientCommonConfig.getMac_c2s("v2").split(COMMA_SEPARATE))
						.stream().filter(e1 -> Arrays.asList(hostInfo.getPreferredMACC2S().split(COMMA_SEPARATE)).contains(e1))
						.collect(Collectors.toList());
				List<String> hostInfomacS2C = Arrays
						.asList(SFTPClientCommonConfig.getMac_s2c("v2").split(COMMA_SEPARATE))
						.stream().filter(e1 -> Arrays.asList(hostInfo.getPreferredMACS2C().split(COMMA_SEPARATE)).contains(e1))
						.collect(Collectors.toList());
				// An alias without a version was set to v1 above, so only aliases already at v2
				// have their MAC lists replaced by the filtered lists.
				if ("v2"
						.equals(serverAliasMap.getAsString("version"))) {
					hostInfo.setPreferredMACC2S(String.join(COMMA_SEPARATE, hostInfomacC2S));
					hostInfo.setPreferredMACS2C(String.join(COMMA_SEPARATE, hostInfomacS2C));
				}

				// Keyed by alias name, so a later alias with the same name replaces an earlier one
				// and keeps the earlier one's position.
				serverAliases.put(hostInfo.getAliasName(), hostInfo);
			}
			save(serverAliasesRegistry, serverAliases);

		} catch (Exception e) {
			// Failures, including those raised by save, are swallowed here, so callers such as
			// TenantData's constructor carry on.
			Server.logError(e, "Error while migrating SFTP server aliases to V2.");
		}
	}
	
	
	/**
	 * A v2 alias is unchanged, a missing version becomes v1 and gets every default including key
	 * exchange, and any other version gets only ciphers, MACs and DH sizes.
	 */
	public static void migrateJschWattProperties(IDataMap serverAliasMap) {
		if ("v2".equals(serverAliasMap.getAsString("version"))) {
			return;
		}
		//Either profile version not present or configuration is of version1, then migrate 
		if(Strings.isEmpty(serverAliasMap.getAsString("version"))) {
			serverAliasMap.put("version", "v1");
			setAllAlgorithms(serverAliasMap);
			return;
		}
		setOnlyV1RelatedAlgorithms(serverAliasMap);
	}


	private static void setAllAlgorithms(IDataMap serverAliasMap) {

		String kex = getWattProp("watt.ssh.jsch.kex");
		String curKex = serverAliasMap.getAsString("preferredKeyExchangeAlgorithm");

		String defaultKex = SFTPClientCommonConfig.getKex("v1");
		//v1 World
		if (Strings.isEmpty(kex) && Strings.isEmpty(curKex)) {//empty config
			serverAliasMap.put("preferredKeyExchangeAlgorithm", defaultKex);
		} else if (Strings.isEmpty(kex)) {
			kex = getValidValues(defaultKex, curKex);
			serverAliasMap.put("preferredKeyExchangeAlgorithm", kex);
		} else if (Strings.isEmpty(curKex)) {
			kex = getValidValues(defaultKex, kex);
			serverAliasMap.put("preferredKeyExchangeAlgorithm", kex);
		} else {//both present
			kex = getValidValues(curKex, kex);
			serverAliasMap.put("preferredKeyExchangeAlgorithm", kex);
		}

		setOnlyV1RelatedAlgorithms(serverAliasMap);
	}

	
	private static void setOnlyV1RelatedAlgorithms(IDataMap serverAliasMap) {
		//Ciphers
		String ciphers = getWattProp("watt.ssh.jsch.ciphers");
		// Set only when C2S is empty, and the same list is written for both directions.
		if (Strings.isEmpty(serverAliasMap.getAsString("preferredCiphersC2S"))) {
			if(isSelfMigration && Server.inILive()) {
				// Merge keeps the property's ciphers that are valid for v1 and then appends the
				// remaining v1 defaults, while getValidValues keeps only the valid ones.
				ciphers = mergeValidValues(ciphers, SFTPClientCommonConfig.getCiphersC2S("v1"));
			}else {
				ciphers = getValidValues(ciphers, SFTPClientCommonConfig.getCiphersC2S("v1"));
			}
			serverAliasMap.put("preferredCiphersC2S", ciphers);
			serverAliasMap.put("preferredCiphersS2C", ciphers);
		}
		//MACs
		String mac_c2s = getWattProp("watt.ssh.jsch.mac_c2s");
		if (Strings.isEmpty(serverAliasMap.getAsString("preferredMACC2S"))) {

			mac_c2s = getValidValues(mac_c2s, SFTPClientCommonConfig.getMac_c2s("v1"));
			serverAliasMap.put("preferredMACC2S", mac_c2s);
		}

		String mac_s2c = getWattProp("watt.ssh.jsch.mac_s2c");
		if (Strings.isEmpty(serverAliasMap.getAsString("preferredMACS2C"))) {
			mac_s2c = getValidValues(mac_s2c, SFTPClientCommonConfig.getMac_s2c("v1"));
			serverAliasMap.put("preferredMACS2C", mac_s2c);
		}

		// A key that is present is kept even if its value is empty; only absent keys get the
		// defaults.
		if (!serverAliasMap.containsKey("minDHKeySize")) {
			serverAliasMap.put("minDHKeySize", SFTPClientCommonConfig.getMinDHKeySize());

		}
		if (!serverAliasMap.containsKey("maxDHKeySize")) {
			serverAliasMap.put("maxDHKeySize", SFTPClientCommonConfig.getMaxDHKeySize());

		}
	}

	/**
	 * Comma separated strings; keeps the entries of actual that are also in standard,
	 * falling back to standard when none remain.
	 * <br>1. v1=[Actual]							standard=[]										result=[]
	 * <br>2. v1=[Actual-A,Actual-B]				standard=[std-A]								result=[std-A]
	 * <br>3. v1=[]									standard=[std-A]								result=[std-A]
	 * <br>4. v1=[Actual-A,std-A]					standard=[std-A]								result=[std-A]
	 */
	private static String getValidValues(String actual, String standard) {
		if (Strings.isEmpty(actual)) {
			return standard;
		}
		// The split tolerates spaces around commas, so "a , b" gives [a,b], while the result is
		// joined with a bare comma.
		List<String> actualList = Arrays.asList(actual.split("\\s*,\\s*"));
		List<String> standardList = Arrays.asList(standard.split("\\s*,\\s*"));
		actual = String.join(COMMA_SEPARATE,
				actualList.stream().filter(e -> standardList.contains(e)).collect(Collectors.toList()));
		if (Strings.isEmpty(actual)) {
			actual = standard;
		}

		return actual;
	}

	/**
	 * Comma separated strings; keeps the entries of actual that are also in standard,
	 * followed by the remaining entries of standard.
	 */
	private static String mergeValidValues(String actual, String standard) {
		if (Strings.isEmpty(actual)) {
			return standard;
		}
		List<String> actualList = Arrays.asList(actual.split("\\s*,\\s*"));
		List<String> standardList = Arrays.asList(standard.split("\\s*,\\s*"));
		actualList = actualList.stream().filter(e -> standardList.contains(e)).collect(Collectors.toList());
		// Duplicates are dropped in first-seen order; for example, actual "b,x" and standard
		// "a,b,c" filter to [b] and give "b,a,c".
		Set<String> all = new LinkedHashSet<>();
		all.addAll(actualList);
		all.addAll(standardList);
		actual = String.join(COMMA_SEPARATE, all);

		if (Strings.isEmpty(actual)) {
			actual = standard;
		}

		return actual;
	}

	private static void save(IDataRegistry serverAliasesRegistry, Map<String, SFTPServerAlias> serverAliases)
			throws IOException {
		// Rebuilds the alias list in map order; an IOException from writeToFile propagates to
		// migrate's catch.
		List<IData> aliases = serverAliases.values().stream().map(e -> e.getIData()).collect(Collectors.toList());

		serverAliasesRegistry.put("isMigratedToV2", "yes");
		serverAliasesRegistry.put("SFTPServerAliases", aliases.toArray(new IData[] {}));
		serverAliasesRegistry.writeToFile();
	}

	/**
	 * Migrates the server-level alias file, not a tenant's.
	 */
	public static void migrate() {
		migrate(Server.getHomeDir(), null);

	}


	public static void migrateMACForV2(IDataMap serverAliasMap) {
		// Unlike migrate, which keeps only the overlap with the v2 defaults, this sets both MAC
		// preferences to the full v2 defaults; other versions are unchanged.
		if ("v2".equals(serverAliasMap.getAsString("version"))) {
			serverAliasMap.put("preferredMACC2S", SFTPClientCommonConfig.getMac_c2s("v2"));
			serverAliasMap.put("preferredMACS2C", SFTPClientCommonConfig.getMac_s2c("v2"));
		}
		
	}
}
