/*
 * Defines each startup setting the edge agent can read, with its preferred environment variable
 * name, an optional legacy variable name, a command-line switch, a description and a default
 * value. Each constant is built once by the private constructor, and the getters only return these
 * fixed values.
 */
package com.talrero.is.scaffolding.manifest;

/**
 * Naming pattern:
 * <ul>
 * <li>Environment variables: {@code WM_IS_CLOUD_XYZ} (preferred),
 * {@code SAG_IS_CLOUD_XYZ} (backward compatibility)</li>
 * <li>Command line switches: {@code -cloudxyz} {@code -cloudabc}</li>
 * <li>WPM server environment variable: {@code WPM_SAG_SERVER} (legacy only, no
 * new switch)</li>
 * </ul>
 *
 */
public enum EdgeSwitchDefinition {
        WM_IS_CLOUD_REGISTER_URL("WM_IS_CLOUD_REGISTER_URL", "SAG_IS_CLOUD_REGISTER_URL",
                        "-cloudurl", "", null),
        WM_IS_CLOUD_REGISTER_TOKEN("WM_IS_CLOUD_REGISTER_TOKEN", "SAG_IS_CLOUD_REGISTER_TOKEN",
                        "-cloudtoken", "", null),
        /**
         * This constant has no legacy variable and no switch, so getOldEnvVariableName and
         * getSwitchName return null for it.
         */
        WPM_SAG_SERVER("WPM_SAG_SERVER", null, null, "", null),
        WM_IS_CLOUD_EDGE_CLOUD_ALIAS("WM_IS_CLOUD_EDGE_CLOUD_ALIAS", "SAG_IS_EDGE_CLOUD_ALIAS",
                        "-cloudedgegecloudalias", "", null),
        /**
         * Defaults are kept as strings ("3", "15", "900"), so callers must parse them; 900 seconds
         * is 15 minutes.
         */
        WM_IS_CLOUD_RETRY_COUNT("WM_IS_CLOUD_RETRY_COUNT", null, "-cloudretrycount",
                        "number of retries", "3"),
        WM_IS_CLOUD_REQUEST_TIMEOUT_SECONDS("WM_IS_CLOUD_REQUEST_TIMEOUT_SECONDS", null,
                        "-cloudrequesttimeouts", "request timeout in seconds", "15"),
        WM_IS_CLOUD_TTL_SECONDS("WM_IS_CLOUD_TTL_SECONDS", null, "-cloudttls",
                        "time to live in seconds", "900");

        private final String envVariableName;
        /**
         * Null when the setting has no legacy name, as for the retry count, timeout and TTL
         * constants.
         */
        private final String oldEnvVariableName;
        private final String switchName;
        private final String description;
        /**
         * Null for the first four constants, which have no default.
         */
        private final String defaultValue;

        private EdgeSwitchDefinition(final String envVariableName,
                        final String oldEnvVariableName, final String switchName,
                        final String description, final String defaultValue) {
                // This check runs only when the JVM has assertions enabled; otherwise a null name
                // is stored without error.
                assert envVariableName != null : "envVariableName cannot be null";
                this.envVariableName = envVariableName;
                this.oldEnvVariableName = oldEnvVariableName;
                this.switchName = switchName;
                this.description = description;
                this.defaultValue = defaultValue;
        }

        public String getEnvVariableName() {
                return envVariableName;
        }

        public String getOldEnvVariableName() {
                return oldEnvVariableName;
        }

        public String getSwitchName() {
                return switchName;
        }

        public String getDescription() {
                return description;
        }

        public String getDefaultValue() {
                return defaultValue;
        }

}
