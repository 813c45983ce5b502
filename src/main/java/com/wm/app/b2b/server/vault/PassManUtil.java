/*
 * Reads every stored password out of a PassMan and either writes them into another PassMan or
 * returns them as a plain key-to-password map. Both public methods go through
 * getAllOutboundPasswords, which lists the handles and fetches each one's password and encryption
 * code. A failure on one entry is logged and skipped, so the remaining entries still go through.
 */
package com.wm.app.b2b.server.vault;

import com.talrero.is.vault.logging.VaultLogUtil;
import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.passman.PasswordWrapper;
import com.talrero.sc.security.passman.impl.PassMan;
import com.wm.app.b2b.server.Server;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PassManUtil {

    /**
     * Handles that had no stored password are stored as null in the target. Only the password text
     * is passed on, not the encryption code.
     */
    public static void copySecret(PassMan currPassMan, PassMan newPassMan) {
        Map<String, PasswordWrapper> entries = getAllOutboundPasswords(currPassMan);
        for (Map.Entry<String, PasswordWrapper> entry : entries.entrySet()) {
            String key = entry.getKey();
            try {
                PasswordWrapper value = entry.getValue();
                if (value != null) {
                    String password = value.getPassword();
                    newPassMan.storePassword(key, new WmSecureString(password));
                } else {
                    newPassMan.storePassword(key, null);
                }
            } catch (Exception e) {
                // The failing entry is logged as critical and skipped, and the loop carries on
                // with the next handle.
                Server.logError(e);
                VaultLogUtil.critical("Exception copying secret: " + key + ", reason: " + e.getMessage());
            }
        }
    }

    public static Map<String, String> getSecret(PassMan currPassMan) {
        Map<String, PasswordWrapper> entries = getAllOutboundPasswords(currPassMan);
        // The LinkedHashMap keeps the order in which entries arrive from the HashMap, so the
        // result follows HashMap iteration order, not handle order.
        Map<String, String> secret = new LinkedHashMap<>();
        for (Map.Entry<String, PasswordWrapper> entry : entries.entrySet()) {
            String key = entry.getKey();
            try {
                PasswordWrapper value = entry.getValue();
                if (value != null) {
                    String password = value.getPassword();
                    secret.put(key, password);
                } else {
                    secret.put(key, null);
                }
            } catch (Exception e) {
                Server.logError(e);
                VaultLogUtil.critical("Exception getting secret: " + key + ", reason: " + e.getMessage());
            }
        }
        return secret;
    }

    private static Map<String, PasswordWrapper> getAllOutboundPasswords(PassMan passMan) {
        // A null PassMan or a null handle list yields an empty map, so callers then copy or return
        // nothing.
        Map<String, PasswordWrapper> passwordMap = new HashMap<>();

        if (passMan != null) {
            String[] handles = passMan.listHandles();

            if (handles != null) {
                for (String handle : handles) {
                    WmSecureString secureString = passMan.retrievePassword(handle);
                    if (secureString != null) {
                        String encCode = passMan.retrieveEncryptionCode(handle);
                        // The wrapper pairs the text of the WmSecureString with the handle's
                        // encryption code.
                        PasswordWrapper wrapper = new PasswordWrapper(secureString.toString(), encCode);
                        passwordMap.put(handle, wrapper);
                    } else {
                        passwordMap.put(handle, null);
                    }
                }
            }
        }
        return passwordMap;
    }
}
