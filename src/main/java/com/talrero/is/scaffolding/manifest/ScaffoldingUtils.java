package com.talrero.is.scaffolding.manifest;

import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesManager;
import com.talrero.is.dynamicvariables.DynamicVariablesManagerHolder;
import com.talrero.is.dynamicvariables.IDynamicVariablesManager;
import com.talrero.is.dynamicvariables.IDynamicVariablesProcessor;
import com.talrero.is.scaffolding.config.ConfigDependency;
import com.talrero.is.scaffolding.config.PackageDependency;
import com.talrero.is.scaffolding.config.SecurityConfig;
import com.talrero.is.scaffolding.config.ServiceConfig;
import com.talrero.is.scaffolding.model.GitAcountDetails;
import com.talrero.is.scaffolding.model.Model;
import com.talrero.is.scaffolding.model.ScaffoldingModel;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.deployer.DeployerDataGenerator;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility methods for scaffolding and dependency analysis.
 */
public final class ScaffoldingUtils {

    /** Namespace folder of the IS-hosted git manager services. */
    private static final String IS_GIT_MANAGER_CLASS = "wm.client.scaffolding.git";
    /** Service name inside {@link #IS_GIT_MANAGER_CLASS} that stages and commits changes. */
    private static final String IS_GIT_COMMIT_METHOD = "save";
    /** Service name inside {@link #IS_GIT_MANAGER_CLASS} that performs pull/update. */
    private static final String IS_GIT_PULL_METHOD = "pull";
    /** Service name inside {@link #IS_GIT_MANAGER_CLASS} that resets the repository. */
    private static final String IS_GIT_RESET_METHOD = "reset";

    /**
     * Instantiates a new scaffolding utils.
     */
    private ScaffoldingUtils() {
    }

    /**
     * Drives the scaffolding/manifest calculation for the given services within a package.
     *
     * Expands the provided top-level services into a unique set of services, resolves package dependencies
     * for each service, and builds the {@link ScaffoldingModel} together with the consolidated properties
     * and the given security config.
     */
    public static ScaffoldingModel calculateScaffoldingForServices(String packageName, List<String> serviceNames,
            List<PackageDependency> packages,
            Set<SecurityConfig> securityConfigs) {

        // Insertion order is kept so service configs come out in the order the top-level services
        // were given, each followed by the services it invokes; a service reached from several
        // roots appears only once.
        Set<String> allServices = new LinkedHashSet<>();
        // Caches the dependency list per resolved package, so services sharing a package reuse one
        // list instance instead of walking the package tree again.
        Map<String, List<PackageDependency>> packageDependenciesMap = new HashMap<>();
        // Add the given services and their internal flow services to the services list
        for (String service : serviceNames) {
            // A name that fails validation contributes nothing here, so it silently drops out of
            // the model after the error is logged.
            allServices.addAll(collectServiceNames(service, packageName));
        }

        List<ServiceConfig> serviceConfigList = new ArrayList<>();

        // Finding all of the package dependencies for these flow service invokes
        for (String service : allServices) {
            JournalLogger.logDebug(9999, 178, String.format("Calculating service dependencies for service %s", service));
            NSName nsName = NSName.create(service);
            // When the service's package cannot be resolved, the calling package is assumed, so
            // unknown services still get that package's dependency tree.
            String pkgName = ScaffoldingPackageUtils.getPackageName(nsName).orElse(packageName);
            if (!packageDependenciesMap.containsKey(pkgName)) {
                List<PackageDependency> pkgList = new ArrayList<>();
                Set<String> pkgSet = new HashSet<>();
                // pkgSet is the visited set for this walk; it starts empty for each package so
                // every cached list is complete on its own.
                ScaffoldingPackageUtils.getPackageAndNestedPackages(pkgName, pkgList, pkgSet);
                packageDependenciesMap.put(pkgName, pkgList);
            }
            // All services from the same package share the same list object from the map, so
            // mutating one service's dependencies would change the others.
            ServiceConfig serviceConfig = new ServiceConfig(service, packageDependenciesMap.get(pkgName),
                    Collections.emptyList());
            serviceConfigList.add(serviceConfig);
        }
        JournalLogger.logDebug(9999, 178, "Finished calculating service dependencies");

        // Collect and filter properties
        return Model.createScaffoldingModel(Model.getCurrentVersion(),
                Collections.emptySet(),
                serviceConfigList,
                packages,
                getProperties(packageName),
                securityConfigs);
    }

