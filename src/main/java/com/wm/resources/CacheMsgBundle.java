/*
 * Maps string message keys to English message templates for the service cache and the cache
 * manager, and pairs each template with a numeric constant. Every key has the form
 * facility.number: the first block uses facility 16 (FAC) and the second uses 17 (FAC_EHCACHE),
 * and each int constant is the part after the dot. For example, SVC_CACHING_ERR is 14 and matches
 * the entry keyed "16.14", "Not caching - service error. Service Name: {0}".
 * java.util.ListResourceBundle reads the table through getContents and does the key lookup.
 */
package com.wm.resources;

import java.util.ListResourceBundle;

/**
 * Only supplies the table, which makes it a plain key-to-text ListResourceBundle. A value reused
 * across the two facilities, such as 16, names different messages depending on which prefix it is
 * combined with.
 */
public class CacheMsgBundle extends ListResourceBundle{
	
	/**
	 * Goes with "16.20"; the single argument is the name of the operation that was refused.
	 */
	public static final int OPERATION_NOT_SUPPORTED_IN_JSR_CACHE = 20;
	/**
	 * Goes with "16.23", which has no placeholder and names the
	 * watt.server.services.cache.storeType setting as the cause.
	 */
	public static final int SERVICE_CACHE_INVALID = 23; 
	/**
	 * Goes with "16.10", which takes three arguments in this order: the Dataset Manager, the
	 * Dataset, and the error raised while updating the copyOnRead/copyOnWrite settings.
	 */
	public static final int TCSTORE_CONFIG_EXC = 10;
	/**
	 * Goes with "16.11", where the Dataset comes first ({0}) and the Dataset Manager second ({1}).
	 */
	public static final int DS_NOT_FOUND_EXC = 11;
	/**
	 * "16.12" and "16.13" (the next constant) both take the Dataset, the Dataset Manager, and what
	 * was thrown, in that order.
	 */
	public static final int CANT_GET_DS_EXC = 12;
	public static final int CANT_CLOSE_DS_EXC = 13;
	/**
	 * Goes with "16.14"; its one argument is the service name.
	 */
	public static final int SVC_CACHING_ERR = 14;
	/**
	 * Goes with "16.15", which says the cache is not initialized. SERVICE_CACHE_NOT_AVAILABLE (6)
	 * says the same but also names the cache manager as a second argument.
	 */
	public static final int JSR_SERVICE_CACHE_NOT_AVAILABLE = 15;
	/**
	 * Goes with "16.16"; both this and the "not specified" text below have no placeholders. The
	 * value 16 is also the value of FAC.
	 */
	public static final int JSR_SERVICE_CACHE_CONFIGURATION_NOT_FOUND = 16;
	public static final int JSR_SERVICE_CACHE_CONFIGURATION_NOT_SPECIFIED = 17;
	/**
	 * "16.18" and "16.19" (the next constant) each take the cache name as {0}.
	 */
	public static final int JSR_SERVICE_CACHE_INTIALIZED = 18;
	public static final int JSR_SERVICE_CACHE_NOT_INITIALIZED = 19;
	/**
	 * Facility prefix of the "16.x" keys; for example, 16 with SERVICE_CACHE_INVALID (23) gives
	 * "16.23".
	 */
	public static final int FAC = 16;
	/**
	 * Facility prefix of the "17.x" keys. The value 17 is also the value of
	 * JSR_SERVICE_CACHE_CONFIGURATION_NOT_SPECIFIED, so a bare 17 does not tell you which one is
	 * meant.
	 */
	public static final int FAC_EHCACHE = 17;
	/**
	 * Goes with "16.6": {0} is the service and {1} is the cache manager that is not initialized.
	 */
	public final static int SERVICE_CACHE_NOT_AVAILABLE = 6;
	/**
	 * "16.7", "16.8" and "16.9" (this constant and the next two) each take a file or config name
	 * as {0} and the caught exception as {1}.
	 */
	public static final int NO_DSM_NAME = 7;
	public static final int CANT_CREATE_DSM = 8;
	public static final int CANT_RECREATE_DSM = 9;
	/**
	 * "16.21" and "16.22" (the next constant) carry no arguments and describe shutdown in progress
	 * and shutdown complete.
	 */
	public static final int JSR_CACHEMANAGER_SHUTTINGDOWN = 21;
	public static final int JSR_CACHEMANAGER_SHUTDOWN = 22;
	/**
	 * The only constant here for the "17.x" block; it goes with "17.85", which takes the thrown
	 * item, its detail, the cache manager and the cache, in that order.
	 */
	public static final int EHCACHE_EXCEPTION_OCCURED_FOR_CACHE_MANAGER = 85;



