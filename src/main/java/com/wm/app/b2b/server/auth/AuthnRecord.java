/*
 * Holds one cached login: the user name, its cache key and the resolved User, plus a last-access
 * time that starts at construction and moves forward on each touch.
 */
package com.wm.app.b2b.server.auth;

import com.wm.app.b2b.server.User;

/**
 * One entry of the authentication cache: who logged in under which key, and when last used.
 */
class AuthnRecord {

    private final String username;
    private final AuthnCacheManager.HashKey id;
    private final User authenticatedUser;
    /**
     * Volatile, so a touch from one thread is seen by another thread reading the time without a
     * lock.
     */
    private volatile long lastAccessed;

    AuthnRecord(String username, AuthnCacheManager.HashKey id, User authenticatedUser) {
        this.username = username;
        this.id = id;
        this.authenticatedUser = authenticatedUser;
        this.lastAccessed = System.currentTimeMillis();
    }

    void touch() {
        lastAccessed = System.currentTimeMillis();
    }

    String getUsername()            { return username;}
    AuthnCacheManager.HashKey getId() { return id;}
    User getAuthenticatedUser()     { return authenticatedUser;}
    long getLastAccessed()          { return lastAccessed;}
}
