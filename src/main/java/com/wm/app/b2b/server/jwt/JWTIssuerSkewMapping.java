package com.wm.app.b2b.server.jwt;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.jwt.resources.JWTExceptionBundle;
import com.wm.data.IData;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;

/**
 * Holds one issuer and the largest clock skew accepted for tokens from that issuer, and converts
 * to and from IData.
 */
public class JWTIssuerSkewMapping
{
	private String issuer;
	private int maxIssuerSkew;
	
	/**
	 * Reads the "issuer" and "maxIssuerSkew" values from the given IData into this mapping.
	 * @param idataValue - pipeline
	 * @throws ValidationException if the skew is negative
	 */
	public void setIData(IData idataValue) throws ValidationException 
	{
		IDataMap environmentConfig = new IDataMap(idataValue);
		this.issuer = ValidationsUtil.getString(environmentConfig, "issuer", "issuer");
		Integer maxIssuerSkew = ValidationsUtil.getInteger(environmentConfig, "maxIssuerSkew");
		// A missing value would be unboxed here, so any failure comes from the unboxing, not from
		// this check; a skew of zero is accepted.
		if(maxIssuerSkew < 0)
		{
			throw new ValidationException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_SKEW_INVALID, null);
		}
		this.maxIssuerSkew = maxIssuerSkew;
	}

	/**
	 * Composes an IData holding the issuer and the maximum skew of this mapping.
	 * @return environmentData in IData
	 */
	public IData getIData() 
	{
		IDataMap environmentData = new IDataMap();
		environmentData.put("issuer", this.issuer);
		environmentData.put("maxIssuerSkew", Integer.valueOf(this.maxIssuerSkew));
		return environmentData.getIData();
	}

	public String getIssuer()
	{
		return issuer;
	}

	public void setIssuer(String issuer)
	{
		this.issuer = issuer;
	}

	public int getMaxIssuerSkew()
	{
		return maxIssuerSkew;
	}

	/**
	 * Unlike setIData, this setter does not reject a negative skew.
	 */
	public void setMaxIssuerSkew(int maxIssuerSkew)
	{
		this.maxIssuerSkew = maxIssuerSkew;
	}
	
}
