/*
 * Holds one property's name, its allowed values and its old and new defaults. The setters return
 * the object, so a setting can be built in one chained expression.
 */
package com.wm.app.b2b.server.migrate.cmd;

/**
 * A server property whose default changed between releases: its allowed values and its old and
 * new default.
 */
public class PropertySettings {

    private final String name;
    /**
     * The values and defaults stay null until set; only the name is fixed at construction.
     */
    private String[] values;
    private String oldDefault;
    private String newDefault;

    public PropertySettings(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String[] getValues() {
        return values;
    }

    public PropertySettings setValues(String[] values) {
        this.values = values;
        return this;
    }

    public String getOldDefault() {
        return oldDefault;
    }

    public PropertySettings setOldDefault(String oldDefault) {
        this.oldDefault = oldDefault;
        return this;
    }

    public String getNewDefault() {
        return newDefault;
    }

    public PropertySettings setNewDefault(String newDefault) {
        this.newDefault = newDefault;
        return this;
    }

    /**
     * A property the old release did not have: it had no old default.
     */
    public boolean isNew() {
        // Decided by the old default alone: a setting never given setOldDefault, or given null,
        // counts as new.
        return oldDefault == null;
    }
}
