/*
 * Implements the HMAC-SHA256 TOTP arithmetic and the helpers TotpManager relies on: random Base32
 * secrets, HOTP and TOTP codes with a drift window, password-store handle names, QR image encoding
 * and error reporting onto the pipeline. A code is derived by HMACing a 30-second time counter
 * with the Base32-decoded secret and truncating the digest to six digits. All members are static
 * and share one ReseededSecureRandom for key material.
 */
package com.talrero.is.auth.totp;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.HTTPServerUtil;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.TotpException;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.resources.TotpExceptionBundle;
import com.wm.util.security.WmSecureString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;

public class TotpUtils {
    /**
     * Must match the algorithm named in the otpauth URL that TotpManager builds.
     */
    private static final String HMAC_SHA256_ALGORITHM = "HmacSHA256";

    /**
     * Prefixes of the password-store handles; changing them would leave every secret and backup
     * code already stored under the old names unreachable.
     */
    private static final String TOTP_SECRET_HANDLE = "USER_TOTP_SECRET";
    private static final String BACKUP_CODE_HANDLE = "USER_BACKUP_SECRET";
    /**
     * A single generator shared by every generateSecretKey call.
     */
    private static final ReseededSecureRandom secureRandom = new ReseededSecureRandom();

    /**
     * Calculates HMAC for the given secret and counter.
     *
     * @param secret  The secret key.
     * @param counter The counter value.
     * @return byte[] The HMAC.
     */
    private static byte[] calculateHMAC(WmSecureString secret, long counter) {
        try {
            Base32 base32 = new Base32();
            // The counter is written as 8 bytes in big-endian order, ByteBuffer's default, so
            // counter 3 becomes seven zero bytes followed by 03.
            byte[] timeBytes = ByteBuffer.allocate(Long.BYTES).putLong(counter).array();

            // The stored secret is Base32 text, so it is decoded back to raw bytes to form the
            // HMAC key; the resulting digest is 32 bytes long.
            SecretKeySpec signingKey = new SecretKeySpec(base32.decode(secret.toByteArray()), HMAC_SHA256_ALGORITHM);
            Mac mac = Mac.getInstance(HMAC_SHA256_ALGORITHM);
            mac.init(signingKey);

            return mac.doFinal(timeBytes);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            // Checked algorithm and key errors are rethrown unchecked, so callers need not declare
            // them.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Generates a secret key.
     *
     * @param numBytes The number of bytes for the key.
     * @return byte[] The generated secret key.
     */
    public static byte[] generateSecretKey(int numBytes) {
        byte[] secretKeyBytes = new byte[numBytes];
        secureRandom.nextBytes(secretKeyBytes);
        Base32 base32 = new Base32();
        // Returns Base32 ASCII bytes rather than the raw random bytes; 20 input bytes give 32
        // characters with no padding.
        return base32.encode(secretKeyBytes);
    }

    /**
     * Generates a HOTP value.
     *
     * @param secret  The secret key.
     * @param counter The counter value.
     * @return String The HOTP value.
     */
    static String generateHOTP(WmSecureString secret, long counter) {
        byte[] hash = calculateHMAC(secret, counter);
        // The low 4 bits of the last digest byte pick an offset from 0 to 15, so the four bytes
        // read end at index 18 at most, inside the 32-byte digest.
        int offset = hash[hash.length - 1] & 0xf;
        // Masking the first byte with 0x7f clears the sign bit, giving a non-negative 31-bit
        // value.
        int truncatedHash = (hash[offset] & 0x7f) << 24 |
                (hash[offset + 1] & 0xff) << 16 |
                (hash[offset + 2] & 0xff) << 8 |
                (hash[offset + 3] & 0xff);
        // Modulo 1,000,000 keeps six digits and %06d pads with zeros, so 42 becomes 000042.
        int code = truncatedHash % (int) Math.pow(10, 6);
        return String.format("%06d", code);
    }

    /**
     * Generates a TOTP value based on the current time.
     *
     * @param secret The secret key.
     * @return String The TOTP value.
     */
    public static String generateTOTP(WmSecureString secret) {
        // Milliseconds become seconds and then 30-second steps by integer division; at 95,000 ms
        // the counter is 95 / 30 = 3.
        long currentTimeCounter = System.currentTimeMillis() / 1000 / 30;
        return generateHOTP(secret, currentTimeCounter);
    }

    /**
     * Validates the given TOTP code against the user's secret key.
     *
     * @param userSecret       The user's secret key.
     * @param userProvidedTotp The TOTP code provided by the user.
     * @param tolerance        The tolerance window for time-based counters.
     * @return boolean True if the TOTP code is valid, false otherwise.
     */
    public static boolean validateTOTP(WmSecureString userSecret, String userProvidedTotp, int tolerance) {
        // With tolerance 2 and current step 100, steps 98 to 102 are tried in order and the first
        // match returns true; a null input never equals a generated code, so it yields false.
        long currentTimeCounter = System.currentTimeMillis() / 1000 / 30;
        for (int i = -tolerance; i <= tolerance; i++) {
            String generatedCode = generateHOTP(userSecret, currentTimeCounter + i);
            if (generatedCode.equals(userProvidedTotp)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the TOTP secret key handle for a given user.
     *
     * @param username The username of the user.
     * @return The TOTP secret key handle.
     */
    public static String secretKeyHandleForUser(String username) {
        // For user ops this gives USER_TOTP_SECRET_ops.
        return TOTP_SECRET_HANDLE + "_" + username;
    }

    /**
     * Generates a handle for a backup code secret based on the username and a backup code number.
     *
     * @param username The username of the user.
     * @param num      The backup code number.
     * @return The handle for the secret key.
     */
    public static String backupCodeSecretKeyHandle(String username, int num) {
        // The index is appended with no separator, so slot 3 for user ops gives
        // USER_BACKUP_SECRET_ops3.
        return BACKUP_CODE_HANDLE + "_" + username + String.valueOf(num);
    }

    /**
     * Sets the HTTP error response.
     *
     * @param pipe         The pipeline.
     * @param e            The exception.
     * @param responseCode The HTTP response code for the corresponding error.
     */
    public static void setHttpErrorResponse(IDataMap pipe, Exception e, String responseCode) throws ServiceException {
        // The same message goes into $errorMessage on the pipe and into the reasonPhrase of the
        // status set through HTTPServerUtil.
        pipe.put("$errorMessage", e.getMessage());
        // Create a new IDataMap for the error response
        IDataMap dataMap = new IDataMap();
        dataMap.put("responseCode", responseCode);
        dataMap.put("reasonPhrase", e.getMessage());
        // Set the HTTP response code
        HTTPServerUtil.setResponseCode(dataMap.getIData(), false);
    }

    /**
     * Generates a QR code image for the given data and encodes it as a Base64 string.
     *
     * @param data   The data to be encoded into the QR code.
     * @param width  The width of the QR code image.
     * @param height The height of the QR code image.
     * @return A Base64 encoded string representing the QR code image.
     * @throws WriterException If an error occurs during QR code generation.
     * @throws IOException     If an I/O error occurs during image processing.
     */
    public static String generateQrCodeBase64(String data, int width, int height) throws WriterException, IOException {
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        // Generate the QR code bit matrix from the input data
        BitMatrix bitMatrix = qrCodeWriter.encode(data, BarcodeFormat.QR_CODE, width, height);
        // Create a ByteArrayOutputStream to store the generated image
        ByteArrayOutputStream pngOutputStream = new ByteArrayOutputStream();
        // Convert the bit matrix to a PNG image and write it to the output stream
        MatrixToImageWriter.writeToStream(bitMatrix, "PNG", pngOutputStream);
        // The whole PNG is buffered in memory and then Base64-encoded as one string.
        byte[] pngData = pngOutputStream.toByteArray();
        return Base64.getEncoder().encodeToString(pngData);
    }

    /**
     * Validates whether the user is a local user, as TOTP configurations can only be applied to local users.
     *
     * @param user The user to be validated.
     * @throws TotpException If the user is not a local user.
     */
    public static void validateLocalUser(User user) throws TotpException {
        // Unlike the private copy in TotpManager, this builds the exception without an HTTP status
        // code and passes the user's name as a message argument.
        if (user.getSource() != 1) {
            throw new TotpException(TotpExceptionBundle.class, TotpExceptionBundle.USER_SOURCE_NOT_ALLOWED,
                    "Only local users can have TOTP configurations.", user.getName());
        }
    }
}
