/*
 * Holds one pluggable outbound HTTP interceptor, chosen by server configuration, and passes
 * request and response data to it. init registers the single manager with the proxy, reads the
 * enabled flag and implementation class name, and instantiates that class. It clears the flag if
 * no instance results. preProcess and postProcess do nothing while the static flag is false.
 * Otherwise they call the loaded instance, log its failures under facility 167 and rethrow them.
 * Because the flag and the instance are static, every caller shares the same interceptor.
 */
package com.talrero.is.interceptor.outbound;

import com.talrero.is.interceptor.HttpInterceptorException;
import com.talrero.is.interceptor.HttpInterceptorOutboundIFC;
import com.talrero.is.interceptor.HttpOutboundInterceptorManagerProxy;
import com.talrero.is.interceptor.IHttpOutboundInterceptorManager;
import com.talrero.is.interceptor.outbound.resources.HttpOutboundInterceptorBundle;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

public class HttpOutboundInterceptorManager implements IHttpOutboundInterceptorManager {

	// server configuration parameters:
	/**
	 * watt.server.http.interceptor.outbound.enabled
	 * watt.server.http.interceptor.outbound.impl
	 */

	public static final String WATT_SERVER_OUT_INTERCEPT_ENABLED = "watt.server.http.interceptor.outbound.enabled"; //$NON-NLS-1$
	public static final String WATT_SERVER_OUT_INTERCEPT_IMPL = "watt.server.http.interceptor.outbound.impl"; //$NON-NLS-1$

	/**
	 * Shared by every manager instance. It is set by init and setEnabled and read by isEnabled,
	 * preProcess and postProcess.
	 */
	static boolean isEnabled = false;

	/**
	 * Stays null until init instantiates the configured class. preProcessIFC and postProcessIFC
	 * call it without a null check, so they rely on init having succeeded.
	 */
	static HttpInterceptorOutboundIFC interceptorInstance = null;
	
	/**
	 * Created when the class loads; init then hands it to the proxy.
	 */
	static IHttpOutboundInterceptorManager interceptorManagerInstance = new HttpOutboundInterceptorManager();
	
	Map<String, String> reqHeaders = null;
	/**
	 * Initialize the fields
	 */
	public static synchronized void init() {

		HttpOutboundInterceptorManagerProxy.getInstance().setOutBoundInterceptorManager(interceptorManagerInstance);
				
		isEnabled = com.wm.util.Config.getBooleanProperty(false, WATT_SERVER_OUT_INTERCEPT_ENABLED);

		String interceptorIMPLName = com.wm.util.Config.getProperty(WATT_SERVER_OUT_INTERCEPT_IMPL);
		// A missing or empty class name turns the feature off. Message 5 is logged only if the
		// flag was on; when the flag was already off, init returns silently.
		if (interceptorIMPLName == null || interceptorIMPLName.equals("")) {
			if(isEnabled) {
				JournalLogger.logDebug(HttpOutboundInterceptorBundle.OUT_INIT_FAILED_NOINTERCEPTOR, 167);
				isEnabled = false;
			}
			return;
		}
		
		// The first attempt resolves the name through Class.forName. Any failure is kept rather
		// than logged, because the second attempt may still succeed.
		Exception bysystem = null;
		try {
			if (isEnabled) {
				interceptorInstance = (HttpInterceptorOutboundIFC) Class.forName(interceptorIMPLName)
						.getConstructor()
						.newInstance();
			}
		} catch (ClassNotFoundException | IllegalAccessException | InstantiationException | NoSuchMethodException | InvocationTargetException e) { 
			//exception will be thrown if interceptorIMPLName is a custom interceptor class in the current server classloader.
			bysystem = e;
		}
		
		// The second attempt uses the server's current class loader. When both attempts succeed,
		// this instance replaces the first one.
		Exception bycurrentsvrcl = null;
		try {
			if (isEnabled) {
				interceptorInstance = (HttpInterceptorOutboundIFC) ServerClassLoader.getCurrent()
						.loadClass(interceptorIMPLName)
						.getConstructor()
						.newInstance();
			}
		} catch (ClassNotFoundException | IllegalAccessException | InstantiationException | NoSuchMethodException | InvocationTargetException e) {
			//exception will be thrown if interceptorIMPLName is a custom interceptor class in the system classloader.
			bycurrentsvrcl = e;
		}
		
		
		// Failures are logged only when neither loader produced an instance. If the flag was off,
		// neither attempt ran, so there is nothing to log and init simply returns.
		if (interceptorInstance == null) {
			isEnabled = false;
			if (bysystem != null) {
				JournalLogger.logDebug(6, 167, bysystem);
				Server.logError(bysystem);
			}			
			if (bycurrentsvrcl != null) {
				JournalLogger.logDebug(6, 167, bycurrentsvrcl);
				Server.logError(bycurrentsvrcl);
			}
			return;
		}
			// Reached with a loaded instance. Any exception from the other loader is discarded.
			JournalLogger.logDebug(HttpOutboundInterceptorBundle.OUT_INIT_SUCCESS, 167);
	}

