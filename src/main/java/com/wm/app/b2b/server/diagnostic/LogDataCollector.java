/*
 * Gathers the server's log files and its audit log records from a recent window of hours into a
 * zip stream supplied by the caller, for diagnostics. getLogData is the single entry point. It
 * works out which calendar days the window touches, then calls a series of add helpers; each
 * resolves paths and hands files to the two addFile overloads, which write one zip entry per file
 * unless the file is over the size limit. Audit records are first written to temporary files in
 * the log directory, then zipped and deleted, and the names of skipped files gathered along the
 * way go into a warning file added at the end. Layered modules register their log folders in a
 * static map through addLogModule and removeLogModule, and getLogData reads that map during
 * collection.
 */
package com.wm.app.b2b.server.diagnostic;

import com.talrero.is.dynamicvariables.DynamicVariablesLogger;
import com.talrero.is.scaffolding.manifest.ManifestProcessorLogger;
import com.wm.app.audit.AuditException;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.JournalLog;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.Charsets;

/**
 * Holds only static members: collection runs through getLogData, and module registration runs
 * through the three public methods at the end.
 */
final public class LogDataCollector {
    /**
     * Name of the system property giving the collection window in hours; getLogData defaults it to
     * 6 and returns at once when it is 0.
     */
    public static final String DIAG_PROP_LOGPERIOD  = "watt.server.diagnostic.logperiod";
    public static final String DIAG_PROP_FILESMAXMB = "watt.server.diagnostic.logFiles.maxMB";
    public static final int DIAG_PROP_FILESMAXMB_DFLT = 250;
    
    /**
     * Layered-product modules keyed by name. LinkedHashMap keeps registration order, so their
     * files are zipped in that order, and registering a name again replaces its module without
     * moving it.
     */
    private static final Map<String, LogModule> registeredLogModules = new LinkedHashMap<String, LogModule>();
    /**
     * Zip folder for most entries; the trailing slash matters because addFile joins it to the file
     * name with no separator.
     */
    private static final String ZIP_FOLDER_NAME_LOGS = "logs/";
    
    /**
     * These two are path prefixes, not zip folders: with a yyyyMMdd date and .log appended they
     * name dated files relative to the server home, which end up under logs/ in the archive.
     */
    private static final String ZIP_FOLDER_NAME_LOGS_HTTP = "logs/http";
    private static final String ZIP_FOLDER_NAME_LOGS_STATS = "logs/stats";
    private static final String RETRIEVING_LOG_MESSAGE = "Retrieving Log file %s.";
    private static final int     DEBUG_VERBOSE_UPGRADE  = 3; 
    /**
     * Values from this one up need no zero padding in convert.
     */
    private static final int     TWO_DIGITS_AND_MORE_INT    = 10;
    /**
     * Step that moves the date cursor forward by one day in getLogData.
     */
    private static final int     HOURS_24         = 24;
    
    private LogDataCollector() {
    }

