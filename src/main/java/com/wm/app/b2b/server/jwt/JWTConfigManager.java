package com.wm.app.b2b.server.jwt;

import com.talrero.is.jwt.JWTPublicKeysManager;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.jwt.resources.JWTExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.util.IDataRegistry;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/** 
 * This class manages the JWT configuration for the IS. 
 * It is a joint effort between the Resources, IDataRegistry, TrustedIssuer and JWTIssuerCertificateMapping classes
 */ 
public class JWTConfigManager { 
	
	/**
	 * Created in init from the given home directory; every load and save reads or writes the
	 * config file it resolves.
	 */
	private Resources resources = null; 
	private File jwtConfigDir; 
	private IDataRegistry jwtConfigRegistry; 
	private JWTGlobalConfig jwtGlobalConfig; 
	/**
	 * Keyed by issuer, truststore alias and certificate alias joined with underscores, so one
	 * issuer can hold several mappings.
	 */
	private Map<String, JWTIssuerCertificateMapping> isserCertMappings = new ConcurrentHashMap<String, JWTIssuerCertificateMapping>(); 
	private Map<String, TrustedIssuer> trustedIssuers = new ConcurrentHashMap<String, TrustedIssuer>();
	private File jwtConfigFile; 
	/**
	 * Static flag set at the end of init; until then getInstance returns null even though the
	 * holder instance exists.
	 */
	private static boolean isInitilized = false;
	/**
	 * Issuer to max skew; at most one skew per issuer, and a later add for the same issuer
	 * replaces the value.
	 */
	private Map<String, Integer> issuerSkewMappings = new ConcurrentHashMap<String, Integer>();

	// Prevents instantiation from outside
	private JWTConfigManager() {}; 

	/**
	 * The holder class defers building the instance until initialize, initializeOffline or
	 * getInstance first touches it.
	 */
	private static class InstaceHolder { 
		private static final JWTConfigManager instance = new JWTConfigManager(); 
	} 

	/** 
	 * Returns the singleton instance
	 * @return The JWTConfigManager, or null if it has not been initialized yet
	 */ 
	public static JWTConfigManager getInstance() { 
		// Callers must handle null here; the flag turns true only after one of the initialize
		// methods has run.
		if(! isInitilized) { 
			return null; 
		}
		return InstaceHolder.instance; 
	} 

	/**
	 * Set up the JWTConfigManager using the server home directory.
	 */
	public static void initialize() throws IOException { 
		InstaceHolder.instance.init(Server.getHomeDir());
	}
	
	/**
	 * Set up the JWTConfigManager on startup outside of IS server.
	 */
	public static void initializeOffline(File rootDir) throws IOException { 
		InstaceHolder.instance.init(rootDir);
	}
	/** 
	 * Initialize all the internal maps and jwtConfigRegistry
	 */ 
	private void init(File homeDir) { 
		// Everything below depends on this order: the JWT directory comes from resources, and the
		// config file sits in that directory.
		resources = new Resources(homeDir, true); 
		jwtConfigDir = resources.getJWTDir(); 
		jwtConfigFile = resources.getFile(jwtConfigDir, JWTConstants.JWT_CNF); 
		jwtConfigRegistry = new IDataRegistry(jwtConfigFile, new IDataXMLCoder()); 
		try {
			loadGlobalConfig(); 
		} catch(Exception e) {
			logLoadError(e);
		}
		try {
			// Issuers load before the cert and skew mappings, though the loaders here do not check
			// that a mapping's issuer exists.
			loadTrustedIssuers(); 
			loadIssuerCertMappings(); 
			loadIssuerSkewMappings();
		} catch(Exception e) {
			logLoadError(e);
		}
		// Set even when loading failed, so the manager is usable with partial or empty config.
		isInitilized = true;
	} 

