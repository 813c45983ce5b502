/*
 * Walks and edits the pairs of one Values through a single index, locking the Values for each step
 * so several cursors can share it. Reads, writes and deletes act only while the index stands on a
 * pair. Moves and seeks change the index and report whether they could. Inserts first clamp the
 * index into range and leave it on the new pair. Each cursor keeps its own index, so a delete or
 * insert through another cursor shifts the pairs under it without moving it.
 */
package com.wm.util;

import com.wm.data.IDataSharedCursor;

/**
 * The cursor of a Values. It holds an index into the pairs, -1 standing before the first pair;
 * each operation locks the Values, so cursors on one Values may be used from several threads.
 */
class ValuesCursor implements IDataSharedCursor {

    private Values data;
    /**
     * Starts at -1, and can later point past the end when pairs are removed through another
     * cursor.
     */
    private int pos = -1;

    ValuesCursor(Values data) {
        this.data = data;
    }

    /**
     * Every read, write and delete checks this first, so a cursor before the first pair or past
     * the end does nothing and returns null or false.
     */
    private boolean on() {
        return pos >= 0 && pos < data.keys.size();
    }

    @Override
    public String getKey() {
        synchronized (data) {
            return on() ? data.keys.get(pos) : null;
        }
    }

    @Override
    public void setKey(String key) {
        synchronized (data) {
            if (on()) {
                data.keys.set(pos, key);
            }
        }
    }

    @Override
    public Object getValue() {
        synchronized (data) {
            return on() ? data.vals.get(pos) : null;
        }
    }

    @Override
    public void setValue(Object value) {
        synchronized (data) {
            if (on()) {
                data.vals.set(pos, value);
            }
        }
    }

    @Override
    public boolean delete() {
        synchronized (data) {
            if (!on()) {
                return false;
            }
            // Keys and values are removed at the same index so the two lists stay aligned; pos is
            // left as is, so the cursor now stands on the pair that followed, or off the end.
            data.keys.remove(pos);
            data.vals.remove(pos);
            return true;
        }
    }

    @Override
    public void insertBefore(String key, Object value) {
        synchronized (data) {
            // Clamps pos into 0..size: with three pairs, -1 gives 0 (insert at the front) and 5
            // gives 3 (append).
            pos = Math.min(Math.max(pos, 0), data.keys.size());
            data.keys.add(pos, key);
            data.vals.add(pos, value);
        }
    }

    @Override
    public void insertAfter(String key, Object value) {
        synchronized (data) {
            // From -1 this inserts at the front; on the last of three pairs, pos 2 becomes 3 and
            // the pair is appended.
            pos = Math.min(pos + 1, data.keys.size());
            data.keys.add(pos, key);
            data.vals.add(pos, value);
        }
    }

    @Override
    public void home() {
        pos = -1;
    }

    @Override
    public boolean hasMoreData() {
        synchronized (data) {
            return pos + 1 < data.keys.size();
        }
    }

    @Override
    public boolean first() {
        synchronized (data) {
            if (data.keys.isEmpty()) {
                return false;
            }
            pos = 0;
            return true;
        }
    }

    @Override
    public boolean first(String key) {
        return seek(key, 0);
    }

    @Override
    public boolean last() {
        synchronized (data) {
            if (data.keys.isEmpty()) {
                return false;
            }
            pos = data.keys.size() - 1;
            return true;
        }
    }

    @Override
    public boolean next() {
        synchronized (data) {
            if (pos + 1 >= data.keys.size()) {
                return false;
            }
            pos++;
            return true;
        }
    }

    @Override
    public boolean next(String key) {
        return seek(key, pos + 1);
    }

    @Override
    public boolean previous() {
        synchronized (data) {
            if (pos <= 0) {
                return false;
            }
            // The min covers a pos left past the end by removals elsewhere: pos 5 with three pairs
            // moves to 2, the last pair.
            pos = Math.min(pos, data.keys.size()) - 1;
            return true;
        }
    }

    private boolean seek(String key, int from) {
        synchronized (data) {
            int i = data.indexOf(key, from);
            // When the key is not found the cursor stays where it was.
            if (i < 0) {
                return false;
            }
            pos = i;
            return true;
        }
    }

    @Override
    public void destroy() {
        pos = -1;
    }
}
