/*
 * Turns the auth document of a consumer call into credentials. AuthBuilder.buildAuth reads the
 * type string and, for each auth kind it names, takes the matching nested document and fills type,
 * user, password or token. API keys are placed into headers, a query string or a cookie header
 * according to the descriptor's security schemes. build copies the builder's fields into an Auth,
 * and getAsData exposes the type and credentials as an IData.
 */
package com.talrero.is.rest.openapi.consumer;

import com.talrero.is.rest.openapi.exception.InvalidInputException;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.openapi.NSConsumerDescriptor;
import com.wm.lang.ns.openapi.models.APIKeyDefinition;
import com.wm.lang.ns.openapi.models.Components;
import com.wm.lang.ns.rsd.AbstractSecuritySchemeDefinition;

import io.swagger.v3.oas.models.security.SecurityScheme;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

public class Auth {

    /**
     * Message bundle for the InvalidInputException texts raised when a required credential is
     * absent.
     */
    private static ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.RESTMsgBundle");
    public static final String INPUT_KEY_AUTH = "auth";
    public static final String INPUT_KEY_AUTH_TYPE = "type";
    public static final String INPUT_KEY_AUTH_HTTP = "http";
    public static final String INPUT_KEY_AUTH_BASIC = "basic";
    public static final String INPUT_KEY_AUTH_DIGEST = "digest";
    public static final String INPUT_KEY_AUTH_OAUTH = "oauth2";
    public static final String INPUT_KEY_AUTH_OPENIDCONNECT = "openIdConnect";
    public static final String INPUT_KEY_AUTH_BEARER = "bearer";
    public static final String INPUT_KEY_AUTH_APIKEY = "apiKey";
    public static final String INPUT_KEY_AUTH_USER = "user";
    public static final String INPUT_KEY_AUTH_PASS = "pass";
    public static final String INPUT_KEY_AUTH_TOKEN = "token";
    public static final String INPUT_KEY_AUTH_APIKEY_VALUE = "api_key";

    public static final String AUTH_TYPE_BASIC = "BASIC";
    public static final String AUTH_TYPE_DIGEST = "DIGEST";
    public static final String AUTH_TYPE_OAUTH = "OAUTH2";
    public static final String AUTH_TYPE_BEARER = "BEARER";
    public static final String AUTH_TYPE_OPENID = "OPENID";
    public static final String AUTH_TYPE_APIKEY = "APIKEY";
    public static final String AUTH_TYPE_MUTUALTLS = "MUTUALTLS";

    /**
     * Holds a lowercase input key such as "basic" or "bearer", or "mutualtls", rather than an
     * AUTH_TYPE constant; null when no branch of buildAuth matched.
     */
    String type;
    String username;
    String password;
    String token;
    Map<String, String> headers = new HashMap<>();
    /**
     * Query fragment of API keys as key=value pairs joined by "&"; null until a query-located key
     * is added.
     */
    String apiKeyQueryString;

    /**
     * Assigns references, so the headers map is the same object the builder filled.
     */
    public Auth(AuthBuilder builder) {
        type = builder.type;
        username = builder.username;
        password = builder.password;
        token = builder.token;
        headers = builder.headers;
        apiKeyQueryString = builder.apiKeyQueryString;
    }

    /**
     * Returns null when no type was set. Otherwise it puts the type and only the non-null user,
     * pass and token; headers and the API-key query string are not part of the result.
     */
    public IData getAsData() {
        IData authData = null;
        if (type != null) {
            authData = IDataFactory.create();
            IDataUtil.put(authData.getCursor(), INPUT_KEY_AUTH_TYPE, type);
            if (username != null) {
                IDataUtil.put(authData.getCursor(), INPUT_KEY_AUTH_USER, username);
            }
            if (password != null) {
                IDataUtil.put(authData.getCursor(), INPUT_KEY_AUTH_PASS, password);
            }
            if (token != null) {
                IDataUtil.put(authData.getCursor(), INPUT_KEY_AUTH_TOKEN, token);
            }
        }
        return authData;
    }

    /**
     * Mutable collector for credentials; buildAuth fills its fields and build copies them into an
     * Auth.
     */
    static class AuthBuilder {
        String type;
        String username;
        String password;
        String token;
        Map<String, String> headers = new HashMap<>();
        String apiKeyQueryString;

