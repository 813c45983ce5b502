/*
 * Builds and applies the server-configuration composite that carries settings between server
 * homes. extract runs each asset deployer that finds its assets in a server home and collects
 * their components into one composite named isconfiguration, seeded with the common properties.
 * Meanwhile the deployers write their data files into a work subfolder, which is then zipped and
 * stored with the composite's XML in the deployment repository. deploy goes the other way: it
 * unpacks a repository zip into a fresh temporary folder and lets every deployer apply the
 * composite to this server's home. Both methods share one report list that the deployers append to
 * and the caller receives.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.DeploymentRepositoryProvider;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.talrero.wmio.commons.util.ZipUtils;
import com.wm.app.b2b.server.Server;
import com.wm.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Runs the asset deployers over a server home: each extracts its assets into components and data
 * files, which together form the "isconfiguration" composite written to the deployment repository
 * with a zip of the data files.
 */
public class DeployerProcessor {
	/**
	 * The composite name, the work subfolder, the temporary folder prefix and the package name in
	 * the repository all use this value, so changing it also moves where exports are stored.
	 */
	public static final String CONFIGURATION = "isconfiguration";

	/**
	 * The fixed deployer set is made once per processor, and list order is the order in which
	 * extract adds components and deploy applies them. Arrays.asList gives a fixed-size list, so
	 * callers of getDeployers can replace entries but not add or remove them.
	 */
	private final List<IDeployer> deployers = Arrays.asList(new ACLsDeployerImpl(), new GlobalVariablesDeployerImpl(),
			new HTTPDeployerImpl(), new HTTPSDeployerImpl(), new JDBCDriverDeployerImpl(), new JDBCPoolDeployerImpl(),
			new JNDIAliasDeployerImpl(), new JWTIssuerSkewMappingDeployerImpl(), new KeystoreAliasDeployerImpl(),
			new TruststoreAliasDeployerImpl(), new LDAPConfigurationDeployerImpl(), new ParsingManagerDeployerImpl(),
			new ProxyServerAliasDeployerImpl(), new StreamingAliasConfigurationDeployerImpl(),
			new StreamingAliasSpecConfigurationDeployerImpl(), new URLAliasDeployerImpl());

	public List<IDeployer> getDeployers() {
		return deployers;
	}

	/**
	 * Extracts the assets of the server home into the work folder and writes the configuration
	 * composite and its data to the deployment repository.
	 */
	public List<AcdlReportMessage> extract(String serverDir, String workDir, Map<String, String> commonProperties)
			throws DeployerException {
		List<AcdlReportMessage> messages = new ArrayList<AcdlReportMessage>();
		// The data folder is workDir/isconfiguration. An existing folder is kept with its
		// contents, and everything in it is zipped below.
		File data = new File(workDir, CONFIGURATION);
		data.mkdirs();
		// Deployers read from the server home and write their data files under the data folder
		// through this one handler.
		FileHandler fileHandler = new FileHandler(serverDir, data.getAbsolutePath());
		CompositeConfig composite = new CompositeConfig(CONFIGURATION);
		// Common properties become composite-level properties, in the map's iteration order.
		for (Map.Entry<String, String> p : commonProperties.entrySet()) {
			composite.addProperty(new PropertyConfig(p.getKey(), p.getValue()));
		}
		for (IDeployer d : deployers) {
			// A deployer that finds none of its assets in this home is skipped and adds no
			// components.
			if (d.canExtractAssets(fileHandler)) {
				for (ComponentConfig c : d.extract(fileHandler, messages)) {
					composite.addComponent(c);
				}
			}
		}
		try {
			// The zip is made only after every deployer has written its files, and the writer
			// stores the resulting temporary stream as isconfiguration.zip.
			FileUtil.TemporaryOutputStream zip = new FileUtil().createZipStream(data, null, null, null, new File(workDir));
			// BuildVersion picks the version folder. When it is absent the writer uses "latest",
			// giving repository/isconfiguration/latest/isconfiguration.zip with
			// isconfiguration.acdl beside it, and any earlier export of that version is
			// overwritten.
			DeploymentRepositoryProvider.getDeploymentRepositoryWriter().write(zip, composite.getXMLAsStream(),
					commonProperties.get("BuildVersion"), CONFIGURATION);
		} catch (IOException e) {
			throw new DeployerException(e);
		}
		return messages;
	}

	/**
	 * Deploys a configuration composite of the deployment repository (its descriptor and data zip)
	 * into this server: the data is unpacked in the work folder and each asset deployer adds or
	 * updates the assets of its components through the server's admin services.
	 */
	public List<AcdlReportMessage> deploy(File acdl, File zip, String workDir) throws DeployerException {
		List<AcdlReportMessage> messages = new ArrayList<AcdlReportMessage>();
		CompositeConfig composite = new CompositeConfig(acdl);
		File data;
		try {
			// Each call makes a new temporary folder under workDir, prefixed isconfiguration,
			// holding an isconfiguration subfolder, so deploys never unpack over one another.
			// Failing to create it or to unzip is rethrown as DeployerException before any
			// deployer runs.
			data = new File(Files.createTempDirectory(new File(workDir).toPath(), CONFIGURATION).toFile(), CONFIGURATION);
			// The whole zip is read into memory before it is unpacked.
			ZipUtils.unzipFile(Files.readAllBytes(zip.toPath()), data.getPath() + File.separator);
		} catch (Exception e) {
			throw new DeployerException(e);
		}
		// Unlike extract, the home here is the running server's own, and data files are read from
		// the unpacked folder.
		FileHandler fileHandler = new FileHandler(Server.getHomeDir().getAbsolutePath(), data.getAbsolutePath());
		// Every deployer gets the whole composite, with no canExtractAssets check. They run in
		// list order, and an exception from one stops the rest.
		for (IDeployer d : deployers) {
			d.deploy(composite, fileHandler, messages);
		}
		return messages;
	}
}
