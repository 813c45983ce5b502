package com.talrero.is.scaffolding.cloud;

import com.talrero.is.scaffolding.AgentFileSystem;
import com.talrero.is.scaffolding.manifest.DefaultController;
import com.talrero.is.scaffolding.manifest.ManifestProcessorLogger;
import com.talrero.is.scaffolding.manifest.ScaffoldingUtils;
import com.talrero.is.scaffolding.model.ManifestModel;
import com.talrero.is.scaffolding.model.ScaffoldingModel;
import com.talrero.is.scaffolding.util.CloudUtils;
import com.talrero.is.scaffolding.util.ScaffoldingKeystoreUtils;
import com.talrero.is.scaffolding.wpm.WpmHandler;
import com.talrero.is.util.IDataMap;
import com.talrero.is.wpm.api.IMessage;
import com.talrero.is.wpm.api.IResponse;
import com.talrero.is.wpm.api.MessageType;
import com.talrero.is.wpm.api.Status;
import com.talrero.is.wpm.config.TokenConfig;
import com.talrero.is.wpm.impl.Messages;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.RestrictedServicesManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ilive.ILiveUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.CipherUtil;
import com.wm.util.Config;
import com.wm.util.SecurityUtil;
import com.wm.util.ServerException;
import com.wm.util.Strings;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.eclipse.jgit.annotations.Nullable;

/**
 * CloudStateManager class contains logic to fetch the Git repo url and name and
 * IS package information from Cloud and clones the Cloud repository to runtime environment.
 *
 */
public final class CloudStateManager {
	
	/**
	 * Minutes between repeated logs of the same pinger error; the pinger multiplies it by 60000,
	 * so 3 gives 180000 ms.
	 */
	private static final int ERROR_LOG_INTERVAL = 3;
	
	private static final String CONFIG_DIR_REPO_NAME = "config.dir";

	private static final String WORD_DEFAULT = "default";
	
	/**
	 * Error code on a response message that counts as a failed connection to a repository host.
	 */
	private static final int CONNECTION_FAILURE_CODE = 504;
	
	/**
	 * Fallback used when watt.edge.connectionFailThreshold is not set.
	 */
	private static final int DEFAUL_FAIL_THRESHOLD_COUNT = 3;

	private static CloudProperties cloudProperties;
	
	private static EdgePingerThread edgePingerThread;

    private CloudStateManager() {
        //NOOP
    }
    /**
     * This method is called during the server startup and sync the Cloud state.
     */
    public static void restoreState(String[] args) {
       
        Optional<CloudProperties> instance = CloudProperties.instance(args);

        // Reset first so a later call without Cloud arguments leaves no stale properties from an
        // earlier one.
        cloudProperties = null;

        if(!instance.isEmpty()) {
            cloudProperties = instance.get();
            SecurityUtil.checkAndSetLocalDev(cloudProperties.getCloudUrl());
            // The pinger starts before the synchronization check, so status is reported even when
            // sync is not allowed.
            checkAndStartCloudRuntimePinger();
        }
        
        if (!CloudUtils.isSynchronizationAllowed()) {
        	
        	return;
        }             
        
        // Runs only when Cloud properties were found and synchronization is allowed.
        instance.ifPresent(CloudStateManager::syncState);   
    }

    /**
     * Get Cloud properties.
     *
     * @return
     */
    public static CloudProperties getCloudProperties() {

        return cloudProperties;
    }

    /**
     * @return "default" before (Cloud) Runtime is started; The Agent ID after the (Cloud) Runtime is started
     */
    public static String getDefaultAgentID() {
        // Before the server is running this returns "default" even when Cloud properties are
        // loaded.
        if(Server.isRunning() && cloudProperties != null) {
            return cloudProperties.getAgentId();
        } else {
            return WORD_DEFAULT;
        }
    }

    /**
     *
     * @param agentId
     * @return true if agentId is "default" before (Cloud) Runtime is started; the Agent ID after the (Cloud) Runtime is started
     */
    public static boolean isDefaultAgent(String agentId) {
        // Null or empty IDs are never treated as the default agent.
        if(Strings.isEmpty(agentId)) {
            return false;
        } else if (WORD_DEFAULT.equalsIgnoreCase(agentId)) {
            return true;
        } else if(Server.isRunning()) {
            return agentId.equalsIgnoreCase(getDefaultAgentID());
        } else {
            return false;
        }
    }

	/**
	 * 
	 * @return cloud runtime access token
	 */
	public static String getAccessToken() {

		// Throws NullPointerException if restoreState found no Cloud properties.
		return cloudProperties.getAccessToken();
	}


