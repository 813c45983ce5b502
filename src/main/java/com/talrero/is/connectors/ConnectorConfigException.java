/*
 * Localized exception that the connector interfaces declare, built from either a message or an
 * underlying cause.
 */
package com.talrero.is.connectors;

import com.wm.util.LocalizedException;

/**
 * A connector account or connector could not be configured.
 */
public class ConnectorConfigException extends LocalizedException
{
    private static final long serialVersionUID = 1L;

    public ConnectorConfigException(String message)
    {
        super(message);
    }

    public ConnectorConfigException(Throwable cause)
    {
        super(cause);
    }
}
