// Stands in for the maker's database component configurator (DCC): creates and migrates schemas.
package com.talrero.dcc.app;

import com.talrero.dcc.comp.ActionType;
import com.talrero.dcc.comp.Component;
import com.talrero.dcc.comp.ComponentVersion;
import com.talrero.dcc.comp.InstalledComponent;
import com.talrero.dcc.db.DBMS;
import com.talrero.dcc.log.Logs;
import com.talrero.dcc.sql.ScriptSubstitutions;
import com.talrero.dcc.version.DCCVersion;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * Runs the version scripts of a component against a database and records each install in the
 * COMPONENT_EVENT table of that database.
 */
public class Client
{
    private static final String EVENT_TABLE = "CREATE TABLE COMPONENT_EVENT ("
            + "COMPONENT_EVENT_ID INTEGER GENERATED ALWAYS AS IDENTITY PRIMARY KEY, "
            + "COMPONENT_DESC VARCHAR(128) NOT NULL, COMPONENT_EVENT VARCHAR(16) NOT NULL, "
            + "COMPONENT_LEVEL VARCHAR(32), COMPONENT_EVENT_TIME TIMESTAMP)";

    /** The component as last installed in the database, or null when it is not installed. */
    public InstalledComponent getInstalledComponent(Environment environment, DBMS db, String componentName) throws SQLException
    {
        try (Connection conn = db.connect())
        {
            if (!hasEventTable(conn))
                return null;
            try (PreparedStatement ps = conn.prepareStatement("SELECT COMPONENT_EVENT, COMPONENT_LEVEL FROM COMPONENT_EVENT "
                    + "WHERE COMPONENT_DESC = ? AND (COMPONENT_EVENT = 'INSTALL' OR COMPONENT_EVENT = 'UNINSTALL') "
                    + "ORDER BY COMPONENT_EVENT_ID DESC"))
            {
                ps.setString(1, componentName);
                try (ResultSet rs = ps.executeQuery())
                {
                    if (rs.next() && "INSTALL".equals(rs.getString(1)))
                        return new InstalledComponent(componentName, rs.getString(2));
                }
            }
        }
        return null;
    }

    /** Whether the scripts hold a version above the installed one. */
    public boolean canUpdate(Environment environment, DBMS db, InstalledComponent ic)
    {
        Component component = environment.findComponent(null, ic.getName());
        if (component == null)
            return false;
        ComponentVersion latest = component.getVersions().sorted().last();
        return latest != null && latest.getVersion().compareTo(component.toVersion(ic.getVersion())) > 0;
    }

    /**
     * CREATE runs the scripts of every version up to the target; MIGRATE those above the
     * installed version. All in one transaction, recorded as an INSTALL of the target level.
     */
    public void process(Environment environment, DBMS db, String componentName, DCCVersion version, ActionType action,
            ScriptSubstitutions substitutions) throws Exception
    {
        Component component = environment.findComponent(null, componentName);
        if (component == null)
            throw new IllegalArgumentException("No scripts for component " + componentName);
        DCCVersion from = new DCCVersion(0);
        if (action == ActionType.MIGRATE)
        {
            InstalledComponent ic = getInstalledComponent(environment, db, componentName);
            if (ic == null)
                throw new IllegalStateException("Component " + componentName + " is not installed.");
            from = component.toVersion(ic.getVersion());
        }
        try (Connection conn = db.connect())
        {
            conn.setAutoCommit(false);
            try (Statement stmt = conn.createStatement())
            {
                if (!hasEventTable(conn))
                    stmt.execute(EVENT_TABLE);
                DCCVersion reached = null;
                for (ComponentVersion cv : component.getVersions().sorted())
                {
                    if (cv.getVersion().compareTo(from) <= 0 || cv.getVersion().compareTo(version) > 0)
                        continue;
                    File script = cv.getScript(db.getType());
                    Logs.getLogger().fine(action + " " + componentName + " " + cv + ": " + script);
                    for (String sql : substitutions.apply(new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8)).split(";\\s*(\\r?\\n|$)"))
                    {
                        sql = sql.replaceAll("(?m)^\\s*--.*$", "").trim();
                        if (sql.length() > 0)
                            stmt.execute(sql);
                    }
                    reached = cv.getVersion();
                }
                if (reached != null)
                {
                    try (PreparedStatement ps = conn.prepareStatement("INSERT INTO COMPONENT_EVENT "
                            + "(COMPONENT_DESC, COMPONENT_EVENT, COMPONENT_LEVEL, COMPONENT_EVENT_TIME) VALUES (?, 'INSTALL', ?, ?)"))
                    {
                        ps.setString(1, componentName);
                        ps.setString(2, reached.toString());
                        ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                        ps.executeUpdate();
                    }
                }
                conn.commit();
            }
            catch (Exception e)
            {
                conn.rollback();
                throw e;
            }
        }
    }

    private boolean hasEventTable(Connection conn) throws SQLException
    {
        try (ResultSet rs = conn.getMetaData().getTables(null, null, "COMPONENT_EVENT", null))
        {
            return rs.next();
        }
    }
}
