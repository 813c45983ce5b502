// Stand-in for the maker's password manager: a stored password as text with the code of its encryptor.
package com.talrero.sc.security.passman;

public class PasswordWrapper {

    private final String password;
    private final String encryptionCode;

    public PasswordWrapper(String password, String encryptionCode) {
        this.password = password;
        this.encryptionCode = encryptionCode;
    }

    public String getPassword() {
        return password;
    }

    public String getEncryptionCode() {
        return encryptionCode;
    }
}
