/*
 * Shared machinery for the asset deployers. Subclasses supply the asset type and an existence
 * check and, where needed, their admin service names and config file. Admin services run through
 * executeService, which turns any failure into a DeployerException and, in the component form,
 * also records an error message. Data files are written to and read from a repository folder named
 * after the asset type by default. The per-instance isSimulate flag makes deletes and component
 * service calls do nothing.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.talrero.deployer.common.acdl.AcdlReportMessage.MessageType;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of the asset deployers: an asset is extracted from a server home into a component with its
 * data file in the repository, and deployed by calling the server's admin services of its kind.
 * Successes, failures and summaries go to the report messages.
 */
public abstract class AbstractDeployerImpl implements IDeployer {

	/**
	 * Checked by deleteAssets and the component form of executeService; the plain executeService
	 * ignores it.
	 */
	protected boolean isSimulate;

	/** Whether an asset of the name is on this server. */
	protected abstract boolean assetExists(String assetName);

	/** The folder of the repository the data files of this kind go to. */
	protected String getOutputFolderName() {
		// Defaults to the asset type, giving one folder per kind unless a subclass overrides it.
		return getAssetImplementationType();
	}

	/** The service folder of the admin services of this kind of asset. */
	protected String getServiceInterfaceName() {
		return null;
	}

	/** The admin service that adds or updates an asset of this kind. */
	protected String getAddOrUpdateServiceName() {
		return null;
	}

	/** The settings file or folder of this kind of asset in the server home. */
	protected File getConfigFile(FileHandler fileHandler) {
		// Null means there is no file to check, which canExtractAssets treats as extractable.
		return null;
	}

