/*
 * Holds the credentials, host and tenant for an API Portal or API Gateway and checks whether that
 * target can be reached. The getters return an empty string when host, tenant or user name is
 * null. getKey joins host and tenant with a colon. Each can-communicate method returns true only
 * when the matching client's testConnection returns status 200.
 */
package com.talrero.is.metadata.api;

import com.talrero.is.metadata.apigateway.publish.APIGatewayRestClient;
import com.talrero.is.metadata.apiportal.publish.APIPortalRestClient;

public class APIConnection {

	private String userName;
	private String password;
	private String host;
	private String tenant;

	public APIConnection(String userName, String password, String host) {
		this.userName = userName;
		this.password = password;
		this.host = host;
		// The three-argument form uses an empty tenant, so getKey for host "h" gives "h:".
		this.tenant = "";
	}

	public APIConnection(String userName, String password, String tenant, String host) {
		this.userName = userName;
		this.password = password;
		this.tenant = tenant;
		this.host = host;
	}

	public String getUserName() {
		return userName == null?APIPortalConstants.EMPTY:userName;
	}

	public String getPassword() {
		// Unlike the other getters, this one can return null.
		return password;
	}

	public String getHost() {
		return host == null?APIPortalConstants.EMPTY:host;
	}

	public String getTenant() {
		return tenant == null?APIPortalConstants.EMPTY:tenant;
	}
	
	public String getKey(){
		return getHost() + APIPortalConstants.CHAR_COLON + getTenant();
	}
	
	public boolean canCommunicateAPIPortal(){
		
		int code = APIPortalRestClient.testConnection(this);
		// Any other code, including other 2xx codes, gives false.
		if(code == 200){
			return true;
		}else{
			return false;
		}
	}
	
	public boolean canCommunicateAPIGateway(boolean isSearchApi){
		
		int returnCode = APIGatewayRestClient.testConnection(this, isSearchApi);
		if(returnCode ==  200){
			return true;
		}else{
			return false;
		}
	}
}
