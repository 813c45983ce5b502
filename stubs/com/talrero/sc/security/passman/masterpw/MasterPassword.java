// Stand-in for the maker's password manager: keeper of the master password.
package com.talrero.sc.security.passman.masterpw;

import com.talrero.sc.WmSecureString;

public interface MasterPassword {

    WmSecureString retrieve() throws MasterPasswordException;

    /** With force, reads it again instead of using what is already known. */
    WmSecureString retrieve(boolean force) throws MasterPasswordException;

    void store(WmSecureString password) throws MasterPasswordException;

    /** False when the password may not become the master password (e.g. it was used lately). */
    boolean validateNewMaster(WmSecureString password) throws MasterPasswordException;

    void reset() throws MasterPasswordException;

    int getLoginAttemptsLimit();

    boolean isUseAllowed() throws MasterPasswordException;
}
