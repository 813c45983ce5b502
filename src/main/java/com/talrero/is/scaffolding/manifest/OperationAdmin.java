package com.talrero.is.scaffolding.manifest;

import com.talrero.is.scaffolding.config.PackageDependency;
import com.talrero.is.scaffolding.config.SecurityConfig;
import com.talrero.is.scaffolding.model.GitAcountDetails;
import com.talrero.is.scaffolding.model.ManifestModel;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * Explicit admin operations for updating scaffolding models, cloud agents, and
 * agent manifests.
 *
 */
public interface OperationAdmin {

        /**
         * Create the scaffolding by creating a scaffolding dependency model for the
         * project package and adding stubs in each agent manifest (if needed).
         *
         * @param projectPackageName
         *                            the project-level package name
         * @param agentIds
         *                            the agent IDs to update
         * @param packages
         *                            the package dependency list
         * @param securityConfigs
         *                            the security configurations to include
         * @param overwrite
         *                            whether to overwrite an existing scaffolding file
         * @param gitAccountDetails
         *                            optional Git account details
         * @throws IOException
         *                                     if an IO error occurs
         */
        void createScaffold(String projectPackageName, List<String> agentIds,
                        List<PackageDependency> packages, Set<SecurityConfig> securityConfigs,
                        boolean overwrite, GitAcountDetails gitAccountDetails) throws IOException;


        /**
         * Create a single agent manifest.
         *
         * @param destinationAgent
         *                                the destination agent ID
         * @param packageNames
         *                                the package names to install
         * @param packageSet
         *                                the set to record installed packages
         * @param gitAccountDetails
         *                                optional Git account details
         * @return the created ManifestModel
         * @throws IOException
         *                                     if an IO error occurs
         */
        ManifestModel createAgentManifest(String destinationAgent, String[] packageNames,
                        Set<String> packageSet, GitAcountDetails gitAccountDetails)
                        throws IOException;

}
