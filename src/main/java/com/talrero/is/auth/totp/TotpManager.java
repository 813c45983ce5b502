/*
 * Exposes the TOTP lifecycle as static pipeline services. initiateSetup creates and stores a
 * Base32 secret and returns it with a QR code. confirmSetup checks a first code against that
 * stored secret, marks the user confirmed and issues six backup codes; disable,
 * generateBackupCodes, isEnabled, verifyTotpCode and verifyBackupCode then act on that confirmed
 * state. Secrets live in OutboundPasswordManager under handles built by TotpUtils, while the
 * confirmed flag lives on the User and is persisted through UserManager.save. Services that take a
 * target username require the caller to be that user or an administrator, and the verify services
 * always act on the session's own user.
 */
package com.talrero.is.auth.totp;

import com.google.zxing.WriterException;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.TotpException;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.resources.TotpExceptionBundle;
import com.wm.passman.PasswordManagerException;
import com.wm.util.security.WmSecureString;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * This class is responsible for processing various TOTP related requests.
 */
public class TotpManager {
    /**
     * Pipeline keys read from or written to the caller's IDataMap; renaming any of them changes
     * the contract that clients of these services see.
     */
    private static final String PARAM_USERNAME = "username";
    private static final String PARAM_TOTP_TOKEN = "token";
    private static final String PARAM_QR_CODE = "qrCode";
    /**
     * Event type given to every security-log entry; the numeric strings passed alongside it at
     * each call site are bundle keys handed to AuditLogManager.
     */
    private static final String secEventType = "AUTHENTICATION";
    private static final String SUCCESS = "SUCCESS";
    private static final String FAILURE = "FAILURE";
    /**
     * Statuses are kept as strings because TotpException and TotpUtils.setHttpErrorResponse take
     * the code as a String, for example HTTP_INTERNAL_ERROR becomes "500" and HTTP_BAD_METHOD
     * becomes "405".
     */
    private static final String HTTP_SERVER_ERROR = Integer.toString(HttpURLConnection.HTTP_INTERNAL_ERROR);
    private static final String HTTP_CONFLICT = Integer.toString(HttpURLConnection.HTTP_CONFLICT);
    private static final String HTTP_NOT_ALLOWED = Integer.toString(HttpURLConnection.HTTP_BAD_METHOD);
    private static final String HTTP_UNAUTHORIZED = Integer.toString(HttpURLConnection.HTTP_UNAUTHORIZED);
    /**
     * Output keys: SECRET_KEY is written by initiateSetup and IS_TOTP_ENABLED by isEnabled.
     */
    private static final String SECRET_KEY = "secretKey";
    private static final String IS_TOTP_ENABLED = "isTotpEnabled";
    /**
     * Extra audit argument recorded when an unauthorized caller tries to regenerate backup codes,
     * so that denial can be told apart from other denied updates.
     */
    private static final String ACTION_GENERATE_BACKUP_CODES = "generateBackupCodes";
    /**
     * Backup codes are returned under the keys key0 through key5, one entry per storage slot
     * index.
     */
    private static final String BACKUP_KEY_PREFIX = "key";
    private static final String PARAM_BACKUP_KEY = "backupCodes";

    /**
     * Used both as the label prefix and as the issuer parameter of the otpauth URL. That URL's
     * SHA256, 6-digit and 30-second settings must stay equal to what TotpUtils.generateHOTP and
     * validateTOTP compute, or authenticator apps would produce codes that never validate.
     */
    private static final String issuer = "webMethods";

    // OTP Auth format
    private static final String OTP_AUTH_FORMAT = "otpauth://totp/%s:%s?secret=%s&issuer=%s&algorithm=SHA256&digits=6&period=30";

    /**
     * All members are static services, so no instance is ever created.
     */
    private TotpManager() {
    }

