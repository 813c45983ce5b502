package com.talrero.wmio.commons.util;

import com.talrero.wmio.commons.WmCloudConstants;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataJSONCoder;
import com.wm.util.coder.XMLCoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.regex.Matcher;

/**
 * This class contains all the utility methods that is required accross the cloud
 * software.
 *
 */
public class CommonsUtil {

    private CommonsUtil() {
    }

    /**
     * This method gets you JSON representation of phrased IData object
     *
     * @param pipeline
     * @return JSON representation as string
     * @throws ServiceException
     */
    public static String getJSONStringFromIData(IData pipeline) throws ServiceException {
        return new String(getJSONBytesFromIData(pipeline), StandardCharsets.UTF_8);
    }

    /**
     * This method gets you JSON representation of phrased IData object
     *
     * @param pipeline
     * @return JSON representation as byte array
     * @throws ServiceException
     */
    public static byte[] getJSONBytesFromIData(IData pipeline) throws ServiceException {

        if (pipeline != null) {
            try {
                return new IDataJSONCoder().encodeToBytes(pipeline);
            } catch (Exception e) {
                throw new ServiceException(e);
            }
        } else {
            // A null pipeline encodes as an empty JSON object rather than failing.
            return ("{}").getBytes(StandardCharsets.UTF_8);
        }

    }

