package com.talrero.is.metadata.util;

import com.talrero.is.metadata.types.AssetCategoryType;
import com.talrero.is.metadata.types.AssetLocationType;
import com.talrero.is.metadata.types.AssetSourceType;

import java.net.URI;
import java.net.URISyntaxException;

public class URIFactory 
{
	/**
	 * Some constants for creating unique IS, namespace, and TN URIs
	 */
	public static final String IS = "is";
	public static final String NS = "ns";
	public static final String TN = "tn";
	
	/**
	 * Constants separated as secondary parts of a URI. 
	 */
	public static final String SERVER = ".is";
	public static final String PACKAGE = ".package";
	public static final String FOLDER = ".folder";
	public static final String SERVICE = ".service";
	public static final String DOC_TYPE = ".doctype";
	public static final String SPECIFICATION = ".spec";
	public static final String PROFILE = ".profile";
	public static final String DOCUMENT = ".doc";
	public static final String REST = ".rest";
	public static final String WSD = ".wsd";
	public static final String WSDL = ".wsdl";
	public static final String OTHER = ".other";
	public static enum UriType { Physical, Logical }
	
	/**
	 * Generates a URI; for UriType.Physical the configured identifier
	 * is included as part of the URI.
	 * 
	 * @param source the source
	 * @param location the name of the location
	 * @param category the name of the category
	 * @param name the name of the asset
	 * @param uriType physical or logical
	 * @return the URI
	 */
	public static URI createURI(AssetSourceType source, AssetLocationType location, AssetCategoryType category, String name, UriType uriType) 
	{
		// Logical URIs leave out the identifier, so they match across servers, while physical ones
		// are bound to this server's identifier.
		return createURI(source, location, category, name,
			(UriType.Physical.equals(uriType) ? APConfiguration.getInstance().getIdentifier() : null)
		);
	}
	
	/**
	 * Builds the path portion of a URI
	 * 
	 * @param location the location
	 * @param category the category
	 * @param name the name
	 * @return the path
	 */
	public static String getURIPath(AssetLocationType location, AssetCategoryType category, String name) 
	{
		StringBuilder pathBuf = new StringBuilder();
		if (location != null) {
			pathBuf.append(location.toString().toLowerCase());
		}
		
		if (category != null) {
			// Each category segment is written with a leading dot, for example
			// "pkg/.service/name".
			pathBuf.append('/').append('.').append(category.toString().toLowerCase());
		}
		
		if (name != null) {
			pathBuf.append('/').append(name);
		}
		
		return pathBuf.toString();
	}
	
	/**
	 * Builds the host portion of a URI
	 * 
	 * @param source the source
	 * @param identifier the unique identifier, may be null
	 * @return the host
	 */
	public static String getURIHost(AssetSourceType source, String identifier) 
	{
		// build the authority/host portion
		StringBuilder hostBuf = new StringBuilder(source.toString().toLowerCase());
		// With an identifier the host becomes "is/<id>", which holds a slash the URI constructor
		// accepts as part of the authority.
		if (identifier != null) {
			hostBuf.append('/');
			hostBuf.append(identifier);
		}
				
		return hostBuf.toString();
	}
				
	
	/**
	 * Create a URI
	 * 
	 * @param source the source
	 * @param location the location
	 * @param category the category
	 * @param name the name
	 * @param identifier the unique identifier
	 * @return the URI
	 */
	public static URI createURI(AssetSourceType source, AssetLocationType location, AssetCategoryType category, String name, String identifier) 
	{
		// build the path of the URI
		String path = getURIPath(location, category, name);
		
		// build the authority/host portion
		String host = getURIHost(source, identifier);
		
		// get set up for test
		StringBuilder pathArg = path.length() == 0 ? null : new StringBuilder(path);
		
		// normalize the path by adding '/' if missing
		if (pathArg != null && pathArg.charAt(0) != '/') 
		{
			pathArg.insert(0, '/');
		}
		
		// values
		String scheme = "uri";
		String userInfo = null;
		int port = -1;
		String path1 = pathArg == null ? null : pathArg.toString();
		String query = null;
		String fragment = null;

		try 
		{
			// Returns null when the URI cannot be built, so callers must check for null.
			return new URI(scheme, userInfo, host, port, path1, query, fragment);
		} 
		catch (URISyntaxException use) 
		{
			return null;
		}
	}
	
	/**
	 * {@link #createURI(String, String, String, String, String)}
	 * 
	 * @param location
	 * @param category
	 * @param name
	 * @param uriType
	 * @return the URI
	 */
	public static URI createURI(String location, String category, String name, UriType uriType) 
	{
		// Delegates with the "is" source, so string-based URIs always use that source.
		return createURI(location, category, name,
			(UriType.Physical.equals(uriType) ? APConfiguration.getInstance().getIdentifier() : null)
		);
	}
	
	/**
	 * {@link #createURI(String, String, String, String, String)}
	 * 
	 * @param location
	 * @param category
	 * @param name
	 * @param identifier
	 * @return the URI
	 */
	public static URI createURI(String location, String category, String name, String identifier) 
	{
		return createURI(IS, location, category, name, identifier);
	}
	
	/**
	 * create a fully-qualified URI
	 * 
	 * @param source for IS, NS, and TN
	 * @param location Objects captured between Package, Folder, Node, and ENode
	 * @param category Service, DOC_TYPE, SPECIFICATION, PROFILE, etc.
	 * @param name Name of object as advertised in categories parameter
	 * @param identifier to make unique URI
	 * @return the URI
	 */
	public static URI createURI(
			String source, 
			String location, 
			String category, 
			String name, 
			String identifier) 
	{
		String path = null;
		
		// build the appropriate path, if any
		if (location != null) {
			StringBuffer buf = new StringBuffer();
			buf.append(location);
			
			// Category is used only when location is set, and name only when category is set;
			// otherwise they are silently dropped.
			if (category != null) {
				buf.append('/').append(category);
				
				if (name != null) {
					buf.append('/').append(name);
				}
			}
			
			path = buf.toString();
		}
		
		// build the authority/host portion
		StringBuffer hostBuf = new StringBuffer(source);
		if (identifier != null) {
			hostBuf.append('/');
			hostBuf.append(identifier);
		}
		
		// values
		String scheme = "uri";
		String host = hostBuf.toString();
		String userInfo = null;
		int port = -1;
		// Unlike getURIPath, no dot is added before the category, so category strings must carry
		// their own, for example ".service".
		StringBuffer pathArg = path == null ? null : new StringBuffer(path);
		
		// normalize the path by adding '/' if missing
		if (pathArg != null && pathArg.charAt(0) != '/') {
			pathArg.insert(0, '/');
		}
		
		String query = null;
		String fragment = null;

		try {
			return new URI(scheme, userInfo, host, port, pathArg == null ? null : pathArg.toString(), query, fragment);
		} catch (URISyntaxException use) {
			return null;
		}
	}
}
