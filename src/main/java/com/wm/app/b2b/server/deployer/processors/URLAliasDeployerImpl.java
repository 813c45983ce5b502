/*
 * Moves URL aliases between a server and deployment archives. extract reads urlalias.cnf from each
 * package's config directory and from the server config. It turns each alias into a
 * ComponentConfig plus an IData record that is written to the archive. extractForDynamicVariables
 * does the same for package aliases only, and also exposes each alias's paths as properties.
 * deploy takes one snapshot of the server's aliases through listAlias. For each archived alias it
 * then reshapes the stored record and calls addAlias or updateAlias. deleteAsset removes an alias
 * by name through deleteAlias.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.URLAliasAdmin;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerExportParams;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.Function;

public class URLAliasDeployerImpl extends AbstractDeployerImpl {

    public static final String URL_ALIAS_KEY = "alias";
    public static final String URL_OLD_ALIAS_KEY = "oldAlias";
    public static final String URL_ALIAS_PATH_KEY = "urlPath";
    public static final String URL_ALIAS_PACKAGE_NAME_KEY = "package";
    public static final String URL_ALIAS_ASSOCIATION_KEY = "association";
    public static final String URL_ALIAS_PORT_MAP_KEY = "portMap";
    public static final String URL_ALIAS_PORT_MAP_STRING_LIST_KEY = "portMapStringList";
    /**
     * Association codes. getUrlAliasAsIData writes "0" for aliases read from the server config and
     * "1" for aliases read from a package. transformToServiceInputs reads the code back to decide
     * which package name to send.
     */
    public static final String URL_ALIAS_ASSOCIATION_TYPE_SERVER = "0";
    public static final String URL_ALIAS_ASSOCIATION_TYPE_PACKAGE = "1";
    /**
     * Sent as the package name in deploy whenever the stored association is the server code,
     * because server aliases are stored with a null package.
     */
    public static final String URL_ALIAS_DEFAULT_PACKAGE_NAME = "WmRoot";

	@Override
    public String getAssetImplementationType() {
        // This type string does three jobs: it is the implementation type of every component
        // created here, it is the key deploy uses to select components, and it is the asset type
        // on error messages.
        return "isurlalias";
    }

    @Override
    protected String getOutputFolderName() {
        // Passed by deploy as dirNm to getIDataFromComponent when it reads each alias's stored
        // record.
        return "urlaliases";
    }

    @Override
    public boolean canExtractAssets(FileHandler fileHandler) {
        return true;
    }

    @Override
    public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
        List<ComponentConfig> urlAliasCfgs = new ArrayList<>();
        int successCount = 0;
        int failCount = 0;
        // get package specific url aliases
        Resources resources = fileHandler.getResources();
        // Package aliases are gathered first, one urlalias.cnf per package, in the order
        // getPackageList returns them.
        String[] pkgs = resources.getPackageList();
        for (String pkg : pkgs) {
            Values pkgUrlAliasesValues = null;
            try {
                // A DeployerException here is reported against the package and the loop moves on.
                // A null result only means the package has no urlalias.cnf, so nothing is added.
                pkgUrlAliasesValues = getPackageUrlAliasesAsValues(fileHandler, pkg, resources);
            } catch (DeployerException ex) {
                messages.add(
                        new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR,
                                ex.getMessage(),
                                pkg,
                                this.getAssetImplementationType(),
                                ex));
            }
            if (pkgUrlAliasesValues != null) {
                IDataCursor dCursor = pkgUrlAliasesValues.getCursor();
                while (dCursor.next()) {
                    ComponentConfig componentConfig = null;
                    String aliasKey = dCursor.getKey();
                    // Kept as Object because getUrlAliasAsIData branches on the runtime type.
                    // Package entries are IData holding urlPath and possibly portMap.
                    Object aliasValues = dCursor.getValue();
                    try {
                        // Assigned before the steps that can fail, so handleErrorOnExtract can
                        // name the component. If creation itself throws, the config is still null
                        // when the error is reported.
                        componentConfig = createComponentConfigForURLAlias(aliasKey, pkg);
                        // get alias as iData and add it to zip
                        IData pkgUrlAliasIData = getUrlAliasAsIData(aliasKey, aliasValues, pkg);
                        // The record is written under the component's runtime name, and the config
                        // is only collected after the write succeeds.
                        addDataToZipFile(pkgUrlAliasIData, componentConfig.getName(), fileHandler);
                        urlAliasCfgs.add(componentConfig);
                        successCount++;
                    } catch (Exception ex) {
                        handleErrorOnExtract(messages, ex, componentConfig);
                        failCount ++;
                    }
                }
                dCursor.destroy();
            }
        }

        // get server specific url aliases
        Values serverUrlAliasesValues = getServerUrlAliasesAsValues(fileHandler);
        if (serverUrlAliasesValues != null) {
            IDataCursor dCursor = serverUrlAliasesValues.getCursor();
            while (dCursor.next()) {
                ComponentConfig componentConfig = null;
                String aliasKey = dCursor.getKey();
                // In the server file each key is the alias name and each value is its path string.
                String aliasValue = (String) dCursor.getValue();
                try {
                    // A null package gives the component no package reference and makes
                    // getUrlAliasAsIData mark the record with the server association.
                    componentConfig = createComponentConfigForURLAlias(aliasKey, null);
                    // get alias as iData and add it to zip
                    IData serverUrlAliasIData = getUrlAliasAsIData(aliasKey, aliasValue, null);
                    addDataToZipFile(serverUrlAliasIData, componentConfig.getName(), fileHandler);
                    urlAliasCfgs.add(componentConfig);
                    successCount++;
                } catch (Exception ex) {
                    handleErrorOnExtract(messages, ex, componentConfig);
                    failCount ++;
                }
            }
            dCursor.destroy();
        }

        // The counts cover both package and server aliases together.
        handleSummaryOnExtract(messages, successCount, failCount);
        return urlAliasCfgs;
    }

    @Override
    public Function<DeployerExportParams, List<ComponentConfig>> extractForDynamicVariables() throws DeployerException
    {
        // Nothing is read until the returned function is applied. Messages go to the list carried
        // by the export params, not to a separate argument.
        return (deployerExportParams) -> {
            List<ComponentConfig> urlAliasCfgs = new ArrayList<>();
            int successCount = 0;
            int failCount = 0;
            FileHandler fileHandler = deployerExportParams.getFileHandler();

            // get package specific url aliases
            Resources resources = fileHandler.getResources();
            String[] pkgs = resources.getPackageList();
            for (String pkg : pkgs) {
                Values pkgUrlAliasesValues = null;
                try {
                    pkgUrlAliasesValues = getPackageUrlAliasesAsValues(fileHandler, pkg, resources);
                } catch (DeployerException ex) {
                    deployerExportParams.getMessages().add(
                            new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR,
                                    ex.getMessage(),
                                    pkg,
                                    this.getAssetImplementationType(),
                                    ex));
                }
                if (pkgUrlAliasesValues != null) {
                    IDataCursor dCursor = pkgUrlAliasesValues.getCursor();
                    while (dCursor.next()) {
                        ComponentConfig componentConfig = null;
                        String aliasKey = dCursor.getKey();
                        Object aliasValues = dCursor.getValue();
                        try {
                            componentConfig = createComponentConfigForURLAlias(aliasKey, pkg);
                            // Only this path sets the package name on the config. Server aliases
                            // are not extracted here at all.
                            componentConfig.setPackageName(pkg);

                            // A non-IData value throws ClassCastException here. The catch below
                            // counts it as a failure for this alias only.
                            IData aliasPathData = (IData) aliasValues;
                            IDataCursor apdCursor = aliasPathData.getCursor();
                            while (apdCursor.next()) {
                                if (URL_ALIAS_PATH_KEY.equals(apdCursor.getKey())) {
                                    componentConfig.addProperty(
                                            new PropertyConfig(URL_ALIAS_PATH_KEY, apdCursor.getValue().toString()));
                                } else if (URL_ALIAS_PORT_MAP_KEY.equals(apdCursor.getKey())) {
                                    IData portMap = (IData) apdCursor.getValue();
                                    IDataCursor portMapCursor = portMap.getCursor();
                                    while (portMapCursor.next()) {
                                        // Each port gets its own property named "<port>.urlPath".
                                        // For example, portMap {"5555": "/a"} yields the property
                                        // "5555.urlPath" = "/a" alongside the plain urlPath
                                        // property.
                                        componentConfig.addProperty(
                                                new PropertyConfig(portMapCursor.getKey() + "." + URL_ALIAS_PATH_KEY,
                                                        portMapCursor.getValue().toString()));
                                    }
                                    portMapCursor.destroy();
                                }
                            }
                            apdCursor.destroy();

                            // get alias as iData and add it to zip
                            IData pkgUrlAliasIData = getUrlAliasAsIData(aliasKey, aliasValues, pkg);
                            addDataToZipFile(pkgUrlAliasIData, componentConfig.getName(), fileHandler);
                            urlAliasCfgs.add(componentConfig);
                            successCount++;
                        } catch (Exception ex) {
                            handleErrorOnExtract(deployerExportParams.getMessages(), ex, componentConfig);
                            failCount++;
                        }
                    }
                    dCursor.destroy();
                }
            }

            handleSummaryOnExtract(deployerExportParams.getMessages(), successCount, failCount);
            return urlAliasCfgs;
        };
    }

    /**
     * The runtime name comes from formRuntimeComponentName with the "URLAlias" prefix. The display
     * name stays the raw alias key, and deploy compares that key against the server's alias list.
     */
    private ComponentConfig createComponentConfigForURLAlias(String componentName, String pkgName) throws DeployerException {
        ComponentConfig componentCfg = ComponentConfigFactory
                .createComponentConfig(
                        DeployerUtils.formRuntimeComponentName("URLAlias", componentName),
                        getAssetImplementationType());
        componentCfg.setDisplayName(componentName);

        if (pkgName != null) {
            // Package aliases get a "design" reference to the matching ISPackage component.
            componentCfg.addReference(pkgName, DeployerUtils
                            .formRuntimeComponentName("ISPackage", pkgName), pkgName,
                    "design");
        }

        return componentCfg;
    }

    /**
     * Builds the archived record: alias, urlPath, optional portMap, package and association, in
     * that order. This is the record transformToServiceInputs later reads back.
     */
    private IData getUrlAliasAsIData(String aliasKey, Object aliasPath, String pkgName) throws DeployerException {

        IData urlAliasIData = IDataFactory.create();
        IDataCursor dCursor = urlAliasIData.getCursor();

        // get alias
        dCursor.insertAfter(URL_ALIAS_KEY, aliasKey);

        // The value type tells the source apart: a String comes from the server config, anything
        // else is treated as a package entry's IData.
        if (aliasPath instanceof String) {
            // server alias
            dCursor.insertAfter(URL_ALIAS_PATH_KEY, aliasPath);
        } else {
            // package alias
            IData aliasPathData = (IData) aliasPath;
            IDataCursor apdCursor = aliasPathData.getCursor();
            // get url path
            if (apdCursor.first(URL_ALIAS_PATH_KEY)) {
                // A key missing from the package entry is simply left out of the record, with no
                // default value.
                dCursor.insertAfter(URL_ALIAS_PATH_KEY, apdCursor.getValue());
            }
            // get port map
            if (apdCursor.first(URL_ALIAS_PORT_MAP_KEY)) {
                dCursor.insertAfter(URL_ALIAS_PORT_MAP_KEY, apdCursor.getValue());
            }
            apdCursor.destroy();
        }

        // set package name
        dCursor.insertAfter(URL_ALIAS_PACKAGE_NAME_KEY, pkgName);
        // set association type
        if (pkgName == null) {
            dCursor.insertAfter(URL_ALIAS_ASSOCIATION_KEY, URL_ALIAS_ASSOCIATION_TYPE_SERVER);
        } else {
            dCursor.insertAfter(URL_ALIAS_ASSOCIATION_KEY, URL_ALIAS_ASSOCIATION_TYPE_PACKAGE);
        }
        dCursor.destroy();
        return urlAliasIData;
    }

    private Values getPackageUrlAliasesAsValues(FileHandler fileHandler, String pkgName, Resources res) throws DeployerException {
        try {
            // The file is looked up in the package's config directory.
            File urlAliasCnfFile = new File(res.getPackageConfigDir(pkgName), "urlalias.cnf");
            if (urlAliasCnfFile.exists()) {
                return fileHandler.getFileAsValues(urlAliasCnfFile);
            }else {
                return null;
            }
        } catch (DeployerException de) {
            // The DeployerException is wrapped in a new DeployerException, which extract reports
            // against the package.
            throw new DeployerException(de);
        }
    }

    private Values getServerUrlAliasesAsValues(FileHandler fileHandler) throws DeployerException {
        Values serverAliasesValues = null;
        try {
            // Returns null when the server has no urlalias.cnf. Any exception, checked or not, is
            // wrapped in a DeployerException.
            File urlAliasCnfFile = fileHandler.getResources().getConfigFile("urlalias.cnf");
            if (urlAliasCnfFile.exists()) {
                serverAliasesValues = fileHandler.getFileAsValues(urlAliasCnfFile);
            }
        } catch (Exception ex) {
            throw new DeployerException(ex);
        }
        return serverAliasesValues;
    }

    @Override
    public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages)
            throws DeployerException {

        // The asset folder name is used to locate each component's stored record.
        String dirNm = this.getOutputFolderName();
        int successCount = 0;
        int failCount = 0;

        // get url aliases from the acdl
        List<ComponentConfig> components = compositeConfig.getComponents(this.getAssetImplementationType());

        // get all current url aliases in the server as iData array
        IData[] curUrlAliasesIDataArray = GetCurrentUrlAliasesAsIDataArray();

        // insert url aliases to server
        for (ComponentConfig component : components) {
            // Each alias is handled on its own: a failure is reported against that component,
            // counted, and the loop continues.
            try {

                // get each url alias from acdl folder and create as iData
                IData acdlUrlAliasIData = getIDataFromComponent(component, fileHandler, dirNm);

                // check if url alias exists; if it does => updateAlias else => addAlias
                boolean urlAliasExists = urlAliasExists(curUrlAliasesIDataArray, component.getDisplayName());
                // The choice rests on a snapshot taken once before the loop. An alias added
                // earlier in this same loop is therefore not seen as existing.
                String serviceName = "addAlias";
                if (urlAliasExists) {
                    serviceName = "updateAlias";
                }

                // create iData from alias for input to addAlias or updateAlias service
                IData newUrlAliasIData = transformToServiceInputs(component, acdlUrlAliasIData,
                        component.getDisplayName(), urlAliasExists);

                // The component and messages are handed over, so results of the service call can
                // be reported against this alias.
                executeService(getServiceInterfaceName(), serviceName, newUrlAliasIData, component, messages);

                successCount++;

            } catch (Exception e) {
                handleErrorOnDeploy(messages, e, component);
                failCount++;
            }
        }
        handleSummaryOnDeploy(messages, successCount, failCount);
    }

    private IData transformToServiceInputs(ComponentConfig component, IData acdlUrlAliasIData, String aliasKey,
            boolean urlAliasExists) throws DeployerException {

        // The 5 is only a size hint. The output can hold up to six keys when portMapStringList and
        // oldAlias are both present.
        IData outUrlAliasIData = IDataFactory.create(5);
        IDataCursor outCursor = outUrlAliasIData.getCursor();
        IDataCursor acdlUrlAliasCursor = acdlUrlAliasIData.getCursor();

        // add alias to outUrlAliasIData
        IDataUtil.put(outCursor, URL_ALIAS_KEY, IDataUtil.getString(acdlUrlAliasCursor, URL_ALIAS_KEY));

        // add url path to outUrlAliasIData
        IDataUtil.put(outCursor, URL_ALIAS_PATH_KEY, IDataUtil.getString(acdlUrlAliasCursor, URL_ALIAS_PATH_KEY));

        // add association type to outUrlAliasIData
        String associationType = IDataUtil.getString(acdlUrlAliasCursor, URL_ALIAS_ASSOCIATION_KEY);
        // The association code is passed through unchanged.
        IDataUtil.put(outCursor, URL_ALIAS_ASSOCIATION_KEY,
                IDataUtil.getString(acdlUrlAliasCursor, URL_ALIAS_ASSOCIATION_KEY));

        // add package name to outUrlAliasIData
        if (URL_ALIAS_ASSOCIATION_TYPE_SERVER.equals(associationType)) {
            IDataUtil.put(outCursor, URL_ALIAS_PACKAGE_NAME_KEY, URL_ALIAS_DEFAULT_PACKAGE_NAME);
        } else {
            IDataUtil.put(outCursor, URL_ALIAS_PACKAGE_NAME_KEY,
                    IDataUtil.getString(acdlUrlAliasCursor, URL_ALIAS_PACKAGE_NAME_KEY));
        }

        // add port map (if any) to outUrlAliasIData as portMapStringList
        if (acdlUrlAliasCursor.first(URL_ALIAS_PORT_MAP_KEY)) {
            IData portMaps = IDataUtil.getIData(acdlUrlAliasCursor, URL_ALIAS_PORT_MAP_KEY);
            IDataCursor portMapsCursor = portMaps.getCursor();
            Vector<String> tempStrList = new Vector<String>();
            while (portMapsCursor.next()) {
                String port = portMapsCursor.getKey();
                String path = (String) portMapsCursor.getValue();
                tempStrList.addElement(port + "#" + path);
            }
            String[] portMapStrList = new String[tempStrList.size()];
            tempStrList.copyInto(portMapStrList);
            outCursor.insertAfter(URL_ALIAS_PORT_MAP_STRING_LIST_KEY, portMapStrList);
        }

        // if url alias exists, add oldAlias to outUrlAliasIData and call updateAlias
        // service
        if (urlAliasExists) {
            // oldAlias is the same name as alias, so updateAlias replaces the existing alias's
            // settings without renaming it.
            IDataUtil.put(outCursor, URL_OLD_ALIAS_KEY, IDataUtil.getString(acdlUrlAliasCursor, URL_ALIAS_KEY));
        }

        return outUrlAliasIData;
    }

    // check if given url alias exists in the server
    private boolean urlAliasExists(IData[] curUrlAliasesIDataArray, String aliasKey) throws DeployerException {
        boolean exists = false;

        // A null or empty list from the server means every alias is treated as new.
        if (curUrlAliasesIDataArray != null && curUrlAliasesIDataArray.length > 0) {
            for (int i = 0; i < curUrlAliasesIDataArray.length; i++) {
                IData data = curUrlAliasesIDataArray[i];
                String key = IDataUtil.getString(data.getCursor(), URL_ALIAS_KEY);
                // The match is exact and case-sensitive, and aliasKey must be non-null because
                // equals is called on it.
                if (aliasKey.equals(key)) {
                    exists = true;
                    break;
                }
            }
        }

        return exists;
    }

    // get all current url aliases in the server as iData array
    private IData[] GetCurrentUrlAliasesAsIDataArray() throws DeployerException {
        // listAlias is called with empty input. Its aliasList may be absent, in which case
        // urlAliasExists reports false for every alias.
        IData curUrlAliasesIData = executeService(getServiceInterfaceName(), "listAlias", new Values());
        return IDataUtil.getIDataArray(curUrlAliasesIData.getCursor(), "aliasList");
	}

    @Override
    protected String getServiceInterfaceName() {
        return "wm.server.httpUrlAlias";
    }

    @Override
    protected boolean assetExists(String assetName) {
        // The check goes directly to URLAliasAdmin rather than through a service call.
        return URLAliasAdmin.isAlias(assetName);
    }

    @Override
    protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {

        // Only the alias name is sent. The assetId is used just to label the result message.
        IData outData = executeService(getServiceInterfaceName(),  "deleteAlias", IDataFactory.create(
                new Object[][]{
                        {URL_ALIAS_KEY, assetName}
                }
        ));

        // The text under the "message" key of the service output is added to the report.
        addDeleteMessageFromIData(messages, outData, "message", assetId);
    }
}
