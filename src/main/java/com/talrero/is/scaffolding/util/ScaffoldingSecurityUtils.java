package com.talrero.is.scaffolding.util;

import com.talrero.is.scaffolding.ServiceExceptionFactory;
import com.talrero.is.scaffolding.cloud.CloudProperties;
import com.talrero.is.scaffolding.cloud.RequestHandler;
import com.talrero.is.scaffolding.cloud.RequestHandlerToken;
import com.talrero.is.scaffolding.config.PackageDependency;
import com.talrero.is.scaffolding.manifest.ManifestProcessorLogger;
import com.talrero.is.scaffolding.model.BasicAuthProperties;
import com.talrero.is.scaffolding.model.GitAcountDetails;
import com.talrero.is.util.IDataMap;
import com.talrero.is.wpm.api.WpmException;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.passman.PasswordManagerException;
import com.wm.security.OutboundPasswordStore;
import com.wm.util.CipherUtil;
import com.wm.util.Strings;
import com.wm.util.security.WmSecureString;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import org.apache.xml.security.exceptions.Base64DecodingException;
import org.apache.xml.security.utils.Base64;

/**
 * Utilities for performing security tasks in Edge Deployer
 *
 */
public final class ScaffoldingSecurityUtils {

	public static final String CREDENTIALS_KEY = "credentials";

	private ScaffoldingSecurityUtils() {}
	
	/**
	 * Retrieves a token of Cloud & Edge via integration server <b>localstore</b> using a handle
	 * 
	 * @param tokenHandle token handle in the localStore
	 * @return token
	 */
	public static String retrieveToken(final String tokenHandle) {
		WmSecureString value;
		try {
			value = OutboundPasswordStore.getStore().retrievePassword(tokenHandle);
			// A handle with no stored entry gives null, the same result as a password store
			// failure, so callers cannot tell the two apart.
			return value == null ? null : value.toString();
		}
		catch(PasswordManagerException ignored) {
			// Store errors are swallowed deliberately and reported only as a null token.
			return null;
		} 
	}

	/**
	 * Retrieves a Git token stored in Cloud using the WSDK 
	 * 
	 * @param gitServerName server name in Cloud where git token is stored
	 * @return git token
	 */
	public static String retrieveGitTokenFromCloud(final String gitServerName) {
		final Optional<CloudProperties> cloudPropertiesOptional = CloudProperties.instance();

		if(cloudPropertiesOptional.isPresent()) {
			final CloudProperties cloudProperties = cloudPropertiesOptional.get();

			final RequestHandlerToken.OAuth result = RequestHandler.oauthTokenRequest(cloudProperties.getCloudUrl(), cloudProperties.getAccessToken());
			final IDataMap gitTokens = IDataMap.of(result.getGitTokens(gitServerName));

			// The token sits nested under "credentials" and arrives encrypted; it is decrypted
			// before being returned.
			final String token = (String)gitTokens.getNested(CREDENTIALS_KEY, "accessToken");
			try {
				return token == null ? null : CipherUtil.decrypt(token);
			} catch (Exception e) {
				ManifestProcessorLogger.logError(100,e.getMessage());
				// Decryption failures are logged and rethrown unchecked, while missing Cloud
				// properties only return null.
				throw new RuntimeException(e);
			}
		} else {	
			ManifestProcessorLogger.logError(101);	
			return null;
		}
	}

	/**
	 * Retrieves a the details of a Git acccount stored in Cloud using the WSDK 
	 * 
	 * @param gitServerName server name in Cloud where git acount is stored
	 * @return git acount details
	 */
	public static GitAcountDetails retrieveGitAccountDetailsFromCloud(final String gitServerName) {
		final Optional<CloudProperties> cloudPropertiesOptional = CloudProperties.instance();

		if(cloudPropertiesOptional.isPresent()) {
			final CloudProperties cloudProperties = cloudPropertiesOptional.get();

			final RequestHandlerToken.OAuth result = RequestHandler.oauthTokenRequest(cloudProperties.getCloudUrl(), cloudProperties.getAccessToken());
			final IDataMap gitTokens = IDataMap.of(result.getGitTokens(gitServerName));

			// Not final, because the encrypted value is replaced by its decrypted form below.
			String token = (String)gitTokens.getNested(CREDENTIALS_KEY, "accessToken");
			final String username = (String)gitTokens.getNested(CREDENTIALS_KEY, "username");
			try {
				token = token == null ? null : CipherUtil.decrypt(token);

			} catch (Exception e) {
				ManifestProcessorLogger.logError(100,e.getMessage());
				throw new RuntimeException(e);
			}

			// Only username and token are filled in; the first two fields of the account details
			// stay null.
			return new GitAcountDetails(null, null, username, token);
		} else {	
			ManifestProcessorLogger.logError(101);	
			return null;
		}
	}

