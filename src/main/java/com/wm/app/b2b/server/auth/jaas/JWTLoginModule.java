/*
 * Authenticates requests that present the user name "Bearer" with a JWT as the password, as one
 * step in a JAAS login chain. authenticate first stops REST requests that fail the JWT compliance
 * check and skips tokens typed at+jwt. It then either maps the token to an IS user through
 * JWTTokenValidator or, when the system property watt.server.security.useClaimsForJWTAuth is true,
 * matches the token's claims against the configured system claim sets. On success it rewrites the
 * credential user name, clears the cookie id, marks the invocation stateless and sets
 * IS_JWT_LM_SUCCESS in sharedState. In claims mode a match is reported by throwing
 * ClaimsLoginException, which carries the matched set.
 */
package com.wm.app.b2b.server.auth.jaas;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jwt.JWTClaimsSet;
import com.talrero.is.jwt.JWTTokenValidator;
import com.talrero.is.jwt.JWTUtil;
import com.talrero.is.oauth.ClaimsLoginException;
import com.talrero.sin.common.jaas.login.WebmethodsCredentials;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.ClaimsConfigurationManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.RestSecurityManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.util.JournalLogger;
import com.wm.util.text.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.security.auth.login.LoginException;

public class JWTLoginModule extends AbstractLoginModule {
	/**
	 * Key put into sharedState with the value "true" on every successful path, so later modules in
	 * the same login can see that this module succeeded.
	 */
	protected static final String IS_JWT_LM_SUCCESS = "IS_JWTLoginModule_Success";
    /**
     * Data type labels that SystemClaim.getDataType is compared against to choose how a configured
     * value is converted before comparison.
     */
    private static final String JSON_OBJECT = "JSONObject";
    private static final String JSON_ARRAY = "JSONArray";
    private static final String STRING = "String";
    private static final String NUMBER = "Number";
    private static final String BOOLEAN_VAL = "Boolean";
    private static final String DOT = ".";
    private static final String CLAIMS_FOUND = "Claims Found";

    /**
     * Returns true only when a user id is resolved. It returns false for any other user name, for
     * a missing or non-JWT password, for at+jwt tokens and for failed validation. In claims mode
     * it returns false when no set matches and throws ClaimsLoginException when one does.
     */
    public boolean authenticate(WebmethodsCredentials userCreds) throws LoginException {
        // 1 - Check if credentials are from a RestRequest
        // and check the minimum REST call protocol requirement
        if (userCreds instanceof ISCredentials) {
            ISCredentials isUserCreds = (ISCredentials)userCreds;
            boolean isRestRequest = RestSecurityManager.isRestRequest(isUserCreds.getHttpReqUrl());
            boolean isJwt = false;
            if (isRestRequest) {
                ProtocolState state = null;
                InvokeState currentState = InvokeState.getCurrentState();
                if (currentState != null && currentState.getProtocolInfoIf() instanceof ProtocolState) {
                    state = (ProtocolState) currentState.getProtocolInfoIf();
                }
                try {
                    isJwt = RestSecurityManager.isJwtCompliant(isUserCreds);
                } catch (AccessException e) {
                    // clear userName so rest of login modules do not get involved
                    if (state != null) {
                        state.setUserName(null);
                    }
                    return false;
                }
                // Only REST requests are gated here; non-REST requests and credentials that are
                // not ISCredentials go straight on to the Bearer check.
                if (!isJwt) return false;
            }
        }

        boolean userPresent = true;
        boolean passwordPresent = true;

        // Check if username is "Bearer"
        String username = userCreds.getUserName();
        // The comparison ignores case, so "bearer" also qualifies; any other name makes the method
        // fall through to the final return false.
        if (Strings.isEmpty(username)||
            !username.equalsIgnoreCase("Bearer") ) {
            userPresent = false;
        }

        // Check if token present (use as password)
        if(userPresent) {
            String password = null;
            if (null == userCreds.getPassword()) {
                passwordPresent = false;
            } else {
                password = new String(userCreds.getPassword());
            }

            // Without a JWT-shaped password, processJWT is not called on this path and only the
            // debug entry is logged.
            if ( Strings.isEmpty(password)||
                    !JWTUtil.isJWTToken(password)) {
                passwordPresent = false;
            }

            // User and Password present. User = "Bearer" and Password = is a JWT Token.
            if( userPresent && passwordPresent ) {
                /**
                * Check if the JWT has a typ of "at+jwt".
                * If typ is "at+jwt", do not get a user, just return false
                */
                try {
                    JWSHeader jwsHeader = JWTUtil.getJWTHeader(password);
                    Map<String, Object> headerMap = jwsHeader.toJSONObject();
                    String type = (String)headerMap.get("typ");
                    if(!Strings.isEmpty(type) && 
                    	(type.equals("application/at+jwt")||
                    			type.equals("at+jwt"))) {
                        return false;
                    }
                } catch (Exception e) {
                    // A header that cannot be read is only logged; processing continues and
                    // processJWT still decides the outcome.
                    JournalLogger.log(9999, 163,
                            4, "Invalid JWT provided, Failed to obtain header.");
                        }
                // Validate JWT and get the appropriate IS User ID associated with the JWT.
                userId = JWTTokenValidator.processJWT(password);
            } else {
                JournalLogger.logDebugPlus(1, 163);
            }

            /**
            * When claims based JWT authentication is enabled,
            * match the token against the configured system claim sets
            */
            if(Boolean.parseBoolean( System.getProperty( "watt.server.security.useClaimsForJWTAuth", "false"))) {
                // This return comes before the userId check, so in claims mode the result of
                // processJWT does not decide the outcome; a password that fails JWTUtil.isJWTToken
                // yields no matching set and therefore false.
                JournalLogger.logDebugPlus(20, 163);
                return extractAndCompareClaims(password, userCreds);
            }   
    	
            // If we did not get userId, we are halting.
            if (userId == null) {
                JournalLogger.logDebugPlus(2, 163);
                return false;
            }

            // 4 - Set username, set shared state. Return TRUE
            userCreds.setUserName(userId);
            JournalLogger.logDebugPlus(5, 163, userId);

            // The cookie clearing, stateless flag and sharedState entry are repeated in
            // extractAndCompareClaims; keep both copies in step when changing either.
            InvokeState state = InvokeState.getCurrentState();
            if (state.getProtocolInfoIf() instanceof ProtocolState) {
                // remove cookie id from protocol
                ((ProtocolState) state.getProtocolInfoIf()).clearCookieID();
            }
            state.setStatelessSession(true);
            sharedState.put(IS_JWT_LM_SUCCESS, "true");
            return true;
        }
        return false;
    }
    
