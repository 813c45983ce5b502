/*
 * Holds the global JWT claim settings: the expected audience, the maximum global skew, and the
 * interval for syncing JWKS public keys. setIData reads these from a pipeline and checks each one,
 * and getIData writes them back under the same keys. JWTConfigManager uses that pair to load the
 * settings, update them and save them.
 */
package com.wm.app.b2b.server.jwt;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.jwt.resources.JWTExceptionBundle;
import com.wm.data.IData;
import com.wm.util.Strings;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;

import java.net.URI;
import java.net.URISyntaxException;

public class JWTGlobalConfig { 
	private String audience; 
	private Integer maxGlobalSkew; 
	private Integer jwtPublicKeysSyncInterval;
	
	/**
	 * Each field is assigned as soon as its own check passes. If a later check throws a
	 * ValidationException, the earlier fields stay updated.
	 */
	public void setIData(IData pipeline) throws ValidationException {
		IDataMap map = new IDataMap(pipeline);
		String aud = ValidationsUtil.getString(map, JWTConstants.AUDIENCE_CLAIM, JWTConstants.AUDIENCE_CLAIM, null);
		// An audience for which Strings.isEmpty is true skips the URI check and is stored as
		// given.
		if(! Strings.isEmpty(aud)) {
			try {
				new URI(aud);
			} catch (URISyntaxException e) {
				throw new ValidationException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_AUDIENCE_INVALID, null);
			}
		}
		this.audience = aud;
		// A missing skew becomes 0. Zero is accepted and any negative value is rejected.
		Integer skew = ValidationsUtil.getInteger(map, JWTConstants.MAX_GLOBAL_SKEW, JWTConstants.MAX_GLOBAL_SKEW, 0);
		if(skew < 0) {
			throw new ValidationException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_SKEW_INVALID, null);
		}
		this.maxGlobalSkew = skew;
		// A missing interval becomes 60. The accepted range is 1 to 43200 inclusive, so 0 and
		// 43201 both fail.
		Integer jwtPublicKeysSyncInterval = ValidationsUtil.getInteger(map, JWTConstants.JWT_PUBLIC_KEYS_SYNC_INTERVAL, "JSON Web Key Set download interval", 60);
		if(jwtPublicKeysSyncInterval < 1 || jwtPublicKeysSyncInterval > 43200) {
			throw new ValidationException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_PUBLIC_KEYS_SYNC_INTERVAL_INVALID, null);
		}
		this.jwtPublicKeysSyncInterval = jwtPublicKeysSyncInterval;
	} 
	
	/**
	 * Builds a new IData on each call, using the keys that setIData reads, so the output can be
	 * fed back into setIData.
	 */
	public IData getIData() { 
		IDataMap map = new IDataMap(); 
		map.put(JWTConstants.AUDIENCE_CLAIM, this.audience); 
		map.put(JWTConstants.MAX_GLOBAL_SKEW, this.maxGlobalSkew); 
		map.put(JWTConstants.JWT_PUBLIC_KEYS_SYNC_INTERVAL, this.jwtPublicKeysSyncInterval);
		return map.getIData(); 
	} 
	
	public String getAudience() {
		return audience;
	}
	public void setAudience(String audience) {
		this.audience = audience;
	}
	public Integer getMaxGlobalSkew() {
		return maxGlobalSkew;
	}
	public void setMaxGlobalSkew(Integer globalMaxSkew) {
		this.maxGlobalSkew = globalMaxSkew;
	}
	public Integer getJwtPublicKeysSyncInterval() {
		return jwtPublicKeysSyncInterval;
	}
	public void setJwtPublicKeysSyncInterval(Integer jwtPublicKeysSyncInterval) {
		this.jwtPublicKeysSyncInterval = jwtPublicKeysSyncInterval;
	}
	
	
}
