/*
 * Rewrites a profile's custom_wrapper.conf during migration, unless the destination looks like a
 * microservices container (an MSC.prop file under ../install/products). migrate reads the file
 * into Properties with its own line parser. It then removes the first entry whose value starts
 * with the log4j 1 configuration option, and then the first whose value starts with
 * -XX:+UseOpenJSSE. It logs the java.security override entry without changing it, strips
 * wm-converters.jar from the prepend-classes entry, and writes every remaining entry back sorted
 * by key. Success or failure is reported as a MigrationEvent rather than thrown.
 */
package com.wm.app.b2b.server.migrate;

import com.talrero.platform.migration.migrators.CustomWrapperConfigurationMigrator;
import com.wm.data.IData;
import com.wm.util.Strings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Entries are located by value prefix rather than by key, because the options live under numbered
 * wrapper.java.additional.N keys whose numbers differ between installations.
 */
public class ISCustomWrapperMigrator extends AbstractISMigrator {

    public static final String CUSTOM_WRAPPER_CONFIG_FILE_NAME = "custom_wrapper.conf";
    public static final String MAIN_TANUKI_WRAPPER_CONFIGURATION_FILE_NAME = "wrapper.conf";
    /**
     * Key prefix of the numbered JVM option entries.
     */
    public static final String WRAPPER_JAVA_ADDITIONAL = "wrapper.java.additional.";
    public static final String LOG4J2_CONFIGURATION_PROP = "-Dlog4j.configurationFile=";
    /**
     * Matched as a value prefix, so it does not match the log4j2 option: after
     * "-Dlog4j.configuration" that value continues with "File=", not "=".
     */
    public static final String LOG4J1_CONFIGURATION_PROP = "-Dlog4j.configuration=";
    public static final String DWATT_SERVER_PREPEND_CLASSES = "-Dwatt.server.prepend.classes=";
    public static final String USE_OPEN_JSSE = "-XX:+UseOpenJSSE";
    public static final String WEBM_OVERRIDE_JAVA_SECURITY = "-Djava.security.properties=config/security/webm_override_java.security";
    public static final String STRIPQUOTES = ".stripquotes";
    private static final String LOG4J_FILES = ".tc.custom.log4j2.properties,config/event-streaming-log4j2.properties";

    /**
     * Migrate the custom wrapper configuration file, custom_wrapper.conf,
     *
     * @param input
     *            not used.
     */
    @Override
    public void migrate(IData input) throws Exception {
        // Returns before any file is read, so no success or failure event is added for a
        // container.
        if (isMicroservicesContainer()) {
            MigrationUtil.recordMessage("isCustWrapperMigSkipped_noprofile");
            return;
        }
        CustomWrapperConfigurationMigrator migrator = new CustomWrapperConfigurationMigrator();
        setInstallationDirectory(input, migrator.getInstallationData());
        // destProfileDir is an inherited field; the resulting path is
        // <profile>/configuration/custom_wrapper.conf.
        File profileConfDir = new File(
                destProfileDir + File.separator + "configuration");
        File customWrapperFile = new File(profileConfDir,
                CUSTOM_WRAPPER_CONFIG_FILE_NAME);
        String migratorName = this.migratorBean.getName();
        try {
            Properties customWrapperProps = getWrapperProperties(
                    customWrapperFile);
            // Removes at most one entry per call; a second entry with the same prefix would stay.
            removeOldEntry(customWrapperProps,
                    LOG4J1_CONFIGURATION_PROP);
            removeOldEntry(customWrapperProps,
                    USE_OPEN_JSSE);
            // Only looked up so the current value can be logged; the entry itself is written back
            // unchanged, and the logged key and value are null when no entry matches.
            String javaSecKey = getPropKeyFromProperties(customWrapperProps,
                    WEBM_OVERRIDE_JAVA_SECURITY);
            MigrationUtil.recordMessage("isCustWrapperCurrentEntry",
                    new Object[] {javaSecKey,
                    javaSecKey == null ? null : customWrapperProps.get(javaSecKey)});

            cleanupPrependClasses(customWrapperProps);
            // The whole file is rewritten from the map, so comment lines and lines without '='
            // from the original are not written back.
            writeCustomWrapperFile(customWrapperFile, customWrapperProps);
            MigrationUtil.recordMessage("isCustWrapperSavedFile",
                    customWrapperFile.getAbsolutePath());
            MigrationUtil.recordMessage("isCustWrapperSuccessMsg");
            MigrationEvent event = new MigrationEvent(migratorName,
                    customWrapperFile.getAbsolutePath(),
                    "isCustWrapperSuccessEvent");
            MigrationApp.addMigrationEvent(event);
        } catch (Exception e) {
            MigrationUtil.recordError("isCustWrapperFailureMsg", e.getMessage());
            MigrationEvent event = new MigrationEvent(migratorName,
                    customWrapperFile.getAbsolutePath(),
                    MigrationUtil.formatMessage("isCustWrapperFailureEvent"), false,
                    e.getMessage(),
                    e);
            MigrationApp.addMigrationEvent(event);
        }
    }

