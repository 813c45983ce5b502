/*
 * Bounded, thread-safe list of a user's past passwords, oldest first, with a Values[] form used
 * for storage.
 */
package com.wm.app.b2b.server;

import com.wm.util.Config;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

//----------------------------------------------------------------------------
// PasswordHistory
//----------------------------------------------------------------------------

/**
  The last passwords of a user, newest last, at most watt.server.password.historyLength.
*/
public class PasswordHistory
{
    private final List<PasswordEntry> history = new ArrayList<PasswordEntry>();

    public synchronized List<PasswordEntry> getListHistory() {
        // Returns a copy, so callers cannot change the history without holding the lock.
        return new ArrayList<PasswordEntry>(history);
    }

    public synchronized void addPassword(PasswordEntry entry) {
        // The limit is read on each add; zero or less, the default, empties the history and stores
        // nothing.
        int max = Config.getIntProperty(0, "watt.server.password.historyLength");
        if (max <= 0) {
            history.clear();
            return;
        }
        history.add(entry);
        // Drops the oldest from the front, e.g. with a limit of 3 a fourth add removes index 0;
        // lowering the limit shrinks the list only at the next add.
        while (history.size() > max) {
            history.remove(0);
        }
    }

    public synchronized Values[] getHistoryValues() {
        Values[] out = new Values[history.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = history.get(i).getValues();
        }
        return out;
    }

    public synchronized void setHistoryValues(Values[] values) {
        // Replaces the whole history; null entries are skipped and the configured limit is not
        // applied here.
        history.clear();
        if (values == null) return;
        for (Values v : values) {
            if (v != null) history.add(PasswordEntry.fromValues(v));
        }
    }
}
