/*
 * Builds request URLs on the host of a configured cloud base URI and exchanges JSON with it over
 * HTTP(S). Each endpoint method looks up a path that can be overridden by a property, falling back
 * to a default constant, and hands it to createUrl. get and post open a connection through
 * openConnection, which installs a TLS socket factory for HTTPS, and then decode the reply in
 * getResponse. The cloud URI and one IDataJSONCoder are shared by all calls. The local-development
 * flag that openConnection sets is process-wide and later decides which trust managers
 * setSSLSocketFactory uses.
 */
package com.talrero.is.scaffolding.cloud;

import com.talrero.is.scaffolding.AgentException;
import com.talrero.is.scaffolding.manifest.ManifestProcessorLogger;
import com.wm.app.b2b.server.ilive.ILiveUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.ext.jsse.JSSESecureSocketFactory;
import com.wm.net.EncodeURL;
import com.wm.net.HTTPMethod;
import com.wm.util.SecurityUtil;
import com.wm.util.Strings;
import com.wm.util.coder.IDataJSONCoder;
import com.wm.util.coder.JSONCoder;
import com.wm.util.security.TrustAllTrustManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;

public abstract class RequestHandlerBase implements RequestHandler {

	/**
	 * Default service paths, used whenever getCloudEndpoint finds no non-empty property for the
	 * endpoint name. The templates containing %s are filled by String.format after that lookup.
	 */
	static final String	TOKEN_GENERATION_PATH				= "/integration/rest/internal/jwt/issueAssertion";
	static final String	Deprecated_CLOUD_PAIRING_TOKEN_PATH	= "/integration/rest/internal/edge/agents/";
	static final String	CLOUD_PAIRING_TOKEN_PATH			= "/integration/rest/internal/edge/runtimes/";
	static final String	Deprecated_TOKEN_REGISTRATION_PATH	= "/integration/rest/external/origin/agent/register";
	static final String	TOKEN_REGISTRATION_PATH				= "/integration/rest/external/edge/runtime/register";
	static final String	REPOSITORY_LISTING_PATH				= "/integration/rest/external/hybrid/vcs/git/repos";
	static final String EXECUTION_PROXY_PATH				= "/integration/rest/api/edge/flow/execution-proxy";
	static final String	AGENT_LICENSE_PATH					= "/integration/rest/internal/edge/agent/license";
	static final String GIT_TOKEN_PATH						= "/integration/rest/internal/edge/vcs/git";
	static final String Deprecated_EDGERUNTIME_PING			= "/integration/rest/external/origin/agent/ping";
	static final String EDGERUNTIME_PING					= "/integration/rest/external/edge/runtime/ping";
	static final String WPM_TOKEN_PATH						= "/integration/rest/internal/edge/packages-registry/tokens";
	static final String USER_PROJECT_TOKEN_PATH        	= "/integration/rest/internal/edge/vcs/git/%s/%s";
	static final String ERT_MASTER_PW_PATH					= "/integration/rest/internal/edge/runtime/secret?runtimeID=%s&secretType=master";
	static final String RUNTIME_INSTANCES					= "/integration/rest/external/edge/runtime/instances";

	/** The timeout in milliseconds to set for the conection read */
	private static final int			CONNECTION_READ_TIMEOUT_MILLIS	= 120000;
	/** The timeout in milliseconds to set for the conection */
	private static final int			CONNECTION_TIMEOUT_MILLIS		= 120000;
	/**
	 * One decoder instance, created in the constructor and reused for every request body and
	 * successful response.
	 */
	private final IDataJSONCoder		jsonCoder;
	/**
	 * createUrl reads only the protocol, host and port of this URI, so any path it carries never
	 * reaches a request.
	 */
	final URI							cloudUrl;

	RequestHandlerBase(String cloudUrl) {
		this.jsonCoder = new IDataJSONCoder();

		// A null or empty argument fails here with AgentException before URI.create runs. A string
		// with bad URI syntax still fails inside URI.create.
		Optional.ofNullable(cloudUrl)
				.filter(Predicate.not(String::isEmpty))
				.orElseThrow(() -> AgentException.illegalArgument(22));

		this.cloudUrl = URI.create(cloudUrl);
	}

	HttpURLConnection openConnection(URL url, HTTPMethod httpMethod) throws IOException {
		// detect local development
		if (SecurityUtil.isLDSUrl(url.getHost())) {
			// The flag is set globally and is never cleared in this class, so later connections to
			// any host also choose trust managers in local-development mode.
			SecurityUtil.setLocalDev(true);
		}

		final HttpURLConnection connection = (HttpURLConnection) url.openConnection();

		// Only HTTPS connections get the custom socket factory; plain http connections keep the
		// JDK defaults.
		if (connection instanceof HttpsURLConnection httpsURLConnection)
			setSSLSocketFactory(httpsURLConnection);

		connection.setRequestMethod(httpMethod.getName());
		connection.setDoOutput(true);
		connection.setRequestProperty("Accept", ContentType.APPLICATION_JSON.getMimeType());
		// Content-Type is declared only for POST, the only method that writes a body here.
		if (HTTPMethod.POST.equals(httpMethod))
			connection.setRequestProperty("Content-Type", ContentType.APPLICATION_JSON.getMimeType());
		// Both limits are 120000 ms, two minutes, so a stalled connect or read can block the
		// caller that long before failing.
		connection.setReadTimeout(CONNECTION_READ_TIMEOUT_MILLIS);
		connection.setConnectTimeout(CONNECTION_TIMEOUT_MILLIS);
		return connection;
	}

