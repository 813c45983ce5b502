package com.wm.app.b2b.server.diagnostic;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipOutputStream;

/**
 * This class acts as a wrapper class for Diagnostic information collection 
 * across configuration, runtime and log files data for a given IntegrationServer.
 */
public final class DataCollector {

	/** private constructor to prevent instantiation */
	private DataCollector() {
        //nothing
    }
	
	// base filename for the zip file for diagnostic information
	/** Base file name for file name of diagnostic information */
	private static final String ZIPFILE_BASENAME = "diagnostics_";

	// resources
	/** Resources of the server home directory */
	public static final Resources RESOURCES = new Resources(Server.getHomeDir(), false);

	/*
	 * constants
	 */
	/** Default buffer size if none specified */
	private static final int DEFAULT_BUFFER_SIZE = 40000;

	/** number of bytes in a megabyte */
	private static final long BYTES_IN_MEGABYTE = 1048576L;

	/**
	 * Verbosity level passed to every debug trace in this class, so all collection steps log at
	 * the same level.
	 */
	private static final int DEBUG_VERBOSE_UPGRADE = 3;
	
	/**
	 * Synchronized call to generate diagnostic information for the calling program
	 *
	 * @param pipe IS pipeline
	 * @throws ServiceException on errors
	 */
	public static synchronized void getDiagnosticData(IData pipe) throws ServiceException {
		try {
			// Any failure is logged to the server log before being rethrown, so the caller sees a
			// ServiceException and the cause is kept.
			generateDiagnosticData(pipe);
		}
		catch (Exception e) {
			// write exception to server.log
			Server.logError(e);
			throw new ServiceException(e);
		}
	}

	/**
	 * Get the diagnostic information for various components used into a zip file
	 * After creation pass the filestream via the pipeline along with the filename
	 * 
	 * @param pipe pipeline
	 * @throws IOException for handling Stream issues
	 */
	private static synchronized void generateDiagnosticData(IData pipe) throws IOException { 	
		IDataMap pipeline = new IDataMap(pipe);
		
		boolean zip = true;
		ZipOutputStream out = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		File logdir;
		
		// See if the flag has been set to dump to a specified location
		String zipdir = System.getProperty("wm.internal.diag.zipdir");
		// An empty system property is treated like an unset one, falling back to the server log
		// directory.
		if (zipdir == null || zipdir.length() == 0) {
			logdir = Server.getLogDir(); // $log
		} else {
			logdir = new File(zipdir);
		}

		File zipfile = null;
		// get the filename for the zip
		String inputFilename = pipeline.getAsNonEmptyString("filename");
		
		// A caller-supplied name is used as is; only a null name produces the generated hostname,
		// port and timestamp name.
		String zipFilename = getZipFileName(inputFilename);

		if (logdir.canWrite()) {
			//Create object for zip file. To be sent via InputStream later
			zipfile = new File(logdir, zipFilename);
			// Canonical paths are compared so a name containing ".." or a link cannot place the
			// zip outside the target directory.
			if (!isInsideDirectory(logdir, zipfile)) {
				throw new IOException("Invalid diagnostic file name: " + zipFilename);
			}

			if(zipfile.exists()) {
				// An existing file of the same name is removed first so createNewFile starts from
				// an empty file.
				Files.delete(zipfile.toPath()); 
			}

			try {
				zipfile.createNewFile();
				out = new ZipOutputStream(new FileOutputStream(zipfile));
			}
			catch (IOException ioe) {
				// If the zip cannot be opened, collection continues into the in-memory byte stream
				// instead of failing.
				zip = false;
			}
		} else {
			zip = false;
		}

		// 1. Configuration
		// If ZipOutputStream isn't available, then just create non-zipped output providing
		// each would fit in memory. So all of them except the logfiles.
		zip = collectConfigurationData(zip, out, baos);


		// 2. Runtime
		zip = collectRuntimeData(zip, out, baos);
		
		
		// 3. Log files - if you don't have a zip, then skip try to include log dir			
		long maxSize = pipeline.getAsLong("maxLogSize",
				(long) (Integer.getInteger("watt.server.diagnostic.logFiles.maxMB", 250) * BYTES_IN_MEGABYTE));

		// Log files are only collected into a zip, since they may not fit in memory.
		if(zip){
			collectLogFiles(out, maxSize);
		}

		// 4. Collect any additional data through plugins
		if (zip) {
			try {

				JournalLogger.logDebugPlus(DEBUG_VERBOSE_UPGRADE, 9999,0,"Collecting additional diagnostics");
				// Plugins only run with a zip; their IOExceptions are logged and do not abort the
				// dump.
				AdditionalDiagnosticDataCollector.getAdditionalDiagnosticData(zip, out);
			}
			//failures in plugins shouldn't affect the diag dump
			catch (IOException ioe) {
				Server.logError(ioe);
			}
		}
		
		// 5. Collect any data from active scaffolding
		if (zip) {
			try {
				 ScaffoldingDataCollector.getScaffoldingData(out, maxSize);
			} catch (IOException ioe) {
				Server.logError(ioe);
			}
		}
		
		// provide the input stream back to the client
		if (zip) {
			// Closing finishes the zip directory before the file is reopened for reading; reading
			// earlier would see a truncated archive.
			out.close();
			pipeline.put("$diag_zipstream", new BufferedInputStream(new FileInputStream(zipfile), 40000));
			pipeline.put("$diag_filename", zipFilename);
		} else {
			baos.flush();
			// Without a zip only configuration and runtime text reaches the caller, under a
			// different pipeline key.
			pipeline.put("$diag_bytestream",  baos);
		}
	}

