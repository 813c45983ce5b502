/*
 * Declares the settings of one pool alias, each with a getter and a setter, and moves them to and
 * from IData with setFromData and getAsData. The password is held both as a handle and as a value,
 * alongside an attached PasswordManager. validate returns a boolean verdict on the whole set, and
 * cleanup takes no arguments. The URL is offered both as stored and through getURLWithParams.
 */
package com.wm.jdbc;

import com.wm.data.IData;
import com.wm.passman.PasswordManager;

/**
 * Configuration of a JDBC connection pool alias: database URL, user, password handle, sizes and
 * the driver alias it uses.
 */
public interface IJDBCConnPoolConfig
{
    public void setPasswordManager(PasswordManager pwMgr);

    public PasswordManager getPasswordManager();

    public void setFromData(IData data);

    public IData getAsData();

    public String getName();

    public void setName(String name);

    public String getURL();

    public String getURLWithParams();

    public void setURL(String url);

    public String getUserid();

    public void setUserid(String name);

    public String getPasswordHandle();

    public void setPasswordHandle(String handle);

    public String getPassword();

    public void setPassword(String pswd);

    public int getMinConn();

    public void setMinConn(int min);

    public int getMaxConn();

    public void setMaxConn(int max);

    public int getIdleTimeout();

    public void setIdleTimeout(int ms);

    public String getDriverAlias();

    public void setDriverAlias(String alias);

    public String getDescription();

    public void setDescription(String desc);

    public int getPoolThreshold();

    public void setPoolThreshold(int threshold);

    public int getWaitingThread();

    public void setWaitingThread(int threadCnt);

    public boolean validate();

    public void cleanup();
}
