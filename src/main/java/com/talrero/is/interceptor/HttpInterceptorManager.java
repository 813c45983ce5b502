package com.talrero.is.interceptor;

import com.wm.app.b2b.server.HTTPResponse;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.net.HttpHeader;
import com.wm.net.HttpInputStream;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.io.Streams;
import com.wm.util.text.UUID;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.apache.logging.log4j.core.util.OptionConverter;

/**
 * This class is the entry point for the HTTP Interceptors.
 *Customer http interceptors needs to implement interface com.talrero.is.interceptor.HttpInterceptorIFC. 		
 *
 */
public class HttpInterceptorManager {
	public static final String WATT_SERVER_INTERCEPT_ENABLED = "watt.server.http.interceptor.enabled";
	public static final String WATT_SERVER_INTERCEPT_IMPL = "watt.server.http.interceptor.impl";
	public static final String WATT_SERVER_INTERCEPT_SIZELIMIT = "watt.server.http.interceptor.preprocess.sizeLimit";

	// static attribes

	static boolean isEnabled = false; // Default value
	/**
	 * A negative value passes the whole cloned body; 0 passes an empty array.
	 */
	static long sizeLimit = -1; // Default value, no limit
	static HttpInterceptorIFC interceptorInstance = null;

	// synchronized init
	public synchronized static void init() {
		// This may be called again to reload settings; synchronized keeps concurrent reloads from
		// interleaving.
		isEnabled = Config.getBooleanProperty(false, WATT_SERVER_INTERCEPT_ENABLED);

		String interceptorIMPLName = Config.getProperty(WATT_SERVER_INTERCEPT_IMPL);

		// An unset or empty class name forces interceptors off, even when the enabled flag is
		// true.
		if (interceptorIMPLName == null || interceptorIMPLName.equals("")) {
			if (isEnabled) {
				JournalLogger.logDebug(5, 167); // enabled, but no implementation class configured
				isEnabled = false;
			}
			return;
		}

		// try to instantiate the implementation, first via Class.forName, then via the server class loader
		Exception e1 = null;
		try {
			interceptorInstance = (HttpInterceptorIFC) Class.forName(interceptorIMPLName).getConstructor()
					.newInstance();
		} catch (ClassNotFoundException | IllegalAccessException | InstantiationException | NoSuchMethodException
				| InvocationTargetException e) {
			e1 = e;
		}

		Exception e2 = null;
		// Both loaders are tried. A success here replaces the instance from the first attempt; a
		// failure keeps it.
		try {
			interceptorInstance = (HttpInterceptorIFC) ServerClassLoader.getCurrent().loadClass(interceptorIMPLName)
					.getConstructor().newInstance();
		} catch (ClassNotFoundException | IllegalAccessException | InstantiationException | NoSuchMethodException
				| InvocationTargetException e) {
			e2 = e;
		}

		// Neither load produced an instance, so interceptors are disabled and every recorded cause
		// is logged.
		if (interceptorInstance == null) {
			isEnabled = false;
			if (e1 != null) {
				JournalLogger.logDebug(1, 167, e1);
				Server.logError(e1);
			}
			if (e2 != null) {
				JournalLogger.logDebug(1, 167, e2);
				Server.logError(e2);
			}
			return;
		}

		// Defaults to "0" when the property is unset.
		String sizeLimitProp = Config.getProperty("0", WATT_SERVER_INTERCEPT_SIZELIMIT);
		// A blank value leaves sizeLimit at its current value.
		if (sizeLimitProp != null && sizeLimitProp.trim().length() > 0) {
			// Accepts KB, MB and GB suffixes, e.g. "10KB" becomes 10240. Unparseable text yields
			// -1, which means no limit.
			sizeLimit = OptionConverter.toFileSize(sizeLimitProp, -1);
			if (sizeLimit <= 0) {
				// The listed zero or negative spellings are accepted silently; any other
				// non-positive result is reported as a configuration error.
				if (!(sizeLimitProp.equals("-1") || sizeLimitProp.equals("0") || sizeLimitProp.equals("0KB")
						|| sizeLimitProp.equals("0MB") || sizeLimitProp.equals("0GB"))) {
					String[] parms = { WATT_SERVER_INTERCEPT_SIZELIMIT, sizeLimitProp, "\"\"" };
					JournalLogger.logError(6, 77, parms);
				}
			}
		}
		JournalLogger.logDebug(2, 167);
	}// end init

	/**
	 * Returns whether or not HTTP Interceptors are enabled.
	 * 
	 * @return true if HTTP Interceptors are enabled
	 */
	public static boolean isEnabled() {
		return isEnabled;
	}

	/**
	 * Resets enabling. Interceptor instance needs to be valid, otherwise
	 * interceptors stay disabled.
	 * 
	 * @param enable whether to enable the interceptors
	 */
	public synchronized static void setEnabled(boolean enable) {
		// An interceptor cannot be enabled without a loaded instance.
		if (interceptorInstance == null) {
			isEnabled = false;
			return;
		}
		isEnabled = enable;
	}

	/**
	 * Gets the maximum number of bytes that will be passed to the IFC preprocess
	 * method.
	 * 
	 * @return preprocessor size limit
	 */
	public static long getPreProcessSizeLimit() {
		return sizeLimit;
	}

