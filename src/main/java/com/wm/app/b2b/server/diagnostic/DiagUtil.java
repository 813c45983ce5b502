package com.wm.app.b2b.server.diagnostic;

import com.wm.util.Config;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Has common methods for the Diagnostics component
 */
public class DiagUtil {
	protected static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss z";
	protected static SimpleDateFormat _sdf;

	protected static String _dateformat = null;

	public static final int BUFFER_SIZE = 40000;

	/**
	 *  Use the date format configured in watt.server.dateStampFmt, falling back
	 *  to DATEFORMAT if the configured pattern is not usable
	 */
	static {
		// Use the configured format or our fixed format
		_dateformat = Config.getProperty(DATEFORMAT,  "watt.server.dateStampFmt");
		// A bad configured pattern may fail when built or on first format; either
		// IllegalArgumentException falls back to the fixed format.
		try {
			_sdf = new SimpleDateFormat(_dateformat);
			_sdf.format(new Date(System.currentTimeMillis()));
		}
		catch (IllegalArgumentException ex) {
			_dateformat = DATEFORMAT;
			_sdf = new SimpleDateFormat(_dateformat);
		}
	}

	private DiagUtil() {
	}

	/**
	 * Either write the dataArray (as a byte array) directly to the fileStream or
	 * wrap in a ZipEntry and write that to the fileStream.
	 *
	 * @param zip true if the data should be wtritten as a Zip file
	 * @param out The Output stream to write to. Will be written as a Zip file
	 * @param baos the datastore for the data
	 * @param filename the name to use for the file
	 * @throws IOException on errors
	 */
	protected static void write(boolean zip, OutputStream out,  ByteArrayOutputStream baos, String filename) throws IOException {
		if (zip) {
			// With zip true the stream must be a ZipOutputStream, otherwise a
			// ByteArrayOutputStream; any other type fails the cast.
			ZipOutputStream zipout = (ZipOutputStream) out;
			// create the zip entry
			ZipEntry zipfile = new ZipEntry(filename);
			zipout.putNextEntry(zipfile);
			zipout.write(baos.toByteArray());
			zipout.closeEntry();
		}
		else {
			((ByteArrayOutputStream) out).write(baos.toByteArray());
		}
	}

	/**
	 * Format a string, padding it to the specified length
	 * @param input the string to be formatted
	 * @param len the desired length
	 * @return the formatted string
	 */
	protected static String formatString(String input, int len) {
		char[] f = new char[len];
		for (int i=0; i<len; i++) {
			f[i] = ' ';
		}
		if (input == null) {
			return new String(f);
		}
		// Pads then truncates, so the result is always exactly len characters: ("abc", 5) gives
		// "abc  ", ("abcdef", 3) gives "abc".
		String s = input + new String(f);
		return s.substring(0, len);
	}

	/**
	 * Format a string, padding it to the specified length
	 * @param input the string to be formatted
	 * @param len the desired length
	 * @return the formatted string
	 */
	protected static String formatString(int input, int len) {
		return formatString(Integer.toString(input), len);
	}

	/**
	 * Format a string, padding it to the specified length
	 * @param input the string to be formatted
	 * @param len the desired length
	 * @return the formatted string
	 */
	protected static String formatString(boolean input, int len) {
		return formatString(Boolean.toString(input), len);
	}

	/**
	 * Prints a timestamped header framed by dashed lines
	 *
	 * @param writer the printWriter stream to print the output to
	 * @param heading	heading/info
	 */
	public static void printHeader(PrintWriter writer, String heading) {
		if (writer == null) {
			return;
		}
		if (heading == null) {
			return;
		}

		StringBuilder msg = new StringBuilder();

		msg.append(_sdf.format(new Date(System.currentTimeMillis())));
		msg.append("   ");
		msg.append(heading);
		// The dash line matches the full header width, timestamp included.
		char[] line = new char[msg.length()];
		for(int i=0; i<line.length; i++) {
			line[i] = '-';
		}
		writer.println(line);
		writer.println(msg.toString());
		writer.println(line);
		writer.println();
	}

	/**
	 * Print a subheading
	 *
	 * @param writer the printWriter stream to print the output to
	 * @param heading the heading
	 * @param underline true if you wish to underline the heading
	 */
	public static void printSubHeader(PrintWriter writer, String heading, boolean underline) {
		if (heading == null) {
			return;
		}
		writer.println(heading);
		if (underline) {
			char[] line = new char[heading.length()];
			for(int i=0; i<line.length; i++) {
				line[i] = '-';
			}
			writer.println(line);
		}
	}

	/**
	 * Get the stack trace for a given Throwable
	 *
	 * @param t the Throwable object to be analyzed for a stack trace
	 * @return the stack trace
	 */
	public static String getStackTrace(Throwable t) {
		CharArrayWriter chars = new CharArrayWriter();
		t.printStackTrace(new PrintWriter(chars));
		return chars.toString();
	}

	/**
	 * Format a timestamp with the configured date format
	 *
	 * @param timestamp milliseconds since the epoch
	 * @return the formatted date
	 */
	public static String formatDate(long timestamp) {
		return _sdf.format(new Date(timestamp));
	}

	/**
	 * Get data from one stream and transfer to another. Can be used for copying files.
	 *
	 * @param bis the source stream
	 * @param out the target stream
	 * @param bufferSize the size of the transfer buffer
	 * @throws IOException if an exception occurs while reading or writing
	 */
	public static void pipeStreams(BufferedInputStream bis, OutputStream out, int bufferSize) throws IOException {
		byte[] data = new byte[bufferSize];
		while (true) {
			int bytesRead = bis.read(data, 0, bufferSize);
			// read returns -1 only at end of stream; a zero-byte read just loops again.
			if (bytesRead < 0) {
				return;
			}
			out.write(data, 0, bytesRead);
		}
	}

	/**
	 * Check if OS is Windows
	 * @return true if OS = Windows, false otherwise 
	 */
	public static boolean isWindowsOS(){
		return System.getProperty("os.name").startsWith("Windows");
	}

	/**
	 * Utility to format a long duration value of milliseconds to a readable string.
	 * Three digits past the '.' for second and minute values.
	 * 
	 * @param millis long value of milliseconds to format
	 * @return readable string expressed as a milli, seconds, or min value
	 */
	public static String durationToString(long millis){
		String formatted = null;
		if (millis < 1000){
			formatted = String.format("%,6d ms", millis);
		} else if (millis < 60000) {
			int secs = (int) (millis / 1000);
			// 61234 ms is past one minute, so it goes to the next branch; 1234 ms prints "  1.234
			// secs".
			formatted = String.format("%,3d.%03d secs", secs, millis%1000);
		} else {
			int min = (int) (millis / 60000);
			// 125678 ms gives 2 min, 5 secs, 678 ms: "  2 min 5.678 secs".
			int secs = (int) (millis % 60000) / 1000;
			int ms = ((int) (millis % 60000)) % 1000;
			formatted = String.format("%,3d min %d.%03d secs", min, secs, ms);
		}
		
		return formatted;
	}
}
