/*
 * Holds the state shared by users and groups (name, password, enabled flag, change-on-login
 * marker, source code and a map of member names) and converts it to and from keyed Values or IData
 * through getValueKeys, getValue and setValue, which subclasses extend with more keys. Passwords
 * go through setPassword, which, while UserManager.useHash is on, hashes the user name plus the
 * plain password; checkPassword repeats that derivation for locally created entries and hands
 * other sources to the Credentials set. Membership is two-sided: add and remove update this map
 * and, by default, the member's map too, locking each object in turn. When security logging is on,
 * password changes on a User and enable or disable transitions write audit entries.
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataPortable;
import com.wm.security.PasswordUtil;
import com.wm.security.Util;
import com.wm.util.Base64;
import com.wm.util.EncUtil;
import com.wm.util.Values;
import com.wm.util.ValuesUtil;
import com.wm.util.coder.Codable;
import com.wm.util.text.Strings;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

//----------------------------------------------------------------------------
// UGClass
//----------------------------------------------------------------------------

/**
  This class represents a user or a group
*/
public abstract class UGClass
    implements Codable, IDataPortable
{
//----------------------------------------------------------------------------
// Fields
//----------------------------------------------------------------------------

    String name;
    /**
     * Plain text while hashing is off; otherwise a format PasswordUtil supports or a value
     * prefixed with Credential.HASH. getValue never returns it under the "pass" key.
     */
    String pass;

    public String getChangeOnLogin() {
        return changeOnLogin;
    }

    public void setChangeOnLogin(String changeOnLogin) {
        this.changeOnLogin = changeOnLogin;
    }

    /**
     * Kept as a string and only stored and returned here; nothing in this class reads its value.
     */
    String changeOnLogin = "No";

    /**
     * New objects start enabled; setEnabled audits only real transitions away from the current
     * value.
     */
    boolean enabled = true;
    
    private static final String secEventType = "AUTHENTICATION";
    private static final String SUCCESS = "SUCCESS";
    private static final String FAILURE = "FAILURE";

    // members of a group, users detect membership in a group by looking in
    // this map
    protected HashMap members;

    // credentials used to check passwords of users from other sources
    Credentials credentials;

    // dummy credential used for comparison
    Credential dummy;

    // placeholder returned instead of the real password
    protected static final String SECRET = "(secret)";

    // helpers
    protected UGClass() {
        // Members are keyed and valued by name. The dummy credential is reused by every non-local
        // checkPassword call, which overwrites its value with the guess.
        members = new HashMap();
        credentials = new Credentials();
        dummy = new Credential(1, "hello");
    }

    protected UGClass(String name) {
        this();
        this.name = name;
    }

    /**
     * The two key sets differ only in how the real password is persisted: "pass64" or "passHash".
     * Name comes before pass in both, so setValues loads the name before setPassword hashes with
     * it.
     */
    private String[] oldValueKeys = {"name", "pass", "pass64",
                                     "members", "enabled", "changeOnLogin"};
    private String[] newValueKeys = {"name", "pass", "passHash",
                                     "members", "enabled", "changeOnLogin"};

    /**
     * Both getValues and setValues walk this list, so a new key must also be handled in getValue
     * and setValue. User appends its own keys after these.
     */
    public String[] getValueKeys() {
        // the key set depends on whether password hashes are in use
        return UserManager.useHash ? newValueKeys : oldValueKeys ;
    }

    /**
     * "pass" always yields the SECRET placeholder, and setPassword ignores that placeholder, so a
     * round trip cannot overwrite the password with it. The real value travels as net-encoded
     * bytes under "pass64" or as stored under "passHash". Unknown keys give null.
     */
    public Object getValue(String vn) {
       if ( vn.equals("name") )
           return name;
       else if ( vn.equals("pass") )
           return SECRET;
       else if (vn.equals("pass64"))
           return EncUtil.getNetBytes(pass);
       else if (vn.equals("passHash"))
           return getPassword();
       else if ( vn.equals("members") )
           return ValuesUtil.getValues(members);
       else if ( vn.equals("enabled"))
           return String.valueOf(isEnabled());
       else if (vn.equals("changeOnLogin"))
           return getChangeOnLogin();
       else
           return null;
    }

    public void setValue(String vn, Object value) {
        if (vn.equals("name"))
            name = (String) value;
        else if (vn.equals("pass"))
            setPassword((String) value);
        else if (vn.equals("pass64"))
            setPassword(Base64.decode((String) value));
        else if (vn.equals("passHash")){
            // set password and turn on the UserManager flag, 
            // meaning that now we're using password hashes
            setPassword((String) value);
            // The flag is global, so loading one passHash entry changes hashing in setPassword,
            // checkPassword and getValueKeys for every user and group from then on.
            UserManager.setUseHash(true);
        }
        else if (vn.equals("members"))
            members = ValuesUtil.getHashMap((Values) value);
        else if (vn.equals("enabled")) {
            // Only the exact text "true" or "false" changes the flag; any other text leaves it as
            // it was.
            if( value.toString().equals("true") )
               setEnabled(true);
            else if ( value.toString().equals("false") )
               setEnabled(false);     
        }
        else if (vn.equals("changeOnLogin")) {
            setChangeOnLogin((String) value);
        }
    }

    // Convenience method for setting values into the class
    protected void setValues(Values values) {
       // Setters run in key order and every key is passed on, so a key absent from values reaches
       // setValue as null.
       String[] keys = getValueKeys();
       for (int i = 0; i < keys.length; i++) {
          this.setValue(keys[i], values.get(keys[i]));
       }
    }

    // get internal state as a values object
    protected Values getValues() {
       Values val = new Values();
       String[] keys = getValueKeys();
       for (int i = 0; i < keys.length; i++) {
          val.put(keys[i], this.getValue(keys[i]));
       }
       return val;
    }

    // get the class as an IData object
    public IData getAsData() {
       // Same content as getValues, exposed as IData for callers that work with that interface.
       return getValues().getIData();
    }

    // restore internal state from IData object
    public void setFromData(IData data) {
        setValues(Values.use(data));
    }

    // value data
    Values data;

    /**
     * Held separately and not part of the persisted keys, so getAsData and setFromData neither
     * read nor write it.
     */
    public Values getData()             { return data;}
    public void setData(Values data)    { this.data = data;}

    /**
     * Example: with hashing on, name "admin" and a plain value "pw", the stored value becomes
     * getPasswordHash_v2("adminpw"). A value already in a PasswordUtil format or starting with
     * Credential.HASH is stored unchanged. If hashing throws, the error is logged and the plain
     * value is kept. Because the name is part of the input, it must already be set.
     */
    public void setPassword(String pass) {
        if (pass != null) {
            if (pass.equals(SECRET)) return;
			if (UserManager.useHash && !PasswordUtil.isPasswordSupported(pass)) {
				// hash a plain password, prefixed with the user name, unless
				// it already starts with the hash prefix
                if(!pass.startsWith(Credential.HASH)){
                    try {
                        String password = name + pass;
                        pass = PasswordUtil.getPasswordHash_v2(password, EncUtil.getNetEncoding());
                    } catch (Exception e) {
                        Server.logError(e);
                    }
                }
            }
        }
		
        // Audit entries are written only for User objects. An unchanged value returns before
        // assignment, which has no effect since the field would not change.
        if (AuditLogManager.isSecurityLogEnabled() && this instanceof User) {
            if (this.pass != null && this.pass.equals(pass)){
                return; //password update didnt occur dont log an audit entry.
            }

            AuditLogManager.securityLog(secEventType, "126", SUCCESS, new Object[] { getName() });
        }

        this.pass = pass;
    }

    public String getPassword() { return pass;}

    /**
     * Non-local sources are checked through the Credentials set. Local entries with hashing off
     * use plain equality, and a null stored password matches any guess. With hashing on, an empty
     * stored password always fails; otherwise the guess is prefixed with the name and checked by
     * PasswordUtil, or by rebuilding the Credential.HASH digest form. A stored value in neither
     * form returns false.
     */
    public boolean checkPassword(String guess) {
        boolean match = false;
        if (source != WM)
        {
            dummy.setValue(guess);
            return credentials.check(dummy);
        } else {            //users and groups created locally are checked against the stored password
            if (!UserManager.useHash) {
                return (pass == null || pass.equals(guess));
            }

            String hash = null;
            String passwd = name + guess;		//Concatenate the current Name of the CreatedUser with the passed in password...
            if (Strings.isEmpty(pass))			//If the user doesn't have a password set, then don't allow the user to logon with default credentials...
                return false;

            if (PasswordUtil.isPasswordSupported(pass)) {
                try {
                    match = PasswordUtil.checkPassword(passwd, pass, EncUtil.getNetEncoding());
                } catch (Exception e) {
                    match = false;
                    if (Server.isRunning()) {
                        // Unable to retrieve digester
                        Server.logError(e);
                    }
                    System.err.println("FATAL ERROR: Unable to check password");
                    Server.logError(e);
                }
            } else if (pass.startsWith(Credential.HASH)) {
                try {
                    hash = (Credential.HASH) +  new String(Base64.encode(Util.getDigest(EncUtil.getNetBytes(passwd))));
                } catch (Exception e) {
                    // Unable to retrieve digester
                    System.err.println("FATAL ERROR: Unable to check password");
                    // print stacktrace
                    Server.logError(e);
                }
                // If the digest could not be computed, hash stays null and the comparison is
                // false.
                match = pass.equals(hash);
            }
        }  return match;
    }

    // name of class
    public String getName() { return name;}
    public void setName(String name) { this.name = name;}

    // add object as member to this group and make this
    // group a member of the member
    public UGClass add(UGClass member) {
        return add(member, true);
    }

    /**
     * Adds to this map only; unlike add(UGClass), no reverse link is made.
     */
    public synchronized String add(String name) {
        members.put(name, name);
        return name;
    }


    // add object as member to this group and, if recurse is set, make this
    // group a member of the member
    synchronized UGClass add(UGClass member, boolean recurse) {
        // Passing false on the reverse call stops the two objects from calling each other back and
        // forth. This object's lock is held while the member's lock is taken.
        members.put(member.getName(), member.getName());
        if (recurse) {
            member.add(this, false);
        }

        return member;
    }

    // has member?
    public boolean hasMember(UGClass member) {
        // Membership is decided by name alone, so any object with the same name counts as a
        // member.
        return ( member != null && hasMember(member.getName()));
    }

    public boolean hasMember(String member) {
        return ( member != null && members.get(member) != null);
    }

    // remove member from group and make this group nonmember of the member
    public String remove(UGClass member) {
        return remove(member, true);
    }

    // remove member from group and, if recurse is set, make this group
    // nonmember of the member
    synchronized String remove(UGClass member, boolean recurse) {
        // Returns null if the member is null or not in this map. With recurse, the result is that
        // of the reverse removal, not this side's.
        if (member == null) return null;

        String t = (String) members.get(member.getName());
        if (t == null) return null;
        String ug = (String) members.remove(member.getName());
        if (recurse) {
           return member.remove(this, false);
        }

        return ug;
    }

    //clone the members to allow concurrent removal of items from the original
    //list while iterating through the hash table.
    @SuppressWarnings("unchecked")
	public Enumeration membership() {
        // Callers iterate a snapshot, so the live map can change during iteration. A user's map
        // lists its groups and is returned as is; a group's map goes through
        // UserManager.listUsers.
        HashMap cloneHM = (HashMap)members.clone();
        if (this instanceof User) {
            return Collections.enumeration(cloneHM.keySet());
        } else {
            return Collections.enumeration(UserManager.listUsers(cloneHM));
        }
    }

    // membership as a list of users
    public Vector<String> membershipNames() {
        // Unlike membership, this reads the live map without copying it first.
        return new Vector<String> (UserManager.listUsers(members));
    }

    // source of user
    int source = WM;
    public static final int WM              = 1;
    public static final int NIS             = 2;
    public static final int LDAP            = 3;
    public static final int CDS             = 4;
    public static final int OTHER           = 5;
    public static final int I_LIVE          = 6;
    public static final int I_LIVE_CONTAINER    = 7;
    public static final int SAMLSSO         = 8;
    public int getSource()                  { return source;}
    /**
     * Codes outside 1 to 8 fall back to WM; for example, 9 becomes 1.
     */
    public void setSource(int src)          { source = (src>=1 && src <=8) ? src : WM;} //Can use SAMLSSO in the range...

    // credentials used for authentication
    public Credentials getCredentials()     { return credentials;}
    public void setCredentials(Credentials creds)
                                            { this.credentials = creds;}
    public void addCredential(Credential cred)
                                            { credentials.add(cred);}
    public boolean check(Credential cred)
                                            { return credentials.check(cred);}

    public String toString() {
       return name;
    }

    public void setEnabled( boolean isEnabled ) {
        // Audit entries are written only when the value actually flips; setting the same value
        // again logs nothing.
        if ( this.enabled == false && isEnabled == true && AuditLogManager.isSecurityLogEnabled() ) {
            AuditLogManager.securityLog(secEventType, "17", SUCCESS, new Object[] { getName(), "enabled"});
        }
        else if ( this.enabled == true && isEnabled == false && AuditLogManager.isSecurityLogEnabled() ) {
            AuditLogManager.securityLog(secEventType, "17", SUCCESS, new Object[] { getName(), "disabled"});
        }
        enabled = isEnabled;
    }

    public boolean isEnabled() {
       return ( enabled );
    }
}