	/**
	 * Looks up the Git URL stored for an alias in Cloud; throws when Cloud properties are missing
	 * or Cloud returns no entry for the alias.
	 */
	public static String resolveGitUrlForAlias(String newGitAlias) throws ServiceException {
		final Optional<CloudProperties> cloudPropertiesOptional = CloudProperties.instance();

		if(cloudPropertiesOptional.isPresent()) {
			final CloudProperties cloudProperties = cloudPropertiesOptional.get();

			final RequestHandlerToken.OAuth request = RequestHandler.oauthTokenRequest(cloudProperties.getCloudUrl(), cloudProperties.getAccessToken());
			final IData cloudPropsResponse = request.getGitTokens(newGitAlias);

			if(cloudPropsResponse != null) {
				// The URL is read from "iLiveURL" under "credentials" and may be null if that
				// field is absent.
				final String newGitUrl = (String)IDataMap.of(cloudPropsResponse).getNested(CREDENTIALS_KEY, "iLiveURL");
				return newGitUrl;
			} else {
				throw ServiceExceptionFactory.create(89, cloudProperties.getCloudUrl(), "view log file");
			}
		}
		ManifestProcessorLogger.logError(101);	
		throw ServiceExceptionFactory.create(101);
	}

	/**
	 * Retrieves a WPM token stored in Cloud using the WSDK
	 * 
	 * @return WPM token
	 */
	public static String retrieveWPMTokenFromCloud() {
		final Optional<CloudProperties> cloudPropertiesOptional = CloudProperties.instance();

		if(cloudPropertiesOptional.isPresent()) {
			final CloudProperties cloudProperties = cloudPropertiesOptional.get();

			try {
				final RequestHandlerToken.OAuth result = RequestHandler.oauthTokenRequest(cloudProperties.getCloudUrl(), cloudProperties.getAccessToken());
				final IDataMap wpmTokens = IDataMap.of(result.getWPMTokens());

				return wpmTokens.getAsString("accessToken");
			} catch(Exception ex) {
				ManifestProcessorLogger.logError(114,ex.getMessage());
				throw new RuntimeException(ex);
			}
		} else {	
			ManifestProcessorLogger.logError(101);	
			return null;
		}
	}

	/**
	 * Retrieves a user project token stored in Cloud using the WSDK
	 * 
	 * @param username user name for whom the user token is stored in Cloud
	 * @param projectName project name associated to the username
	 * @return user project token
	 */
	public static BasicAuthProperties retrieveUserProjectTokenFromCloud(final String username, final String projectName) throws WpmException {
		final Optional<CloudProperties> cloudPropertiesOptional = CloudProperties.instance();

		if(cloudPropertiesOptional.isPresent()) {
			final CloudProperties cloudProperties = cloudPropertiesOptional.get();

			final RequestHandlerToken.OAuth result = RequestHandler.oauthTokenRequest(cloudProperties.getCloudUrl(), cloudProperties.getAccessToken());
			final IDataMap userTokenData = IDataMap.of(result.getUserToken(username, projectName));

			String token = (String)userTokenData.getNested(CREDENTIALS_KEY, "accessToken");
			final String gitUsername = (String)userTokenData.getNested(CREDENTIALS_KEY, "username");

			// Both username and token are required; each missing one fails with its own log code,
			// and the username check runs first.
			if(Strings.isEmpty(gitUsername)) {
				ManifestProcessorLogger.logError(119, username, projectName);
				throw new WpmException("Git username is empty for user " + username + " and project " + projectName);
			}
			
			if(Strings.isEmpty(token)) {
				ManifestProcessorLogger.logError(120, username, projectName);
				throw new WpmException("Token is empty for user " + username + " and project " + projectName);
			}
			
			// Decryption runs only after the emptiness checks, so an empty token never reaches the
			// decrypt call.
			try {
				token =  CipherUtil.decrypt(token);
			} catch (Exception e) {
				ManifestProcessorLogger.logError(118,username, projectName, e.getMessage());
				throw new WpmException(e.getMessage());
			}

			return new BasicAuthProperties(gitUsername,token);	
		} else {	
			ManifestProcessorLogger.logError(101);
			throw new WpmException("Cloud properties not present. Impossible to infer where to send the credentials request to.");
		}
	}
	
	/**
	 * Removes tokens from a deployment manifest file
	 * 
	 * @param packageDependency deployment manifest as a package dependency object
	 */
	public static void eraseTokens(PackageDependency packageDependency) {
		//manifest given clean tokens
		if(packageDependency!=null) {
			if(packageDependency.getGitConfig()!=null) {
				// Tokens are removed in place on the given object; nothing is copied.
				packageDependency.getGitConfig().setToken(null);
			}

			if(packageDependency.getWpmConfig()!=null) {
				packageDependency.getWpmConfig().setToken(null);
			}
		}
	}

	/**
	 * Obtains a deploy token from a manifest file that is in fact a map and stores its string representation in <code>OutboundPasswordStore</code>. 
	 * The handle of the stored token replaces the token in the input map
	 * 
	 * @param packageMap   map containing the deployment manifest to edit
	 * @return map containing the manifest of a package 
	 * @throws PasswordManagerException issues with the outbound password store
	 */
	public static Map<String,Object> storeTokens(Map<String, Object> packageMap)
			throws PasswordManagerException {
			if(packageMap !=null ) {
				// Only the Git deploy token is moved to the password store by this overload; the
				// key "gitDeployToken" serves as both field name and handle suffix.
				updateToken(packageMap, "gitServerName", "gitDeployToken");
			}
			
		return packageMap;
	}

