/*
 * Administers JDBC driver and pool aliases through the server's connection pool admin. Each change
 * is applied in memory, committed, and then written as an XML file at the path file() builds,
 * always in that order. Adds and updates share saveDriver and savePool, whose boolean flag decides
 * whether the alias must already exist. Deletes are refused while a pool still names the driver or
 * a function still names the pool. Saving a pool also rebuilds the live pool of every function
 * that uses it.
 */
package wm.server;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.jdbc.JDBCConnPoolConfig;
import com.wm.app.jdbc.JDBCDriverConfig;
import com.wm.data.IData;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The wm.server.jdbcpool services: the JDBC driver and connection pool aliases of the server,
 * kept in config/jdbc/{driver,pool}, and the state of the pool of a JDBC function.
 */
public class jdbcpool
{
    private jdbcpool()
    {
    }

    /**
     * The admin is fetched anew on each call. A null result means the pools are not set up, and
     * every service then fails with this message.
     */
    private static IJDBCConnPoolAdmin admin() throws ServiceException
    {
        IJDBCConnPoolAdmin admin = JDBCConnectionManager.getConnPoolAdmin();
        if (admin == null)
            throw new ServiceException("The JDBC connection pools are not initialized.");
        return admin;
    }

    /**
     * Null or whitespace-only input is missing. The trimmed value is returned, so " ora " becomes
     * "ora".
     */
    private static String required(IDataMap p, String key) throws ServiceException
    {
        String value = p.getAsString(key);
        if (value == null || value.trim().length() == 0)
            throw new ServiceException("Missing input: " + key);
        return value.trim();
    }

    private static File file(String kind, String name)
    {
        // For kind "pool" and name "p1" this gives the config directory plus jdbc/pool/p1.xml. The
        // name is used as it stands, after required() has trimmed it.
        return new File(new File(new File(Server.getConfDir(), "jdbc"), kind), name + ".xml");
    }

    /** drivers: driver.name, driver.description and driver.classname of each driver alias. */
    public static void getDriverDefinitions(IData pipeline) throws Exception
    {
        List<IData> list = new ArrayList<IData>();
        // With no driver aliases the output is an empty array, not null.
        for (IJDBCDriverConfig dc : admin().getAllDriverConfig())
            list.add(IDataMap.of("driver.name", dc.getName(), "driver.description", dc.getDescription(),
                    "driver.classname", dc.getDriverClass()).getIData());
        new IDataMap(pipeline).put("drivers", list.toArray(new IData[0]));
    }

    /** Adds the driver alias "driver" of the class "classname". */
    public static void addDriverAlias(IData pipeline) throws Exception
    {
        saveDriver(pipeline, false);
    }

    public static void updateDriverAlias(IData pipeline) throws Exception
    {
        saveDriver(pipeline, true);
    }

    private static void saveDriver(IData pipeline, boolean update) throws Exception
    {
        IDataMap p = new IDataMap(pipeline);
        String name = required(p, "driver");
        IJDBCConnPoolAdmin admin = admin();
        // One test covers both cases. An add needs the alias to be absent (false != false passes),
        // and an update needs it to exist (true != true passes). For example, updating a missing
        // alias gives false != true, so it throws "does not exist."
        if ((admin.getDriverConfig(name) != null) != update)
            throw new ServiceException("JDBC driver alias " + name + (update ? " does not exist." : " already exists."));
        // A fresh config is built every time, so on update every field comes from the input and
        // nothing is copied from the old alias.
        JDBCDriverConfig dc = new JDBCDriverConfig();
        dc.setName(name);
        dc.setDescription(p.getAsString("description"));
        dc.setDriverClass(required(p, "classname"));
        admin.addDriverConfig(dc);
        // The change is committed before the file is written. An exception from the write
        // therefore reaches the caller after the in-memory change has already taken effect.
        admin.commit();
        new IDataXMLCoder().writeToFile(file("driver", name), dc.getAsData());
        p.put("message", "JDBC driver alias " + name + (update ? " updated." : " added."));
    }

    /** Removes the driver alias "driver" unless a pool uses it. */
    public static void deleteDriverAlias(IData pipeline) throws Exception
    {
        IDataMap p = new IDataMap(pipeline);
        String name = required(p, "driver");
        IJDBCConnPoolAdmin admin = admin();
        for (IJDBCConnPoolConfig pc : admin.getAllConnPoolConfig())
        {
            // The match against each pool's driver alias is exact and case-sensitive.
            if (name.equals(pc.getDriverAlias()))
                throw new ServiceException("JDBC driver alias " + name + " is used by pool alias " + pc.getName() + ".");
        }
        admin.removeDriverConfig(name);
        admin.commit();
        // The boolean result of delete is not checked, so a missing file does not stop the
        // service.
        file("driver", name).delete();
        p.put("message", "JDBC driver alias " + name + " deleted.");
    }

