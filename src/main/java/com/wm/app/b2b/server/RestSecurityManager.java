/*
 * Works out which authentication types a REST (RAD) or OpenAPI request may use, and whether a
 * request counts as JWT compliant. getSecuritiesForOperation is the entry point. It answers
 * spec-document URLs with Basic straight away, then dispatches on the namespace node type to the
 * RAD or OpenAPI path. Both paths prefer operation-level security requirements, fall back to
 * descriptor-level ones, and pass them with the scheme definitions to getAuthType. getAuthType
 * builds a key from the scheme type, the HTTP sub-scheme and the scheme word of the Authorization
 * header (or Bearer from an access_token credential), and looks it up in a fixed table.
 * isJwtCompliant rebuilds these inputs from the current invoke state and the credentials' request
 * URL, then calls the same entry point.
 */
package com.wm.app.b2b.server;

import com.nimbusds.jwt.SignedJWT;
import com.talrero.is.rest.openapi.RequestHandler;
import com.talrero.sin.common.jaas.login.WebmethodsCredentials;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTV2Descriptor;
import com.wm.lang.ns.openapi.NSProviderDescriptor;
import com.wm.lang.ns.openapi.models.Components;
import com.wm.lang.ns.openapi.models.HttpDefinition;
import com.wm.lang.ns.openapi.models.Operation;
import com.wm.lang.ns.rsd.AbstractSecuritySchemeDefinition;
import com.wm.lang.ns.rsd.RESTOperation;
import com.wm.lang.ns.rsd.SecurityRequirement;
import com.wm.util.text.Strings;

import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Utility used for retrieving the list of valid authentication types
 * for both REST (RAD) and OpenAPI requests.
 *
 */
public class RestSecurityManager
{
    /**
     * Private constructor for security manager.
     */
    private RestSecurityManager()
    {
    }

    /*RestSecurity manager implementation to provide the list of authentication schemes supported for
     * a given operation in a revamped REST Framework.*/
    protected static HashSet<AuthType> getSecuritiesForOperation(NSNode node, RADHandler rHandler, ProtocolState state, ISCredentials userCreds) throws AccessException
    {
        // The caller gets this set after whichever path below fills it; it stays empty only when
        // the node is neither descriptor type.
        HashSet<AuthType> authTypeSet = new HashSet<>();
        // The URL checks below are plain substring matches anywhere in the request URL, query
        // string included.
        String requestUrl = state.getRequestUrl();

        // Requests for the swagger document only accept Basic Auth
        if(requestUrl.indexOf("?swagger.json") >= 0 || requestUrl.indexOf("swagger.yaml") >= 0)
        {
            // Spec-document requests return before the node is examined, so they get Basic even
            // when node is null.
            authTypeSet.add(AuthType.AUTH_BASIC);
            return authTypeSet;
        }

        // Checking for url openapi.json to return Basic Auth
        if(requestUrl.indexOf("?openapi.json") >= 0
            || requestUrl.indexOf("?openapi.yaml") >= 0
            || requestUrl.indexOf("?openapi.yml") >= 0)
        {
            authTypeSet.add(AuthType.AUTH_BASIC);
            return authTypeSet;
        }

        // A missing node is reported only after neither spec-document URL check has matched.
        if (node == null)
        {
            throw new NotFoundException();
        }
        else if (node instanceof NSRESTV2Descriptor)
        {
            return getSecuritesForRad((NSRESTV2Descriptor) node, rHandler, state, authTypeSet, userCreds);
        }
        else if (node instanceof NSProviderDescriptor)
        {
            return getSecuritiesForOpenAPI((NSProviderDescriptor) node, state, authTypeSet, userCreds);
        }
        else {
            // Any other node kind returns the empty set untouched; getAuthType is not consulted,
            // so no Auth_MISMATCH marker is added.
            return authTypeSet;
        }
    }
    /**
     * Resolves the targeted operation through the RAD handler, takes its requirements or the
     * descriptor's global ones when those are null or empty, and matches them against the
     * descriptor's security definitions.
     */
    protected static HashSet<AuthType> getSecuritesForRad(NSRESTV2Descriptor rad,
                                                        RADHandler handler,
                                                        ProtocolState state, HashSet<AuthType> authTypeSet, ISCredentials userCreds)
            throws NotFoundException, MethodNotAllowedException
    {
        // find appropriate security for the requested operation
        RESTOperation restOperation = handler.getRestOperationFromRAD(rad, state);
        // REST operation is not found
        if (restOperation == null)
        {
            // An unmatched request raises NotFoundException rather than returning an empty set.
            throw new NotFoundException();
        }

        List<SecurityRequirement> securities = restOperation.getSecurity();
        if (securities == null || securities.isEmpty())
        {
            // The fallback may itself be null, and getAuthType then treats the operation as having
            // no security requirements.
            securities = rad.getSecurity();
        }

        Map<String, AbstractSecuritySchemeDefinition> secDefs = rad.getSecurityDefinitions();
        return getAuthType(secDefs, securities, state, authTypeSet, userCreds);
    }

