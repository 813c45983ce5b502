/*
 * Creates and checks URL aliases that map a base path, with its leading slash dropped, to the
 * target "rad/<full name>". addUrlAlias first rejects an alias that already points elsewhere. It
 * then accepts an empty or "/" base path, or a matching existing alias, without change. Only in
 * the remaining case does it create the alias through the server's addAlias service.
 */
package com.talrero.is.rest;

import com.talrero.is.rest.swagger.SwaggerBuilderException;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.URLAliasAdmin;
import com.wm.app.b2b.server.UrlAlias;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

public class URLAliasUtil {
	
	/**
	 * Returns false only when the alias already exists with a different target. It returns true
	 * when no alias is needed, when the alias already matches, or after creating one.
	 */
	public static boolean addUrlAlias(String basePath, String fullName, String pkgName) throws ServiceException, SwaggerBuilderException {
		
		if (aliasWithDifferentNSNameExists(basePath, fullName)) {
			return false;
		}
		
		if(!Strings.isEmpty(basePath) && !basePath.equals("/")) {
			
			// For basePath "/orders" and fullName "a.b:svc", alias is "orders" and urlPath is
			// "rad/a.b:svc".
			String alias = basePath.substring(1);
			String urlPath = "rad/" +  fullName;
			
			// A base path of "/rad/<fullName>" would make the alias its own target, so nothing is
			// created.
			if (alias.equals(urlPath)) {
				// An attempt to add the same alias. No need to add again
				return true;
			}
			
			// check if URLAlias already been added
			UrlAlias urlAlias = URLAliasAdmin.getAlias(alias);
			
			if(urlAlias != null){
				String targetPath = urlAlias.getDefaultTargetUrlPath();
				if(urlPath.equals(targetPath)){
					return true;
				} else{					
					throw new ServiceException(BundleUtil.getString(BundleUtil.getBundle("com.wm.resources.RESTMsgBundle"), "166.38", basePath.substring(1)));
				}
			}
			createURLAlias(basePath.substring(1), "rad/" +  fullName, pkgName);
			return true;
		}
		return true;
	}
	
	/**
	 * True only when an alias of that name exists and its default target differs from
	 * "rad/<nsName>". An empty base path, "/", or no alias gives false.
	 */
	public static boolean aliasWithDifferentNSNameExists(String basePath, String nsName) {
		
		if(Strings.isEmpty(basePath) || basePath.equals("/")) {
			return false;
		}
		
		String alias = basePath.substring(1);
		String urlPath = "rad/" +  nsName;
		
		// check if URLAlias already been added
		UrlAlias urlAlias = URLAliasAdmin.getAlias(alias);
		
		if (urlAlias != null) {
			String targetPath = urlAlias.getDefaultTargetUrlPath();
			if(urlPath.equals(targetPath)){
				return false;
			} else{					
				return true;
			}
		}
		
		
		return false;
	}
	
	/**
	 * True only when an alias of that name exists and targets exactly "rad/<nsName>". An empty
	 * base path, "/", or no alias gives false.
	 */
	public static boolean aliasWithSameNSNameExists(String basePath, String nsName) {
		
		if(Strings.isEmpty(basePath) || basePath.equals("/")) {
			return false;
		}
		
		String alias = basePath.substring(1);
		String urlPath = "rad/" +  nsName;
		
		// check if URLAlias already been added
		UrlAlias urlAlias = URLAliasAdmin.getAlias(alias);
		
		if (urlAlias != null) {
			String targetPath = urlAlias.getDefaultTargetUrlPath();
			if(urlPath.equals(targetPath)){
				return true;
			} else{					
				return false;
			}
		}
		
		
		return false;
	}

	/**
	 * Invokes the built-in addAlias service with the alias, target path and owning package. Any
	 * exception from the call is logged against the alias and rethrown wrapped in
	 * SwaggerBuilderException.
	 */
	private static void createURLAlias(String alias, String urlPath, String pkgName) throws SwaggerBuilderException {
	    IDataMap map = new IDataMap();
	    map.put("alias", alias);
	    map.put("urlPath", urlPath);   
	    map.put("package", pkgName);
		
	    try {
	        IData output = Service.doInvoke(
	                NSName.create("wm.server.httpUrlAlias:addAlias"),
	                map.getIData());
	        String message = IDataUtil.getString(output.getCursor(),"message");
			
			// Success is judged by whether the alias can now be found, not by the service output.
			// When it cannot, the service's message is logged as an error.
			UrlAlias aliasObj = URLAliasAdmin.getAlias(alias);
			
			if(aliasObj == null) {
				JournalLogger.logError(13, 166, alias, message);
			} else {	
				JournalLogger.logInfo(21, 166, alias);
			}
		} catch (Exception e) {
			if(alias != null){
				JournalLogger.logError(13, 166, alias, e.getMessage());
			}
			throw new SwaggerBuilderException(e);
		}
	}
}
