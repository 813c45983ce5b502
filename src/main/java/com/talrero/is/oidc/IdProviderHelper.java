package com.talrero.is.oidc;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.SignedJWT;
import com.talrero.is.resources.OIDCResourceBundle;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.util.Base64;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataJSONCoder;
import com.wm.util.i18n.MessageFormatter;

import java.io.ByteArrayInputStream;
import java.security.PrivateKey;
import java.text.ParseException;
import java.util.Date;
import java.util.ResourceBundle;

/**
 * Convenience class to handle ID Tokens and similar JWT objects. 
 */
public class IdProviderHelper
{
	/** JWT issuer field */
    public static final String ISSUER             = "iss";
    
    /** JWT subject field */
    public static final String SUBJECT            = "sub";
    
    /** expiration field */
    public static final String EXPIRE_TIME        = "exp";
    
    /** issue field */
    public static final String ISSUE_TIME         = "iat";
    
    /** not before field */
    public static final String NOT_BEFORE_DATE    = "nbf";
    
    /** JWT audience field */
    public static final String AUDIENCE           = "aud";
    
    /** principal field */
    public static final String PRINCIPAL          = "prn";
    
    /** JWT id (token id) field */
    public static final String JWTID              = "jti";
    
    /** type field */
    public static final String TYPE               = "typ";
    
    /** authorized party (for multiple audience) field */
    public static final String AUTH_PARTY         = "azp";
    
    /** asserted claim value field */
    public static final String ASSERTED_CLAIM_VALUE = "acr";
    
    /** max age field */
    public static final String MAX_AGE            = "max_age";
    
    /** authentication time field */
    public static final String AUTH_TIME          = "auth_time";
    
	public static ResourceBundle getBundle()
	{		
		return BundleUtil.getBundle(OIDCResourceBundle.class.getName(), InvokeState.getCurrentLocale());		
	}

	public static String formatMessage(String key, Object... args)
	{
		// Throws if the key is absent from the bundle; every key passed here has to exist for the
		// current locale.
		String msg = getBundle().getString(key);
		StringBuilder sb = new StringBuilder();
		// The key is prefixed in brackets, e.g. "[ISS.0019.7007] ...", so the message code stays
		// visible whatever the locale.
		sb.append('[').append(key).append("] ");		
		// A null args array leaves the pattern unformatted; a call with no varargs passes an empty
		// array, which still goes through the formatter.
		sb.append(args == null ? msg : MessageFormatter.format(msg, args));		
		return sb.toString();
	}

	/**
	 * Gets the claims from the JWT access token.
	 * 
	 * @param accessToken must be a JWT and if not a valid JWT, null will be returned.
	 * @param provider the provider configuration data
	 * @return the claims or null
	 */
	public static IData getClaimsIfJWT(String accessToken, IdProvider provider)
	{
		try
		{
			// Parses without checking the signature; these claims are informational only and are
			// not validated here.
			JWT jwt = JWTParser.parse(accessToken);
			Base64URL[] parts = jwt.getParsedParts();
			// Only the claims part is read, as index 1.
			if( parts.length > 1 ) // All JWT's should have at least two parts.  Otherwise, this is not a JWT.
			{
				// The part is decoded from its JSON string form to get the claims JSON text.
				String claimsStr = Base64.decodeUTF8(parts[1].toJSONString());
				IData claims = convertTokenToIData(claimsStr, false);
				return claims;
			}
			else
			{
				String msg = String.format("access_token from %s is not a valid JWT", provider.getName());
				JournalLogger.logDebugPlus(3,
	    	           9999,
	    	           12,
	    	           msg);
			}
		}
		catch (OpenIDRedirectionException | ParseException pe)
		{
			// accessToken is not a JWT.  This is allowed but logged.
			String msg = String.format("access_token from %s is not a valid JWT. (%s)",
                    provider.getName(),
                    pe.getLocalizedMessage());
			JournalLogger.logDebugPlus(3,
                    9999,
                    12,
                    msg);
		}

		// Reached on both the too-few-parts path and the parse-failure path; callers have to
		// handle null.
		return null;
	}

	/**
	 * Processes the JWT ID Token string.  The format, signature, issuer, etc. is checked.
	 * 
	 * @param idToken the JSON Web Token (Base64)
	 * @param provider 	the provider configuration data (needed for validation)
	 * @return	the resulting claims
	 * @throws OpenIDRedirectionException
	 */
    public static IData processIdToken(String idToken, IdProvider provider)
            throws OpenIDRedirectionException
    {
        return processToken(idToken, provider, true);
    }
    
