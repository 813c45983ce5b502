/*
 * Base of every migrator: migrate does the work, and migratorBean supplies the name written into
 * each event recorded.
 */
package com.wm.app.b2b.server.migrate;

import com.wm.data.IData;

/**
 * A migrator: moves one kind of data from the source installation to the destination.
 */
public abstract class MigrationBase {

    protected MigratorBean migratorBean;

    /**
     * @param input the choices gathered for this migrator
     */
    public abstract void migrate(IData input) throws Exception;
}
