package com.talrero.is.oidc;

import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.util.Base64URL;
import com.talrero.is.data.Persistent;
import com.talrero.is.jwt.JWTUtil;
import com.talrero.is.oauth.OAuthUtil;
import com.talrero.is.oidc.cachev2.IdProviderEhcacheV2;
import com.talrero.is.oidc.cachev3.IdProviderEhcacheV3;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.passman.PasswordManagerException;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.Values;
import com.wm.util.coder.InvalidDatatypeException;
import com.wm.util.coder.JSONCoder;
import com.wm.util.text.Strings;
import com.wm.util.text.UUID;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;
import java.util.stream.Stream;

/**
 * Talks to one OpenID Connect provider: builds authorization URLs, exchanges codes for tokens,
 * fetches userinfo and the provider's signing keys, and shapes errors as redirection exceptions.
 */
public class IdProviderCommunicator {

    public static final String FORM_URLENCODED = "application/x-www-form-urlencoded";

    public static final String CODE_FLOW_REDIRECTION_ENDPOINT = "/invoke/wm.server.security.openid/codeCallback";
    public static final String IMPLICIT_FLOW_REDIRECTION_ENDPOINT = "/invoke/wm.server.security.openid/implicitCallback";

    /**
     * Shared by every instance and created lazily on first use; the check-then-assign is
     * unsynchronized, so two first callers can each build a cache.
     */
    private static IdProviderCache provCache;


    /**
     * The OpenIDConnect provider used by this instance.
     */
    private IdProvider provider;

    /**
     * URL-encoded redirection endpoint.
     */
    private String redirectionEndpoint = null;

    /**
     * The acr values to request from the IdP. Calculated from minimumACR when
     * needed and held here for future reference. This value may change during
     * server lifetime if the minimum ACR level changes.
     */
    private String acrValues = null;

    /**
     * Map of the provider's public keys obtained from its jwks_uri value. The
     * key to the map is the provider key ID; the value is the JWK to be used to
     * verify under that key ID.
     */
    private HashMap<String, String> providerKeys = new HashMap<String, String>();

    /** Indexes into the array returned by requestUserInfoToken. */
    public static final int USERINFO_TOKEN = 0;
    /**
     * Content type of the userinfo response; set even when the status is an error.
     */
    public static final int USERINFO_CONTENTTYPE = 1;
    /**
     * Holds parsed WWW-Authenticate error fields; stays null for a 2xx status.
     */
    public static final int USERINFO_ERROR = 2;

    /**
     * Constructs an IdProviderCommunicator.
     *
     * @param idProvider
     *            The provider on whose behalf the IdProviderCommunicator will
     *            operate.
     */
    public IdProviderCommunicator(IdProvider idProvider) {
        provider = idProvider;
    }
    
    /**
     * The backing store follows the persistence mode: the V3 cache when TC Store is enabled, else
     * the V2 cache.
     */
    private static IdProviderCache getProviderCache() {
        if (provCache == null) {
            provCache = Persistent.isTcStoreEnabled() ? new IdProviderEhcacheV3() : new IdProviderEhcacheV2();
        }
        return provCache;
    }

    /*
     * With the Authorization Code from the provider, this method obtains the
     * access token and id token from the provider's token endpoint.
     */
    public IData requestAccessAndIdTokens(String authCode) throws Exception {
        // The code and the other values are appended as given, with no form encoding here; only
        // the redirect URI arrives already encoded.
        StringBuilder body = new StringBuilder();
        body.append("grant_type=authorization_code");
        body.append("&code=").append(authCode);
        body.append("&redirect_uri=").append(getURLEncodedRedirectionEndpoint());
        // Must run before the request inputs are built, because the body string is captured when
        // they are built.
        appendCredentialsToTokenRequest(body);
        IData request = buildIdTokenRequestInputs(body);

        // log pub.client.http inputs without the client credentials
        IData loggedRequest = IDataFactory.create(new Object[][] { //
                { "url", provider.getTokenEndpoint() }, //
                { "method", "post" } //
        });
        // Logs only the URL and method, so the client secret carried in the body or basic auth
        // header stays out of the log.
        String logMsg = IdProviderHelper.formatMessage("ISS.0019.7045", "token", loggedRequest);
        JournalLogger.logDebugPlus(3, 9999, 12, logMsg);

        IData response = invokeServiceWithAdminAccount("pub.client", "http", request);
        // Returns the parsed JSON body; a non-success status surfaces as an exception from this
        // call.
        IData responseBody = OAuthUtil.getJSONResponseContent(response); // Checks the status code for you.

        // log pub.client.http outputs
        logMsg = IdProviderHelper.formatMessage("ISS.0019.7046", "token", response);
        JournalLogger.logDebugPlus(3, 9999, 12, logMsg);

        return responseBody;
    }

