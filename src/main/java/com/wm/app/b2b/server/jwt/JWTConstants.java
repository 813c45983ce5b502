/*
 * Key names and codes shared by the JWT configuration code. The first group names the config file
 * and the top-level entries it stores. The next groups name the fields inside those entries and
 * the standard token claims. The last group holds numeric message codes. The private constructor
 * blocks instantiation, so the constants are only reached statically.
 */
package com.wm.app.b2b.server.jwt;

public final  class JWTConstants {
	
	/**
	 * JWTConfigManager resolves this name inside the JWT directory to find the file that backs its
	 * registry.
	 */
	public static final String JWT_CNF = "jwt.cnf"; 
	/**
	 * These three values are also the keys written to the saved config, so renaming one stops
	 * existing saved entries from loading.
	 */
	public static final String GLOBAL_SETTINGS = "globalSettings"; 
	public static final String ISSUER_CERT_MAPPINGS = "issuerCertificateMappings"; 
	public static final String TRUSTED_ISSUERS = "trustedIssuers";

	/**
	 * "audience" is the settings key for the expected audience, while AUD_CLAIM is the standard
	 * claim name inside a token.
	 */
	public static final String AUDIENCE_CLAIM = "audience";
	public static final String AUD_CLAIM = "aud";
	public static final String ISSUER = "issuer";
	public static final String DESCRIPTION = "description";
	public static final String JWKS_URL = "jwksUrl";
	
	public static final String JWT_PUBLIC_KEYS_SYNC_CRON_JOB = "JWT Public Keys Sync";
	public static final String JWT_PUBLIC_KEYS_SYNC_INTERVAL = "jwtPublicKeysSyncInterval";
    
    public static final String TRUSTSTORE_ALIAS = "truststoreAlias";
    public static final String CERTIFICATE_ALIAS = "certificateAlias";
    
    public static final String MESSAGE="message";
	public static final String STATUS="status";
	
	public static final String ERROR = "Error";
	public static final String SUCCESS = "Success";
	
	public static final String MAX_GLOBAL_SKEW = "maxGlobalSkew";
	/**
	 * JWTConfigManager reads this key from each skew entry and stores -1 when the entry has no
	 * value.
	 */
	public static final String MAX_ISSUER_SKEW = "maxIssuerSkew";
	public static final String ISSUER_SKEW_MAPPINGS = "issuerSkewMappings";
	
	// Claims
	public static final String JWT = "jwt";
	public static final String JTI_CLAIM = "jti";
	public static final String ISSUED_AT_CLAIM = "iat";
	public static final String EXPIRY_TIME_CLAIM = "exp";
	public static final String NOT_BEFORE_TIME_CLAIM = "nbf";
	public static final String SUBJECT_CLAIM = "sub";
	public static final String ISSUER_CLAIM = "iss";
	
	// Map Keys
	public static final String CERT_ALIAS = "certAlias";
	public static final String CLAIMS = "claims";
	public static final String CLAIMSDETAILS = "claimsDetails";
	
	//For the message purpose
	public static final int INVALID_SIGNATURE = 100;
	public static final int INVALID_NBFCLAIM = 101;
	public static final int INVALID_EXPCLAIM = 102;
	public static final int JWT_UNPARSEABLE = 103;
	public static final int JWT_VERIFIED = 104;
	public static final int JWT_CLAIMS_EXTRACTED = 105;
	public static final int JWT_VERIFICATION_FAIL = 106;
	public static final int JWT_PRIVATE_KEY_EMPTY = 107;
	
	 // Prevent instantiation
	private JWTConstants() {}
}