    /**
     * Gets the properties.
     * This method merges global properties with package-specific properties to create a comprehensive set.
     *
     * @param packageName the name of the package for which to retrieve properties
     * @return the properties including global and package-specific properties
     */
    public static Properties getProperties(String packageName) {

        // Global values go in first so that package properties with the same key override them.
        Properties properties = getGlobalProperties();
        Properties pkgProperties = getPackageProperties(packageName);
        properties.putAll(pkgProperties);
        return properties;
    }

    /**
     * Gets the package properties.
     * This method retrieves package-specific properties from the package's composite configuration.
     *
     * @param packageName the name of the package for which to retrieve properties
     * @return the properties specific to the package
     */

    private static Properties getPackageProperties(String packageName) {
        Properties properties = new Properties();

        // Later components overwrite earlier ones on duplicate keys, so the component order
        // decides which value wins.
        getPackageConfigurations(packageName).forEach(it -> properties.putAll(it.getPropertiesAsMap()));
        return properties;
    }

    /**
     * Gets the package configurations as a list of ConfigDependency objects.
     *
     * @param packageName the name of the package for which to retrieve configurations
     * @return a list of ConfigDependency objects representing the package configurations
     */
    public static List<ConfigDependency> getPackageConfigurations(String packageName) {
        List<ConfigDependency> configDependencies = new ArrayList<>();
        // Any failure building the composite config, including checked exceptions, is rethrown
        // unchecked, so callers get no partial list.
        try {
            CompositeConfig pkgCompositeConfig = DeployerDataGenerator.createPackageCompositeConfig(packageName);
            List<ComponentConfig> components = pkgCompositeConfig.getComponents();
            for (ComponentConfig component : components) {
                List<PropertyConfig> propertyConfigs = component.getProperties();
                // Components without properties are skipped, so an empty list means the package
                // has nothing configurable.
                if (propertyConfigs != null && !propertyConfigs.isEmpty()) {
                    ConfigDependency configDependency = new ConfigDependency(component);
                    configDependencies.add(configDependency);
                }
            }
            return configDependencies;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Gets the global properties.
     * This method retrieves global properties from the dynamic variables manager,
     * dropping entries with empty values.
     *
     * @return the global properties
     */
    private static Properties getGlobalProperties() {
        Properties properties = new Properties();

        try {
            IDynamicVariablesManager dynamicVariablesManager = DynamicVariablesManagerHolder
                    .getDynamicVariablesManager();
            // The manager may not be set up yet; one delayed init is tried before giving up, and
            // if it is still absent the result is just empty.
            if (dynamicVariablesManager == null) {
                DynamicVariablesManager.delayedInit(Server.getResources());
                dynamicVariablesManager = DynamicVariablesManagerHolder.getDynamicVariablesManager();
            }
            if (dynamicVariablesManager != null) {
                properties.putAll(dynamicVariablesManager.getTemplatePropertiesForOrigin());
            }
        } catch (DynamicVariablesException e) {
            throw new RuntimeException(e);
        }

        // Template entries with empty values are dropped so they cannot override or pad out the
        // merged properties.
        properties.entrySet().removeIf(it -> it.getValue().toString().isEmpty());
        return properties;
    }

    /**
     * Transforms dynamic variables from an IDataMap to a Properties object.
     *
     * This method iterates through the given IDataMap and extracts non-empty key-value pairs.
     * It then creates a new Properties object containing these pairs.
     *
     * @param dynamicVars The IDataMap containing dynamic variables to be transformed.
     * @return A new Properties object with the extracted key-value pairs.
     */
    public static Properties transformDynamicVariablesToProperties(IDataMap dynamicVars) {
        Properties configurationVariables = new Properties();

        // Null and empty input both yield an empty, non-null Properties.
        if (dynamicVars == null || dynamicVars.isEmpty()) {
            return configurationVariables;
        }

        for (String key : dynamicVars.keySet()) {
            if (key == null || key.isEmpty()) {
                continue;
            }

            // Both empty keys and empty values are skipped, since Properties cannot usefully hold
            // them.
            String value = dynamicVars.getAsNonEmptyString(key);
            if (value != null && !value.isEmpty()) {
                configurationVariables.put(key, value);
            }
        }

        return configurationVariables;
    }

    /**
     * Translates the given asset data from rest representation to internal representation.
     * 
     * @param assetType The type of the asset to be translated.
     * @param assetData The data to be translated from rest representation to internal representation.
     * @return The translated data in internal representation.
     */
    public static IDataMap translateFromRestAPIToInternal(String assetType, IDataMap assetData) {
        IDataMap translatedData = new IDataMap();
        try {
            // An asset type with no mapped processor makes forName fail, and the caller then gets
            // the untranslated input back.
            String className = DynamicVariablesManager.getProcessorsClassMapper().get(assetType);
            Class<?> clazz = Class.forName(className); // Resolve class by name
            IDynamicVariablesProcessor processor = (IDynamicVariablesProcessor) clazz.getConstructor().newInstance();

            // Two rest keys that translate to the same internal name collapse into one entry, and
            // the last one iterated wins.
            assetData.forEach((key, value) -> {
                if (key == null || value == null) {
                    return; // Skip invalid entries
                }
                translatedData.put(processor.translateAttributeFromRestToInternal(key),
                        value);
            });
        } catch (DynamicVariablesException | ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                | InvocationTargetException | InstantiationException e) {
            // If translation fails, return the original data
            JournalLogger.logError(9999, 178,
                    new Object[] { String.format(
                            "There was an error instantiating processor for asset of type %s. Attribute names will not be translated. The error encountered: %s",
                            assetType, e.getMessage()) });
            // On failure the original map itself is returned, not a copy, so callers must not
            // assume they own a fresh map.
            return assetData;
        }
        return translatedData;
    }

    /**
     * Collects all service names invoked by the service flow services.
     *
     * @param serviceName The name of the service to collect dependencies for.
     * @param packageName The name of the package containing the service.
     * @return A set of service names invoked by the service.
     */
    public static Set<String> collectServiceNames(String serviceName,
            String packageName) {
        Set<String> result = new LinkedHashSet<>();

        // validateName returns non-null on an invalid name; that service then yields an empty set,
        // not a set holding only itself.
        if (NSName.validateName(serviceName) != null) {
            ManifestProcessorLogger.logError(47, serviceName, packageName);
            return Collections.emptySet();
        }

        NSName nsName = NSName.create(serviceName);
        BaseService bs = Namespace.getService(nsName);
        // The service is listed even when it is not in the namespace or is not a flow service;
        // only flow services are walked further.
        result.add(serviceName);
        if (bs instanceof FlowSvcImpl) {
            FlowSvcImpl flowSvc = (FlowSvcImpl) bs;
            // Traverse the flow root to find invoke steps
            for (int flowNodeIndex = 0; flowNodeIndex < flowSvc.getFlowRoot().getNodeCount(); flowNodeIndex++) {
                FlowElement element = flowSvc.getFlowRoot().getNodeAt(flowNodeIndex);
                result.addAll(collectServiceNames(element, packageName));
            }
        }

        return result;
    }

    // recursive step of collectServiceNames
    private static Set<String> collectServiceNames(FlowElement flowElement,
            String packageName) {
        Set<String> result = new LinkedHashSet<>();
        // if the flow step is a service invoke, get the service name and the
        // dependencies
        if ("INVOKE".equals(flowElement.getFlowType())) {
            FlowInvoke invokeElement = (FlowInvoke) flowElement;
            // Recursion has no visited set, so a flow that invokes itself directly or through a
            // cycle never terminates.
            result.addAll(collectServiceNames(invokeElement.getService().getFullName(), packageName));
        }
        // if the element has children, traverse them to find invoke steps
        else if (flowElement.getNodes() != null && flowElement.getNodes().length > 0) {
            for (int childIndex = 0; childIndex < flowElement.getNodes().length; childIndex++) {
                result.addAll(collectServiceNames(flowElement.getNodeAt(childIndex), packageName));
            }
        }
        return result;
    }

    /**
     * Calculates the dependency hierarchy of packages for the provided service name.
     *
     * @param packageName the package to fall back to when the service's package cannot be resolved
     * @param serviceName the full name of the service
     * @return The package's dependency hierarchy
     */
    static ServiceConfig calculateServiceDependencies(String packageName, String serviceName) {
        NSName nsName = NSName.create(serviceName);
        List<PackageDependency> pkgList = new ArrayList<>();
        Set<String> pkgSet = new HashSet<>();
        String pkgName = ScaffoldingPackageUtils.getPackageName(nsName).orElse(packageName);
        ScaffoldingPackageUtils.getPackageAndNestedPackages(pkgName, pkgList, pkgSet);
        return new ServiceConfig(serviceName, pkgList, Collections.emptyList());
    }

    /**
     * Performs GIT commit on the project.
     * This method invokes the IS_GIT_COMMIT_METHOD on the IS_GIT_MANAGER_CLASS with the provided GitAccountDetails,
     * project name, and files to commit.
     * It handles the response and logs relevant information.
     *
     * @param gitAcountDetails The GitAccountDetails object containing the git account details.
     * @param projectName The name of the project to commit.
     * @param message The commit message.
     * @param files The files to commit.
     * @return The response IData containing the status and details of the commit operation.
     * @throws ServiceException If an error occurs during the GIT commit operation.
     */
    public static IData commitToRepo(GitAcountDetails gitAcountDetails,
            String projectName,
            String message,
            String... files) throws ServiceException {
        IData input = IDataFactory.create();
        IDataMap inputMap = new IDataMap(input);
        inputMap.put("projectName", projectName);
        if (gitAcountDetails != null) {
            inputMap.put("wmioUsername", gitAcountDetails.getWmioUsername());
            inputMap.put("wmioGithubAccount", gitAcountDetails.getWmioGithubAccount());
            inputMap.put("gitUsername", gitAcountDetails.getGitUsername());
            inputMap.put("gitToken", gitAcountDetails.getGitToken());
        }
        // Each file becomes its own IData record with a relativePath field, matching the list
        // shape the save service reads.
        IData[] scaffoldings = new IData[files.length];
        int index = 0;
        for (String file : files) {
            IData filePath = IDataFactory.create();
            IDataUtil.put(filePath.getCursor(), "relativePath", file);
            scaffoldings[index] = filePath;
            index++;
        }
        inputMap.put("files", scaffoldings);
        inputMap.put("message", message);
        IData response;
        try {
            ManifestProcessorLogger.logInfo(9999, "performing GIT COMMIT on the project: " + projectName);
            response = Service.doInvoke(IS_GIT_MANAGER_CLASS, IS_GIT_COMMIT_METHOD, input);
            IDataMap responseMap = new IDataMap(response);
            IData[] messages = responseMap.getAsIDataArray("messages");
            // The messages array from the response is read without a null check; if it is missing,
            // the resulting exception is wrapped and rethrown below.
            List<String> statusMessage = Arrays.stream(messages)
                    .map(data -> IDataUtil.getString(data.getCursor(), "message"))
                    .toList();
            ManifestProcessorLogger.logInfo(134, projectName, responseMap.getAsString("result"),
                    StringUtils.join(statusMessage, ","));
            // These keys are read from the request map, which never has them set, so the response
            // values are overwritten with whatever getAsString gives for absent keys.
            responseMap.put("result", inputMap.getAsString("result"));
            responseMap.put("messages", inputMap.getAsString("messages"));
            responseMap.put("errorCode", inputMap.getAsString("errorCode"));
        } catch (Exception e) {
            // Every failure, including a missing messages array, is logged with the file list and
            // rethrown as ServiceException, unlike pull and reset, which return null.
            ManifestProcessorLogger.logError(133, StringUtils.join(files, ","), projectName, e.getMessage());
            throw new ServiceException(e);
        }

        return response;
    }

    /**
     * Performs a GIT pull operation on the project.
     * This method invokes the IS_GIT_PULL_METHOD on the IS_GIT_MANAGER_CLASS with the provided GitAccountDetails and project name.
     * It handles the response and logs relevant information.
     *
     * @param gitAcountDetails The GitAccountDetails object containing the git account details.
     * @param projectName The name of the project to pull.
     * @return The response IData containing the status and details of the pull operation.
     */
    public static IData pullRepo(GitAcountDetails gitAcountDetails,
            String projectName) {
        IData input = IDataFactory.create();
        IDataMap inputMap = new IDataMap(input);
        inputMap.put("projectName", projectName);
        if (gitAcountDetails != null) {
            inputMap.put("wmioUsername", gitAcountDetails.getWmioUsername());
            inputMap.put("wmioGithubAccount", gitAcountDetails.getWmioGithubAccount());
            inputMap.put("gitUsername", gitAcountDetails.getGitUsername());
            inputMap.put("gitToken", gitAcountDetails.getGitToken());
        }
        IData response;
        // Any failure, including a missing messages array, is logged and turned into a null
        // return, so callers must check for null.
        try {
            ManifestProcessorLogger.logInfo(9999, "performing GIT PULL on the project: " + projectName);
            response = Service.doInvoke(IS_GIT_MANAGER_CLASS, IS_GIT_PULL_METHOD, input);
            IDataMap responseMap = new IDataMap(response);
            IData[] messages = responseMap.getAsIDataArray("messages");
            List<String> statusMessage = Arrays.stream(messages)
                    .map(data -> IDataUtil.getString(data.getCursor(), "message"))
                    .toList();
            ManifestProcessorLogger.logInfo(171, projectName, responseMap.getAsString("result"),
                    StringUtils.join(statusMessage, ","));
        } catch (Exception e) {
            ManifestProcessorLogger.logError(169, projectName, e);
            return null;
        }

        return response;
    }

    /**
     * Resets the GIT repository for the specified project.
     * This method constructs the input data, including project name and GitAccountDetails,
     * performs the GIT reset operation, and logs the outcome.
     *
     * @param gitAcountDetails The Git account details used for authentication.
     * @param projectName The name of the project whose repository should be reset.
     * @return The result of the reset operation.
     */
    public static IData resetRepo(GitAcountDetails gitAcountDetails,
            String projectName) {
        IData input = IDataFactory.create();
        IDataMap inputMap = new IDataMap(input);
        inputMap.put("projectName", projectName);
        if (gitAcountDetails != null) {
            inputMap.put("wmioUsername", gitAcountDetails.getWmioUsername());
            inputMap.put("wmioGithubAccount", gitAcountDetails.getWmioGithubAccount());
            inputMap.put("gitUsername", gitAcountDetails.getGitUsername());
            inputMap.put("gitToken", gitAcountDetails.getGitToken());
        }
        IData response;
        // Failures return null, just as in pullRepo, rather than throwing.
        try {
            ManifestProcessorLogger.logInfo(9999, "performing GIT RESET on the project: " + projectName);
            response = Service.doInvoke(IS_GIT_MANAGER_CLASS, IS_GIT_RESET_METHOD, input);
            IDataMap responseMap = new IDataMap(response);
            IData[] messages = responseMap.getAsIDataArray("messages");
            List<String> statusMessage = Arrays.stream(messages)
                    .map(data -> IDataUtil.getString(data.getCursor(), "message"))
                    .toList();
            ManifestProcessorLogger.logInfo(172, projectName, responseMap.getAsString("result"),
                    StringUtils.join(statusMessage, ","));
        } catch (Exception e) {
            ManifestProcessorLogger.logError(170, projectName, e);
            return null;
        }

        return response;
    }

    /**
     * Extracts a string representation of an exception's stack trace.
     *
     * @param e The exception from which to extract the stack trace.
     * @return A string containing the stack trace of the given exception.
     */
    public static String extractExceptionToString(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Saves modified properties to the application.properties file.
     * This method handles the saving of configuration variables to the appropriate application.properties file,
     * creating the file if it does not exist.
     * It uses existing application properties as a base and updates them with the provided configuration variables.
     */
    public static void saveProperties(Properties configurationVariables) {
        // read the application properties file and add the returned configuration
        // variables
        // Get root directory
        String rootDirName = System.getProperty("watt.server.homeDir", ".");

        // Null means no file was found through the environment variable or the two default
        // locations.
        File appPropsFile = findApplicationPropsFile(rootDirName);
        Properties appProps = new Properties();
        if (appPropsFile != null) {
            try (FileInputStream fs = new FileInputStream(appPropsFile)) {
                appProps.load(fs);
            } catch (IOException e) {
                ManifestProcessorLogger.logCritical(13, e);
                return;
            }
        } else {
            try {
                Path propertiesFile = Path.of(rootDirName, "application.properties");
                // A new file is created only under the server home; createFile fails if the file
                // already exists, which is logged and leaves appPropsFile null.
                Files.createFile(propertiesFile);
                appPropsFile = propertiesFile.toFile();
                appProps = new Properties();
            } catch (IOException e) {
                ManifestProcessorLogger.logCritical(12, e);
            }
        }

        // Incoming values overwrite existing keys; keys not passed in keep their values in the
        // file.
        appProps.putAll(configurationVariables);
        if (appPropsFile == null) {
            // appPropsFile cannot be null which cause the NPE error in fos.
            ManifestProcessorLogger.logCritical(11);
        } else
            try (FileOutputStream fos = new FileOutputStream(appPropsFile)) {
                // store rewrites the whole file, so comments and ordering in the original are not
                // kept.
                appProps.store(fos, null);
            } catch (IOException e) {
                ManifestProcessorLogger.logCritical(10, e);
            }
    }

    /**
     * Finds the application.properties file.
     * This method checks for the application.properties file in multiple locations,
     * including the root directory of the installation and the SAG_IS_CONFIG_PROPERTIES environment variable.
     *
     * @param rootDirName The name of the root directory or instance.
     * @return The File object representing the application.properties file, or null if not found.
     */
    private static File findApplicationPropsFile(String rootDirName) {
        // Cater for differing environments
        boolean hasInstances = rootDirName.contains("instances");
        File rootDir = new File(rootDirName);
        File baseDir = getInstallationDir(rootDir, hasInstances);
        File templatePrimary = new File(rootDir, "application.properties");
        File templateSecondary = new File(baseDir, "application.properties");
        String envFileLocation = System.getenv("SAG_IS_CONFIG_PROPERTIES");
        // If SAG_IS_CONFIG_PROPERTIES is set and files exist, use them.
        File fileToRead = null;
        // The environment path wins only if it is non-blank and exists; a set but unusable value
        // is logged and the defaults are used instead.
        if (envFileLocation != null && envFileLocation.trim().length() > 0 && new File(envFileLocation).exists()) {
            fileToRead = new File(envFileLocation);
        } else if (envFileLocation != null) {
            ManifestProcessorLogger.logError(14, envFileLocation);
        }

        if (fileToRead == null) {
            // The server home copy is chosen before the installation-level copy.
            if (templatePrimary.exists())
                fileToRead = templatePrimary;
            else if (templateSecondary.exists())
                fileToRead = templateSecondary;
        }
        return fileToRead;
    }

    /**
     * Gets the installation directory of the IS container.
     * This method determines the installation directory based on the provided root directory and whether instances are defined.
     *
     * @param rootDir The root directory of the IS container.
     * @param hasInstances Whether instances are defined.
     * @return The installation directory of the IS container.
     */
    private static File getInstallationDir(File rootDir, boolean hasInstances) {
        if (hasInstances)
            return rootDir.getParentFile().getParentFile().getParentFile().getAbsoluteFile();
        File f = rootDir;
        while (f != null) {
            // Otherwise the parent of the nearest IntegrationServer ancestor is used; null is
            // returned when none exists, which makes the secondary path relative.
            if ("IntegrationServer".equals(f.getName()))
                return f.getParentFile();
            f = f.getParentFile();
        }
        return null;
    }
}
