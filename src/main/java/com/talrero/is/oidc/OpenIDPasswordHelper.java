/*
 * Stores, reads and removes passwords in the server's outbound password manager under handles
 * built from an alias. Each handle is the manager's admin handle prefix, then "_OpenIDProvider_",
 * then the alias, so the same alias always maps to the same entry. The manager is fetched once
 * when the class loads, and every public method throws IllegalStateException if it is null.
 */
package com.talrero.is.oidc;

import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.util.security.WmSecureString;

public class OpenIDPasswordHelper
{
    private static PasswordManager _pwMgr = OutboundPasswordManager.getPasswordManager();

    /**
     * Package-visible and not final; changing it would leave passwords already stored under the
     * old infix unreachable by getPassword and unrecognised by isHandle.
     */
    static String HANDLE_INFIX = "_OpenIDProvider_";

    public static void savePassword(String inAlias, String inPw)
            throws PasswordManagerException
    {
        if (inPw == null || inAlias == null)
            throw new IllegalArgumentException("inAlias and inPw are required");
        if (_pwMgr == null)
            throw new IllegalStateException("No OutboundPasswordManager!");

        WmSecureString secPw = new WmSecureString(inPw);

        String handle = createHandle(inAlias);

        _pwMgr.storePassword(handle, secPw);
    }

    public static String getPassword(String inAlias)
            throws PasswordManagerException
    {
        if (inAlias == null)
            throw new IllegalArgumentException(
                    "inAlias is required");
        if (_pwMgr == null)
            throw new IllegalStateException("No OutboundPasswordManager!");

        String pw = null;

        String handle = createHandle(inAlias);

        WmSecureString secPw = _pwMgr.retrievePassword(handle);
        // A null result means nothing is stored under the handle, and null is passed back to the
        // caller instead of an exception.
        if (secPw != null)
        {
            // We have a password with the handle!
            pw = secPw.toString();
        }
        return pw;
    }

    public static boolean removePassword(String inAlias)
            throws PasswordManagerException
    {
        if (_pwMgr == null)
            throw new IllegalStateException("No OutboundPasswordManager!");

        // The alias is not checked here, so a null alias is appended as the text "null" by
        // StringBuilder.
        String handle = createHandle(inAlias);

        return _pwMgr.removePassword(handle);
    }

    public static boolean isHandle(String str)
    {
        if (_pwMgr == null)
            throw new IllegalStateException("No OutboundPasswordManager!");

        boolean handle = false;

        if (str != null)
        {
            // True only for strings shaped like createHandle output, for example the admin prefix
            // followed by "_OpenIDProvider_myAlias"; a null string gives false.
            handle = str.startsWith(_pwMgr.adminHandlePrefix() + HANDLE_INFIX);
        }

        return handle;
    }

    private static String createHandle(String inAlias)
    {
        StringBuilder handle = new StringBuilder();
        handle.append(_pwMgr.adminHandlePrefix());
        handle.append(HANDLE_INFIX);
        handle.append(inAlias);

        return handle.toString();
    }
}
