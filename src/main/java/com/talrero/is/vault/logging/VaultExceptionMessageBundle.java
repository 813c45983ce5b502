/*
 * A resource bundle of message templates keyed by number strings, with MessageFormat-style
 * placeholders {0} and {1} for the values of a failure. getProdComponent and getFacility return
 * the component and facility codes the bundle is filed under.
 */
package com.talrero.is.vault.logging;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of failures in reaching a secrets vault.
 */
public class VaultExceptionMessageBundle extends B2BListResourceBundle {

    public String getProdComponent() {
        return "S";
    }

    public int getFacility() {
        return 186;
    }

    public Object[][] getContents() {
        return contents;
    }

    /**
     * getContents returns this same array on every call rather than a copy.
     */
    static final Object[][] contents = {
        {"1", "Missing required parameter: {0}"},
        {"5", "Vault connection with alias \"{0}\" does not exist or is disabled."},
        {"7", "Cannot list the secrets of the vault: {0}"},
        {"8", "Cannot store the secret in the vault: {0}"},
        {"9", "Cannot read the secret from the vault: {0}"},
        {"10", "Cannot remove the secret from the vault: {0}"},
        {"14", "The vault cannot encrypt or decrypt: {0}"},
        {"15", "Invalid vault connection for alias \"{0}\"."},
        {"20", "Cannot read the secret from the primary vault \"{0}\": {1}"},
    };
}
