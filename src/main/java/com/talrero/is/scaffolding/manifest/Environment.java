package com.talrero.is.scaffolding.manifest;

/**
 * This is a lookup abstraction for environment variables, so callers can supply a substitute
 * instead of the process environment.
 */
public interface Environment {

        /**
         * Returns the system variable value by name.
         * 
         * @param name
         *                 the name to lookup
         * @return the system variable or {@code null} if not set
         */
        String getenv(String name);

}
