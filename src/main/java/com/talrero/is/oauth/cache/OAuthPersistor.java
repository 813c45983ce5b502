/*
 * Storage contract behind the OAuth caches. Writes insert, update or delete tokens, client
 * registrations and scopes. Bulk loads push each stored row to a CacheCallbackHandler instead of
 * returning a collection. The remaining members are defaults for optional features. Function
 * getters return null, and migrate and reencryptSecrets do nothing. isScopeAssoctiatedWithToken
 * answers false. Authorization-code storage and per-id lookups throw UnsupportedOperationException
 * unless an implementation overrides them.
 */
package com.talrero.is.oauth.cache;

import com.talrero.is.oauth.cache.db.CacheCallbackHandler;
import com.talrero.is.oauth.config.AccessToken;
import com.talrero.is.oauth.config.AuthCode;
import com.talrero.is.oauth.config.ClientRegistration;
import com.talrero.is.oauth.config.RefreshToken;
import com.talrero.is.oauth.config.Scope;
import com.talrero.is.oauth.config.Token;
import com.talrero.sc.WmSecureString;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.Server;
import com.wm.util.JournalLogger;

import java.util.List;
import java.util.function.Function;

public interface OAuthPersistor {

	//Listener Interfaces
	void deleteToken(Token token) throws Exception;
	void deleteClientRegistration(String clientId) throws Exception;
	void deleteAccessToken(AccessToken accessToken, boolean isCascadeRequested) throws Exception;
	void deleteRefreshToken(RefreshToken refreshToken) throws Exception;
	void deleteAllTokens() throws Exception;
	void insertScopeData(Scope scopeData) throws Exception;
	void updateScopeData(Scope scopeData) throws Exception;
	void deleteScopeData(String scopeName) throws Exception;
	void insertAccessToken(AccessToken accToken) throws Exception;
	void updateAccessToken(AccessToken accToken) throws Exception;
	void updateRefreshToken(RefreshToken refToken) throws Exception;
	void insertClientRegistration(ClientRegistration clientReg) throws Exception;
	void updateClientRegistration(ClientRegistration clientReg) throws Exception;
	void insertRefreshToken(RefreshToken refToken) throws Exception;
	
	// Cache loaders
	void loadTokens(CacheCallbackHandler<Token> cb) throws Exception;
	/**
	 * Each loader calls cb.process once per stored row. OAuthCacheV2Loader uses this to put every
	 * row straight into an Ehcache as it arrives.
	 */
	void loadAccessToken(CacheCallbackHandler<AccessToken> cb) throws Exception;
	void loadRefreshToken(CacheCallbackHandler<RefreshToken> cb) throws Exception;
	void loadScopeData(CacheCallbackHandler<Scope> cb) throws Exception;
	void loadClientRegistrations(CacheCallbackHandler<ClientRegistration> cb) throws Exception;
	
	/**
	 * The default returns null instead of a function. OAuthCacheV2Loader.loadAccessToken and
	 * loadRefreshToken call apply on what these lazy getters return, so a persistor used for
	 * per-id loading must override them.
	 */
	public default Function<String, Token> getLazyTokenLoader () throws Exception {
		return null;
	}
	
	public default Function<String, AccessToken> getLazyAccessTokenLoader() throws Exception {
		return null;
	}
	
	public default Function<String, RefreshToken> getLazyRefreshTokenLoader() throws Exception {
		return null;
	}
	
	/**
	 * Like the lazy getters, these function factories default to null. The meaning of their
	 * Integer or String input and their result is left to overriding implementations.
	 */
	public default Function<Integer, Long> expiredAccessTokensRemover () throws Exception {
		return null;
	}
	
	public default Function<String, Boolean> deleteTokenUsingId () throws Exception {
		return null;
	}
	
	public default Function<String, Boolean> deleteAccessTokenUsingId () throws Exception {
		return null;
	}
	
	void regenerateClientSecret(ClientRegistration clientReg) throws Exception;
	
	/**
	 * Static, so it can be called without a persistor instance. It logs the throwable twice: the
	 * full exception goes to the server error log, and its localized message becomes a critical
	 * journal entry under the caller's code. e must be non-null because getLocalizedMessage is
	 * called on it.
	 */
	public static void logException(int code, Throwable e) {
		Server.logError(e);
		JournalLogger.logCritical(code, 10, e.getLocalizedMessage() );
		return ;
	}
	/**
	 * The default is a no-op, so a persistor without stored data to migrate needs no override.
	 */
	public default void migrate() throws Exception {
	}
	/**
	 * The default ignores newPw and re-encrypts nothing.
	 */
	public default void reencryptSecrets(WmSecureString newPw) throws Exception {
	}
	