	/** Deletes one asset from this server. */
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
		// By default nothing is deleted; only a warning with the asset id and type is added, so
		// kinds that can delete must override this.
		messages.add(new AcdlReportMessage(MessageType.WARNING,
				DeployerUtils.formatMessage("unableToDeleteAsset", new Object[] {assetId, getAssetImplementationType()}),
				assetId, getAssetImplementationType()));
	}

	public boolean canExtractAssets(FileHandler fileHandler) {
		File f = getConfigFile(fileHandler);
		// Extraction is possible when no config file is required or when it exists.
		return f == null || f.exists();
	}

	/**
	 * Deploys nothing by default; subclasses that deploy override it.
	 */
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages)
			throws DeployerException {
	}

	public void createPartialContribution(List<String> pkgNmLst, CompositeConfig compositeConfig, CompositeConfig source,
			FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		// The argument order flips here: source is the composite read from and compositeConfig the
		// one written to.
		createPartialContributionForSingleton(pkgNmLst, source, compositeConfig, fileHandler, messages);
	}

	/** Copies the components of this kind named in the list from the source into the contribution. */
	protected void createPartialContributionForSingleton(List<String> assetNames, CompositeConfig in, CompositeConfig out,
			FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		for (ComponentConfig c : in.getComponents(getAssetImplementationType())) {
			// A null name list copies every component of this kind.
			if (assetNames == null || assetNames.contains(c.getName())) {
				out.addComponent(c);
			}
		}
	}

	/** Marks each asset ("assetName") with "exists": whether it is on this server. */
	public void checkIfAssetExists(IData[] assets) {
		// A null array is treated as empty.
		for (IData a : assets == null ? new IData[0] : assets) {
			IDataCursor c = a.getCursor();
			String name = IDataUtil.getString(c, "assetName");
			// Stored as the string "true" or "false"; an entry without assetName gets "false".
			IDataUtil.put(c, "exists", String.valueOf(name != null && assetExists(name)));
			// Releases the cursor after each asset.
			c.destroy();
		}
	}

	/** Deletes each asset ("assetId", "assetName"); a simulation deletes nothing. */
	public void deleteAssets(List<Map<String, String>> assets, List<AcdlReportMessage> messages, boolean isMigration)
			throws DeployerException {
		for (Map<String, String> a : assets) {
			String id = a.get("assetId");
			// The name falls back to the id, e.g. {assetId=x} deletes x under the name x.
			String name = a.get("assetName") == null ? id : a.get("assetName");
			// In a simulation no asset is deleted and nothing is reported.
			if (!isSimulate) {
				deleteAsset(id, name, messages);
			}
		}
	}

	public void setSimulate(boolean simulate) {
		isSimulate = simulate;
	}

	public boolean isSimulate() {
		return isSimulate;
	}

	public List<IData> getAssetReferences(IData[] assets, List<AcdlReportMessage> messages) throws DeployerException {
		return new ArrayList<IData>();
	}

	protected String getDisplayName(String field) {
		return DeployerUtils.getDisplayName(field);
	}

	/** Runs an admin service with the input and gives its output. */
	protected IData executeService(String ifc, String svc, IData input) throws DeployerException {
		try {
			return Service.doInvoke(ifc, svc, input);
		} catch (Exception e) {
			// Any failure of the service, checked or not, is wrapped.
			throw new DeployerException(e);
		}
	}

	protected IData executeService(String ifc, String svc, Values input) throws DeployerException {
		return executeService(ifc, svc, (IData) input);
	}

	/** Runs an admin service for a component; a failure is reported as an error of the component. */
	protected IData executeService(String ifc, String svc, IData input, ComponentConfig component,
			List<AcdlReportMessage> messages) throws DeployerException {
		// A simulation returns an empty result without running the service, so callers must cope
		// with missing output keys.
		if (isSimulate) {
			return IDataFactory.create();
		}
		try {
			return executeService(ifc, svc, input);
		} catch (DeployerException e) {
			// The error is recorded before the rethrow, so a caller that catches the exception
			// already has it in the report.
			messages.add(new AcdlReportMessage(MessageType.ERROR, DeployerUtils.formatMessage("serviceError",
					new Object[] {ifc + ":" + svc, component == null ? "" : component.getName(), e.getMessage()}),
					component == null ? null : component.getName(), getAssetImplementationType()));
			throw e;
		}
	}

	protected IData executeService(String ifc, String svc, Values input, ComponentConfig component,
			List<AcdlReportMessage> messages) throws DeployerException {
		return executeService(ifc, svc, (IData) input, component, messages);
	}

	/** Writes the data of a component to its file in the repository folder of this kind. */
	protected void addDataToZipFile(IData data, String componentName, FileHandler fileHandler) throws DeployerException {
		// The file name comes from the component name through the file handler, and the folder
		// from getOutputFolderName.
		fileHandler.addFile(getOutputFolderName(), fileHandler.getDataFileName(componentName), data);
	}

	protected void addDataToZipFile(Values data, String componentName, FileHandler fileHandler) throws DeployerException {
		addDataToZipFile((IData) data, componentName, fileHandler);
	}

	/** The data file of a component in the repository folder. */
	protected IData getIDataFromComponent(ComponentConfig component, FileHandler fileHandler, String folder)
			throws DeployerException {
		// Reads from the folder passed in, which need not be getOutputFolderName.
		return fileHandler.getFileAsIData(folder, fileHandler.getDataFileName(component.getName()));
	}

	protected Values getValuesFromComponent(ComponentConfig component, FileHandler fileHandler, String folder)
			throws DeployerException {
		IData d = getIDataFromComponent(component, fileHandler, folder);
		// Null when the file handler returns no data.
		return d == null ? null : Values.use(d);
	}

	/** Marks a component as needing a restart of the server once deployed. */
	protected void addRestartParameter(ComponentConfig component, boolean restart) {
		// Stored as "true" or "false"; because equality includes the value, adding the other value
		// later keeps both properties.
		component.addProperty(new PropertyConfig("restartRequired", String.valueOf(restart),
				getDisplayName("restartRequired")));
	}

	/** Reports the outcome of a delete service: the output's message under the key. */
	protected void addDeleteMessageFromIData(List<AcdlReportMessage> messages, IData out, String key, String assetId) {
		// Falls back to the generic deleteAsset message when there is no output or the key is
		// missing.
		String msg = out == null ? null : IDataUtil.getString(out.getCursor(), key);
		messages.add(new AcdlReportMessage(MessageType.MESSAGE,
				msg != null ? msg : DeployerUtils.formatMessage("deleteAsset", new Object[] {assetId}), assetId,
				getAssetImplementationType()));
	}

	protected void addDeleteMessage(List<AcdlReportMessage> messages, String msg, String assetId) {
		messages.add(new AcdlReportMessage(MessageType.MESSAGE, msg, assetId, getAssetImplementationType()));
	}

	protected void handleErrorOnExtract(List<AcdlReportMessage> messages, Exception e, ComponentConfig component) {
		// Without a component the message is attributed to the asset type.
		String name = component == null ? getAssetImplementationType() : component.getName();
		messages.add(new AcdlReportMessage(MessageType.ERROR,
				DeployerUtils.formatMessage("extractError", new Object[] {name, e.getMessage()}), name,
				getAssetImplementationType()));
	}

	protected void handleSummaryOnExtract(List<AcdlReportMessage> messages, int successCount, int failCount) {
		// A success only when nothing failed, e.g. (5, 0) is a success and (5, 1) a warning; the
		// message names no asset.
		messages.add(new AcdlReportMessage(failCount == 0 ? MessageType.SUCCESS : MessageType.WARNING,
				DeployerUtils.formatMessage("extractSummary", new Object[] {successCount, failCount}), null,
				getAssetImplementationType()));
	}

	protected void handleErrorOnDeploy(List<AcdlReportMessage> messages, Exception e, ComponentConfig component) {
		String name = component == null ? getAssetImplementationType() : component.getName();
		messages.add(new AcdlReportMessage(MessageType.ERROR,
				DeployerUtils.formatMessage("deployError", new Object[] {name, e.getMessage()}), name,
				getAssetImplementationType()));
	}

	protected void handleSummaryOnDeploy(List<AcdlReportMessage> messages, int successCount, int failCount) {
		// Same rule as the extract summary, with the deploy message.
		messages.add(new AcdlReportMessage(failCount == 0 ? MessageType.SUCCESS : MessageType.WARNING,
				DeployerUtils.formatMessage("deploySummary", new Object[] {successCount, failCount}), null,
				getAssetImplementationType()));
	}
}