    /**
     * Process the UserInfo JWT (Token).  The format, signature, issuer, etc. is checked.
     * 
     * @param userInfo the JSON Web Token (Base64)
     * @param provider the provider configuration data (needed for validation)
     * @return the resulting claims
     * @throws OpenIDRedirectionException
     */
    public static IData processUserInfoToken(String userInfo, IdProvider provider)
    		throws OpenIDRedirectionException
    {
    	return processToken(userInfo, provider, false);
    }
    
    /**
     * Processes an ID Token or UserInfo Token.  This is shared processing.
     * 
     * @param idToken the JWT token to be process (base64)
     * @param provider the provider configuration data (needed for validation)
     * @param requestingIDToken indicate if the token is an ID Token or a UserInfo Token.  An ID Token
     *        is being processed if the value is true.
     * @return the resulting claims
     * @throws OpenIDRedirectionException
     */
    private static IData processToken(String idToken, IdProvider provider, boolean requestingIDToken)
    		throws OpenIDRedirectionException
    {
        IData       tokenClaims = IDataFactory.create();
        JWT         jwt         = null;
        // The signature is checked before parsing so that an unsigned or badly signed token never
        // reaches claim validation. The returned string is the same token.
        String      tok         = IdProviderHelper.verifyRSASign(idToken, provider, requestingIDToken);  // Verify signature, which throws an exception when it is unauthorized.
        
        try
        {
            jwt = JWTParser.parse(tok);
        }
        catch (Exception e)
        {
            String msg = "Error processing " + (requestingIDToken ? "ID Token": "UserInfo Token"); 
            String ex  = Server.getErrorText(e);
            
            // log debug exception, and throw new
            JournalLogger.logDebugPlus(3,
                                       9999,
                                       12,
                                       msg + "\n" + ex);
    		throw newOpenIDRedirectionException(e);
    	}
        
        Base64URL[] parts = jwt.getParsedParts();
        String[]   jsonParts = new String[parts.length]; // Decoded Base64 JSON parts
        
        // A parsed JWT always has more than one part, so the claims index read below is in range
        // whenever this branch runs.
        if( parts.length > 0 )
        {
            for(int i = 0; i < parts.length; ++i)
            {
                jsonParts[i] = Base64.decodeUTF8(parts[i].toJSONString());
            }
            
            // Only the header and claims parts are decoded here; the claims are at index 1.
            tokenClaims = convertTokenToIData(jsonParts[1], requestingIDToken);
            
			try
			{
				if (requestingIDToken) 
				{
					validateIDToken(tokenClaims, provider);
				} 
				else 
				{
					validateUserInfoToken(tokenClaims, provider);
				}
			}
			catch (OpenIDRedirectionException ore) 
			{
				// Rethrown as is so that validation messages keep their specific code and are not
				// reduced to a generic message.
				throw ore;
			} 
			catch (Throwable t) 
			{
				String msg = "Error processing " + (requestingIDToken ? "ID Token" : "UserInfo Token");
				String ex = Server.getErrorText(t);
				// log debug exception, and throw new
				JournalLogger.logDebugPlus(3, 9999,
						12, msg + "\n" + ex);
				throw newOpenIDRedirectionException(t);
			}
        }
        else
        {
            String description =
                    formatMessage("ISS.0019.7020",
                    		requestingIDToken ? "ID Token" : "UserInfo Token",  // JWT type
                    		provider.getName());
            JournalLogger.logDebugPlus(3,
                                       9999,
                                       12,
                                       description);
            
            // Formats the type name and provider name into the message; the error is returned as a
            // 401 carrying server_error.
            throw IdProviderCommunicator.createException("401", "Unauthorized", "server_error", description, null);
        }
         
        return tokenClaims;
    }