	/**
     * This method syncs the Cloud state by fetching project list from Cloud and then cloning or pulling changes from repository.
     */
    public static synchronized void syncState(CloudProperties cloudProperties) {
    	 
    	// One handler, failure map and bypass list are shared by every project in this pass, so
    	// failure counts add up across projects on the same host.
    	WpmHandler wpmHandler = new WpmHandler();		
    	
    	Map<String, Integer> candidateDomains =  new HashMap<String, Integer>();
    	
    	List<String> bypassDomains = new ArrayList<String>();
    	
        IData projectList = RequestHandler.oauthTokenRequest(
            cloudProperties.getCloudUrl(),
            cloudProperties.getAccessToken())
            .getProjects();
        
        ManifestProcessorLogger.logInfo(9999, "Cloud runtime successfully get the project list.");

        if(projectList != null) {
            IDataCursor projectCursor = projectList.getCursor();
		    /** 
		     * Clone config directory onto the runtime
		     */ 	
		    ManifestProcessorLogger.logInfo(9999, "Cloud runtime starts cloning the config directory.");
		    // The config directory is cloned before the loop so packages can use its contents; its
		    // failures are tracked in separate collections and do not put hosts on this pass's
		    // bypass list.
		    cloneConfigDir(projectList, cloudProperties, wpmHandler);	
		    ManifestProcessorLogger.logInfo(9999, "Config directory cloned successfully.");

		    while (projectCursor.next()) {
                String projectName = projectCursor.getKey();
                String updatedProjectName = projectName;
                IData projectData = (IData)projectCursor.getValue();
                IDataMap projectDataMap = new IDataMap(projectData);
                if(projectDataMap.containsKey("url")) {
                    String repoUrl = projectDataMap.getAsString("url");
                    String host;

                	// Check to see if we are unable to connect to git repo. If we are unable to connect and failure count 
                	// threshold is reached then we add the repo url into the blocklist and we will not try to connect to 
                	// that again is that keep failing
                    try {
                    	host = getHost(repoUrl);
                    } catch (URISyntaxException e1) {
                    	// A URL that cannot be parsed skips only this project; its security
                    	// configuration is not loaded.
                    	ManifestProcessorLogger.logInfo(174, repoUrl);                        
						continue; 
                    } 
                    
                  
					// Hosts that reached the failure threshold earlier in this pass are skipped
					// without another connection attempt.
					if (bypassDomains.contains(host)) {
						ManifestProcessorLogger.logInfo(173, host);
						continue;
					}

					String version = projectDataMap.getAsString("version", "");

					// Projects with their own git credentials use the public overload; the rest
					// use the Cloud access token.
					if (projectDataMap.containsKey("userName") && projectDataMap.containsKey("password")) {
						CloneRepoResult cloneRepoResult = cloneRepo(projectName, repoUrl, wpmHandler,
								version, projectDataMap.getAsString("userName"),
								projectDataMap.getAsString("password"), bypassDomains, candidateDomains, null);
						updatedProjectName = cloneRepoResult.getUpdatedPackageName();
					} else {
                            updatedProjectName = cloneRepo(projectName, repoUrl, wpmHandler, version,
                                    cloudProperties.getAccessToken(), false, bypassDomains, candidateDomains);
                    }
                }

                // Runs for projects without a url as well, under their original name; after a
                // clone the updated package name is used.
                loadSecurityConfiguration(updatedProjectName);
            }

            projectCursor.destroy();
            // Reloaded once after all projects so the security configs added for them take effect
            // together.
            RestrictedServicesManager.instance().reload();
        }    
        // Runs even when the project list is null.
        syncConfigurationVariables();
    
    }

    private static void loadSecurityConfiguration(final String projectName) {
    	ScaffoldingModel model;
        try {
            // A missing or unreadable scaffold only logs an error and skips security loading for
            // this project.
            model = DefaultController.adminController().getScaffold(projectName);
        } catch (IOException e) {
            ManifestProcessorLogger.logError(44, projectName, e.getMessage());
           return;
        }

        if (model.getSecurityConfigForProject(projectName) != null) {
            RestrictedServicesManager.instance().addUpdateSecurityConfig(model.getSecurityConfigAsMap());
            
            model.getSecurity().forEach(securityConfig -> {
                if (securityConfig.getKeystores() != null && !securityConfig.getKeystores().isEmpty()) {
                    securityConfig.getKeystores().forEach(keystore -> {
                        try {
                            // A keystore that fails to load is ignored so the remaining keystores
                            // are still processed.
                            ScaffoldingKeystoreUtils.saveAndLoadStore(keystore);
                        } catch (ServerException e) {
                            // Just handling exception and continuing.
                        }
                    });
                }
            });
            
        }
    }

