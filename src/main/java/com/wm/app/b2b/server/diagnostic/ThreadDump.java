package com.wm.app.b2b.server.diagnostic;

import com.wm.app.b2b.server.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.management.ThreadInfo;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class ThreadDump {
	
	/**
	 * SimpleDateFormat is not thread-safe, and this instance is shared by all callers.
	 */
	public static final SimpleDateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		
	private ThreadDumper threadDumper = null;
	private String reason = null;
	private ThreadDumpConfiguration config = null;
	private ThreadDump otherDump;
	private long epochTS = 0;
	
	/**
	 * An association of a thread id to a {@link ThreadDetails}
	 */
	private Map<Long, ThreadDetails> threadMap = null;
	
	/**
	 * List of thread ids that are deadlocked.
	 */
	private Set<Long> deadLocks = null;
	
	/**
	 * List of thread ids that are high CPU consumers.
	 */
	private Set<Long> highCpuList = null;

	/**
	 * List of thread ids that have had an abnormal change in CPU consumption.
	 */
	private Set<Long> highCpuDeltaList = null;

	/**
	 * List of blocked threads.
	 */
	private Set<Long> blockedThreadsList = null;
	
	/**
	 * List of native threads.
	 */
	private Set<Long> nativeThreadsList = null;
	
	/**
	 * List of suspended threads.
	 */
	private Set<Long> suspendedThreadsList = null;
	
	/**
	 * True if this an incremental report.
	 * False if this is a full report.
	 */
	private boolean incremental = false;
	
	/**
	 * This is a static lock shared across all instances. It is not final, because it is replaced
	 * after errors.
	 */
	private static ReentrantLock timeToCheckLock = new ReentrantLock();

	private File logFile = null;
		
	/**
	 * Do not allow default constructor to be used.
	 */
	@SuppressWarnings("unused")
	private ThreadDump() {
		
	}
	
	/**
	 * Captures the current threads and classifies the suspicious ones, comparing against
	 * otherDump when one is given.
	 * 
	 * @param config
	 * @param threadDumper
	 * @param otherDump
	 * @param reason
	 * @param force
	 */
	ThreadDump(ThreadDumpConfiguration config, ThreadDumper threadDumper, ThreadDump otherDump, String reason, boolean force) {
		
		if (config == null)
			throw new IllegalArgumentException(String.format("Thread dumper requires a configuration for the %s property.", "watt.server.diagnostic.threadDumperConfig"));
		
		if (threadDumper == null)
			threadDumper = new LockInfoThreadDumper();
		
		this.config = config;
		this.threadMap = new HashMap<Long, ThreadDetails>();
		
		// Without force, a disabled configuration, or a server still starting when startup dumps
		// are off, leaves an empty dump. Its threadMap is empty and the classification sets stay
		// null.
		if (!force && !config.isEnabled()) {
			return;
		}
		
		if (!force && !config.isEnabledDuringServerStartup() && !com.wm.app.b2b.server.Server.isRunning()) {
			return;
		}
		
		// An empty signal setting removes the signal handler before any threads are captured.
		if (StringUtils.isEmpty(config.getSignal())) {
			ThreadDumper.unregisterSignalHandler();
		}
		
		this.threadDumper = threadDumper;
		this.otherDump = otherDump;
		this.reason = reason;

		boolean compareDump = (otherDump != null);
		
		ThreadInfo[] threads = threadDumper.getThreadInfo(threadDumper.getAllThreads());
				
		if (threads != null) {
			ThreadInfo tInfo = null;
			for (int idx=0; idx < threads.length; idx++) {
				tInfo = threads[idx];
				
				// Null entries in the ThreadInfo array are skipped, so threadMap holds only
				// threads whose info could be read.
				if (tInfo != null) {
					this.threadMap.put(tInfo.getThreadId(), new ThreadDetails(threadDumper, tInfo, threadDumper.getThreadMXBean()));
				}
			}
		}
				
		this.deadLocks = new HashSet<Long>();
		
		this.highCpuList = new HashSet<Long>();
		this.highCpuDeltaList = new HashSet<Long>();
		this.blockedThreadsList = new HashSet<Long>();
		this.nativeThreadsList = new HashSet<Long>();
		this.suspendedThreadsList = new HashSet<Long>();
		
		CpuComparator cpuComparator = new CpuComparator(config.getCpuType());
		ThreadDetails threadDetails = null;
		ThreadDetails anotherThread = null;
		long tid;
		long nanos;
		long anotherNanos;
		long msecs;
		long blockedNanos;
		
		List<ThreadDetails> sorted = new ArrayList<ThreadDetails>(this.threadMap.values());
		
		// Sort from highest/most consuming to lowest
		Collections.sort(sorted, cpuComparator);

		for (Iterator<ThreadDetails> i=sorted.iterator(); i.hasNext();) {
			threadDetails = i.next();
			tid = threadDetails.getTid();
			anotherThread = null;
			
			// A thread counts as comparable only when the previous dump also holds its id. New
			// threads are never flagged for a CPU increase.
			if (compareDump)
				anotherThread = otherDump.getThreadDetails(tid);
			
			boolean compareThread = (anotherThread != null);
			
			nanos = 0;
			anotherNanos = 0;
			blockedNanos = threadDetails.getBlockedTime();

			switch (config.getCpuType()) {
			case USER:
				nanos = threadDetails.getUserCpuNanos();
				if (compareThread)
					anotherNanos = anotherThread.getUserCpuNanos();
				break;
			case KERNEL:
				nanos = threadDetails.getKernelCpuNanos();
				if (compareThread)
					anotherNanos = anotherThread.getKernelCpuNanos();				
				break;
			case ALL:
				nanos = threadDetails.getUserCpuNanos();
				nanos += threadDetails.getKernelCpuNanos();
				if (compareThread) {
					anotherNanos = anotherThread.getUserCpuNanos();
					anotherNanos += anotherThread.getKernelCpuNanos();					
				}
				break;
			default:
				// This branch is reached only if CpuType gains a constant that is not handled
				// above.
				throw new IllegalArgumentException("Unsupported cpu type: " + config.getDescription());
			}

			if (blockedNanos > config.getCpuMillisLimit()) {
				blockedThreadsList.add(threadDetails.getTid());
			}
			
			if (threadDetails.isNative()) {
				nativeThreadsList.add(threadDetails.getTid());
			}
			
			if (threadDetails.isSuspended()) {
				suspendedThreadsList.add(threadDetails.getTid());
			}
			
			// CPU time is converted to whole milliseconds by truncation, e.g. 2,500,000 ns becomes
			// 2 ms, before it is compared with the millisecond limit.
			msecs = nanos/1000000;
			
			// If this dump is above the max cpu limit target it for a full dump.
			if (msecs > config.getCpuMillisLimit()) {
				this.highCpuList.add(threadDetails.getTid());
			}
			
			// If the thread has increase substantially above the last thread dump
			// in which the threads were compared then log them fully.
			if (compareThread) {
				// if this one has a higher percentage of increase then target it for a full thread dump.
				if (nanos > anotherNanos) {
					if ((100.0*(nanos-anotherNanos)/nanos) > config.getCpuPercIncreaseLimit()) {
						this.highCpuDeltaList.add(threadDetails.getTid());
					}
				}
			}

		}

		// Deadlocks reported by the MXBean are kept only for threads captured in threadMap.
		// findDeadlockedThreads covers ownable synchronizers, while findMonitorDeadlockedThreads
		// covers monitors only, and the set merges both results.
		long[] tids = threadDumper.getThreadMXBean().findDeadlockedThreads();
		if (tids != null && tids.length > 0) {
			for (long l : tids) {
				threadDetails = this.threadMap.get(l);
				if (threadDetails != null)
					this.deadLocks.add(threadDetails.getTid());
			}
		}

		tids = threadDumper.getThreadMXBean().findMonitorDeadlockedThreads();
		if (tids != null && tids.length > 0) {
			for (long l : tids) {
				threadDetails = this.threadMap.get(l);
				if (threadDetails != null)
					this.deadLocks.add(threadDetails.getTid());
			}
		}

	    // The timestamp is set after capture and classification. Interval checks for the next dump
	    // are measured from this point.
	    this.epochTS = System.currentTimeMillis();		

	}
	
	/**
	 * The reason this thread dump was taken.
	 * @return
	 */
	public String getReason() {
		// A missing reason is stored as "Unspecified", so later calls return the same value.
		if (this.reason == null)
			this.reason = "Unspecified";
		
		return this.reason;
	}
	
	public ThreadDumpConfiguration getConfig() {
		return this.config;
	}
	
	/**
	 * Indicates if this thread dump is an incremental report.
	 * Incremental reports are only logged until the next full report should be taken as per 
	 * the configured values. At that point depending on the config a full report should be written.
	 * 
	 */
	public boolean isIncrementalThreadDump() {
		// While follow-up dumps are configured, this always reports false, because follow-ups are
		// full reports.
		if (this.config != null && this.config.getFollowupThreadDumpsCount() > 0)
			return false;
		
		return this.incremental;
	}
		
	/**
	 * Check if the config allows a thread dump and then compare the prevDump to see if a full or incremental
	 * thread dump should be taken.
	 * @param config
	 * @param prevDump
	 * @return
	 */
	public static boolean isTimeToCreateDump(ThreadDumpConfiguration config, ThreadDump prevDump) {
		if (config == null || !config.isEnabled()) {
			return false;
		}
		
		if (com.wm.app.b2b.server.Server.isRunning() == false && !config.isEnabledDuringServerStartup()) {
			return false;
		}
		
		boolean inError = false;
		boolean locked = false;
		try {
			//We must do this under lock so if concurrentcy occurs just one can continue.
			locked = timeToCheckLock.tryLock(50, TimeUnit.MILLISECONDS);
			if (!locked)
				return false;
			
			// With no previous dump to compare against, a dump is always due once the lock is
			// held.
			if (prevDump == null)
				return true;
			
			long now = System.currentTimeMillis();
			long next_incrReport = prevDump.getEpochTS() + ThreadDumpConfiguration.secsToMillis(config.getIncrementalDelta());
			long next_fullReport = prevDump.getEpochTS() + ThreadDumpConfiguration.secsToMillis(config.getFullDelta());
	
			// With no follow-ups pending, a dump is due once the incremental interval has passed.
			// While follow-ups are pending, only the full interval gates it.
			if (config.getFollowupThreadDumpsCount() == 0 && next_incrReport > now) {
				return false;
			}
			
			if (config.getFollowupThreadDumpsCount() > 0 && next_fullReport > now) {
				return false;
			}
			
			return true;			
		}
		catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
			inError = true;
		}
		catch (Exception e) {
			inError = true;
			return false;
		}
		finally {
			if (locked) {
				try {
					timeToCheckLock.unlock();
				}
				catch (Exception e) {
					inError = true;
				}
			}
			
			// After an interrupt, an error, or a failed unlock, the static lock is replaced so
			// later checks cannot stay blocked on a lock that is never released.
			if (inError)
				timeToCheckLock = new ReentrantLock();
		}
		
		//If we get here something went wrong.
		return false;
	}
	
	/**
	 * Dump a log of the threads based on the config.
	 * 
	 * @return
	 * @throws IOException 
	 */
	public boolean dump() throws IOException {
		boolean dumped = false;
		OutputStream os = null;
		
		
		if (config.getOutStreamType() != null) {
			switch (config.getOutStreamType()) {
			case STDERR:
				os = System.err;
				break;
			case STDOUT:
				os = System.out;
				break;
			default:
				throw new IllegalArgumentException(String.format("%s is unsupported OutStreamType", config.getOutStreamType()));
			}
		}
		
		File theFile = null;
		boolean append = false;
		
		long now = System.currentTimeMillis();
		long nextFullReport = now;
		if (otherDump != null) {
			nextFullReport = otherDump.getEpochTS() + ThreadDumpConfiguration.secsToMillis(config.getFullDelta());
			// A report is incremental, and appended to the previous dump's file, only when the
			// previous dump is younger than the full interval and no follow-ups are pending.
			// Without a previous dump the report is always full and goes to a new file.
			incremental = nextFullReport > now;
			incremental = (incremental && (config.getFollowupThreadDumpsCount() == 0));  //followups are always full reports
			append = incremental;
		}
				
		// A configured STDERR or STDOUT stream skips file handling altogether.
		if (os == null) {

			if (append) {
				if (otherDump != null) {
					logFile = otherDump.getOrCreateLogFile();
					theFile = logFile;
				}
			}

			if (theFile == null) {
				logFile = createLogFile();
				theFile = logFile;
			}
		}
		
		String msg = "";
		try {
			// If neither a file nor a configured stream was chosen, output falls back to stderr.
			if (theFile == null && os == null)
				os = System.err;
			else if (theFile != null)
				os = new FileOutputStream(theFile, append);

			if (append)
				dumpPartial(os);
			else
				dumpFull(os);
			
			dumped = true;
			if (theFile != null)
				log(String.format("Created thread dump file: %s %n", theFile.getAbsolutePath()));
		} catch (Exception e) {
			if (theFile != null) {
				log(String.format("Unable to write thread dump to %s. %n %s %n", theFile.getAbsolutePath(), DiagUtil.getStackTrace(e)));
			}
		} finally {
			// Only a file stream is closed here. System.err and System.out are left open.
			if (theFile != null && os != null) {
				os.flush();
				os.close();
			}
		}
		
		// If writing to the file failed, the same report is written once more to stderr.
		if (!dumped && theFile != null) {
			log(String.format("%s Trying stderr...", msg));
			os = System.err;
			
			if (append)
				dumpPartial(os);
			else
				dumpFull(os);
		}

		return true;
	}
	
	void dumpFull(OutputStream os) {
		OutputStreamWriter osw = new OutputStreamWriter(os);
		PrintWriter pw = new PrintWriter(osw);
		
		new FullReport(threadDumper, config).dump(pw, this);
		
		pw.flush();
	}
	
	/**
	 * Dumps only the threads that you want to focus on.
	 */
	void dumpPartial(OutputStream os) {
		OutputStreamWriter osw = new OutputStreamWriter(os);
		PrintWriter pw = new PrintWriter(osw);
		
		new PartialReport(threadDumper, config).dump(pw, this);
		
		pw.flush();
	}
	
	/**
	 * Retrieve associated details for a thread id.
	 * 
	 * @param tid
	 * @return
	 */
	public ThreadDetails getThreadDetails(long tid) {
		// An empty map is created lazily, so lookups on a dump built without a map return null
		// instead of throwing.
		if (this.threadMap == null)
			this.threadMap = new HashMap<Long, ThreadDetails>();
		
		return this.threadMap.get(tid);		
	}
	
	public ThreadDump getOtherDump() {
		return this.otherDump;
	}
	
	public Set<Long> getDeadLocks() {
		return Collections.unmodifiableSet(deadLocks);
	}

	public Set<Long> getHighCpuList() {
		return Collections.unmodifiableSet(highCpuList);
	}

	public Set<Long> getHighCpuDeltaList() {
		return Collections.unmodifiableSet(highCpuDeltaList);
	}

	public Set<Long> getBlockedThreadsList() {
		return Collections.unmodifiableSet(blockedThreadsList);
	}

	public Set<Long> getNativeThreadsList() {
		return Collections.unmodifiableSet(nativeThreadsList);
	}

	public Set<Long> getSuspendedThreadsList() {
		return Collections.unmodifiableSet(suspendedThreadsList);
	}
	
	public Set<ThreadDetails> getDeadlocks() {
		return Collections.unmodifiableSet(toThreadDetails(deadLocks));
	}

	public Set<ThreadDetails> getHighCpuThreads() {
		return Collections.unmodifiableSet(toThreadDetails(highCpuList));
	}

	public Set<ThreadDetails> getBlockedThreads() {
		return Collections.unmodifiableSet(toThreadDetails(blockedThreadsList));
	}

	public Set<ThreadDetails> getNativeThreads() {
		return Collections.unmodifiableSet(toThreadDetails(nativeThreadsList));
	}

	public Set<ThreadDetails> getSuspendedThreads() {
		return Collections.unmodifiableSet(toThreadDetails(suspendedThreadsList));
	}
		
	public Set<ThreadDetails> getHighCpuDeltaThreads() {
		return Collections.unmodifiableSet(toThreadDetails(highCpuDeltaList));
	}

	
	/**
	 * Retrieve all threads by a specific state.  Threads are not necessarily executing in the JVM, but are in the thread run loop in that state.
	 * 
	 * @param state
	 * @return
	 */
	public Set<ThreadDetails> getThreadsByState(Thread.State state) {
		
		// The result is a snapshot of the threads currently in the map, not a live view.
		return Collections.unmodifiableSet(threadMap.values().stream()
				.filter((e) -> state == e.getState())
				.collect(Collectors.toSet())
				);
	}

	/**
	 * Retrieve all threads in this thread dump.
	 *
	 * @return
	 */
	public Set<ThreadDetails> getAllThreads() {
		return new HashSet<ThreadDetails>(threadMap.values());
	}

	/**
	 * Gather all the threads that we feel may be suspicious. 
	 *  
	 * @return
	 */
	public Set<ThreadDetails> getSuspects() {
		Set<ThreadDetails> theSuspects = new HashSet<ThreadDetails>();
		
		theSuspects.addAll(getDeadlocks());
		theSuspects.addAll(getHighCpuThreads());
		theSuspects.addAll(getBlockedThreads());
		theSuspects.addAll(getNativeThreads());
		theSuspects.addAll(getSuspendedThreads());
		theSuspects.addAll(getHighCpuDeltaThreads());
		// Every RUNNABLE thread counts as a suspect, in addition to the flagged sets.
		theSuspects.addAll(getThreadsByState(Thread.State.RUNNABLE));

		return theSuspects;
	}
	
	public File getOrCreateLogFile() throws IOException {
		File theFile;
		File fDir = ThreadDumper.getDiagDir();

		// An existing log file is reused, with the quota enforced first. Only the first call
		// creates a new file.
		if (logFile == null)
			logFile = createLogFile();
		else
			processLogFileDiskQuotas(fDir);

		theFile = logFile;
		
		return theFile;
	}

	/**
	 * @return
	 * @throws IOException 
	 */
	public File createLogFile() throws IOException {
		File theFile;
		File fDir = ThreadDumper.getDiagDir();
		
		//If the directory exists then confirm we are not exceeding disk quota limitations.
		processLogFileDiskQuotas(fDir);

		long pid = ProcessHandle.current().pid();
		
		
		// The name has the form tdump-<yyyy-MM-dd_HH-mm-ss>-pid<pid>.log. Two calls in the same
		// second from one process produce the same name, and the existing file is then reused.
		String fName = String.format("%s-%s-pid%s%s", "tdump", iso8601.format(new Date()), pid, ".log");
		theFile = new File(fDir, fName);
		if (!theFile.exists()) {
			if (theFile.createNewFile() == false)
				throw new IOException("Unable to create the thread dump log file. " 
						+ theFile.getAbsolutePath());
		}
		return theFile;
	}
	
	/**
	 * When the directory exceeds the configured size, zips the older dump logs and then
	 * purges zipped dumps if still over the limit.
	 * 
	 * @param logDir
	 */
	private void processLogFileDiskQuotas(File logDir) {
		
		if (logDir == null || !logDir.exists()) {
			return;
		}
	
		// A limit of zero or less turns quota handling off entirely.
		if (config.getLogFileMaxBytes() > 0) {
			long dirSz = FileUtils.sizeOfDirectory(logDir);
			if (dirSz >= config.getLogFileMaxBytes()) {				
				// Only files named tdump*.log count as dump logs. Other files still add to dirSz
				// but are never touched.
				File[] dumpFiles = logDir.listFiles((dir, name) -> name.startsWith("tdump") && name.endsWith(".log"));
				if (dumpFiles != null && dumpFiles.length > 0) {
					// Arrays.asList is backed by dumpFiles, so sorting this list also reorders
					// dumpFiles, and the loop below walks the files oldest first.
					List<File> files = Arrays.asList(dumpFiles);
					
					Comparator<File> cc = new Comparator<File>() {
						public int compare(File o1, File o2) {
							if (o1.lastModified() - o2.lastModified() < 0)
								return -1;
							else
								return 1;
						}
					};
					
					files.sort(cc);
					int sz = files.size();
					if (sz > 1) {
						String fName;
						for (File f : dumpFiles) {
							// The file this dump is writing to is never zipped or deleted, so an
							// open append target stays in place.
							if (logFile != null && f.getName().equals(logFile.getName())) {
								continue;
							}
							
							
							ZipEntry entry = null;
							ZipOutputStream out = null;
						    File zipFile = null;
						    
						    try {
							    // Empty logs are only deleted. Non-empty logs are copied into a
							    // sibling .zip of the same base name and then deleted, e.g.
							    // tdump-X-pid42.log becomes tdump-X-pid42.zip.
							    if (f.length() > 0) {
									fName = f.getName();
									String zipName = fName.substring(0, fName.lastIndexOf(".log")) + ".zip";
									zipFile = new File(f.getParentFile(), zipName);
									out = new ZipOutputStream(new FileOutputStream(zipFile));
									
									try (FileInputStream in = new FileInputStream(f)) {
										entry = new ZipEntry(fName);
											out.putNextEntry(entry);
											IOUtils.copy(in, out);
									}
							    }
							    // The original is deleted even when it was empty. An IOException
							    // for one file is swallowed, and the loop goes on with the next
							    // file.
							    Files.delete(f.toPath());
						    } catch (IOException ioe) {
						    } finally {
						    	try {
						    		if (out != null) {
							    		out.flush();
							    		out.close();
						    		}
						    	} catch (Exception ze) {
						    	}
						    }
						}
					}
					// The directory is measured again after zipping. If compression alone brought
					// it under the quota, zip files are left untouched.
					dirSz = FileUtils.sizeOfDirectory(logDir);
					if (dirSz < config.getLogFileMaxBytes()) {
						return;
					}
				}
				
				File[] zipFiles = logDir.listFiles((dir, name) -> name.startsWith("tdump") && name.endsWith(".zip"));
				if (zipFiles != null && zipFiles.length > 0) {
					List<File> files = Arrays.asList(zipFiles);
					
					Comparator<File> cc = new Comparator<File>() {
						public int compare(File o1, File o2) {
							if (o1.lastModified() - o2.lastModified() < 0)
								return -1;
							else
								return 1;
						}
					};
					
					files.sort(cc);
					int sz = files.size();
					if (sz > 1) {
						File f = null;
						String path = null;
						// The loop stops before the last index, so the newest zip in modification-time
						// order is always kept and every earlier one is deleted.
						for (int idx=0; idx<sz-1; idx++) {
							f = files.get(idx);
							path = f.getAbsolutePath();
							try {
								Files.delete(f.toPath());
							} catch (IOException ioe) {
								log(String.format("Exceeded %s disk quota, but unable to purge %s file.", FileUtils.byteCountToDisplaySize(config.getLogFileMaxBytes()), path));
								log(DiagUtil.getStackTrace(ioe));
							}
						}
						
						// Only the last path visited is named here, even when several zips were
						// purged.
						log(String.format("Exceeded %s disk quota, so purged %s.", FileUtils.byteCountToDisplaySize(config.getLogFileMaxBytes()), path));
					}
				}
			}
		}
	}
	
	public long getEpochTS() {
		return this.epochTS;
	}
		
	private Set<ThreadDetails> toThreadDetails(Set<Long> tids) {
		Set<ThreadDetails> detailsSet = new HashSet<ThreadDetails>();
		
		if (tids != null)
			for (Long l : tids) {
				long tid = l.longValue();
				// An id that is missing from threadMap adds a null element to the set.
				detailsSet.add(this.getThreadDetails(tid));
			}
		
		return detailsSet;
	}
	
	/**
	 * Orders threads from highest to lowest CPU consumption.
	 */
	public static class CpuComparator implements Comparator<ThreadDetails> {
	
		private CpuType cpuType = null;
		
		public CpuComparator(CpuType cpuType) {
			if (cpuType == null)
				throw new IllegalArgumentException("'cpuType' is required");
				
			this.cpuType = cpuType;			
		}
		
		public int compare(ThreadDetails td1, ThreadDetails td2) {
			long cpuTot1 = 0;
			long cpuTot2 = 0;
			
			switch (this.cpuType) {
			case USER :
				cpuTot1 = td1.getUserCpuNanos();
				cpuTot2 = td2.getUserCpuNanos();
				break;
			case KERNEL :
				cpuTot1 = td1.getKernelCpuNanos();
				cpuTot2 = td2.getKernelCpuNanos();
				break;
			case ALL :
				cpuTot1 = td1.getUserCpuNanos();
				cpuTot2 = td2.getUserCpuNanos();
				
				cpuTot1 += td1.getKernelCpuNanos();
				cpuTot2 += td2.getKernelCpuNanos();
				break;
			default :
				throw new IllegalArgumentException("Unknown cpuType: " + cpuType);			
			}

			// Subtracting in reverse order makes the comparator sort in descending order, and
			// comparing the sign avoids int overflow. For example, totals of 5 and 9 give a delta
			// of 4, so the method returns 1 and 9 sorts first.
			long delta = (cpuTot2-cpuTot1);
			
			if (delta < 0)
				return -1;
			
			if (delta > 0)
				return 1;
			
			return 0;			
		}
		
	}
	
	
	public static enum CpuType {
		USER,
		KERNEL,
		ALL
	}

	public static enum OutStreamType {
		STDERR,
		STDOUT
	}
	
	public static void log(String message) {
		// All diagnostic messages go to stderr, even when the dump itself goes to a file or
		// stdout.
		System.err.println(message);
	}

}
