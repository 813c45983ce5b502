/*
 * Keeps the server's URL aliases in memory, one alias map per workspace, and turns an incoming
 * alias path into the target path it stands for. The static httpUrlAliases map is the shared
 * state. Most methods look up the map for the current invoke state's workspace, or root, and
 * create an empty one on first use. Class loading builds the root map and registers the
 * server-level urlalias.cnf, and processPackage registers a package's urlalias.cnf. The add,
 * update and remove methods change the maps and rewrite those files through XMLCoder.
 * resolveUrlAlias finds an exact alias or, with partial matching on, a registered prefix, and
 * reshapes REST targets.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.ServiceSetupExceptionBundle;
import com.wm.app.b2b.ws.ns.NSFacade;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.ValuesUtil;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public class URLAliasAdmin {
	/**
	 * The outer key is a workspace id such as "_ROOT". The inner map goes from alias string to
	 * UrlAlias and comes from initUrlAliasesUtil, so it is a TreeMap when partial matching is on
	 * and a ConcurrentHashMap otherwise.
	 */
	static Map<String, Map<String, UrlAlias>> httpUrlAliases = null;
	public static final String URL_ALIAS_FILE = "urlalias.cnf";
	/**
	 * Boolean.getBoolean is true only when the JVM system property equals "true", ignoring case.
	 * The value is fixed once the class loads and decides which map type every workspace gets.
	 */
	public static final boolean doPartialMatching = Boolean
			.getBoolean("watt.server.url.alias.partialMatching");
	/**
	 * Like the two directives below, this is read once into a static final field, so later changes
	 * to the setting are not seen by resolution or getServiceType.
	 */
	public static final String CUSTOM_REST_DIRECTIVE = Config.getProperty(
			"rest", "watt.server.RESTDirective");
	public static final String CUSTOM_RESTV2_DIRECTIVE = Config.getProperty(
			"restv2", "watt.server.RESTDirective.V2");
	public static final String CUSTOM_INVOKE_DIRECTIVE = Config.getProperty(
			"invoke", "watt.server.invokeDirective");

	/**
	 * Returns an IData Array of alias objects
	 * 
	 * @return A list of aliases
	 */
	public static IData[] getAliasList() {
		// Each workspace's aliases are copied into a TreeMap so they come out sorted by alias
		// within that workspace. The order of workspaces follows HashMap iteration and is not
		// fixed. With no aliases the result is an empty array.
		ArrayList aliasEntryList = new ArrayList();
		for (Map.Entry<String, Map<String, UrlAlias>> rootEntry : httpUrlAliases
				.entrySet()) {
			String workspaceId = rootEntry.getKey();
			TreeMap<String, UrlAlias> sortedMap = new TreeMap(
					rootEntry.getValue());
			Set<Map.Entry<String, UrlAlias>> aliasEntries = sortedMap
					.entrySet();
			for (Map.Entry<String, UrlAlias> entry : aliasEntries) {
				String aliasPath = entry.getKey();
				UrlAlias alias = entry.getValue();
				IData aliasIData = alias.getDisplayIData(workspaceId);
				aliasEntryList.add(aliasIData);
			}
		}
		IData[] aliasList = new IData[aliasEntryList.size()];
		aliasList = (IData[]) aliasEntryList.toArray(aliasList);
		return aliasList;
	}

	/**
	 * Adds a url alias.
	 * 
	 * @param urlAlias
	 *            the alias
	 * @param targetURL
	 *            the target url
	 * @param association
	 *            the association value
	 * @param pkgName
	 *            the package name
	 * @param portMapList
	 *            if provided, the port specific target urls
	 * @throws NSException
	 */
	public static void addUrlAlias(String urlAlias, String targetURL,
			String association, String pkgName, IData... portMapList)
			throws NSException {
		addUrlAlias(new UrlAlias(urlAlias, targetURL, association, pkgName,
				portMapList));
	}

	/**
	 * Adds a url alias.
	 * 
	 * @param data
	 *            the alias data
	 * @throws NSException
	 */
	public static void addUrlAlias(IData data) throws NSException {
		UrlAlias newAlias = new UrlAlias(data);
		addUrlAlias(newAlias);
	}

	/**
	 * The alias goes into the current invoke state's workspace. The journal entry is written even
	 * when addUrlAliasUtil declines to register the alias.
	 */
	public static void addUrlAlias(UrlAlias alias) throws NSException {
		String workspaceId = InvokeState.getCurrentState()
				.getWorkspaceIdOrRoot();
		Map<String, UrlAlias> httpUrlAliases_wrkid = httpUrlAliases
				.get(workspaceId);
		if (httpUrlAliases_wrkid == null) {
			httpUrlAliases_wrkid = initUrlAliasesUtil(doPartialMatching);
			httpUrlAliases.put(workspaceId, httpUrlAliases_wrkid);
		}
		addUrlAliasUtil(alias, httpUrlAliases_wrkid);
		String[] args = new String[] { alias.alias, alias.defaultTargetUrlPath };
		JournalLogger.logInfo(19, 53, args);
	}

	/**
	 * Registers the alias in the given map if its package is enabled.
	 * 
	 * @param alias
	 * @param httpUrlAliases
	 */
	public static void addUrlAliasUtil(UrlAlias alias,
			Map<String, UrlAlias> httpUrlAliases) {
		// Aliases with no name or no association are dropped without notice.
		if ((alias.alias == null) || (alias.assn == null)) {
			return;
		}

		Package pkg = PackageManager.getPackage(alias.pkgName);
		// An alias is kept only when its package is found and its manifest marks it enabled. The
		// put replaces any earlier entry with the same alias.
		if ((pkg != null) && (pkg.getManifest().isEnabled())) {
			httpUrlAliases.put(alias.alias, alias);
		}
	}

	/**
	 * Removes a url alias.
	 * 
	 * @param urlAlias
	 *            the name of the alias
	 */
	public static void removeUrlAlias(String urlAlias) {
		// This changes memory only. The package or server urlalias.cnf is left as it is, and no
		// workspace map is created when none exists.
		String workspaceId = InvokeState.getCurrentState()
				.getWorkspaceIdOrRoot();
		Map<String, UrlAlias> httpUrlAliases_wrkid = httpUrlAliases
				.get(workspaceId);
		if (httpUrlAliases_wrkid != null)
			httpUrlAliases_wrkid.remove(urlAlias);
	}

	public static void removeAliasFromPackage(String urlAlias) {
		String workspaceId = InvokeState.getCurrentState()
				.getWorkspaceIdOrRoot();
		Map<String, UrlAlias> httpUrlAliases_wrkid = httpUrlAliases
				.get(workspaceId);
		if (httpUrlAliases_wrkid == null) {
			return;
		}
		UrlAlias alias = httpUrlAliases_wrkid.get(urlAlias);
		if (alias == null) {
			return;
		}
		// The entry leaves memory before the package checks, so it is gone even when the alias has
		// no package or its package is not found.
		httpUrlAliases_wrkid.remove(urlAlias);

		if (alias.pkgName == null) {
			return;
		}
		Package pkg = PackageManager.getPackage(alias.pkgName);
		if (pkg == null) {
			return;
		}

		File cnfFile = getAliasConfigFile(alias.pkgName, false);
		Values aliases = getValuesFromConfigFile(cnfFile);
		if (aliases == null) {
			aliases = new Values();
		}

		// If this leaves the set empty, saveToPackage deletes the file rather than writing an
		// empty one.
		aliases.remove(alias.alias);

		saveToPackage(cnfFile, aliases);
	}

	/**
	 * Renames a registered alias and writes the new name onto the service whose namespace name is
	 * held in assn. oldAlias must be registered in the current workspace, since the fetched entry
	 * is used without a check.
	 */
	public static void updateNodeAlias(String newAlias, String oldAlias) {
		String workspaceId = InvokeState.getCurrentState()
				.getWorkspaceIdOrRoot();
		Map<String, UrlAlias> httpUrlAliases_wrkid = httpUrlAliases
				.get(workspaceId);
		if (httpUrlAliases_wrkid == null) {
			httpUrlAliases_wrkid = initUrlAliasesUtil(doPartialMatching);
			httpUrlAliases.put(workspaceId, httpUrlAliases_wrkid);
		}
		UrlAlias alias = httpUrlAliases_wrkid.get(oldAlias);
		httpUrlAliases_wrkid.remove(oldAlias);
		// The same UrlAlias object is re-keyed, so its alias field and its map key stay equal.
		alias.alias = newAlias;
		httpUrlAliases_wrkid.put(newAlias, alias);
		updateSvcNode(newAlias, alias.assn);
	}

	/**
	 * Unregisters the alias and clears the service's URL invoke alias by passing null. aliasStr
	 * must be registered in the current workspace.
	 */
	public static void removeNodeAlias(String aliasStr) {
		String workspaceId = InvokeState.getCurrentState()
				.getWorkspaceIdOrRoot();
		Map<String, UrlAlias> httpUrlAliases_wrkid = httpUrlAliases
				.get(workspaceId);
		if (httpUrlAliases_wrkid == null) {
			httpUrlAliases_wrkid = initUrlAliasesUtil(doPartialMatching);
			httpUrlAliases.put(workspaceId, httpUrlAliases_wrkid);
		}
		UrlAlias alias = httpUrlAliases_wrkid.get(aliasStr);
		httpUrlAliases_wrkid.remove(aliasStr);
		updateSvcNode(null, alias.assn);
	}

	/**
	 * The node is cast to NSService, changed in memory and then saved through NSFacade. A failed
	 * save is only logged, so the caller still returns normally.
	 */
	static void updateSvcNode(String newAlias, String nsname) {
		NSService svc = (NSService) Namespace.current().getNode(nsname);
		svc.setUrlInvokeAlias(newAlias);
		try {
			NSFacade.updateNSNode(svc);
		} catch (Exception e) {
			Server.logError(e);
		}
	}

	/**
	 * Determines whether a URL Alias already exists.
	 * 
	 * @param urlAlias
	 *            the alias
	 * @return true if it exists
	 */
	public static boolean isAlias(String urlAlias) {
		String workspaceId = InvokeState.getCurrentState()
				.getWorkspaceIdOrRoot();
		Map<String, UrlAlias> httpUrlAliases_wrkid = httpUrlAliases
				.get(workspaceId);
		// A query also creates the workspace's empty map on first use. A null alias gives false.
		if (httpUrlAliases_wrkid == null) {
			httpUrlAliases_wrkid = initUrlAliasesUtil(doPartialMatching);
			httpUrlAliases.put(workspaceId, httpUrlAliases_wrkid);
		}
		return (httpUrlAliases_wrkid != null) && (urlAlias != null)
				&& (httpUrlAliases_wrkid.containsKey(urlAlias));
	}

	/**
	 * Finds a matching key from a sorted list of key strings.  The matching
	 * key must be a prefix of the url.  The largest such key is returned, if more
	 * than one match.
	 * 
	 * @param aliases the alias map
	 * @param key the floorKey
	 * @param url the alias string
	 * @return the matching key, or null if none matched
	 */
	private static String getMatchingKey(TreeMap<String,UrlAlias> aliases, String key, String url) {
		// Example: with keys "a" and "ab/x" and url "ab/y", the floor key "ab/x" is not a prefix.
		// Its lower key "a" is a prefix, so "a" is returned.
		while(key != null && !url.startsWith(key))
			key = aliases.lowerKey(key);
		return key;
	}

	/**
	 * Resolves the target url path from an alias.
	 * 
	 * @param urlAlias         the alias
	 * @param port             the port number, which may be null if none
	 * @param aliases          the map of aliases
	 * @param doPartialMatch  if true match trailing path, if any
	 * @return the target url path
	 */
	public static String resolveUrlAliasUtil(String urlAlias, Integer port, Map<String, UrlAlias> aliases, boolean doPartialMatch) {

		UrlAlias targetAlias = null;
		String targetKey = null;
		String trailer = null;
		String newAlias = null;
		UrlAlias alias = null;
		
		if((aliases == null) || (urlAlias == null)) {
			return urlAlias;
		} else if(doPartialMatch) {
			// These casts mean partial matching needs the TreeMap that initUrlAliasesUtil(true)
			// creates.
			String ceilingKey = ((TreeMap<String, UrlAlias>) aliases).ceilingKey(urlAlias);
			
			// The floor key is the greatest key not above the url. Example: with keys "orders" and
			// "orders/v2" and url "orders/v2/items", the floor is "orders/v2", which is a prefix,
			// so the trailer is "/items". Matching is by characters, not path segments, so key
			// "ord" also matches url "orders".
			String floorKey = ((TreeMap<String, UrlAlias>) aliases).floorKey(urlAlias);
			if (floorKey != null && urlAlias.startsWith(floorKey)) {
				targetAlias = aliases.get(floorKey);
				targetKey = floorKey;
			} else if (ceilingKey != null && urlAlias.startsWith(ceilingKey)) {
				targetAlias = aliases.get(ceilingKey);
				targetKey = ceilingKey;
			} else {
				floorKey = getMatchingKey((TreeMap<String, UrlAlias>) aliases, floorKey, urlAlias);
				if (floorKey != null && urlAlias.startsWith(floorKey)) {
					targetAlias = aliases.get(floorKey);
					targetKey = floorKey;
				}
			}
			// An exact match leaves trailer null, so nothing is appended to the target.
			if (targetAlias != null && urlAlias.length() > targetKey.length())
				trailer = urlAlias.substring(targetKey.length());		
		} else {
			// Without partial matching, the url is looked up whole, with one trailing slash
			// dropped, so "svc/" finds "svc". split drops trailing empty strings, so "svc/" gives
			// one element and "a/b" gives two.
			String[] restArr = urlAlias.split("/");
			if (urlAlias.endsWith("/")) {
				String tempUrlAlias = urlAlias.substring(0, (urlAlias.length() - 1));
				targetAlias = aliases.get(tempUrlAlias);
			} else {
				targetAlias = aliases.get(urlAlias);
			}
			// As a fallback, the text before the first slash is tried as an alias. It is used only
			// if it is not "invoke" or "rest" and its default or port target starts with a REST
			// directive. newAlias stays set and later tells modiyTargetUrlPath to append the rest
			// of the url.
			if (targetAlias == null && restArr.length >= 2) {
				newAlias = urlAlias.substring(0, urlAlias.indexOf("/"));
				boolean flag = isCustomDir(newAlias);
				if(flag) {
				alias  = aliases.get(newAlias);
				if (alias != null && (isPathAvailable(alias.getDefaultTargetUrlPath()) ||
						isPathAvailable(alias.getTargetUrlPath(port))))  {
					targetAlias = aliases.get(newAlias);
				}
				}
			}
		}

		// When nothing matches, the input is returned unchanged; the same happens when the match
		// has no target for this port.
		if (targetAlias == null) {
			return urlAlias;
	
		}
		String targetUrlPath = targetAlias.getTargetUrlPath( port);
		if(targetUrlPath==null) {
			return urlAlias;

		}
		// This covers exact matches and the first-segment fallback. Example: alias "shop" targets
		// "rest/my/api/_get" and the url is "shop/items". The fallback picks "shop", and
		// modiyTargetUrlPath cuts "/_get" and appends "/items", giving "rest/my/api/items".
		if (trailer == null) {	
			boolean isRestReq = isRestRequest(targetUrlPath);
			if (isRestReq) {
				targetUrlPath = modiyTargetUrlPath(targetUrlPath, newAlias, trailer, urlAlias);
			}
			return targetUrlPath;
		}

		// The trailer is everything after the matched key, so when getAlias() is empty the url's
		// own text comes back with no target path.
		if (targetAlias.getAlias().isEmpty())
			return trailer;
		 
		// In the partial branch newAlias is null, so modiyTargetUrlPath only cuts the method
		// suffix. Example: alias "api" targets "rest/pkg/res/_post" and the url is "api/42". The
		// trailer is "/42" and the result is "rest/pkg/res/42".
		boolean isRestReq = isRestRequest(targetUrlPath);
		if (isRestReq) {
			targetUrlPath = modiyTargetUrlPath(targetUrlPath, newAlias, trailer, urlAlias);
		}
		return targetUrlPath + trailer;
	}

	private static boolean isPathAvailable(String path) {
		// The test is startsWith, so any path beginning with "rest" passes, including "restv2/x".
		Stream<String> streamsDirective = Stream.of("rest",CUSTOM_REST_DIRECTIVE,"restv2",CUSTOM_RESTV2_DIRECTIVE,"rad");
		return streamsDirective.anyMatch(path::startsWith);
	}



	/**
	 * Resolves the target url path from an alias.
	 * 
	 * @param urlAlias
	 *            the alias
	 * @param port
	 *            the port number, which may be null if none
	 * @return the target url path
	 */
	public static String resolveUrlAlias(String urlAlias, Integer port) {
		String workspaceId = InvokeState.getCurrentState()
				.getWorkspaceIdOrRoot();
		Map<String, UrlAlias> httpUrlAliases_wrkid = httpUrlAliases
				.get(workspaceId);
		if (httpUrlAliases_wrkid == null) {
			httpUrlAliases_wrkid = initUrlAliasesUtil(doPartialMatching);
			httpUrlAliases.put(workspaceId, httpUrlAliases_wrkid);
		}
		return resolveUrlAliasUtil(urlAlias, port, httpUrlAliases_wrkid,
				doPartialMatching);
	}

	/**
	 * modify target url path. if target url has requestMethods.
	 * 
	 * @param targetUrlPath
	 * @param newAlias
	 * @param trailer
	 * @param urlAlias
	 * @return
	 */
	private static String modiyTargetUrlPath(String targetUrlPath,
			String newAlias, String trailer, String urlAlias) {
		// One trailing slash is removed first, so "rest/a/_get/" is handled like "rest/a/_get".
		if (targetUrlPath.endsWith("/")) {
			targetUrlPath = targetUrlPath.substring(0,
					(targetUrlPath.length() - 1));
		}
		if (targetUrlPath != null && targetUrlPath.indexOf("/_") != -1) {

			// Only the text after the last "/_" is tested against the method names, but the cut is
			// made at the first "/_". Example: "rest/a/_get" becomes "rest/a", while
			// "rest/a/_items" is kept whole.
			String newtargetUrlPath = targetUrlPath.substring(targetUrlPath
					.lastIndexOf("/_") + 1);

			switch (newtargetUrlPath) {
			case "_get":
			case "_post":
			case "_put":
			case "_delete":
			case "_default":
			case "_patch":
				targetUrlPath = targetUrlPath.substring(0,
						targetUrlPath.indexOf("/_"));
			}

		}
		if (newAlias != null) {
			// Appends the url from its first slash on, so "shop/items" adds "/items". The fallback
			// only sets newAlias when the url contains a slash.
			trailer = urlAlias.substring(urlAlias.indexOf("/"));
			targetUrlPath = targetUrlPath + trailer;
		}
		return targetUrlPath;
	}

	/**
	 * called by resolveUrlAliasUtil; true if the leading path segment is
	 * neither "invoke" nor "rest".
	 * 
	 * @param newAlias
	 * @return
	 */
	private static boolean isCustomDir(String newAlias) {

		return !newAlias.equals("invoke")
				&& !newAlias.equals("rest");

	}

	/**
	 * Checks whether the target url path starts with a rest directive.
	 * 
	 * @param targetUrlPath
	 * @return boolean
	 */
	public static boolean isRestRequest(String targetUrlPath) {

		// The directive is the text before the first slash, so "restv2/x" gives "restv2". A path
		// with no slash, even "rest", counts as not REST.
		if (targetUrlPath == null || targetUrlPath.indexOf('/') < 0) {
			return false;
		}
		String directive = targetUrlPath.substring(0,
				targetUrlPath.indexOf('/'));

		return directive.equals("rest") || directive.equals(CUSTOM_REST_DIRECTIVE)
				|| directive.equals("restv2") || directive.equals(CUSTOM_RESTV2_DIRECTIVE) || directive.equals("rad");
	}

	/**
	 * get service type as rest or invoke.
	 * 
	 * @param nsName
	 * @return
	 */
	public static String getServiceType(NSName nsName) {
		// Nodes named like REST method handlers map to the REST directive plus the interface name
		// with dots turned to slashes: interface "a.b" with node "_get" gives directive + "/a/b".
		// Any other node gives the invoke directive, the interface and the node with dots kept, as
		// in ".../a.b/svc".
		String url = null;
		String serviceType = nsName.getNodeName().toString();
		switch (serviceType) {
		case "_get":
		case "_post":
		case "_put":
		case "_delete":
		case "_default":
		case "_patch":
			url = CUSTOM_REST_DIRECTIVE + "/" + nsName.getInterfaceName().toString().replace(".", "/");
			break;
		default:
			url = CUSTOM_INVOKE_DIRECTIVE + "/" + nsName.getInterfaceName() + "/" + nsName.getNodeName();
			break;
		}
		return url;
	}

	/**
	 * Gets a UrlAlias
	 * 
	 * @param urlAlias
	 *            the alias
	 * @return the UrlAlias for this name, or null if not found
	 */
	public static UrlAlias getAlias(String urlAlias) {
		// A null alias returns before any workspace map is touched or created.
		if (urlAlias == null)
			return null;
		String workspaceId = InvokeState.getCurrentState()
				.getWorkspaceIdOrRoot();
		Map<String, UrlAlias> httpUrlAliases_wrkid = httpUrlAliases
				.get(workspaceId);
		if (httpUrlAliases_wrkid == null) {
			httpUrlAliases_wrkid = initUrlAliasesUtil(doPartialMatching);
			httpUrlAliases.put(workspaceId, httpUrlAliases_wrkid);
		}
		UrlAlias alias = httpUrlAliases_wrkid.get(urlAlias);
		return alias;
	}

	/**
	 * Creates an alias map; a sorted map when partial matching is used.
	 * 
	 * @param doPartialMatching
	 * @return
	 */
	public static Map<String, UrlAlias> initUrlAliasesUtil(
			boolean doPartialMatching) {
		if (doPartialMatching)
			return new TreeMap();
		else
			return new ConcurrentHashMap();
	}

	/**
	 * This runs from the static initializer. The root map must exist before loadServerAliasMap,
	 * because registerCnfContents reads the "_ROOT" map directly.
	 */
	static void initUrlAliases() {
		if (httpUrlAliases == null) {
			httpUrlAliases = new HashMap();
		}
		String workspaceId = "_ROOT";
		Map<String, UrlAlias> httpUrlAliases_wrkid = httpUrlAliases
				.get(workspaceId);
		if (httpUrlAliases_wrkid == null) {

			httpUrlAliases_wrkid = initUrlAliasesUtil(doPartialMatching);
			httpUrlAliases.put(workspaceId, httpUrlAliases_wrkid);

		}
		loadServerAliasMap();
	}

	/**
	 * Does nothing when the package name is null or the package is not found. New aliases get
	 * association "1".
	 */
	public static synchronized void addToPackageAndRegister(String urlAlias,
			String targetURL, String pkgName, IData[] portMapList)
			throws NSException {
		if (pkgName == null)
			return;
		Package pkg = PackageManager.getPackage(pkgName);
		if (pkg == null)
			return;
		UrlAlias candidateURLAlias = new UrlAlias(urlAlias, targetURL, "1",
				pkgName, portMapList);
		String workspaceId = InvokeState.getCurrentState()
				.getWorkspaceIdOrRoot();
		Map<String, UrlAlias> httpUrlAliases_wrkid = httpUrlAliases
				.get(workspaceId);
		if (httpUrlAliases_wrkid == null) {
			httpUrlAliases_wrkid = initUrlAliasesUtil(doPartialMatching);
			httpUrlAliases.put(workspaceId, httpUrlAliases_wrkid);
		}

		UrlAlias oldURLAlias = httpUrlAliases_wrkid.get(urlAlias);
		// A new alias is written to the package file and then put straight into the map, without
		// addUrlAliasUtil's enabled-package check.
		if ((oldURLAlias == null)) {
			addToPackage(candidateURLAlias);
			httpUrlAliases_wrkid.put(urlAlias, candidateURLAlias);
			return;
		}

		// An existing alias is changed in place, so the map sees the new target without a put. The
		// file written belongs to oldURLAlias.pkgName, which may differ from pkgName.
		if ((portMapList == null) || (portMapList.length < 0)) {
			oldURLAlias.defaultTargetUrlPath = targetURL;
			addToPackage(oldURLAlias);
		} else {
			oldURLAlias.setUrlPath(targetURL, portMapList);
			addToPackage(oldURLAlias);
		}
	}

	static void addToPackage(UrlAlias alias) {
		// With force true, a missing package config folder is created. The file is then read, the
		// entry is added or replaced under its alias, and the whole set is written back.
		File cnfFile = getAliasConfigFile(alias.pkgName, true);

		Values aliases = null;
		aliases = getValuesFromConfigFile(cnfFile);
		if (aliases == null) {
			aliases = new Values();
		}

		aliases.put(alias.alias, alias.getConfigIData());
		saveToPackage(cnfFile, aliases);
	}

	public static synchronized void updatePackage(String urlAlias,
			String targetURL, String association, String pkgName,
			IData[] portMapList) throws NSException {
		updatePackage(new UrlAlias(urlAlias, targetURL, association, pkgName,
				portMapList));
	}

	/**
	 * This rewrites only the package file; the in-memory entry is not touched.
	 */
	public static void updatePackage(UrlAlias alias) {
		if (alias.pkgName == null)
			return;
		Package pkg = PackageManager.getPackage(alias.pkgName);
		if (pkg == null) {
			return;
		}
		File cnfFile = getAliasConfigFile(alias.pkgName, true);

		Values aliases = getValuesFromConfigFile(cnfFile);
		if (aliases == null) {
			aliases = new Values();
		}
		aliases.remove(alias.alias);
		aliases.put(alias.alias, alias.getConfigIData());

		saveToPackage(cnfFile, aliases);
	}

	static void saveToPackage(File cnfFile, Values aliases) {
		try {
			if (aliases.isEmpty()) {
				cnfFile.delete();
				return;

			}
			XMLCoder coder = new XMLCoder(true);
			coder.writeToFile(cnfFile, aliases);
		} catch (IOException e) {
			Object[] os = { e.toString(), cnfFile.toString() };
		}
	}

	public static void processPackage(String pkgName) {
		if ((pkgName == null) || (pkgName.length() == 0))
			return;
		processPackage(PackageManager.getPackage(pkgName));
	}

	/**
	 * Packages with no config folder, no urlalias.cnf or a state that is not enabled are skipped.
	 * Entries are registered with association "1".
	 */
	static void processPackage(Package pkg) {
		if (pkg == null) {
			return;
		}
		File config = getAliasConfigFile(pkg.getName(), false);
		if ((config == null) || (!config.exists())) {
			return;
		}
		if (!pkg.getState().isEnabled()) {
			return;
		}
		Values vals = getValuesFromConfigFile(config);
		registerCnfContents(vals, pkg);
	}

	static void removePackage(Package pkg) {
		if (pkg == null) {
			return;
		}
		removePackage(pkg.getName());
	}

	/**
	 * Drops every alias owned by the package from the current workspace map. Removing through the
	 * values iterator also removes from the map, and files are left alone.
	 */
	static void removePackage(String pkgName) {
		if ((pkgName == null) || (pkgName.length() == 0))
			return;
		String workspaceId = InvokeState.getCurrentState()
				.getWorkspaceIdOrRoot();
		Map<String, UrlAlias> httpUrlAliases_wrkid = httpUrlAliases
				.get(workspaceId);
		if (httpUrlAliases_wrkid == null) {
			httpUrlAliases_wrkid = initUrlAliasesUtil(doPartialMatching);
			httpUrlAliases.put(workspaceId, httpUrlAliases_wrkid);
		}
		Collection<UrlAlias> entries = httpUrlAliases_wrkid.values();
		Iterator<UrlAlias> aliasI = entries.iterator();
		while (aliasI.hasNext()) {
			UrlAlias alias = aliasI.next();
			if (pkgName.equals(alias.pkgName))
				aliasI.remove();
		}
	}

	/**
	 * With force false, a missing config folder gives null. With force true, the folder is made
	 * with mkdir, which creates no missing parents. The returned File may not exist yet.
	 */
	private static File getAliasConfigFile(String pkg, boolean force) {
		Resources srvResources = Server.getResources();

		if (!force) {
			srvResources = new Resources(srvResources.getRootDir(), false);
		}
		File configDir = srvResources.getPackageConfigDir(pkg);
		if (!configDir.exists()) {
			if (!force) {
				return null;
			}
			configDir.mkdir();
		}

		File cfgFile = new File(configDir, "urlalias.cnf");
		return cfgFile;
	}

	/**
	 * Returns null for a null file or a failed read, and callers swap in an empty Values.
	 */
	private static Values getValuesFromConfigFile(File cnfFile) {
		if (cnfFile == null) {
			return null;
		}
		try {
			XMLCoder coder = new XMLCoder(true);
			return coder.readFromFile(cnfFile);
		} catch (IOException e) {
			Object[] os = { e.toString(), cnfFile.toString() };
		}
		return null;
	}

	/**
	 * A null package means the server-level file, whose entries get association "0" and no package
	 * name; package entries get "1". Each value is either a plain target string or an IData with
	 * urlPath and an optional portMap. The portMap is given as a Map or as an IData keyed by port
	 * number.
	 */
	private static void registerCnfContents(IData vals, Package pkg) {
		String pkgName = null;
		String assn = null;
		if (pkg != null) {
			assn = "1";
			pkgName = pkg.getName();
		} else {
			assn = "0";

		}
		String workspaceId = "_ROOT";
		Map<String, UrlAlias> httpUrlAliases_wrkid = httpUrlAliases
				.get(workspaceId);

		IDataCursor vc = vals.getCursor();
		while (vc.next()) {
			try {
				String aliasStr = vc.getKey();
				String urlPath = null;
				Map<Integer, String> portMap = null;
				Object urlAliasValue = vc.getValue();
				if (urlAliasValue instanceof String) {
					urlPath = (String) urlAliasValue;
				} else if (urlAliasValue instanceof IData) {
					IData urlAliasData = (IData) urlAliasValue;
					IDataCursor idc = urlAliasData.getCursor();
					urlPath = IDataUtil.getString(idc, "urlPath");
					Object portMapObj = IDataUtil.get(idc, "portMap");
					if ((portMapObj != null) && (portMapObj instanceof Map)) {
						portMap = (Map) portMapObj;
					} else if (portMapObj instanceof IData) {
						portMap = new ConcurrentHashMap();
						IData portMapData = (IData) portMapObj;
						IDataCursor pmC = portMapData.getCursor();
						while (pmC.next()) {
							// Integer.valueOf throws NumberFormatException on a non-numeric port
							// key, and the NSException handler below does not catch it.
							portMap.put(Integer.valueOf(pmC.getKey()),
									(String) pmC.getValue());
						}
					}
				}

				// Existing entries in the root map are never replaced here, so the first
				// registration wins. A losing package gets a logged warning and its state marked
				// as loaded with a warning for that alias, worded by whether the holder has a
				// package. A losing server-level entry is only logged.
				UrlAlias oldalias = httpUrlAliases_wrkid
						.get(aliasStr);
				if ((oldalias == null)) {
					UrlAlias newAlias = new UrlAlias(aliasStr, urlPath, assn,
							pkgName);
					if ((portMap != null)) {
						newAlias.setPortMap(portMap);
					}
					addUrlAlias(newAlias);
				} else {
					String oldPkg = oldalias.pkgName;
					if (assn.equals("1")) {
						if ((oldPkg != null) && (!oldPkg.equals(""))) {
							String[] args = { aliasStr, pkgName, oldPkg,
									oldalias.defaultTargetUrlPath };
							JournalLogger.logWarning(58, 28, args);
							String[] args2 = { aliasStr, oldPkg,
									oldalias.defaultTargetUrlPath };
							Exception e = new ServiceSetupException(
									ServiceSetupExceptionBundle.class,
									ServiceSetupExceptionBundle.URLALIAS_ALREADY_REGISTERED3,
									"", args2);
							pkg.getState().setLoadedWithWarning(aliasStr,
									e.getLocalizedMessage());
						} else {
							String[] args = { aliasStr, pkgName,
									oldalias.defaultTargetUrlPath };
							JournalLogger.logWarning(57, 28, args);
							String[] args2 = { aliasStr,
									oldalias.defaultTargetUrlPath };
							Exception e = new ServiceSetupException(
									ServiceSetupExceptionBundle.class,
									ServiceSetupExceptionBundle.URLALIAS_ALREADY_REGISTERED2,
									"", args2);
							pkg.getState().setLoadedWithWarning(aliasStr,
									e.getLocalizedMessage());
						}
					} else if ((oldPkg != null) && (!oldPkg.equals(""))) {
						String[] args = { aliasStr, oldPkg,
								oldalias.defaultTargetUrlPath };
						JournalLogger.logWarning(60, 28, args);
					} else {
						String[] args = { aliasStr,
								oldalias.defaultTargetUrlPath };
						JournalLogger.logWarning(59, 28, args);
					}
				}
			} catch (NSException e) {
				Server.logError(e);
			}
		}
	}

	/**
	 * Holds the server file's entries by alias, or null when there are none. It is declared before
	 * the static block because static initializers run in text order, and an "= null" placed after
	 * the block would wipe out what loadServerAliasMap sets.
	 */
	static Map serverAliases = null;
	static {
		initUrlAliases();
	}

	/**
	 * A NullPointerException from getConfDir is swallowed and treated as no conf folder. Only a
	 * file with at least one entry sets serverAliases and registers its entries.
	 */
	static void loadServerAliasMap() {
		File confDir = null;
		try {
			confDir = Server.getConfDir();
		} catch (NullPointerException e) {
		}
		if (confDir != null) {
			File cnf = new File(confDir, "urlalias.cnf");
			if (cnf.exists()) {
				Values vals = getValuesFromConfigFile(cnf);
				if ((vals != null) && (!vals.isEmpty())) {
					serverAliases = ValuesUtil.valuesToMap(vals,
							new ConcurrentHashMap());
					registerCnfContents(vals, null);
				}
			}
		}
	}

	/**
	 * Nothing happens when no server aliases are loaded. Otherwise the alias leaves the current
	 * workspace map whether or not it came from the server file, and the file is rewritten only
	 * when it did. Setting the map to null after the last removal makes saveServerAliasMap delete
	 * the file.
	 */
	public static void removeServerAlias(String urlAlias) {
		if (serverAliases == null) {
			return;
		}
		String workspaceId = InvokeState.getCurrentState()
				.getWorkspaceIdOrRoot();
		Map<String, UrlAlias> httpUrlAliases_wrkid = httpUrlAliases
				.get(workspaceId);
		if (httpUrlAliases_wrkid == null) {
			httpUrlAliases_wrkid = initUrlAliasesUtil(doPartialMatching);
			httpUrlAliases.put(workspaceId, httpUrlAliases_wrkid);
		}
		httpUrlAliases_wrkid.remove(urlAlias);
		if (!serverAliases.containsKey(urlAlias)) {
			return;
		}
		serverAliases.remove(urlAlias);
		if (serverAliases.isEmpty()) {
			serverAliases = null;
		}
		saveServerAliasMap();
	}

	static void saveServerAliasMap() {
		File file = new File(Server.getConfDir(), "urlalias.cnf");
		try {
			if (serverAliases == null) {
				file.delete();
				return;
			}
			XMLCoder coder = new XMLCoder(true);
			Values vals = ValuesUtil.getValues(serverAliases);
			coder.writeToFile(file, vals);
		} catch (IOException e) {
			Object[] os = { e.toString(), file.toString() };
		}
	}
}