    /**
     * Get the log data for server.log, stats.log, http.log, wrapper.log, service.log,
     * security.log, process.log, error.log, session.log, txin.log, txout.log
     * and further module and diagnostic log files.
     * 
     * The data is written to the given stream, which must be a ZipOutputStream.
     * 
     * @param out
     * @param maxSize - Maximum size limitation has been introduced to skip addition of entry(file) in zip file,
     *                  which has crossed maximum size specified.
     * @throws IOException
     */
    public synchronized static void getLogData(OutputStream out, long maxSize) throws IOException {
    	// Shared by all helpers; collects every path skipped for size so the warning file can list
    	// them at the end.
    	List<String> filesNotAdded = new ArrayList<String> ();
        // Integer.getInteger reads a system property and falls back to 6 when it is unset or not
        // an integer. A value of 0 turns collection off, so the method returns before anything is
        // written to the stream.
        int logperiod = Integer.getInteger(DIAG_PROP_LOGPERIOD, 6).intValue();
        if (logperiod == 0) {
            return;
        }
        
        GregorianCalendar today     = new GregorianCalendar();
        GregorianCalendar movingDay = new GregorianCalendar();
        // Start the cursor logperiod hours back, at the start of the window.
        movingDay.add(Calendar.HOUR, -1*logperiod);
        Vector<String> dates = new Vector<String>();
        int curDay = today.get(Calendar.DAY_OF_YEAR);
        int curYear = today.get(Calendar.YEAR);
  
        // Collects each calendar day the window touches as yyyyMMdd, stepping 24 hours at a time
        // until the cursor passes today; the do-while always adds at least one date. Example with
        // the 6-hour default: at 03:00 the cursor starts at 21:00 the day before, so that date is
        // added. The step lands on 21:00 today, so today is added, and the next step passes today,
        // giving two dates. At 12:00 the cursor starts at 06:00 today, so only today is added.
        do {
            StringBuilder sb = new StringBuilder();
            sb.append(movingDay.get(Calendar.YEAR));
            // Calendar.MONTH counts from 0, hence the +1; convert pads both month and day to two
            // digits.
            sb.append(convert(movingDay.get(Calendar.MONTH)+1));
            sb.append(convert(movingDay.get(Calendar.DAY_OF_MONTH)));
            dates.addElement(sb.toString());
            movingDay.add(Calendar.HOUR, HOURS_24);
        } while (movingDay.get(Calendar.YEAR) < curYear ||
                         movingDay.get(Calendar.YEAR) <= curYear && movingDay.get(Calendar.DAY_OF_YEAR) <= curDay);
        
        // The stream must be a ZipOutputStream; any other type throws ClassCastException here,
        // before any entry is written.
        ZipOutputStream zipout = (ZipOutputStream)out;
        String logFileName = JournalLog.getLogOption();
        // An empty option, or the value "both", falls back to the default server log path. That
        // path is relative, so addFile resolves it against the server home.
        if (logFileName == null || logFileName.length() ==0 || "both".equalsIgnoreCase(logFileName)) {
            logFileName = "logs/server.log";
        }
        // Add the log file
        JournalLogger.logDebugPlus(DEBUG_VERBOSE_UPGRADE,
                9999,
                0,
                String.format(RETRIEVING_LOG_MESSAGE, logFileName));
        // addFile returns false only for a file over maxSize. A missing file returns true, so
        // absent logs never appear in the warning list.
        if (!addFile(zipout, logFileName, maxSize, ZIP_FOLDER_NAME_LOGS)) {
        	filesNotAdded.add(logFileName);
        }
        
        // Add stats.log
        String statsLogFileName = Statistics.getLogFile();
        // Same fallback for the statistics log when no file name is set.
        if (statsLogFileName == null || statsLogFileName.length() == 0) {
        	statsLogFileName = "logs/stats.log";
        }
        
        JournalLogger.logDebugPlus(DEBUG_VERBOSE_UPGRADE,
                9999,
                0,
                String.format(RETRIEVING_LOG_MESSAGE, statsLogFileName));
        if(!addFile(zipout, statsLogFileName, maxSize, ZIP_FOLDER_NAME_LOGS)) {
        	filesNotAdded.add(statsLogFileName);
        }
        
        // Add http.log. there is no property to set this file name so default it
        String httpLogFileName = "logs/http.log";
        JournalLogger.logDebugPlus(DEBUG_VERBOSE_UPGRADE, 
                9999, 
                0, 
                String.format(RETRIEVING_LOG_MESSAGE, httpLogFileName));
        if(!addFile(zipout,httpLogFileName,maxSize,ZIP_FOLDER_NAME_LOGS)) {
        	filesNotAdded.add(httpLogFileName);
        }
        
		/*
		 * add wrapper.log
		 */
        
        String wrapperLogFileName = "logs/wrapper.log";
        JournalLogger.logDebugPlus(DEBUG_VERBOSE_UPGRADE, 
                9999, 
                0, 
                String.format(RETRIEVING_LOG_MESSAGE, wrapperLogFileName));
        if(!addFile(zipout,wrapperLogFileName,maxSize,ZIP_FOLDER_NAME_LOGS)) {
        	filesNotAdded.add(wrapperLogFileName);
        }
        
		/* 
		 * add UM client log files
		 */
		addUMClientLogFiles(zipout, maxSize, filesNotAdded);
        // For every date in the window, adds the rotated server log named by the .yyyyMMdd suffix,
        // plus the dated statistics and HTTP logs. All three go into the logs/ zip folder under
        // their own file names.
        for (String date: dates) {
            JournalLogger.logDebugPlus(DEBUG_VERBOSE_UPGRADE, 9999, 0, String.format(RETRIEVING_LOG_MESSAGE, (logFileName + "." + date)));
            if(!addFile(zipout, logFileName + "." + date, maxSize, ZIP_FOLDER_NAME_LOGS)) {
            	filesNotAdded.add(logFileName + "." + date);
            }
            JournalLogger.logDebugPlus(DEBUG_VERBOSE_UPGRADE, 9999, 0, String.format(RETRIEVING_LOG_MESSAGE, (ZIP_FOLDER_NAME_LOGS_STATS + date + ".log")));
            if(!addFile(zipout, ZIP_FOLDER_NAME_LOGS_STATS + date + ".log", maxSize, ZIP_FOLDER_NAME_LOGS)) {
            	filesNotAdded.add(ZIP_FOLDER_NAME_LOGS_STATS + date + ".log");
            }
            JournalLogger.logDebugPlus(DEBUG_VERBOSE_UPGRADE, 9999, 0, String.format(RETRIEVING_LOG_MESSAGE, (ZIP_FOLDER_NAME_LOGS_HTTP + date + ".log")));
            if(!addFile(zipout, ZIP_FOLDER_NAME_LOGS_HTTP + date + ".log", maxSize, ZIP_FOLDER_NAME_LOGS)) {
            	filesNotAdded.add(ZIP_FOLDER_NAME_LOGS_HTTP + date + ".log");
            }
        }
        
        // spy
        addDataDirectLogFiles(zipout, maxSize, filesNotAdded, "spy");
        
        // snoop
        addDataDirectLogFiles(zipout, maxSize, filesNotAdded, "snoop");
        // Each helper below appends its own skipped files to filesNotAdded, and their call order
        // fixes the order of entries in the archive.
        addEhcacheLogFiles(zipout, maxSize, filesNotAdded);
 		
        // TCdb
        addTCDBLogFiles(zipout, maxSize,filesNotAdded);
 		// Add profile logs: platform, sag-osgi and wrapper logs
 		addProfileLogFiles(zipout, maxSize, filesNotAdded);
 		// Add DLM(Dynamic Layered products module) log files
 		addLayeredProductsLogFiles(zipout, maxSize, filesNotAdded);
 		// Add the dynamic variables log
 		addDynamicVariablesLogFiles(zipout, maxSize, filesNotAdded);
 		// Add the server startup log
 		addServerStartupLogFiles(zipout, maxSize, filesNotAdded);
 		// Add event-streaming.log
 		addEventStreamingLogFile(zipout, maxSize, filesNotAdded);
 		// Add diagnostic thread dump files
 		addDiagnosticLogFiles(zipout,filesNotAdded);
        // Add the audit logs into temporary files which are then added into the 
        // zip output stream.
        GregorianCalendar endCal = new GregorianCalendar();
        GregorianCalendar startCal = new GregorianCalendar();
        // The audit window matches the file window: logperiod hours back from now.
        startCal.add(Calendar.HOUR, -1*logperiod);

        // The pattern uses HH, which gives hours 0-23, so midnight is formatted as 00.
        // The date strings go unchanged to the audit queries.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String startDate = sdf.format(startCal.getTime());
        String endDate = sdf.format(endCal.getTime());
        
        try {
            // Each audit query result is written to a temporary file named after the log, then
            // zipped. A null or empty result adds no entry and is not counted as skipped.
            IData[] logRecords = AuditLogManager.getAuditLog(Integer.MAX_VALUE, false, startDate, endDate);
            if(!addTempFileToZip(zipout, "service.log", logRecords,maxSize)) {
				filesNotAdded.add("service.log");
			}	
            logRecords = AuditLogManager.getAuditAssocLog(Integer.MAX_VALUE, false, startDate, endDate);
            if(!addTempFileToZip(zipout, "serviceassoc.log", logRecords,maxSize)) {
				filesNotAdded.add("serviceassoc.log");
			}
            logRecords = AuditLogManager.getErrorLog(Integer.MAX_VALUE, false, startDate, endDate);
        	if(!addTempFileToZip(zipout, "error.log", logRecords, maxSize)) {
				filesNotAdded.add("error.log");
			}
            logRecords = AuditLogManager.getSessionLog(Integer.MAX_VALUE, false, startDate, endDate);
        	if(!addTempFileToZip(zipout, "session.log", logRecords, maxSize)) {
				filesNotAdded.add("session.log");
			}
            logRecords = AuditLogManager.getSecurityLog(Integer.MAX_VALUE, false, startDate, endDate);
        	if(!addTempFileToZip(zipout, "security.log", logRecords, maxSize)) {
				filesNotAdded.add("security.log");
			}
            logRecords = AuditLogManager.getTxInLog(Integer.MAX_VALUE, false, startDate, endDate);
        	if(!addTempFileToZip(zipout, "txin.log", logRecords, maxSize)) {
				filesNotAdded.add("txin.log");
			}
            logRecords = AuditLogManager.getTxOutLog(Integer.MAX_VALUE, false, startDate, endDate);
        	if(!addTempFileToZip(zipout, "txout.log", logRecords, maxSize)) {
				filesNotAdded.add("txout.log");
			}
            logRecords = AuditLogManager.getLog("Process Logger", Integer.MAX_VALUE, false, startDate, endDate);
        	if(!addTempFileToZip(zipout, "process.log", logRecords, maxSize)) {
				filesNotAdded.add("process.log");
			}
        	// The warning file comes last so it lists skipped files from every step, including the
        	// audit logs above. It sits inside the try, so if any audit query throws
        	// AuditException no warning file is written; the exception is logged and the method
        	// returns normally, keeping the entries already written.
        	if(filesNotAdded.isEmpty() == false) {
            	addErrorFileToZip(zipout, filesNotAdded, maxSize);
            }
        } catch (AuditException ae) {
        	ae.printStackTrace();
            Server.logError(ae);
        }
    }

