/*
 * Maps the string keys "9401" to "9413" to English error texts for TOTP enrolment, verification
 * and settings changes, under facility 84 and product component "S".
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

public class TotpExceptionBundle extends B2BListResourceBundle {

	@Override
	public String getProdComponent() {
		return "S";
	}

	@Override
	public int getFacility() {
		return 84;
	}

	@Override
	public Object[][] getContents() {
		return contents;
	}

	/**
	 * String.valueOf(9401L) yields "9401". The keys run from 9401 to 9413 without gaps.
	 */
	public final static String INVALID_OTP  = String.valueOf(9401L);
	public final static String UNAUTHORIZED_TOTP_UPDATE  = String.valueOf(9402L);
	/**
	 * The texts for 9403, 9404, 9412 and 9413 take the user as {0}. The 9402 text takes the
	 * requesting user as {0} and the target user as {1}.
	 */
	public final static String USER_DOES_NOT_EXIST  = String.valueOf(9403L);
	public final static String USER_TOTP_ALREADY_ENABLED  = String.valueOf(9404L);

	public final static String USER_TOTP_DISABLED  = String.valueOf(9405L);
	public final static String CHECK_TOTP_STATUS_DENIED  = String.valueOf(9406L);
	public final static String BACKUP_CODE_NOT_FOUND  = String.valueOf(9407L);
	public final static String USER_SOURCE_NOT_ALLOWED  = String.valueOf(9408L);
	public final static String TOTP_MISSING_STEP  = String.valueOf(9409L);
	public final static String REQUIRED_FIELD_MISSING  = String.valueOf(9410L);
	/**
	 * The six-digit length is literal text in this message and takes no argument.
	 */
	public final static String TOTP_INVALID    = String.valueOf(9411L);
	public final static String TOTP_DISABLE_FAILED = String.valueOf(9412L);
	public final static String TOTP_SAVE_FAILED = String.valueOf(9413L);

	/**
	 * Declared after the key constants, because referring to them in this initializer before their
	 * declaration would not compile.
	 */
	static final Object[][] contents = {
			{ INVALID_OTP, "User {0} submitted an invalid OTP." },
			{ UNAUTHORIZED_TOTP_UPDATE, "User {0} is unauthorized to update TOTP settings for user {1}." },
			{ USER_DOES_NOT_EXIST, "User {0} was not found." },
			{ USER_TOTP_ALREADY_ENABLED, "Cannot initialize TOTP for user {0}; TOTP is already enabled." },
			{ USER_TOTP_DISABLED, "TOTP verification failed: Two-factor authentication is not enabled for this user." },
			{ CHECK_TOTP_STATUS_DENIED, "Permission denied to check TOTP status." },
			{BACKUP_CODE_NOT_FOUND,"Invalid backup code provided by user."},
			{USER_SOURCE_NOT_ALLOWED,"TOTP functionality is only available for local users."},
			{TOTP_MISSING_STEP, "TOTP secret key not found. Complete the initiation step before confirming."},
			{REQUIRED_FIELD_MISSING, "Required field {0} is missing."},
			{TOTP_INVALID,"TOTP code must be exactly 6 digits."},
			{TOTP_DISABLE_FAILED,"Failed to disable TOTP for user {0}; could not remove secret key."},
			{TOTP_SAVE_FAILED,"Failed to save TOTP settings for user {0}. The user's TOTP status remains unchanged."}
	};
}
