package com.talrero.is.scaffolding.manifest;

import com.talrero.is.scaffolding.model.ManifestModel;

import java.util.List;
import java.util.Map;

/**
 * Provides only the edge (agent) operations for cloud agents (e.g., refreshing
 * manifests).
 *
 */
public interface OperationEdge {

        /**
         * Refresh an agent manifest by fetching and validating package availability.
         *
         * @param agentId
         *                                      the cloud agent ID
         * @param manifest
         *                                      the manifest model to refresh
         * @param packageNames
         *                                      the package names to holdback or update
         * @param doDownload
         *                                      whether to download packages from registry
         * @param reloadServiceIndicatorUpdates
         *                                      the reload service indicator for each
         *                                      package; package names marked true will
         *                                      be rebuilt in the manifest
         * @return the resulting list of names
         * @throws Exception
         *                                     if the refresh fails
         */
        List<String> refreshManifest(String agentId, ManifestModel manifest,
                        List<String> packageNames, boolean doDownload,
                        Map<String, Boolean> reloadServiceIndicatorUpdates) throws Exception;

}
