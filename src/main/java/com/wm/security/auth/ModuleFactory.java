/*
 * Declares a single method that supplies a Module instance.
 */
package com.wm.security.auth;

/**
 * Hands out the module registered for one authentication mechanism.
 */
@Deprecated
public interface ModuleFactory {

    Module getInstance();
}
