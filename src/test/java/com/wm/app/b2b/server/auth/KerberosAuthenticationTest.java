/*
 * Starts a Kerby KDC on loopback TCP with a service principal and a user principal. Before the
 * server starts, it writes the path of the KDC's generated krb5.conf into config/kerberos.cnf of a
 * copied server home, then adds a local user with the short name alice. Each test logs alice in
 * through JAAS to get a first GSS token for the service. It wraps that token in "negotiate"
 * credentials that carry the settings of a freshly added Kerberos alias, and asks
 * AuthenticationManager to authenticate them. The KDC and the server are shared by all tests and
 * stopped together at the end.
 */
package com.wm.app.b2b.server.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrero.is.oauth.StartedServer;
import com.talrero.is.client.kerberos.KerberosAlias;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.AuthenticationManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IDataFactory;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A "negotiate" request: the client's ticket from a KDC on loopback (named in the Kerberos settings
 * of a server started from Main) is accepted as the service of a Kerberos alias
 * (IS_KERBEROS_INBOUND) and mapped to the server's user.
 */
class KerberosAuthenticationTest {

    /**
     * The KDC registers this principal, the alias logs in as it, and the client's GSS context
     * targets it.
     */
    static final String SERVICE = "HTTP/localhost@EXAMPLE.COM";

    @TempDir
    static Path tmp;

    static SimpleKdcServer kdc;

    @BeforeAll
    static void kdc() throws Exception {
        // The KDC's work directory; init writes krb5.conf here, and the server's Kerberos settings
        // are pointed at that file below.
        File work = tmp.resolve("kdc").toFile();
        work.mkdirs();
        kdc = new SimpleKdcServer();
        kdc.setWorkDir(work);
        kdc.setKdcHost("127.0.0.1");
        kdc.setKdcRealm("EXAMPLE.COM");
        // With UDP off, clients reach the KDC only over the TCP port freePort picked, which the
        // generated krb5.conf names.
        kdc.setAllowUdp(false);
        kdc.setKdcTcpPort(StartedServer.freePort());
        kdc.init();
        // The service key comes from svc-pw; the test that passes bad-pw relies on its alias
        // password not matching this.
        kdc.createPrincipal(SERVICE, "svc-pw");
        kdc.createPrincipal("alice@EXAMPLE.COM", "alice-pw");
        kdc.start();

        // the KDC is named by the server's Kerberos settings, which the start applies (not by the stand-in's property)
        System.clearProperty("java.security.krb5.conf");
        Path home = StartedServer.copyHome(tmp, false);
        Properties krb = new Properties();
        krb.setProperty("java.security.krb5.conf", new File(work, "krb5.conf").getPath());
        // The file is written before the start, which applies these settings; krb5.conf must
        // already exist, so the KDC is initialised first.
        try (OutputStream out = Files.newOutputStream(home.resolve("config/kerberos.cnf"))) {
            krb.store(out, null);
        }
        StartedServer.start(home);
        // The user is added after the start; the authenticated name is compared to "alice", the
        // short name of the client principal.
        UserManager.addUser("alice", "local-pw");
    }

    @AfterAll
    static void stop() throws Exception {
        StartedServer.stop();
        kdc.stop();
    }

    /** alice's ticket for the service, as a browser sends it after "Negotiate". */
    static byte[] ticket(String password) throws Exception {
        // Every login name gets one required Krb5LoginModule with no options, so the module uses
        // no ticket cache or keytab and asks the callback handler for the name and password.
        Configuration cfg = new Configuration() {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] {new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, new HashMap<String, String>())};
            }
        };
        // Only name and password callbacks are answered; with a wrong password, login() throws
        // before any token is made.
        LoginContext lc = new LoginContext("client", new Subject(), callbacks -> {
            for (Callback c : callbacks) {
                if (c instanceof NameCallback) ((NameCallback) c).setName("alice@EXAMPLE.COM");
                if (c instanceof PasswordCallback) ((PasswordCallback) c).setPassword(password.toCharArray());
            }
        }, cfg);
        lc.login();
        // The action runs as the logged-in subject so the GSS layer can find alice's
        // ticket-granting ticket among its credentials.
        return Subject.doAs(lc.getSubject(), (PrivilegedExceptionAction<byte[]>) () -> {
            GSSManager m = GSSManager.getInstance();
            GSSContext ctx = m.createContext(m.createName(SERVICE, GSSName.NT_USER_NAME),
                    new Oid("1.2.840.113554.1.2.2"), null, GSSContext.DEFAULT_LIFETIME);
            // An empty input token starts the context; the bytes returned are the first token,
            // passed on unchanged, and the context is never completed or disposed.
            return ctx.initSecContext(new byte[0], 0, 0);
        });
    }

    /**
     * The alias store is initialised and alias "web" is added on every call, with servicePassword
     * as the login password of its principal. The ticket goes in twice: as the char password,
     * decoded with the platform charset, and as the raw Kerberos ticket.
     */
    static ISCredentials negotiate(byte[] ticket, String servicePassword) {
        KerberosAliasUtil.init(new File(Server.getConfDir(), "kerberos_aliases.cnf").getPath());
        KerberosAliasUtil.addKerberosAlias(IDataFactory.create(new Object[][] {
            {"KrbAliasName", "web"}, {"JaasContext", "IS_KERBEROS_INBOUND"}, {"PrincipalName", SERVICE},
            {"PrincipalPassword", servicePassword}, {"ServicePrincipalName", SERVICE},
            {"ServicePrincipalNameFormat", "username"}}));
        KerberosAlias alias = KerberosAliasUtil.getKerberosAlias("web");
        ISCredentials creds = ISCredentials.create("negotiate", new String(ticket).toCharArray());
        creds.setKerberosTicket(ticket);
        creds.setKerberosSettings(alias.getKerberosSettings());
        return creds;
    }

    @Test
    void ticketOfTheKdcLogsTheUserIn() throws Exception {
        assertEquals("alice", AuthenticationManager.authenticate(negotiate(ticket("alice-pw"), "svc-pw"), null, null).getName());
    }

    @Test
    void serviceThatCannotLogInRefusesTheTicket() throws Exception {
        // With bad-pw the alias's principal cannot log in to the KDC, so authenticate must end in
        // AccessException rather than return a user.
        assertThrows(AccessException.class,
                () -> AuthenticationManager.authenticate(negotiate(ticket("alice-pw"), "bad-pw"), null, null));
    }
}
