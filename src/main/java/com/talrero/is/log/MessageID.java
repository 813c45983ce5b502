/*
 * Parses a three-part dotted message id into a component and two numeric codes, and prints it back
 * in padded form.
 */
package com.talrero.is.log;

/**
 * The id of a message, "ISS.0138.0050": component, major code (facility) and minor code.
 */
public class MessageID {

    private final String component;
    private final int major;
    private final int minor;

    public MessageID(String id) {
        String[] p = id.split("\\.");
        if (p.length != 3) {
            throw new IllegalArgumentException("Not a message id: " + id);
        }
        component = p[0];
        // parseInt drops leading zeros, so "0138" becomes 138; a non-numeric part throws
        // NumberFormatException.
        major = Integer.parseInt(p[1]);
        minor = Integer.parseInt(p[2]);
    }

    public String getComponent() {
        return component;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public String toString() {
        // Codes are zero-padded to four digits, so "ISS.138.50" prints as "ISS.0138.0050"; wider
        // codes print in full.
        return String.format("%s.%04d.%04d", component, major, minor);
    }
}
