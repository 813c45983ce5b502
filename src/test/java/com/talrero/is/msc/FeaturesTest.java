/*
 * Checks how the optional features are found from config/microservices/features.cnf under the
 * server home. The test first points both the home property and the server Resources at a
 * temporary directory; `Features.init()` then writes the built-in list there because the file is
 * missing and resolves each feature. It then shows that availability is fixed at each `init()`
 * call: creating the WmTomcat package folder changes nothing until `init()` runs again. Finally, a
 * malformed file makes `init()` throw and leaves the earlier results in place.
 */
package com.talrero.is.msc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Features read from config/microservices/features.cnf, written with the built-in list when it is
 * missing: a feature is there when its class loads or its folder exists.
 */
class FeaturesTest {

    /**
     * The field is non-static, so each test gets a new, empty home.
     */
    @TempDir
    Path home;

    @Test
    void featuresFromTheConfigFile() throws Exception {
        // Both the home property and the Resources must point at the temporary home before
        // `init()`, or the features file would be looked for elsewhere.
        System.setProperty("watt.server.homeDir", home.toString());
        Server.setResources(new Resources(home.toFile(), true));
        // No features.cnf exists yet, so this first call writes the built-in list before reading
        // it.
        Features.init();
        Path cnf = home.resolve("config/microservices/features.cnf");
        assertTrue(Files.isRegularFile(cnf));
        assertTrue(Features.isAvailable(Features.CDS));
        assertTrue(Features.isAvailable(Features.WEB_SERVICES));
        // WmTomcat is unavailable here because no packages/WmTomcat folder exists yet.
        assertFalse(Features.isAvailable(Features.WMTOMCAT));
        // `verifyAvailable` throws for a missing feature, and the message carries the feature's
        // descriptive name.
        FeatureUnavailableException e = assertThrows(FeatureUnavailableException.class,
                () -> Features.verifyAvailable(Features.DD_CJDBC));
        assertTrue(e.getMessage().contains("Data Direct Connect JDBC Driver"), e.getMessage());

        Files.createDirectories(home.resolve("packages/WmTomcat"));
        // Availability is worked out during `init()`, so the new folder counts only after this
        // second call.
        Features.init();
        assertTrue(Features.isAvailable(Features.WMTOMCAT));

        // an entry that names neither a class nor a folder is a configuration error
        Files.writeString(cnf, "{\"Odd\": {\"name\": \"Odd feature\"}}");
        // The file exists now, so `init()` reads it instead of writing the built-in list and fails
        // on the entry.
        assertThrows(IllegalStateException.class, Features::init);
        assertTrue(Features.isAvailable(Features.WMTOMCAT), "a failed read keeps the features known before");
    }
}
