package com.talrero.is.oauth;

/**
 * Configuration keys with their defaults. Boolean defaults are kept as the strings "true" or
 * "false" to be parsed at read time, while numeric defaults are ints.
 */
public class OAuthConstants {

	///*** OAuth configuration keys ***///

	// require HTTPS
	public static final String REQUIRE_HTTPS_KEY =
			"watt.server.oauth.requireHTTPS";
	public static final String DEFAULT_REQUIRE_HTTPS =
			"true";

	// require PKCE
	public static final String REQUIRE_PKCE_KEY =
			"watt.server.oauth.requirePKCE";
	public static final String DEFAULT_REQUIRE_PKCE =
			"false";

	// require POST
	public static final String REQUIRE_POST_KEY = 
			"watt.server.oauth.requirePost";
	public static final String DEFAULT_REQUIRE_POST = 
			"true";
	
	// Authorization code valid time in seconds
	public static final String AUTHORIZATION_CODE_LIFETIME_KEY =
			"watt.server.oauth.authCode.expirySeconds";
	/**
	 * Default authorization code lifetime: 600 seconds, so a code expires 10 minutes after issue.
	 */
	public static final int DEFAULT_AUTHORIZATION_CODE_LIFETIME_SECONDS =
			600;

	// Access token default valid time in seconds
	public static final String ACCESS_TOKEN_LIFETIME_KEY =
			"watt.server.oauth.token.defaultExpirySeconds";
	public static final int DEFAULT_ACCESS_TOKEN_LIFETIME_SECONDS =
			3600; // 1 hour

	// Authorization Server alias
	public static final String AUTHORIZATION_SERVER_ALIAS_KEY =
			"watt.server.oauth.authServer.alias";
	public static final String DEFAULT_AUTHORIZATION_SERVER_ALIAS =
			"local";
	
	// Disable Client's Token Grants on ISDisableClient Policy
	public static final String DISABLE_CLIENT_TOKENS_KEY =
			"watt.server.oauth.disableClient.disableTokens";
	public static final String DEFAULT_DISABLE_CLIENT_TOKENS =
			"true";

	// Custom response header
	public static final String CUSTOM_RESPONSE_HDR_KEY = 
			"watt.server.oauth.custom.responseHeader";
	
	// Token Endpoint authentication
	public static final String TOKEN_ENDPOINT_AUTH_KEY =
			"watt.server.oauth.token.endpoint.auth";
	public static final String DEFAULT_TOKEN_ENDPOINT_AUTH =
			"session";

	// Log Authentication errors
	public static final String LOG_AUTH_ERRORS_KEY =
			"watt.server.oauth.log.authErrors";
	public static final String DEFAULT_LOG_AUTH_ERRORS =
			"false";
	
	// Require credentials for local Token Endpoint
	public static final String TOKEN_ENDPOINT_INT_CREDS_KEY =
			"watt.server.oauth.token.endpoint.local.requireSecret";
	public static final String DEFAULT_TOKEN_ENDPOINT_INT_CREDS =
			"false";
	
	// Switch to shorter token length
	public static final String SHORT_TOKEN_LENGTH_KEY =
			"watt.server.oauth.token.short";
	public static final String DEFAULT_SHORT_TOKEN_LENGTH =
			"false";
	
	// Expired Token Removal properties
	public static final String EXPIREDTOKEN_REMOVAL_MAXROWS_KEY =
			"watt.server.oauth.token.removal.maxRows";
	/**
	 * Expired token removal caps the rows removed in one pass at 1000 by default.
	 */
	public static final int DEFAULT_EXPIREDTOKEN_REMOVAL_MAXROWS = 1000;

	public static final String EXPIREDTOKEN_REMOVAL_BATCHSIZE_KEY =
			"watt.server.oauth.token.removal.batchSize";
	/**
	 * Rows per batch within a removal pass; with both defaults at 1000, a full pass is one batch.
	 */
	public static final int DEFAULT_EXPIREDTOKEN_REMOVAL_BATCHSIZE = 1000;

	public static final String EXPIREDTOKEN_REMOVAL_INTERVAL_KEY =
			"watt.server.oauth.token.removal.interval";
	/**
	 * Default removal interval; the unit is not stated in this class.
	 */
	public static final int DEFAULT_EXPIREDTOKEN_REMOVAL_INTERVAL = 60;

	// OAuth always available
	public static final String ALWAYS_AVAILABLE_KEY = 
			"watt.server.oauth.alwaysAvailable";
	public static final String DEFAULT_ALWAYS_AVAILABLE =
			"false";

	// Restrict OAuth client credentials
	public static final String RESTRICT_OAUTH_CLIENT_CREDENTIALS =
			"watt.server.oauth.restrictCredentials";
	/**
	 * Unlike the string defaults around it, this default is a boolean, so it must not be read as a
	 * property string.
	 */
	public static final boolean DEFAULT_OAUTH_RESTRICT_BASICAUTH =
			false;

	// Token types
	public static final String ACCESS_TOKEN_STRING =
			"access_token";
	/**
	 * Token type name for the Authorization header, as in "Bearer <token>".
	 */
	public static final String BEARER_STRING =
			"Bearer";

	// Approval page properties
	public static final String APPROVAL_PAGE_TITLE_KEY =
			"watt.server.oauth.approvalpage.title";
	public static final String APPROVAL_PAGE_HEADER_KEY =
			"watt.server.oauth.approvalpage.header";
	public static final String APPROVAL_PAGE_LOGO_KEY =
			"watt.server.oauth.approvalpage.logo";
	public static final String APPROVAL_PAGE_FOOTER_KEY =
			"watt.server.oauth.approvalpage.footer";

	// Authorization code storage in cache and DB
	public static final String WATT_SERVER_OAUTH_AUTHCODE_STORETODB =
			"watt.server.oauth.authCode.useCacheAndDB";

	///*** OAuth component ***///

	// Validate JWT locally property
	public static final String VALIDATE_JWT_LOCALLY_KEY = 
			"watt.server.oauth.jwt.validateInPlace";
	public static final String DEFAULT_VALIDATE_JWT_LOCALLY = 
			"false";

	// Introspection interval properties
	public static final String JWT_INTROSPECTION_INTERVAL_KEY = 
			"watt.server.oauth.jwt.introspection.interval";
	/**
	 * Default introspection interval; the unit is not stated in this class.
	 */
	public static final int DEFAULT_JWT_INTROSPECTION_INTERVAL = 120;

	// JWKS Interval properties
	public static final String JWKS_DOWNLOAD_INTERVAL_KEY = 
			"watt.server.oauth.jwks.download.interval";
	/**
	 * Default JWKS download interval, paired with the 3600 second access token default above.
	 */
	public static final int DEFAULT_JWKS_DOWNLOAD_INTERVAL = 3600;
	
};
