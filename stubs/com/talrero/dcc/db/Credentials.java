// Stands in for the maker's database component configurator (DCC): database user and password.
package com.talrero.dcc.db;

public class Credentials
{
    private final String user;
    private final String password;

    public Credentials(String user, String password)
    {
        this.user = user;
        this.password = password;
    }

    public String getUser()
    {
        return user;
    }

    public String getPassword()
    {
        return password;
    }
}
