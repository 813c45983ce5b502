package com.talrero.is.scaffolding.util;

import com.talrero.is.scaffolding.cloud.CloudProperties;
import com.talrero.is.scaffolding.cloud.RequestHandler;
import com.talrero.is.scaffolding.manifest.ManifestProcessorLogger;
import com.wm.app.b2b.server.lic.LicUtil;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

import java.io.IOException;

/**
 * Runnable implementation that retrieves the agent license from Cloud and updates it.
 */
public class RefreshAgentLicenseJob implements Runnable{

	/**
	 * Key under which the Cloud license response carries the license text; the same name is used
	 * to test and to read it.
	 */
	public final static String EDGE_LICENSE_KEY = "EDGE_LICENSE_KEY";
	private String agentId;

	/**
	 * Constructor creating the runnable passing the agent id the new license should refer to
	 * @param agentId agent ID to which the license is associated
	 */
	public RefreshAgentLicenseJob(String agentId) {
		this.agentId=agentId;
	}

	/**
	 * Run method of Runnable that retrieves the license from Cloud and updates it on the disk
	 */
	@Override
	public void run() {
		fetchAndUpdateLicense(agentId);
	}

	/**
	 * Retrieves the fresh license for the agent ID from Cloud and updates it in the disk 
	 * @param agentId agent ID associated to the new license
	 */
	public static void fetchAndUpdateLicense(String agentId) {
		try {
			final CloudProperties cloudProperties = CloudProperties.instance(agentId);
			// The OAuth request is built fresh on every run from the agent's Cloud properties, so
			// a changed URL or access token takes effect on the next refresh.
			final IData licenseData = RequestHandler.oauthTokenRequest(cloudProperties.getCloudUrl(), cloudProperties.getAccessToken()).retrieveAgentLicense(agentId);

			// The license file is only rewritten when a non-null license value came back; a
			// missing response or key only logs a warning and leaves the current license in place.
			if(licenseData != null && IDataUtil.getString(licenseData.getCursor(), EDGE_LICENSE_KEY) != null) {
				final String license=IDataUtil.getString(licenseData.getCursor(), EDGE_LICENSE_KEY);
				LicUtil.updateLicenseFile(license);
			}
			else {
				ManifestProcessorLogger.logWarning(76);
			}
		}
		catch(IOException ex) {
			// Only IOException is caught here, so other failures propagate to whoever runs the
			// job.
			ManifestProcessorLogger.logCritical(75,ex.getMessage());
		}	
	}
}
