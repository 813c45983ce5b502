/*
 * Streaming failures carry a StreamingBundle message key, with no substitutions, one, or an array
 * of them. Each keyed constructor passes an empty default text, while the Throwable form wraps
 * another failure and has no key.
 */
package com.wm.app.b2b.server.streaming;

import com.wm.app.b2b.server.resources.StreamingBundle;
import com.wm.util.LocalizedException;

/**
 * A failure of the streaming subsystem, with its message from StreamingBundle (or, for a key the
 * bundle lacks, the given text itself).
 */
public class StreamingSubsystemException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    public StreamingSubsystemException(String key) {
        super(StreamingBundle.class, key, "");
    }

    public StreamingSubsystemException(String key, String parameter) {
        super(StreamingBundle.class, key, "", parameter);
    }

    public StreamingSubsystemException(String key, Object[] subs) {
        super(StreamingBundle.class, key, "", subs);
    }

    public StreamingSubsystemException(Throwable t) {
        super(t);
    }
}