    /**
     * Below method extract the JWT Claims from token and compare against system Claims Set
     * Method will throw ClaimsLoginException with matched system claims set as reference. 
     * @param token
     * @return false if no system claims set matches
     * @throws ClaimsLoginException
     */
    private boolean extractAndCompareClaims(String token, WebmethodsCredentials userCreds) throws ClaimsLoginException {
        SystemClaimSet matchingClaimSet = getClaimSetUser(token);
        if(matchingClaimSet != null) {
            userCreds.setUserName( matchingClaimSet.getClaimSetName() );
            JournalLogger.logDebugPlus(5, 163, userId);
            InvokeState state = InvokeState.getCurrentState();
            if (state.getProtocolInfoIf() instanceof ProtocolState) {
                ((ProtocolState) state.getProtocolInfoIf()).clearCookieID();
            }
            state.setStatelessSession(true);
            sharedState.put(IS_JWT_LM_SUCCESS, "true");
            ClaimsLoginException claimsLoginException = new ClaimsLoginException(CLAIMS_FOUND);
            claimsLoginException.setSystemClaimsSet(matchingClaimSet);
            throw claimsLoginException;
        }
        return false;
    }

    /**
     * Main method retrieve the system claims set from externally provided token. 
     * Uses the default configured claims set values. 
     * 
     * @param token
     * @return SystemClaimSet
     */
    public static SystemClaimSet getClaimSetUser(String token) {
        JWTClaimsSet jwtClaimsSet = null;
        try {
            // Check if provided a JWT Token
            if (!JWTUtil.isJWTToken(token)) {
                return null;
            }
            jwtClaimsSet = JWTUtil.getClaimsSet(token);
            if (jwtClaimsSet == null) {
                return null;
            }
            Map<String, Object> incomingClaims = jwtClaimsSet.getClaims();
            Iterator<Map.Entry<String, Object>> systemClaimsSetMapIterator = ClaimsConfigurationManager.systemClaimsSetMap
                    .entrySet().iterator();
            return compareClaimsMap(incomingClaims, systemClaimsSetMapIterator);
        } catch (ServiceException e) {
            JournalLogger.logDebugPlus(1, 163);
            return null;
        }
    }

