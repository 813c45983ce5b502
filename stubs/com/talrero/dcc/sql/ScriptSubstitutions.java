// Stands in for the maker's database component configurator (DCC): values put into scripts.
package com.talrero.dcc.sql;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Replaces each ${name} in a script with its value.
 */
public class ScriptSubstitutions
{
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public void put(String name, String value)
    {
        values.put(name, value);
    }

    public String apply(String script)
    {
        for (Map.Entry<String, String> e : values.entrySet())
            script = script.replace("${" + e.getKey() + "}", e.getValue());
        return script;
    }
}
