/*
 * Exports plain HTTP listener settings of every package as dynamic-variable components, one per
 * listener, named and keyed by its port alias. Listener records and their access defaults are read
 * per package through PortDeployerImpl.getPackageListeners and flattened into field maps by
 * getListenersProps. Each non-empty field becomes a dynamic property. The regular extract returns
 * nothing, and assetExists always reports false.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerExportParams;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * HttpListener asset deployer.
 */
public class HTTPDeployerImpl extends AbstractDeployerImpl
{
	/**
	 * Listener fields copied as dynamic variables; "access" is then overwritten by the access
	 * record's default when one exists.
	 */
	private static final Set<String> dynamicVariableFields = new HashSet<String>();

static
{
	dynamicVariableFields.add("port");
	dynamicVariableFields.add("portAlias");
	dynamicVariableFields.add("portDescription");
	dynamicVariableFields.add("keepAliveTimeout");
	dynamicVariableFields.add("enabled");
	dynamicVariableFields.add("maxQueue");
	dynamicVariableFields.add("maxThread");
	dynamicVariableFields.add("minThread");
	dynamicVariableFields.add("threadPool");
	dynamicVariableFields.add("threadPriority");
	dynamicVariableFields.add("access");
}

	public String getAssetImplementationType()
	{
		return "httpListener";
	}

	@Override
	public Function<DeployerExportParams, List<ComponentConfig>> extractForDynamicVariables() throws Exception
	{
		return deployerExportParams -> {
			List<ComponentConfig> listenersAliasConfigs = new ArrayList<>();
			FileHandler fileHandler = deployerExportParams.getFileHandler();
			int successCount = 0;
			int failCount = 0;
			Resources res = fileHandler.getResources();
			// A package whose listeners cannot be read counts as one failure and adds no message.
			String[] pkgs = res.getPackageList();

			for (String pkg : pkgs)
			{
				Values values = null;

				try
				{
					values = PortDeployerImpl.getPackageListeners(pkg, res);
				}
				catch(IOException ex)
				{
					++failCount;
					continue;
				}

				if (values != null)
				{
					IData listenersConfig = values.getIData();
					List<Map<String, String>> listenersProps = this.getListenersProps(listenersConfig);
					ComponentConfig config = null;

					// The try encloses the whole loop, so one failing listener skips the rest of
					// that package's listeners, and only one failure is counted.
					try
					{
						for(Map<String, String> listenerProp : listenersProps)
						{
							String portAlias = listenerProp.get("portAlias");
							String portDesc = listenerProp.get("portDescription");

							config = ComponentConfigFactory.createComponentConfig(DeployerUtils.formRuntimeComponentName("http", portAlias), getAssetImplementationType());
							config.setDisplayName(portDesc);
							config.setDynamicVariableKey(portAlias);
							config.setPackageName(pkg);
							//Remove portAlias from listener Prop Map as it is the component's dynamic variable key
							listenerProp.remove("portAlias");
							addSubstitutableParameters(listenerProp, config);
							listenersAliasConfigs.add(config);
							++successCount;
						}
					}
					catch(Exception ex)
					{
						handleErrorOnExtract(deployerExportParams.getMessages(), ex, config);
						++failCount;
					}
				}
			}
			handleSummaryOnExtract(deployerExportParams.getMessages(), successCount, failCount);
			return listenersAliasConfigs;
		};
	}

	/**
	 * Each field with a non-null, non-empty value becomes a dynamic property whose dynamic
	 * variable key is the field name; empty strings are skipped.
	 */
	void addSubstitutableParameters(Map<String, String> listenerProps, ComponentConfig config) throws Exception
	{
	listenerProps.forEach((fieldName, fieldValue) -> {
		if (fieldValue != null && !fieldValue.isEmpty())
		{
			PropertyConfig dynamicVariableProperty = new PropertyConfig(fieldName, fieldValue,
					this.getDisplayName(fieldName));

			dynamicVariableProperty.setDynamicVariableKey(fieldName);
			dynamicVariableProperty.setDynamic(true);
			config.addProperty(dynamicVariableProperty);
		}
	});
	}

	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages)
			throws DeployerException {
		List<ComponentConfig> componentsList = new ArrayList<ComponentConfig>();
		return componentsList;
	}

	@Override
	protected boolean assetExists(String assetName) {
		return false;
	}

	/**
	 * Flattens each listener under "listeners" into a field map and merges the default access from
	 * the "access" record stored under the same listener key; both records must be present,
	 * otherwise an empty list is returned.
	 */
	List<Map<String, String>> getListenersProps(IData data)
	{
		List<Map<String, String>> listenersData = new ArrayList<>();
		IDataCursor cursor = data.getCursor();
		IData listeners = IDataUtil.getIData(cursor, "listeners");
		IData access = IDataUtil.getIData(cursor, "access");

		if (listeners == null || access == null)
		{
			return listenersData;
		}

		IDataCursor listenersCursor = listeners.getCursor();

		while (listenersCursor.next())
		{
			String listenerKey = listenersCursor.getKey();
			IData listenerRecord = (IData) listenersCursor.getValue();
			IDataCursor listenerCursor = listenerRecord.getCursor();
			String protocol = IDataUtil.getString(listenerCursor, "protocol").toLowerCase();

			// The protocol is lowercased first, so "HTTPS" is skipped as well.
			if ("https".equals(protocol))
			{
				listenerCursor.destroy();
				continue;
			}

			Map<String, String> listenerData = new HashMap<>();

			for (String field : dynamicVariableFields)
			{
				String value = IDataUtil.getString(listenerCursor, field);

				// Absent fields are left out of the map rather than stored as null.
				if (value != null)
				{
					listenerData.put(field, value);
				}
			}

			listenerCursor.destroy();

			IDataCursor accessCur = access.getCursor();
			IData accessRecord = IDataUtil.getIData(accessCur, listenerKey);

			if (accessRecord != null)
			{
				IDataCursor accessRecordCursor = accessRecord.getCursor();
				String defaultAccess = IDataUtil.getString(accessRecordCursor, "default");

				// A listener with no access record, or no "default" in it, keeps any "access"
				// value copied from its own record.
				if (defaultAccess != null)
				{
					listenerData.put("access", defaultAccess);
				}

				accessRecordCursor.destroy();
			}

			accessCur.destroy();
			listenersData.add(listenerData);
		}

		listenersCursor.destroy();
		cursor.destroy();

		return listenersData;
	}
}