    /**
     * Same selection as the RAD path, but the operation is matched from the protocol state by
     * RequestHandler and the scheme definitions come from the descriptor's components.
     */
    protected static HashSet<AuthType> getSecuritiesForOpenAPI(NSProviderDescriptor rad, ProtocolState state, HashSet<AuthType> authTypeSet, ISCredentials userCreds) throws AccessException
    {
        Operation operation = RequestHandler.getMatchingOperation(state);

        List<SecurityRequirement> securities = operation.getSecurityRequirements();
        if (securities == null || securities.isEmpty()){
            securities = rad.getSecurity();
        }

        Components components = rad.getComponents();
        Map<String, AbstractSecuritySchemeDefinition> securitySchemes = components.getSecuritySchemes();
        return getAuthType(securitySchemes, securities, state, authTypeSet, userCreds);
    }

    /**
     * It will Retrieve the list of possible authentication schemes supported for a requested rad or openapi operation.
     */
    private static HashSet<AuthType> getAuthType(Map<String, AbstractSecuritySchemeDefinition> securitySchemes,
                                                 List<SecurityRequirement> securities,
                                                 ProtocolState state,
                                                 HashSet<AuthType> authTypeSet,
                                                 ISCredentials userCreds)
    {
        // AUTH_NONE is what gets added for anonymous access; inside the loop the variable is
        // reused to hold each lookup result.
        AuthType authType = AuthType.AUTH_NONE;
        String authValue = state.getRequestFieldValue("Authorization");
        // Null when there is no Authorization header and no access_token credential; that null
        // drives the anonymous branches below.
        String authorizationType = getQueryOrHeaderAuthType(authValue, userCreds);

        // With no requirements, a Digest or Basic header keeps its scheme and anything else is
        // anonymous; the comparison is case-sensitive, so a header starting with lowercase basic
        // also lands in the anonymous branch.
        if (securities == null && authorizationType!= null && authorizationType.equals("Digest")){
            authTypeSet.add(AuthType.AUTH_DIGEST);
        }
        else if (securities == null && authorizationType!= null && authorizationType.equals("Basic")){
            authTypeSet.add(AuthType.AUTH_BASIC);
        }
        else if(securities == null){
            // security is not specified, so allow anonynous
            authTypeSet.add(authType);
        }
        else {
            // If requirements exist but there is no scheme map, the loop is skipped and the set
            // ends up as Auth_MISMATCH.
            if (securitySchemes != null)
            {
                // Set once Basic or Digest matches, so later requirements are not looked up; OAuth
                // and Bearer matches keep collecting further types.
                boolean flag = false;
                for (SecurityRequirement secRequirement: securities)
                {
                    // A request with no credentials is granted anonymous access as soon as any
                    // requirement exists; the break means only AUTH_NONE is added.
                    if(authorizationType==null){
                        // anonynous access
                        authTypeSet.add(authType);
                        break;
                    }

                    if(!flag){
                        String schemeName = secRequirement.getName();
                        // Default separator for schemes that are not HttpDefinition, giving keys
                        // such as basic.basic or oauth2.bearer.
                        String schemeValue = ".";
                        AbstractSecuritySchemeDefinition abstractSecuritySchemeDefinition = securitySchemes.get(schemeName);
                        String type = abstractSecuritySchemeDefinition.getType();
                        if(abstractSecuritySchemeDefinition instanceof HttpDefinition){
                            HttpDefinition def = (HttpDefinition) abstractSecuritySchemeDefinition;
                            // For HTTP schemes the sub-scheme's text takes the dot's place in the
                            // key.
                            schemeValue = HttpDefinition.TYPE.value(def.getSchemeName()).toString();
                        }
                        // Only the header part is lower-cased, so type and sub-scheme must already
                        // be lowercase to match; for example type http, sub-scheme basic and
                        // header Basic xyz give httpbasicbasic, which maps to AUTH_BASIC.
                        String isKeyPresent = type+schemeValue+authorizationType.toLowerCase();
                        /*
                         * Key is the security type, the scheme value and the authorization type.
                         * Below are the current combinations
                         * 1. oauth2.bearer -> for oAuth2 type of securities
                         * 2. httpbearerbearer -> for JWT
                         * 3. basic.basic, httpbasicbasic -> for Basic
                         * 4. httpdigestdigest -> for Digest
                         */
                        authType = getMatchedAuthType(isKeyPresent);
                        // A key outside the table yields null and adds nothing; if no requirement
                        // matches, the empty set becomes Auth_MISMATCH below.
                        if (authType != null) {
                            if (authType.equals(AuthType.AUTH_OAUTH) || authType.equals(AuthType.AUTH_BEARER)) {
                                authTypeSet.add(authType);
                            } else {
                                authTypeSet.add(authType);
                                flag = true; // basic or digest is found. Skipping the remaining requirements.
                            }
                        }
                    }
                }
            }
            //If the authTypeSet is empty, it means mechanism doesn't match. Then return with Auth_MISMATCH.
            if(authTypeSet.isEmpty()){
                authTypeSet.add(AuthType.Auth_MISMATCH);
            }
        }

        return authTypeSet;
    }