	/**
	 *  1. Configuration
	 * @param toFile true if dumping to File instead of ByteArray
	 * @param fileStream a stream to which the output is written
	 * @param arrayStream a stream to dump to in case of an error
	 * @return  True if successfully written to file, otherwise false
	 */
	private static boolean collectConfigurationData(boolean toFile, OutputStream fileStream, OutputStream arrayStream) {
		// Once a file write fails this flips to false, and the caller passes it on so later steps
		// also skip the zip.
		boolean zip = toFile;
		try {
			if (zip) {
				JournalLogger.logDebugPlus(DEBUG_VERBOSE_UPGRADE, 9999,0,"Collecting Configuration Data.");
				ConfigDataCollector.getConfigData(zip, fileStream);
			} else {
				ConfigDataCollector.getConfigData(zip, arrayStream);
			}
		} catch (IOException ioe) {
			// write exception to server.log
			Server.logError(ioe);
			// retry into the byte array stream
			if (zip) {
				zip = false;
				try {
					// Retries the whole configuration dump into memory; a second failure is only
					// logged.
					ConfigDataCollector.getConfigData(zip, arrayStream);
				} catch (IOException ioe2) {
					Server.logError(ioe2);
				}
			}
		}
		return zip;
	}

	/**
	 * Retrieve the runtime data for the current server
	 *
	 * @param toFile true if dumping to File instead of ByteArray
	 * @param fileStream a stream to which the output is written
	 * @param arrayStream a stream to dump to in case of an error
	 * @return boolean True if successfully written to file, otherwise false
	 *
	 */
	private static boolean collectRuntimeData(boolean toFile, OutputStream fileStream, OutputStream arrayStream) {
		boolean zip = toFile;
		try {
			if (zip) {
				JournalLogger.logDebugPlus(DEBUG_VERBOSE_UPGRADE, 9999,0,"Collecting Runtime Data.");
				RuntimeDataCollector.getRuntimeData(zip, fileStream);
			} else {
				RuntimeDataCollector.getRuntimeData(zip, arrayStream);
			}
		}
		catch (IOException ioe) {
			// write exception to server.log
			Server.logError(ioe);

			// retry into the byte array stream
			if (zip) {
				// Same fallback as for configuration: switch to memory and report false so the zip
				// is abandoned.
				zip = false;
				try {
					RuntimeDataCollector.getRuntimeData(zip, arrayStream);
				}
				catch (IOException ioe2) {
					Server.logError(ioe2);
				}
			}
		}
		return zip;
	}

	/**
	 * Retrieve the log files for the current server
	 *
	 * @param fileStream a stream to which the output is written
	 * @param maxSize  the maximum size of the data to dump
	 */
	private static void collectLogFiles(OutputStream fileStream, long maxSize) {
		try {
			JournalLogger.logDebugPlus(DEBUG_VERBOSE_UPGRADE, 9999,0,"Collecting Log files. Max Size is "+maxSize);
			LogDataCollector.getLogData(fileStream, maxSize);
		}
		catch (IOException ioe) {
			// write exception to server.log
			Server.logError(ioe);
		}
	}

	/**
	 * Print a timestamped header, delegating to DiagUtil
	 *
	 * @param wr the printWriter stream to print the output to
	 * @param heading	heading/info
	 * */
	public static void printHeader(PrintWriter wr, String heading){
		DiagUtil.printHeader(wr, heading);
	}

	/**
	 * Check whether a file resolves to a location below the given directory
	 *
	 * @param dir the directory
	 * @param file the file to check
	 * @return true if the file lies below the directory
	 * @throws IOException if the canonical paths cannot be determined
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		java.nio.file.Path dirPath = dir.getCanonicalFile().toPath();
		java.nio.file.Path filePath = file.getCanonicalFile().toPath();
		// The directory itself does not count as inside, so a name resolving to the directory is
		// rejected.
		return filePath.startsWith(dirPath) && !filePath.equals(dirPath);
	}

	
	public static String getZipFileName(String inputFilename) throws UnknownHostException {
	if (inputFilename == null) {
			// create filename diagnostics_<hostname>_<port>_<timestamp>.zip
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			String timestamp = sdf.format(new Date());
			StringBuilder sb = new StringBuilder(ZIPFILE_BASENAME);
			sb.append(Config.getLocalHost().getHostName()).append('_');			// <hostname>_
			// Port falls back to 5555 when watt.server.port is unset.
			sb.append(Config.getProperty("5555", "watt.server.port")).append('_');	// <port>_
			sb.append(timestamp);												// <timestamp>
			sb.append(".zip");													// .zip
			return sb.toString();
		}
		else
		{
			return inputFilename;
		}
	}
}