    /**
     * This method initiates the setup of Time-based One-Time Password (TOTP) by generating a secret key,
     * storing it securely, generating a QR code for the key, and returning both the key and the QR code in
     * the process pipeline. This method ensures only admin or the user themselves can perform this action.
     *
     * @param pipe the {@link IDataMap} containing input and output parameters. The {@code username} parameter
     *             identifies the user for whom the TOTP setup is being initiated.
     * @throws ServiceException if a validation or processing error occurs.
     */
    public static void initiateSetup(IDataMap pipe) throws ServiceException {
        // The caller comes from the current InvokeState and the target from the pipeline, which
        // lets an administrator run setup for another user.
        try {
            InvokeState invokeState = InvokeState.getCurrentState();
            String targetUsername = pipe.getAsString(PARAM_USERNAME);
            User targetUser = UserManager.getUser(targetUsername);
            User currentUser = invokeState.getUser();
            // Authorization is checked before existence, so a non-admin naming any other user gets
            // the unauthorized error whether or not that user exists.
            if (!isAuthorized(currentUser, targetUsername)) {
                logSecurityEvent(secEventType, "484", FAILURE, currentUser.getName(), targetUser);
                throw new TotpException(HTTP_UNAUTHORIZED, TotpExceptionBundle.class,
                        TotpExceptionBundle.UNAUTHORIZED_TOTP_UPDATE, "", currentUser, targetUsername);
            }
            if (targetUser == null) {
                logSecurityEvent(secEventType, "490", FAILURE, targetUser);
                throw new TotpException(HTTP_UNAUTHORIZED, TotpExceptionBundle.class,
                        TotpExceptionBundle.USER_DOES_NOT_EXIST, "", targetUser);
            }

            boolean isTotpConfirmed = targetUser.isTotpConfirmed();
            // The confirmed flag is the only guard here, so an active secret is never replaced,
            // while a user who started setup but never confirmed may repeat this step.
            if (isTotpConfirmed) {
                throw new TotpException(HTTP_CONFLICT, TotpExceptionBundle.class,
                        TotpExceptionBundle.USER_TOTP_ALREADY_ENABLED, "", targetUsername);
            }
            // Runs after the status checks, so a non-local user that is already confirmed sees the
            // 409 conflict rather than the 405.
            validateLocalUser(targetUser);
            String userSecretKeyHandle = TotpUtils.secretKeyHandleForUser(targetUsername);
            // 20 random bytes become a 32-character Base32 string (160 bits at 5 bits per
            // character), which is both the stored secret and the value the authenticator
            // receives.
            WmSecureString newSecretKey = new WmSecureString(TotpUtils.generateSecretKey(20));
            // Storing the secret now, before the user is confirmed, is what lets confirmSetup find
            // it later under the same handle.
            OutboundPasswordManager.storePassword(userSecretKeyHandle, newSecretKey);

            // For a user named ops the label becomes the issuer followed by ":ops", and the secret
            // is placed in the URL as plain Base32 text that the QR code carries.
            String otpauthUrl = String.format(
                    OTP_AUTH_FORMAT,
                    issuer, targetUsername, newSecretKey.toString(), issuer
            );
            TotpUtils.generateQrCodeBase64(otpauthUrl, 200, 200);

            // The QR image is a 200 by 200 PNG returned as Base64, next to the raw secret for
            // manual entry into an authenticator.
            pipe.put(PARAM_QR_CODE, TotpUtils.generateQrCodeBase64(otpauthUrl, 200, 200));
            pipe.put(SECRET_KEY, newSecretKey.toString());
            logSecurityEvent(secEventType, "486", SUCCESS, currentUser.getName(), targetUsername);
        } catch (TotpException ae) {
            // Failures are written to the pipe and HTTP status rather than rethrown, so callers
            // must check the response code instead of waiting for an exception.
            TotpUtils.setHttpErrorResponse(pipe, ae, ae.getStatusCode());
        } catch (WriterException | IOException | PasswordManagerException e) {
            // QR encoding, image writing and password-store errors are all reported as 500.
            TotpUtils.setHttpErrorResponse(pipe, e, HTTP_SERVER_ERROR);
        }
    }

