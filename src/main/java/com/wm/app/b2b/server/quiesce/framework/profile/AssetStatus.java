/*
 * Four states that cross physical or logical with enabled or disabled.
 */
package com.wm.app.b2b.server.quiesce.framework.profile;

/**
 * Whether an asset is enabled: physically (as saved) and logically (while quiescing).
 */
public enum AssetStatus {
    PHYSICALLY_ENABLED,
    PHYSICALLY_DISABLED,
    LOGICALLY_ENABLED,
    LOGICALLY_DISABLED
}
