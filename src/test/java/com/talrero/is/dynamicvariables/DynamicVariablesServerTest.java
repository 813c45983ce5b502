package com.talrero.is.dynamicvariables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.talrero.is.oauth.StartedServer.invoke;

import com.talrero.is.oauth.StartedServer;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Asset administration through the wm.client.scaffolding.assets services of a started server.
 */
public class DynamicVariablesServerTest {

    @TempDir
    static Path tmp;

    @BeforeAll
    static void start() throws Exception {
        StartedServer.start(StartedServer.copyHome(tmp, false));
    }

    @AfterAll
    static void stop() throws Exception {
        StartedServer.stop();
    }

    @Test
    void usersAreListedDescribedAndEnabledThroughTheServices() throws Exception {
        StartedServer.asAdministrator();
        IData[] users = invoke("wm.client.scaffolding.assets:listAssets", "type", "user").getAsIDataArray("assets");
        assertTrue(Arrays.stream(users).anyMatch(u -> "Administrator".equals(IDataMap.of(u).getAsString("assetId"))));

        IData asset = invoke("wm.client.scaffolding.assets:describeAsset", "type", "user", "assetId", "Administrator").getAsIData("asset");
        IData[] groups = IDataMap.of(asset).getAsIDataArray("propertyGroups");
        assertNotNull(groups);
        IData[] properties = IDataMap.of(groups[0]).getAsIDataArray("properties");
        assertTrue(Arrays.stream(properties).noneMatch(p -> "password".equals(IDataMap.of(p).getAsString("name"))
                && IDataMap.of(p).getAsString("value") != null));

        UserManager.getUser("Default").setEnabled(false);
        assertEquals("true", invoke("wm.client.scaffolding.assets:enableAsset", "type", "user", "assetId", "Default").getAsString("result"));
        assertTrue(UserManager.getUser("Default").isEnabled());
    }
}
