/*
 * Checks the licence check on an empty server home in a temp directory: first with no key file,
 * then with a key file holding only an opening tag, which must give distinct results.
 */
package com.wm.app.b2b.server.lic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wm.app.b2b.server.Resources;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The licence key check refuses a server home without a key, and a key it cannot read.
 */
class LicUtilTest {

    @TempDir
    Path home;

    @Test
    void noKeyOrUnreadableKeyIsNotValid() throws Exception {
        Resources res = new Resources(home.toFile(), true);
        assertEquals(MicroServiceLicenseValidationResult.ValidationResult.NoLicenseInfo,
                LicUtil.validateMicroServiceLicense(res).getResult());

        // Written under the file name LicUtil reads from the config directory, so the check finds
        // a key but cannot parse it.
        Files.write(res.getConfigDir().toPath().resolve(LicUtil.LICENSE_FILE), "<LicenseKey>".getBytes(StandardCharsets.UTF_8));
        assertEquals(MicroServiceLicenseValidationResult.ValidationResult.UnableToParse,
                LicUtil.validateMicroServiceLicense(res).getResult());
    }
}
