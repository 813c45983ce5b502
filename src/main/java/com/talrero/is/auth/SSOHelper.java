/*
 * Reads the current request's HTTP method and redirects it to the SSO login page, both through the
 * ProtocolState of the current invocation. Without invoke state, or when its protocol info is not
 * a ProtocolState, getHttpMethod returns 0 and redirectRequest sets nothing.
 */
package com.talrero.is.auth;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.net.HttpHeader;
import com.wm.util.Strings;

import java.net.URI;
import java.net.URISyntaxException;

public class SSOHelper {

	/**
	 * The request type read here is the code that redirectRequest later takes as originalMethod.
	 */
	public static int getHttpMethod() {
		int method = 0;
		
		InvokeState is = InvokeState.getCurrentState();
		ProtocolInfoIf pi = null;
		if (is != null) {
			pi = is.getProtocolInfoIf();
			if (pi != null && pi instanceof ProtocolState ps) {
				method = ps.getRequestType();
			}
		}

		return method;
	}
	
	public  static void redirectRequest(String originalURI, String sessionId, int originalMethod) throws URISyntaxException {
		
		InvokeState is = InvokeState.getCurrentState();
		ProtocolInfoIf pi = null;
		if (is != null) {
			pi = is.getProtocolInfoIf();
			if (pi != null && pi instanceof ProtocolState ps) {
				
				// The session cookie is replaced only when a session id is given; clearing first
				// leaves one Set-Cookie field.
				if (!Strings.isEmpty(sessionId)) {
					//set the cookie with the session id 
					String cookieVal = Strings.cat("ssnid=",sessionId, "; path=/; secure; HttpOnly");
					HttpHeader respHdr = ps.getRespHdr();
					respHdr.clearField("Set-Cookie");
					respHdr.setField("Set-Cookie",  cookieVal);
					respHdr.addField("X-Active-IS-Session", "true");
					ps.setResponseHeader(respHdr);
				}
		
				// request types 1, 2 and 6 get a 307 so the request method is kept
				if (originalMethod != 2 && originalMethod != 1 && originalMethod != 6) {
					ps.setResponse(302, "Found");
				} else  {
					ps.setResponse(307, "Temporary Redirect");
				}
				
				// Location gets the SSO page fragment only for URIs naming an SSO-enabled package.
				ps.setResponseFieldValue("Location", addSSOPageToUri(originalURI, "#/ssologin"));
			}
		}


	}
	
	// Appends the SSO page to URIs that target SSO-enabled packages
	private static String addSSOPageToUri(String originalURI, String ssoPage) throws URISyntaxException {
		String newURI = originalURI;
		
		if (!doesUriContainPackage(originalURI)) {
			//Add the default package being used by the server
			String defaultPkg = System.getProperty("watt.server.defaultPackage", "WmAdmin");
			if (originalURI.endsWith("/")) {
				newURI = originalURI + defaultPkg + "/";
			} else {
				newURI = originalURI + "/" + defaultPkg + "/";
			}
		}
				
		String[] ssoSupportedPkgs = new String[] {"WmAdmin","WmCDS"};
		boolean changeNeeded = false;
		for (String pkg : ssoSupportedPkgs) {
			// indexOf above 0 finds the name anywhere after the first character; when none is
			// found the original URI is returned, without the added default package.
			if (newURI.indexOf(pkg) > 0) {
				changeNeeded = true;
				break;
			}
		}
		
		if (!changeNeeded) { //if not for authable packages, then return original URI as is	
			return originalURI;
		}
				
		// E.g. ".../WmAdmin/" becomes ".../WmAdmin/#/ssologin".
		if (newURI.endsWith("/")) {
			newURI = newURI + ssoPage;
		} else {
			newURI = newURI + "/" + ssoPage;
		}
		
		return newURI;
	}
	
	
	/**
	 * Empty input gives false; an unparsable URI throws URISyntaxException up through
	 * redirectRequest.
	 */
	private static boolean doesUriContainPackage(String uri) throws URISyntaxException {
        if (Strings.isEmpty(uri)) {
        	return false;
        }
        URI parsedUri = new URI(uri);
        String path = parsedUri.getPath(); // Gets everything after the authority (host)
        // Checks if the path indicates a specific resource within a package
        if (path != null && !path.equals("/")) {
            return true; // Path exists and is not just the root '/'
        }
        return false;
    }
	

}
