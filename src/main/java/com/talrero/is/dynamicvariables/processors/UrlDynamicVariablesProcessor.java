/*
 * Writes URL alias settings from grouped properties into each package's urlalias.cnf and also
 * exposes the server's registered aliases as editable assets. process groups properties by package
 * and then by alias, validates each alias name, its default path when present and each port entry,
 * and builds alias entries from an XML template via buildAlias. It then writes a new file with
 * addAlias or merges into the existing one with updateAlias and mergeUrlAlias, and finally passes
 * each property to the inherited processIDataXML. listAssets, describeAsset and updateAsset work
 * through URLAliasAdmin instead; updateAsset reuses buildAlias and the same validator, so both
 * paths share one alias shape and one set of path rules.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariablesConfig;
import com.talrero.is.dynamicvariables.DynamicVariablesConfigException;
import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesHelper;
import com.talrero.is.dynamicvariables.DynamicVariablesLogger;
import com.talrero.is.dynamicvariables.DynamicVariablesRecord;
import com.talrero.is.dynamicvariables.assets.AssetConstants;
import com.talrero.is.dynamicvariables.assets.IAsset;
import com.talrero.is.dynamicvariables.assets.IAssetProperty;
import com.talrero.is.dynamicvariables.assets.impl.SimpleAsset;
import com.talrero.is.dynamicvariables.assets.impl.SimpleAssetPropertyGroup;
import com.talrero.is.dynamicvariables.assets.impl.StringProperty;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.URLAliasAdmin;
import com.wm.app.b2b.server.UrlAlias;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSException;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Dynamic variables processor that writes url variables to the packages' urlalias.cnf file.
 * 
 * 
 */
/**
 * Property format </br>
 * 
 * <pre>
 * url.<PackageName>.<AliasName>.<portKey> = <portUrlPath>
 * url.<PackageName>.<AliasName>.<urlPath> = <DefaultUrlPath>
 * </pre>
 * 
 * 
 *
 */
public class UrlDynamicVariablesProcessor extends XMLCoderDynamicVariablesProcessor {

	private static final String TYPE = "url";


	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	protected IData getXMLDataTemplate() throws DynamicVariablesException {
		// Resource name of the template that buildAlias clones once per alias.
		return getXMLDataTemplate("Url_Template.xml");
	}

