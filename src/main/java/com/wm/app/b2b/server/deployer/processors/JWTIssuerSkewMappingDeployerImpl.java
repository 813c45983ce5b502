/*
 * Extracts and deploys JWT issuer clock-skew mappings as deployer components. Extraction reads
 * every mapping from JWTConfigManager, first initializing the manager offline from the resource
 * root when no instance exists. It then turns each issuer into a component that references its
 * trusted issuer, and writes the full mapping list to one data file. Deployment reads that file
 * back, finds the record for each component's issuer, and calls the add service only for issuers
 * not already configured. Deletion calls the remove service by issuer name, and partial
 * contributions go through the shared singleton path.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.app.b2b.server.jwt.JWTConfigManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class JWTIssuerSkewMappingDeployerImpl extends AbstractDeployerImpl {

    /**
     * Prefix for component display names, so issuer "abc" is shown as "JWT Issuer Skew Mapping
     * 'abc'".
     */
    private static final String JWT_ISSUER_SKEW_MAPPING_ASSET_NM_PREFIX = "JWT Issuer Skew Mapping";
    /**
     * Service names are called under the "wm.server.jwt" interface returned by
     * getServiceInterfaceName.
     */
    private static final String SVC_ADDISSUERSKEWMAPPING = "addIssuerSkewMapping";
    private static final String SVC_REMOVEISSUERSKEWMAPPING = "removeIssuerSkewMapping";

    public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {

        ArrayList<ComponentConfig> issuerSkewMappingComponentConfigList = new ArrayList<ComponentConfig>();
        JWTConfigManager jwtConfigManager = JWTConfigManager.getInstance();

        int successCount = 0;
        int failCount = 0;
        ComponentConfig config = null;

        // With no live instance, the manager is initialized offline from the resource root, and
        // any failure there aborts extraction as a DeployerException.
        if (jwtConfigManager == null) {
            File rootDir = fileHandler.getResources().getRootDir();

            try {
                JWTConfigManager.initializeOffline(rootDir);
                jwtConfigManager = JWTConfigManager.getInstance();
            } catch (Exception e) {
                throw new DeployerException(e);
            }
        }

        IData issuerSkewMappingData = IDataFactory.create();
        // listIssuerSkewMappings fills the passed IData, and the records are read from its
        // "issuerSkewMappings" array.
        jwtConfigManager.listIssuerSkewMappings(issuerSkewMappingData);
        IDataCursor cursor = issuerSkewMappingData.getCursor();
        IData[] issuerSkewList = IDataUtil.getIDataArray(cursor, "issuerSkewMappings");
        // Only the cursor is released; issuerSkewMappingData itself is kept because it is written
        // out as the data file below.
        cursor.destroy();

        String issuerName = null;

        // With a null or empty list, no data file is written and the summary reports zero
        // successes and failures.
        if (null != issuerSkewList && issuerSkewList.length > 0) {
            for (IData record : issuerSkewList) {
                // Each record has its own try, so one record that fails to convert is counted and
                // reported while the rest are still processed.
                try {
                    IDataMap recordMap = new IDataMap(record);
                    issuerName = recordMap.getAsString("issuer");

                    config = createComponentConfig(issuerName);
                    issuerSkewMappingComponentConfigList.add(config);
                    successCount++;
                } catch (Exception e) {
                    handleErrorOnExtract(messages, e, config);
                    failCount++;
                }
            }

            // The file is written once, after the loop, with every record returned by the manager;
            // deploy later reads the same file name for this asset type.
            String fileName = fileHandler.getDataFileName(getAssetImplementationType());
            fileHandler.addFile(null, fileName, issuerSkewMappingData);

        }
        handleSummaryOnExtract(messages, successCount, failCount);
        return issuerSkewMappingComponentConfigList;
    }

    public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
        List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
        int successCount = 0;
        int failCount = 0;
        String fileName = fileHandler.getDataFileName(getAssetImplementationType());
        File configFile = fileHandler.constructFileObjectFromRootDir(fileName);

        // Without the data file, or without components of this type, nothing is deployed and the
        // summary reports zeros.
        if (configFile.exists()) {
            IData data = fileHandler.getFileAsIData(null, fileName);

            if (null != data && null != components) {
                IData[] mappings = IDataUtil.getIDataArray(data.getCursor(), "issuerSkewMappings");
                for (ComponentConfig component : components) {
                    try {
                        // For a name with no '.', indexOf gives -1, so the substring starts at 0
                        // and the whole trimmed name is the issuer.
                        String componentName = component.getName();
                        // the issuer name follows the first '.' of the component name
                        String issuerName = componentName.substring(componentName.indexOf('.') + 1).trim();
                        // When the file has no record for this issuer, an empty IData is returned
                        // and passed to the add service.
                        IData mappingData = getIssuerDataFromFileData(mappings, issuerName);
                        // An issuer that already has a mapping is left unchanged, yet still
                        // counted as a success.
                        if (!JWTConfigManager.getInstance().issuerSkewMappingExists(issuerName)) {
                            executeService(getServiceInterfaceName(), SVC_ADDISSUERSKEWMAPPING, mappingData, component, messages);
                        }
                        successCount++;
                    } catch (Exception ex) {
                        handleErrorOnDeploy(messages, ex, component);
                        failCount++;
                    }
                }
            }
        }
        handleSummaryOnDeploy(messages, successCount, failCount);
    }

    /**
     * Linear search returning the first record whose "issuer" exactly equals the key; an empty
     * IData is returned when none matches.
     */
    private IData getIssuerDataFromFileData(IData[] mappings, String key) {
        for (IData mapping : mappings) {
            String issuerName = IDataUtil.getString(mapping.getCursor(), "issuer");
            if (issuerName.equals(key))
                return mapping;
        }
        return IDataFactory.create();
    }
    
    /**
     * The reference to the trusted-issuer component records that this mapping depends on that
     * issuer being deployed.
     */
    private ComponentConfig createComponentConfig(String issuerName) {
        ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(DeployerUtils.formRuntimeComponentName("JWTIssuerSkewMapping", issuerName), getAssetImplementationType());

        componentCfg.setDisplayName(JWT_ISSUER_SKEW_MAPPING_ASSET_NM_PREFIX + " '" + issuerName + "'");
        JWTTrustedIssuersDeployerImpl.addIssuerReference(componentCfg, issuerName);
        return componentCfg;
    }

    @Override
    public void createPartialContribution(List<String> assetNames, CompositeConfig inCompositeConfig, CompositeConfig outCompositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
        createPartialContributionForSingleton(assetNames, inCompositeConfig, outCompositeConfig, fileHandler, messages);
    }

    @Override
    protected void deleteAsset(String assetId, String name, List<AcdlReportMessage> messages) throws DeployerException {
        // The asset name is passed as the issuer, and the service result's "message" entry becomes
        // the delete report message.
        IData in = IDataFactory.create(new Object[][] { { "issuer", name } });
        IData out = executeService(getServiceInterfaceName(), SVC_REMOVEISSUERSKEWMAPPING, in);

        addDeleteMessageFromIData(messages, out, "message", assetId);
    }

    @Override
    public String getAssetImplementationType() {
        return "isjwtissuerskewmappings";
    }

    @Override
    protected boolean assetExists(String mapping) {
        // Checks the live JWT configuration, so it needs JWTConfigManager to be initialized.
        return JWTConfigManager.getInstance().issuerSkewMappingExists(mapping);
    }

    @Override
    protected File getConfigFile(FileHandler fileHandler) {
        // Points at jwt.cnf inside the resources' JWT directory.
        return new File(fileHandler.getResources().getJWTDir(), "jwt.cnf");
    }
    
    @Override
    protected String getServiceInterfaceName() {
        return "wm.server.jwt";
    }

}
