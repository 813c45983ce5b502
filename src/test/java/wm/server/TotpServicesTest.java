/*
 * Exercises the TOTP services with the invoking user set in InvokeState, and computes the expected
 * time codes itself from the secret that setup returns. The user file lives in a temporary home
 * shared by the class. Setup, confirmation, session verification and disabling run in one test
 * because each step depends on the state the previous one left.
 */
package wm.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;

import java.nio.ByteBuffer;
import java.nio.file.Path;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two-factor setup through the wm.server.totp services: secret and QR code, confirmation by a
 * time-based code (RFC 6238, HMAC-SHA256, 6 digits, 30 s), verification by a code or a backup code,
 * disabling.
 */
class TotpServicesTest {

    @TempDir
    static Path tmp;

    @BeforeAll
    static void setUp() throws Exception {
        Server.setResources(new Resources(tmp.resolve("IntegrationServer").toFile(), true));
        // Stopped before init, so init runs on this home's config directory even if it was started
        // earlier.
        OutboundPasswordAdministrator.shutdown();
        OutboundPasswordAdministrator.init(Server.getResources().getConfigDir());
        UserManager.initOffline(Server.getResources().getConfigFile(UserManager.USERS_FILE));
        // The services read the caller from InvokeState, so a state with the Administrator as user
        // must exist before any call.
        InvokeState.setCurrentState(new InvokeState());
        InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
    }

    @AfterAll
    static void tearDown() {
        // Clears the thread's state so the administrator does not stay set for later code on this
        // thread.
        InvokeState.setCurrentState(null);
        OutboundPasswordAdministrator.shutdown();
    }

    /**
     * HMAC-SHA256 over the step as 8 bytes, big-endian because ByteBuffer writes that way by
     * default; the secret is Base32-decoded first.
     */
    static String code(String base32Secret, long step) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(new Base32().decode(base32Secret), "HmacSHA256"));
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
        // The low 4 bits of the last byte pick the offset: a last byte of 0x5a gives 10, so bytes
        // 10 to 13 are read. The top bit is masked off to keep bin non-negative.
        int o = h[h.length - 1] & 0xf;
        int bin = (h[o] & 0x7f) << 24 | (h[o + 1] & 0xff) << 16 | (h[o + 2] & 0xff) << 8 | (h[o + 3] & 0xff);
        // Keeps six digits with leading zeros: a remainder of 42 gives "000042".
        return String.format("%06d", bin % 1000000);
    }

    static IDataMap call(String svc, Object... kv) throws Exception {
        IData pipe = new IDataMap(kv).getIData();
        totp.class.getMethod(svc, IData.class).invoke(null, pipe);
        return new IDataMap(pipe);
    }

    @Test
    void setupConfirmedByATimeCodeGivesBackupCodes() throws Exception {
        UserManager.addUser("tess", "tess-pw");
        IDataMap setup = call("initiateSetup", "username", "tess");
        String secret = setup.getAsString("secretKey");
        assertNotNull(secret);
        assertTrue(setup.getAsString("qrCode").startsWith("iVBOR"), "a PNG image");

        // A token that is surely wrong: 000000, unless that happens to be the current code, in
        // which case 111111.
        IDataMap bad = call("confirmSetup", "username", "tess", "token", "000000".equals(code(secret, now())) ? "111111" : "000000");
        assertNotNull(bad.get("$errorMessage"));
        assertFalse(UserManager.getUser("tess").isTotpConfirmed());

        IDataMap ok = call("confirmSetup", "username", "tess", "token", code(secret, now()));
        assertNull(ok.get("$errorMessage"));
        // Confirmation returns the six backup codes as entries of one IData.
        assertEquals(6, new IDataMap(ok.getAsIData("backupCodes")).size());
        assertTrue(UserManager.getUser("tess").isTotpConfirmed());

        // A fresh load from the users file replaces the users held in memory.
        UserManager.initOffline(Server.getResources().getConfigFile(UserManager.USERS_FILE));
        assertTrue(UserManager.getUser("tess").isTotpConfirmed(), "the confirmation is saved with the user");

        // tess's session passes its second factor by a time code, or once by each backup code
        InvokeState.setCurrentUser(UserManager.getUser("tess"));
        // A session flagged as needing verification is attached to the current state, where
        // verifyTotpCode finds it and clears the flag.
        Session session = new Session("tess");
        session.setNeedsTotpVerification(true);
        InvokeState.getCurrentState().setSession(session);
        assertNull(call("verifyTotpCode", "token", code(secret, now())).get("$errorMessage"));
        assertFalse(session.getNeedsTotpVerification());
        // Takes the first backup code as a string.
        com.wm.data.IDataCursor codes = ok.getAsIData("backupCodes").getCursor();
        codes.first();
        String backup = String.valueOf(codes.getValue());
        assertNull(call("verifyBackupCode", "backupCode", backup).get("$errorMessage"));
        assertNotNull(call("verifyBackupCode", "backupCode", backup).get("$errorMessage"), "a backup code serves once");

        // Back to the administrator, who turns off tess's TOTP.
        InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
        assertNull(call("disable", "username", "tess").get("$errorMessage"));
        assertFalse(UserManager.getUser("tess").isTotpConfirmed());
    }

    static long now() {
        // The current 30 s step: for example, 90000 ms is 90 s, which is step 3.
        return System.currentTimeMillis() / 1000 / 30;
    }
}
