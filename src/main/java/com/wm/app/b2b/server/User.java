/*
 * Adds user-only state to the shared user/group base: a digest-auth flag, email, a cached source
 * name, free-form properties, TOTP flags, the time the password was last set and a password
 * history. Four extra persistence keys follow the inherited ones; getValue and setValue handle
 * them first and pass every other key to the base class. isPasswordInHistory compares a guess with
 * the current password and each history entry, using the same name-plus-guess derivation as the
 * base checkPassword.
 */
package com.wm.app.b2b.server;

import com.wm.security.PasswordUtil;
import com.wm.security.Util;
import com.wm.util.Base64;
import com.wm.util.EncUtil;
import com.wm.util.Values;
import com.wm.util.text.Strings;
import com.wm.util.xform.DateTimeDT;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//----------------------------------------------------------------------------
// User
//----------------------------------------------------------------------------

public class User extends UGClass
{
//----------------------------------------------------------------------------
// Fields
//----------------------------------------------------------------------------
    
    /** char used to separate domain name from user ID **/
    public static final char     DOMAIN_SEPARATOR = '\\';
    
    // Allow Digest Authentication
    boolean allowDigestAuth = false;
    
    // Flexible properties
    Map<String, Object> properties = new HashMap<String, Object>(1);

    /** email address associated with this user */
    String email = null;

    /** name of the user source used to qualify the name of this user **/
    String sourceName = null;

    /**
     * string representing the date (in "yyyy-MM-dd HH:mm:ss z" format) at which the password was set
     */
    String passwordUpdatedOn = null;

    /** collection of past passwords of this user **/
    PasswordHistory passwordHistory = new PasswordHistory();

    /**
     * flag to indicate if user has configured TOTP
     */
    boolean isTotpConfirmed = false;

    /**
     * flag to indicate if the user needs to provide the TOTP when logging in.
     */
    boolean needsTotpVerification = false;

//----------------------------------------------------------------------------
// Constructors
//----------------------------------------------------------------------------

    public User() {
        super();
        Date now = new Date();
        // New users are stamped with the current time in the current locale; loading persisted
        // values through setValue later overwrites this.
        passwordUpdatedOn = DateTimeDT.convertDate(now, "yyyy-MM-dd HH:mm:ss z", null, InvokeState.getCurrentLocale());
    }

    public User(String name) {
        super(name);
        Date now = new Date();
        passwordUpdatedOn = DateTimeDT.convertDate(now, "yyyy-MM-dd HH:mm:ss z", null, InvokeState.getCurrentLocale());

    }

    /**
     * @return the allowDigestAuth
     */
    public boolean isAllowDigestAuth() {
        return allowDigestAuth;
    }

    /**
     * @param allowDigestAuth the allowDigestAuth to set
     */
    public void setAllowDigestAuth( boolean allowDigestAuth) {
        this.allowDigestAuth = allowDigestAuth;
    }

    /**
     * Returns a date, as a string in "yyyy-MM-dd HH:mm:ss z" format.
     * @return a date, as a string in "yyyy-MM-dd HH:mm:ss z" format.
     */
    public String getPasswordUpdatedOn() {
        return passwordUpdatedOn;
    }

     /**
     * Sets the date the password was last updated, i.e now.
     */
    public void setPasswordUpdatedOn(){
        Date now = new Date();
        // setPassword does not call this, so callers that change a password must stamp the time
        // themselves.
        passwordUpdatedOn = DateTimeDT.convertDate(now, "yyyy-MM-dd HH:mm:ss z", null, InvokeState.getCurrentLocale());
    }

    /**
     * Returns the email address for this user.
     * @return the email address for this user.
     */
    public String getEmail() {
        return( email );
    }

    /**
     * Sets the email address for this user.
     * @param email the email address for this user.
     */
    public void setEmail( String email ) {
        this.email = email;
    }

    /**
     * Returns the totp confirmation status of the user.
     * @return true if user has confirmed TOTP secret key, else false.
     */
    public boolean isTotpConfirmed() {
        return( isTotpConfirmed );
    }

    /**
     * Sets the TOTP confirmation status of the user.
     * @param status status of TOTP confirmation.
     */
    public void setTotpConfirmed( boolean status ) {
        this.isTotpConfirmed = status;
    }

//----------------------------------------------------------------------------
// Persistance Utilities
//----------------------------------------------------------------------------

    public Object getValue(String vn) {
        // return special internal state for user
        if (vn.equals("allowDigestAuth")) {
            // Stored as the text "true" or "false"; setValue accepts only those exact strings.
            return String.valueOf(isAllowDigestAuth());
        }

        if (vn.equals("passwordHistory")) {
            // Persisted as a Values array; setValue casts the stored value back to Values[].
            return passwordHistory.getHistoryValues();
        }

        if (vn.equals("passwordUpdatedOn"))
            return passwordUpdatedOn;

        if(vn.equals("isTotpConfirmed"))
            return String.valueOf(isTotpConfirmed());

        return super.getValue(vn);
    }

    public void setValue(String vn, Object value) {
        // restore special internal state for user
        if (vn.equals("allowDigestAuth")) {   
            if( value.toString().equals("true") )
                allowDigestAuth = true;
            else if ( value.toString().equals("false") )
                allowDigestAuth = false;     
        }

        else if (vn.equals("passwordHistory")) {
            passwordHistory.setHistoryValues((Values[])value);
        }
        else if (vn.equals("passwordUpdatedOn")) {
            // A missing stored time is replaced by the current time, so this field never stays
            // null after loading.
            passwordUpdatedOn = (String)value;
            if(value == null) {
                passwordUpdatedOn = DateTimeDT.convertDate(new Date(),"yyyy-MM-dd HH:mm:ss z", null, InvokeState.getCurrentLocale());
            }
        }

        else if(vn.equals("isTotpConfirmed")) {
            // Any text other than exactly "true" or "false" leaves the flag as it was.
            if( value.toString().equals("true") )
                isTotpConfirmed = true;
            else if ( value.toString().equals("false") )
                isTotpConfirmed = false;     
        } else {
            // Every key not handled above, including unknown ones, goes to the base class.
            super.setValue(vn,value);
        }
    }

