/*
 * Collects cached attachment files into one list per invoke state, creating the list the first
 * time files arrive.
 */
package com.wm.app.b2b.server.wss.mtomstreaming;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.wss.WSConstants;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The files that streamed MTOM attachments are cached in, kept in the invoke state (under
 * WSConstants.MTOM_STREAMING_CACHED_FILES_KEY).
 */
public class MTOMCachedFilesManager {

    /** Adds the files to those of the current invoke state; null or empty adds nothing. */
    @SuppressWarnings("unchecked")
    public static void putCachedFilesToInvokeState(Collection<?> files) {
        InvokeState state = InvokeState.getCurrentState();
        // Outside an invoke state there is nowhere to keep the files, so they are dropped.
        if (state == null || files == null || files.isEmpty()) {
            return;
        }
        Collection<Object> cached = (Collection<Object>) state.getPrivateData(WSConstants.MTOM_STREAMING_CACHED_FILES_KEY);
        if (cached == null) {
            cached = new ArrayList<>();
            // The new list is stored before it is filled, so later calls on the same state add to
            // it; duplicate files are kept.
            state.setPrivateData(WSConstants.MTOM_STREAMING_CACHED_FILES_KEY, cached);
        }
        cached.addAll(files);
    }
}
