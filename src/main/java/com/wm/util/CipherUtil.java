/*
 * Encrypts and decrypts strings with AES under one shared key, and marks AES output as the {AES}
 * prefix followed by Base64. The static initializer first may replace the password manager's
 * master password from an environment variable, then chooses the key, so a master-password key
 * choice sees the updated password. One Cipher object serves every call, which is why the methods
 * that use it are synchronized. decrypt and isEncrypted also recognize the older format handled by
 * OldCipherUtil, and they defer to the primary vault connection when one exists.
 */
package com.wm.util;

import static org.apache.commons.codec.binary.Base64.decodeBase64;
import static org.apache.commons.codec.binary.Base64.encodeBase64;

import com.talrero.deployer.common.cipher.OldCipherUtil;
import com.talrero.is.dynamicvariables.DynamicVariablesLogger;
import com.talrero.is.vault.spi.VaultConnection;
import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.passman.impl.PassMan;
import com.talrero.sc.security.passman.masterpw.MasterPassword;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.vault.VaultConnectionCache;

import java.lang.reflect.Field;
import java.security.InvalidKeyException;
import java.util.Optional;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtil {

	/**
	 * ECB needs no IV, so the key alone decrypts a value. PKCS5 padding rounds the length up to
	 * whole 16-byte blocks and always adds at least one byte: 5 bytes encrypt to 16, and 16 bytes
	 * encrypt to 32.
	 */
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
	
	public static final String CRYPTO_ALGORITHM = "AES";

	private static final String CRYPTO_PREFIX = "{AES}";
	
	private static final String SYSTEM_ENCODING = "UTF-8";
	
	// environment variable name for master password
	private static final String MASTER_PASSWORD_KEY = "SAG_IS_MASTER_PASSWORD_KEY";

	// constants to identify what key is used to initialize cipherKey
	private static final String IS_DEFAULT_ENCRYPTION_KEY = "IS_DEFAULT_ENCRYPTION_KEY";
	private static final String SAG_IS_CONFIG_VARIABLES_ENC_KEY = "SAG_IS_CONFIG_VARIABLES_ENC_KEY";
	private static final String CONFIG_VARIABLE_ENC_KEY = "configvarsencryptionkey";

	// 16 byte default secret (placeholder)
	private static byte[] secret = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	/**
	 * This key is used as the default in case no other suitable key is available.
	 */
	private static final byte[] DEFAULT_ENCRYPTION_KEY = secret;

	/**
	 * The cipher is shared across threads and re-initialized on every call, so each use of it sits
	 * in a static synchronized method. cipherKey is replaced whenever a new key is chosen.
	 */
	private static Cipher cipher;
	private static SecretKeySpec cipherKey;

	static{
		// The order matters: the master password is updated before the key is chosen. Any failure
		// is logged and rethrown unchecked, and this makes class initialization fail.
		try{
			cipher = Cipher.getInstance(TRANSFORMATION);
			setMasterPasswordUsingEnvVariable();
			setConfigVarsEncryptionKey();
		}
		catch (Exception e){
			JournalLogger.logError(226, 173);
			throw new RuntimeException(e.getMessage());
		}
	}


    public static synchronized String encrypt(WmSecureString value) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException
    {
        if (value == null) {
            return null;
        } else {
            // init runs on every call because the previous call may have left the shared cipher in
            // decrypt mode or under another key.
            cipher.init(Cipher.ENCRYPT_MODE, cipherKey);
            byte[] source = value.toByteArray();
            byte[] encrypted = cipher.doFinal(source);
            return CRYPTO_PREFIX.concat(new String(encodeBase64(encrypted)));
        }
    }

	public static synchronized String encrypt(String value) throws Exception {
		return encrypt(value, cipherKey);
	}
    /**
     * Encrypt content using the supplied key.
     *
     * @param value the content to encrypt
     * @param cipherKey the secret key applied to encrypt the value
     * @return encrypted string, or null if value is null
     * @throws Exception on any encryption failure
     */
	public static synchronized String encrypt(String value, SecretKeySpec cipherKey) throws Exception
	{
		if(value == null){
			return null;
		}else{
			// The supplied key applies to this call only. The static cipherKey is unchanged, and
			// the next call re-initializes the cipher with its own key.
			cipher.init(Cipher.ENCRYPT_MODE, cipherKey);
			byte[] source = value.getBytes(SYSTEM_ENCODING);
			byte[] encrypted = cipher.doFinal(source);
			return CRYPTO_PREFIX.concat(new String(encodeBase64(encrypted)));
		}
	}

	public static synchronized String encrypt(String value, EncryptionStrategy encryptionStrategy) throws Exception
	{
		if(value == null){
			return null;
		}else{
			// VAULT reaches the final return null when there is no primary vault connection, and
			// DES reaches it when SecurityUtil reports FIPS mode. AES and any other value encrypt
			// locally with cipherKey.
			switch(encryptionStrategy) {
			case VAULT:
				Optional<VaultConnection> conn = VaultConnectionCache.getPrimary();
				if (conn.isPresent()) {
					return conn.get().operations().encrypt(value);
				}
				break;
			case DES:
				if (!SecurityUtil.isSemeruFIPS()) return OldCipherUtil.encrypt(value);
				break;
			case AES:
			default:
				cipher.init(Cipher.ENCRYPT_MODE, cipherKey);
				byte[] source = value.getBytes(SYSTEM_ENCODING);
				byte[] encrypted = cipher.doFinal(source);
				return CRYPTO_PREFIX.concat(new String(encodeBase64(encrypted)));
			}
			return null;
		}
	}

	/**
	 * Checks if a string is encrypted or not
	 * @param value the string to check
	 * @return true if string is encrypted else false
	 */
	public static boolean isEncrypted(String value) {
		if (value == null) return false;

		boolean returnValue = false;
		// The older cipher format counts only outside FIPS mode. In FIPS mode, only the {AES}
		// prefix marks a value as encrypted.
		if(!SecurityUtil.isSemeruFIPS()) {
			returnValue = value.startsWith(CRYPTO_PREFIX) || OldCipherUtil.isOldCipher(value);
		}
		else {
			returnValue = value.startsWith(CRYPTO_PREFIX);
		}

		// The vault is asked only when the local checks say no. If the vault throws, the error is
		// logged and false is returned.
		if(!returnValue) {
			Optional<VaultConnection> conn = VaultConnectionCache.getPrimary();
			if (conn.isPresent()) {
				try {
					return conn.get().operations().isEncrypted(value);
				} catch (Exception e) {
					JournalLogger.logError(998,  25, "CipherUtil.isEncrypted: " + e.getMessage());
				}
			}
		}
		return returnValue;
	}

	/**
	 * Decrypts a string (or returns null)
	 * @param value string to be decrypted
	 * @return decrypted form of value, the value itself if it is not recognized as encrypted, or null
	 * @throws Exception on any decryption failure
	 */
	public static synchronized String decrypt(String value) throws Exception{
		if(value == null) {
			return null;
		} else if (value.startsWith(CRYPTO_PREFIX)){
			cipher.init(Cipher.DECRYPT_MODE, cipherKey);
			value = value.substring(CRYPTO_PREFIX.length());
			byte[] source = decodeBase64(value.getBytes());
			byte[] decrypted = cipher.doFinal(source);
			return new String(decrypted, SYSTEM_ENCODING);
		} else if (!SecurityUtil.isSemeruFIPS() && OldCipherUtil.isOldCipher(value)){
			return OldCipherUtil.decrypt(value);
		} else {
			// Anything not recognized locally goes to the primary vault if one exists. Otherwise
			// the input comes back unchanged, so plain text passes through decrypt as is.
			Optional<VaultConnection> conn = VaultConnectionCache.getPrimary();
			if (conn.isPresent()) {
				return conn.get().operations().decrypt(value);
			}
			return value;
		}
	}

	/**
	 * Returns the clear text master password held by PassMan, or null if it cannot be read.
	 * This is used to update cipherKey.
	 *
	 * @return master password or null
	 */
    public static WmSecureString getMasterPassword() {
		// Reads PassMan's private field _mpw by reflection and retrieves the password from it. Any
		// failure, including a null PassMan, is logged and yields null.
		WmSecureString pwd = null;

		try {
			PassMan passman = OutboundPasswordAdministrator.getPassMan();
			Class<?> clazz = passman.getClass();

			Field field = clazz.getDeclaredField("_mpw");
			field.setAccessible(true);

			Object value = field.get(passman);

			// If the field holds null or another type, pwd stays null.
			if (value instanceof MasterPassword) {
				MasterPassword mpw = (MasterPassword) value;
				pwd = mpw.retrieve();
			}
		} catch (Exception ex) {
			JournalLogger.logError(79,  25, ex.getLocalizedMessage());
		}

		return pwd;
	}


	/**
	 * If the environment variable {@code SAG_IS_MASTER_PASSWORD_KEY} is set and differs from the
	 * current master password, its value is set as the passman master password by calling updateMasterPassword.
	 * @see com.talrero.sc.security.passman.impl.PassMan#updateMasterPassword(com.talrero.sc.WmSecureString, com.talrero.sc.WmSecureString)
	 */
	private synchronized static void setMasterPasswordUsingEnvVariable() {
		//Note: never wrap the call to MASTER_PASSWORD_KEY in log statement as console output would show the password
		String newMpw = getenv(MASTER_PASSWORD_KEY);
		if (newMpw != null) {
			//Checks new master password is different from old value
			WmSecureString oldMasterPassword = getMasterPassword();
			// A null old password never equals the new value, so the environment value is applied
			// whenever the current password cannot be read.
			String oldMpw = oldMasterPassword != null ? oldMasterPassword.toString() : null;
			if (!newMpw.equals(oldMpw)) {
				PassMan passman = OutboundPasswordAdministrator.getPassMan();
				if (passman != null) {
					WmSecureString _newMpw = new WmSecureString(newMpw);
					passman.updateMasterPassword(oldMasterPassword, _newMpw);
				}
			}
		}
	}


	/**
	 * Sets the cipher key for encryption.
	 * If the system property watt.server.configVariables.useMasterKey is true and the master password
	 * has a valid AES key length, the master password is used.
	 * Otherwise {@code SAG_IS_CONFIG_VARIABLES_ENC_KEY} (or, if that environment variable is not set,
	 * the configvarsencryptionkey property) is used if it has a valid AES key length.
	 * Default: cipherKey is set to {@code DEFAULT_ENCRYPTION_KEY}
	 */
	public synchronized static void setConfigVarsEncryptionKey(){
		String secretKey = getenv(SAG_IS_CONFIG_VARIABLES_ENC_KEY);
		//if SAG_IS_CONFIG_VARIABLES_ENC_KEY is not set, get the key from the configvarsencryptionkey property
		if (secretKey ==null){
			secretKey = Config.getProperty(CONFIG_VARIABLE_ENC_KEY);
		}
		//whether the master password key should be used for encryption, explicitly overrides key setting when set to true
		boolean useMasterKey = Boolean.getBoolean("watt.server.configVariables.useMasterKey");
		String masterPasswordString;
		WmSecureString masterPassword = CipherUtil.getMasterPassword();
		masterPasswordString = (masterPassword != null) ? masterPassword.toString() : null;
		int mpwLength = masterPasswordString != null ? masterPasswordString.length() : 0;
		int skLength = secretKey != null ? secretKey.length() : 0;
		// The key is chosen in this order: the master password when it is requested and is 16, 24
		// or 32 characters long, then the configured key under the same length rule, then the
		// built-in default. For example, a 20-character configured key fails the length test, so
		// the default is used.
		if (useMasterKey && hasCorrectLength(mpwLength)){
			secret = masterPasswordString.getBytes();
			DynamicVariablesLogger.logInfo(122, MASTER_PASSWORD_KEY);
		}else if (hasCorrectLength(skLength)){
			secret = secretKey.getBytes();
			DynamicVariablesLogger.logInfo(122, SAG_IS_CONFIG_VARIABLES_ENC_KEY);
		}else{
			secret = DEFAULT_ENCRYPTION_KEY;
			DynamicVariablesLogger.logInfo(122, IS_DEFAULT_ENCRYPTION_KEY);
		}
		// Values encrypted earlier under a different key will not decrypt with the new one.
		cipherKey = constructSecretKeySpec(secret);
	}

	/**
	 * Sets the master password as the cipher key when it has a valid AES key length, as after a
	 * master password change that re-encrypted the secrets with it.
	 * @param masterPassword the new master password
	 */
	public synchronized static void setMasterPasswordEncryptionKey(WmSecureString masterPassword) {
		// Here the length check is on bytes, not characters. A master password of the wrong length
		// leaves the current key in place.
		byte[] key = masterPassword.toByteArray();
		if (hasCorrectLength(key.length)) {
			secret = key;
			DynamicVariablesLogger.logInfo(122, MASTER_PASSWORD_KEY);
			cipherKey = constructSecretKeySpec(secret);
		}
	}

	/**
	 * Reads an environment variable.
	 * @param cipherKeyName variable name
	 * @return the value
	 */
	public static String getenv(String cipherKeyName){
		return System.getenv(cipherKeyName);
	}

	/**
	 * Determines whether a string is a candidate when used as  key to AES
	 * @param secretCandidate the string to be used as secret
	 */
	public static boolean hasCorrectLength(String secretCandidate){
		// Null or empty input throws, whereas the int overload simply returns false for length 0.
		if(secretCandidate == null || Strings.isEmpty(secretCandidate)){
			throw new IllegalArgumentException("Candidate secret key cannot be null or empty.");
		} else {
			return hasCorrectLength(secretCandidate.length());
		}
	}

	/**
	 * Determines whether a string is a candidate when used as  key to AES
	 * @param secretCandidateLength string length is used to determine whether candidate is valid
	 */
	public static boolean hasCorrectLength(int secretCandidateLength){
			// 16, 24 and 32 bytes are the AES-128, AES-192 and AES-256 key sizes.
			return (secretCandidateLength == 16
						|| secretCandidateLength == 24
						|| secretCandidateLength == 32);
	}

	public static SecretKeySpec constructSecretKeySpec(byte[] secret){
		return new SecretKeySpec(secret, CRYPTO_ALGORITHM);
	}

}