    /**
     * Verifies that the signature for the given token is an RSA signature.
     * 
     * Obtains the public key from the SignedJWT HEADER kid field and associated URI.
     * 
     * @param token jwt to be verified in base64 format.
     * @param provider the provider configuration data (needed for validation)
     * @param requestingIDToken indicate if the token is an ID Token or a UserInfo Token.  An ID Token
     * is being processed if the value is true.
     * @return same as token
     * @throws OpenIDRedirectionException if unable to perform RSA verification
     */
	public static String verifyRSASign(String token, IdProvider provider, boolean requestingIDToken)
			throws OpenIDRedirectionException
	{

		SignedJWT jwsObject = null;

		if (provider == null) 
		{
			throw new IllegalArgumentException("provider is null");
		}

		if (token == null || token.length() == 0)
		{
			throw createTokenProcessingException(null, requestingIDToken, "ISS.0019.7016");
		}

		try 
		{
			jwsObject = SignedJWT.parse(token);
			// The key is picked by the header "kid". A token without one fails in getPublicKey
			// before any verification is attempted.
			RSASSAVerifier verifier = new RSASSAVerifier(getPublicKey(provider, jwsObject.getHeader().getKeyID(), requestingIDToken));
			boolean sigVerified = jwsObject.verify(verifier);

			if (!sigVerified)
			{
				// A failed signature becomes a 401 with code 7006. The OpenIDRedirectionException
				// catch below lets it pass through unchanged.
				throw createTokenProcessingException(null, requestingIDToken, "ISS.0019.7006");
			}
		} 
		catch (OpenIDRedirectionException ore) 
		{
			throw ore;
		} 
		catch (Throwable t) 
		{
			// Any other failure, such as a parse error or key mismatch, is turned into an
			// OpenIDRedirectionException that keeps the original stack trace.
			throw newOpenIDRedirectionException(t);
		}

		return token;
	}    

    /**
     * Signs given JWS Object using provider's information.
     * 
     * @param token the token to be signed
     * @param provider the provider configuration data (needed for validation)
     * @return the signed token
     * @throws OpenIDRedirectionException
     */
    public static final JWSObject signToken(JWSObject token, IdProvider provider, boolean requestingIDToken)
            throws OpenIDRedirectionException
    {
        try 
        {
            // The signing key comes from the provider's configured keystore alias and key alias;
            // RSASSASigner requires an RSA key.
            PrivateKey        key    = ISKeyStoreAccessorUtil.getPrivateKeyEntry(
                                                provider.getSignedKeyStoreAlias(),
                                                provider.getSignedKeyAlias()).getPrivateKey();
            RSASSASigner signer = new RSASSASigner(key);
            
            token.sign(signer);
            
            return token;
        }
        catch (OpenIDRedirectionException ore) { throw ore; }
        catch (JOSEException je)
        {
        	// Signing failures from the JOSE library get their own message code, 7037. Other
        	// throwables are wrapped generically.
        	throw createTokenProcessingException(je, requestingIDToken, "ISS.0019.7037");
        }
        catch (Throwable t)
        {
        	throw newOpenIDRedirectionException(t);
        }
    }

    /**
     * Converts the given JSON string representation to an IData object.
     * 
     * @param tokenStr	the string to be converted
     * @param requestingIDToken indicate if the token is an ID Token or a UserInfo Token.  An ID Token
     * is being processed if the value is true.
     * @return IData representation of given JSON string
     * @throws OpenIDRedirectionException
     */
    private static IData convertTokenToIData(String tokenStr, boolean requestingIDToken)
            throws OpenIDRedirectionException
    {
		// A null input yields null rather than an exception; callers may get null claims.
		if (tokenStr == null) 
		{
			return null;
		}

		// Converts with the platform default charset. Characters outside that charset may change
		// before JSON decoding.
		ByteArrayInputStream is = new ByteArrayInputStream(tokenStr.getBytes());
		IData d = null;

		try 
		{
			d = new IDataJSONCoder().decode(is);
		} 
		catch (Exception e)
		{
			throw createTokenProcessingException(e, requestingIDToken, "ISS.0019.7038");
		}

		return d;
    }

