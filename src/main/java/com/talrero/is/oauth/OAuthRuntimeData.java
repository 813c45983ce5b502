/*
 * Carries what an OAuth check produced: the client and resource owner IDs, the scope, which kind
 * of authorization server answered, its introspection response, and whether OAuth is allowed.
 * Every field is a plain mutable property read and written through getters and setters.
 */
package com.talrero.is.oauth;

import com.talrero.is.util.IDataMap;

public class OAuthRuntimeData {
	//additional data returned by the OAuth component
	private String client_id;
	private String resource_owner_id;
	private boolean isOAuthAllowed = false;
	private String scope;
	
	public enum AuthServerType {THIS_IS, ANOTHER_IS, EXTERNAL};
	
	/**
	 * Null until setAuthServerType is called, because neither constructor sets it.
	 */
	private AuthServerType authServerType;
	private IDataMap introspectionResponse;

	public OAuthRuntimeData(){}
	
	/**
	 * Scope, server type and introspection response stay null here, so isEmpty is true until an ID
	 * is set.
	 */
	public OAuthRuntimeData(boolean isOAuthAllowed){
		this.isOAuthAllowed = isOAuthAllowed;
		this.client_id = null;
		this.resource_owner_id = null;
	}

	public String getClientId() {
		return client_id;
	}

	public void setClientId(String clientId) {
		this.client_id = clientId;
	}

	public String getResourceOwnerId() {
		return resource_owner_id;
	}

	public void setResourceOwnerId(String resourceOwnerId) {
		this.resource_owner_id = resourceOwnerId;
	}
	
	public boolean isOAuthAllowed(){
		return isOAuthAllowed;
	}

	public void setOAuthAllowed(boolean isOAuthAllowed) {
		this.isOAuthAllowed = isOAuthAllowed;
	}	

	/**
	 * Null and "" count alike: a client ID of "" with a null owner gives true, and either ID
	 * non-empty gives false; scope and the allowed flag are ignored.
	 */
	public boolean isEmpty() {
		// Empty when neither a client ID nor a resource owner ID is set.
		if ((client_id == null || client_id.isEmpty()) && 
			(resource_owner_id == null || resource_owner_id.isEmpty()))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public AuthServerType getAuthServerType() {
		return authServerType;
	}

	public void setAuthServerType(AuthServerType authServerType) {
		this.authServerType = authServerType;
	}

	public IDataMap getIntrospectionResponse() {
		return introspectionResponse;
	}

	public void setIntrospectionResponse(IDataMap response) {
		this.introspectionResponse = response;
	}
	
}
