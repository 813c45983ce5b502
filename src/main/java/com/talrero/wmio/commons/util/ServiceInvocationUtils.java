package com.talrero.wmio.commons.util;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

import org.apache.commons.lang.StringUtils;

public class ServiceInvocationUtils {

	// Invokes the service as the Administrator user. On a server thread the
	// current thread is reused with a new invoke state; otherwise a new session
	// is created for the invocation.
	public static IData createSessionIfRequiredAndInvokeServiceWithAdminUser(String tenantId, NSName serviceNSName,
			IData serviceInput) throws ServiceException {
		// Only a ServerThread carries an InvokeState that can be swapped. Any other thread needs
		// its own session.
		if (Thread.currentThread() instanceof ServerThread) {
			return invokeServiceWithAdministratorUser(tenantId, serviceNSName, serviceInput);
		} else {
			return createSessionAndinvokeService(tenantId, serviceNSName, serviceInput);
		}
	}

	private static IData createSessionAndinvokeService(String tenantId, NSName serviceName, IData input)
			throws ServiceException {
		// Creates a session as Administrator on stage00 and invokes the service through it.
		Values response = null;
		String err;
		try {
			Session ssn = new Session("startup", 0L, "Administrator");
			ssn.setUser(UserManager.getUser("Administrator"));
			// An empty tenantId falls back to the environment tenant ID. That may be null when
			// none is configured.
			ssn.setValue("tenantID", StringUtils.isNotEmpty(tenantId) ? tenantId : getTenantIdFromEnv());
			ssn.setValue("stageID", "stage00");
			response = ssn.invoke(UserManager.getUser("Administrator"), serviceName, Values.use(input));
			err = response.getString("$error");
		} catch (final Exception e) {
			throw new ServiceException(e);
		}
		// A service failure is reported through "$error" in the output rather than as a thrown
		// exception, so it is turned into a ServiceException here.
		if (err != null) {
			throw new ServiceException(err);
		}
		return response;
	}

	/**
	 * Invokes the service with administrator user on the current server thread,
	 * restoring the previous invoke state afterwards.
	 * 
	 * @param tenantId     tenant to invoke for; the current one if empty
	 * @param serviceName  service to invoke
	 * @param serviceInput service input
	 * @return service output
	 * @throws ServiceException if the invocation fails
	 */
	public static IData invokeServiceWithAdministratorUser(String tenantId, NSName serviceName, IData serviceInput)
			throws ServiceException {
		// This must run on a ServerThread, or the cast throws ClassCastException.
		final ServerThread svr_thread = (ServerThread) Thread.currentThread();
		final InvokeState savedState = InvokeState.getCurrentState();
		try {
			final InvokeState newState = new InvokeState();
			svr_thread.setInvokeState(newState);
			final User adminUser = UserManager.getUser("Administrator");
			newState.setUser(adminUser);
			// The caller's session and protocol info are carried into the new state; only the
			// user, tenant and stage are changed.
			newState.setSession(savedState.getSession());
			newState.setProtocolInfoIf(savedState.getProtocolInfoIf());
			final String newTenantId = StringUtils.isNotEmpty(tenantId) ? tenantId : savedState.getTenantID();
			final String newStageId = "stage00";
			newState.setTenantID(newTenantId);
			newState.setStageID(newStageId);
			return Service.doInvoke(serviceName, serviceInput);
		} catch (final Exception e) {
			throw new ServiceException(e);
		} finally {
			// Restoring in finally ensures the thread never keeps the Administrator state after
			// the call, even if it fails.
			svr_thread.setInvokeState(savedState);
		}
	}

	/**
	 * Returns null rather than an empty string when no tenant ID is configured.
	 */
	private static String getTenantIdFromEnv() {
		String isPaidTenant = ISApplicationProperties.TENANT_ID;
		if (isPaidTenant != null && isPaidTenant.length() > 0) {
			return isPaidTenant;
		}
		return null;
	}

}