	/**
	 * Zips every file of every registered module. Each name from getFileNames is joined to
	 * getModuleFolder, made canonical, and placed under a zip folder named after the module key;
	 * null module values are skipped.
	 */
	private static void addLayeredProductsLogFiles(ZipOutputStream zipout, long maxSize, List<String> filesNotAdded) {
		if (registeredLogModules.size() > 0) {
			Set<String> keySet = registeredLogModules.keySet();
			Iterator<String> logIterator = keySet.iterator();
			while (logIterator.hasNext()) {
				String moduleName = logIterator.next();
				LogModule logModule = registeredLogModules.get(moduleName);
				if (logModule != null) {
					String folder = logModule.getModuleFolder();
					Set<String> set = logModule.getFileNames();
					Iterator<String> iterator = set.iterator();
					while (iterator.hasNext()) {
						File moduleFile = new File(folder + File.separator + iterator.next());
						// Any exception for one file, including one raised while writing its
						// entry, is logged, and the loop moves on to the next file.
						try {
							// getCanonicalPath resolves relative parts and symbolic links, and
							// this absolute form is what goes to addFile and into the warning
							// list.
							String absolute = moduleFile.getCanonicalPath();
							JournalLogger.logDebugPlus(DEBUG_VERBOSE_UPGRADE, 9999,
									0, "Retrieving Log file " + absolute);
							// add folder name for the gathered file
							if (!addFile(zipout, absolute, maxSize, moduleName + File.separator)) {
								filesNotAdded.add(absolute);
							}
						} catch (Exception e) {
							JournalLogger.logDebugPlus(DEBUG_VERBOSE_UPGRADE, 9999,
									0, "Exception " + e.getMessage());
						    Server.logError(e);
						}
					}
				}
			}
		}
	}

