/*
 * Declares only the type string that identifies a token's mechanism.
 */
package com.wm.security.auth;

/**
 * A credential handed to a legacy authentication module; its type names the mechanism.
 */
@Deprecated
public interface Token {

    String getType();
}
