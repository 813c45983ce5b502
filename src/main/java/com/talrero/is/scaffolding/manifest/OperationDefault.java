package com.talrero.is.scaffolding.manifest;

import com.talrero.is.scaffolding.model.ManifestData;
import com.talrero.is.scaffolding.model.ManifestModel;
import com.talrero.is.scaffolding.model.ScaffoldingData;
import com.talrero.is.scaffolding.model.ScaffoldingModel;

import java.io.IOException;

/**
 * Interface for agent and scaffolding operations providing basic
 * abstraction to the underlying storage.
 *
 */
public interface OperationDefault {

    /**
     * Fetch the scaffolding JSON file or return an empty placeholder if not found.
     *
     * @param projectPackageName
     *                           the project-level package name
     * @return the ScaffoldingModel (never {@code null}, may be empty)
     * @throws IOException
     *                     if an IO error occurs
     */
    ScaffoldingModel getScaffold(String projectPackageName) throws IOException;

    /**
     * Save the scaffolding JSON.
     *
     * @param scaffoldingData
     *                        the scaffold data to save
     * @throws IOException
     *                     if an IO error occurs
     */
    void saveScaffold(ScaffoldingData scaffoldingData) throws IOException;
    
    /**
     * Retrieve an agent manifest by its ID.
     *
     * @param agentId
     *                the agent manifest ID
     * @return the ManifestModel for the agent
     * @throws IOException
     *                     if an IO error occurs
     */
    ManifestModel getAgentManifest(String agentId) throws IOException;

    /**
     * Save or overwrite an agent manifest.
     *
     * @param manifestData
     *                     the ManifestData to save
     * @throws IOException
     *                     if an IO error occurs
     */
    void saveAgentManifest(ManifestData manifestData) throws IOException;

    /**
     * Remove an agent manifest by its ID.
     *
     * @param agentName
     *                  the agent manifest ID to remove
     * @throws IOException
     *                     if an IO error occurs
     */
    void removeAgentManifest(String agentName) throws IOException;

}
