package com.wm.app.b2b.server.ldap;

import java.util.HashMap;
import java.util.Map;

/**
 * Bidirectional mapping between LDAP Distinguished Names (DNs) 
 * and local group aliases. Used to convert between "cn=dev,ou=groups" 
 * and "devAlias" in both directions.
 */
public class DNGroupMapper {
    /**
     * Created lazily under the class lock in getInstance; every caller shares these two maps.
     */
    private static DNGroupMapper instance;
    
    // DN to alias mapping: "cn=dev,ou=groups" -> "devAlias"
    private Map<String, String> dnToAlias;
    // Alias to DN mapping: "devAlias" -> "cn=dev,ou=groups"  
    private Map<String, String> aliasToDN;
    
    private DNGroupMapper() {
        this.dnToAlias = new HashMap<String, String>();
        this.aliasToDN = new HashMap<String, String>();
    }
    
    /**
     * Get singleton instance of the mapper
     */
    public static synchronized DNGroupMapper getInstance() {
        if (instance == null) {
            instance = new DNGroupMapper();
        }
        return instance;
    }
    
    /**
     * Add bidirectional mapping between DN and alias
     * @param dn LDAP Distinguished Name (e.g., "cn=dev,ou=groups")
     * @param alias Local group alias (e.g., "devAlias")
     */
    public synchronized void addMapping(String dn, String alias) {
        // A null DN or alias is ignored without raising an error.
        if (dn == null || alias == null) {
            return;
        }
        
        LDAPUserManagerV2.debug("DNGroupMapper.addMapping: Adding mapping: DN: " + 
            dn + " -> Alias: " + alias);
        
        // Handle existing mappings that might conflict
        String existingAlias = dnToAlias.get(dn);
        if (existingAlias != null && !existingAlias.equals(alias)) {
            LDAPUserManagerV2.debug("DNGroupMapper.addMapping: Removing old alias mapping: " + 
                existingAlias + " -> " + aliasToDN.get(existingAlias));
            aliasToDN.remove(existingAlias);
        }
        
        String existingDN = aliasToDN.get(alias);
        if (existingDN != null && !existingDN.equals(dn)) {
            LDAPUserManagerV2.debug("DNGroupMapper.addMapping: Removing old DN mapping: " + 
                existingDN + " -> " + dnToAlias.get(existingDN));
            dnToAlias.remove(existingDN);
        }
        
        // Add new bidirectional mapping
        dnToAlias.put(dn, alias);
        aliasToDN.put(alias, dn);
    }
    
    /**
     * Get local alias for given LDAP DN
     * @param dn LDAP Distinguished Name
     * @return Local alias if mapping exists, null otherwise
     */
    public synchronized String getAliasByDN(String dn) {
        String alias = dnToAlias.get(dn);
        LDAPUserManagerV2.debug("DNGroupMapper.getAliasByDN: DN: " + dn + " -> Alias: " + alias);
        return alias;
    }
    
    /**
     * Get LDAP DN for given local alias
     * @param alias Local group alias
     * @return LDAP Distinguished Name if mapping exists, null otherwise
     */
    public synchronized String getDNByAlias(String alias) {
        String dn = aliasToDN.get(alias);
        LDAPUserManagerV2.debug("DNGroupMapper.getDNByAlias: Alias: " + alias + " -> DN: " + dn);
        return dn;
    }
    
    /**
     * Check if a DN mapping exists
     * @param dn LDAP Distinguished Name
     * @return true if mapping exists
     */
    public synchronized boolean hasDNMapping(String dn) {
        return dnToAlias.containsKey(dn);
    }
    
    /**
     * Check if an alias mapping exists  
     * @param alias Local group alias
     * @return true if mapping exists
     */
    public synchronized boolean hasAliasMapping(String alias) {
        return aliasToDN.containsKey(alias);
    }
    
    /**
     * Clear all mappings
     */
    public synchronized void clearMappings() {
        dnToAlias.clear();
        aliasToDN.clear();
    }
    
    /**
     * Get a copy of all DN mappings
     * @return Map of DN -> Alias mappings
     */
    public synchronized Map<String, String> getAllMappings() {
        // Returns a copy, so the caller cannot change the mapper's state through it.
        return new HashMap<String, String>(dnToAlias);
    }
}
