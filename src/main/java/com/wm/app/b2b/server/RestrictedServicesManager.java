/*
 * Keeps one shared instance that tracks restricted and allowed service names and the effective
 * Java service execution setting. init loads the restricted list from a config file and seeds the
 * allowed list from dynamic variables. reload runs after project security configs are merged in:
 * it rebuilds the allowed list under the write lock and recomputes the least restrictive project
 * Java service setting. getJavaServiceSetting reads the global setting and replaces PROJECT with
 * that computed project value.
 */
package com.wm.app.b2b.server;

import com.talrero.is.dynamicvariables.processors.RestrictedServicesDynamicVariablesProcessor;
import com.talrero.is.scaffolding.config.JavaServiceSetting;
import com.talrero.is.scaffolding.config.SecurityConfig;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class RestrictedServicesManager
{
	/**
	 * Created eagerly; init works on this instance whatever reference it is called through.
	 */
	private static RestrictedServicesManager restrictedServicesManager = new RestrictedServicesManager();

	/**
	 * Filled only by init and never cleared by reload.
	 */
	private Set<String> restrictedServices = new HashSet<>();
	/**
	 * Rebuilt from scratch by reload: conf-var names first, then each project's allowed names.
	 */
	private Set<String> allowedServices = new HashSet<>();
	/**
	 * Null until reload runs; getJavaServiceSetting returns it unchanged when the global setting
	 * is PROJECT.
	 */
	private JavaServiceSetting javaServiceProjectSetting;
	/**
	 * Keyed by project; putAll replaces an existing project's config, and no entry is ever
	 * removed.
	 */
	private Map<String, SecurityConfig> securityConfigMap = new ConcurrentHashMap<>(); 
	public static final String WATT_SERVER_JAVA_SERVICE_RESTRICTION = "watt.security.CustomJavaServiceExecution";
	
	private ReadWriteLock lock = new ReentrantReadWriteLock();
	private Lock writeLock = lock.writeLock();
	private Lock readLock = lock.readLock();

	private RestrictedServicesManager()
	{		
	}

	public void init() throws IOException
	{
		// The allowed names loaded here are added without taking the write lock that reload uses.
		restrictedServicesManager.loadRestrictedServicesFromConfig();
		restrictedServicesManager.loadAllowedServicesFromConfVar();
	}

	public Set<String> getAllowedServices()
	{
		try
		{
			readLock.lock();
			return allowedServices;
		}
		finally
		{
			readLock.unlock();
		}
	}

	public Set<String> getRestrictedServices()
	{
		return restrictedServices;
	}

	public void addUpdateSecurityConfig(Map<String, SecurityConfig> projectSecurityConfigMap)
	{
		// Merges without rebuilding allowedServices, so the new allowed names take effect at the
		// next reload.
		securityConfigMap.putAll(projectSecurityConfigMap);
	}
	
	public void reloadAllowedServices(Map<String, SecurityConfig> projectSecurityConfigMap)
	{
		securityConfigMap.putAll(projectSecurityConfigMap);
		reload();
	}
	
	public void reload()
	{
		try
		{
			writeLock.lock();
			// Clearing first drops names that are no longer configured; conf-var names are
			// re-added before project names.
			allowedServices.clear();
			loadAllowedServicesFromConfVar();
			Set<JavaServiceSetting> JSSetting = new HashSet<>();
			for(SecurityConfig config: securityConfigMap.values())
			{
				Set<String> services = config.getAllowedServices();
				if(services != null && !services.isEmpty())
				{
					services.forEach(service -> allowedServices.add(service));
				}
				JSSetting.add(config.getJavaServiceSetting());
			}
			// For example, projects set to RESTRICTED and NONE give RESTRICTED, and no configs at
			// all give NONE.
			javaServiceProjectSetting = getLeastRestrictedVal(JSSetting);

		}
		finally {
			writeLock.unlock();
		}
	}
	
	public static RestrictedServicesManager instance()
	{
		return restrictedServicesManager;
	}

	private void loadAllowedServicesFromConfVar()
	{
		Set<String> dynamicVarAllowedServices = RestrictedServicesDynamicVariablesProcessor.getDynamicVarAllowedServices();
		for (String serviceName : dynamicVarAllowedServices)
		{
			// validateName returns null for a valid name; invalid names are logged and skipped
			// rather than added.
			if (NSName.validateName(serviceName) == null)
			{
				allowedServices.add(serviceName);
			}
			else
			{
				JournalLogger.log(11, 7, 2, new Object[] { serviceName });
			}
		}
	}

	private void loadRestrictedServicesFromConfig() throws IOException
	{
		Optional<Resources> resources = Optional.ofNullable(Server.getResources());
		Optional<File> securityConfigDir = resources.map(res -> res.getSecurityDir());

		// Both candidate files are built only when resources and a security directory exist; the
		// first is resolved against the root directory, and blacklistServices.cnf in the security
		// directory is the fallback.
		Optional<File> restrictedServicesFile = securityConfigDir
				.map(scd -> new File(Server.getResources().getRootDir(), "restrictedServices.cnf"));

		if (!restrictedServicesFile.isPresent() || !restrictedServicesFile.get().exists())
		{
			restrictedServicesFile = securityConfigDir
					.map(scd -> new File(Server.getResources().getSecurityDir(), "blacklistServices.cnf"));
		}

		if (restrictedServicesFile.isPresent() && restrictedServicesFile.get().exists())
		{
			// One service name per line, validated like the conf-var names; without either file
			// the set stays empty.
			Scanner sc = new Scanner(restrictedServicesFile.get());
			while (sc.hasNextLine())
			{
				String serviceName = sc.nextLine();
				if (NSName.validateName(serviceName) == null)
				{
					restrictedServices.add(serviceName);
				}
				else
				{
					JournalLogger.log(11, 7, 2, new Object[] { serviceName });
				}
			}
			sc.close();
		}
	}

	public JavaServiceSetting getJavaServiceSetting() 
	{
		// valueOf throws IllegalArgumentException for any property text that is not the name of a
		// JavaServiceSetting constant.
		JavaServiceSetting javaServiceGlobalSetting = JavaServiceSetting.valueOf(
				Config.getProperty(JavaServiceSetting.ALL.toString(), WATT_SERVER_JAVA_SERVICE_RESTRICTION));
		// PROJECT defers to the least restrictive setting of the loaded project configs
		if (javaServiceGlobalSetting == JavaServiceSetting.PROJECT)
		{
			javaServiceGlobalSetting = javaServiceProjectSetting;
		}
		return javaServiceGlobalSetting;
	}

	public static JavaServiceSetting getLeastRestrictedVal(Set<JavaServiceSetting> values)
	{
		// Ranks ALL above RESTRICTED above NONE, returning the highest one present.
		if(values.contains(JavaServiceSetting.ALL))
			return JavaServiceSetting.ALL;
		else if(values.contains(JavaServiceSetting.RESTRICTED))
			return JavaServiceSetting.RESTRICTED;
		else
			return JavaServiceSetting.NONE;
	}
	
}
