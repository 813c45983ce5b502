/*
 * Shared monitoring helpers: text lookup in bundles, service calls with failures wrapped as
 * ISMException, ACL checks for the current user, and security audit entries.
 */
package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Helpers of the monitoring code.
 */
public class Util {

    /** The text of a key in a resource bundle named by its class; the key itself when missing. */
    public static String getStringFromBundle(String bundleName, String key) {
        try {
            // A missing bundle and a missing key both throw MissingResourceException, so in either
            // case the key itself comes back, for example "isCluster".
            return ResourceBundle.getBundle(bundleName).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /** The text of a key of the monitoring bundle. */
    static String getStringFromBundle(String key) {
        // Uses ISMExceptionBundle's class name as the bundle name, so the keys are its constants.
        return getStringFromBundle(ISMExceptionBundle.class.getName(), key);
    }

    /** Runs the service that answers a monitoring query; its output. */
    static IData serviceInvoke(NSName svc, IData in) throws ISMException {
        try {
            // Any exception from the service, checked or not, becomes an ISMException with the
            // cause's message.
            return Service.doInvoke(svc, in);
        } catch (Exception e) {
            throw new ISMException(e);
        }
    }

    /** Whether the current user may run the service. */
    static boolean permitInvoke(NSName svc) {
        // Checks the user of the current invoke state against the ACL of the service's namespace
        // node.
        return ACLManager.permitInvoke(InvokeState.getCurrentUser(), Namespace.getService(svc));
    }

    /** Records a monitoring read through the service in the security audit log. */
    static void auditLog(NSName svc) {
        // Always written with the result Success and the service's full name.
        AuditLogManager.securityLog("Authorization", "Monitoring read through " + svc.getFullName(), "Success");
    }
}
