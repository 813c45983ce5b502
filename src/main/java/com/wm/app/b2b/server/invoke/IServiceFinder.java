package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.ProtocolState;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.ServerException;

import java.io.IOException;

/**
 * IServiceFinder is implemented by callers that want to intercept/override
 * IS service lookup and to route service invocations through a proxy
 * 
 */
public interface IServiceFinder {

	/**
	 * Find instance of the given service, even if it is suspended.
	 * 
	 * @param pState protocol state
	 * @param ns service name
	 * 
	 * @return NSNode if found, null value is returned if not found in which case the
	 *         caller finds the service itself
	 * @throws IOException 
	 * @throws ServerException 
	 */
	NSNode findService(ProtocolState pState, NSName ns) throws IOException, ServerException;
	
	/**
	 * For a given package name, update the proxy. Subsequent
	 * service invocation belonging to this package shall be served from the proxy.
	 * 
	 * @param state protocol state
	 * @param pkg package name
	 * @throws IOException
	 * @return true if the package was updated.
	 */
	boolean updatePackage(ProtocolState state, NSName pkg) throws IOException;
	
}