    private boolean isMicroservicesContainer() {
        InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
        // Relative to the destination directory, so a destination of /opt/x/IntegrationServer
        // probes /opt/x/IntegrationServer/../install/products/MSC.prop.
        File installProductsDir = new File(installationData.getDestDir() + "/../install/products");
        if (installProductsDir.exists()) {
            File mscProp = new File(installProductsDir, "MSC.prop");
            // If the products directory exists but has no MSC.prop, this is not treated as a
            // container.
            return mscProp.exists();
        }
        return false;
    }



    /**
     * Update the log4j2 property in the custom_wrapper.conf properties. If there is
     * no log4j2 entry yet, a new one is created from the wrapper.conf value; otherwise
     * references to configuration/logging/log4j2.properties are replaced with the
     * wrapper.conf value and the additional log4j2 files are appended if missing.
     * @param customWrapperProps the properties for the custom wrapper.conf file.
     * @param wrapperProps the properties for the wrapper.conf file.
     */
    private void updateLog4j2Property(Properties customWrapperProps, Properties wrapperProps) {

        String customWrapperLog4j2Key = getPropKeyFromProperties(customWrapperProps, LOG4J2_CONFIGURATION_PROP);


        if (Strings.isEmpty(customWrapperLog4j2Key)) {
            // no log4j2 setting yet, create a new entry based on wrapper.conf
            createNewLog4j2Entry(customWrapperProps, wrapperProps);
        } else {
            // log4j2 already defined, add our files if they aren't already there
            MigrationUtil.recordMessage("isCustWrapperCurrentEntry", new Object[] {customWrapperLog4j2Key,
                    customWrapperProps.get(customWrapperLog4j2Key)});
            String revisedValue = updateLog4j2ValueForInstance(customWrapperProps, wrapperProps, customWrapperLog4j2Key);
            if (revisedValue.contains(LOG4J_FILES)) {
                MigrationUtil.recordMessage("isCustWrapper_Log4j2_no_change");
            } else {
                MigrationUtil.recordMessage("isCustWrapperUpdateNeeded1");
                revisedValue = makeNewLog4jValue(revisedValue, LOG4J_FILES);
            }
            MigrationUtil.recordMessage("isCustWrapperUpdatingEntry", new Object[] {customWrapperLog4j2Key, revisedValue});
            customWrapperProps.put(customWrapperLog4j2Key, revisedValue);
            if (Strings.isEmpty(customWrapperProps.getProperty(customWrapperLog4j2Key + STRIPQUOTES))) {
                customWrapperProps.put(customWrapperLog4j2Key + STRIPQUOTES, "TRUE");
            }
        }
    }


    /**
     * Rebuild the log4j2 value of custom_wrapper.conf, replacing every file ending in
     * configuration/logging/log4j2.properties with the log4j2 value from wrapper.conf.
     * @param customWrapperProps the properties for the custom_wrapper.conf file.
     * @param wrapperProps the properties for the wrapper.conf file.
     * @param customWrapperLog4j2Key the custom_wrapper key, of type wrapper.java.additional.n
     * @return the updated value for the customWrapperLog4j2Key
     */
    private String updateLog4j2ValueForInstance(Properties customWrapperProps, Properties wrapperProps, String customWrapperLog4j2Key) {
        String propValue = getValueFromPropertyValue(customWrapperProps.getProperty(customWrapperLog4j2Key));
        StringTokenizer st = new StringTokenizer(propValue, ",");
        StringBuilder sb = new StringBuilder(LOG4J2_CONFIGURATION_PROP);
        sb.append("\"");
        boolean first = true;
        while (st.hasMoreTokens()) {
            if (!first) {
                sb.append(",");
            } else {
                first = false;
            }
            String token = st.nextToken();
            if (token.endsWith("configuration/logging/log4j2.properties") ||
                    token.endsWith("configuration\\logging\\log4j2.properties")) {
                sb.append(getValueFromPropertyValue(wrapperProps.getProperty(
                        getPropKeyFromProperties(wrapperProps, LOG4J2_CONFIGURATION_PROP))));
            } else {
                sb.append(token);
            }
        }
        sb.append("\"");

        return sb.toString();
    }


