/*
 * Turns any Throwable into an SQLException and keeps it as the cause.
 */
package com.wm.util;

import java.sql.SQLException;

/**
 * An SQLException that carries another exception. It keeps the message, SQL state and vendor
 * code of a wrapped SQLException; any other cause gives its message.
 */
public class BasisSQLException extends SQLException
{
    private static final long serialVersionUID = 1L;

    public BasisSQLException(String message)
    {
        super(message);
    }

    public BasisSQLException(Throwable t)
    {
        // For other causes the localized message is used, or the cause's toString when that is
        // null; the SQL state is then null and the vendor code 0.
        super(t instanceof SQLException ? t.getMessage() : String.valueOf(t.getLocalizedMessage() != null ? t.getLocalizedMessage() : t),
                t instanceof SQLException ? ((SQLException) t).getSQLState() : null,
                t instanceof SQLException ? ((SQLException) t).getErrorCode() : 0, t);
    }
}
