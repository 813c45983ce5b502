/*
 * Selects the branch taken by CipherUtil.encrypt(String, EncryptionStrategy).
 */
package com.wm.util;

public enum EncryptionStrategy {
	AES, DES, VAULT;
}
