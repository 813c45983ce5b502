/*
 * Holds one constant, the interval of the SMTP OAuth token refresh job, in a class that cannot be
 * instantiated.
 */
package com.wm.app.b2b.server.emailNotification;

/**
 * Settings of the server's email notifications.
 */
public class EmailNotificationConstants {

    /** Seconds between refreshes of the SMTP OAuth token. */
    public static final Integer CRON_JOB_INTERVAL = Integer.valueOf(1800);

    private EmailNotificationConstants() {
    }
}