    /**
     * This method gets you IData representation of JSON string representation
     *
     * @param jsonString in String.
     * @return IData representation
     */
    public static IData getIDataFromJSONString(String jsonString) throws ServiceException {

        // Null or empty input yields an empty IData instead of a decode error; the same rule holds
        // for XML values below.
        if (jsonString != null && !jsonString.isEmpty()) {
            try {
                return new IDataJSONCoder().decodeFromBytes(jsonString.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new ServiceException(e);
            }
        } else {
            return IDataFactory.create();
        }
    }

    /**
     * This method is used to get the tenant id from a subscriber name.
     *
     * @param subsriberName
     * @return tenant id
     */
    public static String getTenantIdFromSubscriber(String subsriberName) {
        // Returns null when the name does not fully match; a null argument throws from matcher().
        Matcher matcher = WmCloudConstants.PATTERN_SUBSCRIBER_WITH_SERVICE.matcher(subsriberName);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * This method is used to get the tenant id from an integration service
     * name.
     *
     * @param service
     * @return tenant id
     */
    public static String getTenantIdFromIntegration(String service) {
        Matcher matcher = WmCloudConstants.TENANT_FLD_PROJECT_NAME_INTEGRATION_PATTERN.matcher(service);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * The patterns are tried in order, folder name first, then project folder, then import folder,
     * and the first full match supplies group 1; null if none match.
     */
    public static String getTenantIdFromTenantRootFolder(String tenantRootFolder) {
        String tenantID = null;
        Matcher pkgMatcher = WmCloudConstants.TENANT_FLD_NAME_GROUP_PATTERN.matcher(tenantRootFolder);
        if (pkgMatcher.matches()) {
            tenantID = pkgMatcher.group(1);
        } else {
            Matcher pkgFolderMatcher = WmCloudConstants.TENANT_FLD_PROJECT_NAME_GROUP_PATTERN.matcher(tenantRootFolder);
            if (pkgFolderMatcher.matches()) {
                tenantID = pkgFolderMatcher.group(1);
            } else {
                Matcher importPkgMatcher = WmCloudConstants.IMPORT_TENANT_FLD_NAME_PATTERN_WITH_SERVICE.matcher(tenantRootFolder);
                if (importPkgMatcher.matches()) {
                    tenantID = importPkgMatcher.group(1);
                }
            }
        }

        return tenantID;
    }

    /**
     * Only the folder and project folder forms carry a stage in group 2; import folders give null.
     */
    public static String getStageFromTenantRootFolder(String tenantRootFolderName) {
        Matcher rootFolderMatcher = WmCloudConstants.TENANT_FLD_NAME_GROUP_PATTERN.matcher(tenantRootFolderName);
        if (rootFolderMatcher.matches()) {
            return rootFolderMatcher.group(2);
        }

        Matcher rootProjectFolderMatcher = WmCloudConstants.TENANT_FLD_PROJECT_NAME_GROUP_PATTERN.matcher(tenantRootFolderName);
        if (rootProjectFolderMatcher.matches()) {
            return rootProjectFolderMatcher.group(2);
        }

        return null;
    }

    public static String getTenantIdFromTenantPackageName(String tenantPackageName) {
        String tenantID = null;

        Matcher pkgMatcher = WmCloudConstants.TENANT_PKG_NAME_GROUP_PATTERN.matcher(tenantPackageName);
        if (pkgMatcher.matches()) {
            tenantID = pkgMatcher.group(1);
        } else {
            Matcher importPkgMatcher = WmCloudConstants.IMPORT_TENANT_PKG_NAME_PATTERN.matcher(tenantPackageName);
            if (importPkgMatcher.matches()) {
                tenantID = importPkgMatcher.group(1);
            }
        }
        return tenantID;
    }

    public static String getTenantProjectsRootFolder(String tenantId, String stageId) {
        return getTenantRootFolder(tenantId, stageId) + ".projects";
    }

    /**
     * This method is used to get tenants root folder
     *
     * @param tenantId
     * @param stageId
     * @return tenant root folder name
     */
    public static String getTenantRootFolder(String tenantId, String stageId) {
        // A blank stage falls back to stage00, except for ids ending "_exported", which get no
        // suffix. For example ("42", "") gives "fld_42_stage00" and ("42_exported", null) gives
        // "fld_42_exported".
        if (stageId != null && !stageId.trim().equals("")) {
            return "fld_" + tenantId + "_" + stageId;
        } else if (tenantId.endsWith("_exported")) {
            return "fld_" + tenantId;
        } else {
            return "fld_" + tenantId + "_stage00";
        }
    }

    public static String getSAPListenerInterfaceForProject(String tenantId, String stageName, String projectName) {
        return MessageFormat.format("fld_{0}_{1}.projects.{2}.WmSAP.com_wm_adapter_sap_SAPAdapter.triggers.listeners",
                new Object[] { tenantId, stageName, projectName });
    }

    /**
     * This method checks from the HOSTNAME environment variable whether the
     * current IS is a design time or single IS.
     *
     * @return boolean value based on the host name.
     */
    public static boolean isDesignTimeOrSingleIS() {
        boolean isDesignTimeOrSingleIS = false;
        // The result comes from the HOSTNAME naming scheme alone; an unset HOSTNAME counts as not
        // design time.
        String currentHostName = System.getenv("HOSTNAME");
        JournalLogger.logInfo(9999, 21, new Object[] { "Current hostname = " + currentHostName });
        if (null != currentHostName) {
            if (currentHostName.equals("pie"))
            {
                isDesignTimeOrSingleIS = true;
            } else {
                // For example "shared-x-0" has a third segment "0" and counts as design time,
                // while a non-shared name needs a fourth segment such as "a-b-c-0".
                String[] hostNameSplitArray = currentHostName.split("-");
                // Server Name conetnt handling for shared tenant and dedicated
                // tenant
                if (hostNameSplitArray[0].equals("shared")) {
                    if (hostNameSplitArray.length >= 3) {
                        // Third segment "0" or longer than 4 characters marks design time or single IS
                        if (hostNameSplitArray[2].equals("0") || hostNameSplitArray[2].length() > 4) {
                            isDesignTimeOrSingleIS = true;
                        }
                    }
                } else {
                    // Fourth segment "0" or longer than 4 characters marks design time or single IS
                    if (hostNameSplitArray.length > 3 && (hostNameSplitArray[3].equals("0") || hostNameSplitArray[3].length() > 4)) {
                        isDesignTimeOrSingleIS = true;
                    }
                }
            }
        }
        JournalLogger.logInfo(9999, 21, new Object[] { currentHostName + " Integration Server is DesignTime or Single IS of current tenant : " + isDesignTimeOrSingleIS });
        return isDesignTimeOrSingleIS;
    }

    public static String getTenantPackageName(String tenantId, String stageId) {
        // Uses the same stage fallback as getTenantRootFolder, for example ("42", null) gives
        // "pkg_42_stage00".
        if (stageId != null && !stageId.trim().equals("")) {
            return "pkg_" + tenantId + "_" + stageId;
        } else if (tenantId.endsWith("_exported")) {
            return "pkg_" + tenantId;
        } else {
            return "pkg_" + tenantId + "_stage00";
        }
    }

    public static boolean isIntegrationCloudTenantPackage(String pkgName) {
        if (pkgName == null) {
            return false;
        }
        Matcher pkgMatcher = WmCloudConstants.TENANT_PKG_NAME_PATTERN.matcher(pkgName);
        return pkgMatcher.matches();
    }

    /**
     * This is a hack to get the input stream out from the output stream.
     *
     * It does not copy the buffer, rather it drops the reference to the
     * original buffer in ByteArrayOutputStream, then returns a
     * ByteArrayInputStream with the original buffer. It's caller's
     * responsibility to discard ByteArrayOutputStream afterwards, don't try
     * to write / reset the output stream otherwise the resulting buffer will
     * be corrupted.
     *
     */
    public static class ByteArrayInOutStream extends ByteArrayOutputStream {

        public ByteArrayInOutStream() {
            super();
        }

        public ByteArrayInOutStream(int initialCapacity) {
            super(initialCapacity);
        }

        /**
         * The returned stream keeps the internal buffer; since buf is set to null, a later write
         * or toByteArray on this object fails.
         */
        public ByteArrayInputStream getInputStream() {
            final ByteArrayInputStream in = new ByteArrayInputStream(buf, 0, count);
            buf = null;
            return in;
        }

        /**
         * Returns the whole internal array, including unused capacity beyond count, and not a
         * copy.
         */
        public byte[] getBytes() {
            final byte[] bytes = buf;
            return bytes;
        }
    }

    /**
     * This method gets you IData representation of an XMLValues string
     *
     * @param xmlString
     * @return IData representation
     * @throws ServiceException
     */
    public static IData getIDataFromXMLValues(String xmlString) throws ServiceException {

        if (xmlString != null && !xmlString.isEmpty()) {
            try {
                return new XMLCoder().decodeFromBytes(xmlString.getBytes("UTF-8"));
            } catch (Exception e) {
                // Only the message is kept, so the original exception's cause and stack trace are
                // dropped.
                throw new ServiceException(e.getMessage());
            }
        } else {
            return IDataFactory.create();
        }
    }

    /**
     * This method returns tenantId from InvokeState() and if not present from
     * environment TENANT_ID and if not present then from package name.
     *
     */
    public static String getTenantId(String packageName) {
        // A null package name returns null at once, even when the invoke state or environment
        // holds a tenant id.
        String tenantId = null;
        if (packageName != null) {
            // get tenantID from invoke state
            InvokeState state = InvokeState.getCurrentState();
            if (state != null) {
                tenantId = state.getTenantID();
            }
            // get tenantID from environment
            if (tenantId == null || tenantId.isEmpty()) {
                JournalLogger.logDebugPlus(9999, 21, new Object[] { " Could not retrieve tenant id from InvokeState, switching to retrieval from environment variable : TENANT_ID" });
                tenantId = ISApplicationProperties.TENANT_ID;
            }
            // get tenantID from package name
            if (tenantId == null || tenantId.isEmpty()) {
                JournalLogger.logDebugPlus(9999, 21, new Object[] { "Could not retrieve tenant id from InvokeState & environment variable, switching to retrieval from pacakge name:" + packageName });
                // A run of underscores counts as one separator; only exactly three tokens give a
                // tenant, so "pkg_1000_stage00" gives "1000" while "pkg_1000_exported_stage00"
                // gives null.
                String[] tokens = packageName.split("[_]+");
                if (tokens.length == 3) {
                    // e.g. pkg_1000_stage00
                    tenantId = tokens[1];
                }
            }
        }
        return tenantId;
    }
}
