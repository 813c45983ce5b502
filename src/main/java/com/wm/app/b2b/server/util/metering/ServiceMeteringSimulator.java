package com.wm.app.b2b.server.util.metering;

import com.talrero.metering.agent.Measure;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.LogManager;
import com.wm.app.b2b.server.LogWriter;
import com.wm.app.b2b.server.Server;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSService;

import java.io.File;

public class ServiceMeteringSimulator {
	private boolean active = false;
	private InvokeState state = null;
	private String tenant;
	private boolean isExcludePkg = false;
	private String svcName;
	private static String ENV_TENANT_ID = "TENANT_ID";
	private static Measure transCount;
	static LogWriter logger;

	public static void initUsage() {
		// Fixed transaction period (seconds) used by the simulator
		transCount = new ISTransactionMeasure(60);
		if(Boolean.valueOf(System.getProperty("watt.server.metering.simulator.enabled", "false"))) {
			setMeteringLog("logs/metering.csv");
		}
	}

	/**
	 * Starts the simulated measurement for the given invoke state.
	 */
	public ServiceMeteringSimulator(InvokeState state) {
		this.state = state;
		boolean simulatorEnabled = Boolean.valueOf(System.getProperty("watt.server.metering.simulator.enabled", "false"));
		if (!simulatorEnabled || state == null) {
			return;
		}
		NSService svc = state.getService();
		NSPackage pkg = svc.getPackage();
		String pkgName = pkg.getName();
		isExcludePkg = ServiceMeteringExceptionList.isExcludePackage(pkgName);
		svcName = svc.getNSName().toString();
		// Uses the same exclude and include rules as ServiceMetering.isTransactional.
		if (isExcludePkg && !ServiceMeteringExceptionList.isIncludeService(svcName)) {
			return;
		}
		tenant = state.getTenantID();
		String env;
		if (tenant == null) {
			env = System.getenv(ENV_TENANT_ID);
			if (env != null && env.length() > 0) {
                tenant = env;
            }
		}
		
		active = true;
		transCount.start(tenant);
	}

	/**
	 * Completes the simulated measurement started by the constructor, if any.
	 */
	public void publishMetering() {
		if (active) {
			transCount.complete(tenant);
			active = false;
		}
	}

	/**
	 * Opens the metering CSV log writer.
	 *
	 * @param logName		The name of the file; relative names are resolved against the server home directory.
	 * 						Nothing is opened if null or empty.
	 * 
	 */
	public static void setMeteringLog(String logName) {
		if (logName == null || logName.length() == 0)
			return; //Return without error

		File f = new File(logName);
		if (!f.isAbsolute()) {
			f = new File(Server.getHomeDir(), logName); //Then resolve with $HOMEDIR
			logName = f.getAbsolutePath();
		}

		String headers = "timestamp,svcName,tenant,user,duration(ms),trans_count";
		boolean append = true; //Default to always append
		// An existing non-empty file is appended to; a missing or empty file is not appended to,
		// which lets the header row be written.
		if (!f.exists() || f.length() == 0) {
			append = false;
		}

		logger = LogManager.openLogWriter(logName, false, headers, append);
		// The CSV file is never pruned, so it grows for as long as the simulator writes to it.
		logger.setPruning(false); //Disable pruning
	}

}
