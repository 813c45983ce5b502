/*
 * Loads dynamic-variable processors that are described in XML-coded configuration, then hands each
 * processor grouped property sets taken from a security-profile default file, a custom security
 * file and an application.properties template. Startup runs through processDynamicVariables, which
 * copies and checks a licence first; delayedInit then builds the singleton, registers it in a
 * holder, loads the processors with init and applies the properties with process. Processors are
 * kept by key in an instance map, and by deployer type and category in static maps. The
 * asset-level methods resolve a processor by type key or by category and delegate to it, while
 * variable lookup and replacement go to providers from the provider registry.
 */
package com.talrero.is.dynamicvariables;

import com.talrero.is.dynamicvariables.assets.AssetConstants;
import com.talrero.is.dynamicvariables.assets.IAsset;
import com.talrero.is.dynamicvariables.assets.ILookupOption;
import com.talrero.is.dynamicvariables.assets.State;
import com.talrero.is.dynamicvariables.processors.VaultDynamicVariablesProcessor;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.lic.LicUtil;
import com.wm.app.b2b.server.lic.MicroServiceLicenseValidationResult;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.util.FileResourcesUtils;
import com.wm.util.Files;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.text.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Lazily created singleton; the per-instance state is only filled once delayedInit has called init
 * and then process on it.
 */
public final class DynamicVariablesManager implements IDynamicVariablesManager {

	/**
	 * Processors keyed by their configuration entry key, which is also the asset type used by
	 * dynamicVariableProcessing and resolveProcessors; a key loaded later replaces an earlier one
	 * with the same name.
	 */
	private final Map<String, IDynamicVariablesProcessor> processors = new HashMap<>();
	/**
	 * Accumulates the template's properties once processTemplate succeeds, so they stay readable
	 * through getOriginalProperties after processing.
	 */
	private final Properties originalProperties = new Properties();
	/**
	 * Classpath resource decoded before any file in the processors directory, so its entries are
	 * registered first.
	 */
	private static final String IS_PROCESSOR_CNF = "com/wm/app/b2b/server/dynamicvariables/processors.cnf";
	private static DynamicVariablesManager instance;

	/**
	 * Static, so these maps outlive the instance and collect entries across every init run, unlike
	 * the instance-level processors map.
	 */
	private static final Map<String, String> processorsClassMapper = new HashMap<>();
	private static final Map<String, Set<String>> processorsByCategory = new HashMap<>();
	private static final Map<String, IDynamicVariablesProcessor> processorsByType = new HashMap<>();
	private DynamicVariablesProviderRegistry providerRegistry;
	private DynamicVariablesTemplateReader templateReader;

	private DynamicVariablesManager() {
	}

	/**
	 * Synchronized so that concurrent first callers still end up with a single instance.
	 */
	public static synchronized DynamicVariablesManager instance() {
		if (instance == null) {
			instance = new DynamicVariablesManager();
		}
		return instance;
	}

	public DynamicVariablesTemplateReader getDynamicVariablesTemplateReader() {
		return this.templateReader;
	}

	public Properties getOriginalProperties() {
		return this.originalProperties;
	}

	/**
	 * Builds one processor reflectively through its public no-argument constructor and registers
	 * it under its key, its deployer type and its category. It also passes its deployer type, name
	 * and template property mappings to DynamicVariablesUtils.
	 */
	private void initProcessorData(String key, IData processorData) {
		ProcessorInfo processorInfo = new ProcessorInfo(key, processorData);

		IDynamicVariablesProcessor processor = null;
		try {
			String className = processorInfo.getClassName();
			// The class name is recorded before loading is tried, so a key whose class fails to
			// load or construct still appears in the class mapper.
			processorsClassMapper.put(key, className);
			Class<?> clazz = Class.forName(className);
			processor = (IDynamicVariablesProcessor) clazz.getConstructor().newInstance();
		} catch (ClassNotFoundException | InstantiationException | NoSuchMethodException | InvocationTargetException | IllegalAccessException ex) {
			// Reflection failures are only logged at debug level, while any other throwable is
			// logged as an error; in both cases processor stays null and the key is skipped below.
			DynamicVariablesLogger.logDebug(9999, ex);
		} catch(Throwable th){
			DynamicVariablesLogger.logError(9999, th);
		}
		if (processor != null) {
			processor.setProcessorInfo(processorInfo);

			// A deployer type shared by two entries keeps only the processor registered last,
			// while the category set gathers every key that names it.
			this.processors.put(key, processor);
			if (processorInfo.getDeployerType() != null) {
				processorsByType.put(processorInfo.getDeployerType(), processor);
			}
			if (processorInfo.getCategory() != null) {
				processorsByCategory.computeIfAbsent(processorInfo.getCategory(), (k) -> new HashSet<>()).add(key);
			}
			DynamicVariablesUtils.addACDLToDynamicVariablesMap(processorInfo.getDeployerType(), processorInfo.getName());
			// getTemplatePropertyMappings must not return null, because isEmpty is called on its
			// result without a check.
			Map<String, String> propertyNameMappings = processor.getTemplatePropertyMappings();
			if (!propertyNameMappings.isEmpty()) {
				DynamicVariablesUtils.addPropertyMappings(processorInfo.getDeployerType(), propertyNameMappings);
			}
		}

	}

