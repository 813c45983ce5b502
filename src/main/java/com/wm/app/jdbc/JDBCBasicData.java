/*
 * Returns a new, empty IData from IDataFactory on every call.
 */
package com.wm.app.jdbc;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

/**
 * Makes the IData records that the JDBC configurations are saved as.
 */
public class JDBCBasicData
{
    public static IData create()
    {
        return IDataFactory.create();
    }
}
