package com.talrero.is.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.HTTPServerListenerIf;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Main;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.net.HttpHeader;
import com.wm.net.HttpInputStream;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * A server started from Main on a copy of the shipped home (and the database scripts), on a free
 * port of this machine, for the tests of a started server; and its services run in this process.
 */
public class StartedServer {

    private static Thread main;

    /** Copies the shipped home to dir/IntegrationServer, with common/ when withDatabase. */
    public static Path copyHome(Path dir, boolean withDatabase) throws Exception {
        copy(Paths.get("IntegrationServer"), dir.resolve("IntegrationServer"));
        if (withDatabase) {
            copy(Paths.get("common"), dir.resolve("common"));
        }
        return dir.resolve("IntegrationServer");
    }

    /** Copies the tree from into to. */
    public static void copy(Path from, Path to) throws Exception {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(t);
                } else {
                    Files.copy(p, t);
                }
            }
        }
    }

    /** A port of this machine that is free now. */
    public static int freePort() throws Exception {
        try (ServerSocket ss = new ServerSocket(0)) {
            return ss.getLocalPort();
        }
    }

    /** Waits up to millis for the condition to hold, looking every 100 ms. */
    public static void waitUntil(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
    }

    /** Writes the node's data to dir/node.ndf, as the namespace stores it. */
    public static void writeNode(Path dir, Values data) throws Exception {
        Files.createDirectories(dir);
        Files.write(dir.resolve("node.ndf"), new XMLCoder(true).encodeToBytes(data));
    }

    /** Starts the server on the home, with the given further switches, and waits until it runs; returns its port. */
    public static int start(Path home, String... switches) throws Exception {
        int port = freePort();
        System.setProperty("watt.server.exitOnShutdown", "false");
        String[] argv = Stream.concat(Stream.of("-home", home.toString(), "-port", String.valueOf(port)), Stream.of(switches))
                .toArray(String[]::new);
        main = new Thread(() -> Main.main(argv), "main");
        main.start();
        long end = System.currentTimeMillis() + 120000;
        while (!Server.isRunning() && main.isAlive() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(Server.isRunning());
        return port;
    }

    public static void stop() throws Exception {
        Server.shutdown("test");
        main.join(30000);
    }

    /** Makes an RSA key pair of the alias in a new PKCS12 store, whose store and key password is changeit; more keytool switches may follow. */
    public static void keyPair(Path store, String alias, String dname, String... more) throws Exception {
        Process p = new ProcessBuilder(Stream.concat(Stream.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", alias, "-dname", dname, "-validity", "2", "-storetype",
                "PKCS12", "-keystore", store.toString(), "-storepass", "changeit", "-keypass", "changeit"), Stream.of(more))
                .toArray(String[]::new)).inheritIO().start();
        assertEquals(0, p.waitFor());
    }

    /** Makes a PKCS12 trust store in file, whose password is changeit, of the certificate of alias in the key pair store. */
    public static void trustStore(Path keyPair, String alias, Path file) throws Exception {
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        ts.setCertificateEntry(alias, KeyStore.getInstance(keyPair.toFile(), "changeit".toCharArray()).getCertificate(alias));
        try (OutputStream out = Files.newOutputStream(file)) {
            ts.store(out, "changeit".toCharArray());
        }
    }

    /** A started SFTP server on loopback (its host key in dir) that knows user "bob" with password "pw". */
    public static SshServer sftpServer(Path dir) throws Exception {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey")));
        sshd.setPasswordAuthenticator((user, password, session) -> "bob".equals(user) && "pw".equals(password));
        sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        sshd.start();
        return sshd;
    }

    /**
     * An HTTPS server on loopback (certificate of 127.0.0.1) that asks for a client certificate and
     * answers its subject in a SOAP envelope, after a pause of the milliseconds a query gives. The started server gets
     * the key store alias "tlsClient" (key "cli", CN=client, which the HTTPS server trusts) and the
     * trust store alias "tlsServer" (the HTTPS server's certificate).
     */
    public static HttpsServer tlsServer(Path dir) throws Exception {
        KeyStore srv = keyPairStore(dir.resolve("srv.p12"), "srv", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1");
        KeyStore cli = keyPairStore(dir.resolve("cli.p12"), "cli", "CN=client");
        KeyStore keys = KeyStore.getInstance("JKS");
        keys.load(null, null);
        keys.setKeyEntry("cli", cli.getKey("cli", "changeit".toCharArray()), new char[0], cli.getCertificateChain("cli"));
        KeyStore trust = KeyStore.getInstance("JKS");
        trust.load(null, null);
        trust.setCertificateEntry("srv", srv.getCertificate("srv"));
        File folder = new File(Server.getResources().getSecurityDir(), "keystore");
        folder.mkdirs();
        Object[][] stores = {{keys, "tlsClient", "_ks.cnf"}, {trust, "tlsServer", "_ts.cnf"}};
        for (Object[] store : stores) {
            Path file = dir.resolve(store[1] + ".jks");
            try (OutputStream out = Files.newOutputStream(file)) {
                ((KeyStore) store[0]).store(out, "changeit".toCharArray());
            }
            new IDataXMLCoder().writeToFile(new File(folder, ((String) store[1]).toLowerCase() + store[2]),
                    IDataFactory.create(new Object[][] {{"keyStoreName", store[1]}, {"keyStoreType", "JKS"},
                        {"keyStoreLocation", file.toString()}}));
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(srv, "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(cli);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters ssl = tls.getDefaultSSLParameters();
                ssl.setNeedClientAuth(true);
                params.setSSLParameters(ssl);
            }
        });
        server.createContext("/", x -> {
            try {
                Thread.sleep(x.getRequestURI().getQuery() == null ? 0 : Long.parseLong(x.getRequestURI().getQuery()));
                x.getRequestBody().readAllBytes();
                byte[] who = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><who>"
                        + ((HttpsExchange) x).getSSLSession().getPeerPrincipal().getName()
                        + "</who></soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
                x.getResponseHeaders().add("Content-Type", "text/xml; charset=UTF-8");
                x.sendResponseHeaders(200, who.length);
                x.getResponseBody().write(who);
            } catch (Exception e) {
                x.sendResponseHeaders(500, -1);
            }
            x.close();
        });
        server.start();
        return server;
    }

    private static KeyStore keyPairStore(Path store, String alias, String dname, String... more) throws Exception {
        keyPair(store, alias, dname, more);
        return KeyStore.getInstance(store.toFile(), "changeit".toCharArray());
    }

    /** This thread invokes as Administrator, whose sessions take no licence seat. */
    public static void asAdministrator() {
        InvokeState.setCurrentState(new InvokeState());
        InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
    }

    /** Runs a service in this process on a pipeline of the keys and values given. */
    public static IDataMap invoke(String svc, Object... kv) throws Exception {
        return new IDataMap(Service.doInvoke(NSName.create(svc), new IDataMap(kv).getIData()));
    }

    /**
     * Sends a request with the bearer token over a loopback socket and logs it in, in this thread,
     * through the server's listener as the request state does (with no licence key a request
     * through the listener is refused before its login): the user, or the refusal answered with
     * its OAuth error as Dispatch answers it ("status WWW-Authenticate"). The caller's invoke state
     * stays.
     */
    public static String bearerLogin(HTTPServerListenerIf listener, String path, String token) throws Exception {
        InetAddress lo = InetAddress.getLoopbackAddress();
        try (ServerSocket ss = new ServerSocket(0, 1, lo); Socket c = new Socket(lo, ss.getLocalPort()); Socket s = ss.accept()) {
            c.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nAuthorization: Bearer " + token + "\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            InvokeState caller = InvokeState.getCurrentState();
            InvokeState.setCurrentState(new InvokeState());
            HTTPState state = new HTTPState(listener);
            state.initSocket(s);
            state.readHeader();
            try {
                return state.getAuthenticatedUser(null).getName();
            } catch (AccessException e) {
                ResourceServer.getInstance().setOAuthError(state, InvokeState.getCurrentState().getOAuthError(), false);
                state.getResponse().send();
                state.getResponseOutputStream().flush();
                s.shutdownOutput();
                HttpHeader h = new HttpHeader(HttpHeader.RESPONSE);
                h.read(new HttpInputStream(c.getInputStream()));
                return h.getResponseCode() + " " + h.getFieldValue("WWW-Authenticate");
            } finally {
                InvokeState.setCurrentState(caller);
            }
        }
    }
}
