/*
 * Base for clients whose migrator is always selected, so their input is always handed on.
 */
package com.wm.app.b2b.server.migrate.cmd;

/**
 * A client whose migrator always runs; the migrator itself reads which items were chosen.
 */
public abstract class CmdBasicMigratorClient extends CmdAbstractMigratorClient {

    public boolean isSelected() {
        return true;
    }
}