    /**
     * Example: with hashing on, this gives the six base keys (name through changeOnLogin) followed
     * by the four user keys, ten in all. The base keys come first, so the name is loaded before
     * any of these.
     */
    public String[] getValueKeys() {
        // this override returns the inherited keys followed by the user keys
        String[] tmp = super.getValueKeys();

        List<String> list = new ArrayList<String>();
        for (int i = 0; i < tmp.length; i++) {
            list.add(tmp[i]);
        }
        list.add("allowDigestAuth");
        list.add("passwordUpdatedOn");
        list.add("passwordHistory");
        list.add("isTotpConfirmed");
        return list.toArray(new String[0]);
    }

//----------------------------------------------------------------------------
// Functional Utilities: groups etc.
//----------------------------------------------------------------------------
    // add group as member of this user and make this user
    // a member of the group
    public Group add(Group group) {
        // The cast holds because the base add returns the same object it was given. The group also
        // records this user as its member.
        return (Group) super.add(group);
    }
    
    // convenience methods for user membership in groups
    public boolean isAdministrator()
                                            { return UserManager.getAdminGroup().hasMember(this);}
    /**
     * Membership is checked by name in the group that UserManager returns.
     */
    public boolean isReplicator()
                                            { return UserManager.getReplicatorGroup().hasMember(this);}


    /**
     * Computed on the first call and cached, so a later rename or source change is not reflected.
     * Example: a local user "admin" gives "local/admin", while "DOM\bob" or a non-local user keeps
     * the bare name.
     */
    public String getSourceName() {
        if(sourceName == null) {
            // local users without a domain are prefixed with "local/"
            if (this.source == WM && name.indexOf(DOMAIN_SEPARATOR) == -1) {
                sourceName = "local/" + name;
            } else {
                sourceName = name;
            }
        }

        return sourceName;

    }

    /**
     * Properties are not among the persisted keys, so they do not survive a getAsData/setFromData
     * round trip.
     */
    public Object getProperty(String key)
    {
        return(properties.get(key));
    }

    public void setProperty(String key, Object value)
    {
        properties.put(key, value);
    }

    /** Returns the password history of this user. */
    public PasswordHistory getPasswordHistory(){
        return passwordHistory;
    }


    /**
     * Adding and storing entries is left to PasswordHistory.
     */
    public void addPasswordInHistory(PasswordEntry password){
        passwordHistory.addPassword(password);
    }

    /**
     * An empty or missing history returns false, even when the guess matches the current password.
     * With hashing off, the guess is compared as plain text with the current password and then
     * each entry; if none match, execution continues into the hashed checks below.
     */
    public boolean isPasswordInHistory(String guess){
        List<PasswordEntry> listHistory = null;
        boolean match = false;

        listHistory = passwordHistory.getListHistory();
        if(listHistory == null || listHistory.size() == 0)
            return false;

        if (!UserManager.useHash) {
            // Check if the guessed password is the same as now existing password
            if ( !Strings.isEmpty(pass) )
                match = pass.equals(guess);
            if (match){
                return match;
            }
                // check all previous passwords
            for (PasswordEntry entry : listHistory) {
                match = entry.getValue().equals(guess);
                    if (match){
                        return match;
                    }
                }
            }

        String hash = null;
        String passwd = this.getName() + guess;

        // Current password first, then each history entry, stopping at the first match. Any
        // exception yields false and is logged.
        if (PasswordUtil.isPasswordSupported(pass)) {
            try {
                // check the current user entry
                match = PasswordUtil.checkPassword(passwd, pass, EncUtil.getNetEncoding());
                if (match){
                    return match;
                }

                // check older historic entries
                for ( PasswordEntry entry : listHistory ) {
                    match = PasswordUtil.checkPassword(passwd,entry.getValue(),EncUtil.getNetEncoding());
                    if (match)
                        break;
                }

            // we return the value of match
            // true == a previous password matched.
            // false == no previous password has matched.
            } catch (Exception e) {
                match = false;
                if (Server.isRunning()) {
                    Server.logError(e);
                }
                System.err.println("FATAL ERROR: Unable to check password");
                Server.logError(e);
            }
        } else if (pass.startsWith(Credential.HASH)) {
            try {
                // The digest is computed once and compared with the current password and then with
                // each stored entry. If it could not be computed, hash stays null and nothing
                // matches.
                hash = (Credential.HASH) +  new String(Base64.encode(Util.getDigest(EncUtil.getNetBytes(passwd))));
            } catch (Exception e) {
                // Unable to retrieve digester
                System.err.println("FATAL ERROR: Unable to check password");
                // print stacktrace
                Server.logError(e);
            }
            match = pass.equals(hash);
            if (match){
                return match;
            }
            //check all previous passwords
            for (PasswordEntry entry : listHistory) {
                match = entry.getValue().equals(hash);
                if (match){
                    return match;
                }
            }
            // we return the value of match
            // true == a previous password matched.
            // false == no previous password has matched.
            return match;

        }
        
        // Reached when the stored password is in neither hashed form, or after the
        // supported-format check; match then holds that check's result.
        return match;
    }
}