	IData get(URL url) throws IOException {
		HttpURLConnection connection = openConnection(url, HTTPMethod.GET);
		return getResponse(connection);
	}

	/**
	 * Each cursor entry becomes a header added with addRequestProperty, which adds a value to a
	 * header rather than replacing it. Every value must be non-null because toString is called on
	 * it.
	 */
	IData get(URL url, IData additionalProperties) throws IOException {
		HttpURLConnection connection = openConnection(url, HTTPMethod.GET);
		IDataCursor dataCur = additionalProperties.getCursor();

		while (dataCur.next()) {
			connection.addRequestProperty(dataCur.getKey(), dataCur.getValue().toString());
		}
		// The default custom header is added after the caller's headers.
		addDefaultRequestProperties(connection);
		return getResponse(connection);
	}

	IData post(URL url, IData payload) throws IOException {
		HttpURLConnection connection = openConnection(url, HTTPMethod.POST);
		// Headers must be set before getOutputStream, because opening the body stream starts the
		// request and fixes its headers.
		addDefaultRequestProperties(connection);

		jsonCoder.encode(connection.getOutputStream(), payload);
		return getResponse(connection);
	}

	void setSSLSocketFactory(HttpsURLConnection connection) throws IOException {
		try {
			// The TLS version is the name SecurityUtil returns for the argument TLSv1.2. Null key
			// managers mean no client certificate is offered. A missing algorithm or failed init
			// is logged as critical and rethrown as IOException.
			SSLContext sc = SSLContext.getInstance(SecurityUtil.getTLSVersion("TLSv1.2"));
			sc.init(null, getTrustManagers(), new SecureRandom());
			connection.setSSLSocketFactory(sc.getSocketFactory());
		} catch (NoSuchAlgorithmException | KeyManagementException e) {
			ManifestProcessorLogger.logCritical(23, cloudUrl, e.getMessage());
			throw new IOException(e);
		}
	}

	/**
	 * Returns trust-all managers in origin, local development or trust-by-default mode,
	 * the JVM trust managers otherwise
	 *
	 * @return array of TrustManagers
	 * @throws IOException in case of a problem retrieving the JVM trust managers
	 */
	private TrustManager[] getTrustManagers() throws IOException {
		// Trust-all is chosen when running in origin, in the local-development mode set by
		// openConnection, or in trust-by-default mode; in every other case the JVM trust managers
		// are used.
		return (ILiveUtil.inOrigin() || SecurityUtil.isLocalDev() || SecurityUtil.isIliveTrustByDefault())
				? TrustAllTrustManager.getTrustManagers()
				: JSSESecureSocketFactory.getJVMTrustManagers("false");
	}

	/**
	 * Sets the default host name verifier so that only "localhost" is accepted
	 */
	void setDefaultHostNameVerifier() {
		// This JVM-wide default applies to every HttpsURLConnection created afterwards, not just
		// to connections opened by this class.
		HttpsURLConnection.setDefaultHostnameVerifier((hostname, sslSession) -> {
			if ("localhost".equals(hostname)) {
				return true;
			}
			return false;
		});
	}

	/**
	 * Creates the endpoint to be contacted for cloud token generation
	 *
	 * @param tenantId the tenant id
	 * @return the endpoint URL instance
	 * @throws MalformedURLException in case of a problem while creating the URL instance
	 */
	URL endpointCloudTokenGeneration(String tenantId) throws MalformedURLException {
		// The tenant id is appended without encoding. With the default path, tenant t1 gives
		// /integration/rest/internal/edge/runtimes/t1.
		return createUrl(getCloudEndpoint("cloudPairingTokenPath", CLOUD_PAIRING_TOKEN_PATH) + tenantId);
	}

	/**
	 * Creates the endpoint to be contacted for access the cloud proxy
	 *
	 * @return the endpoint URL instance
	 * @throws MalformedURLException in case of a problem while creating the URL instance
	 */
	URL endpointCloudExecutionProxy() throws MalformedURLException {
		return createUrl(getCloudEndpoint("cloudExecutionProxy", EXECUTION_PROXY_PATH));
	}

	/**
	 * Creates the endpoint to be contacted for cloud repo list GET request
	 *
	 * @return the endpoint URL instance
	 * @throws MalformedURLException in case of a problem while creating the URL instance
	 */
	URL endpointCloudRepoList() throws MalformedURLException {
		return createUrl(getCloudEndpoint("cloudRepoList", REPOSITORY_LISTING_PATH));

	}