    /**
     * Returns the text after the first '=', and if that text begins with a double quote, drops its
     * first and last characters. For example -Dwatt.server.prepend.classes="a.jar;b.jar" gives
     * a.jar;b.jar.
     */
    private String getValueFromPropertyValue(String propValue) {
        String revisedValue = propValue;
        int idxEquals = propValue.indexOf("=");
        if (idxEquals == propValue.length()) {
            return "";
        }
        // An '=' at position 0 is not treated as a separator, so the value is kept whole in that
        // case.
        if (idxEquals > 0 ) {
            revisedValue = propValue.substring(idxEquals + 1);
        }
        int quoteIndex = revisedValue.indexOf("\"");
        if (quoteIndex == 0) {
            // Assumes the closing quote is the last character; whatever is last is cut off.
            revisedValue = revisedValue.substring(quoteIndex + 1,
                    revisedValue.length() - 1);
        }
        return revisedValue;
    }


    private void createNewLog4j2Entry(Properties customWrapperProps, Properties wrapperProps) {
        String currentLog4jValue = wrapperProps.getProperty(getPropKeyFromProperties(wrapperProps,
                LOG4J2_CONFIGURATION_PROP));
        MigrationUtil.recordMessage("isCustWrapperUpdateNeeded2");
        final String propKey = WRAPPER_JAVA_ADDITIONAL + getNextJavaAdditionalPropertyKey(customWrapperProps);
        String revisedValue = makeNewLog4jValue(currentLog4jValue, LOG4J_FILES);
        MigrationUtil.recordMessage("isCustWrapperUpdatingEntry", new Object[] {propKey, revisedValue});
        customWrapperProps.put(propKey, revisedValue );
        if (Strings.isEmpty(customWrapperProps.getProperty(propKey + STRIPQUOTES))) {
            customWrapperProps.put(propKey + STRIPQUOTES, "TRUE");
        }
    }

        /**
         * Clean up files refereneced in the prepend classes section of custom_wrapper.conf
         * @param customWrapperProps the properties for the custom wrapper.conf file.
         */

    private void cleanupPrependClasses(Properties customWrapperProps) {
        // The key is null when no entry starts with the prepend-classes prefix, and the method
        // then changes nothing.
        String prependClassesKey = getPropKeyFromProperties(customWrapperProps, DWATT_SERVER_PREPEND_CLASSES);
        if (!Strings.isEmpty(prependClassesKey)) {
            MigrationUtil.recordMessage("isCustWrapperCurrentEntry", new Object[] {prependClassesKey,
                    customWrapperProps.getProperty(prependClassesKey)});
            // For example -Dwatt.server.prepend.classes=a.jar;x/wm-converters.jar;b.jar becomes
            // a.jar;x/wm-converters.jar;b.jar before splitting.
            String prependClasses = getValueFromPropertyValue(customWrapperProps.getProperty(prependClassesKey).trim());
            if (!Strings.isEmpty(prependClasses)) {
                // StringTokenizer skips empty tokens, so doubled or trailing semicolons vanish
                // from the rebuilt value.
                StringTokenizer st = new StringTokenizer(prependClasses, ";");
                StringBuilder sb = new StringBuilder(DWATT_SERVER_PREPEND_CLASSES);
                // The flag places semicolons only between kept tokens. The example above is
                // rebuilt as -Dwatt.server.prepend.classes=a.jar;b.jar, and if every token is
                // dropped only the bare prefix remains.
                boolean first = true;
                while (st.hasMoreTokens()) {
                    String token = st.nextToken();
                    // A substring test, so any path containing wm-converters.jar anywhere is
                    // dropped.
                    if (!token.contains("wm-converters.jar")) {
                        if (!first) {
                            sb.append(";");
                        } else {
                            first = false;
                        }
                        sb.append(token);
                    }
                }
                MigrationUtil.recordMessage("isCustWrapperUpdatingEntry", new Object[] {prependClassesKey,
                        sb.toString()});
                // The rebuilt value has no surrounding quotes, even when the original value had
                // them.
                customWrapperProps.put(prependClassesKey, sb.toString());
            }
        }
    }

    private void removeOldEntry(Properties customWrapperProps, String oldPropToBeRemoved) {
        String oldPropKey = getPropKeyFromProperties(customWrapperProps, oldPropToBeRemoved);
        // A null key means no value starts with the given prefix, and nothing is logged or
        // removed.
        if (oldPropKey != null) {
            MigrationUtil.recordMessage("isCustWrapperRemoveOldProp", new Object[] {oldPropKey,
                    customWrapperProps.getProperty(oldPropKey)});
            customWrapperProps.remove(oldPropKey);
        }
    }