    /**
     * Checks if Time-based OTP (TOTP) is enabled for a specific user.
     *
     * @param pipe The IDataMap containing input and output parameters.
     * @throws ServiceException if an error occurs during the process.
     */
    public static void isEnabled(IDataMap pipe) throws ServiceException {
        try {
            InvokeState invokeState = InvokeState.getCurrentState();

            String targetUsername = pipe.getAsString(PARAM_USERNAME);
            User targetUser = UserManager.getUser(targetUsername);
            User currentUser = invokeState.getUser();
            if (!isAuthorized(currentUser, targetUsername)) {
                logSecurityEvent(secEventType, "491", FAILURE, targetUsername);
                throw new TotpException(HTTP_UNAUTHORIZED, TotpExceptionBundle.class,
                        TotpExceptionBundle.CHECK_TOTP_STATUS_DENIED, "");
            }
            // A missing user yields 401, the same status as an unauthorized caller.
            if (targetUser == null) {
                throw new TotpException(HTTP_UNAUTHORIZED, TotpExceptionBundle.class,
                        TotpExceptionBundle.USER_DOES_NOT_EXIST, "");
            }
            // A non-local user gets the 405 error rather than a false result.
            validateLocalUser(targetUser);
            boolean isTotpConfirmed = targetUser.isTotpConfirmed();
            // Reflects only the confirmed flag, so a user who ran initiateSetup but not
            // confirmSetup reads as false.
            pipe.put(IS_TOTP_ENABLED, isTotpConfirmed);
        } catch (TotpException e) {
            TotpUtils.setHttpErrorResponse(pipe, e, e.getStatusCode());
        }
    }

