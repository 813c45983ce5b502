// Stand-in for the maker's package manager (WPM) library: package dependencies of a server installation, from package manifests.
package com.talrero.is.wpm.utils;

import com.talrero.is.wpm.CoreManager;
import com.talrero.is.wpm.api.IPackage;
import com.talrero.is.wpm.api.WpmException;
import com.talrero.is.wpm.config.WprRepoConfig;
import com.talrero.is.wpm.impl.ISPackage;
import com.talrero.is.wpm.registry.RemoteRegistry;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class WpmUtils {
	private WpmUtils() {
	}

	/** The requires of each named package of the server: package name to (required package to version). */
	public static Map<String, Map<String, String>> readPackages(List<String> packageNames) throws WpmException {
		File packagesDir = CoreManager.getInstance().getPackagesDir();
		Map<String, Map<String, String>> packages = new LinkedHashMap<>();
		for (String name : packageNames) {
			packages.put(name, readManifest(new File(packagesDir, name)).getOrDefault("requires", Map.of()));
		}
		return packages;
	}

	/**
	 * Sorts each required package that the installation lacks into missingInstall, and each one installed at a lower
	 * version than required into missingUpdate (name to version). Packages named wm* are asked for at the build version.
	 */
	public static void verifyPackageDependencies(Map<String, Map<String, String>> packages, File targetInstallation,
			Map<String, String> missingInstall, Map<String, String> missingUpdate, String buildVersion) throws WpmException {
		File packagesDir = new File(targetInstallation, "packages");
		for (Map<String, String> requires : packages.values()) {
			for (Map.Entry<String, String> required : requires.entrySet()) {
				String name = required.getKey();
				String version = name.toLowerCase().startsWith("wm") ? buildVersion : required.getValue();
				File dir = new File(packagesDir, name);
				if (!new File(dir, "manifest.v3").isFile()) {
					missingInstall.put(name, version);
				} else {
					String installed = readManifest(dir).getOrDefault("version", Map.of()).get("version");
					if (VersionUtils.isVersionHigher(installed, version) == 1) {
						missingUpdate.put(name, version);
					}
				}
			}
		}
	}

	/** Fetches the missing packages from the registry into the installation; those installed go to affectedPackages. */
	public static void installMissingPackageDependencies(File targetInstallation, Map<String, String> missingInstall,
			Map<String, String> missingUpdate, List<IPackage> affectedPackages, WprRepoConfig repoConfig, String token,
			String buildVersion) throws WpmException {
		RemoteRegistry registry = new RemoteRegistry(repoConfig.getRegistry(), repoConfig.getServer(), 443);
		registry.setAuthorizationToken(token);
		Map<String, String> all = new LinkedHashMap<>(missingInstall);
		all.putAll(missingUpdate);
		for (Map.Entry<String, String> entry : all.entrySet()) {
			File zip = registry.download(entry.getKey(), entry.getValue(), new File(repoConfig.getLocalRepo()));
			CoreManager.unzipPackage(zip, new File(new File(targetInstallation, "packages"), entry.getKey()));
			affectedPackages.add(new ISPackage(entry.getKey(), entry.getValue()));
		}
	}

	/** The manifest.v3 of a package folder: "version" (under key "version") and "requires" (package to version). */
	public static Map<String, Map<String, String>> readManifest(File packageDir) throws WpmException {
		Map<String, Map<String, String>> manifest = new LinkedHashMap<>();
		File file = new File(packageDir, "manifest.v3");
		if (!file.isFile()) {
			return manifest;
		}
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (!(n instanceof Element)) {
					continue;
				}
				Element e = (Element) n;
				if ("version".equals(e.getAttribute("name"))) {
					manifest.put("version", Map.of("version", e.getTextContent().trim()));
				} else if ("requires".equals(e.getAttribute("name"))) {
					Map<String, String> requires = new LinkedHashMap<>();
					NodeList values = e.getElementsByTagName("value");
					for (int i = 0; i < values.getLength(); i++) {
						Element v = (Element) values.item(i);
						requires.put(v.getAttribute("name"), v.getTextContent().trim());
					}
					manifest.put("requires", requires);
				}
			}
			return manifest;
		} catch (Exception e) {
			throw new WpmException(e);
		}
	}
}
