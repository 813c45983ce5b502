/*
 * Writes the JDBC driver, pool and function files into a copied server home so that the
 * CentralUsers function runs on an H2 file database in PostgreSQL mode. It then starts the server,
 * whose central directory creates its tables there. One test inserts directory users, a group and
 * memberships straight through JDBC, then checks what the ACLs let each user run. The other
 * restarts the server on the same tables. The home, the URL and the running server are shared by
 * both tests.
 */
package com.wm.app.b2b.server.cds;

import static com.talrero.is.oauth.StartedServer.invoke;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.is.oauth.StartedServer;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.UserManager;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.HexFormat;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The central directory behind the function CentralUsers on a database that keeps unquoted names
 * in lower case, as PostgreSQL does (H2 in its PostgreSQL mode), for a server started from Main: its users run what the ACLs of their
 * directory groups and roles allow, and it starts again on the tables it made.
 */
class CentralUsersTest {

    @TempDir
    static Path tmp;

    static String url;
    static Path home;

    @BeforeAll
    static void start() throws Exception {
        // DATABASE_TO_LOWER folds unquoted names to lower case, so the upper-case SQL below
        // reaches the tables the start created.
        url = "jdbc:h2:" + tmp.resolve("central") + ";MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE";
        home = StartedServer.copyHome(tmp, false);
        // The pool's password is stored as a Java-serialized byte array, base64 inside an object
        // element of javaclass [B; it must match the "pw" given to DriverManager later.
        ByteArrayOutputStream pswd = new ByteArrayOutputStream();
        try (ObjectOutputStream o = new ObjectOutputStream(pswd)) {
            o.writeObject("pw".getBytes(StandardCharsets.UTF_8));
        }
        // The references form a chain: the function's connPoolAlias names pool central, whose
        // driverAlias names H2. All three files exist before the start reads them.
        write("driver/H2.xml", "<value name=\"alias\">H2</value><value name=\"jdbcDriver\">org.h2.Driver</value>");
        write("pool/central.xml", "<value name=\"alias\">central</value><value name=\"dbURL\">" + url + "</value>"
                + "<value name=\"userid\">is</value><object name=\"pswd\" javaclass=\"[B\">"
                + Base64.getEncoder().encodeToString(pswd.toByteArray()) + "</object><value name=\"driverAlias\">H2</value>");
        write("function/CentralUsers.xml", "<value name=\"alias\">CentralUsers</value><value name=\"connPoolAlias\">central</value>");
        StartedServer.start(home);
    }

    @AfterAll
    static void stop() throws Exception {
        StartedServer.stop();
    }

    /**
     * Wraps the values in an IDataXMLCoder record under config/jdbc. Files.write does not create
     * folders, so each subfolder must already be in the copied home.
     */
    static void write(String file, String values) throws Exception {
        Path p = home.resolve("config/jdbc/" + file);
        Files.write(p, ("<IDataXMLCoder version=\"1.0\"><record javaclass=\"com.wm.data.ISMemDataImpl\">" + values
                + "</record></IDataXMLCoder>").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void directoryUsersRunWhatTheAclsOfTheirGroupsAndRolesAllow() throws Exception {
        // The hash is SHA-256 of salt then password, hex in lower case: salt "s1" and "finance-pw"
        // give "s1finance-pw". Both users therefore log in with finance-pw.
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest("s1finance-pw".getBytes(StandardCharsets.UTF_8)));
        try (Connection c = DriverManager.getConnection(url, "is", "pw"); Statement st = c.createStatement()) {
            // PRINCIPAL_TYPE 0 marks a user and 1 the group Finance, which has no salt or hash.
            st.execute("INSERT INTO DIR_PRINCIPAL (ID, NAME, PRINCIPAL_TYPE, DIRECTORY_ID, PASSWORD_SALT, PASSWORD_HASH) VALUES "
                    + "('u.carla', 'carla', 0, 'system', 's1', '" + hash + "'), ('u.erik', 'erik', 0, 'system', 's1', '" + hash + "'), "
                    + "('g.finance', 'Finance', 1, 'system', NULL, NULL)");
            // carla joins g.finance; erik joins role.users, a container this test gives no row of
            // its own.
            st.execute("INSERT INTO DIR_MEMBER (MEMBER_ID, CONTAINER_ID) VALUES ('u.carla', 'g.finance'), ('u.erik', 'role.users')");
        }
        StartedServer.asAdministrator();
        // The ACL's group is looked up by the directory group's NAME, Finance.
        ACLManager.addGroup("FinanceAcl", new Group[] {UserManager.getGroup("Finance")}, null);
        ACLManager.setAclGroup("pub.flow:setResponseHeader", "FinanceAcl");
        ACLManager.setAclGroup("pub.flow:setResponseCode", "Default");
        // Run as administrator, userAclList for carla must list FinanceAcl and nothing else.
        assertArrayEquals(new String[] {"FinanceAcl"}, (String[]) invoke("wm.server.access:userAclList", "username", "carla").get("acls"));

        // carla (group Finance) runs the service of FinanceAcl; erik (the portal users' role, role.users, which
        // the start allows in Default) those of Default, not it
        InvokeState.setCurrentUser(UserManager.authenticateUser("carla", "finance-pw").getAuthenticatedUser());
        invoke("pub.flow:setResponseHeader", "fieldName", "X-Test", "fieldValue", "1");
        InvokeState.setCurrentUser(UserManager.authenticateUser("erik", "finance-pw").getAuthenticatedUser());
        invoke("pub.flow:setResponseCode", "responseCode", "200");
        // erik is not in Finance, so the FinanceAcl service refuses him.
        assertThrows(AccessException.class, () -> invoke("pub.flow:setResponseHeader", "fieldName", "X-Test", "fieldValue", "1"));
    }

    @Test
    void theDirectoryStartsAgainOnTheTablesItMade() throws Exception {
        // The restart uses the same home and database, so the directory must start on tables that
        // already exist; the server is left running for the class teardown.
        StartedServer.stop();
        StartedServer.start(home);
        assertTrue(CDSUserManager.isRunning());
    }
}