        Auth build() {
            return new Auth(this);
        }

        AuthBuilder buildAuth(Optional<IData> auth, NSConsumerDescriptor rad) {
            // A missing auth document or missing type yields "", so no branch matches and type
            // stays null.
            String authType = auth.map(authData -> IDataUtil.getString(authData.getCursor(), INPUT_KEY_AUTH_TYPE)).orElse("");

            // contains rather than equals, so one type string can name several kinds; "BASIC
            // APIKEY" runs both the basic and the API-key blocks. A later matching block
            // overwrites type.
            if (authType.contains(AUTH_TYPE_BASIC)) {
                Optional<IData> http = auth.map(authData -> IDataUtil.getIData(authData.getCursor(), INPUT_KEY_AUTH_HTTP));
                Optional<IData> basic = http.map(httpData -> IDataUtil.getIData(httpData.getCursor(), INPUT_KEY_AUTH_BASIC));
                type = INPUT_KEY_AUTH_BASIC;
                // An absent http or basic document, or an absent user, ends in
                // InvalidInputException with message 166.105 naming the missing key; pass is
                // checked the same way.
                username = basic.map(basicData -> IDataUtil.getString(basicData.getCursor(), INPUT_KEY_AUTH_USER)).orElseThrow(() -> new InvalidInputException(BundleUtil.getString(bundle, "166.105", new Object[] { INPUT_KEY_AUTH_USER})));
                password = basic.map(basicData -> IDataUtil.getString(basicData.getCursor(), INPUT_KEY_AUTH_PASS)).orElseThrow(() -> new InvalidInputException(BundleUtil.getString(bundle, "166.105", new Object[] { INPUT_KEY_AUTH_PASS})));
            }
            if (authType.contains(AUTH_TYPE_DIGEST)) {
                Optional<IData> http = auth.map(authData -> IDataUtil.getIData(authData.getCursor(), INPUT_KEY_AUTH_HTTP));
                Optional<IData> digest = http.map(httpData -> IDataUtil.getIData(httpData.getCursor(), INPUT_KEY_AUTH_DIGEST));
                type = INPUT_KEY_AUTH_DIGEST;
                username = digest.map(digestData -> IDataUtil.getString(digestData.getCursor(), INPUT_KEY_AUTH_USER)).orElseThrow(() -> new InvalidInputException(BundleUtil.getString(bundle, "166.105", new Object[] { INPUT_KEY_AUTH_USER})));
                password = digest.map(digestData -> IDataUtil.getString(digestData.getCursor(), INPUT_KEY_AUTH_PASS)).orElseThrow(() -> new InvalidInputException(BundleUtil.getString(bundle, "166.105", new Object[] { INPUT_KEY_AUTH_PASS})));
            }
            if (authType.contains(AUTH_TYPE_BEARER)) {
                Optional<IData> http = auth.map(authData -> IDataUtil.getIData(authData.getCursor(), INPUT_KEY_AUTH_HTTP));
                Optional<IData> bearer = http.map(httpData -> IDataUtil.getIData(httpData.getCursor(), INPUT_KEY_AUTH_BEARER));
                type = INPUT_KEY_AUTH_BEARER;
                token = bearer.map(bearerData -> IDataUtil.getString(bearerData.getCursor(), INPUT_KEY_AUTH_TOKEN)).orElseThrow(() -> new InvalidInputException(BundleUtil.getString(bundle, "166.105", new Object[] { INPUT_KEY_AUTH_TOKEN})));
            }
            // OAuth2 takes its token from auth/oauth2 directly, with no http level, and is sent as
            // a bearer type.
            if (authType.contains(AUTH_TYPE_OAUTH)) {
                Optional<IData> oauth = auth.map(authData -> IDataUtil.getIData(authData.getCursor(), INPUT_KEY_AUTH_OAUTH));
                type = INPUT_KEY_AUTH_BEARER;
                token = oauth.map(oauthData -> IDataUtil.getString(oauthData.getCursor(), INPUT_KEY_AUTH_TOKEN)).orElseThrow(() -> new InvalidInputException(BundleUtil.getString(bundle, "166.105", new Object[] { INPUT_KEY_AUTH_TOKEN})));
            }
            // OpenID Connect reads its token from auth/openIdConnect and is likewise sent as a
            // bearer type.
            if (authType.contains(AUTH_TYPE_OPENID)) {
                Optional<IData> openId = auth.map(authData -> IDataUtil.getIData(authData.getCursor(), INPUT_KEY_AUTH_OPENIDCONNECT));
                type = INPUT_KEY_AUTH_BEARER;
                token = openId.map(openIdData -> IDataUtil.getString(openIdData.getCursor(), INPUT_KEY_AUTH_TOKEN)).orElseThrow(() -> new InvalidInputException(BundleUtil.getString(bundle, "166.105", new Object[] { INPUT_KEY_AUTH_TOKEN})));
            }
            // API keys do not set type, so a type naming only APIKEY leaves getAsData returning
            // null while headers or the query string still hold the keys.
            if (authType.contains(AUTH_TYPE_APIKEY)) {
                buildAPIKeyParams(auth, rad);
            }
            if (authType.contains(AUTH_TYPE_MUTUALTLS)) {
                // Only the type is set for mutual TLS; no credentials are read from the input.
                type = "mutualtls";
            }
            return this;
        }