	/**
	 * Obtains the public key to be used in verifying ID Token signature.
	 * 
	 * @param provider the provider configuration data (needed for validation)
	 * @param keyId the Key ID
	 * @param requestingIDToken indicate if the token is an ID Token or a UserInfo Token.  An ID Token
	 * is being processed if the value is true.
	 * @return the RSA public key
	 * @throws OpenIDRedirectionException
	 */
	private static RSAKey getPublicKey(IdProvider provider, String keyId, boolean requestingIDToken)
			throws OpenIDRedirectionException 
	{		
		
		if (keyId == null) 
		{		
			throw createTokenProcessingException(null, requestingIDToken, "ISS.0019.7039");
		}

		try 
		{
			// The communicator returns the provider's key for this kid as JWK JSON, which
			// RSAKey.parse then reads.
			String jwt = provider.getCommunicator().getProviderKey(keyId);
			return RSAKey.parse(jwt);
		} 
		catch (OpenIDRedirectionException ore)
		{
			throw ore;
		}
		catch (Exception e) 
		{
			// A lookup failure or a non-RSA or malformed JWK is reported as a 401 naming the kid
			// and the provider.
			String description = formatMessage("ISS.0019.7040", keyId, provider.getName()); 			
			throw IdProviderCommunicator.createException(e, "401", "Unauthorized", "server_error", description, null);
		}
	}
    
    
    /**
     * Validate ID Token against this provider.
     * 
     * @param token the token to be validated
     * @param provider	the provider configuration data (needed for validation)
     * @throws OpenIDRedirectionException
     * @throws ThirdPartyAuthRequiredException
     */
    public static void validateIDToken(IData token, IdProvider provider)
            throws OpenIDRedirectionException,
            ThirdPartyAuthRequiredException
    {
        // Gather the claims and compare them against the provider
        IDataMap tok         = new IDataMap(token);
        Object   issuer      = tok.get(ISSUER);
        Object   audience    = tok.get(AUDIENCE);
        Object   authparty   = tok.get(AUTH_PARTY);
        Object   expiretime  = tok.get(EXPIRE_TIME);
        Object   issuetime   = tok.get(ISSUE_TIME);
        Object   assertedclaimvalue
                             = tok.get(ASSERTED_CLAIM_VALUE);
        Object   maxage      = tok.get(MAX_AGE);
        Object   authtime    = tok.get(AUTH_TIME);
        String   clientid    = provider.getClientId();
        
        // Hard requirements are enforced without configuration.  Process the issuer...
        if (!validate(issuer, provider.getIssuer()))
        {
        	String msg = IdProviderHelper.formatMessage("ISS.0019.7007", IdProviderHelper.getValue(issuer));
            throw IdProviderCommunicator.createException("401",
                                                         "Unauthorized",
                                                         "server_error",
                                                         msg,
                                                         null);
        }
        
        // Process the audience
        if (!validate(audience, clientid))
        {
        	String msg = IdProviderHelper.formatMessage("ISS.0019.7008", IdProviderHelper.getValue(audience));
            throw IdProviderCommunicator.createException("401",
                                                         "Unauthorized",
                                                         "server_error",
                                                         msg,
                                                         null);
        }
        
        // If multiple audiences are specified, the authorized party claim is required
        if (audience instanceof String[] && ((String[])audience).length > 1 && authparty == null)
        {
        	String msg = IdProviderHelper.formatMessage("ISS.0019.7009", IdProviderHelper.getValue(audience));
            throw IdProviderCommunicator.createException("401",
                                                         "Unauthorized",
                                                         "server_error",
                                                         msg,
                                                         null);
        }
        
        // If the authorized party claim is included, make sure this is the provider client id
        if (authparty != null && !validate(authparty, clientid))
        {
        	String msg = IdProviderHelper.formatMessage("ISS.0019.7010", 
        			new Object[] {IdProviderHelper.getValue(authparty), clientid});
            throw IdProviderCommunicator.createException("401",
                                                         "Unauthorized",
                                                         "server_error",
                                                         msg,
                                                         null);
        }
        
        // Process the expiration time (and the max age, if specified)
        long curtime = System.currentTimeMillis();
        // A missing or unparsable exp converts to -1, which is always earlier than the current
        // time, so the token is rejected as expired.
        long exptime = convertTime(expiretime);
        if (curtime > exptime)
        {
        	String msg = IdProviderHelper.formatMessage("ISS.0019.7011", 
        			new Object[] {new Date(exptime).toString(), new Date(curtime).toString()});
            throw IdProviderCommunicator.createException("401",
                                                         "Unauthorized",
                                                         "server_error",
                                                         msg,
                                                         null);
        }
        
        // The provider max age is in seconds, e.g. 300 becomes 300000 ms. A value of 0 or less
        // disables the issued-at age check.
        long tokenage = provider.getMaxAge() * 1000L;
        if( tokenage > 0 )
        {
            long toktime = convertTime(issuetime);
            long tokdur  = curtime - toktime;
            
            // A token with an iat in the future gives a negative duration and is rejected. A
            // missing iat converts to -1, giving a huge age that is rejected.
            if( tokdur < 0 || tokdur > tokenage )
            {
            	String msg = IdProviderHelper.formatMessage("ISS.0019.7012", 
            			new Object[] {new Date(toktime).toString(), new Date(curtime).toString(),
            			Long.toString(tokenage / 1000)});
                throw IdProviderCommunicator.createException("401",
                                                             "Unauthorized",
                                                             "server_error",
                                                             msg,
                                                             null);
            }
        }
        
        // Process asserted claim value
        String[] acrValsSupported = provider.getAcr_values_supported();
        // An empty or null list of supported acr values accepts any acr, including a missing one.
        if (!validate(assertedclaimvalue, acrValsSupported))
        {
        	String msg = IdProviderHelper.formatMessage("ISS.0019.7013", 
        			new Object[] {IdProviderHelper.getValue(assertedclaimvalue), IdProviderHelper.getValue(acrValsSupported)});
            throw IdProviderCommunicator.createException("401",
                                                         "Unauthorized",
                                                         "server_error",
                                                         msg,
                                                         null);
        }
      
        // Process the maximum authentication age, if specified
        if( maxage != null )
        {
            // The authentication time had better exist if the max age is present!
            if (authtime == null)
            {
            	String msg = IdProviderHelper.formatMessage("ISS.0019.7014", (Object[]) null);
                throw IdProviderCommunicator.createException("401",
                                                             "Unauthorized",
                                                             "server_error",
                                                             msg,
                                                             null);                
            }
            
            // max_age is read from the token claims, not from provider config, and converted from
            // seconds to ms. An unparsable value becomes -1, so any auth time fails.
            long age   = convertTime(maxage);
            long atime = convertTime(authtime);
            long authdur  = curtime - atime;
            
            if( authdur > age )
            {
            	String msg = IdProviderHelper.formatMessage("ISS.0019.7015", 
            			new Object[] {IdProviderHelper.getValue(maxage), new Date(atime).toString(), new Date(curtime).toString()});
                throw IdProviderCommunicator.createException("401",
                                                             "Unauthorized",
                                                             "server_error",
                                                             msg,
                                                             null);                
            }
        }
    }
    
