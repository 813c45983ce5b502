/*
 * Implements Environment by reading the real process environment variables.
 */
package com.talrero.is.scaffolding.manifest;

public class SystemEnvironment implements Environment {
    @Override
    public String getenv(String key) {
        // Returns null when the variable is not defined.
        return System.getenv(key);
    }
}