    /**
     * Update properties file with values of all the configuration variables
     * from each individual manifests of loaded packages.
     */
    private static void syncConfigurationVariables()  {
        try {
            ManifestModel manifest =
                AgentFileSystem
                    .defaultAgentFilesystem()
                    .loadDefaultAgentManifest(
                        getCloudProperties().getAgentId());
            Properties configurations =
                manifest.getConfigurationVariables();
            ScaffoldingUtils.saveProperties(configurations);
        } catch (Exception e) {
            ManifestProcessorLogger.logError(13,
                e.getMessage());
        }
    }

    /**
	 * Given a projects list and cloud properties this method extracts config dir git repo details from projects data
	 * and clones the config dir repo.
	 * @param projectList
	 * @param cloudProperties
	 * @param wpmHandler
	 */
	private static void cloneConfigDir(IData projectList, CloudProperties cloudProperties, WpmHandler wpmHandler) {
		
		IDataMap projectsMap = IDataMap.of(projectList);
		
		if (projectsMap.containsKey(CONFIG_DIR_REPO_NAME)) {			
			IDataMap configDirData = projectsMap.getAsIDataMap(CONFIG_DIR_REPO_NAME);							
			String repoUrl = configDirData.getAsString("url");			
			// No version is passed, and ignoreStructure is true because the config repository is
			// not a package layout.
			cloneRepo(CONFIG_DIR_REPO_NAME, repoUrl, wpmHandler, null, 
					cloudProperties.getAccessToken(), true, new ArrayList<String>(), new HashMap<String, Integer>());
		}
	}

	private static String cloneRepo(String projectName, String repoUrl, WpmHandler wpmHandler, String version,
			String accessToken, boolean ignoreStructure, List<String> bypassDomains,
			Map<String, Integer> candidateDomains) {
		String updatedPkgName;
		try {
			if (repoUrl != null) {
				//repo url comes with git url appended i.e. to access archive same url should be accessible
				repoUrl = repoUrl.substring(0, repoUrl.lastIndexOf('/')); 				
				IResponse response = wpmHandler.updatePackage(repoUrl, projectName, version, new TokenConfig(accessToken), new File("./temp"), ignoreStructure );
				// Runs before the status check so both successful and failed attempts update the
				// failure counts.
				verifyConnectivity(repoUrl, response, bypassDomains, candidateDomains);
				// Checks if the referred replication was successfully loaded.
				if (!Status.SUCCESS.equals(response.getStatus())) {
					String errorMessages = CloudUtils.getErrorMessages(response);							
					ManifestProcessorLogger.logError(27, projectName, errorMessages);					
					updatedPkgName = projectName;
				} else {
					CloudUtils.provisionDependentPackages(projectName, null, null);
					ManifestProcessorLogger.logInfo(29, projectName);
					// Assumes a successful response has at least one message; if not, the
					// exception is caught and the project name is returned.
					updatedPkgName = response.getMessages().stream().findFirst().get().getUpdatedPackageName();
				}
								
			} else {
				ManifestProcessorLogger.logInfo(90);
				updatedPkgName = projectName;
			}

		} catch (Exception e) {
			ManifestProcessorLogger.logError(27, projectName,
					e.getMessage());
			ManifestProcessorLogger.logError(9999, e);
			updatedPkgName = projectName;
		}
		return updatedPkgName;
	}
	
	
	/**
	 * 
	 * @param projectName
	 * @param repoUrl
	 * @param wpmHandler
	 * @param version
	 * @param gitUsername
	 * @param gitToken
	 * @param bypassDomains
	 * @param candidateDomains
	 * @param tokenEntries
	 * @return CloneRepoResult
	 */
	public static CloneRepoResult cloneRepo(String projectName, String repoUrl, WpmHandler wpmHandler, String version,
			String gitUsername, String gitToken, List<String> bypassDomains, Map<String, Integer> candidateDomains, @Nullable IData[] tokenEntries) {
		// Starts as the project name so every failure path returns it unchanged.
		String updatedPkgName = projectName;
		Messages result;
		try {
			if (repoUrl != null) {
				//repo url comes with git url appended i.e. to access archive same url should be accessible
				repoUrl = repoUrl.substring(0, repoUrl.lastIndexOf('/')); 
				// The token may be stored encrypted or in plain text; it is decrypted only when
				// CipherUtil recognises it as encrypted.
				WmSecureString decryptedToken = new WmSecureString(CipherUtil.isEncrypted(gitToken) ? CipherUtil.decrypt(gitToken) : gitToken);
				IResponse response = wpmHandler.updatePackage(repoUrl, projectName, version, gitUsername, decryptedToken.toString(), new File("./temp"));
				verifyConnectivity(repoUrl, response, bypassDomains, candidateDomains);
				// Checks if the referred replication was successfully loaded.
				if (!Status.SUCCESS.equals(response.getStatus())) {
					String errorMessages = CloudUtils.getErrorMessages(response);							
					ManifestProcessorLogger.logError(27, projectName, errorMessages);
					result = new Messages(MessageType.ERR, errorMessages);
				} else {
					// Unlike the private overload, an empty message list falls back to the project
					// name and does not throw.
					updatedPkgName = response.getMessages().stream().findFirst()
                            .map(IMessage::getUpdatedPackageName).orElse(projectName);
					// Dependent packages receive the token as given, not the decrypted one.
					CloudUtils.provisionDependentPackages(projectName, gitToken, tokenEntries);

					ManifestProcessorLogger.logInfo(29, projectName);
					result = new Messages(MessageType.OUT,
							ManifestProcessorLogger.getMessage(29,
									projectName));
					result.setUpdatedPackageName(updatedPkgName);
					// Before startup the package is left for the server to load during its normal
					// start.
					if(Server.isRunning()) {
						PackageManager.loadPackage(updatedPkgName, true);
					}

				}

			} else {
				ManifestProcessorLogger.logInfo(90);
				result = new Messages(MessageType.ERR, ManifestProcessorLogger.getMessage(90));
			}
		} catch (Exception e) {
			ManifestProcessorLogger.logError(27, projectName,
					e.getMessage());
			ManifestProcessorLogger.logError(9999, e);
			result = new Messages(MessageType.ERR, e.getMessage());
		}
		return new CloneRepoResult(result, updatedPkgName);
	}