    /**
     * Determines the authorization type from the Authorization header value,
     * or Bearer when an access_token is passed in the other credentials.
     */
    protected static String getQueryOrHeaderAuthType(String authValue, ISCredentials userCreds){
        // Stays null only when the header is empty, so the credential check below runs exactly
        // when no header was sent.
        String[] splitAuthHeader = null;

        if(!Strings.isEmpty(authValue)) {
            // Splits on runs of whitespace, so Bearer abc gives Bearer; the scheme word is
            // returned as sent, with no case change.
            splitAuthHeader = authValue.split("\\s+");
            //A single value without a scheme is treated as Basic.
            if (splitAuthHeader.length == 1) {
                return "Basic";
            }
            return splitAuthHeader[0];
        }

        if(splitAuthHeader == null){
            // userCreds is read only on this path and must be non-null here; only a two-element
            // array whose first entry is access_token counts, and anything else returns null.
            String[] otherCreds =  userCreds.getOtherCreds();
            if(otherCreds != null){
                if(otherCreds.length == 2 && otherCreds[0].equals("access_token")){
                    return "Bearer";
                }
            }
        }
        return null;
    }

    /**
     * Retrieving the AuthType enum based on the key combination of schemeType and subschemetype.
     * @param key
     * @return AuthType Key
     */
    private static AuthType getMatchedAuthType(String key){
        // The table is rebuilt on every call; any key outside these five, including one that
        // differs only in case, returns null.
        HashMap<String, AuthType> secuirtyMap = new HashMap<>();
        secuirtyMap.put("oauth2.bearer", AuthType.AUTH_OAUTH);
        secuirtyMap.put("httpbearerbearer", AuthType.AUTH_BEARER);
        secuirtyMap.put("basic.basic", AuthType.AUTH_BASIC);
        secuirtyMap.put("httpbasicbasic", AuthType.AUTH_BASIC);
        secuirtyMap.put("httpdigestdigest", AuthType.AUTH_DIGEST);

        return secuirtyMap.get(key);
    }