	/**
	 * Without an override, every scope is reported as not associated with any token.
	 */
	public default boolean isScopeAssoctiatedWithToken(String scopeName) {
		return false;
	}
	/**
	 * Each default from here down loads message ISS.0010.9059 from OAuthErrorBundle and throws
	 * UnsupportedOperationException with it. Only persistors that override these can store
	 * authorization codes or serve single-item lookups.
	 */
	public default  void storeAuthorizationCodeInformation(String authCode, AuthCode authInfo) throws Exception {
		String er = BundleUtil.getString(BundleUtil.getBundle("com.talrero.is.resources.OAuthErrorBundle"),"ISS.0010.9059");
		throw new UnsupportedOperationException(er);
	}
	
	public default void removeAuthorizationCodeInformation(String authcode) throws Exception {
		String er = BundleUtil.getString(BundleUtil.getBundle("com.talrero.is.resources.OAuthErrorBundle"),"ISS.0010.9059");
		throw new UnsupportedOperationException(er);
	}
	
	public default void removeExpiredAuthorizationCodeInformation() throws Exception {
		String er = BundleUtil.getString(BundleUtil.getBundle("com.talrero.is.resources.OAuthErrorBundle"),"ISS.0010.9059");
		throw new UnsupportedOperationException(er);
	}
	
	public default AuthCode getAuthCodeInformationByCode(String authCode) throws Exception {
		String er = BundleUtil.getString(BundleUtil.getBundle("com.talrero.is.resources.OAuthErrorBundle"),"ISS.0010.9059");
		throw new UnsupportedOperationException(er);
	}
	
	/**
	 * OAuthCacheV2Loader.loadCaches reaches this only when both the disableLazyLoad and
	 * useCacheAndDB system properties are true. With this default, that path throws.
	 */
	public default void loadAuthorizationCodes(CacheCallbackHandler<AuthCode> cb) throws Exception{
		String er = BundleUtil.getString(BundleUtil.getBundle("com.talrero.is.resources.OAuthErrorBundle"),"ISS.0010.9059");
		throw new UnsupportedOperationException(er);
	}
	
	/**
	 * OAuthCacheV2Loader's read-through getters call these lookups directly, so this exception
	 * propagates out of them unchanged.
	 */
	public default ClientRegistration getClientRegbyId(String clientId) throws Exception{
		String er = BundleUtil.getString(BundleUtil.getBundle("com.talrero.is.resources.OAuthErrorBundle"),"ISS.0010.9059");
		throw new UnsupportedOperationException(er);
	}
	
	public default Scope getScopeMappingbyName(String scopename) throws Exception {
		String er = BundleUtil.getString(BundleUtil.getBundle("com.talrero.is.resources.OAuthErrorBundle"),"ISS.0010.9059");
		throw new UnsupportedOperationException(er);
	}
	
	public default ClientRegistration getClientRegUsingClientName(String clientName, String version) throws Exception{
		String er = BundleUtil.getString(BundleUtil.getBundle("com.talrero.is.resources.OAuthErrorBundle"),"ISS.0010.9059");
		throw new UnsupportedOperationException(er);
	}

	/**
	 * A single authorization code can map to several Token records, hence the List result.
	 */
	public default List<Token> getTokenByAuthCode(String authCode) throws Exception {
		String er = BundleUtil.getString(BundleUtil.getBundle("com.talrero.is.resources.OAuthErrorBundle"),"ISS.0010.9059");
		throw new UnsupportedOperationException(er);
	}

	public default RefreshToken getRefreshTokenByTokenId(String TokenId) throws Exception {
		String er = BundleUtil.getString(BundleUtil.getBundle("com.talrero.is.resources.OAuthErrorBundle"),"ISS.0010.9059");
		throw new UnsupportedOperationException(er);
	}
	public default AccessToken getAccessTokenByTokenId(String TokenId) throws Exception {
		String er = BundleUtil.getString(BundleUtil.getBundle("com.talrero.is.resources.OAuthErrorBundle"),"ISS.0010.9059");
		throw new UnsupportedOperationException(er);
	}
}
