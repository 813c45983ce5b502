package com.talrero.is.interceptor;

import java.util.HashMap;
import java.util.Map;

/**
 * Test implementation of an HTTP interceptor. It counts pre and post process
 * calls and tracks the correlation IDs of requests still in progress. A request
 * URL containing "getHTTPInterceptTestImplStats" returns these statistics.
 */
public class HTTPInterceptorTestImpl implements HttpInterceptorIFC {

	private HashMap<String, String> correlIdMap = new HashMap<String, String>();
	private int preCalls = 0;
	private int postCalls = 0;

	/**
	 * Start of process of an IS request
	 */
	public void preProcess(String reqURL, String reqType, String httpVersion, Map headers, byte[] streamBytes,
			String correlationID) throws HttpInterceptorException {
		// This one lock guards the map and both counters, because interceptor calls arrive on
		// concurrent request threads.
		synchronized (correlIdMap) {

			// The stats request is answered by throwing with status 500, so the text reaches the
			// caller. It is neither counted nor tracked.
			if (reqURL.contains("getHTTPInterceptTestImplStats")) {

				StringBuffer sb = new StringBuffer();
				sb.append("\n preCalls: " + preCalls + "\npostCalls: " + postCalls + "\nactive IDs:"
						+ correlIdMap.size() + "\n");
				correlIdMap.forEach((k, v) -> sb.append("correlationID: " + k + "\n"));
				throw new HttpInterceptorException(sb.toString(), 500);
			}
			preCalls++;
			// The request bytes are decoded with the platform default charset. The entry stays
			// until postProcess with the same ID removes it.
			correlIdMap.put(correlationID, reqURL + " bytes: " + (streamBytes != null ? new String(streamBytes) : "??"));
		}// end synch
	}

	/**
	 * End of process of an IS request
	 */
	public void postProcess(int responseCode, String responseMessage, Map<String, String> headers, byte[] respBytes,
			String correlationID) {
		synchronized (correlIdMap) {
			postCalls++;
			correlIdMap.remove(correlationID);
		}// end synch
	}

}