    /**
     * Adds client authentication to the form body per token_endpoint_auth_method; basic and null
     * methods add nothing here because buildIdTokenRequestInputs adds a BASIC auth header for
     * them.
     */
    private void appendCredentialsToTokenRequest(StringBuilder body)
            throws PasswordManagerException, IOException, ServiceException {
        if ("client_secret_basic".equals(provider.token_endpoint_auth_method)) {
            // method is client_secret_basic, so credentials are in basic auth header,
            // not this html body.
            return;
        }

        if (null == provider.token_endpoint_auth_method) {
            // Treated like client_secret_basic.
            return;
        }

        if ("client_secret_post".equals(provider.token_endpoint_auth_method)) {
            body.append("&client_id=").append(provider.getClientId());
            body.append("&client_secret=").append(getUnencryptedClientSecret());
            return;
        }

        if ("private_key_jwt".equals(provider.token_endpoint_auth_method)) {
            // Issuers containing "microsoft" get x5t and typ headers on the
            // private_key_jwt token.
            IData optionalJWSHeaders = null;
            // Matched with contains, so any issuer string holding that text gets the x5t and typ
            // headers; issuer must not be null here.
            if (provider.issuer.contains("microsoft")) {
                try {
                    Base64URL x5t = JWTUtil.getX5t( //
                            provider.private_key_jwt_truststore_alias, //
                            provider.private_key_jwt_truststore_key_alias);
                    JOSEObjectType type = new JOSEObjectType("JWT");
                    optionalJWSHeaders = IDataFactory.create(new Object[][] { //
                             { "x5t", x5t }, //
                             { "typ", type } //
                    });
                } catch (ServerException | NoSuchAlgorithmException | CertificateEncodingException e) {
                    // Certificate lookup and hashing failures are rewrapped so callers see a
                    // single ServiceException type.
                    throw new ServiceException(e);
                }
            }

            // Constructed JWT needs an expiration; it is set to one hour.
            Date expiresAt = new Date(System.currentTimeMillis() + 3600000);
            // The assertion's issuer and subject are both the client id and its audience is the
            // token endpoint; the random jwtId makes each assertion distinct.
            String jwt = JWTUtil.generateSignedJWT(
                    "RS256", //
                    provider.private_key_jwt_keystore_alias, // alias
                    provider.private_key_jwt_key_alias, // keyAlias
                    false, // persistAlias
                    new String[] { provider.getTokenEndpoint() }, // audience
                    provider.clientId, // issuer
                    provider.clientId, // subject
                    expiresAt, // expires
                    false, // notbefore
                    null, // notbeforeDate
                    UUID.generate2(), // jwtId
                    null, // otherClaims
                    optionalJWSHeaders); // optionalJWSHeader
            body.append("&client_id=").append(provider.getClientId());
            body.append("&client_assertion_type=").append("urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
            body.append("&client_assertion=").append(jwt);
            return;
        }

        // unsupported token_endpoint_auth_method.
        String msg = IdProviderHelper.formatMessage("ISS.0019.7042", provider.getName());
        // An unrecognized auth method is a configuration error, reported as HTTP 500 rather than
        // 401.
        throw createException("500", "Configuration Error", "invalid_request", msg, null);
    }

    /**
     * The body is sent as a form-urlencoded string and the response loaded as raw bytes for JSON
     * parsing by the caller.
     */
    private IData buildIdTokenRequestInputs(StringBuilder body) throws Exception {
        JournalLogger.logDebugPlus(3, 9999, 12,
                "buildIdTokenRequestInputs: token_endpoint_auth_method=" + provider.token_endpoint_auth_method);
        Object[][] commonInputs = { //
                { "url", provider.getTokenEndpoint() }, //
                { "method", "post" }, //
                { "loadAs", "bytes" },
                { "data", IDataFactory.create(new String[][] { { "string", body.toString() } }) },
                { "headers", IDataFactory.create(new String[][] { { "Content-type", FORM_URLENCODED } }) } //
        };
        IData inputs = IDataFactory.create(commonInputs);

        // A configured truststore alias is put under the "trustStore" key.
        if (!Strings.isEmpty(provider.getTrustStoreAlias())) {
            IDataCursor cur = inputs.getCursor();
            cur.insertAfter("trustStore", provider.getTrustStoreAlias());
            cur.destroy();
        }

        // Add auth header with basic client credentials only if this is how the provider
        // says its credentials should be specified on a token request. A null
        // token_endpoint_auth_method is treated the same way.
        if (provider.token_endpoint_auth_method == null
                || "client_secret_basic".equals(provider.token_endpoint_auth_method)) {
            String clientSecret = getUnencryptedClientSecret();
            IData authData = IDataFactory.create(new String[][] { //
                    { "type", "BASIC" }, //
                    { "user", provider.getClientId() }, //
                    { "pass", clientSecret } //
            });
            IDataCursor cur = inputs.getCursor();
            cur.insertAfter("auth", authData);
            cur.destroy();
        }

        return inputs;
    }

    /*
     * Requests a "user info token" from the provider's userinfo endpoint.
     *
     * If the content type (return[1]) is application/jwt, return[0] is a
     * String representing the JWT token. If it is application/json,
     * return[0] is the JSON response as an IData. Any other content type
     * results in an exception. For a non-2xx status, return[2] holds the
     * error info from the WWW-Authenticate header.
     */
    public Object[] requestUserInfoToken(String accessToken) throws Exception {
        // Slots are USERINFO_TOKEN, USERINFO_CONTENTTYPE and USERINFO_ERROR.
        Object array[] = new Object[3];
        String responseContentType = null;
        String userInfoTokenData = null;
        IData idata = null;

        Object[][] inputs = { { "url", provider.userinfo_endpoint }, { "method", "get" }, { "loadAs", "bytes" },
                { "auth", IDataFactory.create(new Object[][] { { "type", "BEARER" }, { "token", accessToken } }) } };
        IData request = IDataFactory.create(inputs);

        // log the pub.client.http inputs
        String logMsg = IdProviderHelper.formatMessage("ISS.0019.7045", "userInfo", request);
        JournalLogger.logDebugPlus(3, 9999, 12, logMsg);

        IData response = invokeServiceWithAdminAccount("pub.client", "http", request);
        IDataMap responseMap = new IDataMap(response);

        // log the pub.client.http outputs
        logMsg = IdProviderHelper.formatMessage("ISS.0019.7046", "userInfo", response);
        JournalLogger.logDebugPlus(3, 9999, 12, logMsg);

        // check the status code of the response
        String statusStr = (String)responseMap.getNested(new Object[] { "header", "status" });
        // A missing or non-numeric status throws NumberFormatException.
        int status = Integer.parseInt(statusStr);
        // error info is taken from the WWW-Authenticate header
        if (status < 200 || status > 299) {
            array[2] = getErrorInfo(responseMap);
            JournalLogger.logDebugPlus(3, 9999, 12, "UserInfo response error: " + array[2]);
        }

        byte[] tokenBits = null;

        responseContentType = getContentType(responseMap);
        array[1] = responseContentType;
        // For a JWT response, there's a token in the response body
        if (responseContentType == null ? false : responseContentType.startsWith("application/jwt")) {
            byte[] bytes = getJWTResponseContent(response);
            // An empty body leaves slot 0 null instead of failing.
            if (bytes != null) {
                tokenBits = bytes;
                userInfoTokenData = new String(tokenBits, StandardCharsets.UTF_8);
                array[0] = userInfoTokenData;
                JournalLogger.logDebugPlus(3, 9999, 12, "UserInfo response token data: " + userInfoTokenData);
            }
        } else if (responseContentType == null ? false : responseContentType.startsWith("application/json")) {
            idata = getJSONResponseContent(response);
            array[0] = (IData)idata;
            JournalLogger.logDebugPlus(3, 9999, 12, "UserInfoToken response token data: " + idata);
        } else {
            // Throw a 401 exception for unsupported responseContentType
            String errorDesc = IdProviderHelper.formatMessage("ISS.0019.7033",
                    "userinfo_endpoint",
                    responseContentType);
            // A null or unrecognized content type ends the call here, discarding any error info
            // gathered above.
            throw createException("401", "Unauthorized", "invalid_grant", errorDesc, null);
        }

        return array;
    }


    /**
     * Provides a way to execute a service with an Administrator user's
     * credentials when there is no current user or the current user is
     * "Default". The original user is restored afterwards.
     *
     * @return IData or null
     *
     * @throws Exception
     */
    public static IData invokeServiceWithAdminAccount(String intrfc, String svc, IData inputs) throws Exception {
        // The caller's identity is saved first so the finally block can restore it even if the
        // invoke fails.
        User origUser = InvokeState.getCurrentUser();

        // Only a missing or "Default" user is elevated; any other signed-in user runs the service
        // as themselves.
        if (origUser == null || "Default".equals(origUser.getName())) {
            User admin = getAdminUser();
            // With no admin found the service runs as the original user.
            if (admin != null) {
                InvokeState.setCurrentUser(admin);
            }
        }

        try {
            return Service.doInvoke(intrfc, svc, inputs);
        } finally {
            InvokeState.setCurrentUser(origUser);
        }
    }

    /**
     * Gets an administrator user.
     *
     * @return an administrator user
     */
    public static User getAdminUser() {

        // use preconfigured administrator
        User adminUsr = UserManager.getUser("Administrator");

        // if preconfigured administrator is not found,
        // get the first user from Administrators group
        if (adminUsr == null) {
            Group adminGrp = UserManager.getGroup("Administrators");

            if (adminGrp != null) {
                // Takes the first member name listed; if no such user exists the result is still
                // null.
                Vector<String> admins = adminGrp.membershipNames();

                if (admins != null && !admins.isEmpty()) {
                    adminUsr = UserManager.getUser(admins.elementAt(0));
                }
            }
        }
        return adminUsr;
    }

    // get Error Info from WWW-Authenticate header for Error status code
    private IData getErrorInfo(IDataMap httpResponse) {
        IDataMap errorInfo = new IDataMap();
        String wwwAuth = (String) httpResponse.getNested(new Object[] { "header", "lines", "WWW-Authenticate" });
        if (wwwAuth != null) {
            String[] tokens = wwwAuth.split(",");
            for (String token : tokens) {
                if (token.trim().startsWith("error=")) {
                    // The substring offsets equal the prefix lengths: 6 for "error=", 18 for
                    // "error_description=", 10 for "error_uri=".
                    errorInfo.put("error", token.trim().substring(6));
                } else if (token.trim().startsWith("error_description=")) {
                    errorInfo.put("error_description", token.trim().substring(18));
                } else if (token.trim().startsWith("error_uri=")) {
                    errorInfo.put("error_uri", token.trim().substring(10));
                }
            }
        }
        IData result = errorInfo.getIData();
        return result;
    }

    /**
     * Header names are compared case-insensitively; if several match, the last one iterated wins.
     * Returns null when none is present.
     */
    public static String getContentType(IDataMap responseMap) {
        String contentType = null;
        IData hdr = (IData) responseMap.getNested(new Object[] { "header", "lines" });
        IDataMap hdrMap = new IDataMap(hdr);
        for (String key: hdrMap.keySet()) {
            if ("Content-type".equalsIgnoreCase(key)) {
                contentType = hdrMap.getAsNonEmptyString(key);
            }
        }
        return contentType;
    }

    private IData getJSONResponseContent(IData response) throws InvalidDatatypeException, IOException {
        IData tokenData = null;
        if (response != null) {
            IDataMap data = new IDataMap(response);
            byte[] bytes = (byte[])data.getNested(new Object[] { "body", "bytes" });
            JSONCoder coder = new JSONCoder();
            // A null or non-JSON body makes the decoder throw.
            Values tokenValues = coder.decodeFromBytes(bytes);
            tokenData = tokenValues.getIData();
        }
        return tokenData;
    }

    private byte[] getJWTResponseContent(IData response) {
        byte[] tokenBytes = null;
        if (response != null) {
            IDataMap data = new IDataMap(response);
            tokenBytes = (byte[])data.getNested(new Object[] { "body", "bytes" });
        }
        return tokenBytes;
    }

    /**
     * Constructs the full redirection URI for the authorization endpoint of the
     * OpenIDConnect provider. This is the URI from the authorization_endpoint
     * configuration parameter, with various OpenIDConnect related parameters
     * appended when requestMethod is 0 or 6.
     *
     * @param requestURI
     *            The unencoded URI of the requested resource. Encoding is
     *            handled internally by this method.
     *
     * @param requestMethod
     *            the HTTP method code of the request
     *
     * @return The full redirection URI for the authorization endpoint of the
     *         OpenIDConnect provider.
     */
    public String getAuthorizationEndpointURI(String requestURI, int requestMethod) {
        StringBuilder sb = new StringBuilder();
        sb.append(provider.authorization_endpoint);

        // Parameters are appended only for request methods 0 and 6; for any other code the bare
        // endpoint is returned.
        if (requestMethod == 0 || requestMethod == 6) {
            sb.append('?');
            sb.append(getAuthorizationEndpointParams(requestURI, true));
        }

        return sb.toString();
    }

    /**
     * Constructs the authorization endpoint query parameters. These are
     * various OpenID Connect related parameters.
     *
     * @param requestURI
     *            The unencoded URI of the requested resource. It is saved as
     *            an active request and referenced by the state parameter.
     */
    public String getAuthorizationEndpointParams(String requestURI, boolean doEncode) {
        StringBuilder sb = new StringBuilder();

        // the results of these calls will be appended to the authorization
        // endpoint URL. The characters in the values assigned as the result of
        // these must all be in a limited character set. Special characters will
        // not be encoded.

        // response type
        if (provider.oidcFlow == 0) {
            sb.append("response_type=code");
        } else {
            // Any oidcFlow other than 0 asks for the implicit flow; the space is not encoded here.
            sb.append("response_type=id_token token");
        }

        // client id
        sb.append("&client_id=").append(provider.clientId);

        // redirect_uri (uri to which user is redirected after authentication)
        if (doEncode) {
            sb.append("&redirect_uri=").append(getURLEncodedRedirectionEndpoint());
        } else {
            // decode redirect_uri which should not be encoded.
            try {
                // Decoding reverses the encoding done when the endpoint was cached, giving back
                // the plain URI.
                String redirEndpt = URLDecoder.decode(getURLEncodedRedirectionEndpoint(), "UTF-8");
                sb.append("&redirect_uri=").append(redirEndpt);
            } catch (UnsupportedEncodingException e) {

            }
        }

        // scope
        sb.append("&scope=").append(getAuthorizationEndpointScopes(doEncode));

        // Checked after earlier parameters are built but before the cache write, so no active
        // request is saved for an empty URI; a null requestURI throws NullPointerException
        // instead.
        if (requestURI.isEmpty()) {
            throw new IllegalStateException(
                    "Requested resource is unknown while assembling authentication endpoint URI.");
        }
        // save active request locally in the server
        String stateValue = getProviderCache().saveActiveRequest(requestURI, provider.getName());
        sb.append("&state=").append(stateValue);

        // display
        if (provider.display != null && !provider.display.isEmpty()) {
            sb.append("&display=").append(provider.display);
        }

        // prompt
        if (provider.prompt != null && !provider.prompt.isEmpty()) {
            sb.append("&prompt=").append(provider.prompt);
        } else {
            // Without a configured prompt the default asks for login, consent and account
            // selection, already percent-encoded.
            sb.append("&prompt=").append("login%20consent%20select_account");
        }

        // max_age
        if (provider.maxAge > 0) {
					sb.append("&max_age=").append(Long.toString(provider.maxAge));
        }

        if (provider.uiLocales != null && provider.uiLocales.length > 0) {
            // Locales are joined with spaces, not encoded, e.g. {"en","de"} becomes "en de".
            sb.append("&ui_locales=").append(Strings.cat(provider.uiLocales, " "));
        }

        if (provider.claimsLocales != null && provider.claimsLocales.length > 0) {
            sb.append("&claims_locales=").append(Strings.cat(provider.claimsLocales, " "));
        }

        // if acr_values is not empty:
        //     compare acr_values with acr_values_supported values and
        //     if intersection found,
        //        filter values response to have only supported values
        //        and add them to request URI along with acr_values="
        // otherwise, ACR values will be added to request URI as is
        if (provider.acr_values != null &&
                !provider.acr_values.trim().isEmpty() &&
                provider.acr_values_supported != null) {
            // Keeps only requested values the provider lists as supported, in requested order;
            // e.g. "1 2 3" against supported {"2","3"} sends "2 3". With no overlap, acr_values is
            // left out entirely.
            String[] acrValuesArray = provider.acr_values.split(" ");
            String acr_values = "";
            for(String acrValue:acrValuesArray) {
                if(Stream.of(provider.acr_values_supported).anyMatch(acrValue::equals)) {
                    acr_values = acr_values.concat(acrValue + " ");
                }
            }
            if(acr_values != null && !acr_values.isEmpty()) {
                    sb.append("&acr_values=").append(acr_values.trim());
            }
        } else if (provider.acr_values != null
                && !provider.acr_values.trim().isEmpty()) {
            // When the provider publishes no supported list, the configured values are sent
            // unfiltered.
            sb.append("&acr_values=").append(provider.acr_values);
        }

        return sb.toString();
    }

    /**
     * @return The scopes to request from the IdP: "openid", followed by the
     * provider's supported scopes when a userinfo endpoint exists. The scopes
     * are delimited by '+' when encoding, otherwise by spaces.
     */

    private String getAuthorizationEndpointScopes(boolean doEncode) {
        StringBuilder scopes = new StringBuilder();
        // openid is always requested
        scopes.append("openid");

        // only add scopes if userInfo endpoint exists
        if (provider.userinfo_endpoint != null) {
            // scopes_supported must be non-null whenever userinfo_endpoint is set, or this loop
            // throws.
            for (String supportedScope : provider.scopes_supported) {
                // disregard openid scope since we always add it,
                // but add any others found in metadata
                if (!"openid".equals(supportedScope)) {
                    if (doEncode) {
                        scopes.append('+');
                    } else {
                        scopes.append(' ');
                    }
                    scopes.append(supportedScope);
                }
            }
        }
        return scopes.toString();
    }

    /**
     * @return The default redirection endpoint URI which should be passed to the
     *         OpenIDConnect provider in the call to the authentication endpoint.
     */
    private String getURLEncodedRedirectionEndpoint() {
        // Tests this instance's field but stores and returns provider.redirectionEndpoint, so the
        // instance field stays null and the URI is rebuilt and re-encoded on every call.
        if (redirectionEndpoint == null) {
            // The scheme is always https regardless of the configured host and port.
            StringBuilder sb = new StringBuilder("https://");
            String hostPort = provider.getRedirectionEndpointHostAndPort();
            sb.append(hostPort);

            // Use the configured redirection URI. If it is not provided then use
            // the default implicit or code flow endpoint based on the flow.

            String uri = provider.getRedirectionEndpointURI();
            if (uri != null && !uri.isEmpty()) {
                sb.append(uri);
            } else {
                if (provider.oidcFlow == 0) {
                    sb.append(CODE_FLOW_REDIRECTION_ENDPOINT);
                } else {
                    sb.append(IMPLICIT_FLOW_REDIRECTION_ENDPOINT);
                }
            }

            try {
                provider.redirectionEndpoint = URLEncoder.encode(sb.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported.
            }
        }

        return provider.redirectionEndpoint;
    }

    /**
     * Builds the String of acr values which should be passed to the provider,
     * based on this provider's minimumACR property. If invalid, "4 3 2" is
     * returned.
     */
    private String buildAcrValues() {
        // Cached until resetCalculatedQueryParams clears it after a minimumACR change.
        if (acrValues == null) {

            switch (provider.minimumACR) {
            case 0:
                acrValues = "4 3 2 1 0";
                break;
            case 1:
                acrValues = "4 3 2 1";
                break;
            case 2:
                acrValues = "4 3 2";
                break;
            case 3:
                acrValues = "4 3";
                break;
            case 4:
                acrValues = "4";
                break;
            default:
                acrValues = "4 3 2";
                break;
            }
        }

        return acrValues;
    }

    /**
     * Resets any cached values calculated from idP properties which can change
     * during runtime due to setters on the idP class. This is intended to be
     * called from any of the idP property setter methods.
     */
    void resetCalculatedQueryParams() {
        acrValues = null;
    }

    /**
     * Returns the unencrypted client secret value. This value should NEVER be
     * logged, nor written to disk.
     *
     * @return The unencrypted value of the client secret
     *
     * @throws PasswordManagerException if there is a problem
     *         decrypting the client secret
     */
    private String getUnencryptedClientSecret() throws PasswordManagerException {
        // Failures are written to the audit log with the provider name and then rethrown
        // unchanged.
        String pwAlias;
        try {
            pwAlias = provider.getClientSecretPassmanAlias();
            String clientSecret = OpenIDPasswordHelper.getPassword(pwAlias);

            return clientSecret;
        } catch (PasswordManagerException e) {
            StringBuilder msg = new StringBuilder();
            msg.append(IdProviderHelper.formatMessage("ISS.0019.7004", provider.getName()));
            msg.append(": ");
            msg.append(e.getLocalizedMessage());
            AuditLogManager.errorLog(msg.toString(), e);
            throw e;
        }
    }

    private void loadProviderKeys() throws Exception {

        Object[][] inputs = {
                { "url", provider.jwks_uri },
                { "method", "get" }, { "loadAs", "bytes" } };
        IData request = IDataFactory.create(inputs);

        // log the pub.client.http inputs
        JournalLogger.logDebugPlus(3, 9999, 12, "JWKS request: " + request);

        IData response = invokeServiceWithAdminAccount("pub.client", "http", request);
        IDataMap responseMap = new IDataMap(response);

        // log the pub.client.http outputs
        JournalLogger.logDebugPlus(3, 9999, 12, "JWKS response: " + response);

        // check the status code of the response
        String statusStr = (String)responseMap.getNested(new Object[] { "header", "status" });
        int status = Integer.parseInt(statusStr);
        if (status < 200 || status > 299) {
            String reason = (String)responseMap.getNested(new Object[] { "header", "statusMessage" });
            String errorDesc = IdProviderHelper.formatMessage("ISS.0019.7036",
                    "jwks_uri",
                    status, reason);
            throw createException("401", "Unauthorized", "invalid_grant", errorDesc, null);
        }
        String contentType = getContentType(responseMap);
        // JWKS response is expected to have application/json type
        if (contentType == null ? false : contentType.startsWith("application/json")) {

            IData idPKeys = getJSONResponseContent(response);
            JournalLogger.logDebugPlus(3, 9999, 12, "JWKS response body: " + idPKeys);
            IDataMap idPKeyMap = new IDataMap(idPKeys);
            IData[] keys = idPKeyMap.getAsIDataArray("keys");

            if (keys != null && keys.length != 0) {
                JSONCoder jcoder = new JSONCoder();
                // A new map is filled and swapped in only after all keys parse, so a failed reload
                // keeps the previous keys.
                HashMap<String, String> localMap = new HashMap<String, String>();
                for (IData key : keys) {
                    IDataMap keyMap = new IDataMap(key);
                    // Keys without a kid go in under a null key; a repeated kid keeps the last
                    // entry.
                    String kid = keyMap.getAsNonEmptyString("kid");
                    // Uses the platform default charset to turn the encoded bytes into text.
                    String jwk = new String(jcoder.encodeToBytes(Values.use(key)));
                    localMap.put(kid, jwk);
                }
                providerKeys = localMap;
            } else {
                String errorDesc = IdProviderHelper.formatMessage("ISS.0019.7034");
                throw createException("401", "Unauthorized", "invalid_grant", errorDesc, null);
            }
        } else {
            // Any non-matching content type must be converted to exception
            // with 401 and invalid_grant error
            String errorDesc = IdProviderHelper.formatMessage("ISS.0019.7033",
                    "jwks_uri",
                    contentType);
            throw createException("401", "Unauthorized", "invalid_grant", errorDesc, null);
        }
            
       
    }

    /* A signing authority's public keys can be rolled over, so keys are
    looked up by the kid field in a token and reloaded when the kid is
    unknown.*/
    public String getProviderKey(String kid) throws Exception {
            // On an unknown kid the key set is refetched once; if the kid is still missing the
            // call fails with 401 invalid_grant. The map is not synchronized against concurrent
            // reloads.
            String jwk = providerKeys.get(kid);
            if (jwk == null) {
                loadProviderKeys();
                jwk = providerKeys.get(kid);
                if (jwk == null) {
                    String errorDesc = IdProviderHelper.formatMessage("ISS.0019.7035", kid);
                    throw createException("401", "Unauthorized", "invalid_grant", errorDesc, null);
                }
            }
            return jwk;
    }

    public static OpenIDRequest getActiveRequest(String id) {
        return getProviderCache().getActiveRequest(id);
    }

    public static OpenIDRedirectionException createException(Throwable cause, String statusCode, String reason,
            String err, String errDesc, String errURI) {

        OpenIDRedirectionException redirEx = null;
        if (cause == null) {
            redirEx = new OpenIDRedirectionException(errDesc);
        } else {
            redirEx = new OpenIDRedirectionException(cause);
        }

        // A null status defaults to 401, which also triggers the cookie-clearing headers below.
        if (statusCode == null) {
            statusCode = "401";
        }
        // Non-numeric status strings throw NumberFormatException.
        redirEx.setStatusCode(Integer.parseInt(statusCode));
        redirEx.setReasonPhrase(reason);
        redirEx.setBody(buildErrorBody(err, errDesc, errURI));
        redirEx.setContentType(FORM_URLENCODED);

        ArrayList<String[]> hdrs = new ArrayList<String[]>();
        if ("401".equals(statusCode)) {
            // Clear the `ssnid` cookie to avoid 401-redirect loops
            hdrs.add(new String[] { "Set-Cookie", "ssnid=; path=/; HttpOnly" });

            // Close the connection after the error response
            hdrs.add(new String[] { "Connection", "Close" });
        }

        // The optional header carries the description when present, otherwise the bare error code.
        if ("true".equalsIgnoreCase(System.getProperty("watt.server.oauth.custom.responseHeader"))) {
            // use str, not stack trace, for header sent back to caller
            hdrs.add(new String[] {
                    "X-OAuth-Error",
                    errDesc == null ? err : errDesc });
        }

        // Headers are set only when at least one was added.
        if (!hdrs.isEmpty()) {
            String hdrArray[][] = new String[hdrs.size()][];
            hdrs.toArray(hdrArray);
            redirEx.setHeaders(hdrArray);
        }

        // No logging here; the caller logs the exception.

        return redirEx;
    }

    public static OpenIDRedirectionException createException(String statusCode, String reason, String err,
            String errDesc, String errURI) {
        return createException((Throwable)null, statusCode, reason, err, errDesc, errURI);
    }

    /**
     * Creates a WWW-Form encoded string suitable for use as the body of an
     * OpenIDConnect response indicating an error condition.
     *
     * @param error
     *            The error value.
     *
     * @param errDesc
     *            The error description, which may be null to omit it.
     *
     * @param errURI
     *            The error URI, which may be null to omit it.
     */
    public static String buildErrorBody(String error, String errDesc, String errURI) {

        // THIS METHOD MUST NOT ENCODE errDesc NOR errURI
        StringBuilder body = new StringBuilder();

        // Values are concatenated verbatim, so callers must pass them already form-encoded.
        body.append("error").append('=').append(error);
        if (errDesc != null) {
            body.append('&').append("error_description").append('=').append(errDesc);
        }
        if (errURI != null) {
            body.append('&').append("error_uri").append('=').append(errURI);
        }
        return body.toString();
    }
}
