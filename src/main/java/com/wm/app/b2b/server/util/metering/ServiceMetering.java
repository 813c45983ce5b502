/*
 * Meters one service invoke through a measurement shared by all instances. initUsage must run
 * first: it builds the static UsageMeasurement with invoke count, CPU, wall-clock and transaction
 * measures. Until then each constructor returns inactive. The constructor starts a measurement
 * only when transaction metering is enabled and the service is transactional, and publishMetering
 * completes it at most once.
 */
package com.wm.app.b2b.server.util.metering;

import com.talrero.metering.agent.Measure;
import com.talrero.metering.agent.UsageMeasurement;
import com.talrero.metering.agent.measures.CountMeasure;
import com.talrero.metering.agent.measures.CpuMeasure;
import com.talrero.metering.agent.measures.TimeMeasure;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSService;
import com.wm.util.JournalLogger;

public class ServiceMetering {
	private boolean active = false;
	private boolean isTopSoapService;
	private boolean isTopService;
	private InvokeState state = null;
	private static UsageMeasurement usage = null;
	private String tenant;
	public static final String hybridAgent = "$hybridagent";
	/**
	 * Set from the package before the transactional check, so it reflects the package even when no
	 * measurement starts.
	 */
	private boolean isExcludePkg = false;
	private String svcName;
	private static String ENV_TENANT_ID = "TENANT_ID";
	/**
	 * Seconds of run time that make one transaction: with 60, a 90,000 ms invoke counts as
	 * ceil(1.5) = 2 transactions.
	 */
	public static final int DEFAULT_TRANSACTION_PERIOD_IN_SECONDS = 60;
	
	public boolean isExcludePkg() {
		return isExcludePkg;
	}
	
	public static void initUsage() throws Exception {
		String productCode = KeyInfo.getISProductCode();
		usage = UsageMeasurement.builder()
				.forProduct(productCode)
				.measure(new Measure[]{new CountMeasure("ServiceInvoke")})
				.measure(new Measure[]{new CpuMeasure()})
				.measure(new Measure[]{new TimeMeasure("WallClockDuration")})
				.measure(new Measure[]{new ISTransactionMeasure(getTxnTimer())})
				.build();
	}

	public ServiceMetering(InvokeState state) {
		this.state = state;
		if(!Server.isTransactionMeteringEnabled())
		{
			return;
		}
		if(state == null ||  usage == null){
			return;
		}
		NSService svc = state.getService();
		NSPackage pkg = svc.getPackage();
		String pkgName = pkg.getName();
		isExcludePkg = ServiceMeteringExceptionList.isExcludePackage(pkgName);
		svcName = svc.getNSName().toString();

		if(!isTransactional(pkgName, svcName)){
			return;
		}
		tenant = state.getTenantID();
		String env;
		// Without a tenant on the invoke state, a non-empty TENANT_ID environment variable is
		// used; otherwise tenant stays null.
		if (tenant == null) {
			env = System.getenv(ENV_TENANT_ID);
			if (env != null && env.length() > 0) {
				tenant = env;
			}
		}

		JournalLogger.logDebugPlus(9999, 14, "Transaction started for service: " + svcName); // Put a message in debug log which we can see through log viewr
		active = true;
		usage.start(tenant, new String[0]);
	}

	/**
	 * Completes the measurement started by the constructor, if any.
	 */
	public void publishMetering() {
		// active guards against a second complete call for the same start.
		if (active) {
			usage.complete(tenant, new String[0]);
			active = false;
		}
	}
	public static int getTxnTimer() {
		return DEFAULT_TRANSACTION_PERIOD_IN_SECONDS;
	}
	
	/**
	 * A service in an excluded package counts only when it is listed as an included service; every
	 * other service counts.
	 */
	public static boolean isTransactional(String pkgName, String svcName) {
		if (ServiceMeteringExceptionList.isExcludePackage(pkgName) && !ServiceMeteringExceptionList.isIncludeService(svcName)){
			return false;
		}
		return true;
	}
}
