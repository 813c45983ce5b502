/*
 * Defines the console client of one migrator. The driver calls gatherData, then confirmData, then
 * isSelected, and takes getIData only from a selected client.
 */
package com.wm.app.b2b.server.migrate.cmd;

import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.data.IData;

/**
 * The console side of a migrator: it asks the user for the migrator's choices, shows them for
 * confirmation and hands them on as the migrator's input (or reads them back from an import).
 */
public abstract class CmdAbstractMigratorClient {

    public abstract void gatherData() throws MigrationException;

    public abstract void confirmData();

    public abstract IData getIData();

    public abstract void setIData(IData data);

    /**
     * Whether the migrator is to run at all.
     */
    public abstract boolean isSelected();

    /**
     * Hands the message key to MigrationUtil.recordMessage, the same call the driver uses to
     * report its outcome.
     */
    protected void displayMessage(String key) {
        MigrationUtil.recordMessage(key);
    }
}