	@Override
	public void process(Properties props) throws DynamicVariablesException {
		// Top-level groups are keyed by package name. A package with no directory under packages
		// is logged with message 148 and skipped, and later packages still run.
		Map<String, Properties> urlProperties = DynamicVariablesHelper.groupProperties(props);

		for (String pkg : urlProperties.keySet()) {
			if (!packageExists(pkg)) {
				DynamicVariablesLogger.logError(148, pkg);
				continue;
			}

			Properties pkgUrlProperties = urlProperties.get(pkg);
			// One Properties per alias. Inside it the default path sits under urlPath, and each
			// port path sits under a two-segment key whose first segment is the port, e.g.
			// 5555.urlPath.
			Map<String, Properties> urlAliasProps = DynamicVariablesHelper.groupProperties(pkgUrlProperties);

			// Starting validation of urlAlias Key and PortUrlPath key value
			for (String aliasKey : urlAliasProps.keySet()) {
				String defUrl = (String) urlAliasProps.get(aliasKey).get("urlPath");
				try {
					// The alias name itself is checked under the urlAliasName rules. Any failure
					// aborts the whole run as a DynamicVariablesException, so packages written
					// earlier in this loop stay written and later ones are not touched.
					validateUrlAssetConfigValue(aliasKey, aliasKey,"urlAliasName");
					if (defUrl != null) {
						validateUrlAssetConfigValue(aliasKey, defUrl, "urlPath");
					}
				} catch (DynamicVariablesConfigException ex) {
					throw new DynamicVariablesException(ex);
				}

				// Only keys with exactly two dot segments count as ports. urlPath and deeper keys
				// are left out here, and buildAlias applies the same filter.
				Map<Object, Object> aliasPorts = urlAliasProps.get(aliasKey).entrySet().stream()
						.filter(entry -> entry.getKey().toString().split("\\.").length == 2)
						.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

				for (Map.Entry<Object, Object> entry : aliasPorts.entrySet()) {
					try {
						// The error context is alias plus key, e.g. orders.5555.urlPath. The port
						// segment must parse as an int and the value must pass the urlPath rules.
						validateUrlAssetConfigValue(aliasKey + "." + entry.getKey(),
								entry.getKey().toString().split("\\.")[0].toString(), "portKey");
						validateUrlAssetConfigValue(aliasKey + "." + entry.getKey(), entry.getValue().toString(),
								"urlPath");
					} catch (DynamicVariablesConfigException ex) {
						throw new DynamicVariablesException(ex);
					}
				}
			}
			// Validation Ends

			// create the url alias file if it doesn't exist. If it already exists, merge
			// this data into what's already present
			File urlCfgFile = getUrlAliasCfgFile(pkg);
			if (!urlCfgFile.exists()) {
				// Creates the package's config directory so the new file has a place to be saved.
				urlCfgFile.getParentFile().mkdirs();
				addAlias(urlCfgFile, urlAliasProps);
			} else {
				// An existing file keeps any aliases and ports not named here; the merge only
				// overwrites or adds.
				updateAlias(urlCfgFile, urlAliasProps);
			}

			Set<String> urlAliasGroupKeys = urlAliasProps.keySet();

			for (String urlAliasGroupKey : urlAliasGroupKeys) {
				// Process all properties
				DynamicVariablesConfig config = null;
				Properties propDynVarRec = null;
				for (String propKey : urlAliasProps.get(urlAliasGroupKey).stringPropertyNames()) {
					// A fresh Properties and DynamicVariablesConfig are made for each property, so
					// every processIDataXML call carries exactly one record.
					propDynVarRec = new Properties();
					config = new DynamicVariablesConfig(urlCfgFile);
					// Properties with record key
					if (propKey.split("\\.").length == 2) {
						// For a port key like 5555.urlPath, the record maps 5555 to the path and
						// is keyed by the path value. The config searches inside IData with record
						// key set to the alias and search key 5555.
						propDynVarRec.put(propKey.split("\\.")[0], urlAliasProps.get(urlAliasGroupKey).get(propKey));
						config.addDynamicVariablesRecord(
								new DynamicVariablesRecord(propDynVarRec.get(propKey.split("\\.")[0]).toString(),
										propDynVarRec));
						config.setIData(true);
						config.setRecordKey(urlAliasGroupKey);
						config.setSearchIData(true);
						config.setSearchKey(propKey.split("\\.")[0]);
					}
					// Properties without key
					else {
						// Other keys, such as urlPath, become a plain record keyed by the alias
						// name, with IData handling turned off.
						propDynVarRec.put(propKey, urlAliasProps.get(urlAliasGroupKey).get(propKey));
						config.addDynamicVariablesRecord(new DynamicVariablesRecord(urlAliasGroupKey, propDynVarRec));
						config.setIData(false);
					}

					super.processIDataXML(config);
				}
			}
		}
	}

	/**
	 * Add the alias defined in pkgUrlProps to the specified cfgFile
	 * 
	 * 
	 * @param cfgFile
	 * @param pkgUrlProps
	 * @throws DynamicVariablesException
	 */
	protected void addAlias(File cfgFile, Map<String, Properties> pkgUrlProps) throws DynamicVariablesException {
		// Used only when the file is absent, so the built fragment becomes the whole file content.
		IData urlAliasFrag = buildAlias(pkgUrlProps);
		save(Values.use(urlAliasFrag), cfgFile);
	}

