/*
 * Installs the distributed locking schema in the embedded database on demand. It builds a client,
 * a Derby handle from the embedded creator's URL and credentials, and an environment rooted at the
 * CDBS.home.path system property. It then runs the component's create action only when the
 * component is defined but not yet installed. Exceptions are logged to the journal and not
 * rethrown, so callers carry on.
 */
package com.wm.app.b2b.server;

import com.talrero.dcc.app.Client;
import com.talrero.dcc.app.Environment;
import com.talrero.dcc.comp.ActionType;
import com.talrero.dcc.db.Credentials;
import com.talrero.dcc.db.DBMS;
import com.talrero.dcc.db.Derby;
import com.talrero.dcc.sql.ScriptSubstitutions;
import com.talrero.dcc.version.DCCVersion;
import com.wm.app.b2b.server.jdbc.EmbeddedDBCreator;
import com.wm.util.JournalLogger;

/**
 * The store behind the server's distributed locks, kept in the embedded database.
 */
public class DataStore
{
    /**
     * Component name that is looked up both among the environment's definitions and among the
     * database's installed components.
     */
    public static final String LOCKING_COMPONENT = "DistributedLocking";

    /**
     * Creates the distributed locking tables in the embedded database through the database
     * component configurator, when they are not installed yet.
     */
    public static void createDistributedLockingTables()
    {
        try
        {
            Client client = new Client();
            DBMS db = new Derby(EmbeddedDBCreator.DERBY_URL,
                    new Credentials(EmbeddedDBCreator.DERBY_USERNAME, EmbeddedDBCreator.DERBY_PASSWORD), null);
            Environment environment = new Environment(System.getProperty("CDBS.home.path"));
            // Both tests are needed: without a definition there is nothing to run, and an
            // installed component is not created again, so repeated calls do nothing.
            if (environment.findComponent(null, LOCKING_COMPONENT) != null
                    && client.getInstalledComponent(environment, db, LOCKING_COMPONENT) == null)
            {
                client.process(environment, db, LOCKING_COMPONENT, DCCVersion.LATEST, ActionType.CREATE,
                        new ScriptSubstitutions());
            }
        }
        catch (Exception e)
        {
            // Exceptions are journaled only, so server startup is not interrupted by this call.
            JournalLogger.logError(4, 96, e.getLocalizedMessage());
        }
    }
}
