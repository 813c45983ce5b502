/*
 * Carries the values needed to issue a SAML assertion: issuer and subject names with their
 * qualifiers, authentication locality, confirmation recipient, audiences, keystore and key
 * aliases, groups, roles, attributes and token lifetime. The static create method builds a fresh
 * instance from a pipeline map, reading each value under a key equal to its field name and storing
 * it through the matching setter. Roles and attributes arrive as arrays of records, each with
 * "key" and "value" entries, and are flattened into hash maps. Getters and setters hand out and
 * store the same array and map references they receive.
 */
package com.talrero.is.auth.saml.issuer;

import com.talrero.is.util.IDataMap;
import com.wm.data.IData;

import java.util.HashMap;
import java.util.Map;

public class SAMLAssertionParams {
    String issuerName;
    String issuerNameQualifier;

    String subjectNameId;
    String subjectNameQualifier;
    String authnSubjectLocality;

    String subjectConfirmationRecipient;

    String[] audienceRestrictions;

    String keystoreAlias;
    String keyAlias;
    
    String[] groups;    
    /**
     * Role and attribute maps are filled by create from key/value records; create always sets them
     * to a non-null map, while a direct setter call may store null.
     */
    Map<String, String> roles;
    Map<String, String> attributes;
    
    /**
     * Stays 0 until set; create reads it as an integer under the key tokenLifeInSeconds.
     */
    int tokenLifeInSeconds;
    
    public String getIssuerName() {
        return issuerName;
    }
    public void setIssuerName(String issuerName) {
        this.issuerName = issuerName;
    }
    public String getIssuerNameQualifier() {
        return issuerNameQualifier;
    }
    public void setIssuerNameQualifier(String issuerNameQualifier) {
        this.issuerNameQualifier = issuerNameQualifier;
    }
    
    public String getSubjectNameId() {
        return subjectNameId;
    }
    public void setSubjectNameId(String subjectNameId) {
        this.subjectNameId = subjectNameId;
    }
    public String getSubjectNameQualifier() {
        return subjectNameQualifier;
    }
    public void setSubjectNameQualifier(String subjectNameQualifier) {
        this.subjectNameQualifier = subjectNameQualifier;
    }
    public String getAuthnSubjectLocality() {
        return authnSubjectLocality;
    }
    public void setAuthnSubjectLocality(String authnSubjectLocality) {
        this.authnSubjectLocality = authnSubjectLocality;
    }
    
    public String getSubjectConfirmationRecipient() {
        return subjectConfirmationRecipient;
    }
    public void setSubjectConfirmationRecipient(
            String subjectConfirmationRecipient) {
        this.subjectConfirmationRecipient = subjectConfirmationRecipient;
    }
    
    public String[] getAudienceRestrictions() {
        return audienceRestrictions;
    }
    public void setAudienceRestrictions(String[] audienceRestrictions) {
        this.audienceRestrictions = audienceRestrictions;
    }
    public String getKeystoreAlias() {
        return keystoreAlias;
    }
    public void setKeystoreAlias(String keystoreAlias) {
        this.keystoreAlias = keystoreAlias;
    }
    public String getKeyAlias() {
        return keyAlias;
    }
    public void setKeyAlias(String keyAlias) {
        this.keyAlias = keyAlias;
    }
    
    public String[] getGroups() {
        return groups;
    }
    public void setGroups(String[] groups) {
        this.groups = groups;
    }
    public Map<String, String> getRoles() {
        return roles;
    }
    public void setRoles(Map<String, String> roles) {
        this.roles = roles;
    }
    public Map<String, String> getAttributes() {
        return attributes;
    }
    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }
    public int getTokenLifeInSeconds() {
        return tokenLifeInSeconds;
    }
    public void setTokenLifeInSeconds(int tokenLifeInSeconds) {
        this.tokenLifeInSeconds = tokenLifeInSeconds;
    }
    
    /**
     * Builds the params with no validation of the pipeline values; the roles and attributes maps
     * are always newly created, either empty or filled from the input records.
     */
    public static SAMLAssertionParams create(IDataMap pipe) {   
        SAMLAssertionParams samlParams = new SAMLAssertionParams();

        samlParams.setIssuerName(pipe.getAsString("issuerName"));      
        samlParams.setIssuerNameQualifier(pipe.getAsString("issuerNameQualifier"));   
        samlParams.setTokenLifeInSeconds(pipe.getAsInteger("tokenLifeInSeconds"));            
        samlParams.setSubjectNameId(pipe.getAsString("subjectNameId"));      
        samlParams.setSubjectNameQualifier(pipe.getAsString("subjectNameQualifier"));  
        samlParams.setAuthnSubjectLocality(pipe.getAsString("authnSubjectLocality")); 
        
        samlParams.setSubjectConfirmationRecipient(pipe.getAsString("subjectConfirmationRecipient"));
        
        samlParams.setAudienceRestrictions(pipe.getAsStringArray("audienceRestrictions"));        
        samlParams.setKeystoreAlias(pipe.getAsString("keystoreAlias"));      
        samlParams.setKeyAlias(pipe.getAsString("keyAlias"));                           
        samlParams.setGroups(pipe.getAsStringArray("groups"));
        
        // Built even when no attributes are supplied, so callers get an empty map rather than
        // null.
        HashMap<String, String> attributes = new HashMap<String, String>();
        IData[] attribs = pipe.getAsIDataArray("attributes");
        // A null or zero-length array skips the loop and leaves the map empty.
        if (attribs != null && attribs.length > 0) {
            for (IData data : attribs) {
                IDataMap attrib = new IDataMap(data);
                // Duplicate keys overwrite earlier ones: records dept=A then dept=B leave dept
                // mapped to B.
                attributes.put(attrib.getAsString("key"), attrib.getAsString("value"));
            }
        }
        samlParams.setAttributes(attributes);

        // Roles follow the same rules as attributes: an empty map for null or empty input, and the
        // last record wins on duplicate keys.
        HashMap<String, String> roles = new HashMap<String, String>();
        IData[] rolesData = pipe.getAsIDataArray("roles");
        if (rolesData != null && rolesData.length > 0) {
            for (IData data : rolesData) {
                IDataMap role = new IDataMap(data);
                roles.put(role.getAsString("key"), role.getAsString("value"));
            }
        }
        samlParams.setRoles(roles);        
        
        return samlParams;
    }
}
