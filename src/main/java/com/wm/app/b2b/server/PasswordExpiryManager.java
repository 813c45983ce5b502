/*
 * Eager singleton that decides password expiry from the configured interval and the local user's
 * stored last-change timestamp.
 */
package com.wm.app.b2b.server;

import com.wm.util.Config;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

//----------------------------------------------------------------------------
// PasswordExpiryManager
//----------------------------------------------------------------------------

/**
  Tells whether a local user's password is older than
  watt.server.password.expireInterval days (0, the default, never expires).
*/
public class PasswordExpiryManager
{
    public static final String EXPIRE_INTERVAL = "watt.server.password.expireInterval";

    private static final PasswordExpiryManager instance = new PasswordExpiryManager();

    public static PasswordExpiryManager getInstance() {
        return instance;
    }

    public boolean isPasswordExpiredForUser(String userName) {
        // The interval is read on every call, so a changed setting applies without a restart; zero
        // or negative disables expiry.
        int days = Config.getIntProperty(0, EXPIRE_INTERVAL);
        if (days <= 0) return false;
        User user = UserManager.getLocalUser(userName);
        // Unknown users and users with no recorded change date are treated as not expired.
        if (user == null || user.getPasswordUpdatedOn() == null) return false;
        try {
            Date set = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.ENGLISH).parse(user.getPasswordUpdatedOn());
            // The long literal makes the product long, so 90 days gives 7,776,000,000 ms without
            // int overflow; an age of exactly the interval is not yet expired.
            return System.currentTimeMillis() - set.getTime() > days * 86400000L;
        } catch (ParseException e) {
            // An unparseable timestamp is treated as not expired.
            return false;
        }
    }
}
