package com.wm.app.b2b.server.util.metering;

import com.talrero.metering.agent.Measure;
import com.talrero.metering.agent.logger.Logger;
import com.wm.app.b2b.server.InvokeState;
import com.wm.util.JournalLogger;

/**
 * Metering representation of a single type of service invoke. It measures an
 * amount of time that was taken by a service invoke and later is being
 * converted into a transaction count.
 */
public class ISTransactionMeasure implements Measure {

	private static final Logger LOG = new Logger(ISTransactionMeasure.class);

	/**
	 * Each thread keeps its own start time, starting at zero.
	 */
	private final ThreadLocal<Long> startTimeInMs = ThreadLocal.withInitial(() -> 0L);
	private final long transactionPeriodInSeconds;

	/**
	 * The period is in seconds and is used as the divisor for every completed measurement.
	 */
	public ISTransactionMeasure(int txnTimer) {
		this.transactionPeriodInSeconds = txnTimer;
	}

	public String getName() {
		return "ISTransactionMeasure";
	}

	@Override
	public void start(String tenant, String... context) {
		LOG.debug("Starting '" + getName() + "' measurement for tenant: " + tenant);
		long currentTime = System.currentTimeMillis();
		startTimeInMs.set(currentTime);
		JournalLogger.logDebugPlus(9999, 176, "Service execution start: " + InvokeState.getCurrentState().getService());
		LOG.debug("Started '" + getName() + "' measurement with current value: '" + currentTime + "' for tenant: " + tenant);
	}

	@Override
	public long complete(String tenant, String... context) {
		LOG.debug("Completing '" + getName() + "' measurement for tenant: " + tenant);
		JournalLogger.logDebugPlus(9999, 176, "Service execution End: " + InvokeState.getCurrentState().getService());
		long currentTimeInMs = System.currentTimeMillis();
		// Elapsed time on this thread since start(); the start time is per thread, so start and
		// complete must run on the same thread.
		long finalTimeInMs = currentTimeInMs - startTimeInMs.get();
		String loanedTimeMsg = "";
		long loanedTransactionTimeInMs = 0;
		InvokeState state = InvokeState.getCurrentState();
		// Loaned time is added only when the invoke state says it should be paid here, so it is
		// counted once in this measurement.
		if (state.shouldPayLoanedMetering()) {
			loanedTransactionTimeInMs = state.getLoanedMeteringDurationTotal();
		}
		finalTimeInMs += loanedTransactionTimeInMs;
		if (loanedTransactionTimeInMs > 0) {
			loanedTimeMsg = " (including loaned time of " + loanedTransactionTimeInMs + "ms)";
		}
		LOG.debug("Completed '" + getName() + "' measurement with final value: '" + finalTimeInMs + "' for tenant: " + tenant + loanedTimeMsg);
		// A zero duration still counts as one transaction rather than going through the period
		// division.
		if (finalTimeInMs == 0)
			return 1;
		long count = countNumberOfTransactions(finalTimeInMs, transactionPeriodInSeconds);
		// The CSV row is written only when the simulator property is set; the writer is opened
		// lazily if initUsage did not open it.
		if (Boolean.valueOf(System.getProperty("watt.server.metering.simulator.enabled", "false"))) {
			JournalLogger.logDebugPlus(9999, 176, "Service execution is logged? " + InvokeState.getCurrentState().getService());
			StringBuilder sb = new StringBuilder();
			sb.append(InvokeState.getCurrentState().getService().getNSName().toString()).append(",").append(tenant == null ? "" : tenant).append(",")
					.append(InvokeState.getCurrentUser().toString()).append(",").append(finalTimeInMs).append(",").append(count);
			if(ServiceMeteringSimulator.logger == null) {
				ServiceMeteringSimulator.setMeteringLog("logs/metering.csv");
			}
			ServiceMeteringSimulator.logger.write(sb.toString(), ',');
		}
		return count;
	}

	/**
	 * Returns transactions equivalent of a given amount of time, required for service invoke
	 * 
	 * @param timeInMs
	 *            amount of time for a service invoke in milliseconds
	 * @param transactionPeriodInSeconds
	 *            time (in seconds) which is required for one transaction
	 * @return transactions equivalent of a given amount of time
	 */
	private static long countNumberOfTransactions(long timeInMs, long transactionPeriodInSeconds) {
		return (long) Math.ceil(((double) timeInMs/1000) / transactionPeriodInSeconds);
	}

}
