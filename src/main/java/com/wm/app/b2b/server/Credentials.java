/*
 * Keeps a user's credentials in a list and accepts a presented credential when any stored one of
 * the same type matches its value; both methods lock the instance, so an add and a check never
 * interleave.
 */
package com.wm.app.b2b.server;

import java.util.ArrayList;
import java.util.List;

//----------------------------------------------------------------------------
// Credentials
//----------------------------------------------------------------------------

/**
  The credentials of a user: a presented credential is accepted when one
  credential of the same type accepts its value.
*/
public class Credentials
{
    private final List<Credential> list = new ArrayList<Credential>();

    public synchronized void add(Credential cred) {
        // Null is dropped; duplicates are kept and only repeat a check.
        if (cred != null) list.add(cred);
    }

    public synchronized boolean check(Credential presented) {
        if (presented == null) return false;
        // The first match ends the search; an empty list rejects every credential.
        for (Credential c : list) {
            if (c.getType() == presented.getType() && c.check(presented.getValue()))
                return true;
        }
        return false;
    }
}
