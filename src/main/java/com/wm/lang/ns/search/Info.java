/*
 * Pairs a refactoring outcome code with an optional message. Both fields are final, so an Info
 * never changes once built.
 */
package com.wm.lang.ns.search;

/**
 * What happened to a search hit when it was refactored.
 */
public class Info {

    public enum InfoCode { REFACTORED_OK, NOT_REFACTORED }

    private final InfoCode code;
    private final String message;

    public Info(InfoCode code) {
        // The message is null when only a code is given.
        this(code, null);
    }

    public Info(InfoCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public InfoCode getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