    /**
     * For each configured set it builds a map of expected claims, converted to typed Java values,
     * and compares it to the token's claims with Map.equals. A match therefore needs exactly the
     * same claim names and equal values, so an extra token claim such as iat prevents a match.
     * Example: sub String "user1" and admin Boolean "true" give {admin=true, sub=user1}, which
     * matches a token with only those two claims.
     */
    private static SystemClaimSet compareClaimsMap(Map<String, Object> incomingClaims,
            Iterator<Map.Entry<String, Object>> sytemClaimSetIterator){
        while (sytemClaimSetIterator.hasNext()) {
            // A fresh map for each set keeps claims of an earlier set out of the next comparison.
            Map<String, Object> comparisonMap = new TreeMap<>();
            Map.Entry<String, Object> systemClaimSetEntry = sytemClaimSetIterator.next();
            SystemClaimSet systemClaimSet = (SystemClaimSet) systemClaimSetEntry.getValue();
            HashMap<String, Object> systemClaims = systemClaimSet.getSystemClaims();
            for (Object key : systemClaims.keySet()) {
                SystemClaim systemClaim = (SystemClaim) systemClaims.get(key);
                if (JSON_OBJECT.equals(systemClaim.getDataType())) {
                    try {
                        String value = systemClaim.getClaimValue().toString();
                        // A JSONObject value becomes a nested map. If it fails to parse, the error
                        // is logged and the claim is left out, so that set can then only match a
                        // token that lacks the claim.
                        Map<String, Object> map = geObjectmapper().readValue(value, Map.class);
                        comparisonMap.put(systemClaim.getClaimName(),  map);
                    } catch (JsonProcessingException e) {
                        Server.logError(e);
                    }
                }
                else if (JSON_ARRAY.equals(systemClaim.getDataType())) {
                    List<Object> objectList = new ArrayList<>();
                    Object value = systemClaim.getClaimValue();
                    // Arrays whose elements are all objects are stored as a list of maps; other
                    // arrays are converted element by element through processObjectArray.
                    if(isOnlyJSONObjects(value)){
                        processJsonArray(value, objectList, systemClaim.getClaimName(), comparisonMap);
                    }
                    else{
                        try {
                            Object[] array = geObjectmapper().readValue(value.toString(), Object[].class);
                            processObjectArray(array,  objectList, comparisonMap, systemClaim.getClaimName());
                            comparisonMap.put(systemClaim.getClaimName(), objectList);
                        } catch (JsonProcessingException e) {
                            Server.logError(e);
                        }
                    }
                }
                else if (STRING.equals(systemClaim.getDataType())) {
                    // String.valueOf turns a null configured value into the text "null", not a
                    // null entry.
                    comparisonMap.put(systemClaim.getClaimName(), String.valueOf(systemClaim.getClaimValue()));
                }
                else if (BOOLEAN_VAL.equals(systemClaim.getDataType())) {
                    comparisonMap.put(systemClaim.getClaimName(), Boolean.valueOf(systemClaim.getClaimValue().toString()));
                }
                else if (NUMBER.equals(systemClaim.getDataType())) {
                    // A value containing a dot is read as Double and any other as Long, for
                    // example "3.5" gives 3.5d and "42" gives 42L. Long.equals only matches
                    // another Long, so the chosen type must agree with the incoming claim value.
                    if(systemClaim.getClaimValue().toString().contains(DOT))
                        comparisonMap.put(systemClaim.getClaimName(), Double.parseDouble(systemClaim.getClaimValue().toString()));
                    else
                        comparisonMap.put(systemClaim.getClaimName(), Long.parseLong(systemClaim.getClaimValue().toString()));
                }
            }

            // Map.equals compares entries regardless of the map implementation, so the TreeMap
            // ordering has no effect on the result.
            if (incomingClaims.equals(comparisonMap)) {
                return systemClaimSet;
            }
        }
        return null;
    }
    
    /**
     * Numbers are converted the same way as in compareClaimsMap: with a dot to Double, otherwise
     * to Long. For example [1, 2.5, "x", true] becomes [1L, 2.5d, "x", true]. Null elements and
     * types not listed here are skipped.
     */
    private static void processObjectArray(Object[] objArray, List<Object> objList, Map<String, Object> comparsisonMap, String claimName) {
        if(objArray !=null){
            for(Object obj:objArray) {
                if(obj instanceof Number){
                    if(obj.toString().contains(DOT))
                        objList.add(Double.parseDouble(obj.toString()));
                    else
                        objList.add(Long.parseLong(obj.toString()));
                }
                else if(obj instanceof String){
                    objList.add((String)obj);
                }
                else if(obj instanceof Boolean){
                    objList.add((Boolean)obj);
                }
                else if(obj instanceof Map){
                    objList.add((Map<String,?>)obj);
                }
                else if(obj instanceof List){
                    objList.add((List<?>)obj);
                }
                
            }
            
        }
    }
    
    /**
     * Returns false as soon as one element of the parsed value is not a JSON object; an empty
     * array passes and is treated as an array of objects.
     */
    private static boolean isOnlyJSONObjects(Object value){
        ObjectMapper mapper = new ObjectMapper();
        boolean isOnlyJSONObjects = true;
        try {
            JsonNode root = mapper.readTree(value.toString());
            for(JsonNode element: root) {
                if(!element.isObject()) {
                    return false;
                }
            }
        } catch (JsonProcessingException e) {
            Server.logError(e);
        } 
        return isOnlyJSONObjects;
    }
    
    /**
     * Parses the whole value as a list of string-keyed maps and stores it under claimName.
     */
    private static void processJsonArray(Object obj, List<Object> objList, String claimName, Map<String, Object> comparisonMap) {
        try {
            List<Map<String, Object>> list = geObjectmapper().readValue(obj.toString(), new TypeReference<List<Map<String, Object>>>() {});
            comparisonMap.put(claimName,  list);
        } catch (JsonProcessingException e) {
            Server.logError(e);
        }
    }
    
    /**
     * Builds a new mapper on each call with USE_LONG_FOR_INTS, so integers inside configured JSON
     * values come back as Long, matching the Long conversion used elsewhere in this class.
     */
    private static ObjectMapper geObjectmapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.enable(DeserializationFeature.USE_LONG_FOR_INTS);
        return mapper;
    }
}