	/**
	 * Given sub-folder name, add log files in zip file
	 * @param zipout
	 * @param maxSize
	 * @param filesNotAdded
	 * @param folderName
	 * @throws IOException
	 */
	private static void addDataDirectLogFiles(ZipOutputStream zipout, long maxSize, List<String> filesNotAdded,
											  String folderName) throws IOException {
		// Reads only the named sub-folder of the log directory, without descending into nested
		// folders; a missing folder adds nothing.
		File folder = new File(DataCollector.RESOURCES.getLogDir(), folderName);
		if(folder.isDirectory() == false) {
			return;
		}
	    
	    File files[] = folder.listFiles();
	    if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					// Entries go under logs/<folderName>/. This overload skips the existence check
					// because isFile was just tested. Skipped files are recorded by bare name, not
					// by path.
					if(!addFile(zipout, file, maxSize, ZIP_FOLDER_NAME_LOGS+folderName+"/")){
						filesNotAdded.add(file.getName());
					}
				}
			}
		}
	}

	/**
	 * Works in two passes. First, regular files in the log directory whose lower-cased names start
	 * with the first filter's prefix go under logs/. Then, if the system property names a
	 * directory, files starting with the second prefix go under logs/tc-client-logs/.
	 */
	private static void addEhcacheLogFiles(ZipOutputStream zipout, long maxSize, List<String> filesNotAdded) throws IOException {
		File folder = DataCollector.RESOURCES.getLogDir();
		if (folder == null || !folder.isDirectory()) {
			return;
		}

		// Besides selecting files, the filter logs each rejected name at debug level, so every
		// other file in the log directory produces one debug line.
		FilenameFilter filenameFilter = (dir, name) -> {
			File tempFile = new File(dir, name);
			if (tempFile.isFile() && name.toLowerCase().startsWith("ehcache")) {
				return true;
			} else {
				JournalLogger.logDebugPlus(DEBUG_VERBOSE_UPGRADE, 9999,
						0,
						tempFile.getAbsolutePath() + " is not ehcache file, skipping.");
			}

			return false;
		};

		// list returns null when the directory cannot be read, and that ends this method early.
		String[] logFiles = folder.list(filenameFilter);
		if (logFiles == null) {
			return;
		}

		for (String file : logFiles) {
			// The path is rebuilt from folder.getPath(), so if the log directory is relative,
			// addFile resolves it against the server home.
			if (!addFile(zipout, folder.getPath() + "/" + file, maxSize, ZIP_FOLDER_NAME_LOGS)) {
				filesNotAdded.add(folder.getPath() + "/" + file);
			}
		}

		// add tc client logs if configured
		String tclogsFolder = System.getProperty("com.talrero.tc.client.logs.directory");
		JournalLogger.logDebugPlus(DEBUG_VERBOSE_UPGRADE, 9999,
				0, "TC-Client Logs directory is " + tclogsFolder);
		// An unset or empty property ends collection after the first pass.
		if (Strings.isEmpty(tclogsFolder)) {
			return;
		}

		folder = new File(tclogsFolder);
		if (!folder.isDirectory()) {
			return;
		}

		filenameFilter = (dir, name) -> {
			File tempFile = new File(dir, name);
			if (tempFile.isFile() && name.toLowerCase().startsWith("terracotta")) {
				return true;
			} else {
				JournalLogger.logDebugPlus(DEBUG_VERBOSE_UPGRADE, 9999,
						0,
						tempFile.getAbsolutePath() + " is not terracotta file, skipping.");
			}

			return false;
		};

		logFiles = folder.list(filenameFilter);
		// Same null handling as in the first pass.
		if (logFiles == null) {
			return;
		}

		for (String file : logFiles) {
			if (!addFile(zipout, tclogsFolder + "/" + file, maxSize, "logs/tc-client-logs/")) {
				filesNotAdded.add(tclogsFolder + "/" + file);
			}
		}
	}

	/**
	 * Same pattern as the first pass of addEhcacheLogFiles, with its own prefix and the logs/ zip
	 * folder.
	 */
	private static void addTCDBLogFiles(ZipOutputStream zipout, long maxSize, List<String> filesNotAdded) throws IOException {
		File folder = DataCollector.RESOURCES.getLogDir();
		if (folder == null || !folder.isDirectory()) {
			return;
		}

		FilenameFilter filenameFilter = (dir, name) -> {
			File tempFile = new File(dir, name);
			if (tempFile.isFile() && name.toLowerCase().startsWith("tcdbclient")) {
				return true;
			} else {
				JournalLogger.logDebugPlus(DEBUG_VERBOSE_UPGRADE, 9999,
						0,
						tempFile.getAbsolutePath() + " is not tcdbclient file, skipping.");
			}

			return false;
		};

		String[] logFiles = folder.list(filenameFilter);
		if (logFiles == null) {
			return;
		}

		for (String file : logFiles) {
			if (!addFile(zipout, folder.getPath() + "/" + file, maxSize, ZIP_FOLDER_NAME_LOGS)) {
				filesNotAdded.add(folder.getPath() + "/" + file);
			}
		}
	}

 	private static void addProfileLogFiles(ZipOutputStream zipout, long maxSize, List<String> filesNotAdded)
			throws IOException {
		// Profile logs come from a separate directory; if it is missing, nothing is added.
		File folder = DataCollector.RESOURCES.getProfilesLogsDir();
		if (folder == null || !folder.isDirectory()) {
			return;
		}

		// Add files by explicitly mentioning their filenames:
		// platform.log, sag-osgi.log and wrapper.log
		String[] logFileNames = { "platform.log", "sag-osgi.log", "wrapper.log" };
		// Only these three names are taken, and a missing one is silently ignored because addFile
		// treats absent files as added. Entries go under profiles/logs/, so this wrapper.log does
		// not collide with the one under logs/.
		for (String file : logFileNames) {
			if (!addFile(zipout, folder.getPath() + "/" + file, maxSize, "profiles/logs/")) {
				filesNotAdded.add(folder.getPath() + "/" + file);
			}
		}
	}

	/**
	 * @param zipout
	 * @param maxSize
	 * @param filesNotAdded
	 * @throws IOException
	 */
	private static void addDynamicVariablesLogFiles(ZipOutputStream zipout, long maxSize, List<String> filesNotAdded)
			throws IOException {
		// The file name comes from the logger class and is joined to the log directory; if the
		// file is absent, nothing is added.
		File logFile = new File(DataCollector.RESOURCES.getLogDir(), DynamicVariablesLogger.getLogFilename());
		if (!addFile(zipout, logFile.getPath(), maxSize, ZIP_FOLDER_NAME_LOGS)) {
			filesNotAdded.add(logFile.getPath());
		}
	}
	
	/**
	 * @param zipout
	 * @param maxSize
	 * @param filesNotAdded
	 * @throws IOException
	 */
	private static void addServerStartupLogFiles(ZipOutputStream zipout, long maxSize, List<String> filesNotAdded)
			throws IOException {
		// Same as addDynamicVariablesLogFiles, using the file name the manifest logger reports.
		File logFile = new File(DataCollector.RESOURCES.getLogDir(), ManifestProcessorLogger.getLogFileName());
		if (!addFile(zipout, logFile.getPath(), maxSize, ZIP_FOLDER_NAME_LOGS)) {
			filesNotAdded.add(logFile.getPath());
		}
	}
	
	/**
	 * @param zipout
	 * @param maxSize
	 * @param filesNotAdded
	 * @throws IOException
	 */
	private static void addEventStreamingLogFile(ZipOutputStream zipout, long maxSize, List<String> filesNotAdded)
			throws IOException {
		// Fixed file name in the log directory.
		File logFile = new File(DataCollector.RESOURCES.getLogDir(), "event-streaming.log");
		if (!addFile(zipout, logFile.getPath(), maxSize, ZIP_FOLDER_NAME_LOGS)) {
			filesNotAdded.add(logFile.getPath());
		}
	}

	/**
	 * @param zipout
	 * @param filesNotAdded
	 * @throws IOException
	 */
	private static void addDiagnosticLogFiles(ZipOutputStream zipout, List<String> filesNotAdded)
			throws IOException {
		File diagDir = ThreadDumper.getDiagDir();
		// Nothing is added when the diagnostic directory does not exist.
		if (diagDir.exists()) {
			File[] diagFiles = ThreadDumper.getThreadDumpFiles();
			for (File diagFile : diagFiles) {
				// Thread dumps bypass the size limit: no file length can exceed Long.MAX_VALUE, so
				// every dump is zipped under diagnostics/.
				if (!addFile(zipout, diagFile.getPath(), Long.MAX_VALUE, "diagnostics/")) {
					filesNotAdded.add(diagFile.getPath());
				}
			}
		}
	}

    private static void addUMClientLogFiles(ZipOutputStream zipout, long maxSize, List<String> filesNotAdded) {
        // Any exception here is logged and swallowed, so a failure stops only the remaining client
        // logs, not the overall collection.
        try {
    		File logsDir = DataCollector.RESOURCES.getLogDir();
    		if (!logsDir.isDirectory()) {
    			return;
    		}
    		File[] umClientLogFiles = logsDir.listFiles(new FilenameFilter() {
    			@Override
    			public boolean accept(File dir, String name) {
    				// The prefix match is case-sensitive and also picks up rotated files whose
    				// names extend the base name.
    				return name.startsWith("umClient.log");
    			}
    		});
            for (File umClientLogFile : umClientLogFiles) {
                JournalLogger.logDebugPlus(DEBUG_VERBOSE_UPGRADE,
                        9999,
                        0,
                        String.format(RETRIEVING_LOG_MESSAGE, umClientLogFile.getAbsolutePath()));
                if (!addFile(zipout, umClientLogFile.getPath(), maxSize, ZIP_FOLDER_NAME_LOGS)) {
					filesNotAdded.add(umClientLogFile.getPath());
				}
            }
        } catch (Exception ex) {
			Server.logError(ex);
        }
    }

	private static boolean addTempFileToZip(ZipOutputStream zos, String fname, IData[] records, long maxSize) throws
			IOException {
		// Returns true without touching the archive when there are no records, so empty audit logs
		// neither add an entry nor count as skipped. Otherwise the result is whether addFile kept
		// the file within maxSize.
		if (records == null || records.length == 0) {
			return true;
		}
		String dir = DataCollector.RESOURCES.getLogDir().getPath();
		// The temp file is created in the server's log directory under the final log name. It is
		// deleted once copied; if the copy throws, the file is left behind.
		File file= createTempFile(dir, fname, records);
		boolean isFileAdded = addFile(zos, file, maxSize, ZIP_FOLDER_NAME_LOGS);
		// Deleted whether or not the entry was added, so an over-size dump does not stay in the
		// log directory.
		Files.delete(file.toPath());
		return isFileAdded;
    }
	
	private static void addErrorFileToZip(ZipOutputStream zos, List<String> filesNotAdded, long maxSize) throws
	IOException {
		if (filesNotAdded.isEmpty() == false) {
			String dir = DataCollector.RESOURCES.getLogDir().getPath();
			// The file is written in the server's log directory. It is added with maxSize 0,
			// which disables the size check so the warning itself can never be skipped.
			File file = new File(dir, "diagnosticwarning.txt");
			// The writer uses UTF-8. The list is printed through List.toString, giving one line
			// such as [logs/a.log, logs/b.log].
			PrintWriter pw = new PrintWriter(new FileWriter(file, Charsets.UTF_8));
			String msg = "Following log files are not added in the zip file, as it exceeds maximum size specified in bytes - " + maxSize
					     + ".";
			pw.println(msg);
			pw.println(filesNotAdded);
			// Flushed before addFile reads the file from disk; without it, the buffered text could
			// be missing from the entry.
			pw.flush();
			addFile(zos, file, 0, ZIP_FOLDER_NAME_LOGS);
			pw.close();
			Files.delete(file.toPath());
		}	
	}
    
    /**
     * Writes one line per record and returns the file. Within a record, null values are skipped, a
     * tab follows a value when the cursor reports more data, and a String[] value is joined by
     * newlines. Example: the values "a", {"x","y"}, "b" give a, tab, x, newline, y, tab, b. Any
     * other value type throws IOException; the finally block still closes the writer.
     */
    private static File createTempFile(String dir, String fname, IData[] records) throws IOException {
        File file = new File(dir, fname);
        // FileWriter without append truncates any existing file of the same name in the log
        // directory; getLogData being synchronized keeps two collections from writing these fixed
        // names at once.
        PrintWriter pw = new PrintWriter(new FileWriter(file, Charsets.UTF_8));
        try {
            StringBuilder sb = new StringBuilder();
            for (IData record : records) {
                sb.setLength(0);  // reset the data structure
                IDataCursor cur = record.getCursor();
                while (cur.next()) {
                    Object val = cur.getValue();
                    if (val != null) {
                        if (val instanceof String) {
                            sb.append(val);
                        } else if (val instanceof String[]) {
                            String[] ss = (String[]) val;
                            for (String str : ss) {
                                sb.append(str);
                                sb.append('\n');
                            }
                            // Drops the separator after the last element so the next tab or line
                            // end follows it directly.
                            sb.setLength(sb.length() - 1);  // throw out last '\n'
                        } else {
                            throw new IOException("Unexpected datatype: " + val.getClass().getName());
                        }
                        if (cur.hasMoreData()) {
                            sb.append('\t');
                        }
                    }
                }
                pw.println(sb);
                // Releases the cursor once the record's line is written.
                cur.destroy();
            }
        } finally {
            pw.close();
        }
        return file;
    }
    
    /**
     * Resolves a path and zips it if it is an existing regular file. A missing path or a directory
     * returns true, the same as a successful add, so only over-size files are reported as skipped.
     */
    private static boolean addFile(ZipOutputStream zipout, String filename, long maxSize, String zipFolderName) throws IOException {
        File f = new File(filename);
        // A relative name is of the server home, as the server log and the statistics log open theirs.
        f = f.isAbsolute() ? f : new File(Server.getHomeDir(), filename);
        if (f.exists() && !f.isDirectory()) {
            return addFile(zipout, f, maxSize, zipFolderName);
        }
        return true;
    }
    
    /**
     * Writes one entry named zipFolderName plus the file's own name, without its directories. When
     * maxSize is non-zero and the file is longer, it returns false and writes nothing; maxSize 0
     * means no limit. Example: with maxSize 1000, a 1500-byte file is skipped and a 1000-byte file
     * is added.
     */
    private static boolean addFile(ZipOutputStream zipout, File file, long maxSize, String zipFolderName) throws IOException {
	 	if (file.length() > maxSize && maxSize != 0) {
    		JournalLogger.logDebugPlus(DEBUG_VERBOSE_UPGRADE, 9999, 0, 
			    "File " + file.getAbsolutePath() + " size " + file.length() + " is > maxSize defined " + maxSize);
    		return false;
    	} 
		JournalLogger.logDebugPlus(DEBUG_VERBOSE_UPGRADE, 9999, 
		  0,
		  "File " + file.getAbsolutePath() + " size " + file.length() +
		  " is added in the archive file.");
        StringBuilder entryName = new StringBuilder(zipFolderName); // zip entry folder
        entryName.append(file.getName());
        // Entry names must be unique in the archive; ZipOutputStream rejects a duplicate with
        // ZipException, which propagates to the caller.
        zipout.putNextEntry(new ZipEntry(entryName.toString()));
        // Copies through a 40000-byte buffer into the open entry; closeEntry must follow before
        // the next putNextEntry.
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file),40000);
        DiagUtil.pipeStreams(bis, zipout,40000);
        
        zipout.closeEntry();
        bis.close();
        return true;
    }
    
    /**
     * Pads single-digit values with a leading zero.
     */
    private static String convert(int value) {
        // Example: 3 becomes "03", while 12 stays "12".
        if (value >= TWO_DIGITS_AND_MORE_INT) {
            return Integer.toString(value);
        } else {
            return "0"+value;
        }
    }
    
    /**
     * Logic that will be invoked by layered product to determine if it is registered already.
     * 
     * @param moduleName
     * @return true if a layered product has already registered log.
     */
    public static boolean isLogModuleRegistered(String moduleName) {
    	Set<String> keySet = registeredLogModules.keySet();
		for(String s : keySet){
			// Matching ignores case, whereas addLogModule and removeLogModule use the exact key,
			// so a name differing only in case counts as registered here yet stays in the map
			// after removeLogModule.
			if (s.equalsIgnoreCase(moduleName)) {
				return true;
			}
		}
		return false;
    }
    
    /**
     * This method should be invoked by dynamic layered product module to add it
     * name and log folder details to collect log when diagnostic is triggered.
     * 
     * @param moduleName
     * @param logModule
     */
	public static void addLogModule(String moduleName, LogModule logModule) {
		// A module already registered under the same exact name is replaced in place, keeping its
		// position in the collection order.
		registeredLogModules.put(moduleName, logModule);
		JournalLogger.logDebugPlus(DEBUG_VERBOSE_UPGRADE,
				9999, 0,
				"Module " + moduleName + " is registered successfully.");
	}
    
    /**
	 * This method should be invoked by layered product module to remove it named
	 * log entry,so diagnostic does not collect those log.
     * 
     * @param moduleName
     */
    public static void removeLogModule(String moduleName) {
    	// Removing a name that is not registered leaves the map unchanged.
    	registeredLogModules.remove(moduleName);
		JournalLogger.logDebugPlus(DEBUG_VERBOSE_UPGRADE,
				9999, 0,
				"Module " + moduleName + " is de-registered successfully");
    }
}
