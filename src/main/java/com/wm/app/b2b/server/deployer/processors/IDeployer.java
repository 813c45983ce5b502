/*
 * Contract each asset-type deployer fulfils: extracting assets into component configs, deploying
 * composite configs, building partial contributions, checking and deleting assets, and reporting
 * references. Results and problems go into the caller's message list. The defaults let an
 * implementation opt out of package-level and dynamic-variable extraction.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerExportParams;
import com.wm.data.IData;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public interface IDeployer {
	boolean canExtractAssets(FileHandler fileHandler);
	
	
	
	/**
	 * Defaults to false, so a deployer takes part in per-package extraction only if it overrides
	 * this.
	 */
	default boolean canExtractForPackage(FileHandler fileHandler) {
		return false;
	}
	
	List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException;
	
	/**
	 * The default yields an empty list, matching the false default of canExtractForPackage.
	 */
	default List<ComponentConfig> extractForPackage(FileHandler fileHandler, List<AcdlReportMessage> messages, String packageName) throws DeployerException {
		return Collections.emptyList();
	}
	void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException;
	void createPartialContribution(List<String> pkgNmLst, CompositeConfig compositeConfig, CompositeConfig source, FileHandler fileHandler,	List<AcdlReportMessage> messages) throws DeployerException;
	String getAssetImplementationType();
	void checkIfAssetExists(IData[] assets);
	/**
	 * The isMigration flag is passed on to the implementation unchanged; the interface attaches no
	 * rule to it.
	 */
	void deleteAssets(List<Map<String, String>> assets, List<AcdlReportMessage> messages, boolean isMigration) throws DeployerException;
	/**
	 * Simulation mode is held by the implementation and read back through isSimulate.
	 */
	void setSimulate(boolean simulate);
	boolean isSimulate();
	List<IData> getAssetReferences(IData[] assets, List<AcdlReportMessage> messages) throws DeployerException;

	/**
	 * The default returns null rather than a function, so a caller must check for null before
	 * applying the result; HTTPSDeployerImpl overrides it.
	 */
	default Function<DeployerExportParams, List<ComponentConfig>> extractForDynamicVariables() throws Exception {
		return null;
	}
}