	URL endpointGitTokenPath(String gitServerName) throws MalformedURLException {
		// encoded spaces ("+") are turned into "%20" for the path
		gitServerName = EncodeURL.encode(gitServerName).replace("+", "%20");
		// The encoded name is part of the property key as well as the path, so overrides are per
		// server. For example, "my server" becomes my%20server and is looked up as
		// gitTokenPath/my%20server.
		return createUrl(getCloudEndpoint("gitTokenPath/" + gitServerName, GIT_TOKEN_PATH + "/" + gitServerName));
	}

	URL endpointWPMTokenPath() throws MalformedURLException {
		return createUrl(getCloudEndpoint("wpmTokenPath", WPM_TOKEN_PATH));
	}

	URL endpointUserProjectTokenPath(String username, String projectName) throws MalformedURLException {
	    // String.format also runs on an override, so a configured path must hold two %s
	    // placeholders. The username and project name are inserted unencoded.
	    return createUrl(String.format(getCloudEndpoint("userTokenPath", USER_PROJECT_TOKEN_PATH), username, projectName));
	}
	
	URL endpointEdgeServerRegistration() throws MalformedURLException {
		return createUrl(getCloudEndpoint("edgeServerRegistration", TOKEN_REGISTRATION_PATH));
	}

	URL endpointAgentLicense() throws MalformedURLException {
		return createUrl(getCloudEndpoint("refreshAgentLicense", AGENT_LICENSE_PATH));
	}

	URL endpointEdgeRuntimePing() throws MalformedURLException {
		return createUrl(getCloudEndpoint("edgeServerPing", EDGERUNTIME_PING));
	}

	URL endpointErtMasterPsw(String agentId) throws MalformedURLException {
		// The formatted path carries a query string; URL's file argument keeps it.
		return createUrl(String.format(getCloudEndpoint("ertMasterPw", ERT_MASTER_PW_PATH), agentId));
	}
	
	URL endpointRuntimeInstances(Set<String> agentIds) throws MalformedURLException, URISyntaxException {
		// Any override is parsed here as a URI, so it must be valid syntax. Set iteration order
		// decides the order of ids in the parameter, and an empty set yields an empty runtimes
		// value.
		URIBuilder builder = new URIBuilder(getCloudEndpoint("runtimeInstances", RUNTIME_INSTANCES));
		builder.addParameter("runtimes", String.join(",", agentIds));
		URI uri = builder.build();
		return createUrl(uri.toString());
	}

	/**
	 * Returns the configured path for the given endpoint name, or the default path when
	 * none is configured
	 *
	 * @param endpointName the name of the endpoint property
	 * @param defaultPath the path to use when no property is set
	 * @return the endpoint path
	 */
	static String getCloudEndpoint(String endpointName, String defaultPath) {
		final Properties properties = RequestHandler.getCloudEndpoints();
		final String endpoint = properties.getProperty(endpointName);
		// A property that is present but empty is treated as unset and falls back to the default.
		if (!Strings.isEmpty(endpoint)) {
			return endpoint;
		}
		return defaultPath;
	}

	/**
	 * Creates and returns a URL instance for the {@link #cloudUrl host} from the input
	 * {@code path}
	 *
	 * @param path the string path endpoint
	 * @return the newly built URL instance
	 * @throws MalformedURLException when the URL is not well formatted
	 */
	private URL createUrl(String path) throws MalformedURLException {
		return new URL(cloudUrl.toURL().getProtocol(), cloudUrl.getHost(), cloudUrl.getPort(), path);
	}

	/**
	 * Decodes the JSON response on a successful status; otherwise logs the error and the
	 * response headers and returns null
	 */
	private IData getResponse(HttpURLConnection connection) throws IOException {

		// The stream is requested before the status code is read. Codes 200 through 399 count as
		// success.
		InputStream responseStream = connection.getInputStream();
		int status = connection.getResponseCode();

		if (status > 199 && status < 400) {
			return jsonCoder.decode(responseStream);
		}

		String responseMessage;
		if (responseStream != null) {
			// Error bodies are decoded with a generic JSONCoder and logged through toString. When
			// there is no stream, the HTTP reason phrase is used instead.
			final Object stuff = new JSONCoder().decode(responseStream);
			responseMessage = stuff.toString();
		} else {
			responseMessage = connection.getResponseMessage();
		}

		ManifestProcessorLogger.logError(93, connection.getURL(), status,
				(Strings.isEmpty(responseMessage) ? "" : responseMessage));

		// Dumping response headers
		StringBuilder builder = new StringBuilder();
		Set<String> headerKeys = connection.getHeaderFields().keySet();
		// Each header is appended as key: value, back to back, for the debug log.
		headerKeys.forEach(key -> builder.append(key).append(": ").append(connection.getHeaderField(key)));

		ManifestProcessorLogger.logDebug(9999, builder.toString());

		// Callers receive null on any non-success status and must check for it.
		return null;
	}

	private void addDefaultRequestProperties(HttpURLConnection connection) {
		// This sets a header literally named contenttype, separate from Content-Type. It is
		// applied to POST and to GET with extra headers, but not to plain GET.
		connection.setRequestProperty("contenttype", "application/json");
	}

}
