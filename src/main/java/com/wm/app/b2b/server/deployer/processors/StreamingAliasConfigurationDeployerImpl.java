/*
 * Exports streaming alias definitions from the streaming subsystem's runtime configuration as
 * deployer components whose selected fields become dynamic variables. The function returned by
 * extractForDynamicVariables reads the "aliasDataList" array and builds one component config per
 * alias. For each alias it attaches the non-empty whitelisted fields as dynamic properties and
 * writes the raw alias data into the export archive through the file handler. Per-alias failures
 * and a closing summary go to the export messages. The file-based extract path returns an empty
 * list, and assetExists reports false.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerExportParams;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.app.b2b.server.streaming.StreamingSubsystem;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public class StreamingAliasConfigurationDeployerImpl extends AbstractDeployerImpl {

	static final String STREAMING_CONFIG_KEY = "aliasDataList";
	static final String NAME ="name";
	static final String DESCRIPTION ="description";

	@Override
	public String getAssetImplementationType() {
		return "isstreamingalias";
	}

	/**
	 * Only field names in this set become dynamic properties, so adding a name here exposes that
	 * alias field for substitution. Being a HashSet, the order in which properties are added is
	 * unspecified.
	 */
	private static final Set<String> dynamicVariableFields = new HashSet<>();
	static {
		dynamicVariableFields.add(NAME);
		dynamicVariableFields.add("package");
		dynamicVariableFields.add(DESCRIPTION);
		dynamicVariableFields.add("type");
		dynamicVariableFields.add("host");
		dynamicVariableFields.add("clientId");
		dynamicVariableFields.add("other_properties");
		dynamicVariableFields.add("other_runtime_properties");
		dynamicVariableFields.add("enabled");
		dynamicVariableFields.add("securityProtocol");
		dynamicVariableFields.add("truststoreAlias");
		dynamicVariableFields.add("keystoreAlias");
		dynamicVariableFields.add("keystoreKeyAlias");
	}

	@Override
	public Function<DeployerExportParams, List<ComponentConfig>> extractForDynamicVariables() throws DeployerException {
		// Nothing is read when extractForDynamicVariables is called; the runtime configuration is
		// read each time the caller applies the returned function.
		return deployerExportParams -> {
			ArrayList<ComponentConfig> streamingAliasConfigs = new ArrayList<>();
			FileHandler fileHandler = deployerExportParams.getFileHandler();
			StreamingSubsystem streamingSubsystem = StreamingSubsystem.getInstance();
			IData streamingData = streamingSubsystem.getRuntimeConfiguration().getAsData();
			IDataCursor streamingDataCur = streamingData.getCursor();
			int successCount = 0;
			int failCount = 0;
			// Declared outside the loop so the catch block can pass the config being built to the
			// error handler.
			ComponentConfig config = null;
			IData[] streamingAliasIDatas = IDataUtil.getIDataArray(streamingDataCur, STREAMING_CONFIG_KEY);
			// With no alias list the empty result is returned before any summary message is
			// written.
			if (streamingAliasIDatas == null) return streamingAliasConfigs;

			for (int i = 0 ; i< streamingAliasIDatas.length ; i++) {
				// Each alias is handled independently: an exception is recorded and counted as a
				// failure, and the loop moves on to the next alias.
				try {
					IData streamingAliasData = streamingAliasIDatas[i];
					IDataCursor streamingAliasDataCur = streamingAliasData.getCursor();
					String name = IDataUtil.getString(streamingAliasDataCur, NAME);
					String desc= IDataUtil.getString(streamingAliasDataCur, DESCRIPTION);
					String packageName = IDataUtil.getString(streamingAliasDataCur, "package");
					// The component name is derived from the "streamingAlias" prefix and the alias
					// name, while the dynamic variable key below is the bare alias name.
					config = ComponentConfigFactory.createComponentConfig(DeployerUtils.formRuntimeComponentName("streamingAlias", name), getAssetImplementationType());
					config.setDisplayName(desc);
					config.setDynamicVariableKey(name);
					config.setPackageName(packageName);
					addSubstitutableParameters(streamingAliasData, config);
					addDataToZipFile(streamingAliasData, config.getName(), fileHandler);
					streamingAliasConfigs.add(config);
					successCount ++;
				} catch (Exception ex) {
					handleErrorOnExtract(deployerExportParams.getMessages(), ex, config);
					failCount ++;
				}
			}
			handleSummaryOnExtract(deployerExportParams.getMessages(), successCount, failCount);
			return streamingAliasConfigs;
		};
	}

	/**
	 * Each whitelisted field present with a non-empty string form becomes a dynamic property whose
	 * name and key are the field name itself. Values are stored through toString, so a Boolean
	 * enabled flag of true is stored as "true". Null values and values whose string form is empty
	 * are skipped.
	 */
	private void addSubstitutableParameters(IData aliasData, ComponentConfig config) throws PasswordManagerException {
		IDataCursor cur = aliasData.getCursor();
		dynamicVariableFields.forEach(entry -> {
			String fieldName = entry;
			Object fieldValue = IDataUtil.get(cur, fieldName);
			if (fieldValue != null && !fieldValue.toString().isEmpty()){
				PropertyConfig dynamicVariableProperty = new PropertyConfig(fieldName,
						fieldValue.toString(), getDisplayName(fieldName));
				dynamicVariableProperty.setDynamicVariableKey(fieldName);
				dynamicVariableProperty.setDynamic(true);
				config.addProperty(dynamicVariableProperty);
			}
		});
		// The cursor is destroyed only after forEach has finished reading every field.
		cur.destroy();
	}

	/**
	 * The file-based extract path yields no components for this asset type.
	 */
	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages)
			throws DeployerException {
		return new ArrayList<>();
	}

	@Override
	protected boolean assetExists(String assetName) {
		return false;
	}
}
