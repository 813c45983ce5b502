/*
 * Gives the base bundle class component "S", facility 85 and a table of general server error texts
 * keyed by consecutive ids 8501 to 8533. Each constant turns its id into a string once, and
 * callers pass the constant as the key with the arguments its {n} placeholders number. The groups
 * run in order: threads and files, packages and partial loads, listener registration and
 * configuration, the primary port's requirements, then reference data files and match criteria.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Message bundle for general server errors: packages, listeners, reference data, threads.
 */
public class ServerExceptionBundle extends B2BListResourceBundle {

    /**
     * Ids run upward from 8501 in steps of one, so a new message takes the next free id, 8534, to
     * avoid colliding with an existing key.
     */
    public static final String GENERIC_ERROR = String.valueOf(8501);
    public static final String SRV_NO_THREAD = String.valueOf(8502);
    /**
     * 8503 takes the file name first and then what it was being saved for.
     */
    public static final String UNABLE_SAVE_FILE = String.valueOf(8503);
    public static final String NO_VALID_ACTIVE_PKG = String.valueOf(8504);
    public static final String PKG_NOT_EXIST = String.valueOf(8505);
    public static final String PKG_DIR_NOT_EXIST = String.valueOf(8506);
    public static final String UNABLE_LOCATE_COMPILER = String.valueOf(8507);
    public static final String PKG_PARTIAL_LOAD_MISSING = String.valueOf(8508);
    /**
     * Takes three arguments in order: the package being loaded, the node, and the package that
     * already holds that node.
     */
    public static final String PKG_PARTIAL_LOAD_ALREADY_LOADED = String.valueOf(8509);
    public static final String NO_PKG_SPECIFIED = String.valueOf(8510);
    public static final String NO_PKGNAME_SPECIFIED = String.valueOf(8511);
    public static final String NO_LISTENER_SPECIFIED = String.valueOf(8512);
    public static final String NO_LISTENER_FACT_SPECIFIED = String.valueOf(8513);
    public static final String LISTENER_FACT_REGED = String.valueOf(8514);
    public static final String REG_FACT_WITH_INVALID_KEY = String.valueOf(8515);
    public static final String REG_LISTENER_WITH_INVALID_KEY = String.valueOf(8516);
    public static final String LISTENER_REGED_WITH_KEY = String.valueOf(8517);
    public static final String FAILED_UPDATE_LISTENER_CONFIG = String.valueOf(8518);
    public static final String COULD_NOT_UPDATE_CONFIG = String.valueOf(8519);
    /**
     * These four ids each state one condition the primary port must meet: enabled, HTTP or HTTPS,
     * type Regular, and package WmRoot.
     */
    public static final String PRIMARY_LISTENER_ENABLED = String.valueOf(8520);
    public static final String PRIMARY_LISTENER_PROTOCOL = String.valueOf(8521);
    public static final String PRIMARY_LISTENER_TYPE = String.valueOf(8522);
    public static final String PRIMARY_LISTENER_PKG_WMROOT = String.valueOf(8523);
    /**
     * The reference data suffixes begin at 2 with no _1, so each id is 8522 plus its suffix: _2 is
     * 8524 and _7 is 8529.
     */
    public static final String REFERENCE_DATA_FILE_ERROR_2 = String.valueOf(8524);
    public static final String REFERENCE_DATA_FILE_ERROR_3 = String.valueOf(8525);
    public static final String REFERENCE_DATA_FILE_ERROR_4 = String.valueOf(8526);
    public static final String REFERENCE_DATA_FILE_ERROR_5 = String.valueOf(8527);
    public static final String REFERENCE_DATA_FILE_ERROR_6 = String.valueOf(8528);
    public static final String REFERENCE_DATA_FILE_ERROR_7 = String.valueOf(8529);
    /**
     * The limit is the server property named in the text; no size is kept in this bundle.
     */
    public static final String REFERENCE_DATA_FILE_SIZE = String.valueOf(8530);
    /**
     * 8531 takes the field and then the bad pattern; 8532 takes the value and then the pattern it
     * failed.
     */
    public static final String MATCH_CRITERIA_DATE_ERROR_1 = String.valueOf(8531);
    public static final String MATCH_CRITERIA_DATE_ERROR_2 = String.valueOf(8532);
    /**
     * 8533 takes the operator and then the type it was applied to.
     */
    public static final String MATCH_CRITERIA_INVALID_OPERATOR = String.valueOf(8533);

