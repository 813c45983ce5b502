/*
 * Turns the HTTPS listener settings stored in each server package into component configs whose
 * fields can be swapped at deployment time. The function from extractForDynamicVariables walks
 * every package and reads its listener record. getListenersProps flattens that record into one
 * string map per non-HTTP listener. addSubstitutableParameters turns each map entry into a dynamic
 * property. Plain extract returns no components and assetExists always answers false, so listeners
 * come out only through the dynamic-variable path.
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

public class HTTPSDeployerImpl extends AbstractDeployerImpl {

	/**
	 * Field names copied from each listener record; any field absent from a record is left out of
	 * that listener's map rather than stored as null.
	 */
	final static private Set<String> dynamicVariableFields = new HashSet<>();

	static {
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
		dynamicVariableFields.add("alias");
		dynamicVariableFields.add("trustStore");
		dynamicVariableFields.add("keyStore");

	}

	@Override
	public String getAssetImplementationType() {
		return "httpsListener";
	}

	@Override
	public Function<DeployerExportParams, List<ComponentConfig>> extractForDynamicVariables() throws Exception {

		// Successes are counted per listener, but failures are counted per package: an IOException
		// or an exception while building configs adds one to failCount for the whole package.
		return deployerExportParams -> {
			List<ComponentConfig> listenersAliasConfigs = new ArrayList<>();
			FileHandler fileHandler = deployerExportParams.getFileHandler();
			int successCount = 0;
			int failCount = 0;
			Resources res = fileHandler.getResources();
			String[] pkgs = res.getPackageList();
			for (String pkg : pkgs) {
				Values values;
				values = null;
				try {
					values = PortDeployerImpl.getPackageListeners(pkg, res);
				} catch (IOException ex) {
					failCount++;
					continue;
				}

				if (values == null) {
					continue;
				}
				IData listenersConfig = values.getIData();
				List<Map<String, String>> listenersProps = getListenersProps(listenersConfig);

				ComponentConfig config = null;
				try {
					// An exception on one listener leaves the loop, so later listeners of the same
					// package are not extracted.
					for (Map<String, String> listenerProp : listenersProps) {
						String portAlias = listenerProp.get("portAlias");
						String portDesc = listenerProp.get("portDescription");
						config = ComponentConfigFactory.createComponentConfig(
								DeployerUtils.formRuntimeComponentName("https", portAlias),
								getAssetImplementationType());
						config.setDisplayName(portDesc);
						config.setDynamicVariableKey(portAlias);
						config.setPackageName(pkg);
						// The alias has already become the config's dynamic-variable key, so it is
						// removed here to keep it from also becoming a substitutable property; the
						// map is a HashMap from getListenersProps, so remove is allowed.
						listenerProp.remove("portAlias");
						addSubstitutableParameters(listenerProp, config);

						listenersAliasConfigs.add(config);
						successCount++;
					}

				} catch (Exception ex) {
					handleErrorOnExtract(deployerExportParams.getMessages(), ex, config);
					failCount++;
				}

			}
			handleSummaryOnExtract(deployerExportParams.getMessages(), successCount, failCount);
			return listenersAliasConfigs;

		};
	}

	/**
	 * Null or empty values are skipped, so a listener whose keepAliveTimeout is "" gets no
	 * property for it. Each remaining field becomes a dynamic property keyed by its own field
	 * name.
	 */
	void addSubstitutableParameters(Map<String, String> listenersProps, ComponentConfig config) throws Exception {

		listenersProps.forEach((fieldName, fieldValue) -> {
			if (fieldValue == null || fieldValue.isEmpty())
				return;

			PropertyConfig dynamicVariableProperty = new PropertyConfig(fieldName, fieldValue,
					getDisplayName(fieldName));
			dynamicVariableProperty.setDynamicVariableKey(fieldName);
			dynamicVariableProperty.setDynamic(true);
			config.addProperty(dynamicVariableProperty);
		});

	}

	/**
	 * Yields an empty list unless the data holds both a "listeners" and an "access" record.
	 * Listener entries are matched to access entries by the same key.
	 */
	List<Map<String, String>> getListenersProps(IData data) {
		
		List<Map<String, String>> listenersData = new ArrayList<>();

		IDataCursor cursor = data.getCursor();

		IData listeners = IDataUtil.getIData(cursor, "listeners");

		IData access = IDataUtil.getIData(cursor, "access");

		if (listeners == null || access == null) {
			return listenersData;
		}

		IDataCursor listenersCursor = listeners.getCursor();

		while (listenersCursor.next()) {

			String listenerKey = listenersCursor.getKey();

			IData listenerRecord = (IData) listenersCursor.getValue();

			IDataCursor listenerCursor = listenerRecord.getCursor();

			String protocol = IDataUtil.getString(listenerCursor, "protocol");
			// Lower-casing makes the HTTP check case-insensitive, so "HTTP" and "Http" are skipped
			// too.
			protocol = protocol.toLowerCase();

			// If Protocol is http, skip as it's not needed here
			if ("http".equals(protocol)) {
				listenerCursor.destroy();
				continue;
			}

			Map<String, String> listenerData = new HashMap<String, String>();
			for (String field : dynamicVariableFields) {
				String value = IDataUtil.getString(listenerCursor, field);

				if (value != null)
					listenerData.put(field, value);
			}

			listenerCursor.destroy();

			IDataCursor accessCur = access.getCursor();
			// A "default" value in this listener's access entry overwrites any "access" field
			// copied above.
			IData accessRecord = IDataUtil.getIData(accessCur, listenerKey);
			if (accessRecord != null) {
				IDataCursor accessRecordCursor = accessRecord.getCursor();
				String defaultAccess = IDataUtil.getString(accessRecordCursor, "default");
				if (defaultAccess != null) {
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

	/**
	 * Always false, so this deployer never reports a listener as already present.
	 */
	@Override
	protected boolean assetExists(String assetName) {
		return false;
	}

	/**
	 * Always empty; HTTPS listeners are only produced by extractForDynamicVariables.
	 */
	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages)
			throws DeployerException {
		return new ArrayList<>();
	}

}
