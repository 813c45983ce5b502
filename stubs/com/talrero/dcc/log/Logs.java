// Stands in for the maker's database component configurator (DCC): its logging set-up.
package com.talrero.dcc.log;

import java.util.logging.Logger;

public class Logs
{
    private static Logger logger = Logger.getLogger("com.talrero.dcc");

    public static void init(Object config)
    {
        logger = Logger.getLogger("com.talrero.dcc");
    }

    public static Logger getLogger()
    {
        return logger;
    }
}
