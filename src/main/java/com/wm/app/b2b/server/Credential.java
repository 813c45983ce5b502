/*
 * Holds one typed credential and checks a guessed value against it by exact, case-sensitive string
 * equality.
 */
package com.wm.app.b2b.server;

//----------------------------------------------------------------------------
// Credential
//----------------------------------------------------------------------------

/**
  One credential of a user: a type and a value. A user from another source
  (LDAP, ...) holds credentials whose check asks that source.
*/
public class Credential
{
    /** prefix of a password kept as a plain digest */
    public static final String HASH = "{SHA}";

    /** credential types */
    public static final int PASSWORD = 1;

    /**
     * Package-private, so code in this package can read or set these without the accessors; type
     * is compared with constants such as PASSWORD.
     */
    int type;
    String value;

    public Credential() {
    }

    public Credential(int type, String value) {
        this.type = type;
        this.value = value;
    }

    public int getType()                { return type;}
    public void setType(int type)       { this.type = type;}
    public String getValue()            { return value;}
    public void setValue(String value)  { this.value = value;}

    // does the guessed value match this credential?
    public boolean check(String guess) {
        // A credential with no value never matches, so even a null guess against a null value
        // gives false.
        return value != null && value.equals(guess);
    }
}
