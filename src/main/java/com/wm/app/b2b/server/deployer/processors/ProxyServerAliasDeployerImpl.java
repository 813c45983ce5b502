/*
 * Exports and imports the proxy server aliases stored in proxy.cnf. Both extract paths enumerate
 * the file's top-level entries and build one component per alias, named from its proxyAlias value.
 * Each component gets host, port, username and a secure password property resolved from the
 * alias's password handle; the handle is removed before the values are archived. The
 * dynamic-variable path also adds non-empty fields from a fixed set as dynamic properties. deploy
 * overlays properties on the stored values and calls the createProxyServerAlias service, while
 * deleteAsset and assetExists go directly through ISProxyManager.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerExportParams;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.util.ISProxyManager;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public class ProxyServerAliasDeployerImpl extends AbstractDeployerImpl {
	
	/**
	 * Serves in deploy both as the expected value and as the output key it is read from.
	 */
	private static final String SUCCESS = "SUCCESS";
	
	/**
	 * A shared static HashSet: these fields become dynamic properties only in the dynamic-variable
	 * export, and their iteration order is not fixed.
	 */
	static private final Set<String> dynamicVariableFields = new HashSet<>();

    static {
		dynamicVariableFields.add("protocol");
		dynamicVariableFields.add("ftpType");
		dynamicVariableFields.add("socksVersion");
		dynamicVariableFields.add("isDefault");
		dynamicVariableFields.add("status");
    }
	
	
	/**
	 * Generate name for ProxyServerAlias component
	 */
	private ComponentConfig createComponentConfigForProxyAlias(Values aliasData) {
		// Other deployers reference the alias through addProxyAliasReference, which builds the
		// same "ProxyServerAlias" runtime name from the alias, so the two name forms must stay in
		// step.
		String aliasName = aliasData.getString("proxyAlias");
		ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(DeployerUtils.formRuntimeComponentName("ProxyServerAlias", aliasName), getAssetImplementationType());
		componentCfg.setDisplayName(aliasName);
		return componentCfg;
	}

	/**
	 * Add parameters fields of a proxy server alias to {@link ComponentConfig}'s
	 * substitutable parameters.
	 *
	 * @param componentConfig
	 * @param proxyServerAlias
	 * @throws PasswordManagerException
	 */
	private void addSubstitutableParameter(ComponentConfig componentConfig, Values proxyServerAlias, boolean isForDynamicVariables) throws PasswordManagerException {
		String propValue = proxyServerAlias.getString("host");
		componentConfig.addProperty(new PropertyConfig("host", (propValue != null) ? propValue : "", getDisplayName("host")));
		propValue = proxyServerAlias.getString("port");
		componentConfig.addProperty(new PropertyConfig("port", (propValue != null) ? propValue : "", getDisplayName("port")));
		propValue = proxyServerAlias.getString("username");
		componentConfig.addProperty(new PropertyConfig("username", (propValue != null) ? propValue : "", getDisplayName("username")));
		// The password must be resolved before the handle is removed from the same Values. Both
		// extract paths call addDataToZipFile after this method, so the archived values never
		// contain the handle.
		propValue = DeployerUtils.retrievePasswordFromHandle(proxyServerAlias.getString("handle"));
		proxyServerAlias.remove("handle");
		PropertyConfig property = new PropertyConfig("password", (propValue != null)? propValue : "", getDisplayName("password"));
		// Marks the password property as secure, unlike the host, port and username properties.
		property.setSecure(true);
		componentConfig.addProperty(property);
		// Only the dynamic-variable export adds these extra fields; plain extract passes false and
		// gets the four fixed properties only.
		if(isForDynamicVariables){
		dynamicVariableFields.forEach(entry -> {
			String fieldName = entry;
			Object fieldValue = proxyServerAlias.getString(fieldName);
			// A field that is missing or empty is skipped: an alias without socksVersion gets no
			// socksVersion property.
			if (fieldValue != null && !fieldValue.toString().isEmpty()) {
				PropertyConfig dynamicVariableProperty = new PropertyConfig(fieldName, fieldValue.toString(), getDisplayName(fieldName));
				// The dynamic variable key is the field name itself, such as "protocol".
				dynamicVariableProperty.setDynamicVariableKey(fieldName);
				dynamicVariableProperty.setDynamic(true);
				componentConfig.addProperty(dynamicVariableProperty);
			}
		});
	}
	}

    @Override
    public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {

        List<ComponentConfig> proxyServerAliases = new ArrayList<>();
        int successCount = 0, failCount = 0;

        File proxyCnfFile = fileHandler.getResources().getConfigFile("proxy.cnf");
        // This read is outside any try and the file's existence is not checked, so a read failure
        // leaves extract as a DeployerException.
        Values proxyAliasesValues = fileHandler.getFileAsValues(proxyCnfFile);
        // Each top-level element is cast to Values and treated as one alias's settings.
        for (Enumeration e = proxyAliasesValues.elements(); e.hasMoreElements(); ) {
            Values proxyServerAlias = (Values) e.nextElement();
            ComponentConfig componentConfig = createComponentConfigForProxyAlias(proxyServerAlias);
            try {
                // Adding substitutable Parameters and dirived properties.
                addSubstitutableParameter(componentConfig, proxyServerAlias, false);
                addDataToZipFile(proxyServerAlias, componentConfig.getName(), fileHandler);

                //Adding the componentConfig to proxyServerAliases
                proxyServerAliases.add(componentConfig);
                successCount ++;
            } catch (Exception ex) {
                handleErrorOnExtract(messages, ex, componentConfig);
                failCount ++;
            }
        }
        handleSummaryOnExtract(messages, successCount, failCount);
        return proxyServerAliases;
    }

    @Override
    public Function<DeployerExportParams, List<ComponentConfig>> extractForDynamicVariables() throws DeployerException {

        return (deployerExportParams) -> {
            List<ComponentConfig> proxyServerAliases = new ArrayList<>();
            FileHandler fileHandler = deployerExportParams.getFileHandler();
            int successCount = 0, failCount = 0;

            File proxyCnfFile = fileHandler.getResources().getConfigFile("proxy.cnf");
			// Unlike extract, a failure reading proxy.cnf is caught here and counted as a single
			// failure, and the summary is still added.
			try {
				Values proxyAliasesValues = fileHandler.getFileAsValues(proxyCnfFile);
            for (Enumeration e = proxyAliasesValues.elements(); e.hasMoreElements();) {
                Values proxyServerAlias = (Values) e.nextElement();
                ComponentConfig componentConfig = createComponentConfigForProxyAlias(proxyServerAlias);
                try {
                    // Adding substitutable Parameters and dirived
                    // properties.
                    addSubstitutableParameter(componentConfig, proxyServerAlias, true);
                    addDataToZipFile(proxyServerAlias, componentConfig.getName(), fileHandler);

                    // Adding the componentConfig to proxyServerAliases
                    proxyServerAliases.add(componentConfig);
                    successCount++;
                } catch (Exception ex) {
                    handleErrorOnExtract(deployerExportParams.getMessages(), ex, componentConfig);
                    failCount++;
                }
            }
			} catch (Exception e) {
				failCount++;
			}
            handleSummaryOnExtract(deployerExportParams.getMessages(), successCount, failCount);
            return proxyServerAliases;
        };
    }

    @Override
    public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {

    	//Retriving from output folder
        String dirNm = getOutputFolderName();
        int successCount = 0, failCount = 0;

        //Get a list of componentConfig
        List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
        IData outData = null;
        String message = null;
        AcdlReportMessage.MessageType status = null;
        Values proxyServerAlias = null;

        for (ComponentConfig component: components) {
        	try {
        		// Starts from the values archived for this component in the proxyserveraliases
        		// output folder.
        		proxyServerAlias  = getValuesFromComponent(component, fileHandler, dirNm);
        		List<PropertyConfig> properties = component.getProperties();
        		for (PropertyConfig propertyConfig : properties) {
        			// Property values replace the stored entries, so a substituted host, port or
        			// password is what gets sent to the service.
        			proxyServerAlias.put(propertyConfig.getName(), propertyConfig.getValue());
				}
        		outData = executeService(getServiceInterfaceName(), getAddOrUpdateServiceName(), proxyServerAlias, component, messages);
        		message = IDataUtil.getString(outData.getCursor(), "message");
        		// A message is reported only when non-empty. It is typed ERROR unless the output's
        		// "SUCCESS" key holds "SUCCESS".
        		if (message != null && message.length() > 0) {
					status = AcdlReportMessage.MessageType.ERROR;
					if (SUCCESS.equals(IDataUtil.getString(outData.getCursor(), SUCCESS)))
						status = AcdlReportMessage.MessageType.SUCCESS;
					
					messages.add(new AcdlReportMessage(status, message, component.getName(),
							component.getImplementationType()));
				}
        		// Success is counted whenever the service call and the output read finish without
        		// an exception, whatever message type was reported.
        		successCount ++;
        	} catch (Exception e) {
        		handleErrorOnDeploy(messages, e, component);
        		failCount ++;
        	}
        }
        handleSummaryOnDeploy(messages, successCount, failCount);
    }

	/**
	 * @see AbstractDeployerImpl#getOutputFolderName()
	 */
	@Override
	protected String getOutputFolderName() {
		return "proxyserveraliases";
	}

	/**
	 * @see AbstractDeployerImpl#getAssetImplementationType()
	 */
	@Override
	public String getAssetImplementationType() {
		return "isproxyserveralias";
	}

	/**
	 * @see AbstractDeployerImpl#getServiceInterfaceName()
	 */
	@Override
	protected String getServiceInterfaceName() {
		return "wm.server.proxy";
	}

	/**
	 * @see AbstractDeployerImpl#getAddOrUpdateServiceName()
	 */
	@Override
	protected String getAddOrUpdateServiceName() {
		return "createProxyServerAlias";
	}

	/**
	 * Nothing is added for a null or empty alias. Otherwise the reference uses the same runtime
	 * name that createComponentConfigForProxyAlias builds, with the relation "run".
	 */
	public static void addProxyAliasReference(ComponentConfig componentConfig, String proxyAlias) {
		if (!Strings.isEmpty(proxyAlias))
			componentConfig.addReference(proxyAlias, DeployerUtils.formRuntimeComponentName("ProxyServerAlias", proxyAlias), proxyAlias, "run");
	}

	/**
	 * Config file for the proxy server aliases.
	 */
	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		return fileHandler.getResources().getConfigFile("proxy.cnf");
	}

	/**
	 * @see {@link AbstractDeployerImpl#deleteAsset(String, String, List)}
	 */
	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
		try {
			//If entry exittance on proxy.cnf go for delete
			Values vals = ISProxyManager.getProxyDetails(assetName);
			if (vals != null)
				ISProxyManager.deleteProxyServer(assetName);

		}catch(Exception e) {
            // Failures from the lookup or the delete are wrapped, so callers only see
            // DeployerException.
            throw new DeployerException(e);
		}
	}

	/**
	 * @see {@link AbstractDeployerImpl#assetExists(String)}
	 */
	@Override
	protected boolean assetExists(String assetName) {
		// Existence is checked against the running server's proxy aliases, not against proxy.cnf
		// in the export.
		return ISProxyManager.aliasExists(assetName);
	}
}
