/*
 * Encrypts and decrypts configuration values and writes passwords into the password store under a
 * handle. All failures are checked exceptions: encryption ones as
 * DynamicVariablesEncryptionException, store updates as DynamicVariablesException.
 */
package com.talrero.is.dynamicvariables;

/**
 * Encryption of configuration values and their passwords in the password store.
 */
public interface IDynamicVariablesEncryptor {

	String encryptData(String plainData) throws DynamicVariablesEncryptionException;

	String decryptData(String encryptedData) throws DynamicVariablesEncryptionException;

	boolean isEncrypted(String data) throws DynamicVariablesEncryptionException;

	void updatePasswordInPassMan(String passwordHandle, String data) throws DynamicVariablesException;

	/**
	 * As the two-argument form, with the package name of the asset that owns the handle.
	 */
	void updatePasswordInPassMan(String passwordHandle, String data, String packageName) throws DynamicVariablesException;
}