    /**
     * Validates UserInfo Token.
     * 
     * @param tokenClaims the token to be validated
     * @throws OpenIDRedirectionException
     */
    public static void validateUserInfoToken(IData tokenClaims, IdProvider provider)
            throws OpenIDRedirectionException
    {
        IDataMap tok = new IDataMap(tokenClaims);
        // A blank sub is treated the same as a missing one.
        String sub = tok.getAsNonEmptyString(SUBJECT);
        
        if( sub == null )
        {
        	String msg = IdProviderHelper.formatMessage("ISS.0019.7025", (String)null); // sub field is required
            throw IdProviderCommunicator.createException("401",
                                                         "Unauthorized",
                                                         "server_error",
                                                         msg,
                                                         null);
        }
        
        String iss = tok.getAsNonEmptyString(ISSUER);
        
        // iss and aud are optional in a UserInfo token. They are checked only when present and
        // non-empty.
        if( iss != null && !validate(iss, provider.getIssuer()) )
        {
        	String msg =
                    IdProviderHelper.formatMessage("ISS.0019.7026",
                                                   IdProviderHelper.getValue(iss),  // Actual
                                                   provider.getIssuer());           // Expected
            throw IdProviderCommunicator.createException("401",
                                                         "Unauthorized",
                                                         "server_error",
                                                         msg,
                                                         null);
        }

        // Read as a single string, so aud is compared as a single value.
        String aud = tok.getAsNonEmptyString(AUDIENCE);
        
        if( aud != null )
        {
            String clientid = provider.getClientId();
            
            if (!validate(aud, clientid))
            {
            	String msg =
	                IdProviderHelper.formatMessage("ISS.0019.7027",
	                                               IdProviderHelper.getValue(aud),        // Actual
	                                               clientid);           // Expected
	            throw IdProviderCommunicator.createException("401",
	                                                         "Unauthorized",
	                                                         "server_error",
	                                                         msg,
	                                                         null);
            }
        }
    }
    
    /**
     * Returns the string representation of the given object.
     * 
     * @param obj
     * @return string value
     */
    public static String getValue(Object obj)
    {
        if (obj == null)
        {
            // Returns the literal text "null" so that messages never show an empty substitution.
            return "null";
        }
        else
        {
        	String value;
            
            if( obj instanceof String )
            {
                value = (String)obj;
            }
            else if( obj instanceof String[] )
            {
                // Arrays are joined for messages, e.g. {"a","b"} becomes "a, b".
                value = String.join(", ", (String[])obj);
            }
            else
            {
                value = String.valueOf(obj);
            }
            
            return value;
        }
    }
    