	/**
	 * @return true if Outbound Http Interceptor is enabled
	 */
	public boolean isEnabled() {
		return isEnabled;
	}
	
	/**
	 * Switches the feature at run time and does not touch the loaded interceptor. The flag is
	 * forced off when no manager instance exists.
	 */
	public static synchronized void setEnabled(boolean enable) {
		if (interceptorManagerInstance == null) {
			isEnabled = false;
			return;
		}
		isEnabled = enable;
	}
	
	@Override
	public void preProcess(String requestURL, String method, String httpVersion, Map<String, String> headers,
			byte[] data, String correlationID) throws HttpInterceptorException {
		
		// A disabled manager returns before the interceptor is touched, so the request goes ahead
		// unintercepted.
		if (! isEnabled) {
			return;
		}
		preProcessIFC(requestURL, method, httpVersion, headers, data, correlationID);
	}

	/**
	 * @param correlationID - should not be sent null
	 * @param requestURL
	 * @param requestType
	 * @param streamBytes
	 * @throws HttpInterceptorException
	 */
	static void preProcessIFC(String requestURL, String requestType, String httpVersion, Map<String, String> headers, byte[] streamBytes, String correlationID) throws HttpInterceptorException {
		
		try {
			
			// Any HttpInterceptorException from the interceptor is logged with key 3 and then
			// rethrown, so the caller still sees it.
			interceptorInstance.preProcess(requestURL, requestType, httpVersion, headers, streamBytes, correlationID);
			
		} catch (HttpInterceptorException e1) { 
			JournalLogger.logDebug(HttpOutboundInterceptorBundle.OUT_PREPROCESS_ERROR, 167, e1);
			Server.logError(e1);
			throw e1;
		}
	}

	@Override
	public void postProcess(int responseCode, String responseMessage, Map<String, String> headers, byte[] data, String correlationID) throws IOException {
		if (!isEnabled) {
			return;
		}
		// A response without a correlation ID is passed over silently, even while the feature is
		// enabled.
		if (correlationID != null) {
			postProcessIFC(responseCode, responseMessage, headers, data, correlationID);
		}
	}

	static void postProcessIFC(int responseCode, String responseMessage, Map<String, String> headers, byte[] bytes, String correlationID) throws IOException {
		
		try {
			// An IOException from the interceptor is logged with key 4 and then rethrown.
			interceptorInstance.postProcess(responseCode, responseMessage, headers, bytes, correlationID);
		} catch (IOException e1) {
			JournalLogger.logDebug(HttpOutboundInterceptorBundle.OUT_POSTPROCESS_ERROR, 167, e1);
			Server.logError(e1);
			throw e1;
		}
	}
}
