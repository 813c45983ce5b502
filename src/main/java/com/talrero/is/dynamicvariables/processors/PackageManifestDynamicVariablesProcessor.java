/*
 * Enables or disables installed packages by rewriting the enabled flag in each package's
 * manifest.v3 file. Properties are grouped per package by DynamicVariablesHelper.groupProperties.
 * Core packages and packages without a manifest are skipped with a logged error. Every other
 * package goes through processPackage. Each failure is logged against its package and not thrown,
 * so one bad package never stops the rest.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesHelper;
import com.talrero.is.dynamicvariables.DynamicVariablesLogger;
import com.talrero.is.util.ISCorePackagesHelper;
import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.Server;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.InvalidDatatypeException;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class PackageManifestDynamicVariablesProcessor extends	IDataXMLCoderDynamicVariablesProcessor {

	@Override
	public String getType() {
		return "packages";
	}

	@Override
	public void process(Properties p) throws DynamicVariablesException {
		Map<String, Properties> packagesProperties = DynamicVariablesHelper.groupProperties(p);
		Set<String> packages = packagesProperties.keySet();
		for (String pkg : packages) {
			if (ISCorePackagesHelper.isCorePackage(pkg)) {
				DynamicVariablesLogger.logError(25,pkg);
				continue;
			}
			// The manifest path is <packages dir>/<pkg>/manifest.v3.
			File pkgManifest = new File(Server.getResources().getPackagesDir(), pkg + File.separator + "manifest.v3");
			if(!pkgManifest.exists()){
				DynamicVariablesLogger.logError(26,pkg);
				continue;
			}
			processPackage(pkgManifest, packagesProperties, pkg);
		}

	}

	private void processPackage(File pkgManifest,Map<String, Properties> packagesProperties, String pkg) {
		Coder coder = new XMLCoder(true);
		try {
			Values manvals = coder.readFromFile(pkgManifest);
			Manifest manifest = new Manifest(manvals);
			Properties enableProp = packagesProperties.get(pkg);
			// The enabled value goes through dynamic-variable substitution before it is checked.
			String enable = DynamicVariablesHelper.replaceDynamicVariable(enableProp.getProperty("enabled"));
			// Only true or false in any letter case is accepted. "TRUE" enables the package, while
			// "yes" is logged and the manifest is left unchanged.
			if("true".equalsIgnoreCase(enable) || "false".equalsIgnoreCase(enable)){
						
				manifest.setEnabled(Boolean.parseBoolean(enable));
				try {
					// Write failures are caught separately, so a failed save is logged with the
					// package name and leaves the read and the parse unaffected.
					coder.writeToFile(pkgManifest, manifest.getValues());
				} catch (Exception e) {
					DynamicVariablesLogger.logError(28,new Object[]{pkg,e.getMessage()});
				}
			}else{
				DynamicVariablesLogger.logError(27,new Object[]{pkg,enable});
			}						
		} catch (IOException e) {
			// Read failures and invalid manifest data are logged with the package name, and the
			// manifest is not rewritten.
			DynamicVariablesLogger.logError(29,new Object[]{pkg,e.getMessage()});
		} catch (InvalidDatatypeException ide){
			DynamicVariablesLogger.logError(30,new Object[]{pkg,ide.getMessage()});
		}
	}
	
	/**
	 * Returns no password fields, so no value of this type goes to the password manager.
	 */
	@Override
	protected Properties getPasswordFields() {
		// not needed by this processor
		return new Properties();
	}

	/**
	 * No template entries are offered for this type.
	 */
	@Override
	public Properties getTemplateProperties() {
		return new Properties();
	}

}
