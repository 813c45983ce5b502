/*
 * Holds one trusted JWT issuer and converts it to and from an IData pipeline through IDataMap
 * using the JWTConstants keys. setIData reads all three values, the issuer through
 * ValidationsUtil, which can throw ValidationException. getIData writes the three values back
 * under the same keys, so a round trip keeps them.
 */
package com.wm.app.b2b.server.jwt;

import com.talrero.is.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;

/**
 * An issuer whose JSON Web Tokens the server trusts, kept in jwt.cnf under trustedIssuers: its
 * name, a description, and the URL of its JSON Web Key Set, if it publishes one.
 */
public class TrustedIssuer {

	private String issuer;
	private String description;
	private String jwksUrl;

	/**
	 * The issuer is required; description and JWKS URL are optional.
	 */
	public void setIData(IData pipeline) throws ValidationException {
		IDataMap map = new IDataMap(pipeline);
		// The issuer key is passed twice, as the key to read and as the name the validation uses.
		this.issuer = ValidationsUtil.getString(map, JWTConstants.ISSUER, JWTConstants.ISSUER);
		// Description and JWKS URL are read as they are, without validation.
		this.description = map.getAsString(JWTConstants.DESCRIPTION);
		this.jwksUrl = map.getAsString(JWTConstants.JWKS_URL);
	}

	public IData getIData() {
		IDataMap map = new IDataMap();
		map.put(JWTConstants.ISSUER, this.issuer);
		map.put(JWTConstants.DESCRIPTION, this.description);
		map.put(JWTConstants.JWKS_URL, this.jwksUrl);
		return map.getIData();
	}

	public String getIssuer() {
		return issuer;
	}

	public String getDescription() {
		return description;
	}

	public String getJwksUrl() {
		return jwksUrl;
	}
}