    /** pools: pool.name, pool.description, pool.driver, pool.url, pool.uid and sizes of each pool alias. */
    public static void getPoolDefinitions(IData pipeline) throws Exception
    {
        List<IData> list = new ArrayList<IData>();
        for (IJDBCConnPoolConfig pc : admin().getAllConnPoolConfig())
            list.add(IDataMap.of("pool.name", pc.getName(), "pool.description", pc.getDescription(),
                    "pool.driver", pc.getDriverAlias(), "pool.url", pc.getURL(), "pool.uid", pc.getUserid(),
                    "pool.mincon", String.valueOf(pc.getMinConn()), "pool.maxcon", String.valueOf(pc.getMaxConn()),
                    "pool.idle", String.valueOf(pc.getIdleTimeout())).getIData());
        new IDataMap(pipeline).put("pools", list.toArray(new IData[0]));
    }

    /** Adds the pool alias "pool" (drivers, url, uid, pwd, mincon, maxcon, idle, SSL settings). */
    public static void addPoolAlias(IData pipeline) throws Exception
    {
        savePool(pipeline, false);
    }

    /** Changes a pool alias; the functions that use it get a new pool at once. */
    public static void updatePoolAlias(IData pipeline) throws Exception
    {
        savePool(pipeline, true);
    }

    private static void savePool(IData pipeline, boolean update) throws Exception
    {
        IDataMap p = new IDataMap(pipeline);
        String name = required(p, "pool");
        IJDBCConnPoolAdmin admin = admin();
        IJDBCConnPoolConfig old = admin.getConnPoolConfig(name);
        if ((old != null) != update)
            throw new ServiceException("JDBC pool alias " + name + (update ? " does not exist." : " already exists."));
        // The driver is named by the input "drivers" and must exist before any pool config is
        // built.
        IJDBCDriverConfig dc = admin.getDriverConfig(required(p, "drivers"));
        if (dc == null)
            throw new ServiceException("JDBC driver alias " + p.getAsString("drivers") + " does not exist.");
        JDBCConnPoolConfig pc = (JDBCConnPoolConfig) admin.createConnPoolConfig();
        pc.setName(name);
        pc.setDescription(p.getAsString("description"));
        pc.setURL(required(p, "url"));
        pc.setUserid(p.getAsString("uid"));
        // The old password handle is carried over first and replaced only when "pwd" is present.
        // An update without pwd keeps the old handle, while an empty pwd still replaces it.
        if (old != null)
            pc.setPasswordHandle(old.getPasswordHandle());
        if (p.getAsString("pwd") != null)
            pc.setPassword(p.getAsString("pwd"));
        // Absent sizes default to a minimum of 0 and a maximum of 10 connections, with an idle
        // timeout of 60000.
        pc.setMinConn(p.getAsInteger("mincon", 0));
        pc.setMaxConn(p.getAsInteger("maxcon", 10));
        pc.setIdleTimeout(p.getAsInteger("idle", 60000));
        pc.setSSLEnabled(p.getAsBoolean("useSSL", Boolean.FALSE));
        pc.setTlsVersion(p.getAsString("tlsVersion"));
        pc.setTruststoreAlias(p.getAsString("truststoreAlias"));
        pc.setKeystoreAlias(p.getAsString("keystoreAlias"));
        pc.setKeyAlias(p.getAsString("keyAlias"));
        // A false result from validate() is reported as incomplete SSL settings, and nothing is
        // stored.
        if (!pc.validate())
            throw new ServiceException("The SSL settings of JDBC pool alias " + name + " are incomplete.");
        admin.addConnPoolConfig(pc);
        admin.associateConnPool(pc, dc);
        admin.commit();
        new IDataXMLCoder().writeToFile(file("pool", name), pc.getAsData());
        // Runs only after the commit and the file write. Every function whose pool alias equals
        // this name gets a new pool built from the new driver and pool configs.
        for (IJDBCFunctionConfig fc : admin.getAllFunctionConfig())
        {
            if (name.equals(fc.getConnPoolAlias()))
                JDBCConnectionManager.createConnPool(dc, pc, fc);
        }
        p.put("message", "JDBC pool alias " + name + (update ? " updated." : " added."));
    }

    /** Removes the pool alias "pool" unless a function uses it. */
    public static void deletePoolAlias(IData pipeline) throws Exception
    {
        IDataMap p = new IDataMap(pipeline);
        String name = required(p, "pool");
        IJDBCConnPoolAdmin admin = admin();
        for (IJDBCFunctionConfig fc : admin.getAllFunctionConfig())
        {
            if (name.equals(fc.getConnPoolAlias()))
                throw new ServiceException("JDBC pool alias " + name + " is used by function " + fc.getName() + ".");
        }
        // The live pool is cleaned up before its config is removed. A name with no config skips
        // the cleanup, but the remove and the file delete still run.
        IJDBCConnPoolConfig pc = admin.getConnPoolConfig(name);
        if (pc != null)
            pc.cleanup();
        admin.removeConnPoolConfig(name);
        admin.commit();
        file("pool", name).delete();
        p.put("message", "JDBC pool alias " + name + " deleted.");
    }

    /** status, minConnections, maxConnections, totalConnections and availableConnections of the pool of "functionAlias". */
    public static void getPoolInfo(IData pipeline) throws Exception
    {
        IDataMap p = new IDataMap(pipeline);
        // waitTime defaults to 1000. The connection manager writes the status fields straight into
        // the raw pipeline.
        JDBCConnectionManager.getPoolInfo(required(p, "functionAlias"), p.getAsInteger("waitTime", 1000), pipeline);
    }
}
