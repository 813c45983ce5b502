/*
 * Keeps a static, thread-shared registry of SAML SSO users keyed by user name. Each user is
 * wrapped in an AuthnUserNode that tracks active sessions and last-use time. addUser registers or
 * refreshes an entry at login, getUser looks it up, and removeUser decrements the session count,
 * evicting the entry only when no sessions remain and it had been idle for over 15 minutes.
 */
package com.wm.app.b2b.server.auth.saml;

import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.auth.AuthnUserNode;
import com.wm.util.JournalLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SAMLSSOUserManager {
    static Map<String, AuthnUserNode> containerUsers = new ConcurrentHashMap<String, AuthnUserNode>(1);
    
    public static void addUser(SamlSSOUser samlSSOUser) {
    	
        JournalLogger.logDebugPlus(66, 24, new Object[] {samlSSOUser.toString()});      	
       
        // For a known name, the session count and timestamp are refreshed, and the stored user is
        // replaced by the latest login's object, so getUser returns the newest one.
        AuthnUserNode authnUserNode = containerUsers.get(samlSSOUser.getName());
        
       if (authnUserNode != null){
        	authnUserNode.incrementActiveSessions();
        	authnUserNode.setLastUsedTime();
        	authnUserNode.setUser(samlSSOUser);
        	
        	JournalLogger.logDebugPlus(67, 24, new Object[] {authnUserNode.toString()});        	
        } else {
           	authnUserNode = new AuthnUserNode(samlSSOUser);
           	
        	JournalLogger.logInfo(68, 24, new Object[] {authnUserNode.toString()});        	
        	
        }
       
        // Runs in both branches; for an existing node it stores the same object again under the
        // same name.
        containerUsers.put(samlSSOUser.getName(), authnUserNode);

     
    }
    
    public static void removeUser(User user) {
    	if (user == null)
    		return;
    	
    	// only users created by SAML SSO (source 8) are tracked here
    	if (user.getSource() != 8)
    		return;

    	AuthnUserNode authnUserNode = containerUsers.get(user.getName());
    	
        if (authnUserNode != null) {
        	
        	JournalLogger.logDebugPlus(60, 24, new Object[] {authnUserNode.toString()});        	
	        int activeSessions = authnUserNode.decrementActiveSessions();
	        // Uses the last-use time from before this call. For example, with the count reaching 0
	        // at more than 900000 ms (15 minutes) after the last use, the entry is evicted; within
	        // that window it stays even at zero sessions. The timestamp is then refreshed, which
	        // starts a new window.
	        boolean idleExpired = authnUserNode.getLastUsedTime() + 900000L < System.currentTimeMillis();
	        authnUserNode.setLastUsedTime();
	        
	        if (activeSessions <1 && 
	        		idleExpired)
	        {
	        	JournalLogger.logInfo(60, 24, new Object[] {authnUserNode.toString()});        	
	        	containerUsers.remove(user.getName());
	        	JournalLogger.logInfo(61, 24, new Object[] {authnUserNode.toString()});        	

            }	        
        } 
       
    }    
    
    public static User getUser(String name) {
    	User user = null;
    	
    	JournalLogger.logDebugPlus(58, 24, new Object[] {name});        	

    	AuthnUserNode authnUserNode = containerUsers.get(name);
    	if (authnUserNode != null) {
        	JournalLogger.logDebugPlus(59, 24, new Object[] {authnUserNode.toString()});        	
    		user = (User)authnUserNode.getUser();
    	}
    	
    	return user;
    }
}
