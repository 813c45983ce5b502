/*
 * Extends ListResourceBundle with the parts of a message id, which getMessageId builds from the
 * component, the facility and a key.
 */
package com.wm.util;

import java.util.ListResourceBundle;

/**
 * Base of the server's message bundles. Each bundle names its product component and facility,
 * which together with a message key make the message id shown as "[ISS.0084.9001]".
 */
public abstract class B2BListResourceBundle extends ListResourceBundle {

    /** The product component of the messages ("S" gives ids "ISS..."); none by default. */
    public String getProdComponent() {
        return "";
    }

    /** The facility of the messages; 0 when the bundle names none. */
    public int getFacility() {
        return 0;
    }

    protected abstract Object[][] getContents();

    /**
     * Returns the message id for a key of this bundle, for example "ISS.0084.9001"; numeric keys
     * are padded to four digits, other keys are used as they are. Null when the bundle names no
     * product component.
     */
    public String getMessageId(String key) {
        String comp = getProdComponent();
        if (comp == null || comp.length() == 0 || key == null) {
            return null;
        }
        // A key that already starts with "IS" is taken as a full id and returned unchanged.
        if (key.startsWith("IS")) {
            return key;
        }
        String k = key;
        int dot = k.lastIndexOf('.');
        // Only the part after the last dot is used, so "x.12" becomes "12".
        if (dot >= 0) {
            k = k.substring(dot + 1);
        }
        try {
            // Numeric parts are padded: with component "S" and facility 84, key "msg.12" gives
            // "ISS.0084.0012". A non-numeric part such as "abc" stays as it is.
            k = String.format("%04d", Integer.parseInt(k));
        } catch (NumberFormatException nfe) {
        }
        return String.format("IS%s.%04d.%s", comp, getFacility(), k);
    }
}
