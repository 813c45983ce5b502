package com.wm.app.b2b.server.jdbc;

import com.wm.app.jdbc.JDBCDriverConfig;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;

/**
 * Lays out the JDBC configuration of a server instance, also when the server is not running.
 */
public class JDBCOfflineConnectionMgr
{
    /**
     * Makes config/jdbc/{driver,pool,function} under the server home and gives the instance the
     * embedded database driver alias that the embedded pools use, when it has none. The embedded
     * database lives in &lt;home&gt;/db unless IS.derby.system.home names another folder.
     */
    public static void createJDBCPoolAliasForISInstance(String homeDir) throws IOException
    {
        System.setProperty("derby.system.home", System.getProperty("IS.derby.system.home",
                new File(homeDir, "db").getAbsolutePath()));
        File jdbcDir = new File(new File(homeDir, "config"), "jdbc");
        File driverDir = new File(jdbcDir, "driver");
        new File(jdbcDir, "pool").mkdirs();
        new File(jdbcDir, "function").mkdirs();
        driverDir.mkdirs();
        File embedded = new File(driverDir, EmbeddedDBCreator.DERBY_DRV_NM + ".xml");
        if (!embedded.exists())
        {
            JDBCDriverConfig driver = new JDBCDriverConfig();
            driver.setName(EmbeddedDBCreator.DERBY_DRV_NM);
            driver.setDescription("Embedded Derby database driver");
            driver.setDriverClass(EmbeddedDBCreator.DERBY_DRIVER);
            new IDataXMLCoder().writeToFile(embedded, driver.getAsData());
        }
    }
}