	/**
	 * Builds the contents of a urlalias.cnf based on the contents of {@code pkgUrlProps}
	 * 
	 * @param pkgUrlProps
	 * @throws DynamicVariablesException
	 */
	private IData buildAlias(Map<String, Properties> pkgUrlProps) throws DynamicVariablesException {

		IData template = getXMLDataTemplate();

		IData urlAlias = IDataFactory.create();

		for (String aliasKey : pkgUrlProps.keySet()) {
			IData copyOfTemplate = null;
			try {
				// Each alias gets its own deep copy, so the placeholder edits below never reach
				// the shared template. A clone failure maps to message 151.
				copyOfTemplate = IDataUtil.deepClone(template);
			} catch (IOException ex) {
				throw new DynamicVariablesException(
						DynamicVariablesHelper.getMessage(151, new Object[] { urlAlias }));
			}
			
			//for each packageName.aliasName, there can be 0 to n records...

			IDataCursor templateCursor = copyOfTemplate.getCursor();

			Properties substituteProps = new Properties();
			// Placeholder values: alias is always set, and defurl only when the alias has a
			// urlPath key.
			substituteProps.put("alias", aliasKey);

			boolean defUrlPathAvailable = true;
			if (pkgUrlProps.get(aliasKey).get("urlPath") != null) {
				substituteProps.put("defurl", pkgUrlProps.get(aliasKey).get("urlPath"));
			} else {
				defUrlPathAvailable = false;
			}

			long portCount = pkgUrlProps.get(aliasKey).entrySet().stream()
					.filter(entry -> entry.getKey().toString().split("\\.").length == 2).count();

			Map<Object, Object> aliasPorts = pkgUrlProps.get(aliasKey).entrySet().stream()
					.filter(entry -> entry.getKey().toString().split("\\.").length == 2)
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
			// A one-element char array lets the lambda advance the letter. Ports are lettered a,
			// b, c in the collected map's iteration order. With 5555 and 6666, one becomes
			// port_a/porturl_a and the other port_b/porturl_b, matching the placeholders added to
			// portMap below.
			char[] index = { 'a' };
			aliasPorts.forEach((key, value) -> {
				String port = key.toString().split("\\.")[0];
				substituteProps.put("port_" + index[0], port);
				substituteProps.put("porturl_" + index[0], value);
				index[0]++;
			});
			
			templateCursor.first();
			
			// The do-while reads the current entry before testing, so the template must hold at
			// least one top-level entry, and each such entry must be an IData alias definition.
			do{
				IData alias = (IData) templateCursor.getValue();
				
				IDataCursor aliasCursor = alias.getCursor();
				
				while( aliasCursor.next() ){

					if ("urlPath".equals(aliasCursor.getKey())) {
						if (!defUrlPathAvailable) {
							aliasCursor.delete();
							// home rewinds the cursor so the scan restarts from the first key.
							// Because urlPath has been removed, it is not matched again.
							aliasCursor.home();
						}
					} else if ("portMap".equals(aliasCursor.getKey())) {
						// With no ports the whole portMap is dropped, and with one port the
						// template entry is kept as is. With more, portCount minus one pairs are
						// added: for 3 ports the loop runs for b and c, giving %port_b% and
						// %port_c% beside the first entry.
						if (portCount == 0L) {
							aliasCursor.delete();
						} else if (portCount > 1L) {
							// the template holds the first port entry; add placeholders for the rest
							IData portMap = (IData) aliasCursor.getValue();
							IDataCursor portMapCursor = portMap.getCursor();
							for (char c = 'b'; c < ('b' + portCount - 1); c++) {
								portMapCursor.insertAfter("%port_" + c + "%", "%porturl_" + c + "%");
							}
							portMapCursor.destroy();
						}
					}


					
				}
				

				
			}
			while(templateCursor.next());

			// The filled copy's entries are appended into the combined fragment, so the returned
			// IData holds the template entries of every alias, each with its own values
			// substituted.
			IDataUtil.append(DynamicVariablesHelper.substituteRequiredValues(copyOfTemplate, substituteProps),
					urlAlias);
			templateCursor.destroy();
		}
		
		return urlAlias;

	}

