/*
 * Supplies a fixed master password and ignores the inherited connection state: both retrieve
 * methods return the same constant whatever the force flag, store and reset do nothing, any new
 * master validates, use is always allowed and the login attempt limit is 1.
 */
package com.talrero.is.vault.passman;

import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.passman.masterpw.MasterPassword;
import com.talrero.sc.security.passman.masterpw.MasterPasswordException;

public class MasterPasswordProxy extends AbstractProxy implements MasterPassword {

    /**
     * One shared instance is returned to every caller.
     */
    private final static WmSecureString DEFAULT_MPW = new WmSecureString("manage");

    @Override
    public WmSecureString retrieve() throws MasterPasswordException {

        return DEFAULT_MPW;
    }

    public WmSecureString retrieve(boolean inForceFlag) throws MasterPasswordException {

        return DEFAULT_MPW;
    }

    public void store(WmSecureString inPw) throws MasterPasswordException {

    }

    public boolean validateNewMaster(WmSecureString inPw) throws MasterPasswordException {

        return true;
    }

    public void reset() throws MasterPasswordException {

    }

    public int getLoginAttemptsLimit() {

        return 1;
    }

    public boolean isUseAllowed() throws MasterPasswordException {

        return true;
    }

}
