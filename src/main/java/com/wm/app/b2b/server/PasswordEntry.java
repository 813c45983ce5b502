/*
 * Holds one stored password value with the date it was replaced, and converts to and from a Values
 * with the keys "value" and "date" so PasswordHistory can persist it.
 */
package com.wm.app.b2b.server;

import com.wm.util.Values;

//----------------------------------------------------------------------------
// PasswordEntry
//----------------------------------------------------------------------------

/**
  One past password (as stored, i.e. hashed) and the date it was replaced.
*/
public class PasswordEntry
{
    String value;
    String date;

    public PasswordEntry(String value, String date) {
        this.value = value;
        this.date = date;
    }

    public String getValue() { return value;}
    public String getDate()  { return date;}

    Values getValues() {
        return new Values(new Object[][] {{"value", value}, {"date", date}});
    }

    static PasswordEntry fromValues(Values v) {
        // Missing keys give null fields; a value that is not a String fails the cast with
        // ClassCastException.
        return new PasswordEntry((String) v.get("value"), (String) v.get("date"));
    }
}
