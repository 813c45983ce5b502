/*
 * Adds nothing of its own: each constructor passes its string, characters or bytes straight to the
 * superclass.
 */
package com.wm.util.security;

/**
 * A secret held as characters that can be erased: the server's name for the secure string of
 * its password manager, whose type it is, so either may be handed where the other is asked for.
 */
public class WmSecureString extends com.talrero.sc.WmSecureString {

    public WmSecureString(String s) {
        super(s);
    }

    public WmSecureString(char[] c) {
        super(c);
    }

    public WmSecureString(byte[] b) {
        super(b);
    }
}
