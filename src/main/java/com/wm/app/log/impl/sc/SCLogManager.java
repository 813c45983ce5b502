/*
 * Overrides the factory with a covariant return, so callers get an SCLogConsumer without casting.
 */
package com.wm.app.log.impl.sc;

import com.wm.app.log.JournalLogManager;

/**
 * A journal log manager whose consumers hand entries on to log4j.
 */
public class SCLogManager extends JournalLogManager {

    @Override
    public SCLogConsumer createConsumer() {
        return new SCLogConsumer();
    }
}
