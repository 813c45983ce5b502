package com.wm.app.b2b.server.auth;

import com.wm.security.auth.Token;

/**
 * The Basic Token. No security here. Credentials are passed in as
 * cleartext.
 */
@Deprecated
public class BasicToken implements Token {

    protected String name;

    protected String password;

    /**
     * Constructor.
     * @param name The principal name.
     * @param password The plaintext password.
     */
    public BasicToken ( String name, String password ) {
        this.name = name;
        this.password = password;
    }

    /**
     * Returns the name.
     * @return The name.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the password.
     * @return The password.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Returns the type for this Token. This can be used by Authenticators
     * to determine which kind of Token is getting passed in.
     * @return The String "basic".
     */
    public String getType() {
        // Authenticators can compare against this type string to recognise a basic token.
        return "basic";
    }

    /**
     * The output includes the cleartext password.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("<BasicToken [ name: ");
        buf.append(name);
        buf.append(", password: ");
        buf.append( password);
        buf.append(" ] >");
        return buf.toString();
    }
}
