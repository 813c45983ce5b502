/*
 * Links a trusted issuer to one certificate, named by truststore alias and certificate alias.
 * setIData reads all three strings through ValidationsUtil.getString with no default, and getIData
 * writes them back under the same keys. JWTConfigManager joins the three values with underscores
 * to form the map key, so issuer "iss1", truststore "ts1" and certificate "c1" give the key
 * "iss1_ts1_c1".
 */
package com.wm.app.b2b.server.jwt;

import com.talrero.is.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;

public class JWTIssuerCertificateMapping { 
	
	private String issuer; 
	private String truststoreAlias; 
	private String certificateAlias;
	
	public void setIData(IData pipeline) throws ValidationException {
		IDataMap map = new IDataMap(pipeline);
		this.issuer = ValidationsUtil.getString(map, JWTConstants.ISSUER, JWTConstants.ISSUER);
		this.truststoreAlias = ValidationsUtil.getString(map, JWTConstants.TRUSTSTORE_ALIAS, JWTConstants.TRUSTSTORE_ALIAS);
		this.certificateAlias = ValidationsUtil.getString(map, JWTConstants.CERTIFICATE_ALIAS, JWTConstants.CERTIFICATE_ALIAS);
	} 
	
	public IData getIData() { 
		IDataMap map = new IDataMap(); 
		map.put(JWTConstants.ISSUER, this.issuer); 
		map.put(JWTConstants.TRUSTSTORE_ALIAS, this.truststoreAlias); 
		map.put(JWTConstants.CERTIFICATE_ALIAS, this.certificateAlias); 
		return map.getIData(); 
	} 
	
	public String getIssuer() {
		return issuer;
	}
	/**
	 * Changing any of the three values changes the key JWTConfigManager would compute. A mapping
	 * already stored under its old key is then not found by the new one.
	 */
	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}
	public String getTruststoreAlias() {
		return truststoreAlias;
	}
	public void setTruststoreAlias(String truststoreAlias) {
		this.truststoreAlias = truststoreAlias;
	}
	public String getCertificateAlias() {
		return certificateAlias;
	}
	public void setCertificateAlias(String certificateAlias) {
		this.certificateAlias = certificateAlias;
	}
}