    /**
     * Confirms the TOTP setup for a user by validating the TOTP code.
     *
     * @param pipe The IDataMap containing required parameters: username and TOTP code.
     * @throws ServiceException if an error occurs during processing.
     */
    public static void confirmSetup(IDataMap pipe) throws ServiceException {
        try {
            InvokeState invokeState = InvokeState.getCurrentState();

            String targetUsername = pipe.getAsString(PARAM_USERNAME);
            User targetUser = UserManager.getUser(targetUsername);
            User currentUser = invokeState.getUser();
            if (!isAuthorized(currentUser, targetUsername)) {
                logSecurityEvent(secEventType, "484", FAILURE, currentUser.getName(), targetUser);
                throw new TotpException(HTTP_UNAUTHORIZED, TotpExceptionBundle.class,
                        TotpExceptionBundle.UNAUTHORIZED_TOTP_UPDATE, "", currentUser, targetUsername);
            }
            if (targetUser == null) {
                logSecurityEvent(secEventType, "490", FAILURE, targetUser);
                throw new TotpException(HTTP_UNAUTHORIZED, TotpExceptionBundle.class,
                        TotpExceptionBundle.USER_DOES_NOT_EXIST, "", targetUser);
            }
            // Rejecting confirmed users stops a second confirmation from replacing the backup
            // codes; regeneration goes through generateBackupCodes, which requires a confirmed
            // user.
            if (targetUser.isTotpConfirmed()) {
                throw new TotpException(HTTP_CONFLICT, TotpExceptionBundle.class,
                        TotpExceptionBundle.USER_TOTP_ALREADY_ENABLED, "", targetUsername);
            }

            String token = pipe.getAsString(PARAM_TOTP_TOKEN);
            String userSecretKeyHandle = TotpUtils.secretKeyHandleForUser(targetUsername);
            WmSecureString secretKey = OutboundPasswordManager.retrievePassword(userSecretKeyHandle);
            if (secretKey == null) {
                // If no TOTP secret key exists for the user, then the initiate step has not been done
                throw new TotpException(HTTP_CONFLICT, TotpExceptionBundle.class,
                        TotpExceptionBundle.TOTP_MISSING_STEP, "");
            }
            // Tolerance 2 accepts codes from two 30-second steps on either side of the current
            // one, five steps in all.
            if (!TotpUtils.validateTOTP(secretKey, token, 2)) {
                logSecurityEvent(secEventType, "487", FAILURE, currentUser.getName(), targetUsername);
                throw new TotpException(HTTP_UNAUTHORIZED, TotpExceptionBundle.class,
                        TotpExceptionBundle.INVALID_OTP, "", targetUsername);
            }

            IDataMap backupCodesMap = new IDataMap();

            // Six codes are issued, each a fresh 20-byte Base32 string stored under slot handles 0
            // to 5; any value already in a slot is removed first so the new code takes its place.
            for (int i = 0; i < 6; i++) {
                WmSecureString backupCodeSecure = new WmSecureString(TotpUtils.generateSecretKey(20));
                String userBackupKeyHandle = TotpUtils.backupCodeSecretKeyHandle(targetUsername, i);
                if (OutboundPasswordManager.handleInUse(userBackupKeyHandle)) {
                    OutboundPasswordManager.removePassword(userBackupKeyHandle);
                }
                OutboundPasswordManager.storePassword(userBackupKeyHandle, backupCodeSecure);
                backupCodesMap.put(BACKUP_KEY_PREFIX + String.valueOf(i), backupCodeSecure.toString());
            }

            pipe.put(PARAM_BACKUP_KEY, backupCodesMap.getIData());
            // The flag is set in memory first and only becomes durable when UserManager.save
            // succeeds.
            targetUser.setTotpConfirmed(true);

            boolean isSaved = UserManager.save();
            if (!isSaved) {
                // On a failed save the in-memory flag is set back to false so the running server
                // matches the stored user data.
                targetUser.setTotpConfirmed(false);
                throw new TotpException(HTTP_SERVER_ERROR, TotpExceptionBundle.class,
                        TotpExceptionBundle.TOTP_SAVE_FAILED, "", targetUsername);
            }
            logSecurityEvent(secEventType, "485", SUCCESS, invokeState.getUser().getName(), targetUsername);
        } catch (TotpException ae) {
            TotpUtils.setHttpErrorResponse(pipe, ae, ae.getStatusCode());
        } catch (PasswordManagerException e) {
            TotpUtils.setHttpErrorResponse(pipe, e, HTTP_SERVER_ERROR);
        }
    }

    /**
     * This method checks whether the current user needs TOTP verification and, if required,
     * validates the provided TOTP code. If the code is valid, the current session is authenticated
     * by setting the needsTotpVerification flag to false.
     *
     * @param pipe the {@code IDataMap} containing the input parameters, including the TOTP token.
     *             This map is also used to store the result of the operation.
     * @throws ServiceException if an error occurs during the processing of this service.
     */
    public static void verifyTotpCode(IDataMap pipe) throws ServiceException {
        try {
            InvokeState invokeState = InvokeState.getCurrentState();
            // The user comes from the invoke state, not the pipeline, so this service only ever
            // checks the session's own code.
            User user = invokeState.getUser();
            String username = user.getName();
            // An unconfirmed user gets 409, so a secret stored by initiateSetup but never
            // confirmed cannot be used to pass verification.
            if (!user.isTotpConfirmed()) {
                throw new TotpException(HTTP_CONFLICT, TotpExceptionBundle.class,
                        TotpExceptionBundle.USER_TOTP_DISABLED, "", username);
            }
            String userSecretKeyHandle = TotpUtils.secretKeyHandleForUser(username);
            String userProvidedToken = pipe.getAsString(PARAM_TOTP_TOKEN);
            WmSecureString secretKey = OutboundPasswordManager.retrievePassword(userSecretKeyHandle);
            // Same five-step window as confirmSetup; the session flag below is cleared only after
            // this check passes, and any thrown exception leaves it unchanged.
            if (!TotpUtils.validateTOTP(secretKey, userProvidedToken, 2)) {
                logSecurityEvent(secEventType, "489", FAILURE, username);
                throw new TotpException(HTTP_UNAUTHORIZED, TotpExceptionBundle.class,
                        TotpExceptionBundle.INVALID_OTP, "", username);
            }
            // Update the session to indicate that TOTP verification is complete
            invokeState.getSession().setNeedsTotpVerification(Boolean.FALSE);
            logSecurityEvent(secEventType, "488", SUCCESS, username);
        } catch (TotpException ae) {
            TotpUtils.setHttpErrorResponse(pipe, ae, ae.getStatusCode());
        } catch (PasswordManagerException e) {
            TotpUtils.setHttpErrorResponse(pipe, e, HTTP_SERVER_ERROR);
        }
    }

