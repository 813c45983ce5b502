/*
 * Handles global variables on an Integration Server for the deployer: it extracts them into
 * component configs plus a data file, and deploys components back as add or edit service calls.
 * Extraction reads every variable from a GlobalVariablesManager, which is started offline from the
 * file handler's root directory when no instance exists. Each variable becomes a component keyed
 * by a composite key that joins package name and key so the pair can be split again on deploy.
 * Deployment checks the composite config's minimum target runtime version and falls back to the
 * older, package-less key handling for listed older releases.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.DeployerRuntimeException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerExportParams;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.app.b2b.server.globalvariables.GlobalVariablesManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;

public class GlobalVariablesDeployerImpl extends AbstractDeployerImpl
{
	private static final String GLOBAL_VARIABLE_ASSET_NM_PREFIX = "Global Variable";

	/**
	 * Major.minor prefixes that isOlderVersionConfig compares against the first two parts of the
	 * target runtime version.
	 */
	private static final List<String> SUPPORTED_OLDER_VERSIONS = new ArrayList<String>(
			Arrays.asList("10.1", "10.3", "10.5", "10.7", "10.11"));

	protected String getServiceInterfaceName()
	{
		return "wm.server.globalvariables";
	}

	protected File getConfigFile(FileHandler fileHandler)
	{
		return fileHandler.getResources().getConfigFile("globalVariables.cnf");
	}

	/**
	 * Builds one component per global variable and writes the whole list to this asset type's data
	 * file; each variable that fails is reported and counted, and the rest are still processed.
	 */
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException
	{
		GlobalVariablesManager manager = null;
		ArrayList<ComponentConfig> globalVarsConfig = new ArrayList<ComponentConfig>();
		int successCount = 0;
		int failCount = 0;
		ComponentConfig config = null;

		manager = getGlobalVariablesManager(fileHandler);
		IData[] globalVarList = manager.listGlobalVariables();

		// With no variables, no data file is written, but the summary is still reported with zero
		// counts.
		if (globalVarList != null && globalVarList.length > 0)
		{
			for (IData gv : globalVarList)
			{
				try
				{
					IDataCursor gvCur = gv.getCursor();
					String gvKey = IDataUtil.getString(gvCur, "key");
					String gvPackageName = IDataUtil.getString(gvCur, "packageName");
					gvCur.destroy();

					config = createComponentConfig(gvPackageName, gvKey);

					// This also strips "value" from gv, so the list written below holds no values
					// for the variables handled here.
					addSubstitutableParameters(gv, config, false);

					globalVarsConfig.add(config);

					++successCount;
				}
				catch (Exception e)
				{
					handleErrorOnExtract(messages, e, config);
					++failCount;
				}
			}

			// Written only after the loop, so the stored records reflect the removals made by
			// addSubstitutableParameters.
			IDataMap dataMap = new IDataMap();
			dataMap.put("globalVariables", globalVarList);

			String fileName = fileHandler.getDataFileName(getAssetImplementationType());
			fileHandler.addFile((String)null, fileName, dataMap.getIData());
		}

		handleSummaryOnExtract(messages, successCount, failCount);

		return globalVarsConfig;
	}

	/**
	 * Deploys every component of this asset type, choosing the older or current key handling once
	 * for the whole composite; a failure is reported per component and does not stop the others.
	 */
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException
	{
		List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
		int successCount = 0;
		int failCount = 0;
		boolean isOlderVersionConfig = isOlderVersionConfig(compositeConfig);

		if(null != components)
		{
			for(ComponentConfig component : components)
			{
				try
				{
					if(isOlderVersionConfig)
					{
						deployComponentPreservingOldBehaviour(component, messages);
					}
					else
					{
						deployComponent(component, messages);
					}
					++successCount;
				}
				catch(Exception ex)
				{
					handleErrorOnDeploy(messages, ex, component);
					++failCount;
				}
			}
		}

		handleSummaryOnDeploy(messages, successCount, failCount);
	}

	boolean isOlderVersionConfig(CompositeConfig compositeConfig)
	{
		String minimumTargetRuntimeVersion = compositeConfig.getPropertiesAsStringMap().get("MinimumTargetRuntimeVersion");

		if(StringUtils.isNotEmpty(minimumTargetRuntimeVersion) )
		{
			String[] substrings = minimumTargetRuntimeVersion.split("\\.");

			// At least three parts are required, so a bare major.minor value never selects the
			// older behaviour.
			if(substrings.length > 2 )
			{
				String buildVersion = substrings[0] + "." + substrings[1];
				if(SUPPORTED_OLDER_VERSIONS.contains(buildVersion))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Older-release deploy: the text after the first dot of the component name is used as the
	 * plain key, no package name is sent, and existence is checked only against variables without
	 * a package.
	 */
	private void deployComponentPreservingOldBehaviour(ComponentConfig component, List<AcdlReportMessage> messages) throws DeployerException
	{
		IData out = null;
		// Fetched fresh for each component, so a variable added by an earlier component in the
		// same run is seen as existing.
		Set<String> keys = getKeys();
		IData newGVData = IDataFactory.create();
		IDataCursor ccCursor = newGVData.getCursor();
		String componentName = component.getName();
		String key = componentName.substring(componentName.indexOf('.')+1).trim();

		IDataUtil.put(ccCursor,  "key", key);

		List<PropertyConfig> properties = component.getProperties();
		for (PropertyConfig propertyConfig : properties)
		{
			IDataUtil.put(ccCursor, propertyConfig.getName(), propertyConfig.getValue());

			// If any property is secure, the variable as a whole is sent as secure.
			if (propertyConfig.isSecure())
			{
				IDataUtil.put(ccCursor, "isSecure", "true");
			}
		}

		ccCursor.destroy();
		// An existing package-less key is edited; anything else is added as a new variable.
		out = executeService(getServiceInterfaceName(), keys.contains(key) ? "editGlobalVariable" : "addGlobalVariable", newGVData,
				component, messages);

		String status = IDataUtil.getString(out.getCursor(), "status");

		// A service that reports status "Error" is turned into an exception so deploy counts this
		// component as failed.
		if ("Error".equals(status))
		{
			String message = IDataUtil.getString(out.getCursor(), "message");
			throw new DeployerException(message);
		}
	}

	/**
	 * Current deploy: decodes the composite key back into package name and key, then adds or edits
	 * the variable depending on whether that composite key already exists on the server.
	 */
	private void deployComponent(ComponentConfig component, List<AcdlReportMessage> messages) throws DeployerException
	{
		IData out = null;
		Set<String> compositeKeys = getCompositeKeys();
		IData newGVData = IDataFactory.create();
		IDataCursor ccCursor = newGVData.getCursor();
		String componentName = component.getName();
		// If the name has no dot, indexOf gives -1 and the whole name is used.
		String compositeKey = componentName.substring(componentName.indexOf('.')+1).trim();
		String packageName = getPackageName(compositeKey);
		// Undoes the dot doubling from formCompositeKey; for "pkg.a..b" the package is "pkg",
		// tempKey is "pkg.a.b" and the key becomes "a.b".
		String tempKey = compositeKey.replace("..", ".");
		String key = tempKey;

		if(StringUtils.isNotEmpty(packageName))
		{
			// Drops the package prefix and its separating dot from tempKey.
			key = tempKey.substring(tempKey.indexOf('.')+1, tempKey.length());
			IDataUtil.put(ccCursor, "packageName", packageName);
		}

		IDataUtil.put(ccCursor,  "key", key);

		List<PropertyConfig> properties = component.getProperties();
		for (PropertyConfig propertyConfig : properties)
		{
			IDataUtil.put(ccCursor, propertyConfig.getName(), propertyConfig.getValue());

			if (propertyConfig.isSecure())
			{
				IDataUtil.put(ccCursor, "isSecure", "true");
			}
		}

		ccCursor.destroy();
		// Existence is tested with the undecoded composite key, matching the set built by
		// getCompositeKeys.
		out = executeService(getServiceInterfaceName(), compositeKeys.contains(compositeKey) ? "editGlobalVariable" : "addGlobalVariable", newGVData,
				component, messages);

		String status = IDataUtil.getString(out.getCursor(), "status");

		if ("Error".equals(status))
		{
			String message = IDataUtil.getString(out.getCursor(), "message");
			throw new DeployerException(message);
		}
	}

	private String getPackageName(String compositeKey)
	{
		// Only the first dot is examined; a single dot there separates the package from the key.
		int index = compositeKey.indexOf(".");

		//A doubled dot comes from the key itself, so a key like "pkg..var" has no package
		if((index != -1) && compositeKey.charAt(index+1) != '.')
		{
			return compositeKey.substring(0,index);
		}

		return null;
	}

	/**
	 * Builds the composite key of every variable on the server, with or without a package, for the
	 * add-or-edit choice in deployComponent.
	 */
	private Set<String> getCompositeKeys() throws DeployerException
	{
		IData globalVars[] = getAllGlobalVariables();

		Set<String> compositeKeys = new HashSet<String>();
		IData globalVariable;
		String packageName;
		String key;

		if (globalVars != null)
		{
			for (int i = 0; i < globalVars.length; i++)
			{
				globalVariable = globalVars[i];
				packageName = IDataUtil.getString(globalVariable.getCursor(), "packageName");
				key = IDataUtil.getString(globalVariable.getCursor(), "key");
				compositeKeys.add(formCompositeKey(packageName, key));
			}
		}

		return compositeKeys;
	}

	/**
	 * Collects only keys of variables without a package, as the older deploy path sees them.
	 */
	private Set<String> getKeys() throws DeployerException
	{
		IData globalVars[] = getAllGlobalVariables();

		Set<String> keys = new HashSet<String>();
		IData globalVariable;
		String packageName;
		String key;

		if (globalVars != null)
		{
			for (int i = 0; i < globalVars.length; i++)
			{
				globalVariable = globalVars[i];
				packageName = IDataUtil.getString(globalVariable.getCursor(), "packageName");
				key = IDataUtil.getString(globalVariable.getCursor(), "key");

				if(StringUtils.isEmpty(packageName))
				{
					keys.add(key);
				}
			}
		}

		return keys;
	}
	/**
	 * Forms a composite key: dots in the key are doubled and the package name, if any,
	 * is prepended with a single dot, in the cases below.
	 */
	public String formCompositeKey(String packageName, String key)
	{
		String compositeKey = null;
		// Example: package "pkg" and key "a.b" give "pkg.a..b"; no package and key "a.b" give
		// "a..b".
		String tempCompositeKey = key.replace(".", "..");

		//Case 1 with packageName "pkg.var"
		if(StringUtils.isNotEmpty(packageName))
		{
			compositeKey = packageName + "." + tempCompositeKey;
		}
		//Case 2 with empty packageName and "var" or "pkg..var"
		else
		{
			compositeKey = tempCompositeKey;
		}

		return compositeKey;
	}

	/**
	 * Calls the list service; returns null when its output has no "globalVariables" entry, which
	 * both callers treat as no variables.
	 */
	private IData[] getAllGlobalVariables() throws DeployerException
	{
		IData gvList[] = null;

		IData pipeline = executeService(getServiceInterfaceName(), "listGlobalVariables", IDataFactory.create());

		IDataCursor cursor = pipeline.getCursor();
		if (cursor.first("globalVariables"))
		{
			gvList = (IData[]) cursor.getValue();
		}

		cursor.destroy();

		return gvList;
	}

	/**
	 * The composite key names the component, its display name and its dynamic variable key; a
	 * variable in a package also gets a design reference to that package.
	 */
	private ComponentConfig createComponentConfig(String gvPackageName, String gvKey)
	{
		String compositeKey = formCompositeKey(gvPackageName, gvKey);
		ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(DeployerUtils.formRuntimeComponentName("GlobalVariable", compositeKey), getAssetImplementationType());
		componentCfg.setDisplayName("Global Variable '" + compositeKey + "'");
		componentCfg.setDynamicVariableKey(compositeKey);

		if(StringUtils.isNotEmpty(gvPackageName))
		{
			componentCfg.addReference(gvPackageName, DeployerUtils.formRuntimeComponentName("ISPackage", gvPackageName), gvPackageName, "design");
		}

		return componentCfg;
	}

	/**
	 * Adds the variable's value as a "value" property, resolving secure values through the
	 * password handle, keyed by package when one is set; it then removes "value" from data.
	 */
	private void addSubstitutableParameters(IData data, ComponentConfig config, boolean isForDynamicVariables) throws PasswordManagerException
	{
		IDataCursor cur = data.getCursor();
		String gvPackageName = IDataUtil.getString(cur, "packageName");
		IDataUtil.getString(cur, "key");
		String gvValue = IDataUtil.getString(cur, "value");
		boolean gvIsSecure = IDataUtil.getBoolean(cur, "isSecure");
		String value = null;

		if (gvIsSecure && StringUtils.isNotEmpty(gvPackageName))
		{
			value = DeployerUtils.retrievePasswordFromHandle(gvPackageName, gvValue);
		}
		else if (gvIsSecure)
		{
			value = DeployerUtils.retrievePasswordFromHandle(gvValue);
		}
		else
		{
			value = gvValue;
		}

		PropertyConfig propConfig = new PropertyConfig("value", value, getDisplayName("value"));
		propConfig.setSecure(gvIsSecure);
		config.addProperty(propConfig);

		// Only the dynamic-variables export records the secure flag as its own property.
		if (isForDynamicVariables && gvIsSecure)
		{
			PropertyConfig secureConfig = new PropertyConfig("isSecure", Boolean.toString(gvIsSecure), getDisplayName("isSecure"));
			config.addProperty(secureConfig);
		}

		IDataUtil.remove(cur, "value");

		cur.destroy();
	}

	public String getAssetImplementationType()
	{
		return "isglobalvariable";
	}

	public String getOutputFolderName()
	{
		return "globalvariables";
	}

	public void createPartialContribution(List<String> assetNames, CompositeConfig inCompositeConfig, CompositeConfig outCompositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException
	{
		createPartialContributionForSingleton(assetNames, inCompositeConfig, outCompositeConfig, fileHandler, messages);
	}

	/**
	 * Removal is requested by key alone, with no package name in the input.
	 */
	@Override
	protected void deleteAsset(String assetId, String gvName, List<AcdlReportMessage> messages) throws DeployerException
	{
		IData out = null;
		IData in = IDataFactory.create(new Object[][]{ {"key", gvName}});

		out = executeService(getServiceInterfaceName(), "removeGlobalVariable", in);
		addDeleteMessageFromIData(messages, out, "message", (String)assetId);
	}

	@Override
	protected boolean assetExists(String assetName)
	{
		return GlobalVariablesManager.getInstance().globalVariableExists(assetName);
	}

	/**
	 * Same steps as extract, except that the isSecure property is added and the export's messages
	 * are used.
	 */
	@Override
	public Function<DeployerExportParams, List<ComponentConfig>> extractForDynamicVariables() throws DeployerException
	{
		return deployerExportParams ->

		{
			FileHandler fileHandler = deployerExportParams.getFileHandler();
			ArrayList<ComponentConfig> globalVarsConfig = new ArrayList<ComponentConfig>();
			int successCount = 0;
			int failCount = 0;
			ComponentConfig config = null;
			GlobalVariablesManager manager = getGlobalVariablesManager(fileHandler);
			IData[] globalVarList = manager.listGlobalVariables();
			if (globalVarList != null && globalVarList.length > 0)

			{
				for (IData gv : globalVarList)

				{
					try
					{
						IDataCursor gvCur = gv.getCursor();
						String gvKey = IDataUtil.getString(gvCur, "key");
						String gvPackageName = IDataUtil.getString(gvCur, "packageName");
						gvCur.destroy();
						config = createComponentConfig(gvPackageName, gvKey);
						addSubstitutableParameters(gv, config, true);
						globalVarsConfig.add(config);
						++successCount;
					}
					catch (Exception e)
					{
						handleErrorOnExtract(deployerExportParams.getMessages(), e, config);
						++failCount;
					}
				}

				String fileName = fileHandler.getDataFileName(getAssetImplementationType());

				try
				{
					IDataMap dataMap = new IDataMap();
					dataMap.put("globalVariables", globalVarList);
					fileHandler.addFile((String)null, fileName, dataMap.getIData());
				}
				catch (DeployerException e)
				{
					// Function.apply cannot throw the checked DeployerException, so it is wrapped
					// in an unchecked one.
					throw new DeployerRuntimeException(e);
				}
			}
			handleSummaryOnExtract(deployerExportParams.getMessages(), successCount, failCount);
			return globalVarsConfig;
		};
	}

	/**
	 * Returns the running instance, or initializes one offline from the file handler's root
	 * directory; any failure in that setup is rethrown unchecked.
	 */
	private GlobalVariablesManager getGlobalVariablesManager(FileHandler fileHandler)
	{
		GlobalVariablesManager manager;

		manager = GlobalVariablesManager.getInstance();

		if (manager == null)
		{
			File rootDir = fileHandler.getResources().getRootDir();
			try
			{
				GlobalVariablesManager.initializeOffline(rootDir);
				manager = GlobalVariablesManager.getInstance();
			}
			catch (Exception e)
			{
				throw new DeployerRuntimeException(e);
			}
		}

		return manager;
	}
}
