package msgtest;

import com.talrero.is.oauth.StartedServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Starts the server in process on a copy of the shipped home with the test package MsgTest.
 */
public final class MsgServer {

    private MsgServer() {
    }

    /** A copy of the home (with common/ when withDatabase) holding MsgTest, with the settings added to server.cnf. */
    public static Path home(boolean withDatabase, String settings) throws Exception {
        Path home = StartedServer.copyHome(Files.createTempDirectory("msg"), withDatabase);
        StartedServer.copy(Paths.get("src/test/resources/msgtest/packages"), home.resolve("packages"));
        Files.write(home.resolve("config/server.cnf"), settings.getBytes(),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return home;
    }
}
