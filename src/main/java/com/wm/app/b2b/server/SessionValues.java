/*
 * Converts a Session to a flat Values map and back. The Session constructor copies every session
 * entry and then adds the session's state under reserved $ssn keys, with numbers written as
 * decimal strings. getSession rebuilds a Session from such a map, and hasTimedOut judges expiry
 * straight from the map without building one. A missing or non-numeric state value makes these
 * readers throw NumberFormatException.
 */
package com.wm.app.b2b.server;

import com.wm.util.Values;

import java.util.Date;
import java.util.Enumeration;

//----------------------------------------------------------------------------
// SessionValues
//----------------------------------------------------------------------------

/**
  A session as plain values, the form in which sessions are kept in the
  shared (cluster) cache: the session's own entries plus its state under
  "$ssn..." keys.
*/
class SessionValues
{
    private static final String ID = "$ssnID";
    private static final String NAME = "$ssnName";
    private static final String TIMEOUT = "$ssnTimeout";
    private static final String START = "$ssnStart";
    private static final String LAST = "$ssnLast";
    private static final String CALLS = "$ssnCalls";
    private static final String USER = "$ssnUser";
    private static final String VERSION = "$ssnVersion";

    private final Values vals;

    SessionValues(Session sess) {
        vals = new Values();
        for (Enumeration e = sess.keys(); e.hasMoreElements();) {
            String k = (String) e.nextElement();
            vals.put(k, sess.get(k));
        }
        // The state keys are written after the session's own entries, so a session entry under one
        // of these keys is overwritten by the state value.
        vals.put(ID, sess.getSessionID());
        vals.put(NAME, sess.getName());
        vals.put(TIMEOUT, Long.toString(sess.getTimeout()));
        vals.put(START, Long.toString(sess.getStart().getTime()));
        vals.put(LAST, Long.toString(sess.getLast()));
        vals.put(CALLS, Integer.toString(sess.getCalls()));
        // A session without a user stores a null name. If it reads back as null, getSession passes
        // it to UserManager.getUser, which returns the Default user for a null name.
        vals.put(USER, sess.getUser() == null ? null : sess.getUser().getName());
        vals.put(VERSION, Integer.toString(sess.getVersion()));
    }

    SessionValues(Values vals) {
        this.vals = vals;
    }

    /**
     * Returns the backing map itself, so changes made through it change this object.
     */
    Values getValuesPreCoded() {
        return vals;
    }

    boolean hasTimedOut() {
        long timeout = Long.parseLong(vals.getString(TIMEOUT));
        long last = Long.parseLong(vals.getString(LAST));
        // A timeout of zero or less never expires. Example: timeout 60000 and last access 100000
        // count as timed out once the clock passes 160000.
        return timeout > 0 && System.currentTimeMillis() - last > timeout;
    }

    Session getSession() {
        Session s = new Session(vals.getString(ID), Long.parseLong(vals.getString(TIMEOUT)), vals.getString(NAME));
        for (Enumeration e = vals.keys(); e.hasMoreElements();) {
            String k = (String) e.nextElement();
            // Every key with the $ssn prefix is treated as state, not only the eight constants, so
            // no such key is copied back as a session entry.
            if (!k.startsWith("$ssn")) s.put(k, vals.get(k));
        }
        s.setStart(new Date(Long.parseLong(vals.getString(START))));
        s.setLast(Long.parseLong(vals.getString(LAST)));
        s.setCalls(Integer.parseInt(vals.getString(CALLS)));
        s.setUser(UserManager.getUser(vals.getString(USER)));
        s.setVersion(Integer.parseInt(vals.getString(VERSION)));
        return s;
    }
}
