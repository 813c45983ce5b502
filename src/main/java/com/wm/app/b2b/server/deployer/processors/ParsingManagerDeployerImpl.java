/*
 * Exports and imports the server's parsing settings, which live in the single config file
 * parsing.cnf. extract reads the file when it exists and builds one component carrying six fixed
 * settings as substitutable properties. It also stores the file's full value set in the export
 * archive under that component's name. extractForDynamicVariables returns a Function that does the
 * same work later, under a different component label. deploy walks the components of this
 * implementation type, overlays their property values on the stored values and sends the result to
 * the parsing save service. The small overrides supply the folder, type, service and file names
 * that the base class works with.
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
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Values;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class ParsingManagerDeployerImpl extends AbstractDeployerImpl {

    /**
     * Resolved through the file handler's resources by extract, extractForDynamicVariables,
     * getParserSettingsAsIData and getConfigFile alike.
     */
    private static final String PARSING_CONFIG_FILE = "parsing.cnf";

	/**
	 * Generate name for Parsing Settings component
	 */
	private ComponentConfig createComponentConfigForParsing(Values parsingData) {
	    String component = "Configuration";
		// The name is built only from "Parsing" and a fixed label and never from the file's
		// contents, so every extract produces the same single component name.
		ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(DeployerUtils.formRuntimeComponentName("Parsing", component), getAssetImplementationType());
		componentCfg.setDisplayName(component);
		return componentCfg;
	}

	/**
	 * Generate name for Parsing Settings component
	 */
	private ComponentConfig createComponentConfigForParsingDynamicVariables(Values parsingData) {
        String component = "xmlstore";
		// Differs from createComponentConfigForParsing only in the label "xmlstore", so the
		// dynamic-variable export names its component differently from the plain export.
		ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(DeployerUtils.formRuntimeComponentName("Parsing", component), getAssetImplementationType());
		componentCfg.setDisplayName(component);
		return componentCfg;
	}

	/**
	 * Add parameters defined in parsing.cnf file to {@link ComponentConfig}'s
	 * substitutable parameters.
	 *
	 * @param componentConfig
	 * @param parsingValues
	 * @throws PasswordManagerException
	 */
	private void addSubstitutableParameter(ComponentConfig componentConfig, Values parsingValues) throws PasswordManagerException {
		// Each of the six keys becomes a property even when parsing.cnf lacks it: a missing key
		// yields an empty string, so a file without useCache still gives a useCache property with
		// value "".
		String propValue = parsingValues.getString("defaultPartitionBytes");
		componentConfig.addProperty(new PropertyConfig("defaultPartitionBytes", (propValue != null) ? propValue : "", getDisplayName("defaultPartitionBytes")));
		propValue = parsingValues.getString("useCache");
		componentConfig.addProperty(new PropertyConfig("useCache", (propValue != null) ? propValue : "", getDisplayName("useCache")));
		propValue = parsingValues.getString("maximumHeapBytes");
		componentConfig.addProperty(new PropertyConfig("maximumHeapBytes", (propValue != null) ? propValue : "", getDisplayName("maximumHeapBytes")));
		propValue = parsingValues.getString("maximumDocBytes");
		componentConfig.addProperty(new PropertyConfig("maximumDocBytes", (propValue != null) ? propValue : "", getDisplayName("maximumDocBytes")));
		propValue = parsingValues.getString("maximumBigMemoryBytes");
		componentConfig.addProperty(new PropertyConfig("maximumBigMemoryBytes", (propValue != null) ? propValue : "", getDisplayName("maximumBigMemoryBytes")));
		propValue = parsingValues.getString("useBigMemory");
		componentConfig.addProperty(new PropertyConfig("useBigMemory", (propValue != null) ? propValue : "", getDisplayName("useBigMemory")));
	}

    @Override
    public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {

        List<ComponentConfig> parsingConfig = new ArrayList<>();
        // These counters feed only the summary message; at most one component exists, so the
        // result is 1/0, 0/1 or 0/0.
        int successCount = 0, failCount = 0;

        File parsingFile = fileHandler.getResources().getConfigFile(PARSING_CONFIG_FILE);
        // When parsing.cnf is absent nothing is extracted, an empty list is returned and the
        // summary reports 0 successes and 0 failures.
        if (parsingFile.exists()) {
            // This read sits outside the try, so a DeployerException here leaves extract instead
            // of being counted as a failure.
            Values parsingValues = fileHandler.getFileAsValues(parsingFile);
            ComponentConfig componentConfig = createComponentConfigForParsing(parsingValues);
            try {
                // Adding substitutable Parameters and dirived properties.
                addSubstitutableParameter(componentConfig, parsingValues);
                // Stores the complete value set, not just the six properties, under the
                // component's name; deploy later starts from the per-component values that
                // getValuesFromComponent returns.
                addDataToZipFile(parsingValues, componentConfig.getName(), fileHandler);

                //Adding the componentConfig to the parsing config list
                parsingConfig.add(componentConfig);
                // The component is returned and counted only after both the properties and the
                // archive write succeed.
                successCount ++;
            } catch (Exception ex) {
                // On failure the component is reported in messages and left out of the returned
                // list.
                handleErrorOnExtract(messages, ex, componentConfig);
                failCount ++;
            }
        }
        handleSummaryOnExtract(messages, successCount, failCount);
        return parsingConfig;
    }

    @Override
    public Function<DeployerExportParams, List<ComponentConfig>> extractForDynamicVariables() throws DeployerException {

        // The lambda runs only when the caller applies it, and it takes the file handler and
        // message list from the parameters it is given at that point.
        return (deployerExportParams) -> {
            List<ComponentConfig> parsingConfig = new ArrayList<>();
            int successCount = 0, failCount = 0;

            FileHandler fileHandler = deployerExportParams.getFileHandler();
            File parsingFile = fileHandler.getResources().getConfigFile(PARSING_CONFIG_FILE);
            if (parsingFile.exists()) {
                Values parsingValues = null;
                try {
                    // A Function cannot throw a checked exception, so a read failure is wrapped in
                    // RuntimeException and escapes to the caller instead of being counted in
                    // failCount.
                    parsingValues = fileHandler.getFileAsValues(parsingFile);
                } catch (DeployerException e) {
                    throw new RuntimeException(e);
                }
                ComponentConfig componentConfig = createComponentConfigForParsingDynamicVariables(parsingValues);
                try {
                    // Adding substitutable Parameters and dirived
                    // properties.
                    addSubstitutableParameter(componentConfig, parsingValues);
                    addDataToZipFile(parsingValues, componentConfig.getName(), fileHandler);
                    //Adding the componentConfig to the parsing config list
                    parsingConfig.add(componentConfig);
                    successCount++;
                } catch (Exception ex) {
                    handleErrorOnExtract(deployerExportParams.getMessages(), ex, componentConfig);
                    failCount++;
                }
            }
            handleSummaryOnExtract(deployerExportParams.getMessages(), successCount, failCount);
            return parsingConfig;
        };
    }

    @Override
    public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {

    	//Retrieving from output folder
        String dirNm = getOutputFolderName();
        int successCount = 0, failCount = 0;

        //Get a list of componentConfig
        List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
        IData outData = null;
        String message, status = null;
        Values parsingConfig = null;
        AcdlReportMessage.MessageType messageType = null;
        for (ComponentConfig component: components) {
        	try {
        		// Starts from the values stored for this component in the output folder named by
        		// getOutputFolderName.
        		parsingConfig = getValuesFromComponent(component, fileHandler, dirNm);

        		//Update Sub value pairs for parsing config from component Config
        		List<PropertyConfig> properties = component.getProperties();
        		for (PropertyConfig propertyConfig : properties) {
        			// Property values overwrite stored entries with the same key, so substituted
        			// values win: a stored useCache of "true" with a property value of "false"
        			// sends "false".
        			parsingConfig.put(propertyConfig.getName(), propertyConfig.getValue());
				}

        		// Sends the merged values to the wm.server.parsing interface's saveSettings
        		// service.
        		outData = executeService(getServiceInterfaceName(), getAddOrUpdateServiceName(), parsingConfig, component, messages);

        		message = IDataUtil.getString(outData.getCursor(), "message");
        		status = IDataUtil.getString(outData.getCursor(), "status");
        		messageType = null;
        		//is Success?
        		if (status != null && status.equals("SUCCESS")) {
        			successCount ++;
        			messageType = AcdlReportMessage.MessageType.MESSAGE;
        		} else {
        			failCount ++;
        			messageType = AcdlReportMessage.MessageType.ERROR;
        		}
        		// A message is reported only when it is non-empty, typed MESSAGE or ERROR to match
        		// the status.
        		if (message != null && message.length() > 0) {
        			messages.add(new AcdlReportMessage(messageType, message, component.getName(), component.getImplementationType()));
        		}
        	} catch (Exception e) {
        		// Any exception raised while loading values, calling the service or reading its
        		// output is reported for this component and counted as a failure, and the loop
        		// moves on to the next component.
        		handleErrorOnDeploy(messages, e, component);
        		failCount ++;
        	}
        }
        handleSummaryOnDeploy(messages, successCount, failCount);
    }

	/**
	 * @see {@link AbstractDeployerImpl#assetExists(String)}
	 */
	@Override
	protected boolean assetExists(String assetName) {
		// Reports a parsing asset as present for every name.
		return true;
	}

	/**
	 * @see AbstractDeployerImpl#getOutputFolderName()
	 */
	@Override
	protected String getOutputFolderName() {
		return "parsing";
	}

	/**
	 * @see AbstractDeployerImpl#getAssetImplementationType()
	 */
	@Override
	public String getAssetImplementationType() {
		return "isparsing";
	}

	/**
	 * @see AbstractDeployerImpl#getServiceInterfaceName()
	 */
	@Override
	protected String getServiceInterfaceName() {
		return "wm.server.parsing";
	}

	/**
	 * @see AbstractDeployerImpl#getAddOrUpdateServiceName()
	 */
	@Override
	protected String getAddOrUpdateServiceName() {
		return "saveSettings";
	}

	/**
	 * @see AbstractDeployerImpl#deleteAsset(String, String, List)
	 */
	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
    	// The delete service expects the asset name under the key alias.
    	IData in = IDataFactory.create(new Object[][] {{"alias", assetName}});
    	try {
    		IData out = executeService(getServiceInterfaceName(), "deleteParsingConfig", in);
    		//Collect output messages
            addDeleteMessageFromIData(messages, out, "message", assetId);
    	} catch (Exception e) {
    		// Any failure from the service call or from collecting its messages is wrapped, so
    		// callers only see DeployerException.
    		throw new DeployerException(e);
    	}
    }

	/**
	 * Returns null when parsing.cnf does not exist, and the file's values otherwise.
	 */
	private IData getParserSettingsAsIData(FileHandler fileHandler) throws DeployerException {

		IData parsingIData = null;
        try {
        	File parsingFile = fileHandler.getResources().getConfigFile(PARSING_CONFIG_FILE);
        	if (parsingFile.exists()) {
        		parsingIData = fileHandler.getFileAsValues(parsingFile);
        	}
        	return parsingIData;
        } catch(Exception ex) {
        	throw new DeployerException(ex);
        }
    }

	/**
	 * Standalone runner: it prints defaultPartitionBytes and then runs extract. If the config file
	 * is missing, parsingData is null, and the resulting NullPointerException is caught and
	 * printed.
	 */
	public static void main(String[] args) throws Exception {

		try {

			ParsingManagerDeployerImpl parsingDeployer = new ParsingManagerDeployerImpl();
			FileHandler fileHandler = new FileHandler("C:/svn/trunk/server/product/", "C:/svn/trunk/server/product/replicate/deployer/work_manual");

			IData parsingData = parsingDeployer.getParserSettingsAsIData(fileHandler);
			String defPart = IDataUtil.getString(parsingData.getCursor(), "defaultPartitionBytes");
			System.out.println("ParsingManagerImpl.main(), defaultPartitionBytes:"+ defPart);

        	List<AcdlReportMessage> messages = new ArrayList<> ();
        	parsingDeployer.extract(fileHandler, messages);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The file that has parsing config details.
	 */
	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		return fileHandler.getResources().getConfigFile(PARSING_CONFIG_FILE);
	}
}
