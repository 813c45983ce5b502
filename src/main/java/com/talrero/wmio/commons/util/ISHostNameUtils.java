/*
 * Decides once, at class load, from the HOSTNAME environment variable whether this server counts
 * as design time or single IS, and caches the answer.
 */
package com.talrero.wmio.commons.util;

public final class ISHostNameUtils {

    private static final boolean DESIGNTIME_OR_SINGLE_IS = calculateDesignTimeOrSingleIS();

    private ISHostNameUtils() {
    }

    public static boolean isDesignTimeOrSingleIS() {
        return DESIGNTIME_OR_SINGLE_IS;
    }

    private static boolean calculateDesignTimeOrSingleIS() {
        boolean isDesignTimeOrSingleIS = false;

        String currentHostName = System.getenv("HOSTNAME");

        JLUtils.logInfo("Current hostname = " + currentHostName);

        if (null != currentHostName) {
            if (currentHostName.equals("pie")) {
                isDesignTimeOrSingleIS = true;
            } else {
                // Example: "shared-a-0" splits into three parts and index 2 is "0", so the result
                // is true. For other prefixes index 3 is checked, so "a-b-c-0" or "a-b-c-xyzab"
                // (longer than 4) give true, while "a-b-c-12" gives false. A null HOSTNAME gives
                // false.
                String[] hostNameSplitArray = currentHostName.split("-");

                // shared
                if (hostNameSplitArray[0].equals("shared")) {
                    if (hostNameSplitArray.length >= 3 && (hostNameSplitArray[2].equals("0") || hostNameSplitArray[2].length() > 4)) {
                        isDesignTimeOrSingleIS = true;
                    }
                }
                // Multi / single
                else {
                    if (hostNameSplitArray.length > 3 && (hostNameSplitArray[3].equals("0") || hostNameSplitArray[3].length() > 4)) {
                        isDesignTimeOrSingleIS = true;
                    }
                }
            }
        }

        JLUtils.logInfo(currentHostName + " Integration Server is DesignTime or Single IS of current tenant : " + isDesignTimeOrSingleIS);
        return isDesignTimeOrSingleIS;
    }
}