    public String getProdComponent() {
        return "S";
    }

    public int getFacility() { return 85; }

    /**
     * Returns the static array itself, so a change made to it by a caller would be seen by every
     * later lookup.
     */
    public Object[][] getContents() { return contents; }

    /**
     * The text of GENERIC_ERROR is only its placeholder, so the message is exactly the one
     * argument passed.
     */
    static final Object[][] contents =
    {
        { GENERIC_ERROR, "{0}" },
        { SRV_NO_THREAD, "No thread is available to run the request; the server thread pool is exhausted." },
        { UNABLE_SAVE_FILE, "Unable to save file {0} for {1}." },
        { NO_VALID_ACTIVE_PKG, "No valid active package was found for the request." },
        { PKG_NOT_EXIST, "Package {0} does not exist." },
        { PKG_DIR_NOT_EXIST, "The directory of package {0} does not exist." },
        { UNABLE_LOCATE_COMPILER, "Unable to locate a Java compiler." },
        { PKG_PARTIAL_LOAD_MISSING, "Package {0} was partially loaded; these nodes are missing: {1}" },
        { PKG_PARTIAL_LOAD_ALREADY_LOADED, "Package {0} was partially loaded; node {1} is already loaded by package {2}." },
        { NO_PKG_SPECIFIED, "No package was specified." },
        { NO_PKGNAME_SPECIFIED, "No package name was specified." },
        { NO_LISTENER_SPECIFIED, "No listener was specified." },
        { NO_LISTENER_FACT_SPECIFIED, "No listener factory was specified." },
        { LISTENER_FACT_REGED, "Listener factory {0} is already registered by {1}." },
        { REG_FACT_WITH_INVALID_KEY, "Cannot register a listener factory without a key." },
        { REG_LISTENER_WITH_INVALID_KEY, "Cannot register a listener without a key." },
        { LISTENER_REGED_WITH_KEY, "A listener is already registered with key {0}." },
        { FAILED_UPDATE_LISTENER_CONFIG, "Failed to update the listener configuration." },
        { COULD_NOT_UPDATE_CONFIG, "Could not update the configuration." },
        { PRIMARY_LISTENER_ENABLED, "The primary port must be an enabled listener." },
        { PRIMARY_LISTENER_PROTOCOL, "The primary port must be an HTTP or HTTPS listener." },
        { PRIMARY_LISTENER_TYPE, "The primary port must be a listener of type Regular." },
        { PRIMARY_LISTENER_PKG_WMROOT, "The primary port must belong to package WmRoot." },
        { REFERENCE_DATA_FILE_ERROR_2, "The reference data file is empty or its type could not be detected." },
        { REFERENCE_DATA_FILE_ERROR_3, "The number of columns in the reference data file does not match the reference data." },
        { REFERENCE_DATA_FILE_ERROR_4, "The reference data file must be a text or CSV file." },
        { REFERENCE_DATA_FILE_ERROR_5, "The reference data file has a blank column name." },
        { REFERENCE_DATA_FILE_ERROR_6, "The reference data file lacks the columns: {0}" },
        { REFERENCE_DATA_FILE_ERROR_7, "The reference data file has no data rows." },
        { REFERENCE_DATA_FILE_SIZE, "The reference data file exceeds the size set by watt.server.referenceData.maxFileSize." },
        { MATCH_CRITERIA_DATE_ERROR_1, "Invalid date pattern in {0}: {1}" },
        { MATCH_CRITERIA_DATE_ERROR_2, "Value {0} does not match the date pattern {1}." },
        { MATCH_CRITERIA_INVALID_OPERATOR, "Operator {0} is not valid for type {1}." },
    };
}
