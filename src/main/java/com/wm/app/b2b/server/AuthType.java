/*
 * Authentication kinds a REST operation can require, plus one for credentials that fit none.
 */
package com.wm.app.b2b.server;

/**
 * Kinds of authentication a REST operation accepts, or a mismatch between the declared
 * schemes and the presented credentials.
 */
public enum AuthType {
    AUTH_NONE,
    AUTH_BASIC,
    AUTH_DIGEST,
    AUTH_BEARER,
    AUTH_OAUTH,
    Auth_MISMATCH
}