	/**
	 * Each decoded document is expected to hold a "processors" record whose keys are processor
	 * keys and whose values are the per-processor records; a document without that record adds
	 * nothing.
	 */
	private void initProcessorsData(List<IData> processorsIData) {
		for (IData data : processorsIData) {
			IData processorsData = IDataUtil.getIData(data.getCursor(), "processors");
			if (processorsData != null) {
				IDataCursor cursor = processorsData.getCursor();
				while (cursor.next()) {
					IData processorData = (IData) cursor.getValue();
					String key = cursor.getKey();
					initProcessorData(key, processorData);
				}
			}
		}
	}

	/**
	 * Collects configuration documents in a fixed order, first the classpath resource and then
	 * each file in processorsDir, and registers their processors only after all of them have been
	 * read.
	 */
	private void init(File processorsDir, DynamicVariablesTemplateReader templateReader) {
		this.providerRegistry = DynamicVariablesProviderRegistry.instance();
		this.templateReader = templateReader;

		List<IData> processorsIData = new ArrayList<>();
		try {
			// A missing resource is logged but does not stop loading, so the directory files can
			// still supply processors.
			InputStream stream = DynamicVariablesManager.class.getClassLoader().getResourceAsStream(IS_PROCESSOR_CNF);
			if (stream != null){
				IDataXMLCoder xmlCoder = new IDataXMLCoder();
				IData isProcessorsIData = xmlCoder.decode(stream);
				processorsIData.add(isProcessorsIData);
			} else {
				DynamicVariablesLogger.logError(40, String.format("failed to load %s", IS_PROCESSOR_CNF));
			}
		} catch (IOException e) {
			DynamicVariablesLogger.logError(9999, e);
		}

		if(processorsDir != null){
			// Files named processors.cnf are skipped. A file that cannot be decoded is logged and
			// left out without aborting the others.
			File[] processorsFiles = processorsDir.listFiles((file) -> !"processors.cnf".equals(file.getName()));
			if (processorsFiles != null && processorsFiles.length > 0) {
				for (File f : processorsFiles) {
					IDataXMLCoder coder = new IDataXMLCoder();
					try {
						IData data = coder.readFromFile(f);
						processorsIData.add(data);
					} catch (Exception ex) {
						DynamicVariablesLogger.logError(9999, ex);
					}
				}
			}
		}
		initProcessorsData(processorsIData);
	}

