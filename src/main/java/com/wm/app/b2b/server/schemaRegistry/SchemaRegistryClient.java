/*
 * Reads the registry URL, credentials and timeout from JVM system properties once, at
 * construction, and builds a java.net.http client from them. It resolves subject/version and
 * schema-id lookups against a base URI that always ends in a slash, and returns the raw JSON body
 * of a successful GET. The constructor must set baseUri and timeout before calling
 * buildHttpClient, because the connect timeout and the HTTPS decision both read those fields.
 * Every lookup goes through GET. GET adds the Accept header and an optional preemptive Basic
 * header, and turns a status outside 2xx into an IOException.
 */
package com.wm.app.b2b.server.schemaRegistry;

import com.wm.app.b2b.server.Server;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Objects;

import javax.net.ssl.SSLContext;

/**
 * Thin client for Schema Registry using java.net.http.HttpClient.
 * Abstracts all HTTP communication with the registry.
 *
 * Configuration (JVM system properties):
 *   watt.server.schemaRegistry.url         (required)  e.g. http://localhost:8081/
 *   watt.server.schemaRegistry.auth        (optional)  e.g. user:pass
 *   watt.server.schemaRegistry.timeoutSeconds (optional, default 10)
 */
public class SchemaRegistryClient implements AutoCloseable {

    /**
     * Relative paths such as "subjects/x/versions/1" are resolved against this value, so a path
     * prefix like "/registry/" is kept in every request URL.
     */
    private final URI baseUri;           // normalized to end with "/"
    /**
     * When non-null, it is sent as a preemptive Authorization header on every GET. Blank values
     * are stored as null, so no header is sent for them.
     */
    private final String basicAuth;      // "user:pass" or null
    /**
     * Used both as the client's connect timeout and as the per-request timeout in GET. It is never
     * shorter than one second.
     */
    private final Duration timeout;
    private final HttpClient http;       // configured HTTP client with SSL and BASIC AUTH

    /**
     * Construction fails with IllegalArgumentException when the URL property is missing, blank or
     * lacks a scheme or host. It fails with NumberFormatException when the timeout property is not
     * an integer. Each new instance re-reads every property, so a changed setting applies to the
     * next instance only.
     */
    SchemaRegistryClient() {
        // Required: base schema registry URL - fail fast if missing or malformed
        String urlProp = System.getProperty("watt.server.schemaRegistry.url");
        if (urlProp == null || urlProp.isBlank()) {
            throw new IllegalArgumentException("Missing required configuration: property 'watt.server.schemaRegistry.url' must point to a valid schema registry. For example, 'http://localhost:8081'");
        }

        // URI.create throws IllegalArgumentException on a syntax error, so a malformed value fails
        // here, before the scheme and host check.
        URI raw = URI.create(urlProp);
        if (raw.getScheme() == null || raw.getHost() == null) {
            throw new IllegalArgumentException("Invalid configuration: property watt.server.schemaRegistry.url must include scheme and host, e.g. http://localhost:8081");
        }

        this.baseUri = normalizeBaseUri(raw);

        // Optional: basic auth "user:pass"
        // First check configured property, then fall back to URL userinfo
        String fromProp = System.getProperty("watt.server.schemaRegistry.auth");
        String fromUrl = raw.getUserInfo();
        String chosen = (fromProp != null && !fromProp.isBlank()) ? fromProp : fromUrl;
        this.basicAuth = (chosen == null || chosen.isBlank()) ? null : chosen;

        // Timeout (seconds)
        int t = Integer.parseInt(System.getProperty("watt.server.schemaRegistry.timeoutSeconds", "10"));
        // Zero or negative values are raised to one second, so "-5" gives a one-second timeout.
        this.timeout = Duration.ofSeconds(Math.max(1, t));

        // Extract BASIC AUTH credentials
        String username = System.getProperty("watt.server.schemaRegistry.auth.user");
        // The username comes from a system property and the password from a global variable. The
        // authenticator below is installed only when both are present.
        String password = extractPasswordFromGlobalVariable();

        // Build configured HTTP client with SSL/TLS and BASIC AUTH
        this.http = buildHttpClient(username, password);
    }

