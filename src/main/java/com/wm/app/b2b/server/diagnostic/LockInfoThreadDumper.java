package com.wm.app.b2b.server.diagnostic;

import java.lang.management.LockInfo;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * Extend ThreadDumper to log synchronizer lock info for the threads
 * and print the lock info and the stack trace.
 */
public class LockInfoThreadDumper extends ThreadDumper {

   boolean monUsageSupported;
   boolean synchUsageSupported;
   /**
	 * Initialize the dumper
	 *
	 * @param mxBean JVM so that we know what we can capture.
	 */
   @Override
	public void init(ThreadMXBean mxBean){
	this.mxBean = mxBean;
	// Support flags are cached once here; getThreadInfo and the stack trace rely on them being set
	// before use.
	this.monUsageSupported = mxBean.isObjectMonitorUsageSupported();
	this.synchUsageSupported = mxBean.isSynchronizerUsageSupported();
	}

	/**
	 * Return Header text
	 */
	 @Override
	public String getDumpHeader() {
	 	StringBuffer buffer = new StringBuffer();
	 	getDumpHeader(buffer);
	 	if (!mxBean.isObjectMonitorUsageSupported()) {
			buffer.append("This JVM does not report Object Monitor usage.\n");
	 	}
	 	if (!mxBean.isSynchronizerUsageSupported()) {
			buffer.append("This JVM does not report Synchronizer usage.\n");
			}
	 	return buffer.toString();
	}

	/**
	 * Thread dump stack trace: locked synchronizers first, then each frame
	 * followed by the lock it waits on and the monitors it holds.
	 */
	@Override
	public String getStackTrace(ThreadInfo tInfo) {

		StringBuffer buffer = new StringBuffer();

		// if any available, first line is the Synchronizers info
		getLockedSynchronizers(buffer, tInfo, synchUsageSupported);

		// if any available, followed by monitors
		MonitorInfo[] mons = null;
		int monsIdx = -1;
		int lockMonDepth = -1;
		if (monUsageSupported) {
			mons = tInfo.getLockedMonitors();
			// Locked monitors come ordered by stack depth, so a single forward index tracks which
			// frame owns the next one.
			if (mons.length > 0) {
				// array ordered by depth
				monsIdx++;
				// get lock depth
				lockMonDepth = mons[monsIdx].getLockedStackDepth();
			}
		}

		// start the stack trace element description
		StackTraceElement[] frames = tInfo.getStackTrace();

		for (int i = 0; i < frames.length; i++) {

			buffer.append("\tat ").append(frames[i].toString()).append('\n');

			// The wait line follows only the top frame, the one where the thread is blocked.
			if (i == 0 && tInfo.getLockName() != null) {
				buffer.append(getBlockingThread(tInfo));
			}

			// now see if there are monitors for this frame.
			if (monUsageSupported) {
				// A loop, not an if, since several monitors can be locked at the same frame depth.
				while (lockMonDepth == i) {
					buffer.append("\t- locked ");
					buffer.append(formatLockName(mons[monsIdx].toString())).append('\n');
					monsIdx++;
					if (monsIdx < mons.length) {
						// get the next depth
						lockMonDepth = mons[monsIdx].getLockedStackDepth();
					} else {
						// we are done. no more monitors
						lockMonDepth = -1;
					}
				}
			}
		}
		return buffer.toString();
	}


	@Override
	public ThreadInfo[] getThreadInfo(long[] tIds) {
		return this.mxBean.getThreadInfo(tIds, monUsageSupported, synchUsageSupported);
	}


	/**
	 * Capture deadlocked threads
	 */
	@Override
	public String getDeadlocks() {

		StringBuffer buffer = new StringBuffer();

		// first check that synchronizer usage is supported
		if (synchUsageSupported) {
			// findDeadlockedThreads returns null when none are found, hence the null check.
			long[] tids = mxBean.findDeadlockedThreads();
			if (tids != null && tids.length > 0) {
				buffer.append("\n\n----- Deadlocked Threads -----\n\n");
				for (long tid : tids) {
					ThreadInfo tInfo = mxBean.getThreadInfo(tid);
					buffer.append("\"").append(tInfo.getThreadName()).append("\"");
					buffer.append(" Id=").append(tInfo.getThreadId()).append('\n');
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * Expected format if present is:
	 * " 1 Synchronizers:"
	 * "- locked java.util.concurrent.ThreadPoolExecutor$Worker"
	 *
	 * @param buffer
	 * @param tInfo
	 * @param synchUsageSupported
	 */
	private static void getLockedSynchronizers(StringBuffer buffer,ThreadInfo tInfo, boolean synchUsageSupported) {
		// first check that lock is supported
		if (synchUsageSupported) {
			int sz = tInfo.getLockedSynchronizers().length;
			if (sz > 0) {

				buffer.append( String.format(" %,d Synchronizers:\n", sz));

				for (LockInfo sync : tInfo.getLockedSynchronizers()) {
					buffer.append("- locked ").append(formatLockName(sync.toString())).append('\n');
				}
			}
		}
	}


	/**
	 * Format the output info if thread is blocked.
	 * Call with at least one element in stack trace.
	 *
	 * Expected format is:
	 * "at java.lang.Object.wait(Native Method)"
	 * "	- waiting on java.lang.ref.ReferenceQueue$Lock"
	 *
	 * @param tInfo Current informtion for the Thread
	 * @return String for the stack trace
	 */
	private static String getBlockingThread(ThreadInfo tInfo) {

		StringBuffer buffer = new StringBuffer();

		// work out the wait description
		buffer.append("\t- waiting on ");
		buffer.append(formatLockName(tInfo.getLockName()));

		// An owner id of -1 means no thread owns the lock, so no owner is printed.
		if (tInfo.getLockOwnerId() != -1) {
			buffer.append(" owned by thread=\"").append(tInfo.getLockOwnerName());
			buffer.append("\" Id=").append(tInfo.getLockOwnerId());
		}

		buffer.append('\n');
		return buffer.toString();
	}

}