	/**
	 * Obtains a deploy token from a manifest file that is in fact a map and stores its string representation in <code>OutboundPasswordStore</code>. 
	 * The handle of the stored token replaces the token in the input map
	 * 
	 * @param packageMap   map containing the deployment manifest to edit
	 * @param allGitConfig	a map within the manifest containing git related tokens 
	 * @param allWpmConfig	a map within the manifest containing wpm token
	 * @return map containing the manifest of a package 
	 */
	public static Map<String,Object> storeTokens(Map<String, Object> packageMap, Map<String, Object> allGitConfig, Map<String, Object> allWpmConfig) {
		if(packageMap!=null) {
			String packageName = (String)packageMap.get("name");

			if(allWpmConfig != null) {
				// "wpmToken" and "gitToken" are dropped outright, while the "token" and
				// "deployToken" values are replaced by password store handles.
				allWpmConfig.remove("wpmToken");
				updateToken(packageName, allWpmConfig, "server","token","wpmToken");
			}

			if(allGitConfig!=null) {
				allGitConfig.remove("gitToken");
				updateToken(packageName, allGitConfig, "serverName","deployToken","gitDeployToken");
			}
		}

		return packageMap;
	}

	/**
	 * Retrieves the ERT master password from Cloud and returns it
	 * 
	 * @param agentId agent ID for which the password is sought
	 * @return ERT master password
	 */
	public static java.util.Optional<String> getErtMasterPw(String agentId) throws ServiceException {
		try {
		  final Optional<CloudProperties> cloudPropertiesOptional = CloudProperties.instance();
	
		  if(cloudPropertiesOptional.isPresent()) {
				final CloudProperties cloudProperties = cloudPropertiesOptional.get();
				
				final RequestHandlerToken.OAuth result = RequestHandler.oauthTokenRequest(cloudProperties.getCloudUrl(), cloudProperties.getAccessToken());
				final IDataMap ertMasterPwData =  IDataMap.of(result.getErtMasterPw(agentId));
				final String encodedPw = ertMasterPwData.getAsString("secret");
				
				if(!Strings.isEmpty(encodedPw)) {
					// The secret arrives Base64 encoded; the decoded bytes become a String in the
					// platform default charset.
					return Optional.of(new String(Base64.decode(encodedPw.getBytes())));
				}
		  } else {
		     ManifestProcessorLogger.logError(101);
		     throw ServiceExceptionFactory.create(101);
		  }
		
		} catch (ExceptionInInitializerError e) {		
			 ManifestProcessorLogger.logError(101);
			 throw ServiceExceptionFactory.create(101);
		 } catch (Base64DecodingException e) {
			ManifestProcessorLogger.logError(188,e.getMessage());
			throw ServiceExceptionFactory.create(188, agentId, e);
		 } catch (IOException e) {
			ManifestProcessorLogger.logError(186, agentId, e.getMessage());
			throw ServiceExceptionFactory.create(186, agentId, e);
		 }
		
		// Reached only when Cloud answered but with an empty or missing secret.
		return Optional.empty();
	}

	static void updateToken(Map<String, Object> map, String serverField, final String fieldName) {
		String packageName = (String)map.get("name");
		updateToken(packageName, map, serverField, fieldName);
	}

	/**
	 * NOTE: The token key must be the same in the package holding the manifest and the token map to update it
	 * @param packageName  package name
	 * @param map map holding the token info
	 * @param serverField field name for the serverName value
	 * @param fieldName name of the token field to update
	 */
	static void updateToken(String packageName, Map<String, Object> map, String serverField, final String fieldName) {
		updateToken(packageName, map, serverField, fieldName, fieldName);
	}

	/**
	 * NOTE: The token key must be the same in the package holding the manifest and the token map to update it
	 * @param packageName  package name
	 * @param map map holding the token info
	 * @param serverField field name for the serverName value
	 * @param fieldName name of the token field to update
	 * @param handleName handle name to associate to the token
	 */
	static void updateToken(String packageName, Map<String, Object> map, String serverField, final String fieldName, final String handleName) {
		String serverName = (String)map.get(serverField);
		
		// The map changes only when fieldName already holds a non-null value; its value is swapped
		// for the handle under which the token was stored.
		map.computeIfPresent(fieldName, (key,value)-> {
			// Handle format is edge.scaffolding.<package>.<server>.<handleName>; a null package or
			// server name becomes the text "null" in it.
			String handle = "edge.scaffolding." +packageName +"." +serverName + "." + handleName;
			try {
				OutboundPasswordStore.getStore().storePassword(handle, new WmSecureString((String)value));
			} catch (PasswordManagerException e) {
				// The lambda cannot throw a checked exception, so store failures leave wrapped in
				// RuntimeException and the map entry keeps its old value.
				throw new RuntimeException(e);
			}
			return handle;
		});
	}
}