    /**
     * Build configured HTTP client with SSL/TLS and BASIC AUTH support
     */
    private java.net.http.HttpClient buildHttpClient(String username, String password) {
        // connectTimeout only bounds connection setup; the whole-request limit is set on each
        // HttpRequest in GET.
        java.net.http.HttpClient.Builder clientBuilder = java.net.http.HttpClient.newBuilder()
                .connectTimeout(timeout);

        // Configure SSL context for HTTPS connections
        if (baseUri.getScheme().equalsIgnoreCase("https")) {
            try {
                SSLContext sslContext = createSSLContext();
                clientBuilder.sslContext(sslContext);
                System.out.println("SchemaRegistryClient: SSL context configured for HTTPS");
            } catch (Exception e) {
                Server.logError(e, "Failed to configure SSL context for Schema Registry");
                throw new IllegalStateException("SSL configuration failed", e);
            }
        }

        // Configure BASIC AUTH if credentials are provided
        if (username != null && password != null) {
            clientBuilder.authenticator(new java.net.Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(username, password.toCharArray());
                }
            });
            System.out.println("SchemaRegistryClient: BASIC AUTH configured with username: " + username);
        }

        return clientBuilder.build();
    }

    /**
     * Create SSL context based on available truststore configuration.
     * Supports both Integration Server truststore alias and JVM defaults.
     */
    private javax.net.ssl.SSLContext createSSLContext() throws java.security.NoSuchAlgorithmException, java.security.KeyManagementException {
        // A non-blank alias selects the Integration Server truststore; otherwise the JVM default
        // context is used.
        String truststoreAlias = System.getProperty("watt.server.schemaRegistry.truststoreAlias");

        if (truststoreAlias != null && !truststoreAlias.isBlank()) {
            // Approach 1: Use Integration Server truststore alias
            try {
                System.out.println("SchemaRegistryClient: Using IS truststore alias: " + truststoreAlias);

                // Get certificates from IS truststore using ISKeyStoreAccessorUtil
                java.security.cert.Certificate[] trustedChain =
                    com.wm.security.keystore.ISKeyStoreAccessorUtil.getTrustedCertificates(truststoreAlias);

                // A null or empty chain raises IllegalStateException, which the catch below wraps
                // again with the alias in the message.
                if (trustedChain == null || trustedChain.length == 0) {
                    throw new IllegalStateException("No trusted certificates found in truststore: " + truststoreAlias);
                }

                System.out.println("SchemaRegistryClient: Loaded " + trustedChain.length + " trusted certificates from truststore");

                // Create a temporary KeyStore and add trusted certificates
                java.security.KeyStore trustStore = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
                // Loading with null initialises an empty in-memory keystore; setCertificateEntry
                // needs it to be loaded first.
                trustStore.load(null, null);

                for (int i = 0; i < trustedChain.length; i++) {
                    if (trustedChain[i] instanceof java.security.cert.X509Certificate) {
                        java.security.cert.X509Certificate cert = (java.security.cert.X509Certificate) trustedChain[i];
                        // The index in the alias keeps two certificates with the same subject from
                        // overwriting each other. Entries that are not X509Certificate are
                        // skipped.
                        String alias = "cert-" + i + "-" + cert.getSubjectX500Principal().getName();
                        trustStore.setCertificateEntry(alias, cert);
                    }
                }

                // Create TrustManagerFactory and SSL context
                javax.net.ssl.TrustManagerFactory tmf =
                    javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(trustStore);

                javax.net.ssl.SSLContext sslContext = javax.net.ssl.SSLContext.getInstance("TLS");
                // Null key managers mean no client certificate is offered; only the trust managers
                // built from the alias are used.
                sslContext.init(null, tmf.getTrustManagers(), new java.security.SecureRandom());

                System.out.println("SchemaRegistryClient: SSL context created with IS truststore");
                return sslContext;

            } catch (Exception e) {
                Server.logError(e, "Failed to load truststore: " + truststoreAlias);
                throw new IllegalStateException("Failed to configure SSL with truststore: " + truststoreAlias, e);
            }
        } else {
            // Approach 2: Use JVM default truststore
            System.out.println("SchemaRegistryClient: Using JVM default truststore");
            // Uses the JVM's default trust configuration, with no alias-specific certificates.
            return javax.net.ssl.SSLContext.getDefault();
        }
    }

    /* -------- Schema Registry APIs -------- */

    /**
     * Extract decrypted password from the encrypted global variable wm.schemaRegistry.auth.pass.
     */
    private String extractPasswordFromGlobalVariable() {
        // Returns null when the manager is absent, the variable is missing or decryption fails.
        // Failures are logged rather than thrown, so the client is then built without an
        // authenticator.
        try {
            com.wm.app.b2b.server.globalvariables.GlobalVariablesManager gvManager =
                com.wm.app.b2b.server.globalvariables.GlobalVariablesManager.getInstance();

            if (gvManager == null) {
                return null;
            }

            // Get decrypted password from wm.schemaRegistry.auth.pass global variable
            com.wm.util.GlobalVariables.GlobalVariableValue passwordVar =
                gvManager.getGlobalVariableValue("wm.schemaRegistry.auth.pass");

            return (passwordVar == null) ? null : passwordVar.getValue();

        } catch (com.wm.passman.PasswordManagerException e) {
            Server.logError(e, "Failed to decrypt Schema Registry password from global variable");
            return null;
        } catch (com.wm.app.b2b.server.globalvariables.GlobalVariablesException e) {
            Server.logError(e, "Global variable 'wm.schemaRegistry.auth.pass' not found");
            return null;
        }
    }


    /** GET /subjects/{subject}/versions/latest -> raw JSON string (package-private) */
    String fetchLatestSchema(String subject) throws IOException, InterruptedException {
        // Passes the literal version "latest", which is encoded and placed in the path like a
        // number.
        return fetchSchema(subject, "latest");
    }

    /**
     * Rejects a null or blank subject or version. For example, subject "orders value" with version
     * "3" resolves to <base>subjects/orders%20value/versions/3.
     */
    String fetchSchema(String subject, String version) throws IOException, InterruptedException {
        if (subject == null || subject.isBlank()) {
            throw new IllegalArgumentException("Missing required input: subject");
        }
        if (version == null || version.isBlank()) {
            throw new IllegalArgumentException("Missing required input: version");
        }
        String safeSubject = encodePathSegment(subject);
        String safeVersion = encodePathSegment(version); // may be numeric or "latest"
        URI uri = baseUri.resolve("subjects/" + safeSubject + "/versions/" + safeVersion);
        return GET(uri);
    }

    /** GET /schemas/ids/{id} */
    public String fetchSchemaById(int id) throws IOException, InterruptedException {
        if (id <= 0) {
            throw new IllegalArgumentException("id must be positive");
        }
        return fetchSchemaById(Integer.toString(id));
    }

    public String fetchSchemaById(String id) throws IOException, InterruptedException {
        // A null id fails here with NullPointerException; a blank id fails below with
        // IllegalArgumentException.
        Objects.requireNonNull(id, "id");
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("Missing required input: id");
        }
        String safeId = encodePathSegment(id);
        URI uri = baseUri.resolve("schemas/ids/" + safeId);
        return GET(uri);
    }

    /* -------- Internals -------- */

    private String GET(URI uri) throws IOException, InterruptedException {
        HttpRequest.Builder reqBuilder = HttpRequest.newBuilder(uri)
                .timeout(timeout)
                .header("Accept", "application/json");
        if (basicAuth != null) {
            reqBuilder.header("Authorization", "Basic " + base64(basicAuth));
        }
        HttpRequest req = reqBuilder.GET().build();
        // send blocks until a response or a timeout. InterruptedException and transport
        // IOExceptions reach the caller unchanged.
        HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
        // Integer division keeps 200–299. A 404 gives 4, so an IOException is thrown that carries
        // the status and the response body.
        if (resp.statusCode() / 100 != 2) {
            throw new IOException("Schema Registry request failed: HTTP " + resp.statusCode() + "\n" + resp.body());
        }
        return resp.body();
    }

    private static URI normalizeBaseUri(URI raw) {
        // ensure path ends with "/" so resolve("subjects/...") behaves as expected
        String path = raw.getPath();
        if (path == null || path.isBlank()) path = "/";
        if (!path.endsWith("/")) path = path + "/";
        try {
            return new URI(raw.getScheme(), raw.getUserInfo(), raw.getHost(), raw.getPort(),
                    path, null, null);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid schemaRegistry.url: " + raw, e);
        }
    }

    /**
     * URLEncoder uses form encoding. A literal "+" is already turned into %2B, so the replace only
     * changes the plus that stands for a space. A "/" becomes %2F, keeping the value one segment:
     * "a b/c" gives "a%20b%2Fc".
     */
    private static String encodePathSegment(String s) {
        // Encode a single path segment safely (subjects/ids may contain spaces or symbols)
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Encodes the UTF-8 bytes of "user:pass" as standard Base64 for the Basic scheme.
     */
    private static String base64(String userColonPass) {
        return Base64.getEncoder().encodeToString(userColonPass.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Callers open the client in try-with-resources, and this method has no effect there.
     */
    @Override
    public void close() {
        // Nothing to release
    }
}