    /**
     * Disables Time-based One-Time Password (TOTP) for a specific user.
     *
     * @param pipe The IDataMap containing input and output parameters.
     * @throws ServiceException if an error occurs during the process.
     */
    public static void disable(IDataMap pipe) throws ServiceException {
        try {
            InvokeState invokeState = InvokeState.getCurrentState();

            String targetUsername = pipe.getAsString(PARAM_USERNAME);
            User targetUser = UserManager.getUser(targetUsername);
            User currentUser = invokeState.getUser();
            if (!isAuthorized(currentUser, targetUsername)) {
                logSecurityEvent(secEventType, "484", FAILURE, currentUser.getName(), targetUsername);
                throw new TotpException(HTTP_UNAUTHORIZED, TotpExceptionBundle.class,
                        TotpExceptionBundle.UNAUTHORIZED_TOTP_UPDATE, "", currentUser, targetUsername);
           }
            if (targetUser == null) {
                logSecurityEvent(secEventType, "490", FAILURE, targetUsername);
                throw new TotpException(HTTP_UNAUTHORIZED, TotpExceptionBundle.class,
                        TotpExceptionBundle.USER_DOES_NOT_EXIST, "", targetUsername);
            }
            // Only a confirmed user can be disabled; otherwise the caller gets 409.
            if (!targetUser.isTotpConfirmed()) {
                throw new TotpException(HTTP_CONFLICT, TotpExceptionBundle.class,
                        TotpExceptionBundle.USER_TOTP_DISABLED, "", targetUsername);
            }
            // The flag is cleared and saved before the secret is removed; if the save fails the
            // flag is restored and the secret stays, so the user remains fully enabled.
            targetUser.setTotpConfirmed(false);
            boolean isSaved = UserManager.save();
            if (!isSaved) {
                targetUser.setTotpConfirmed(true);
                throw new TotpException(HTTP_SERVER_ERROR, TotpExceptionBundle.class,
                        TotpExceptionBundle.TOTP_SAVE_FAILED, "", targetUsername);
            }
            String userSecretKeyHandle = TotpUtils.secretKeyHandleForUser(targetUsername);
            // A false result gives 500 even though the saved flag is already false at this point.
            // Backup code slots are left in the store: verifyBackupCode refuses them while the
            // user is unconfirmed, and the next confirmSetup replaces them.
            if (!OutboundPasswordManager.removePassword(userSecretKeyHandle)) {
                throw new TotpException(HTTP_SERVER_ERROR, TotpExceptionBundle.class,
                        TotpExceptionBundle.TOTP_DISABLE_FAILED, "", targetUsername);
            }
            logSecurityEvent(secEventType, "486", SUCCESS, currentUser.getName(), targetUsername);
        } catch (TotpException ae) {
            TotpUtils.setHttpErrorResponse(pipe, ae, ae.getStatusCode());
        } catch (PasswordManagerException e) {
            TotpUtils.setHttpErrorResponse(pipe, e, HTTP_SERVER_ERROR);
        }
    }

