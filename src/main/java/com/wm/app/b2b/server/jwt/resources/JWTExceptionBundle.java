/*
 * Defines the message keys and English templates for JWT errors, such as a negative skew in
 * JWTIssuerSkewMapping.setIData, which throws a ValidationException naming this class and
 * JWT_SKEW_INVALID. Each key is the decimal string of a numeric code, "9001" through "9029", and
 * the contents table pairs each key with a template whose positional placeholders, such as {0} and
 * {1}, are filled from the arguments given with the error. The getters return fixed values that
 * hold for every message in the bundle.
 */
package com.wm.app.b2b.server.jwt.resources;

import com.wm.util.B2BListResourceBundle;

public class JWTExceptionBundle extends B2BListResourceBundle
{
    /**
     * String.valueOf turns each code into its key string, so 9001 becomes "9001". A new code must
     * stay unique and needs its own row in contents, or this bundle has no template for it.
     */
    public static final String JWT_INIT_ERROR = String.valueOf(9001);
    public static final String JWT_ISSUER_CERT_MAPPING_ALREADY_PRESENT = String.valueOf(9002);
    public static final String JWT_ISSUER_CERT_MAPPING_NOT_FOUND = String.valueOf(9003);
    public static final String JWT_ISSUER_DOES_NOT_EXIST = String.valueOf(9004);
    public static final String JWT_ISSUER_ALREADY_EXISTS = String.valueOf(9005);
    public static final String JWT_ISSUER_IN_USE = String.valueOf(9006);
    public static final String JWT_AUDIENCE_INVALID = String.valueOf(9007);
    public static final String JWT_ISSUER_CERT_MAPPING_NOT_FOUND_FOR_KEY = String.valueOf(9008);
    /**
     * JWTIssuerSkewMapping throws this key with null arguments, so its template has no
     * placeholders and must not gain any.
     */
    public static final String JWT_SKEW_INVALID = String.valueOf(9009);
    public static final String JWT_MISSING_PARAM_NAME = String.valueOf(9010);
    public static final String JWT_UNSUPPORTED_ALGORITHM = String.valueOf(9011);
    public static final String JWT_INVALID_EXPIRATION = String.valueOf(9012);
    public static final String JWT_INVALID_NOTBEFORETIME = String.valueOf(9013);
    public static final String JWT_NOT_VALID_STRINGORURI = String.valueOf(9014);
    public static final String JWT_INVALID_DATE = String.valueOf(9015);
    public static final String JWT_NO_ISSUER_CERT_MAPPING = String.valueOf(9016);
    public static final String JWT_VERIFICATION_FAILED_USING_ISSUER_CERT_MAPPING = String.valueOf(9017);
    public static final String JWT_NO_CERTIFICATE = String.valueOf(9018);
    public static final String JWT_NO_PUBLIC_KEY = String.valueOf(9019);
    public static final String JWT_INVALID_JWTSTRING = String.valueOf(9020);
    public static final String JWT_INVALID_DATATYPE = String.valueOf(9021);
    public static final String JWT_INVALID_JSONOBJECT = String.valueOf(9022);
    public static final String JWT_INVALID_JSON = String.valueOf(9023);
    public static final String JWT_INVALID_JSONARRAY = String.valueOf(9024);
    public static final String JWT_INVALID_TYPE = String.valueOf(9025);
    public static final String JWT_INVALID_NUMBER = String.valueOf(9026);
    public static final String JWT_INVALID_HEADER = String.valueOf(9027);
    public static final String JWT_JWKS_RESPONSE_MISSING_KEYS = String.valueOf(9028);
    /**
     * Last code in use. A new constant would take the next number, 9030.
     */
    public static final String JWT_PUBLIC_KEYS_SYNC_INTERVAL_INVALID = String.valueOf(9029);

    
    /**
     * Each row is {key, template}, and a template's placeholder numbers set the order of the
     * arguments a thrower must pass. For example, JWT_NO_CERTIFICATE expects the truststore alias
     * as {0} and the certificate alias as {1}.
     */
    static final Object[][] contents =
    {
     {JWT_INIT_ERROR, "Error occured while loading the JSON Web Token (JWT) configuration: {0}."},
     {JWT_ISSUER_CERT_MAPPING_ALREADY_PRESENT, "Mapping between the issuer \"{0}\" and certificate alias \"{1}\" already exists."},
     {JWT_ISSUER_CERT_MAPPING_NOT_FOUND, "No mapping found for the specified issuer \"{0}\" and certificate alias \"{1}\"."},
     {JWT_ISSUER_DOES_NOT_EXIST, "Issuer \"{0}\" does not exist."},
     {JWT_ISSUER_ALREADY_EXISTS, "Issuer \"{0}\" already exists."},
     {JWT_ISSUER_IN_USE, "Cannot delete the Issuer \"{0}\". Remove all the mappings for the Issuer \"{1}\" and try again."},
     {JWT_AUDIENCE_INVALID, "Error modifying audience. Audience can either be a string or a URI value. Set correct value."},
     {JWT_ISSUER_CERT_MAPPING_NOT_FOUND_FOR_KEY, "Issuer certificate mapping \"{0}\" not found."},
     {JWT_SKEW_INVALID, "Skew must be a non-negative integer"},
     {JWT_MISSING_PARAM_NAME, "Missing required parameter: {0}"},
     {JWT_UNSUPPORTED_ALGORITHM, "Unsupported algorithm:{0}. Supported algorithms are RS512,RS384,RS256."},
     {JWT_INVALID_EXPIRATION, "Invalid expirationTime value: {0}, Specify a date/time after the current date/time."},
     {JWT_INVALID_NOTBEFORETIME, "Invalid notBeforeTime value: {0},  Specify a date/time equal to or after the current date/time."},
     {JWT_NOT_VALID_STRINGORURI, "Invalid URI: {0}."},
     {JWT_INVALID_DATE, "Invalid date format: {0}, Supported date format is dd/MM/yyyy HH:mm:ss."},
     {JWT_NO_ISSUER_CERT_MAPPING, "JWT verification failed, could not find public key to verify JWT."},
     {JWT_VERIFICATION_FAILED_USING_ISSUER_CERT_MAPPING, "The JWT signature could not be verified by any of the certificates mapped to the JWT issuer {0}."},
     {JWT_NO_CERTIFICATE, "Failed to obtain certificate using truststore alias \"{0}\" and certificate alias \"{1}\"."},
     {JWT_NO_PUBLIC_KEY, "Failed to obtain public key using truststore alias \"{0}\" and certificate alias \"{1}\"."},
     {JWT_INVALID_JWTSTRING, "Invalid JWT provided, Failed to parse the provided JWT string."},
     {JWT_INVALID_DATATYPE, "Could not convert \"{0}\" to \"{1}\"."},
     {JWT_INVALID_JSONOBJECT, "JSON entity \"{0}\" is not a valid JSON object."},
     {JWT_INVALID_JSON, "Invalid JSON: {0}."},
     {JWT_INVALID_JSONARRAY, "JSON entity \"{0}\" is not a valid JSON array."},
     {JWT_INVALID_TYPE, "Invalid type supplied: \"{0}\", supported values for type are String,Number,Boolean,JSONArray,JSONObject."},
     {JWT_INVALID_NUMBER, "Could not convert \"{0}\" to Number. {1}"},
     {JWT_INVALID_HEADER, "Invalid JWT provided, Failed to obtain header."},
     {JWT_JWKS_RESPONSE_MISSING_KEYS, "jwks_uri {0} did not return any keys."},
     {JWT_PUBLIC_KEYS_SYNC_INTERVAL_INVALID,"The JSON Web Key Set download interval must be specified in minutes, ranging from a minimum of 1 minute to a maximum of 43,200 minutes (30 days)."}
    };

    /**
     * Holds no per-instance state: every instance reads the same static contents table.
     */
    public JWTExceptionBundle()
    {
    }

    public String getProdComponent()
    {
        return "S";
    }

    /**
     * Like getProdComponent, this returns a constant that does not depend on the message key.
     */
    public int getFacility()
    {
        return 163;
    }

    public Object[][] getContents()
    {
        // Returns the shared static array itself, not a copy, so a caller that changes a row
        // changes that message for every instance.
        return contents;
    }

}
