/*
 * Keeps the claims configuration in three shared static maps and saves them as XML, through
 * XMLCoder, to claims.cnf in the server's config directory. The maps are claims by name, claim
 * sets by name in insertion order, and groups. init must run first: it sets the file and calls
 * load. load reads the maps from the file or, when the file is missing or empty, builds empty
 * maps, fills groups from ACLManager's group names and writes them out. Each add, update or remove
 * of a claim or claim set changes one map and then calls save, which rewrites the whole file.
 * Security audit entries are written for failures, and for adds and updates also for success, when
 * security logging is on.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.auth.jaas.SystemClaim;
import com.wm.app.b2b.server.auth.jaas.SystemClaimSet;
import com.wm.app.b2b.server.auth.jaas.SystemClaimsGroups;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.ValuesUtil;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class ClaimsConfigurationManager {
	 /**
	  * Set by init or by load(File); save always writes to whatever file is held here at the time.
	  */
	 static File file;
	 public static HashMap<String, Object> systemClaimsMap;
	 /**
	  * A LinkedHashMap, so claim sets are written in the order they were added; load also reads
	  * this map back as a LinkedHashMap.
	  */
	 public static LinkedHashMap<String, Object> systemClaimsSetMap;
	 public static HashMap<String, Object> groups;
	 private static final String secEventType = "CLAIMS_CONFIGURATION";
	 private static final String SUCCESS = "SUCCESS";
	 private static final String FAILURE = "FAILURE";
	 private static final String CLAIMS ="claims";
	 private static final String GROUPS ="groups";
	 private static final String CLAIMS_SET ="claimsSet";
	 private static final String STRING_CLASS ="java.lang.String";
	 private static final String OBJECT_CLASS ="java.lang.Object";
	 private static final String HASHMAP_CLASS ="java.util.HashMap";
	
	 /**
	  * Set true only by init, after load returns, whatever load returned; calling load(File)
	  * directly leaves it unchanged.
	  */
	 static boolean initialized = false;
	/**
	 * Returns null and changes nothing when the name is already taken. Otherwise it builds the
	 * claim, audits success (450), stores it and saves. Any exception, including one from a map
	 * that is still null before init, is audited as 451 and rethrown wrapped in a new Exception.
	 */
	public static SystemClaim addClaim(String name, Object value, String dataType) throws Exception{
		SystemClaim systemClaim = null;
		try{
			Object o = systemClaimsMap.get(name);
			if (o != null){
				return null;
			}
			systemClaim = new SystemClaim(name,value,dataType);
			if (AuditLogManager.isSecurityLogEnabled()) {
            	AuditLogManager.securityLog(secEventType, "450", SUCCESS,new Object[]{name});
            }
			systemClaimsMap.put(name, systemClaim);
			save();
			return systemClaim;
		}catch(Exception e){
			if(AuditLogManager.isSecurityLogEnabled()){
				AuditLogManager.securityLog("CLAIMS_CONFIGURATION", "451", "FAILURE",
						new Object[]{name,e.getLocalizedMessage()});
                }
			throw new Exception(e);
		}
	}
	
	/**
	 * Changes the stored SystemClaim object in place; an unknown name returns null without saving
	 * or auditing, and the put below only stores the same object again.
	 */
	public static SystemClaim updateClaim(String name, Object value, String dataType) throws Exception{
		SystemClaim systemClaim = null;
		try{
			Object o = systemClaimsMap.get(name);
			if (o != null){
				systemClaim = (SystemClaim)o;
				systemClaim.setClaimName(name);
				systemClaim.setClaimValue(value);
				systemClaim.setDataType(dataType);
				if (AuditLogManager.isSecurityLogEnabled()) {
	            	AuditLogManager.securityLog(secEventType, "450", SUCCESS,new Object[]{name});
	            }
				systemClaimsMap.put(name, systemClaim);
				save();
			}
			return systemClaim;
		}catch(Exception e){
			if(AuditLogManager.isSecurityLogEnabled()){
				AuditLogManager.securityLog("CLAIMS_CONFIGURATION", "451", "FAILURE",
						new Object[]{name,e.getLocalizedMessage()});
                }
			throw new Exception(e);
		}
	}
	
	/**
	 * Replaces the claims and groups maps of an existing set in place; an unknown name returns
	 * null and nothing is saved. It uses the same audit codes, 468 and 469, as addSystemClaimsSet.
	 */
	public static SystemClaimSet updateClaimSet(String name, HashMap<String, Object> systemClaims,  HashMap<String, Object> systemClaimsGroups) throws Exception{
		SystemClaimSet systemClaimsSet = null;
		try{
			Object o = systemClaimsSetMap.get(name);
			if (o != null){
				systemClaimsSet = (SystemClaimSet)o;
				systemClaimsSet.setClaimSetName(name);
				systemClaimsSet.setSystemClaims(systemClaims);
				systemClaimsSet.setGroups(systemClaimsGroups);
				if (AuditLogManager.isSecurityLogEnabled()) {
	            	AuditLogManager.securityLog(secEventType, "468", SUCCESS,new Object[]{name});
	            }
				systemClaimsSetMap.put(name, systemClaimsSet);
				save();
			}
			return systemClaimsSet;
		}catch(Exception e){
			if(AuditLogManager.isSecurityLogEnabled()){
				AuditLogManager.securityLog("CLAIMS_CONFIGURATION", "469", "FAILURE",
						new Object[]{name,e.getLocalizedMessage()});
                }
			throw new Exception(e);
		}
	}
	
	/**
	 * Returns false for an unknown name. A successful removal writes no audit entry; only failures
	 * are audited, as 452.
	 */
	public static boolean removeClaim(String name) throws Exception{
		try{
			Object o = systemClaimsMap.get(name);
			if (o == null){
				return false;
			}
			systemClaimsMap.remove(name);
			save();
			return true;
		}catch(Exception e){
			if(AuditLogManager.isSecurityLogEnabled()){
                AuditLogManager.securityLog(secEventType, "452",FAILURE, new Object[]{name,e.getLocalizedMessage()});
			}
			throw new Exception(e);
		}
	}
	
	public static SystemClaimSet addSystemClaimsSet(String name, HashMap<String, Object> systemClaims, HashMap<String, Object> systemClaimsGroups) throws Exception {
		SystemClaimSet systemClaimSet = null;
		// This lookup sits outside the try, so an exception thrown here reaches the caller
		// unwrapped and without a 469 audit entry.
		Object o = systemClaimsSetMap.get(name);
		try {
			if(o != null) {
				return  null;
			}
			systemClaimSet = new SystemClaimSet(name, systemClaims, systemClaimsGroups);
			systemClaimsSetMap.put(name, systemClaimSet);
		    // Unlike addClaim, the success audit is written after the map is changed and saved.
		    save();
			if(AuditLogManager.isSecurityLogEnabled()){
	        AuditLogManager.securityLog("CLAIMS_CONFIGURATION", "468", "SUCCESS", new Object[] {name});
		   }
	    }
        catch (Exception e) {
        	if(AuditLogManager.isSecurityLogEnabled()){
        	AuditLogManager.securityLog("CLAIMS_CONFIGURATION", "469", "FAILURE",
            		new Object[] {name,e.getLocalizedMessage()});
        	}
        	throw new Exception(e);
        }
		return systemClaimSet;

	}
	/**
	 * Returns false when the set is absent; only failures are audited, as 470.
	 */
	public static boolean removeClaimSet(String name) throws Exception {
		try {
            final Object o = systemClaimsSetMap.get(name);
            if (o == null) {
            	return false;
            }
            systemClaimsSetMap.remove(name);
            save();
            return true;	
              }
        catch (Exception e) {
        	if(AuditLogManager.isSecurityLogEnabled()){
        	AuditLogManager.securityLog("CLAIMS_CONFIGURATION","470", FAILURE,new Object[] {name,e.getLocalizedMessage()});
              }
        	throw new Exception(e);
        }
		
	
	}
	
	/**
	 * Only builds a SystemClaimsGroups and audits it (447, or 448 on failure); it neither stores
	 * nor saves it, so the caller, as load does, must put it into groups.
	 */
	public static SystemClaimsGroups addGroups(String name) throws Exception{
		SystemClaimsGroups group = null;
		try{
			group = new SystemClaimsGroups(name);
			if (AuditLogManager.isSecurityLogEnabled()) {
            	AuditLogManager.securityLog(secEventType, "447", SUCCESS,new Object[]{name});
            }
			return group;
		}catch(Exception e){
			if(AuditLogManager.isSecurityLogEnabled()){
				AuditLogManager.securityLog("CLAIMS_CONFIGURATION", "448", "FAILURE",new Object[]{name,e.getLocalizedMessage()});
			}
			throw new Exception(e);
		}
	}
	
	public static void init() throws Exception {
		file = new File(Server.getConfDir(), "claims.cnf");
		load();
		initialized = true;
	}
	
	public static boolean isInit() {
		return initialized;
	}
	
	public static boolean load() throws Exception {
		return ClaimsConfigurationManager.load(ClaimsConfigurationManager.file);
	}
	
	/**
	 * Replaces the file field with lfile, so every later save writes to lfile as well.
	 */
	public static boolean load(final File lfile) throws Exception {
		ClaimsConfigurationManager.file = lfile;
		// A present, non-empty file is decoded into all three maps and saved again at once. On a
		// decode error the failure is logged, false is returned and the maps keep their previous
		// contents.
		if (ClaimsConfigurationManager.file.exists() && ClaimsConfigurationManager.file.length() != 0L) {
			try {
				final XMLCoder coder = new XMLCoder(true);
				coder.setUseOIDs(true);
				final Values v = coder.readFromFile(ClaimsConfigurationManager.file);
				systemClaimsMap = ValuesUtil.getHashMap(v.getValues(CLAIMS));
				systemClaimsSetMap = ValuesUtil.getLinkedHashMap(v.getValues(CLAIMS_SET));
				groups = ValuesUtil.getHashMap(v.getValues(GROUPS));
				save();
				return true;
			}
			catch (Exception e) {
				Server.logError(e);
				JournalLogger.logCritical(1, 183);
			}
			return false;
		}
		// No usable file: the maps start empty and only groups gets seeded.
		systemClaimsMap = new HashMap<String, Object>();
		systemClaimsSetMap = new LinkedHashMap<String, Object>();
		groups = new HashMap<String,Object>();
		final HashSet userGroups = ACLManager.getAllGroups();
		final Iterator itr = userGroups.iterator();
		while (itr.hasNext()) {
			String group = (String)itr.next();
			// Names longer than six characters lose their first six; a ten-character name keeps
			// its last four, and names of six or fewer are kept whole.
			if (group != null && group.length() > 6) {
				group = group.substring(6);
			}
			// Each seeded group goes through addGroups, so a success audit entry can be written
			// for each one.
			groups.put(group, ClaimsConfigurationManager.addGroups(group));
		}
		return save();
	}
	
	/**
	 * Writes all three maps as one Values document under the keys claims, groups and claimsSet,
	 * replacing the whole file. Any exception is logged and turned into a false return instead of
	 * being thrown.
	 */
	public static boolean save() {
		try {
        	XMLCoder coder = new XMLCoder(true);
        	coder.setUseOIDs(true);
            Object[][] o = new Object[][]{
            				{CLAIMS, ValuesUtil.getValues(systemClaimsMap)},
            				{GROUPS, ValuesUtil.getValues(groups)},
            				{CLAIMS_SET, ValuesUtil.getValues(systemClaimsSetMap)}};
            coder.writeToFile(file, new Values(o));
            return true;
        } catch (Exception e) {
            Server.logError(e);
            JournalLogger.logCritical(1, 183);
        }
        return false;
	}	
}
