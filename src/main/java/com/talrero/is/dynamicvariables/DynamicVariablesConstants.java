package com.talrero.is.dynamicvariables;

/**
 * Holds constants only; the private constructor below prevents instances.
 */
public final class DynamicVariablesConstants {

    //environment variable for template
    public static final String TEMPLATE_ENV_VARIABLE = "SAG_IS_CONFIG_PROPERTIES";

    //environment variable for License file
    public static final String LICENSE_FILE_ENV_VARIABLE = "SAG_IS_LICENSE_FILE";

    public static final String SERVICES_TYPE = "service";
    public static final String PROPERTIES_FILE_NAME = "application.properties";
    /**
     * Group names containing these prefixes, in any case, choose the group type in
     * DynamicVariablesUtils.addGroup.
     */
    public static final String LDAP_PREFIX = "ldap/";
    public static final String CDS_PREFIX = "cds/";
    public static final String LOCAL_PREFIX = "local/";
    public static final String CUSTOM_FILE_NAME = "custom-security.properties";
    public static final String SECURE_DEFAULT_CONFIG_SETTINGS  = "secureDefaultConfigSettings.properties";

    private DynamicVariablesConstants() {
        //private constructor to hide the implicit public one
    }
}
