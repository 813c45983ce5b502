/*
 * Defines the fixed alert vocabulary as two enums: Channel, whose constants each carry a number
 * read through getId, and Severity, whose constants carry no data.
 */
package com.talrero.is.alert;

/**
 * Channels and severities of the server's alerts (notifications shown to administrators).
 */
public class AlertConstants {

    /** Alert channels, each with its number. */
    public enum Channel {
        Authentication(1),
        ServiceError(2),
        MasterPassword(3),
        MeteringLog(4);

        /**
         * Set once per constant at declaration and returned unchanged by getId.
         */
        private final int id;

        Channel(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    public enum Severity {
        Info,
        Warning,
        Error,
        Critical
    }
}