    /**
     * Each row is a String key and its text. ListResourceBundle casts each key to String and
     * throws NullPointerException on a null key or value, so every row must have both. Within each
     * facility, 9998 wraps an exception and 9999 passes one argument through unchanged. Some texts
     * use java.text.MessageFormat quoting: if they are formatted that way, ''{0}'' prints the
     * argument inside single quotes and '{' '}' prints literal braces.
     */
    static final Object[][] contents =  { 
        { "16.1",  "Unable to create cache directory. {0}"  },
        { "16.2",  "Writing to new cache file {0}"  },
        { "16.3",  "Initializing service cache store" },
        { "16.4",  "Upgrading service cache store to a newer version" },
        { "16.5",  "Cache cleared for service {0}" },
        { "16.6", "Cannot cache {0} service. The cache manager {1} is not initialized." },
        { "16.7",  "Problem extracting DSM name from file ''{0}''; caught: {1}" },
        { "16.8",  "Problem creating DSM from file ''{0}''; caught: {1}" },
        { "16.9",  "Problem recreating new DSM from config ''{0}''; caught: {1}" },
        { "16.10",  "TCStore cache store with Dataset Manager: {0} and Dataset: {1} met error during update for settings of copyOnRead and/or copyOnWrite: {2}"},
        { "16.11", "Dataset {0} not found for the Dataset Manager {1}"},
        { "16.12", "Attempt to get Dataset: {0} from Dataset Manager: {1} threw: {2}"},
        { "16.13", "Attempt to close Dataset: {0} from Dataset Manager: {1} threw: {2}"},
        { "16.14", "Not caching - service error. Service Name: {0}"},
        { "16.15", "Cannot cache {0} service. The cache is not initialized." },
        { "16.16", "The JSR 107 Cache configuration file is not found." },
        { "16.17", "The JSR 107 Cache configuration file is not specified." },
        { "16.18", "The JSR 107 Cache {0} is initialized." },
        { "16.19", "The JSR 107 Cache {0} is not initialized." },
        { "16.20", "This operation {0} is not supported for the JSR 107 Cache." },
        { "16.21", "Shutting down the JSR 107 cache manager." },
        { "16.22", "The JSR 107 cache manager is shut down." },
        { "16.23", "Unrecognized cache service type. The value of the watt.server.services.cache.storeType parameter is not valid."},
        { "16.9998",  "Exception --> {0}"  }, 
        { "16.9999",  "{0}"  },
        { "17.1",  "An error was encountered parsing {0}: {1}. See the Integration Server error log for the full stack trace." },
        { "17.2",  "Cache manager {0} created." },
        { "17.3",  "{0} is required." },
        { "17.4",  "There is no cache manager named {0}." },
        { "17.5",  "There is no cache named {0} in the {1} cache manager." },
        { "17.6",  "Cache {0} created." },
        { "17.7",  "Cache manager names starting with \"webMethods\" are reserved." },
        { "17.8",  "Successfully deleted cache manager {0}." },
        { "17.9",  "All elements have been removed from cache {1} of cache manager {0}." },
        { "17.10", "Disabled cache {1} of cache manager {0}." },
        { "17.11", "Enabled cache {1} of cache manager {0}." },
        { "17.12", "Cache manager {0} is not started." },
        { "17.13", "Cache {1} for cache manager {0} not enabled." },
        { "17.14", "Cache manager {0} already exists." },
        { "17.15", "The {0} cache manager attempted to connect to a Terracotta Server Array, but the Integration Server license does not allow it. This cache manager will not be usable." },
        { "17.16", "If rejoin is enabled, a Terracotta Server Array URL must be supplied." },
        { "17.17", "Cannot use the administrative services to change a system cache manager: {0}." },
        { "17.18", "The {0} cache already exists." },
        { "17.19", "Cannot delete a system cache manager: {0}." },
        { "17.20", "Cache manager name cannot contain any of the following characters: ? [ ] / \\ = + < > : ; \" , * | ^ @ $ '{' '}'" },
        { "17.21", "Cache manager name cannot start with a '.' or end with a space." },
        { "17.22", "Cache manager name cannot be an operating system device name." },
        { "17.23", "An error was encountered updating {0}: {1}. See the Integration Server error log for the full stack trace." },
        { "17.24", "When a cache is distributed, Overflow to Disk, Overflow to Off-heap and Persist to Disk cannot be selected." },
        { "17.25", "Unsupported operation on cache {1} of system cache manager: {0}." },
        { "17.26", "Cache manager name is null in {0}. The cache manager will not be used" },
        { "17.27", "A cache manager named \"{0}\" has already been loaded from {1}.  The name cannot also be used in {2}. The cache manager in {2} will be ignored." },
        { "17.28", "Cache manager {0} successfully shutdown." },
        { "17.29", "Cache manager {0} successfully started." },
        { "17.30", "Cache manager {0} successfully reloaded." },
        { "17.31", "Cache manager {0} is already running." },
        { "17.32", "Cache manager {0} is not running." },
        { "17.33", "Cannot enable a system cache." },
        { "17.34", "Cannot disable a system cache." },
        { "17.35", "Cannot clear the contents of a system cache." },
        { "17.36", "Cannot start a system cache manager." },
        { "17.37", "Cannot shutdown a system cache manager." },
        { "17.38", "Cannot reload a system cache manager." },
        { "17.39", "Attempted to create cache manager {0} that connects to a Terracotta Server Array, but the Integration Server license does not allow it. Cannot save cache manager configuration." },
        { "17.40", "Successfully evicted expired elements from the cache {0} contained in cache manager {1}." },
        { "17.41", "Cleared all caches starting with name {0} contained within the cache manager {1}." },
        { "17.42", "Cleared all caches contained within the cache manager {0}." },
        { "17.43", "Error occurred while clearing caches starting with name {0} contained within the cache manager {1}. Details:{2}" },
        { "17.44", "Error occurred while clearing caches contained within the cache manager {0}. Details:{1}" },
        { "17.45", "Added cache {0}." },
        { "17.46", "Updated cache {0}." },
        { "17.47", "Deleted cache {0}." },
        { "17.48", "{0} is not a distributed cache. Integration Server cannot synchronize with the Terracotta Server Array." },
        { "17.49", "The {0} cache manager is not running. Start the cache manager to synchronize the cache with the Terracotta Server Array." },
        { "17.50", "The configuration for the {0} cache has been synchronized with the Terracotta Server Array." },
        { "17.51", "Integration Server cannot evict expired elements for caches contained in a system cache manager." },
        { "17.52", "Integration Server cannot reload the {0} cache manager because it is not running." },
        { "17.53", "The {0} cache in {1} has a different local configuration than the configuration on the Terracotta Server Array. Integration Server is using the configuration from the Terracotta Server Array." },
        { "17.54", "Use Integration Server Administrator to synchronize mismatched cache configurations with the Terracotta Server Array." },
        { "17.55", "Integration Server has registered a cache manager, but the configuration file is not in the config/Caching directory. Integration Server cannot manage this configuration." },
        { "17.56", "The {0} cache manager is shut down but there is no configuration file associated with it.  Integration Server cannot restart this cache manager." },
        { "17.57", "The {0} cache manager is shut down but its corresponding configuration file ({1}) no longer exists.  Integration Server cannot restart this cache manager." },
        { "17.58", "Integration Server cannot remove the Terracotta Server Array URLs for this cache manager because one or more of its caches are distributed.  Clear the Distributed option on all the caches." },
        { "17.59", "Integration Server cannot modify the Terracotta Server Array URLs for a cache manager while it is running.  Shut down the cache manager, then change the Terracotta Server Array URLs." },
        { "17.60", "Updated cache manager {0}." },
        { "17.61", "Added cache manager {0}." },
        { "17.62", "Integration Server encountered an error while parsing {0}: {1}." },
        { "17.63", "The current Terracotta license is not valid for the BigMemory settings configured for the {0} cache manager. To use the cache manager, either remove the BigMemory settings from the configuration file or obtain a valid Terracotta license for BigMemory." },
        { "17.64", "Deployment of cache manager {0} failed because of invalid license. Check the Integration Server log for details." },
        { "17.65", "Reading cache manager configuration from file {0}." },
        { "17.66", "{0} is a system cache manager." },
        { "17.67", "Read cache manager {0} from file {1}." },
        { "17.68", "Integration Server is running in safe mode. Cache manager {0} not initialized." },
        { "17.69", "Initializing cache manager {0}." },
        { "17.70", "Cache manager {0} initialized." },
        { "17.71", "Configuration file {1} for cache manager {0} already exists." },
        { "17.72", "Shutting down cache manager {0}." },
        { "17.73", "Cache manager {0} is shut down." },
        { "17.74", "Shutting down cache managers." },
        { "17.75", "Finished shutting down cache managers." },
        { "17.76", "The value specified in the \"Maximum Elements in Memory\" field must be an integer no larger than 2147483647." },
        { "17.77", "Field cannot be changed while the cache manager is running: {0}" },
        { "17.78", "The {0} cache manager attempted to connect to a Terracotta Server Array, but the Integration Server does not support distributed caching for this cache manager" },
        { "17.79", "You cannot turn off Persist to Disk while Integration Server is running. You must first shut down Integration Server and delete the cache manager files found in the IntegrationServer/cacheStore directory." },
        { "17.80", "Migrated the {0} cache manager configuration to the Ehcache 2.8.x format." },
        { "17.81", "Migrated the {0} cache manager configuration to apply the OAuth cache changes." },
        { "17.82", "Migrated the {0} cache manager configuration to apply the LockedAccounts cache changes." },
        { "17.83", "Unable to completely delete store {0} located at {1} for cache manager {2}" },
        { "17.84", "{0} cannot contain any of the following characters: ? [ ] / \\ = + < > : ; \" , * | ^ @ $ '{' '}'" },
        { "17.85", "Encountered {0} , {1}. Cache details; Cache manager: {2},  Cache: {3}. See the error log for details." },
        { "17.9998",  "Exception --> {0}"  }, 
        { "17.9999",  "{0}"  }  
	};
	
	/**
	 * ListResourceBundle calls this once, on the first lookup, and copies the rows into its own
	 * map; after that, changes to the array do not reach a bundle that is already loaded.
	 */
	@Override
	protected Object[][] getContents() {
		return contents;
	}
}
