// Stands in for the maker's database component configurator (DCC): the Derby database type.
package com.talrero.dcc.db;

import java.util.Properties;

public class Derby extends DBMS
{
    public Derby(String url, Credentials credentials, Properties properties)
    {
        super(url, credentials, properties);
    }

    public String getType()
    {
        return "derby";
    }
}
