/*
 * User subclass for SAML SSO logins; its source tag is what SAMLSSOUserManager.removeUser checks,
 * and its source name and string form both embed the user name.
 */
package com.wm.app.b2b.server.auth.saml;

import com.wm.app.b2b.server.User;

public class SamlSSOUser extends User {

	public SamlSSOUser(String samlSSOUserName) {
		super(samlSSOUserName);
		// source 8 marks a SAML SSO user
		setSource(8);
	}

	@Override
    public String getSourceName() {
    	return "SamlSSO/" + this.getName();
    }

	@Override
    public String toString() {
        String str = "UID: " + getName() + ", Members: " + members.keySet();
        return str;
    } 	
}