	/**
	* Updates an existing urlalias.cnf with the alias defined in pkgUrlProps.
	* 
	* @param cfgFile
	* @param pkgUrlProps
	* @throws DynamicVariablesException
	*/
	protected void updateAlias(File cfgFile, Map<String, Properties> pkgUrlProps) throws DynamicVariablesException {
		IData urlAliasFrag = buildAlias(pkgUrlProps);
		// The existing file is loaded, the new fragment is merged into it, and the merged IData is
		// written back, so unrelated aliases already in the file survive.
		IData existingCfg = readConfigFile(cfgFile).getIData();
		mergeUrlAlias(urlAliasFrag, existingCfg);
		save(Values.use(existingCfg), cfgFile);
	}

	/**
	 * Merges alias entries from src into tgt in place, matching them by top-level key. For a
	 * matching alias, urlPath is replaced or added, and portMap is merged so that ports present
	 * only in tgt remain. Other keys of the target alias are left alone, and an alias missing from
	 * tgt is inserted whole.
	 */
	private void mergeUrlAlias(IData src, IData tgt) {
		IDataCursor srcAliasC = src.getCursor();
		IDataCursor tgtAliasC = tgt.getCursor();

		while(srcAliasC.next()) {
			IData srcHead = (IData) srcAliasC.getValue();
			// first(key) both tests whether the alias exists and positions the cursor on it for
			// the getValue below.
			if (tgtAliasC.first(srcAliasC.getKey())) {
				IData tgtHead = (IData) tgtAliasC.getValue();

				IDataCursor srcHeadC = srcHead.getCursor();
				IDataCursor tgtHeadC = tgtHead.getCursor();

				if (srcHeadC.first("urlPath")) {
					if (tgtHeadC.first("urlPath")) {
						tgtHeadC.setValue(srcHeadC.getValue());
					} else {
						tgtHeadC.insertAfter(srcHeadC.getKey(), srcHeadC.getValue());
					}
				}

				if (srcHeadC.first("portMap")) {
					if (tgtHeadC.first("portMap")) {
						IData srcPortMap = (IData) srcHeadC.getValue();
						IData tgtPortMap = (IData) tgtHeadC.getValue();
						IDataUtil.merge(srcPortMap, tgtPortMap);
						tgtHeadC.setValue(tgtPortMap);
					} else {
						tgtHeadC.insertAfter(srcHeadC.getKey(), srcHeadC.getValue());
					}
				}

				srcHeadC.destroy();
				tgtHeadC.destroy();
			} else {
				tgtAliasC.insertAfter(srcAliasC.getKey(), srcAliasC.getValue());
			}
		}

		srcAliasC.destroy();
		tgtAliasC.destroy();
	}

	/**
	 * Identifies the file location of the urlalias.cnf file on disk for the given
	 * package.
	 * 
	 * @param packageName
	 * @return <code>File</code>
	 * @throws DynamicVariablesException
	 */
	protected File getUrlAliasCfgFile(String packageName) throws DynamicVariablesException {
		// The path is built from the server home without checking that it exists. For example,
		// package Orders gives home/packages/Orders/config/urlalias.cnf.
		String fileName = Server.getHomeDir() + File.separator + "packages" + File.separator + packageName + File.separator
				+ "config" + File.separator + "urlalias.cnf";
		File f = new File(fileName);
		return f;
	}

