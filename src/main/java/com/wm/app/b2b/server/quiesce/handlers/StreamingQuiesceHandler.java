/*
 * Passes quiesce and resume of streaming connection aliases to the runtime configuration of the
 * streaming subsystem singleton and returns its report unchanged. The handler keeps no state, so
 * what is stopped and later started again is tracked by that configuration alone.
 */
package com.wm.app.b2b.server.quiesce.handlers;

import com.wm.app.b2b.server.quiesce.framework.IS_STATUS;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandler;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandlerReport;
import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;
import com.wm.app.b2b.server.streaming.StreamingSubsystem;

/**
 * Quiesce handler of the streaming connection aliases: quiescing stops and disables the enabled
 * aliases, resuming starts them again.
 */
public class StreamingQuiesceHandler implements QuiesceAssetHandler {

    @Override
    public QuiesceAssetHandlerReport quiesceAssets(IS_STATUS isStatus) {
        // Looked up on every call rather than cached, so the current runtime configuration is
        // always the one used.
        return StreamingSubsystem.getInstance().getRuntimeConfiguration().quiesceConnectionAliases();
    }

    @Override
    public QuiesceAssetHandlerReport resumeAssets() {
        return StreamingSubsystem.getInstance().getRuntimeConfiguration().resumeConnectionAliases();
    }

    @Override
    public AssetType interestedAssetType() {
        return AssetType.STREAMING_CONNECTION_ALIAS;
    }
}
