/*
 * Contract that each kind of asset plugs into the deployer. Handlers are registered per asset type
 * with AssetHandlerManager, and DeployerDataGenerator asks every registered handler to extract
 * components from a package folder. Most operations report problems by adding to the messages list
 * they are given rather than through a declared checked exception. The remaining methods cover
 * partial exports, the deploy lifecycle around a composite, and checking, deleting and finding
 * references of assets given as IData.
 */
package com.wm.app.b2b.server.deployer.handlers;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.talrero.is.metadata.assets.Asset;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.data.IData;

import java.util.List;
import java.util.Properties;

/**
 * The deployer's handling of one kind of asset: describing its assets as components of a
 * package composite, and taking part in deploying and removing them.
 */
public interface AssetHandler {

	ComponentConfig extract(Asset asset, List<AcdlReportMessage> messages);

	/**
	 * Called once per handler while a package composite is built; every returned component is
	 * added to it, so the list must not be null.
	 */
	List<ComponentConfig> extractNonNs(FileHandler fileHandler, List<AcdlReportMessage> messages);

	/**
	 * Takes the named assets from the in composite and writes them to the out composite.
	 */
	void createPartialContribution(List<String> assetNames, CompositeConfig inCompositeConfig, CompositeConfig outCompositeConfig,
			FileHandler fileHandler, List<AcdlReportMessage> messages);

	void preDeploy(CompositeConfig compositeConfig, List<AcdlReportMessage> messages);

	/**
	 * Two forms: one with only the composite, one that also gets the repository files.
	 */
	void postDeploy(CompositeConfig compositeConfig, List<AcdlReportMessage> messages);

	void postDeploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages);

	void checkIfAssetExists(List<IData> assets);

	void deleteAssets(List<IData> assets, List<AcdlReportMessage> messages);

	List<IData> getAssetReferences(List<IData> assets, List<AcdlReportMessage> messages);

	/**
	 * Both receive the existing components and a file handler and return a component list.
	 */
	List<ComponentConfig> addComponents(List<ComponentConfig> existingComponents, FileHandler fileHandler,
			List<AcdlReportMessage> messages);

	List<ComponentConfig> removeComponents(List<ComponentConfig> existingComponents, FileHandler fileHandler,
			List<AcdlReportMessage> messages);

	/**
	 * Unlike the others, these return their report messages instead of adding them to a list.
	 */
	List<AcdlReportMessage> preProcessProperties(Properties assetProperties, String assetType);

	List<AcdlReportMessage> postProcessProperties(Properties assetProperties, String assetType);
}
