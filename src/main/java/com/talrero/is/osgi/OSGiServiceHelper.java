/*
 * Looks up OSGi services through the BundleContext returned by ISLauncher.getContext(). The
 * context is fetched again on every call, so the helper keeps no state of its own. Callers get a
 * reference, pass it to getService, and later release it with ungetService. Results can be null
 * when no service matches, and callers must check for that.
 */
package com.talrero.is.osgi;

import com.talrero.is.osgi.is.launcher.ISLauncher;
import com.wm.app.b2b.server.ServiceException;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Helper class to get osgi service references, this does not take care of the
 * dependencies of the service reference. Users of this service needs to check
 * for null while using it.
 *  */
public class OSGiServiceHelper {

	// Method to get the Bundlecontext.
	public static BundleContext getBundleContext()
	{
		return ISLauncher.getContext();
	}
	/**
	 * Get ServiceReference of given OSGi Service
	 * @param  clazz
	 * @return ServiceReference
	 */
	public static ServiceReference getServiceReference(String clazz) {
		BundleContext context = getBundleContext();
		// The single-argument OSGi lookup returns null when no service is registered under clazz,
		// and that null is passed straight back.
		ServiceReference serviceRef = context.getServiceReference(clazz);
		return serviceRef;
	}
	/**
	 * Get ServiceReference with a filter
	 * @param clazz
	 * @param filter
	 * @return
	 * @throws ServiceException
	 */
	public static ServiceReference 	getServiceReference(String clazz, String filter) throws ServiceException  {
		  try {
			BundleContext context = getBundleContext();
			  ServiceReference[] serviceRefs = context.getServiceReferences(clazz, filter);
			  // getServiceReferences returns null rather than an empty array when nothing matches,
			  // so this check keeps index 0 from failing.
			  if (serviceRefs == null)
				  return null;
			  // When several services match, only the first element of the array the framework
			  // returned is used.
			  return serviceRefs[0];
		  } catch (Exception ex) {
			  // Every failure is wrapped in ServiceException, including an invalid filter string
			  // rejected by getServiceReferences.
			  throw new ServiceException(ex);
		  }
	}
	/**
	 * Get Service from service reference
	 * Users of this service needs to check for null 
	 * @param serviceRef
	 * @return
	 */
	public static Object getService(ServiceReference serviceRef) {
		BundleContext context = getBundleContext();
		return context.getService(serviceRef);
	}

	public static boolean ungetService(ServiceReference serviceRef) {
		BundleContext context = getBundleContext();
		// Releases one use of a service obtained through getService on the same context. It
		// returns false if the context held no use of it.
		return context.ungetService(serviceRef);
    }
}
