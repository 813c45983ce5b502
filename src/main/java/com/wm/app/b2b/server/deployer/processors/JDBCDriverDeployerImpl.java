/*
 * Moves JDBC driver aliases between servers through the wm.server.jdbcpool services. extract reads
 * each XML definition in the server's JDBC driver folder and skips the five built-in aliases. It
 * stores each remaining definition in the "jdbcdrivers" output folder under its component name.
 * deploy reads those definitions back, renames their fields to the service inputs, and calls add
 * or update depending on whether the alias already exists. addDriverReference lets other deployers
 * record a dependency on a non-default alias.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.util.EncUtil;
import com.wm.util.Values;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class JDBCDriverDeployerImpl extends AbstractDeployerImpl {

    @Override
    public String getAssetImplementationType() {
        return "isjdbcdriveralias";
    }

    @Override
    protected String getOutputFolderName() {
        return "jdbcdrivers";
    }

    @Override
    protected File getConfigFile(FileHandler fileHandler) {
        return fileHandler.getResources().getJdbcDriverDir();
    }

    @Override
    public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {

        List<ComponentConfig> jdbcdrivers = new ArrayList<>();
        ComponentConfig componentConfig = null;
        IData jdbcdriver = null;
        String[] driverFiles = null;
        int successCount = 0;
        int failCount = 0;

        // Every XML file in the driver folder is treated as one driver alias definition.
        driverFiles = DeployerUtils.listXMLFilesInFolder(fileHandler.getResources().getJdbcDriverDir());

        for (String driverFile : driverFiles) {
            componentConfig = null;
            jdbcdriver = null;

            try {
                // Failures in loading or building the config are reported with a null config,
                // because none exists yet.
                jdbcdriver = fileHandler.getFileAsIData(new File(fileHandler.getResources().getJdbcDriverDir(), driverFile));

                // skip default jdbc drivers
                if (isDefaultDriver(ValuesEmulator.getString(jdbcdriver, "alias")))
                    continue;

                componentConfig = createComponentConfigForJDBCDriver(jdbcdriver);
            } catch (Exception e) {
                handleErrorOnExtract(messages, e, null);
                failCount++;
                continue;
            }

            try {
                // A component is added to the result only after its definition is written, so a
                // failed write leaves it out and counts as a failure.
                addDataToZipFile(jdbcdriver, componentConfig.getName(), fileHandler);
                jdbcdrivers.add(componentConfig);
                successCount++;
            } catch (Exception e) {
                handleErrorOnExtract(messages, e, componentConfig);
                failCount++;
            }
        }

        handleSummaryOnExtract(messages, successCount, failCount);
        return jdbcdrivers;
    }

    /**
     * Exact, case-sensitive match against five built-in alias names; a null alias returns false.
     */
    private static boolean isDefaultDriver(String aliasName) {
        if ("Embedded Database Driver".equals(aliasName) || "DataDirect Connect JDBC SQL Server Driver".equals(aliasName)
                || "DataDirect Connect JDBC Oracle Driver".equals(aliasName) || "DataDirect Connect JDBC DB2 Driver".equals(aliasName)
                || "DataDirect Connect JDBC Sybase Driver".equals(aliasName)) {
            return true;
        }
        return false;
    }

    private ComponentConfig createComponentConfigForJDBCDriver(IData jdbcdriver) throws DeployerException {
        String aliasName = ValuesEmulator.getString(jdbcdriver, "alias");
        // The sanitized alias is used for both the runtime component name and the display name.
        aliasName = EncUtil.sanitizePoolNameIfNeeded(aliasName);
        ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(
                DeployerUtils.formRuntimeComponentName("JDBCDriverAlias", aliasName), getAssetImplementationType());
        componentCfg.setDisplayName(aliasName);
        return componentCfg;
    }

    @Override
    public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {

        String dirNm = getOutputFolderName();
        int successCount = 0;
        int failCount = 0;
        List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
        // Existing drivers are fetched once, before the loop, so aliases added within this run are
        // not in the list.
        IData out = executeService(getServiceInterfaceName(), "getDriverDefinitions", new Values());
        IData[] existingDrivers = (IData[]) ValuesEmulator.get(out, "drivers");
        IData jdbcdriver = null;

        for (ComponentConfig component : components) {
            try {
                jdbcdriver = getIDataFromComponent(component, fileHandler, dirNm);

                // Must run before doesDriverExist, which reads the "driver" key this transform
                // creates.
                jdbcdriver = transformToSvcInputs(jdbcdriver);
                String serviceName = "addDriverAlias";
                // An alias already on the target is updated; any other alias is added.
                if (doesDriverExist(jdbcdriver, existingDrivers)) {
                    serviceName = "updateDriverAlias";
                }
                executeService(getServiceInterfaceName(), serviceName, jdbcdriver, component, messages);
                successCount++;
            } catch (Exception e) {
                handleErrorOnDeploy(messages, e, component);
                failCount++;
            }
        }

        handleSummaryOnDeploy(messages, successCount, failCount);
    }

    /**
     * Compares the definition's alias, now under "driver", with each existing entry's
     * "driver.name" value; an empty array yields false.
     */
    private boolean doesDriverExist(IData jdbcdriver, IData[] existingDrivers) {
        String alias = ValuesEmulator.getString(jdbcdriver, "driver");
        for (IData existingDriver : existingDrivers) {
            if (alias.equals(ValuesEmulator.getString(existingDriver, "driver.name"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps stored keys to service inputs: alias to driver, description to description, jdbcDriver
     * to classname. The size of 3 matches these three keys.
     */
    private IData transformToSvcInputs(IData jdbcdriver) {
        IDataCursor inCursor = jdbcdriver.getCursor();
        IData out = IDataFactory.create(3);
        IDataCursor outCursor = out.getCursor();

        IDataUtil.put(outCursor, "driver", IDataUtil.getString(inCursor, "alias"));
        IDataUtil.put(outCursor, "description", IDataUtil.getString(inCursor, "description"));
        IDataUtil.put(outCursor, "classname", IDataUtil.getString(inCursor, "jdbcDriver"));

        outCursor.destroy();
        inCursor.destroy();

        return out;
    }

    @Override
    protected String getServiceInterfaceName() {
        return "wm.server.jdbcpool";
    }

    /**
     * Blank and built-in aliases are not recorded; extract skips built-ins too, so no such
     * component would be deployed. For example, alias "MyDriver" gives a "run" reference to
     * formRuntimeComponentName("JDBCDriverAlias", "MyDriver").
     */
    public static void addDriverReference(ComponentConfig componentConfig, String driverAlias) {
        if (driverAlias != null && driverAlias.trim().length() > 0 && !isDefaultDriver(driverAlias)) {
            componentConfig.addReference(driverAlias, DeployerUtils.formRuntimeComponentName("JDBCDriverAlias", driverAlias), driverAlias, "run");
        }
    }

    @Override
    protected void deleteAsset(String assetId, String jdbcDriverName, List<AcdlReportMessage> messages) throws DeployerException {
        // The service takes the alias under the key "driver", the same input name used for add and
        // update.
        IData in = IDataFactory.create(new Object[][] { { "driver", jdbcDriverName } });

        IData out = executeService(getServiceInterfaceName(), "deleteDriverAlias", in);
        addDeleteMessageFromIData(messages, out, "message", assetId);
    }

    /**
     * True only when the pool admin returns a config for the name; an exception counts as absent.
     */
    @Override
    protected boolean assetExists(String assetName) {

        IJDBCConnPoolAdmin poolAdmin = JDBCConnectionManager.getConnPoolAdmin();
        try {
            if (poolAdmin.getDriverConfig(assetName) == null) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
