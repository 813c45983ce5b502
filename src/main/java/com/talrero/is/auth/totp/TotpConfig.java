/*
 * Fixed settings for TOTP and backup codes: HMAC algorithm, 30-second time step, 6 digits,
 * tolerance, cache lifetime and size, and byte counts; the private constructor blocks
 * instantiation.
 */
package com.talrero.is.auth.totp;

public final class TotpConfig {
	
	private TotpConfig(){};	
	
	public static final String HMAC_SHA256_ALGORITHM = "HmacSHA256";
	public static final int TIME_STEP_SECONDS = 30;
	public static final int CODE_DIGITS = 6;
	public static final int TOLERANCE = 2;
	public static final int CACHE_TTL_IN_SECONDS = 180;
	public static final int DEFAULT_CACHE_SIZE = 100;
	public static final int BACKUP_CODE_BYTES = 16;
	public static final int NUM_BACKUP_CODES = 6;
	public static final int TOTP_SECRET_KEY_NUM_BYTES = 20;
}
