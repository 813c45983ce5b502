package com.talrero.is.util;

import com.talrero.is.resources.ServiceExceptionBundle;
import com.wm.app.b2b.server.HTTPServiceException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.util.Config;

import java.util.Stack;

/**
 * Utilities to interact with an IS web service's input pipeline document.
 */
public class ServicePipelineUtils {
	
	
	

	
	/**
	 * Read once at class load, so changing the server property takes effect only after a restart;
	 * when false, missing or mistyped input always yields a plain ServiceException.
	 */
	static boolean throwHttpServiceExceptionsWithStatusCode = Config.getBooleanProperty(true, "watt.server.http.return400forInvalidInput");
	
	static boolean isTopLevelService;
	

	/**
	 * Returns 'true' if the invoke state is for a service directly invoked by a client request, otherwise
	 * returns 'false'.
	 *
	 * @param state InvokeState that hosts the service that wants to determine if
	 * 	it's directly invoked or not.
	 */
	public static boolean isTopLevelService(InvokeState state) {
		// A call stack of size 1 means no other service sits between the client request and this
		// one.
		Stack<?> callStack = state.getCallStack();
		boolean isTopService = callStack.size() == 1;
		// protocol 3 is SOAP, where the service sits one level below the SOAP handler
		boolean isTopSoapService = (state.getProtocolID() == 3 && state.getCallStack().size() == 2);
		// Either case counts as a direct client call; anything deeper is a nested invoke and must
		// not turn into an HTTP status.
		return (isTopService || isTopSoapService);
	}
	
	/**
	 * Extracts a required String parameter and throws either a ServiceException
	 * or an HTTPServiceException if it doesn't exist.
	 *
	 * @throws ServiceException
	 */
	public static String getRequiredStrParam(IDataMap data, String paramKey) throws ServiceException {
		// Null covers both an absent key and an empty value, so an empty string is reported as
		// missing rather than returned.
		String str = data.getAsNonEmptyString(paramKey);
		if(str == null) {
			// The 400 status is used only when the caller is the client itself and the property
			// allows it; nested callers get a ServiceException they can catch.
			if(isTopLevelService(InvokeState.getCurrentState()) && throwHttpServiceExceptionsWithStatusCode) {
				throw new HTTPServiceException("400", ServiceExceptionBundle.class, ServiceExceptionBundle.PARAM_REQD, "", paramKey);
			} else {
				throw new ServiceException(ServiceExceptionBundle.class, ServiceExceptionBundle.PARAM_REQD, "", paramKey);
			}
		} else {
			return str;
		}
	}
	
	/**
	 * Extracts a required String array parameter and throws either a ServiceException
	 * or an HTTPServiceException if it doesn't exist.
	 *
	 * @throws ServiceException
	 */
	public static String[] getRequiredStrArrayParam(IDataMap data, String paramKey) throws ServiceException {
		String [] array = data.getAsStringArray(paramKey);

		// An empty array is treated the same as a missing one, so callers can rely on at least one
		// element.
		if(array == null || array.length == 0) {
			if(isTopLevelService(InvokeState.getCurrentState()) && throwHttpServiceExceptionsWithStatusCode) {
				throw new HTTPServiceException("400", ServiceExceptionBundle.class, ServiceExceptionBundle.ARRAY_PARAM_REQD, "", paramKey);
			} else {
				throw new ServiceException(ServiceExceptionBundle.class, ServiceExceptionBundle.ARRAY_PARAM_REQD, "", paramKey);
			}
		} else {
			return array;
		}
	}
	
	/**
	 * Extracts a required Object parameter and throws either a ServiceException or an HTTPServiceException if it doesn't exist.
	 * 
	 * Also specify the class type the object is expected to be of. An excpetion is thrown if an incompatible class type is found.
	 *
	 * @param clazz expected type of the parameter
	 * @throws ServiceException
	 */
	public static Object getRequiredObjectParam(IDataMap data, String paramKey, Class<?> clazz) throws ServiceException {
		Object obj = data.get(paramKey);

		if(obj == null) {
			if(isTopLevelService(InvokeState.getCurrentState()) && throwHttpServiceExceptionsWithStatusCode) {
				throw new HTTPServiceException("400", ServiceExceptionBundle.class, ServiceExceptionBundle.PARAM_REQD, "", paramKey);
			} else {
				throw new ServiceException(ServiceExceptionBundle.class, ServiceExceptionBundle.PARAM_REQD, "", paramKey);
			}
		} else {
			// Checked only after the null test, so the type message always has a real runtime
			// class to name.
			if(!clazz.isInstance(obj)) {
				if(isTopLevelService(InvokeState.getCurrentState()) && throwHttpServiceExceptionsWithStatusCode) {
					// Arguments are parameter name, expected class name, then the class actually
					// found, in the order the bundle message uses.
					throw new HTTPServiceException("400", ServiceExceptionBundle.class, ServiceExceptionBundle.INVALID_PARAM_TYPE, "", new Object[]{paramKey, clazz.getName(), obj.getClass().getName()});
				} else {
					throw new ServiceException(ServiceExceptionBundle.class, ServiceExceptionBundle.INVALID_PARAM_TYPE, "", new Object[]{paramKey, clazz.getName(), obj.getClass().getName()});
				}
			}
			
			return obj;
		}
	}
	
	/**
	 * Re-throws 'Throwable' objects as 'ServiceException' objects.
	 *
	 * @throws ServiceException
	 */
	public static void throwAsServiceException(Throwable t) throws ServiceException {
		// An existing ServiceException is rethrown unchanged so its message and bundle key
		// survive.
		if(t instanceof ServiceException) throw (ServiceException) t;
		ServiceException se = new ServiceException(t.getLocalizedMessage());
		// Copying the stack trace keeps the original throw site visible in logs even though the
		// cause is not chained.
		se.setStackTrace(t.getStackTrace());
		throw se;
	}
}
