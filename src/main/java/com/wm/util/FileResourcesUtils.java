/*
 * Has no members and cannot be instantiated; callers use only its class.
 */
package com.wm.util;

/**
 * Anchor of the server's file resources on the class path: its class loader finds them.
 */
public final class FileResourcesUtils {

    private FileResourcesUtils() {
    }
}
