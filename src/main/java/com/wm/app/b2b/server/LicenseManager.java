/*
 * Checks the licence key at start-up and counts concurrent session seats against the number it
 * grants. addSeat and releaseSeat keep a running count of seats in use, along with an all-time
 * peak and a peak for the current interval. All counters are static and change only under the
 * class lock.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.app.b2b.server.lic.LicUtil;
import com.wm.util.JournalLogger;

/**
 * The licence: read from the key at start, and the concurrent session seats it grants. Licence
 * checking is always on.
 */
public class LicenseManager {

    private static int used = 0;
    private static int peak = 0;
    private static int intervalPeak = 0;

    private LicenseManager() {
    }

    /**
     * Read the licence key and tell the log what it grants.
     */
    public static void init() {
        KeyInfo.reload();
        // A missing key file or a missing component is reported before expiry is checked, so only
        // one of the two critical messages is logged.
        if (LicUtil.getLicenseKeyFile() == null || !KeyInfo.getProductComponentInfo().isComponentPresent()) {
            JournalLogger.logCritical(11, 1);
        } else if (KeyInfo.getProductComponentInfo().isExpired()) {
            JournalLogger.logCritical(2, 1, "Integration Server");
        }
        JournalLogger.logInfo(6, 25);
    }

    public static boolean isLicenseEnabled() {
        return true;
    }

    /**
     * Take a session seat; false when all the licensed seats are in use.
     */
    public static synchronized boolean addSeat() {
        // The limit is read from the key on every call. With zero licences, every request is
        // refused.
        if (used >= KeyInfo.getLicenses()) {
            JournalLogger.logCritical(1, 1);
            return false;
        }
        used++;
        peak = Math.max(peak, used);
        intervalPeak = Math.max(intervalPeak, used);
        return true;
    }

    public static synchronized void releaseSeat() {
        // Never drops below zero, even if a seat is released more often than it was taken.
        if (used > 0) {
            used--;
        }
    }

    public static synchronized int getUsed() {
        return used;
    }

    public static synchronized int getPeak() {
        return peak;
    }

    /**
     * The most seats used at once since the last call.
     */
    public static synchronized int getTotalUsedInterval() {
        int r = intervalPeak;
        // The next interval starts from the seats still held, not from zero. Example: a peak of 5
        // with 3 still in use returns 5, and the next interval starts at 3.
        intervalPeak = used;
        return r;
    }
}
