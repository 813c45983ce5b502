/*
 * Helpers for tests of a server started in this JVM: they prepare a home directory, add the
 * trigger user, and search the running server's log.
 */
package msgtest;

import com.talrero.is.oauth.StartedServer;
import com.wm.app.b2b.server.Server;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

/**
 * Starts the server in process on a copy of the shipped home with the test package MsgTest.
 */
public final class MsgServer {

    private MsgServer() {
    }

    /** A copy of the home (with common/ when withDatabase) holding MsgTest, with the settings added to server.cnf. */
    public static Path home(boolean withDatabase, String settings) throws Exception {
        Path home = StartedServer.copyHome(Files.createTempDirectory("msg"), withDatabase);
        // The MsgTest package is copied into the packages folder of the home, which must already
        // have been copied.
        StartedServer.copy(Paths.get("src/test/resources/msgtest/packages"), home.resolve("packages"));
        // The settings' bytes, in the platform default charset, are appended exactly as given, so
        // each setting must carry its own line break to start on a new line.
        Files.write(home.resolve("config/server.cnf"), settings.getBytes(),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return home;
    }

    /**
     * Adds Developer, the execute user of MsgTest's triggers, through the user services of the
     * started server: a user of Everybody only.
     */
    public static void addDeveloper() throws Exception {
        StartedServer.asAdministrator();
        // Runs as the administrator. The password is a random UUID, and $bPR true lets it past the
        // password rules, as addUsers shows for a short password.
        StartedServer.invoke("wm.server.access:addUsers", "users", "Developer;" + UUID.randomUUID(), "$bPR", "true");
    }

    /** Whether the started server's log holds the text. */
    public static boolean logged(String text) throws Exception {
        // Reads the whole log file on every call.
        return Files.readString(new File(Server.getLogDir(), "server.log").toPath()).contains(text);
    }
}