    /**
     * Generates new backup codes for the user.
     *
     * @param pipe The IDataMap containing input and output parameters.
     * @throws ServiceException if an error occurs during the process.
     */
    public static void generateBackupCodes(IDataMap pipe) throws ServiceException {
        try {
            InvokeState invokeState = InvokeState.getCurrentState();
            String targetUsername = pipe.getAsString(PARAM_USERNAME);
            User targetUser = UserManager.getUser(targetUsername);
            User currentUser = invokeState.getUser();
            if (!isAuthorized(currentUser, targetUsername)) {
                logSecurityEvent(secEventType, "484", FAILURE, currentUser.getName(), targetUsername, ACTION_GENERATE_BACKUP_CODES);
                throw new TotpException(HTTP_UNAUTHORIZED, TotpExceptionBundle.class,
                        TotpExceptionBundle.UNAUTHORIZED_TOTP_UPDATE, "", currentUser, targetUsername);
            }
            if (targetUser == null) {
                logSecurityEvent(secEventType, "490", FAILURE, targetUsername);
                throw new TotpException(HTTP_UNAUTHORIZED, TotpExceptionBundle.class,
                        TotpExceptionBundle.USER_DOES_NOT_EXIST, "", targetUsername);
            }

            // Backup codes can only be regenerated for a confirmed user; otherwise 409.
            if (!targetUser.isTotpConfirmed()) {
                throw new TotpException(HTTP_CONFLICT, TotpExceptionBundle.class,
                        TotpExceptionBundle.USER_TOTP_DISABLED, "", targetUsername);
            }
            // Delete existing backup codes
            for (int i = 0; i < 6; i++) {
                // All six slots are cleared first, so every earlier code, whether used or not,
                // stops working.
                String userSecretKeyHandle = TotpUtils.backupCodeSecretKeyHandle(targetUsername, i);
                if (OutboundPasswordManager.handleInUse(userSecretKeyHandle))
                    OutboundPasswordManager.removePassword(userSecretKeyHandle);
            }

            IDataMap backupCodesMap = new IDataMap();
            // The new codes go into the same six slots, so at most six backup codes are valid at
            // any time.
            for (int i = 0; i < 6; i++) {
                WmSecureString backupCodeSecure = new WmSecureString(TotpUtils.generateSecretKey(20));
                String userSecretKeyHandle = TotpUtils.backupCodeSecretKeyHandle(targetUsername, i);
                OutboundPasswordManager.storePassword(userSecretKeyHandle, backupCodeSecure);
                backupCodesMap.put(BACKUP_KEY_PREFIX + i, backupCodeSecure.toString());
            }
            // The codes are returned as plain text under key0 to key5, nested under backupCodes.
            pipe.put(PARAM_BACKUP_KEY, backupCodesMap.getIData());
            logSecurityEvent(secEventType, "489", SUCCESS, currentUser.getName(), targetUsername);
        } catch (TotpException ae) {
            TotpUtils.setHttpErrorResponse(pipe, ae, ae.getStatusCode());
        } catch (PasswordManagerException e) {
            TotpUtils.setHttpErrorResponse(pipe, e, HTTP_SERVER_ERROR);
        }
    }