	/**
	 * This method counts the number of consecutive time the runtime was not able to connect to repo over network. If the count exceeds the
	 * default threshold value then it adds the repo to a list of domains which should not be tested for connectivity
	 * @param repoUrl
	 * @param response
	 * @param bypassDomains
	 * @param candidateDomains
	 * @throws URISyntaxException
	 */
	private static void verifyConnectivity(String repoUrl, IResponse response, List<String> bypassDomains, Map<String, Integer> candidateDomains)
			throws URISyntaxException {
		String host = getHost(repoUrl);
		
		// Only successful responses reset the count; failures without messages leave it unchanged.
		if (!Status.SUCCESS.equals(response.getStatus())) {
			if (!response.getMessages().isEmpty()) {
				response.getMessages().forEach(message -> {
					if(message.getErrorCode() == CONNECTION_FAILURE_CODE) {									
						// Each 504 message counts once, so one response can add several failures.
						// With the threshold at 3, the third failure adds the host to the bypass
						// list; the map keeps the last stored count.
						int failThreshold = Config.getIntProperty(DEFAUL_FAIL_THRESHOLD_COUNT, "watt.edge.connectionFailThreshold");
						int currentFailCount = candidateDomains.getOrDefault(host, 0);
						currentFailCount++;
						if(currentFailCount >= failThreshold) {
							// The host can be added more than once; contains checks are
							// unaffected.
							bypassDomains.add(host);
						} else {
							candidateDomains.put(host, currentFailCount);
						}
					}			
				});				
			}
		} else {
			candidateDomains.put(host, 0);
		}
	}


    /**
	 * Start Cloud Runtime Pinger thread  
	 */
	private static void checkAndStartCloudRuntimePinger() {

        // Keeps one live pinger; a pinger thread that has stopped is replaced on the next call.
        if(edgePingerThread != null && edgePingerThread.isAlive()) {
            return;
        }
		
		// Runs as the design-time name in design runtime and as the cloud runtime name otherwise.
		EdgePingerParams pingerParams  = new EdgePingerParams(ILiveUtil.inDesignRunTime() ? Constants.DRT : Constants.CRT, 
                "Provisioning",  true, "Running", true, cloudProperties, ERROR_LOG_INTERVAL);
		
		
		edgePingerThread = new EdgePingerThread(pingerParams);
		
		// Daemon so the pinger never blocks JVM shutdown.
		edgePingerThread.setDaemon(true);
		
		edgePingerThread.setName(pingerParams.getName() + " Pinger Thread");

		edgePingerThread.start();		
		
	}

	private static String getHost(String repoUrl) throws URISyntaxException {
		// A URL with no authority gives a null host, which is then used as a map key like any
		// other host.
		URI uri = new URI(repoUrl);			
		return uri.getHost();
	}
}