	/**
	 * Does the package physically exist on the file system.
	 * 
	 * @param packageName
	 * @return <code>boolean</code>
	 */
	private boolean packageExists(String packageName) {
		String packagePath = Server.getHomeDir() + File.separator + "packages" + File.separator + packageName;
		File packageDir = new File(packagePath);
		// getName returns only the last path segment, so a name like Orders/sub yields sub and is
		// rejected before any disk check.
		if (!packageDir.getName().equals(packageName))
			return false;

		if (packageDir.exists() && packageDir.isDirectory()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Valiate asset property config(urlAliasName, portKey, urlPath) values for URL mandatory and invalid patterns.
	 *
	 * @param asset           - Asset Name
	 * @param config          - config property
	 * @param validationContext
	 * @throws DynamicVariablesConfigException
	 */
	private void validateUrlAssetConfigValue(String asset, String config, String validationContext)
			throws DynamicVariablesConfigException {
		// Port keys only need to parse as an int: 5555 passes, while abc throws message 149 naming
		// the value.
		if ("portKey".equals(validationContext)) {
			try {
				Integer.parseInt(config);
			} catch (NumberFormatException ex) {
				throw new DynamicVariablesConfigException(DynamicVariablesHelper.getMessage(149,
						new Object[] { config, validationContext, asset }));
			}
		} else if (config != null && !"".equals(config)) {

			String param = "/";
			if (config.startsWith(param))
				throw new DynamicVariablesConfigException(DynamicVariablesHelper.getMessage(149,
						new Object[] { param, validationContext, asset }));
			param = "?";
			if (config.startsWith(param))
				throw new DynamicVariablesConfigException(DynamicVariablesHelper.getMessage(149,
						new Object[] { param, validationContext, asset }));
			param = "#";
			if (config.contains(param))
				throw new DynamicVariablesConfigException(DynamicVariablesHelper.getMessage(149,
						new Object[] { param, validationContext, asset }));
			param = " ";
			if (config.contains(param))
				throw new DynamicVariablesConfigException(DynamicVariablesHelper.getMessage(149,
						new Object[] { param, validationContext, asset }));
			param = "%";
			if (config.contains(param))
				throw new DynamicVariablesConfigException(DynamicVariablesHelper.getMessage(149,
						new Object[] { param, validationContext, asset }));
			param = "\\";
			if (config.contains(param))
				throw new DynamicVariablesConfigException(DynamicVariablesHelper.getMessage(149,
						new Object[] { param, validationContext, asset }));
			param = "\"";
			if (config.contains(param))
				throw new DynamicVariablesConfigException(DynamicVariablesHelper.getMessage(149,
						new Object[] { param, validationContext, asset }));
			param = "'";
			if (config.contains(param))
				throw new DynamicVariablesConfigException(DynamicVariablesHelper.getMessage(149,
						new Object[] { param, validationContext, asset }));
			param = "<";
			if (config.contains(param))
				throw new DynamicVariablesConfigException(DynamicVariablesHelper.getMessage(149,
						new Object[] { param, validationContext, asset }));
			param = "http://";
			if (config.contains(param))
				throw new DynamicVariablesConfigException(DynamicVariablesHelper.getMessage(149,
						new Object[] { param, validationContext, asset }));
			param = "https://";
			if (config.contains(param))
				throw new DynamicVariablesConfigException(DynamicVariablesHelper.getMessage(149,
						new Object[] { param, validationContext, asset }));
			String[] invalidAliasList = { "wm-message" };
			// Boolean.valueOf is true only for the text true (case ignored), so any other value of
			// this system property turns the check off. When it runs, it rejects the exact value
			// wm-message in either context.
			if (Boolean.valueOf(System.getProperty("watt.server.urlalias.validation", "true")))
				if (Arrays.asList(invalidAliasList).contains(config))
					throw new DynamicVariablesConfigException(DynamicVariablesHelper.getMessage(149,
							new Object[] { asset, validationContext, asset }));

		} else {
			// A null or empty alias name or path is rejected with message 150.
			throw new DynamicVariablesConfigException(
					DynamicVariablesHelper.getMessage(150, new Object[] { asset, validationContext }));
		}
	}

	@Override
	public List<? extends IAsset> listAssets() {
		List<IAsset> assets = new ArrayList<>();
		// Each IData in the server's alias list is scanned for its alias and package keys. A
		// missing key leaves that value null in the asset.
		IData aliasList[] = URLAliasAdmin.getAliasList();
		for (IData alias: aliasList) {
			IDataCursor aliasCursor = alias.getCursor();
			SimpleAsset asset = null;
			String aliasName = null;
			String packageName = null;
			while (aliasCursor.next()) {
				String key = aliasCursor.getKey();
				switch (key) {
					case "alias":
						aliasName = (String) aliasCursor.getValue();
						break;
					case "package":
						packageName = (String) aliasCursor.getValue();
						break;
					}
				}
			MessageFormat.format("{0}.{1}.{2}", getProcessorInfo().getName(), packageName, alias);
			// The alias name is passed twice with no package prefix; describeAsset and updateAsset
			// look aliases up by that bare name.
			asset = new SimpleAsset("", getProcessorInfo().getName(), aliasName, aliasName);
			asset.addSourceMetadata(AssetConstants.PACKAGE_NAME_KEY, packageName);
			assets.add(asset);
		}
		
		return assets;
	}
	@Override
	public IAsset describeAsset(String assetId) throws DynamicVariablesConfigException {
		UrlAlias urlAlias = URLAliasAdmin.getAlias(assetId);
		// An unknown alias name throws at once.
		if (Objects.isNull(urlAlias)) {
			throw new DynamicVariablesConfigException("Asset Id is either invalid or no details found.");
		}
		SimpleAsset simpleAsset = new SimpleAsset("", getProcessorInfo().getName(), assetId, assetId );
		SimpleAssetPropertyGroup defaultGroup = new SimpleAssetPropertyGroup("Default", "Default");
		simpleAsset.addPropertyGroup(defaultGroup);
		String pkg = urlAlias.getPkgName();
		simpleAsset.addSourceMetadata(AssetConstants.PACKAGE_NAME_KEY, pkg);
		String alias = urlAlias.getAlias();
		String defUrlPath = urlAlias.getDefaultTargetUrlPath();
		Map<Integer, String> portMap =urlAlias.getPortMap();
		
		// Builds a key of the form name.package.alias.urlPath, the same layering of segments that
		// updateAsset groups its input by.
		String defaultTargetUrlPathKey =	MessageFormat.format("{0}.{1}.{2}.{3}", getProcessorInfo().getName(), pkg ,alias, "urlPath" );
		StringProperty defaultTargetUrlPathProperty = new StringProperty(defaultTargetUrlPathKey, "urlPath", "urlPath", false, false);
		defaultTargetUrlPathProperty.setValue(defUrlPath);
		defaultGroup.addProperty((IAssetProperty) defaultTargetUrlPathProperty);

		
		for (Integer port : portMap.keySet()) {
				// The port is converted to a string before formatting, so MessageFormat applies no
				// number grouping. 5555 stays 5555 rather than 5,555, which keeps the port segment
				// parsable by the int check.
				String portMapTargetUrlPathKey = MessageFormat.format("{0}.{1}.{2}.{3}.{4}",
						getProcessorInfo().getName(), pkg, alias, port.toString(), "urlPath", "urlPath");
			StringProperty portMapTargetUrlPathProperty = new StringProperty(portMapTargetUrlPathKey, "urlPath",
					"urlPath", false, false);
			portMapTargetUrlPathProperty.setValue(portMap.get(port));
			defaultGroup.addProperty((IAssetProperty) portMapTargetUrlPathProperty);
			}

		return simpleAsset;
	}
	
	@Override
	public boolean updateAsset(String assetId, Map<String, String> assetProperties) throws DynamicVariablesConfigException {
		UrlAlias currentUrlAlias = URLAliasAdmin.getAlias(assetId);
		if (Objects.isNull(currentUrlAlias)) {
			throw new DynamicVariablesConfigException(DynamicVariablesHelper.getMessage(151, new Object[] { assetId }));
		}
		Properties properties  = new Properties();
		properties.putAll(assetProperties);
		// Keys are grouped three times: by leading prefix, then by package, then by alias. Only
		// the first prefix group and the first package are used, so the input should describe one
		// alias of one package, and the alias named assetId must be present because its group is
		// read directly.
		Map<String, Properties> urlMap = DynamicVariablesHelper.groupProperties(properties);
		Properties pkgUrlProperties = urlMap.get(urlMap.keySet().iterator().next());
		Map<String, Properties> pkgUrlMap = DynamicVariablesHelper.groupProperties(pkgUrlProperties);
		Properties urlAliasProps =pkgUrlMap.get(pkgUrlMap.keySet().iterator().next());
		String pkg = pkgUrlMap.keySet().iterator().next();
		Map<String, Properties> urlAliasMap = DynamicVariablesHelper.groupProperties(urlAliasProps);
		// The two-segment key count sizes the portMaps array filled below.
		long portCount = urlAliasMap.get(assetId).entrySet().stream()
				.filter(entry -> entry.getKey().toString().split("\\.").length == 2).count();

		try {
			IData urlAliasFrag = buildAlias(urlAliasMap);
			IDataCursor urlAliasFragCursor = urlAliasFrag.getCursor();
			// Only the first entry of the built fragment is read, which is the alias definition
			// when one alias was passed.
			urlAliasFragCursor.next();
			IData urlAlias = IDataUtil.getIData(urlAliasFragCursor);
			urlAliasFragCursor.destroy();
			
			IDataCursor aliasCursor = urlAlias.getCursor();
			String targetUrl = "";
			IData portMap = null;
			IData portMaps[] = new IData[(int)portCount];

			while( aliasCursor.next()){
				if ("urlPath".equals(aliasCursor.getKey())) {
					targetUrl = aliasCursor.getValue().toString();
					// Paths are validated here, before the alias is removed, so a bad path leaves
					// the registered alias unchanged.
					validateUrlAssetConfigValue(assetId, targetUrl, "urlPath");
				}
				else if ("portMap".equals(aliasCursor.getKey())) {
					portMap = (IData) aliasCursor.getValue();
					IDataCursor portMapCursor = portMap.getCursor();
					int i=0;
					while(portMapCursor.next()){
						// Each port becomes an IData with port and urlPath keys, the shape passed
						// to addToPackageAndRegister.
						portMaps[i] = IDataFactory.create();
						IDataCursor portMapsCursor = portMaps[i].getCursor();
						portMapsCursor.insertAfter("port", portMapCursor.getKey());
						validateUrlAssetConfigValue(assetId+"."+portMapCursor.getKey(), portMapCursor.getValue().toString(), "urlPath");
						portMapsCursor.insertAfter("urlPath", portMapCursor.getValue());
						portMapsCursor.destroy();
						i++;
					}
					portMapCursor.destroy();
				}
			}
			aliasCursor.destroy();
			// The current alias is removed from its package and registered again with the new
			// default path and port list, and the built fragment is then added through
			// addUrlAlias.
			URLAliasAdmin.removeAliasFromPackage(assetId);
			URLAliasAdmin.addToPackageAndRegister(assetId, targetUrl, pkg, portMaps);
			URLAliasAdmin.addUrlAlias(urlAliasFrag);
		} catch (DynamicVariablesException ex) {
			// Build failures map to message 151, and server namespace failures map to 152 with the
			// alias and package.
			throw new DynamicVariablesConfigException(
					DynamicVariablesHelper.getMessage(151, new Object[] { assetId }));
		} catch (NSException e) {
			throw new DynamicVariablesConfigException(
					DynamicVariablesHelper.getMessage(152, new Object[] { assetId, pkg }));
		}
		return true;
	}

}
