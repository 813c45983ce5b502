/*
 * The contract for one asset type's quiesce step: quiesceAssets and resumeAssets each return a
 * report, and interestedAssetType names the type served. The default methods make a handler
 * required and ignore attempts to change that.
 */
package com.wm.app.b2b.server.quiesce.framework;

import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;

/**
 * Quiesces and resumes the assets of one type (ports, packages, aliases, ...) when the server
 * enters and leaves quiesce mode.
 */
public interface QuiesceAssetHandler {

    QuiesceAssetHandlerReport quiesceAssets(IS_STATUS isStatus);

    QuiesceAssetHandlerReport resumeAssets();

    AssetType interestedAssetType();

    /** Optional handlers (statistics, system tasks, alerting, auditing) are set required or not by the quiesce options. */
    default void setRequiredHandler(boolean required) {
    }

    /** Whether quiescing runs this handler; handlers that are not optional always run. */
    default boolean isRequiredHandler() {
        return true;
    }
}
