/*
 * Declares a mechanism name and a conversion from a Token to a user id, or to null.
 */
package com.wm.security.auth;

/**
 * A legacy authentication module: turns a token of its mechanism into a user id.
 */
@Deprecated
public interface Module {

    String getMechanism();

    /** @return the id of the user the token stands for, or null if it stands for none */
    String processToken(Token token);
}
