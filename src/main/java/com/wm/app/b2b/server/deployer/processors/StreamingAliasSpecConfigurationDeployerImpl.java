/*
 * Exports the same streaming alias list as the plain alias deployer, but as "isstreamingaliasspec"
 * components that flatten each alias's subjects into dynamic properties. Every subject contributes
 * properties keyed by its referenceId: the topic name, the alias name, and, for the optional key
 * and value coders, the coder type, its display type and a comma-joined name=value list of
 * parameters. After all subjects are processed, the raw alias data is written to the archive under
 * the component's name. Failures are counted per alias, and a summary is reported at the end.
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

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class StreamingAliasSpecConfigurationDeployerImpl extends AbstractDeployerImpl {

	static final String STREAMING_CONFIG_KEY = "aliasDataList";
	static final String NAME ="name";
	static final String DESCRIPTION ="description";

	static final String SUBJECTS ="subjects";
	static final String REFERENCEID ="referenceId";
	static final String TOPICNAME ="topicName";
	static final String ALIASNAME ="aliasName";
	static final String KEYCODER ="keyCoder";
	static final String TYPE ="type";
	static final String KEYCODER_TYPE ="keyCoder_type";
	static final String TYPE_DISPLAY ="type_display";
	static final String KEYCODER_TYPE_DISPLAY = "keyCoder_type_display";
	static final String PARAMETERS = "parameters";
	static final String NAMEVALUE = "nameValue";
	static final String VALUE = "value";
	static final String KEYCODERNVP = "keyCoderNVP";
	static final String VALUECODER = "valueCoder";
	static final String VALUECODER_TYPE = "valueCoder_type";
	static final String VALUECODER_TYPE_DISPLAY = "valueCoder_type_display";
	static final String VALUECODERNVP = "valueCoderNVP";
	@Override
	public String getAssetImplementationType() {
		return "isstreamingaliasspec";
	}

	@Override
	public Function<DeployerExportParams, List<ComponentConfig>> extractForDynamicVariables() throws DeployerException {
		return deployerExportParams -> {
			ArrayList<ComponentConfig> streamingAliasSpecConfigs = new ArrayList<>();
			FileHandler fileHandler = deployerExportParams.getFileHandler();
			StreamingSubsystem streamingSubsystem = StreamingSubsystem.getInstance();
			IData streamingData = streamingSubsystem.getRuntimeConfiguration().getAsData();
			IDataCursor streamingDataCur = streamingData.getCursor();
			int successCount = 0;
			int failCount = 0;
			// Declared outside the loop so the catch block can hand the config under construction
			// to the error handler.
			ComponentConfig config = null;
			IData[] streamingAliasIDatas = IDataUtil.getIDataArray(streamingDataCur, STREAMING_CONFIG_KEY);
			// A configuration without an alias list yields an empty result and no summary message.
			if (streamingAliasIDatas == null) return streamingAliasSpecConfigs;

			for (int i = 0 ; i< streamingAliasIDatas.length ; i++) {
				try {
					IData streamingAliasData = streamingAliasIDatas[i];
					IDataCursor streamingAliasDataCur = streamingAliasData.getCursor();
					String aliasName = IDataUtil.getString(streamingAliasDataCur, NAME);
					String aliasDesc= IDataUtil.getString(streamingAliasDataCur, DESCRIPTION);
					String packageName = IDataUtil.getString(streamingAliasDataCur, "package");
					config = ComponentConfigFactory.createComponentConfig(DeployerUtils.formRuntimeComponentName("streamingAliasSpec", aliasName), getAssetImplementationType());
					config.setDisplayName(aliasDesc);
					config.setDynamicVariableKey(aliasName);
					config.setPackageName(packageName);
					// The subjects array is dereferenced without a null check, so an alias lacking
					// subjects throws a NullPointerException that the catch below records as a
					// failed extraction for that alias.
					IData[] subjects = IDataUtil.getIDataArray(streamingAliasDataCur, SUBJECTS);
					for(int j=0 ; j<subjects.length ;j++) {
						IData subject = subjects[j];
						IDataCursor subjectCur = subject.getCursor();
						// The referenceId is the prefix for every property this subject adds; for
						// referenceId "s1" the topic becomes "s1.topicName".
						String subjectId = IDataUtil.getString(subjectCur, REFERENCEID);
						String subjectTopicName  = IDataUtil.getString(subjectCur, TOPICNAME);
						String subjectAliasName = IDataUtil.getString(subjectCur, ALIASNAME);
						// The reference id is also stored as its own property, for example
						// "s1.referenceId" with value "s1".
						addPropertyToConfig(config, subjectId, REFERENCEID, subjectId);
						addPropertyToConfig(config, subjectId, TOPICNAME, subjectTopicName);
						addPropertyToConfig(config, subjectId, ALIASNAME, subjectAliasName);

						// A key coder is optional; when it is absent, no key coder properties are
						// added for this subject.
						IData keyCoderIData = IDataUtil.getIData(subjectCur , KEYCODER);
						if (keyCoderIData != null) {
							IDataCursor keyCoderCur = keyCoderIData.getCursor();
							String keyCoderType = IDataUtil.getString(keyCoderCur, TYPE);
							addPropertyToConfig(config, subjectId, KEYCODER_TYPE, keyCoderType);

							String keyCoderTypeDisplay = IDataUtil.getString(keyCoderCur, TYPE_DISPLAY);
							addPropertyToConfig(config, subjectId, KEYCODER_TYPE_DISPLAY, keyCoderTypeDisplay);

							IData keyCoderParameters = IDataUtil.getIData(keyCoderCur, PARAMETERS);
							if (keyCoderParameters != null) {
								IDataCursor keyCoderParametersCur = keyCoderParameters.getCursor();
								IData[] keyCoderParametersNameValues = IDataUtil.getIDataArray(keyCoderParametersCur, NAMEVALUE);
								if (keyCoderParametersNameValues != null) {
									// Parameters are joined as name=value pairs, skipping any
									// whose value is null or the literal text "null". A comma is
									// placed only between kept pairs: a=1, b=null, c=2 gives
									// "a=1,c=2". If every pair is skipped, the empty string is
									// passed on and addPropertyToConfig drops it.
									String keyCoderNVPs = "";
									for (int k = 0; k < keyCoderParametersNameValues.length; k++) {
										IData keyCoderParameter = keyCoderParametersNameValues[k];
										IDataCursor keyCoderParameterCur = keyCoderParameter.getCursor();
										String keyCoderParameterName = IDataUtil.getString(keyCoderParameterCur, NAME);
										String keyCoderParameterValue = IDataUtil.getString(keyCoderParameterCur, VALUE);
										if (keyCoderParameterValue != null && !"null".equals(keyCoderParameterValue)){
											if (!keyCoderNVPs.isEmpty()){
												keyCoderNVPs += ",";
											}
											keyCoderNVPs += keyCoderParameterName + "=" +keyCoderParameterValue;
										}
									}
									addPropertyToConfig(config, subjectId, KEYCODERNVP, keyCoderNVPs);
								}
							}
						}

						// The value coder is handled exactly like the key coder above, but under
						// the valueCoder property names.
						IData valueCoderIData = IDataUtil.getIData(subjectCur , VALUECODER);
						if (valueCoderIData != null) {
							IDataCursor valueCoderCur = valueCoderIData.getCursor();
							String valueCoderType = IDataUtil.getString(valueCoderCur, TYPE);
							addPropertyToConfig(config, subjectId, VALUECODER_TYPE, valueCoderType);

							String valueCoderTypeDisplay = IDataUtil.getString(valueCoderCur, TYPE_DISPLAY);
							addPropertyToConfig(config, subjectId, VALUECODER_TYPE_DISPLAY, valueCoderTypeDisplay);

							IData valueCoderParameters = IDataUtil.getIData(valueCoderCur, PARAMETERS);
							if (valueCoderParameters != null) {
								IDataCursor valueCoderParametersCur = valueCoderParameters.getCursor();
								IData[] valueCoderParametersNameValues = IDataUtil.getIDataArray(valueCoderParametersCur, NAMEVALUE);
								if (valueCoderParametersNameValues != null) {
									String valueCoderNVPs = "";
									for (int k = 0; k < valueCoderParametersNameValues.length; k++) {
										IData valueCoderParameter = valueCoderParametersNameValues[k];
										IDataCursor valueCoderParameterCur = valueCoderParameter.getCursor();
										String valueCoderParameterName = IDataUtil.getString(valueCoderParameterCur, NAME);
										String valueCoderParameterValue = IDataUtil.getString(valueCoderParameterCur, VALUE);
										if (valueCoderParameterValue != null && !"null".equals(valueCoderParameterValue)){
											if (!valueCoderNVPs.isEmpty()){
												valueCoderNVPs += ",";
											}
											valueCoderNVPs += valueCoderParameterName + "=" +valueCoderParameterValue;
										}
									}
									addPropertyToConfig(config, subjectId, VALUECODERNVP, valueCoderNVPs);
								}
							}
						}

						// Only the subject's cursor is destroyed here, once all of its properties
						// have been read.
						subjectCur.destroy();
					}
					// The archive entry is written only after every subject has been processed, so
					// an alias that fails partway through has no archive entry and is not added to
					// the result.
					addDataToZipFile(streamingAliasData, config.getName(), fileHandler);
					streamingAliasSpecConfigs.add(config);
					successCount ++;
				} catch (Exception ex) {
					handleErrorOnExtract(deployerExportParams.getMessages(), ex, config);
					failCount ++;
				}
			}
			handleSummaryOnExtract(deployerExportParams.getMessages(), successCount, failCount);
			return streamingAliasSpecConfigs;
		};
	}

	/**
	 * Skips null or empty values. The key subjectId + "." + fieldName serves as both the property
	 * name and the dynamic variable key. The display name is looked up from the bare field name,
	 * so all subjects share one label per field. A null subjectId yields keys such as
	 * "null.topicName", following Java string concatenation.
	 */
	private void addPropertyToConfig(ComponentConfig config, String subjectId, String fieldName, String fieldValue) {
		if (fieldValue != null && !fieldValue.toString().isEmpty()){
			String key = subjectId+"."+fieldName;
			PropertyConfig dynamicVariableProperty = new PropertyConfig(key, fieldValue.toString(), getDisplayName(fieldName));
			dynamicVariableProperty.setDynamicVariableKey(key);
			dynamicVariableProperty.setDynamic(true);
			config.addProperty(dynamicVariableProperty);
		}
	}

	/**
	 * The file-based extract path produces no components for alias specs.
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
