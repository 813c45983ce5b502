/*
 * Applies user choices to a migrated monitor configuration file and to the destination password
 * store. preProcess keeps the user inputs, and postProcess, which must run after it, reads the
 * destination file as IData XML and sets or keeps retentionDays according to "propertyChoice". It
 * writes the file back, then adds or removes the "server.startupTime" handle according to the
 * "disableMonitoring" flag. Any exception in postProcess is rethrown as a MigrationException.
 */
package com.wm.app.b2b.server.migrate;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.migrate.passman.PassManMigrationDriver;
import com.wm.app.b2b.server.migrate.passman.PassManMigrationUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.security.WmSecureString;

import java.io.File;

public class MonitorConfWorker implements IWorker {
	
    IData destIData;
    IDataMap userInputs;
    /**
     * Default retention, written when the choice is "New" and replaced by the user's value when
     * the choice is "Choose".
     */
    private int retentionDays = 2;
    private final String disableMonitoring = "disableMonitoring";
    private final String startupHandle = "server.startupTime";

    @Override
	public void preProcess(File srcFile, IData inputs) throws MigrationException {
        // Kept for postProcess; if preProcess has not run, userInputs is null and postProcess
        // fails with a MigrationException.
        this.userInputs = new IDataMap(inputs);
	}

    @Override
	public void postProcess(File destFile) throws MigrationException {
        try {
            destIData = loadMonitorCnfConfigFile(destFile);
            IDataCursor destIDataCursor = destIData.getCursor();
            IDataMap userChoice = userInputs.getAsIDataMap("migrateMonitorCfgVals");
            if (userChoice != null) {
                String propertyChoice = userChoice.getAsNonEmptyString("propertyChoice");
                // Choices are matched ignoring case; any other value, or none, leaves
                // retentionDays as it already is in the file.
                if("New".equalsIgnoreCase(propertyChoice)) {
                    IDataUtil.put(destIDataCursor, "retentionDays", retentionDays);
                } else if("Existing".equalsIgnoreCase(propertyChoice)) {
                // Existing retention value is kept unchanged
                } else if("Choose".equalsIgnoreCase(propertyChoice)) {
                    retentionDays = userChoice.getAsInteger("retentionDays");
                    IDataUtil.put(destIDataCursor, "retentionDays", retentionDays);
                }
            }
            // Runs even when nothing changed, so the file is always rewritten through the XML
            // coder.
            writeMonitorCnfConfigFile(destFile, destIData);


            PassManMigrationDriver destinationPassman = PassManMigrationUtil.getDestinationPassman();
            String[] allHandles = destinationPassman.listAllHandles();
            boolean isSrcISAlreadyStarted = false;
            for(String handle:allHandles) {
                if(handle.equalsIgnoreCase(startupHandle)) {
                    isSrcISAlreadyStarted = true;
                }
            }
            if (userChoice != null) {
            // If monitoring is disabled and the handle is present, the handle is removed. If it is
            // explicitly enabled and the handle is absent, the handle is stored with an empty
            // secure string. If the key is missing, neither branch runs.
            if (userChoice.containsKey(disableMonitoring) && userChoice.getAsBoolean(disableMonitoring)) {
                if(isSrcISAlreadyStarted)
                    destinationPassman.removeOutboundPassword(startupHandle);

            } else if ( userChoice.containsKey(disableMonitoring) && !userChoice.getAsBoolean(disableMonitoring) && !isSrcISAlreadyStarted) {
                destinationPassman.storeOutboundPassword(startupHandle,new WmSecureString(""));
            }
            // Cleanup runs only when user choices were given; without them the store is listed but
            // not changed.
            PassManMigrationUtil.getDestinationPassman().cleanup();

            }

        } catch (Exception e) {
            throw new MigrationException(e);
        }
    }

    private IData loadMonitorCnfConfigFile(File cnfFile) throws MigrationException {
        IDataXMLCoder coder = new IDataXMLCoder();
        IData data = null;
        try {
            data = coder.readFromFile(cnfFile);
        } catch (Exception e) {
            throw new MigrationException(e);
        }
        return data;
    }

    private static void writeMonitorCnfConfigFile(File cnfFile, IData iData) throws MigrationException {
        IDataXMLCoder coder = new IDataXMLCoder();
        try {
            coder.writeToFile(cnfFile, iData);
        } catch (Exception e) {
            throw new MigrationException(e);
        }
    }
}