	/**
	 * Plain substring test: content such as "x ${p.y}" matches when any registered prefix occurs
	 * anywhere in it; null or content without any prefix gives false.
	 */
	@Override
	public boolean containsDynamicVariable(String content) {
		if (content != null) {
			Set<String> keys = this.providerRegistry.getDynamicVariablesPrefix();
			for (String key : keys) {
				if (content.contains(key)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Only one provider is used, the one for the first prefix found while iterating the registry's
	 * prefix set. Content holding prefixes from two providers therefore gets only that provider's
	 * replacement, and null or prefix-free content is returned unchanged.
	 */
	@Override
	public String replaceDynamicVariable(String content) {
		if (content != null) {
			Set<String> keys = this.providerRegistry.getDynamicVariablesPrefix();
			IDynamicVariablesProvider provider = null;
			for (String key : keys) {
				if (content.contains(key)) {
					provider = this.providerRegistry.getDynamicVariableProvider(key);
					break;
				}
			}
			if (provider != null) {
				return provider.replaceDynamicVariable(content);
			} else {
				return content;
			}
		} else {
			return content;
		}
	}

	/**
	 * Merges every provider's variables into one new map; if two providers return the same name,
	 * the one iterated later overwrites the earlier value.
	 */
	public Map<String, String> getDynamicVariables() {
		Map<String, IDynamicVariablesProvider> providers = this.providerRegistry.getProviders();
		Collection<IDynamicVariablesProvider> providersValue = providers.values();
		Map<String, String> variables = new HashMap<>();
		for (IDynamicVariablesProvider provider : providersValue) {
			variables.putAll(provider.getDynamicVariables());
		}
		return variables;
	}

	/**
	 * Applies three property sources in a fixed order: the security-profile defaults from the
	 * classpath, then custom-security.properties, then the template when processTemplate reports
	 * success. Each source is grouped by asset type and passed to dynamicVariableProcessing
	 * separately.
	 */
	private void process() {

		String securityProfile = Server.securityProfile;
		InputStream secureDefaultStream = null;
		InputStream customStream = null;

		// "prod" selects the prod resource, while "dev" or an empty profile selects the dev
		// resource, both compared case-insensitively after trimming. Any other value is logged and
		// leaves the defaults stream null, and a null profile also means no defaults file.
		if(securityProfile != null){
			if("prod".equalsIgnoreCase(securityProfile.trim())){
				secureDefaultStream =  FileResourcesUtils.class.getClassLoader().getResourceAsStream("com/wm/app/b2b/server/securebydefault/security-prod.properties");
			}else if("dev".equalsIgnoreCase(securityProfile.trim()) || securityProfile.isEmpty()){
				secureDefaultStream =  FileResourcesUtils.class.getClassLoader().getResourceAsStream("com/wm/app/b2b/server/securebydefault/security-dev.properties");
			}else{
				DynamicVariablesLogger.logError(175, securityProfile.trim());
			}
		}

		// Both files are created when missing or empty before reading begins, so the later exists
		// check finds the custom file whenever the security directory is present.
		File customFile = Server.getResources().getSecurityConfigFile("custom-security.properties");
		File csrfAndAccountLockEditDetail = Server.getResources().getConfigFile("secureDefaultConfigSettings.properties");
		try {
			checkAndCreateFile(customFile, csrfAndAccountLockEditDetail);
		} catch (DynamicVariablesException e) {
            e.printStackTrace();
        }
		Properties secureDefault = new Properties();
		try {
			if (secureDefaultStream != null) {
				secureDefault.load(secureDefaultStream);
			}
			// Runs even when no defaults stream was found; the Properties object is then empty and
			// grouping it yields no asset types.
			dynamicVariableProcessing(DynamicVariablesHelper.groupProperties(secureDefault), DynamicVariablesHelper.groupProperties(secureDefault).keySet());
		} catch (IOException e) {
			DynamicVariablesLogger.logError(176, e.getMessage());
		}

		try {
			// A custom file that does not exist is skipped quietly, while load failures are logged
			// and the finally block still closes the stream.
			if(customFile.exists()){
				customStream = new FileInputStream(customFile);
			}
			if (customStream != null) {
				Properties customProperty = new Properties();
				customProperty.load(customStream);
				dynamicVariableProcessing(DynamicVariablesHelper.groupProperties(customProperty), DynamicVariablesHelper.groupProperties(customProperty).keySet());
			}
		} catch (FileNotFoundException e) {
			DynamicVariablesLogger.logError(126, e.getMessage());
		} catch (IOException e) {
			DynamicVariablesLogger.logError(176, e.getMessage());
		} finally {
			if (customStream != null) {
				try {
					customStream.close();
				} catch (IOException e) {
					// nothing left to do with the stream
				}
			}
		}

		if (this.templateReader != null) {
			// The template's properties go into originalProperties first and are grouped from
			// there, so originalProperties also holds any entries it already had.
			if (this.templateReader.processTemplate()) {
				this.originalProperties.putAll(this.templateReader.getProperties());
				dynamicVariableProcessing(DynamicVariablesHelper.groupProperties(this.originalProperties), DynamicVariablesHelper.groupProperties(this.originalProperties).keySet());
				return;
			}
		}
	}

	/**
	 * Creates missing or zero-length support files only when the matching directory exists. The
	 * custom security file is created empty in the security directory, and the settings file is
	 * written with three default entries in the config directory.
	 */
	private void checkAndCreateFile(File cfgFile, File csrfAndAccountLockEditDetail) throws DynamicVariablesException {

		File customFile = null;
		File csrfFile = null;
		FileOutputStream fos = null;

		/**
		 * The custom-security.properties file may be missing or empty, so it is created in the security directory here.
		 */
		if((!cfgFile.exists()) || (cfgFile.exists() && (cfgFile.length() == 0))){
		    // The new file is built from the security directory rather than from cfgFile.
		    // createNewFile on an existing empty file does nothing and leaves it empty.
		    if(Server.getResources() != null && Server.getResources().getSecurityDir().exists()){
		        customFile = new File(Server.getResources().getSecurityDir(),"custom-security.properties");
		    }
			try {
				if(customFile != null){
				    customFile.createNewFile();
				}
			} catch (IOException e) {
                e.printStackTrace();
			}
		}

		/**
		 * The secureDefaultConfigSettings.properties file may be missing or empty, so it is created with default values in the config directory here.
		 */
		if((!csrfAndAccountLockEditDetail.exists()) || (csrfAndAccountLockEditDetail.exists() && (csrfAndAccountLockEditDetail.length() == 0))){
			// A zero-length settings file is rewritten with the defaults, because FileOutputStream
			// truncates it before store writes edit.accountLock.enable=false,
			// edit.csrf.enable=false and an empty primary.port.update.
			if(Server.getResources() != null && Server.getResources().getConfigDir().exists()){
				csrfFile = new File(Server.getResources().getConfigDir(),"secureDefaultConfigSettings.properties");
			}
			try {
				if(csrfFile != null){
					csrfFile.createNewFile();
					fos = new FileOutputStream(csrfFile.getAbsolutePath());
					Properties prop = new Properties();
					prop.setProperty("edit.accountLock.enable", "false");
					prop.setProperty("edit.csrf.enable", "false");
					prop.setProperty("primary.port.update", "");
					prop.store(fos, "Default value to track the edit operation of various components during IS running in security profile");
				}
			} catch (IOException e) {
                e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Asset types are processed in sorted order, so for types "b" and "a" the processor for "a"
	 * runs first no matter how the map iterates. One processor's exception is logged and does not
	 * stop the rest.
	 */
	private void dynamicVariableProcessing(Map<String, Properties> assetProperties, Set<String> assetTypes){
		List<String> sortedAssetTypesList = new ArrayList<>(assetTypes);
		Collections.sort(sortedAssetTypesList);
		for (String assetType : sortedAssetTypesList) {
			IDynamicVariablesProcessor processor = this.processors.get(assetType);
			if (processor != null) {
				Properties assetTypeProperties = assetProperties.get(assetType);
				DynamicVariablesLogger.logInfo(9999, "Processor found for the assetType " + assetType);
				DynamicVariablesLogger.logInfo(9999, "Processing properties...");
				// Properties are logged through maskProperties rather than directly.
				DynamicVariablesLogger.logInfo(9999, DynamicVariablesHelper.maskProperties(assetTypeProperties));
				try {
					processor.process(assetTypeProperties);
				} catch (Exception ex) {
					DynamicVariablesLogger.logError(9999, ex.getMessage());
					DynamicVariablesLogger.logError(9999, com.wm.util.text.Strings.getErrorText(ex, false));
				}
			} else {
				// The "vault" group is excluded from the no-processor message, so a vault group
				// without a registered processor passes silently.
				if (!assetType.equals("vault")) {
					DynamicVariablesLogger.logInfo(9999, "No processor found for the assetType " + assetType);
				}
			}
		}
	}

	/**
	 * Gathers template properties from every registered processor.
	 */
	public Properties getTemplateProperties() {
		Collection<IDynamicVariablesProcessor> processorsList = this.processors.values();
		return collectPropertiesFromProcessors(processorsList);
	}
	
	/**
	 * Same as getTemplateProperties but limited to processors whose ProcessorInfo reports origin
	 * enabled.
	 */
	@Override
	public Properties getTemplatePropertiesForOrigin() {
		Collection<IDynamicVariablesProcessor> processorsList = this.processors.values().stream()
				.filter(processor -> processor.getProcessorInfo().isOriginEnabled()).collect(Collectors.toList());
		return collectPropertiesFromProcessors(processorsList);
	}

	/**
	 * Merges each processor's non-empty template properties into one set; when two processors
	 * return the same key, the one iterated later wins, in HashMap value order.
	 */
	private Properties collectPropertiesFromProcessors(Collection<IDynamicVariablesProcessor> processorsList) {
		Properties props = new Properties();
		for (IDynamicVariablesProcessor processor : processorsList) {
			Properties processorProps = processor.getTemplateProperties();
			if ((processorProps != null) && (processorProps.size() > 0)) {
				props.putAll(processorProps);
			}
		}
		return props;
	}

	/**
	 * The result starts as true and only the five listed outcomes set it to false after logging
	 * with the path of licenseKey.xml in the config directory. Any other validation result leaves
	 * the licence valid.
	 */
	private static boolean isValidLicense(Resources resources) {
		DynamicVariablesLogger.logInfo(9999, "Validating License file for Microservices");
		File configDir = resources.getConfigDir();
		File licenseFile = new File(configDir, "licenseKey.xml");
		boolean validLicense = true;
		MicroServiceLicenseValidationResult microServiceLicenseValidationResult = LicUtil.validateMicroServiceLicense(resources);
		switch (microServiceLicenseValidationResult.getResult()) {
		case UnableToParse:
			DynamicVariablesLogger.logInfo(123, licenseFile.getAbsolutePath());
			if (microServiceLicenseValidationResult.getRootCause() != null) {
				DynamicVariablesLogger.logInfo(120,
						com.wm.util.text.Strings.getErrorText(microServiceLicenseValidationResult.getRootCause(), false));
			}
			validLicense = false;
			break;
		case NoLicenseInfo:
			DynamicVariablesLogger.logInfo(124, licenseFile.getAbsolutePath());
			validLicense = false;
			break;
		case SignatureMismatch:
			DynamicVariablesLogger.logInfo(125, licenseFile.getAbsolutePath());
			validLicense = false;
			break;
		case NoMicroServiceLicense:
			DynamicVariablesLogger.logInfo(103, licenseFile.getAbsolutePath());
			validLicense = false;
			break;
		case Expired:
			DynamicVariablesLogger.logInfo(102, licenseFile.getAbsolutePath());
			validLicense = false;
			break;
		}
		return validLicense;
	}

	/**
	 * Copies the file named by the SAG_IS_LICENSE_FILE environment variable over licenseKey.xml in
	 * the config directory. An unset or blank variable does nothing, and a missing or unreadable
	 * source is only logged.
	 */
	private static void updateLicenseFile(Resources resources) throws IOException {
		String licenseFile = System.getenv("SAG_IS_LICENSE_FILE");
		if (licenseFile == null || licenseFile.trim().length() == 0) {
			// don't log any message when the licence file path is empty
			// NOOP
		} else {
			File srcFile = new File(licenseFile);
			if (srcFile.exists() && srcFile.canRead()) {
				File configDir = resources.getConfigDir();
				File destFile = new File(configDir, "licenseKey.xml");
				try {
					byte[] buf = Files.readFully(srcFile);
					Files.write(destFile, buf);
					DynamicVariablesLogger.logInfo(107, new Object[] { licenseFile, destFile.getAbsolutePath() });
				} catch (IOException ex) {
					DynamicVariablesLogger.logInfo(106, new Object[] { destFile.getAbsolutePath(), licenseFile });
					// After logging, a failed copy is rethrown, and processDynamicVariables wraps
					// it into a DynamicVariablesException.
					throw ex;
				}
			} else if (!srcFile.exists()) {
				DynamicVariablesLogger.logError(105, licenseFile);
			} else if (!srcFile.canRead()) {
				DynamicVariablesLogger.logError(121, licenseFile);
			}
		}
	}

	/**
	 * Only prepares the logger with the log directory and arguments; processor loading is not done
	 * here.
	 */
	public static void init(Resources resources, String[] args) {
		DynamicVariablesLogger.init(resources.getLogDir(), args);
	}

	/**
	 * Runs a new VaultDynamicVariablesProcessor directly on the template reader's properties,
	 * without processTemplate and without the singleton or its registered processors. Any failure
	 * becomes a DynamicVariablesCriticalException that carries only the original message.
	 */
	public static void processVaultDynamicVariables(Resources resources) throws DynamicVariablesCriticalException {
		try{
		    File templatePrimary = new File(resources.getRootDir(), "application.properties");
		    File templateSecondary = new File(resources.getIntegrationServerDir(), "application.properties");
		    DynamicVariablesTemplateReader templateReader = new DynamicVariablesTemplateReader("SAG_IS_CONFIG_PROPERTIES",
					templatePrimary, templateSecondary);
			IDynamicVariablesProcessor processor = new VaultDynamicVariablesProcessor();
			processor.process(templateReader.getProperties());
		}catch(Exception e){
			throw new DynamicVariablesCriticalException(e.getMessage());
		}
        
	}

	/**
	 * Copies the licence first so that the validation below reads the copied file.
	 */
	public static void processDynamicVariables(Resources resources) throws DynamicVariablesException, DynamicVariablesCriticalException {

		File templatePrimary = new File(resources.getRootDir(), "application.properties");
	    File templateSecondary = new File(resources.getIntegrationServerDir(), "application.properties");
	    try {
			updateLicenseFile(resources);
			DynamicVariablesTemplateReader templateReader = new DynamicVariablesTemplateReader("SAG_IS_CONFIG_PROPERTIES", templatePrimary, templateSecondary);
	
			boolean validLicense = isValidLicense(resources);
			if (!validLicense) {
				// With an invalid licence, a template that processTemplate accepts stops startup
				// with a critical exception. Otherwise the server logs and returns without
				// initialising dynamic variables at all.
				if (templateReader.processTemplate()) {
				    throw new DynamicVariablesCriticalException(DynamicVariablesHelper.getMessage(119, null));
				} else {
					DynamicVariablesLogger.logInfo(104);
					return;
				}
			}
			// Reached only with a valid licence.
			DynamicVariablesManager.delayedInit(resources);
		} catch (IOException ex) {
			throw new DynamicVariablesException(ex);
		}
	}

	/**
	 * The encryptor is initialised before the holder is given its instance. The manager is placed
	 * in the holder before init and process run, and process relies on init having set the
	 * template reader and loaded the processors.
	 */
	public static void delayedInit(Resources resources) throws DynamicVariablesException {
		File templatePrimary = new File(resources.getRootDir(), "application.properties");
		File templateSecondary = new File(resources.getIntegrationServerDir(), "application.properties");
		try {
			DynamicVariablesEncryptor.init(resources);
			DynamicVariablesTemplateReader templateReader = new DynamicVariablesTemplateReader("SAG_IS_CONFIG_PROPERTIES", templatePrimary,
					templateSecondary);
			DynamicVariablesManager dynamicVariablesManager = DynamicVariablesManager.instance();
			DynamicVariablesManagerHolder.setDynamicVariablesManager(dynamicVariablesManager);
			DynamicVariablesManagerHolder.setDynamicVariablesEncryptor(DynamicVariablesEncryptor.instance());
			dynamicVariablesManager.init(resources.getDynamicVariablesProcessorsDir(), templateReader);
			dynamicVariablesManager.process();
		} catch (PasswordManagerException | IOException ex) {
			throw new DynamicVariablesException(ex);
		}
	}
	
	/**
	 * Runs a full delayedInit on every call, which loads and processes again and adds entries to
	 * the static maps before the class mapper is returned.
	 */
	public static Map<String, String> getProcessorsClassMapper() throws DynamicVariablesException {
		delayedInit(Server.getResources());
		return processorsClassMapper;
	}

	//Asset Level API Implementations
	public List<IAsset> listAssets(String type, String category, State state, Set<String> packages) throws DynamicVariablesConfigException {
		// Collects assets from every processor chosen by type or category, then filters them. A
		// null state keeps all states, and null or empty packages keep all packages; for example,
		// packages {"p1"} keeps only assets whose source metadata names package p1. The result
		// comes from Stream.toList and cannot be modified.
		List<IDynamicVariablesProcessor> applicableProcessors = resolveProcessors(type, category);
		List<IAsset> assets = new ArrayList<>();
		for (IDynamicVariablesProcessor processor : applicableProcessors) {
			assets.addAll(processor.listAssets());
		}
		assets = assets.stream().filter(asset -> state == null
				|| state.equals(asset.getState())).filter(asset -> packages == null
						|| packages.isEmpty() || isPackageMatch(asset, packages)).toList();
		return assets;
	}

	/**
	 * Same filtering as the other listAssets, but each processor receives assetMetadata when it
	 * lists its assets.
	 */
	public List<IAsset> listAssets(String type, String category, State state, Set<String> packages, Map<String, String> assetMetadata) throws DynamicVariablesConfigException {
		List<IDynamicVariablesProcessor> applicableProcessors = resolveProcessors(type, category);
		List<IAsset> assets = new ArrayList<>();
		for (IDynamicVariablesProcessor processor : applicableProcessors) {
			assets.addAll(processor.listAssets(assetMetadata));
		}
		assets = assets.stream().filter(asset -> state == null
				|| state.equals(asset.getState())).filter(asset -> packages == null
						|| packages.isEmpty() || isPackageMatch(asset, packages)).toList();
		return assets;
	}

	/**
	 * Looks up by type only and asks the single resolved processor to describe the asset.
	 */
	public IAsset describeAsset(String type , String assetId) throws DynamicVariablesConfigException {
		List<IDynamicVariablesProcessor> applicableProcessors = resolveProcessors(type, null);
		return applicableProcessors.get(0).describeAsset(assetId);
	}

	/**
	 * An empty type, or a type with no resolved processor, ends in a
	 * DynamicVariablesConfigException rather than a false result.
	 */
	public boolean enableAsset(String type, String assetId) throws DynamicVariablesConfigException {
		IDynamicVariablesProcessor processor = null;
		if (!Strings.isEmpty(type)){
			List<IDynamicVariablesProcessor> applicableProcessors = resolveProcessors(type, null);
			if (!applicableProcessors.isEmpty()) {
				// NOTE: enable API should be only applicable to only one processor
				processor = applicableProcessors.get(0);
			}
		}
		if(processor == null) {
			throw new DynamicVariablesConfigException(DynamicVariablesHelper.getMessage(49, new Object[] { type }));
		}
		return processor.enableAsset(assetId);
	}

	/**
	 * Mirrors enableAsset, with the same checks on an empty or unknown type before delegating to
	 * disableAsset.
	 */
	public boolean disableAsset(String type, String assetId) throws DynamicVariablesConfigException {
		IDynamicVariablesProcessor processor = null;
		if (!Strings.isEmpty(type)){
			List<IDynamicVariablesProcessor> applicableProcessors = resolveProcessors(type, null);
			if (!applicableProcessors.isEmpty()) {
				// NOTE: disable API should be only applicable to only one processor
				processor = applicableProcessors.get(0);
			}
		}
		if(processor == null) {
			throw new DynamicVariablesConfigException(DynamicVariablesHelper.getMessage(49, new Object[] { type }));
		}

		return processor.disableAsset(assetId);
	}

	/**
	 * Returns false unless exactly one processor resolves. An empty type resolves none and so
	 * returns false, while an unknown type throws from resolveProcessors.
	 */
	public boolean updateAsset(String type, String assetId, Map<String, String> assetProperties) throws DynamicVariablesConfigException {
		boolean updated = false;
		List<IDynamicVariablesProcessor> applicableProcessors = resolveProcessors(type, null);
		if (!applicableProcessors.isEmpty() && applicableProcessors.size() == 1) {
			updated = applicableProcessors.get(0).updateAsset(assetId, assetProperties);
		}
		return updated;
	}

	/**
	 * A non-empty type takes precedence over category and yields exactly one processor, or throws
	 * if the key is unknown. A category yields every processor registered under it, or throws if
	 * there are none; with both empty the list is empty.
	 */
	private List<IDynamicVariablesProcessor> resolveProcessors(String processorType, String category) throws DynamicVariablesConfigException {
		List<IDynamicVariablesProcessor> applicableProcessors = new ArrayList<>();
		if (!Strings.isEmpty(processorType)){
			IDynamicVariablesProcessor processorFromType = processors.get(processorType);
			if (processorFromType == null) {
				throw new DynamicVariablesConfigException(DynamicVariablesHelper.getMessage(49, new Object[] { processorType }));
			} else {
				applicableProcessors.add(processorFromType);
			}
		} else if (!Strings.isEmpty(category)) {
			Optional<Set<String>> processorsOptional = Optional.ofNullable(processorsByCategory.get(category));
			// The category set holds keys rather than processors, so each key is looked up again
			// in the instance processors map.
			processorsOptional.ifPresent(processors -> processors.forEach(processorKey -> applicableProcessors.add(this.processors.get(processorKey))));
			if (applicableProcessors == null || applicableProcessors.isEmpty()) {
				throw new DynamicVariablesConfigException(DynamicVariablesHelper.getMessage(50, new Object[] { category }));
			}
		}
		return applicableProcessors;
	}
	
	/**
	 * Assets with no source metadata never match. Otherwise the package name stored under the
	 * package-name key must be non-empty and present in packages.
	 */
	private boolean isPackageMatch(IAsset asset, Set<String> packages) {
		if (asset.getSourceMetadata() == null || asset.getSourceMetadata().isEmpty()) {
			return false;
		}
		String assetPackageName = (String) asset.getSourceMetadata().get(AssetConstants.PACKAGE_NAME_KEY);
		return !Strings.isEmpty(assetPackageName) && packages.contains(assetPackageName);
	}

	/**
	 * Resolves by type only and returns the first processor's state property for the asset.
	 */
	public String getAssetStateProperty(String type, String assetId) throws DynamicVariablesConfigException {
		List<IDynamicVariablesProcessor> applicableProcessors = resolveProcessors(type, null);
		return applicableProcessors.get(0).getAssetStateProperty(assetId);
	}

	/**
	 * Delegates the lookup reference, search value and asset properties to the first processor
	 * resolved by type.
	 */
	public List<ILookupOption> lookupValues(String type, String lookupReference, String searchValue,
			Map<String, String> assetProperties) throws DynamicVariablesConfigException {

		List<IDynamicVariablesProcessor> applicableProcessors = resolveProcessors(type, null);
		return applicableProcessors.get(0).lookupValues(lookupReference, searchValue, assetProperties);
		
	}

	/**
	 * Creation is delegated to the first processor resolved for assetType, which returns the
	 * created asset's identifier string.
	 */
	public String createAsset(String assetType, Map<String, String> assetMetadata, Map<String, String> properties) throws DynamicVariablesConfigException{
		List<IDynamicVariablesProcessor> applicableProcessors = resolveProcessors(assetType, null);
		return applicableProcessors.get(0).createAsset(assetMetadata, properties);
	}

	/**
	 * Removes through the first processor resolved for assetType.
	 */
	public void removeAsset(String assetType, String assetId) throws DynamicVariablesConfigException{
		List<IDynamicVariablesProcessor> applicableProcessors = resolveProcessors(assetType, null);
		applicableProcessors.get(0).removeAsset(assetId);
	}

	/**
	 * Variant that also passes assetMetadata to the processor's removeAsset.
	 */
	public void removeAsset(String assetType, String assetId, Map<String, String> assetMetadata) throws DynamicVariablesConfigException{
		List<IDynamicVariablesProcessor> applicableProcessors = resolveProcessors(assetType, null);
		applicableProcessors.get(0).removeAsset(assetId,assetMetadata);
	}

	/**
	 * Returns the first resolved processor's asset property descriptions for the given metadata.
	 */
	public List<IAsset> describeAssetProperties(String assetType, Map<String, String> assetMetadata) throws DynamicVariablesConfigException{
		List<IDynamicVariablesProcessor> applicableProcessors = resolveProcessors(assetType, null);
		return applicableProcessors.get(0).describeAssetProperties(assetMetadata);
	}

	/**
	 * Asks the first processor resolved for assetType for the connection type entries of
	 * connectorId.
	 */
	public List<Map<String, String>> getConnectionType(String assetType, String connectorId) throws DynamicVariablesConfigException{
		List<IDynamicVariablesProcessor> applicableProcessors = resolveProcessors(assetType, null);
		return applicableProcessors.get(0).getConnectionType(connectorId);
	}
}