        private void buildAPIKeyParams(Optional<IData> auth, NSConsumerDescriptor rad) {
            // Each child key of auth/apiKey is taken as a security scheme name and its value as
            // the key value.
            Optional<IData> apiKey = auth.map(authData -> IDataUtil.getIData(authData.getCursor(), INPUT_KEY_AUTH_APIKEY));
            // Empty when the descriptor has no components, in which case every API key entry is
            // skipped.
            Optional<Map<String, AbstractSecuritySchemeDefinition>> schemes = Optional.ofNullable(rad.getComponents()).map(Components::getSecuritySchemes);
            if (apiKey.isPresent()) {
                IDataCursor cur = apiKey.get().getCursor();

                while (cur.next()) {
                    String schemeName = cur.getKey();
                    Optional<String> keyValue = Optional.ofNullable(cur.getValue()).map(String.class::cast);
                    // A scheme name not defined in the descriptor gives an empty definition, so
                    // that entry adds nothing.
                    Optional<APIKeyDefinition> apiKeyDef = schemes.map(schm -> schm.get(schemeName)).map(APIKeyDefinition.class::cast);
                    Optional<String> keyName = apiKeyDef.map(APIKeyDefinition::getKeyName);
                    Optional<String> location = apiKeyDef.map(APIKeyDefinition::getIn);

                    // The scheme's location is compared with the string form of the library's In
                    // values. A header location puts keyName to value into headers; an absent name
                    // or value adds nothing.
                    location.filter(loc -> SecurityScheme.In.HEADER.toString().equals(loc)).ifPresent(loc -> keyValue.ifPresent(val -> keyName.ifPresent(key -> headers.put(key, val))));
                    location.filter(loc -> SecurityScheme.In.QUERY.toString().equals(loc)).ifPresent(loc -> addAPIKeyToQuery(keyName, keyValue));
                    location.filter(loc -> SecurityScheme.In.COOKIE.toString().equals(loc)).ifPresent(loc -> addAPIKeyToCookie(keyName, keyValue));
                }
            }
        }

        private void addAPIKeyToQuery(Optional<String> keyName, Optional<String> keyValue) {
            keyValue.ifPresent(val -> keyName.ifPresent(key -> {
                // Inserts "&" only when a fragment already exists. Adding "k1"="v1" and then
                // "k2"="v2" gives "k1=v1&k2=v2".
                apiKeyQueryString = (apiKeyQueryString == null || apiKeyQueryString.isEmpty()) ? "" : apiKeyQueryString + "&";
                apiKeyQueryString = apiKeyQueryString + key + "=" + val;
            }));
        }

        private void addAPIKeyToCookie(Optional<String> keyName, Optional<String> keyValue) {
            keyValue.ifPresent(val -> keyName.ifPresent(key -> {
                // Builds the "name=value" pair for the scheme and stores it in headers under
                // "cookie".
                StringBuilder cookiesSb = new StringBuilder();
                cookiesSb.append(key);
                cookiesSb.append("=");
                cookiesSb.append(val);

                Optional<String> cookies = Optional.ofNullable(headers.get("Cookie"));
                String cookieValue = cookies.map(cookie -> "&" + cookiesSb.toString()).orElse(cookiesSb.toString());
                headers.put("cookie", cookieValue);
            }));
        }
    }
}