	/**
	 * Sets the maximum number of bytes that will be passed to the IFC preprocess
	 * method. A negative value means no limit.
	 * 
	 * @param sizeLimit preprocessor size limit
	 */
	public synchronized static void setPreProcessSizeLimit(long sizeLimit) {
		HttpInterceptorManager.sizeLimit = sizeLimit;
	}

	/*
	 * Called at beginning of request. gState is the global state from the
	 * current requests thread.
	 */
	public static void preProcess(HTTPState gState) throws HttpInterceptorException, IOException {
		if (!isEnabled) {
			return;
		} // do nothing if we are not enabled

		// generate correlation id
		String uuidStr = UUID.generate();
		// Stored before any reading, so postProcess can pair the response with this request.
		gState.setHttpInterceptorCorrelationID(uuidStr);

		// Bytes, expensive, only if enabled
		HttpInputStream inStream = gState.getInStream();
		InputStream cloneStream = inStream.getClonedStream(-1); // get clone so we don't consume the request stream

		HttpHeader reqHeader = gState.getRequestHeader();
		String requestVersion = reqHeader.getVersion();
		String reqType = gState.getRequestTypeAsString();
		Map<String, String> headers = reqHeader.getFieldsMap();
		String reqURL = gState.getRequest().getRequestUrl();// store entire string

		// When no clone is available the interceptor gets an empty array, never null.
		byte[] streamBytes = new byte[0];
		if (cloneStream != null) {
			// available() counts only bytes readable without blocking. With a limit of 1024 and
			// 5000 available, 1024 bytes are passed.
			int fileSize = cloneStream.available();
			if (sizeLimit >= 0 && fileSize > sizeLimit) {
				// This cast cannot overflow, because sizeLimit is smaller than fileSize, which is
				// an int.
				fileSize = (int) sizeLimit;
			}
			streamBytes = new byte[fileSize];
			cloneStream.read(streamBytes);
		}

		preProcessIFC(reqURL, reqType, requestVersion, headers, streamBytes, uuidStr);
	}// end process

	/*
	 * Breaking away from the HTTPState to ensure we can call IFC everytime we are
	 * enabled, even if an exception is thrown
	 */
	static void preProcessIFC(String requestURL, String requestType, String httpVersion, Map<String, String> headers,
			byte[] streamBytes, String correlationID) throws HttpInterceptorException {
		try {
			interceptorInstance.preProcess(requestURL, requestType, httpVersion, headers, streamBytes, correlationID);
		} catch (HttpInterceptorException e1) {
			// Only HttpInterceptorException reaches the request handling, so an interceptor can
			// reject a request with its own status. Any other failure is logged and the request
			// continues.
			throw e1; // rethrow
		} catch (Throwable t) {
			JournalLogger.logDebug(3, 167, t);
			Server.logError(t);
		}
	}// end preProcessIFC

	/*
	 * call postprocess from the stream
	 */
	public static void postProcess(HTTPState gState, InputStream respStream) throws IOException {
		if (!isEnabled) {
			return;
		}
		// This reads the whole response into memory and exhausts respStream.
		byte[] bytes = getClonedBytes(respStream);
		postProcess(gState, bytes);
	}// end respStream version of postProcess

	/*
	 * call postProcess from the byte array
	 */
	public static void postProcess(HTTPState gState, byte[] bytes) throws IOException {
		if (!isEnabled) {
			return;
		}

		// correlationID, will be null if no preprocess
		String correlationID = gState.getHttpInterceptorCorrelationID();

		postProcess(gState.getResponse(), bytes, correlationID);
	}// end byte array version of postProcess

	public static void postProcess(HTTPResponse response, byte[] bytes, String correlationID) throws IOException {
		if (!isEnabled) {
			return;
		}
		if (correlationID == null) {
			// Without an ID, preProcess never ran for this request, e.g. interceptors were enabled
			// mid-request. Skipping keeps pre and post calls paired.
			return; // return if no correlation ID.
		}

		HttpHeader responseHeader = response.getHeader();
		int responseCode = responseHeader.getResponseCode();
		String responseMsg = responseHeader.getResponseMessage();
		Map<String, String> headers = responseHeader.getFieldsMap();

		postProcessIFC(responseCode, responseMsg, headers, bytes, correlationID);

	}// end response, byte version of postProcess

	// Allows us to catch exceptions around the IFC if enabled.
	static void postProcessIFC(int responseCode, String responseMessage, Map<String, String> headers, byte[] bytes,
			String correlationID) throws IOException {
		try {
			// Failures in post-processing never propagate to the response path; they are only
			// logged.
			interceptorInstance.postProcess(responseCode, responseMessage, headers, bytes, correlationID);
		} catch (Throwable t) {
			JournalLogger.logDebug(4, 167, t);
			Server.logError(t);
		}
	}// end postprocessIFC

	// Need to clone an input stream for post process.
	// May be expensive.
	static byte[] getClonedBytes(InputStream in) throws IOException {
		byte[] clonedBytes = Streams.readFully(in);
		new BufferedInputStream(new ByteArrayInputStream(clonedBytes));
		return clonedBytes;
	}// end clone

}// end class