    private int getNextJavaAdditionalPropertyKey(Properties customWrapperProps) {
        int i = 203;
        while (true) {
            int availableKey = i;
            if (customWrapperProps.getProperty(WRAPPER_JAVA_ADDITIONAL + availableKey) == null) {
                return availableKey;
            }
            i++;
        }
    }

    private void writeCustomWrapperFile(File customWrapperConf, Properties customWrapperProps) throws IOException {
        BufferedWriter writer = null;
        try {
            FileOutputStream fos = new FileOutputStream(customWrapperConf);
            writer = new BufferedWriter(
                    new OutputStreamWriter(fos, StandardCharsets.UTF_8));
            // The header's key starts with '#', so getWrapperProperties skips this line when the
            // file is read again.
            writer.write("#encoding=UTF-8");
            writer.newLine();

            // Sorting is by string order, so wrapper.java.additional.10 is written before
            // wrapper.java.additional.9.
            TreeMap<String, String> sortedMap = new TreeMap(customWrapperProps);
            for (String key : sortedMap.keySet()) {
                writer.write(key + "=" + sortedMap.get(key));
                writer.newLine();
                writer.flush();
            }
        }
        finally {
            // Closing the writer also closes the underlying FileOutputStream.
            if (writer != null) {
                writer.close();
            }
        }
    }


    /**
     * Parses by hand instead of using Properties.load, so backslashes in Windows paths and quotes
     * reach the map unchanged. Each line is split at its first '=', and key and value are trimmed.
     * Lines without '=' and keys starting with '#' are ignored, and a repeated key keeps its last
     * value.
     */
    private Properties getWrapperProperties(File propertyFile) throws Exception {
        BufferedReader br = null;
        Properties props = new Properties();
        try {
            // A missing file throws FileNotFoundException, which migrate reports as a failure
            // event.
            FileInputStream fis = new FileInputStream(propertyFile);
            br = new BufferedReader(
                    new InputStreamReader(fis, StandardCharsets.UTF_8));
            String line = br.readLine();
            while (line != null) {
                if (line.length() > 0) {
                    int index = line.indexOf('=');
                    if (index >= 0) {
                        String prop = line.substring(0, index).trim();
                        if (prop.startsWith("#")) {
                            // skip over comments
                        }else {
                            // For example "wrapper.java.additional.5 = -Dx=1" stores the key
                            // wrapper.java.additional.5 with the value -Dx=1, since only the first
                            // '=' splits.
                            String value = line.substring(index + 1).trim();
                            props.put(prop, value);
                        }

                    }
                }
                line = br.readLine();
            }
        } finally {
            // Errors on close are ignored, so they cannot hide an exception thrown while reading.
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
            }
        }
        return props;
    }


    /**
     *
     * @param currentLog4jValue the exsting value of the property
     * @param newLog4jFiles the new log4j file to be added to the updated property
     * @return the new value for the wrapper.additional with the appended new files
     */
    private String makeNewLog4jValue(String currentLog4jValue, String newLog4jFiles) {
        if (newLog4jFiles == null || newLog4jFiles.trim().length() == 0) {
            return currentLog4jValue;
        }
        String[] newFiles = newLog4jFiles.split(",");
        List<String> filesToAdd = Arrays.stream(newFiles)
                .filter(file -> !currentLog4jValue.contains(file))
                .collect(Collectors.toList());

        if (filesToAdd.size() == 0) {
            return currentLog4jValue;
        }

        String filesToAddString = String.join(",", filesToAdd);

        StringBuilder sb = new StringBuilder();
        int quoteIndex = currentLog4jValue.lastIndexOf("\"");
        if (quoteIndex > 0) {
            sb.append(currentLog4jValue, 0, quoteIndex);
            sb.append(",");
            sb.append(filesToAddString);
            sb.append("\"");
        } else {
            sb.append(currentLog4jValue);
            sb.append(",");
            sb.append(filesToAddString);
        }

        return sb.toString();
    }


    /**
     * Loop through the property set to find the key of the first property whose
     * value starts with the specified value.
     * @param wrapperProps the properties to search
     * @param propertyValue the value prefix to look for
     * @return the matching key, or null if none matches
     */
    private String getPropKeyFromProperties(Properties wrapperProps, String propertyValue) {
        String propKey = null;
        // The set has no defined order, so when several values start with the prefix, which key is
        // returned is not fixed.
        Set<String> keys = wrapperProps.stringPropertyNames();

        for (String key : keys) {
            if (wrapperProps.getProperty(key) != null) {
                // A prefix test on the value; keys are never compared.
                if (wrapperProps.getProperty(key).startsWith(propertyValue)) {
                    propKey = key;
                    break;
                }
            }
        }
        return propKey;
    }

}
