/*
 * A checked SQLException subtype, so callers catching SQLException also catch the fail-fast
 * refusal.
 */
package com.wm.app.jdbc;

import java.sql.SQLException;

/**
 * Raised instead of reaching the database while a pool is in fail-fast mode.
 */
public class JDBCFailFastException extends SQLException
{
    private static final long serialVersionUID = 1L;

    public JDBCFailFastException(String message)
    {
        super(message);
    }
}
