/*
 * Acts as an encryptor that leaves values unchanged: encrypt wraps the plain text with the
 * connection alias as its code, and decrypt returns the wrapped password as it is. The master
 * password argument is ignored by both. getCode and getCipherName both return the alias, matching
 * the code that DataStoreProxy puts on vault values.
 */
package com.talrero.is.vault.passman;

import com.talrero.is.vault.logging.VaultExceptionMessageBundle;
import com.talrero.is.vault.logging.VaultLogUtil;
import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.passman.PasswordWrapper;
import com.talrero.sc.security.passman.encryption.EncryptionException;
import com.talrero.sc.security.passman.encryption.Encryptor;

@SuppressWarnings("DeprecatedIsStillUsed")
public class EncryptorProxy extends AbstractProxy implements Encryptor {

    public PasswordWrapper encrypt(WmSecureString inBuff, WmSecureString inMaster) throws EncryptionException {

        VaultLogUtil.trace("EncryptorProxy.encrypt(...)");
        if (inBuff == null) return null;
        return new PasswordWrapper(inBuff.toString(), getCode());
    }

    public WmSecureString decrypt(PasswordWrapper inWrapper, WmSecureString inMaster) throws EncryptionException {

        VaultLogUtil.trace("EncryptorProxy.decrypt(...)");
        if (inWrapper == null) return null;
        return new WmSecureString(inWrapper.getPassword());
    }

    public String getCode() {

        VaultLogUtil.trace("EncryptorProxy.getCode()");
        // connection() throws until setAlias has succeeded; the error is wrapped unchecked because
        // getCode declares no checked exception.
        try {
            return connection().alias();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public boolean isUseAllowed() throws EncryptionException {

        VaultLogUtil.trace("EncryptorProxy.isUseAllowed()");
        try {
            // setAlias only selects enabled connections, so after it succeeds this returns true.
            return connection().enabled();
        } catch (Exception e) {
            throw new EncryptionException("14", VaultExceptionMessageBundle.class.getName(),
                    new Object[]{e.getMessage()}, this.getClass().getClassLoader());
        }
    }

    public String getCipherName() {

        VaultLogUtil.trace("EncryptorProxy.getCipherName()");
        return getCode();
    }
}