	private void logLoadError(Exception e) {
		JWTException je = new JWTException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_INIT_ERROR, null, new Object[]{e.getMessage()});
		Server.logError(je);
	}

	/**
	 * Load the global config from the jwtConfig file. This is called on initiailization
	 */
	private void loadGlobalConfig() throws ValidationException, UnknownHostException {
		IData globalConfigData = (IData)jwtConfigRegistry.get(JWTConstants.GLOBAL_SETTINGS); 
		// A fresh config is created even when no global settings are stored, so the getters return
		// null instead of throwing.
		jwtGlobalConfig = new JWTGlobalConfig();
		if(globalConfigData != null) {
			jwtGlobalConfig.setIData(globalConfigData);
			// The sync interval is pushed to the key manager only when settings exist in the file.
			JWTPublicKeysManager.setJwtPublicKeysSyncInterval(jwtGlobalConfig.getJwtPublicKeysSyncInterval());
		}
	}

	/**
	 * Load the issuer certificate mappings  from the jwtConfig file. This is called on initiailization
	 */
	private void loadIssuerCertMappings() throws ValidationException { 
		IData[] mappingDataArray = (IData[])jwtConfigRegistry.get(JWTConstants.ISSUER_CERT_MAPPINGS); 
		if(mappingDataArray == null) return;
		JWTIssuerCertificateMapping jwtIssuerCertificateMapping = null;
		for(IData mapping: mappingDataArray ) { 
			try {
				jwtIssuerCertificateMapping = new JWTIssuerCertificateMapping();
				jwtIssuerCertificateMapping.setIData(mapping); 
				// Duplicate keys in the file collapse silently; the last entry wins.
				isserCertMappings.put(getKey(jwtIssuerCertificateMapping), jwtIssuerCertificateMapping); 
			} catch(Exception e) {
				logLoadError(e);
			}
		} 
	}
	
	/**
	 * Load the issuer Skew mappings  from the jwtConfig file. This is called on initiailization
	 */
	private void loadIssuerSkewMappings() throws ValidationException { 
		IData[] mappingDataArray = (IData[])jwtConfigRegistry.get(JWTConstants.ISSUER_SKEW_MAPPINGS); 
		if(mappingDataArray == null) return;
		for(IData mapping: mappingDataArray ) { 
			// A missing skew value loads as -1, not null, so issuerSkewMappingExists reports true
			// for it.
			issuerSkewMappings.put(IDataUtil.getString(mapping.getCursor(), JWTConstants.ISSUER), IDataUtil.getInt(mapping.getCursor(), JWTConstants.MAX_ISSUER_SKEW, -1)); 
		} 
	}
	
	/**
	 * Load the trusted issuer from the jwtConfig file. This is called on initiailization
	 */
	private void loadTrustedIssuers() throws Exception { 
		IData[] issuerDataArray = (IData[])jwtConfigRegistry.get(JWTConstants.TRUSTED_ISSUERS); 
		if(issuerDataArray == null) return;
		TrustedIssuer issuer = null;
		for(IData issuerData: issuerDataArray ) { 
			try {
				issuer = new TrustedIssuer();
				issuer.setIData(issuerData); 
				String jwksUrl = issuer.getJwksUrl();
				if(StringUtils.isNotEmpty(jwksUrl)) {
					// The URL is registered with the key manager before the issuer goes into the map;
					// file URLs are not checked as URLs here.
					JWTPublicKeysManager.addJwksUrl(jwksUrl);
				}
				trustedIssuers.put(issuer.getIssuer(), issuer); 
			} catch(Exception e) {
				logLoadError(e);
			}
		} 
	} 

	/**
	 * Generate the key for the map from the Issuer certificate mapping object
	 * @param mapping
	 * @return
	 */
	private String getKey(JWTIssuerCertificateMapping mapping) { 
		// An alias holding an underscore can make two different triples produce the same key.
		return mapping.getIssuer()+ "_"+mapping.getTruststoreAlias()+"_"+mapping.getCertificateAlias(); 
	}

	/**
	 * Adds an issuer certificate mapping to the registry
	 * @param data
	 */
	public void addIssuerCertMapping(IData data) throws ValidationException, JWTException { 
		JWTIssuerCertificateMapping mapping = new JWTIssuerCertificateMapping();
		IDataMap map = new IDataMap(data);
		String issuer = ValidationsUtil.getString(map, JWTConstants.ISSUER, JWTConstants.ISSUER);
		// The issuer must already be trusted; this check runs before the full mapping validation
		// in setIData.
		if(! issuerExists(issuer)) {
			throw new JWTException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_ISSUER_DOES_NOT_EXIST, null, new Object[]{issuer});
		}
		mapping.setIData(data); 
		String key = getKey(mapping);
		if(isserCertMappings.containsKey(key)) { 
			throw new JWTException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_ISSUER_CERT_MAPPING_ALREADY_PRESENT, null, new Object[]{mapping.getIssuer(), mapping.getCertificateAlias()});
		} 
		isserCertMappings.put(key, mapping); 
		// The whole mapping collection is rewritten and flushed to the file on every change.
		saveToRegistry(JWTConstants.ISSUER_CERT_MAPPINGS, certMappingsToArray());
	} 

	/**
	 * Remove the issuer certificate mapping from the registry
	 * @param data
	 */
	public void removeCertMapping(IData data) throws ValidationException, JWTException{ 
		JWTIssuerCertificateMapping mapping = new JWTIssuerCertificateMapping();
		mapping.setIData(data); 
		String mappingKey = getKey(mapping);
		// The key is rebuilt from the issuer and both aliases, so all three fields must match the
		// stored mapping exactly.
		if(isserCertMappings.get(mappingKey)==null) {
			throw new JWTException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_ISSUER_CERT_MAPPING_NOT_FOUND, null, new Object[]{mapping.getIssuer(), mapping.getCertificateAlias()}); 
		}
		isserCertMappings.remove(mappingKey); 
		saveToRegistry(JWTConstants.ISSUER_CERT_MAPPINGS, certMappingsToArray()); 
	} 

	/**
	 * Add the issuer skew mapping to the registry
	 * @param data
	 */
	public void addIssuerSkewMapping(IData data) throws ValidationException, JWTException {
		JWTIssuerSkewMapping mapping = new JWTIssuerSkewMapping();
		IDataMap map = new IDataMap(data);
		String issuer = ValidationsUtil.getString(map, JWTConstants.ISSUER, JWTConstants.ISSUER);
		if(! issuerExists(issuer)) {
			throw new JWTException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_ISSUER_DOES_NOT_EXIST, null, new Object[]{issuer});
		}
		mapping.setIData(data); 
		// Overwrites any existing skew for this issuer without error.
		issuerSkewMappings.put(issuer, mapping.getMaxIssuerSkew());
		saveToRegistry(JWTConstants.ISSUER_SKEW_MAPPINGS, skewMappingsToArray()); 
	}
	
	/**
	 * Remove the issuer skew mapping from the registry
	 * @param data
	 */
	public void removeIssuerSkewMapping(IData data) throws ValidationException, JWTException { 
		IDataMap map = new IDataMap(data);
		String issuer = map.getAsString(JWTConstants.ISSUER, null);
		// Reuses the "issuer does not exist" message even when the issuer is trusted but has no
		// skew entry.
		if(issuer == null || !issuerSkewMappings.containsKey(issuer)) {
			throw new JWTException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_ISSUER_DOES_NOT_EXIST, null, new Object[]{issuer});
		}
		issuerSkewMappings.remove(issuer);
		saveToRegistry(JWTConstants.ISSUER_SKEW_MAPPINGS, skewMappingsToArray()); 
		
	}
	
	/**
	 * Remove the issuer certificate mapping from the registry for the given key
	 * @param data
	 */
	public void removeCertMappingForKey(IData data) throws ValidationException, JWTException{ 
		// Takes the composite key as shown by getKey, e.g. "iss_ts_cert" for issuer iss,
		// truststore ts and certificate cert.
		String key = ValidationsUtil.getString(new IDataMap(data), "key", "key"); 
		if(isserCertMappings.get(key)==null) {
			throw new JWTException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_ISSUER_CERT_MAPPING_NOT_FOUND_FOR_KEY, null, new Object[]{key});
		}
		isserCertMappings.remove(key); 
		saveToRegistry(JWTConstants.ISSUER_CERT_MAPPINGS, certMappingsToArray());
	} 

	/**
	 * List all the issuers certificate mapping
	 * @param pipeline
	 */
	public void listCertMapping(IData pipeline) { 
		IData[] mappingDataList = certMappingsToArray(); 
		IDataMap dataMap = new IDataMap(pipeline); 
		dataMap.put(JWTConstants.ISSUER_CERT_MAPPINGS, mappingDataList);
	}

	/**
	 * Converts the issuer certificate mappings map to array.
	 */
	private IData[] certMappingsToArray() {
		Collection<JWTIssuerCertificateMapping> mappings = isserCertMappings.values(); 
		IData[] mappingDataList = new IData [mappings.size()]; 
		int i = 0; 
		for(JWTIssuerCertificateMapping mapping: mappings) { 
			mappingDataList[i] = mapping.getIData(); 
			i++; 
		}
		return mappingDataList;
	}
	
	/**
	 * Rebuilds an entry per issuer from the map, since skews are held as bare integers rather than
	 * mapping objects.
	 */
	private IData[] skewMappingsToArray() {
		Set<String> keySet = issuerSkewMappings.keySet(); 
		IData[] mappingDataList = new IData [issuerSkewMappings.size()]; 
		int i = 0; 
		for(String key : keySet) { 
			IDataMap map = new IDataMap();
			map.put(JWTConstants.ISSUER, key);
			map.put(JWTConstants.MAX_ISSUER_SKEW, issuerSkewMappings.get(key));
			mappingDataList[i] = map.getIData(); 
			i++; 
		}
		return mappingDataList;
	}

	/**
	 * 
	 * Updates the global settings specifically audience and MaxSkew and jwtPublicKeysSyncInterval for the jwt claims validation
	 */
	public void updateGlobalSettings(IData pipeline) throws ValidationException {
		// Validation happens first; a bad audience, negative skew or out-of-range interval throws
		// before anything is changed or saved.
		jwtGlobalConfig.setIData(pipeline);
		IDataMap inData = new IDataMap(pipeline);
		Integer jwtPublicKeysSyncInterval = inData.getAsInteger(JWTConstants.JWT_PUBLIC_KEYS_SYNC_INTERVAL);
		// The key manager is updated only when the caller sent an interval; otherwise the stored
		// default of 60 is written but not pushed.
		if(jwtPublicKeysSyncInterval != null) {
			JWTPublicKeysManager.setJwtPublicKeysSyncInterval(jwtGlobalConfig.getJwtPublicKeysSyncInterval());
		}
		saveToRegistry(JWTConstants.GLOBAL_SETTINGS, jwtGlobalConfig.getIData());
	}
	
	/**
	 * Fetches the global setting values to outputData
	 */
	public void getGlobalSettings(IData pipeline) {
		IDataMap map = new IDataMap(pipeline);
		map.put(JWTConstants.AUDIENCE_CLAIM, jwtGlobalConfig.getAudience());
		map.put(JWTConstants.MAX_GLOBAL_SKEW, jwtGlobalConfig.getMaxGlobalSkew());
		map.put(JWTConstants.JWT_PUBLIC_KEYS_SYNC_INTERVAL, jwtGlobalConfig.getJwtPublicKeysSyncInterval());
	}
	
	/**
	 * Gets the global config Audience value
	 */
	public String getAudienceValue() {
		return jwtGlobalConfig.getAudience();
	}
	
	/**
	 * Gets the global config max global skew value
	 */
	public Integer getMaxGlobalSkew() {
		return jwtGlobalConfig.getMaxGlobalSkew();
	}
	
	/**
	 * List all the trusted issuers with JWKS URL if existing
	 * @param pipeline
	 */
	public void listIssuers(IData pipeline) {
		IDataMap map = new IDataMap(pipeline); 
		IData[] dataArray = issuersMapToArray();
		map.put(JWTConstants.TRUSTED_ISSUERS, dataArray);
	}
	
	private IData[] issuersMapToArray() {
		IData[] dataArray = new IData[trustedIssuers.size()];; 
		int i = 0; 
		for(TrustedIssuer issuer: trustedIssuers.values()) { 
			dataArray[i] = issuer.getIData(); 
			i++; 
		}
		return dataArray;
	}
	
	/**
	 * Get the details of issuer.
	 * @param pipeline
	 */
	public void getIssuer(IData pipeline) throws ValidationException, JWTException {
		IDataMap map = new IDataMap(pipeline);
		String issuer = ValidationsUtil.getString(map, JWTConstants.ISSUER, JWTConstants.ISSUER);
		TrustedIssuer trustedIssuer = trustedIssuers.get(issuer);
		if(trustedIssuer == null) {
			throw new JWTException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_ISSUER_DOES_NOT_EXIST, null, new Object[]{issuer});
		}
		// Copies the issuer's fields into the caller's pipeline.
		IDataUtil.merge(trustedIssuer.getIData(), pipeline);
	}
	
	
	/**
	 * Add the issuer to the trusted list
	 * @param pipeline
	 */
	public void addIssuer(IData pipeline) throws Exception {
		TrustedIssuer issuer = new TrustedIssuer();
		issuer.setIData(pipeline); 
		// The map lookup uses the issuer name, so an issuer is unique by name alone.
		if(trustedIssuers.get(issuer.getIssuer())!=null) {
			throw new JWTException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_ISSUER_ALREADY_EXISTS, null, new Object[]{issuer.getIssuer()});
		}
		String jwksUrl = issuer.getJwksUrl();
		if(StringUtils.isNotEmpty(jwksUrl)) {
			// The URL is validated before it is registered, so a bad URL leaves no partial state.
			ValidationsUtil.validateURLByCreatingURLObject(jwksUrl);
			JWTPublicKeysManager.addJwksUrl(jwksUrl);
		}
		trustedIssuers.put(issuer.getIssuer(), issuer);
		saveToRegistry(JWTConstants.TRUSTED_ISSUERS, issuersMapToArray()); 
	}
	
	/**
	 * Update the issuer from the trusted list
	 * @param pipeline
	 */
	public void updateIssuer(IData pipeline) throws Exception {
		IDataMap map = new IDataMap(pipeline);
		String issuer = ValidationsUtil.getString(map, JWTConstants.ISSUER, JWTConstants.ISSUER);
		String newJwksUrl = ValidationsUtil.getString(map, JWTConstants.JWKS_URL, JWTConstants.JWKS_URL, null);
		TrustedIssuer oldIssuer = trustedIssuers.get(issuer);
		if(oldIssuer==null) {
			throw new JWTException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_ISSUER_DOES_NOT_EXIST, null, new Object[]{issuer});
		}
		String oldJwksUrl =  oldIssuer.getJwksUrl();
		// Only a changed URL touches the key manager: the new one is added first, then the old one
		// removed.
		if(! StringUtils.equals(newJwksUrl, oldJwksUrl)) {
			if(StringUtils.isNotEmpty(newJwksUrl)) {
				ValidationsUtil.validateURLByCreatingURLObject(newJwksUrl);
				JWTPublicKeysManager.addJwksUrl(newJwksUrl);
			}
			JWTPublicKeysManager.removeJwksUrl(oldJwksUrl);
		}
		// Fields of the existing object are replaced in place, so earlier references see the new
		// values.
		oldIssuer.setIData(pipeline);
		trustedIssuers.put(issuer, oldIssuer);
		saveToRegistry(JWTConstants.TRUSTED_ISSUERS, issuersMapToArray());
	}
	
	/**
	 * Remove the issuer from the trusted list
	 * @param pipeline
	 */
	public void removeIssuer(IData pipeline) throws ValidationException, JWTException {
		IDataMap map = new IDataMap(pipeline);
		String issuer = ValidationsUtil.getString(map, JWTConstants.ISSUER, JWTConstants.ISSUER);
		TrustedIssuer oldIssuer = trustedIssuers.get(issuer);
		if(oldIssuer==null) {
			throw new JWTException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_ISSUER_DOES_NOT_EXIST, null, new Object[]{issuer});
		}
		List<JWTIssuerCertificateMapping> mappingsForIssuer = getMappingsForIssuer(issuer);
		// An issuer referenced by any cert or skew mapping cannot be removed; those mappings must
		// go first.
		if(mappingsForIssuer != null && mappingsForIssuer.size() > 0) {
			throw new JWTException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_ISSUER_IN_USE, null, new Object[]{issuer, issuer});
		}
		Integer skewForIssuer = getSkewForIssuer(issuer);
		if(skewForIssuer != null) {
			throw new JWTException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_ISSUER_IN_USE, null, new Object[]{issuer, issuer});
		}
		// Only stop syncing the issuer's keys once it is known to be removable
		JWTPublicKeysManager.removeJwksUrl(oldIssuer.getJwksUrl());
		trustedIssuers.remove(issuer);
		saveToRegistry(JWTConstants.TRUSTED_ISSUERS, issuersMapToArray());
	}

	/**
	 * Saves an IData[] to the registry. Also calls writeToFile()
	 * @param key
	 * @param dataAry
	 */
	private void saveToRegistry(String key, IData[] dataAry) {
		// Every save writes the whole file, so in-memory state and file stay in step after each
		// change.
		jwtConfigRegistry.put(key, dataAry); 
		jwtConfigRegistry.writeToFile(); 
	}
	
	/**
	 * Saves an IData to the registry. Also calls writeToFile()
	 * @param key
	 * @param data
	 */
	private void saveToRegistry(String key, IData data) {
		jwtConfigRegistry.put(key, data);
		jwtConfigRegistry.writeToFile(); 
	} 
	
	/**
	 * Helper method. Gets the issuer cert mappings associated to this issuer
	 * 
	 * @param issuer
	 * @return The list of Issuer Cert mappings for this issuer
	 */
    public List<JWTIssuerCertificateMapping> getMappingsForIssuer(String issuer) {
    	// Throws NullPointerException if a stored mapping has a null issuer.
    	return isserCertMappings.values().stream()
                .filter(mapping -> mapping.getIssuer().equals(issuer))
                .collect(Collectors.toList());
    }

    /**
     * Get Skew value for the Issuer
     * @param issuer
     * @return
     */
    public Integer getSkewForIssuer(String issuer) {
    	return issuerSkewMappings.get(issuer);
    }
    
    
    
	/**
	 * Gets the Issuer skew values
	 * @param pipeline
	 * @return Issuer skew values
	 */
	public IData getSkewForIssuer(IData pipeline) {
		IDataMap pipelineMap = new IDataMap(pipeline); 
		String issuer = pipelineMap.getAsString("issuer");
		Integer skew = issuerSkewMappings.get(issuer);
		// A null skew is written when the issuer has no entry.
		pipelineMap.put("maxIssuerSkew", skew);
		return pipelineMap.getIData();
	}
    
	/**
	 * Helper method to check if issuer exists
	 * 
	 * @param String issuer
	 * @return boolean issuerExists status
	 */
	public boolean issuerExists(String issuer) 
	{
		return trustedIssuers.get(issuer) !=null ;
	}
    
    
    /**
	 * Gets the JSON Web Key Set's URL of the Issuer
	 * @param issuer key
	 * @return JSON Web Key Set's URL of the Issuer, or null if the issuer does not exist
	 */
	public String getJwksUrlForIssuer(String issuer) {
		if(issuerExists(issuer)) {
			return trustedIssuers.get(issuer).getJwksUrl();
		}
		return null;
	}
	
	/**
	 * Helper method to check IssuerCertMapping exists
	 * 
	 * @param String mapping key
	 * @return boolean issuerCertMappingExists
	 */
	public boolean issuerCertMappingExists(String mapping)
	{
		return isserCertMappings.get(mapping) !=null ;
	}
  
	/**
	 * Helper method to check IssuerSkewMapping exists
	 * 
	 * @param String issuer
	 * @return boolean issuerSkewMappingExists
	 */
	public boolean issuerSkewMappingExists(String mapping)
	{
		return issuerSkewMappings.get(mapping) !=null ;
	}
    
	/**
	 * Helper method checks for Global Claims configured
	 * 
	 * @return true if "Audience" or "Max global skew" has values
	 */
	public boolean isGlobalClaimsConfigured() 
	{
		// maxGlobalSkew defaults to 0 in setIData, so this is true once any global settings have
		// been loaded or saved.
		return ( (this.getAudienceValue()!=null) || (this.getMaxGlobalSkew()!=null) );
	}
	
	/**
	 * List all the issuerSkewMapping
	 * @param pipeline
	 */
	public void listIssuerSkewMappings(IData pipeline) { 
		IData[] mappingDataList = skewMappingsToArray(); 
		IDataMap dataMap = new IDataMap(pipeline); 
		dataMap.put(JWTConstants.ISSUER_SKEW_MAPPINGS, mappingDataList);
	}
}