    /**
     * This method allows to verify and consume a valid backup code associated with the current user. When a backup code is consumed,
     * it is removed from the system, making it single-use. If the backup code is valid,
     * the session is authenticated by setting the needsTotpVerification flag to false.
     * If the backup code is invalid or has already been used, an exception is thrown.
     *
     * @param pipe the {@code IDataMap} containing the input parameters.
     *             This map is also used to store the result of the operation.
     * @throws ServiceException if an error occurs during the processing of the request.
     */
    public static void verifyBackupCode(IDataMap pipe) throws ServiceException {
        try {
            InvokeState invokeState = InvokeState.getCurrentState();

            // Get the current user and target username
            User targetUser = invokeState.getUser();
            // The user is the session's own user, so a caller can only consume their own backup
            // codes.
            String targetUsername = targetUser.getName();

            // Get the backup code from the input parameters
            String backupCode = pipe.getAsString("backupCode");
            // Allow backup codes only if TOTP is confirmed
            if (!targetUser.isTotpConfirmed()) {
                throw new TotpException(HTTP_CONFLICT, TotpExceptionBundle.class,
                        TotpExceptionBundle.USER_TOTP_DISABLED, "", targetUsername);
            }

            // Verify backup code
            boolean codeFound = false;
            // Stays -1 until a match is found and is only read after codeFound is true.
            int matchingCodeIndex = -1;

            for (int i = 0; i < 6; i++) {
                String userSecretKeyHandle = TotpUtils.backupCodeSecretKeyHandle(targetUsername, i);

                // handleInUse skips slots that were already consumed or never filled, so a used
                // code cannot match a second time.
                if (OutboundPasswordManager.handleInUse(userSecretKeyHandle)) {
                    WmSecureString storedCode = OutboundPasswordManager.retrievePassword(userSecretKeyHandle);

                    // The input is trimmed, but the comparison is otherwise exact and
                    // case-sensitive against the upper-case Base32 that Base32.encode produces, so
                    // a lower-case entry does not match.
                    if (storedCode != null && storedCode.toString().equals(backupCode.trim())) {
                        codeFound = true;
                        matchingCodeIndex = i;
                        // The first matching slot wins, and the remaining slots are not read.
                        break;
                    }
                }
            }

            if (!codeFound) {
                logSecurityEvent(secEventType, "484", FAILURE, targetUsername, targetUsername, "INVALID_BACKUP_CODE");
                throw new TotpException(HTTP_UNAUTHORIZED, TotpExceptionBundle.class,
                        TotpExceptionBundle.BACKUP_CODE_NOT_FOUND, "", targetUsername);
            }

            // Remove the used backup code
            String usedCodeHandle = TotpUtils.backupCodeSecretKeyHandle(targetUsername, matchingCodeIndex);
            // Removing the matched handle makes this code single-use, while the other slots stay
            // valid.
            OutboundPasswordManager.removePassword(usedCodeHandle);

        // Update session
            invokeState.getSession().setNeedsTotpVerification(Boolean.FALSE);
            // The same user is logged as both actor and target, with a marker argument naming the
            // outcome.
            logSecurityEvent(secEventType, "484", SUCCESS, targetUsername, targetUsername, "BACKUP_CODE_VERIFIED");
        } catch (TotpException ae) {
            TotpUtils.setHttpErrorResponse(pipe, ae, ae.getStatusCode());
        } catch (PasswordManagerException e) {
            TotpUtils.setHttpErrorResponse(pipe, e, HTTP_SERVER_ERROR);
        }
    }

    /**
     * Writes to the security audit log only when it is enabled; args are forwarded unchanged as
     * message arguments for the bundle key, so each call site picks its own argument list.
     */
    private static void logSecurityEvent(String eventType, String bundleKey, String status, Object... args) {
        if (AuditLogManager.isSecurityLogEnabled()) {
            AuditLogManager.securityLog(eventType, bundleKey, status, args);
        }
    }

    /**
     * Checks if the current user is authorized to perform the requested action.
     *
     * @param currentUser    The current user.
     * @param targetUsername The target username.
     * @return boolean True if the user is authorized, false otherwise.
     */
    private static boolean isAuthorized(User currentUser, String targetUsername) {
        // currentUser must be non-null; an exact, case-sensitive name match or administrator
        // status is enough to pass.
        String currentUsername = currentUser.getName();
        return currentUsername.equals(targetUsername) || currentUser.isAdministrator();
    }

    /**
     * Validates if the user is local.
     *
     * @param user The user to validate.
     * @throws TotpException If the user is not local.
     */
    private static void validateLocalUser(User user) throws TotpException {
        // This private variant attaches the 405 status, unlike the TotpUtils method of the same
        // name, and it is the one the services here call.
        if (user.getSource() != 1) {
            throw new TotpException(HTTP_NOT_ALLOWED, TotpExceptionBundle.class,
                    TotpExceptionBundle.USER_SOURCE_NOT_ALLOWED, "");
        }
    }
}