    /**
     * Converts given time to Milliseconds, where time is currently time in seconds
     * passed in as a String or Long.
     * 
     * @param time	the time to be converted
     * @return time in Milliseconds 
     */
    public static long convertTime(Object time)
    {
    	// -1 stands for missing or unparsable; callers compare it as a timestamp in ms.
    	if (time == null)
    		return -1;
    	
    	if( time instanceof String )
        {
	        try
	        {
	            Long t = Long.valueOf(((String)time).toString());
	            
	            // Converts seconds to ms, e.g. "1700" becomes 1700000. Very large values can
	            // overflow silently.
	            return t * 1000L;
	        }
	        catch(Exception e)
	        {
	            return -1;
	        }
        }
    	else if( time instanceof Long )
    	{
    		return ((Long)time).longValue() * 1000L;
    	}
    	else
    	{
    		// Other Number types go through toString. A decimal such as "1.5" fails to parse and
    		// returns -1.
    		try
	        {
	            Long t = Long.valueOf(time.toString());
	            
	            return t * 1000L;
	        }
	        catch(Exception e)
	        {
	            return -1;
	        }
    	}
    }
    
    /**
     * Validates the given claim value against the allowed value.
     * 
     * @param claim	claim to be validated
     * @param allowedVal the valid value
     * @return true if the claim is valid
     */
    public static boolean validate(Object claim, String allowedVal)
    {
        // no allowed value specified
        if (allowedVal == null)
        {
            return true;
        }
        
        // no claim specified by server, although allowed value specified
        if (claim == null)
        {
            return false;
        }
        
        // for multi-valued claim, compare each claim value against the allowed value
        if( claim instanceof String[] )
        {
            for(String c : (String[])claim )
            {
                // Comparison is exact and case-sensitive. A null element in the array would throw
                // here.
                if( c.equals(allowedVal) )
                {
                    return true;
                }
            }
            
            return false;
        }
        
        // for single-valued claim, compare the claim against the allowed value
        if( claim instanceof String )
        {
            return claim.equals(allowedVal);
        }
        
        // Claims that are neither a String nor a String[] never match.
        return false;
    }
    
    /**
     * Validates the given claim value against the allowed values
     * 
     * @param claim	claim to be validated
     * @param allowedVals the valid values
     * @return true if the claim is valid
     */
    protected static boolean validate(Object claim, String[] allowedVals)
    {
        // no allowed values
        if (allowedVals == null || allowedVals.length == 0 )
        {
            return true;
        }
        
        // no claim but there are allowed values
        if (claim == null)
        {
            return false;
        }
        
        // Matches if any allowed value matches the claim, or any element of the claim when it is
        // multi-valued.
        for( String s : allowedVals )
        {
            if (validate(claim, s))
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Creates the invalid token exception with the given error code
     * 
     * @param t the throwable exception
     * @param requestingIDToken indicate if the token is an ID Token or a UserInfo Token.  An ID Token
     * is being processed if the value is true.
     * @param code the error code
     * @return Open ID exception
     */
    private static OpenIDRedirectionException createTokenProcessingException(Throwable t, boolean requestingIDToken, String code)
    {
    	String tkn = (requestingIDToken ? "ID Token" : "UserInfo Token");
    	String msg = formatMessage(code, tkn);
    	return 
    		IdProviderCommunicator.createException(t, "401", "Unauthorized", "server_error", msg, null); 	
    }
    
    /**
     * Converts the given throwable exception 
     * @param t	the throwable exception
     * @return Open ID exception
     */
    private static OpenIDRedirectionException newOpenIDRedirectionException(Throwable t)
    {
    	OpenIDRedirectionException redirEx = null;
        
    	// An existing OpenIDRedirectionException is returned unchanged so that its code and
    	// message are not wrapped twice.
    	if( t instanceof OpenIDRedirectionException )
    	{
    		redirEx = (OpenIDRedirectionException)t;    	
    	}
    	else
    	{    	
	    	// Only the message and stack trace are carried over; the original exception is not
	    	// attached as the cause.
	    	OpenIDRedirectionException ex = new OpenIDRedirectionException(t.getLocalizedMessage());
	        ex.setStackTrace(t.getStackTrace());
	        redirEx = ex;
    	}
    	
    	return redirEx;
    }
}