    /**
     * This method gives the information of a service is JWT Compliant or not.
     *
     * The criteria is: A service is JWT only if the service uses the Auth Type as None, ie. allows anonymous access.
     * If the service uses any Auth Type like Basic, Digest, it is not JWT Compliant.
     * In case of openapi, the service is JWT only if the operation accepts Bearer auth and a valid JWT token is passed in request.
     *
     * @param userCreds
     * @return If Jwt is compliant return true else return false.
     * @throws AccessException
     */
    public static boolean isJwtCompliant(ISCredentials userCreds) throws AccessException {
        // Stays null when there is no current invoke state or when its protocol info is not a
        // ProtocolState.
        ProtocolState state = null;

        InvokeState currentState = InvokeState.getCurrentState();
        if(currentState != null){
            if (currentState.getProtocolInfoIf() instanceof ProtocolState) {
                state = (ProtocolState)currentState.getProtocolInfoIf();
            }
        }

        // getUri drops everything up to the first slash and getRadNamespace keeps the next
        // segment, so rad/a.b:c/items resolves the node a.b:c.
        String uri = getUri(userCreds);
        NSNode node = Namespace.current().getNode(getRadNamespace(uri));
        RADHandler rHandler = new RADHandler();

        // Spec-document URLs come back as Basic only, so they never count as JWT compliant.
        HashSet<AuthType> authSet = getSecuritiesForOperation(node, rHandler, state, userCreds);

        final String bearerToken;
        // The password field carries the bearer token; a null password leaves no token to parse.
        if (userCreds.getPassword() != null) {
            bearerToken = new String(userCreds.getPassword());
        }else{
            bearerToken = null;
        }

        //This is only applicable for REST
        boolean isValidJWT = authSet.contains(AuthType.AUTH_NONE) && node instanceof NSRESTV2Descriptor ;
        //This is applicable only for OpenAPI
        boolean isValidJwtForOpenAPI = authSet.contains(AuthType.AUTH_BEARER) && !Strings.isEmpty(bearerToken) && isJWTToken(bearerToken) ;

        return isValidJwtForOpenAPI || isValidJWT ;

    }

    /**
     * Strips up to and including the first slash, so /a/b gives a/b and rad/a/b also gives a/b; a
     * URL with no slash is returned unchanged.
     */
    private static String getUri(WebmethodsCredentials userCreds) {
        String uri = null;
        String url = ((ISCredentials) userCreds).getHttpReqUrl();
        uri = url;
        int idx = url.indexOf('/');
        if (idx == 0)
        {
            uri = url.substring(idx + 1);
        }
        else if (idx > 0)
        {
            uri = url.substring(idx + 1);
        }
        return uri;
    }

    /**
     * Fetching the namespace by extract the first index of the uri.
     */
    protected static String getRadNamespace(String uri) {
        // Returns the text before the first slash, or the whole string when there is none; a URI
        // starting with a slash yields an empty string.
        String[] pathParams = null;

        if (uri != null)
        {
            if(uri.indexOf("/")<0) {
                return uri;
            }else {
                pathParams = uri.split("/");
            }
        }
        return pathParams[0];
    }

    /**
     * Verifying if the bearerToken is an instance of JWT
     */
    private static boolean isJWTToken(String bearerToken){
        // Any text that SignedJWT.parse rejects with ParseException counts as not a JWT.
        boolean isJWTToken = true;

        try {
            SignedJWT.parse(bearerToken);
        } catch (ParseException e) {
            isJWTToken = false;
        }
        return isJWTToken;
    }

    /**
     * This method is to check whether the URI is REST service or not.
     * @param targetUrlPath
     * @return
     * return true if it is of type REST; else return false.
     */
    public static boolean isRestRequest(String targetUrlPath){
        // Only the first path segment is compared, exactly and case-sensitively: rad/x gives true,
        // /rad/x gives false because the segment before the slash is empty, and a path without a
        // slash gives false.
        if(targetUrlPath != null) {
            if (targetUrlPath.indexOf('/') >= 0) {
                String directive = targetUrlPath.substring(0, targetUrlPath.indexOf('/'));
                return directive.equals("rad");
            }
        }
        return false;
    }
}
