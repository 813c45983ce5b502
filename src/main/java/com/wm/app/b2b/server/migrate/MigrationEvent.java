/*
 * Records the outcome of migrating one item: the migrator, the item, a message and, for a failure,
 * a detail text and the throwable.
 */
package com.wm.app.b2b.server.migrate;

/**
 * The outcome of migrating one item.
 */
public class MigrationEvent {

    private final String migratorName;
    private final String item;
    private final String message;
    private final boolean success;
    private final String detail;
    private final Throwable throwable;

    /**
     * The short form always records a success.
     */
    public MigrationEvent(String migratorName, String item, String message) {
        this(migratorName, item, message, true, null, null);
    }

    public MigrationEvent(String migratorName, String item, String message, boolean success, String detail,
            Throwable throwable) {
        this.migratorName = migratorName;
        this.item = item;
        // The message is looked up as a bundle key, and text not found as a key is kept as given.
        // Callers may therefore pass either a key or text already formatted.
        this.message = MigrationUtil.formatMessage(message);
        this.success = success;
        this.detail = detail;
        this.throwable = throwable;
    }

    public String getMigratorName() {
        return migratorName;
    }

    public String getItem() {
        return item;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getDetail() {
        return detail;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public String toString() {
        // For example, Configs [config/server.cnf] FAILED: text (detail); the detail part is left
        // out when null.
        return migratorName + " [" + item + "] " + (success ? "" : "FAILED: ") + message
                + (detail == null ? "" : " (" + detail + ")");
    }
}
