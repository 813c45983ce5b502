package com.wm.app.b2b.server;

import com.talrero.g11n.util.iContext;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.AccessExceptionBundle;
import com.wm.app.b2b.server.resources.UnknownServiceExceptionBundle;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;

/**
 * Invokes a service.
 * <P>
 * <DT><b>Properties:</b></DT>
 * <DT><code>watt.server.serviceMail</code></DT> <DD>Address to
 * which the server should send mail when a service throws an exception.</DD>
 * </DL>
 *
 * @deprecated
 */
@Deprecated
public class ServiceManager {

    /**
     * Debug switch.
     */
    private static final boolean debug = false;
    /**
     * Is manager running?
     */
    static boolean running;
    /**
     * Report errors to this address.
     */
    static String mailto;

    /**
     * Name of the mappings file.
     */
    public static final String ACLMAP_FILE = "aclmap_sm.cnf";

    /**
     * Start Service Manager.
     */
    public static void init() {
        // check again just in case
        if (running) {
            // Repeated calls return here, so the startup log entry is written only once per run.
            return;
        }

        // The current value of mailto is passed as the default, so an unset property leaves any
        // earlier address in place; a null address turns off error mail in oldExceptionHandler.
        mailto = Config.getProperty(mailto, "watt.server.serviceMail");
        JournalLogger.logInfo(10, 25);
        running = true;
    }

    /**
     * Terminate the Service Manager.
     */
    public static void terminate() {
        // Audit logging is stopped before the flag is cleared; init does not restart it.
        AuditLogManager.stop();
        running = false;
    }

    /**
     * Invoke the named service. The service is always invoked outside of a
     * re-invoke chain.
     *
     * <DT><b>Returned Exceptions:</b></DT>
     * <DD><code>UnknownServiceException</code>-- Service cannot be found.</DD>
     *
     * @param svc       The fully qualified service name.
     * @param pipe      The 'pipeline' of Values for the service.
     * @param reinvoke  Is this call part of a re-invoke chain?
     *
     * @return The Values from the service.
     *
     * @exception Exception
     *                     Thrown if an error occurred during the invocation.
     */
    public static Values invoke(NSName svc, Values pipe, boolean reinvoke) throws Exception {
        BaseService service = Namespace.getService(svc);

        // service null if it could not be found
        if (service == null) {
            // An unknown name fails before any invoke manager or ACL work is done.
            throw new UnknownServiceException(UnknownServiceExceptionBundle.class,UnknownServiceExceptionBundle.UNKNOWN_SERVICE, "", svc.toString());
        }

        // The reinvoke argument is ignored here and false is always passed, so this overload never
        // joins a re-invoke chain.
        return invoke(service, pipe, false);
    }

    /**
     * Invoke the named service.
     *
     * <DT><b>Returned Exceptions:</b></DT>
     * <DD><code>UnknownServiceException</code>--Service cannot be found.</DD>
     *
     * @param svc       The fully qualified service name.
     * @param pipe      The 'pipeline' of Values for the service.
     * @param reinvoke  Is this call part of a re-invoke chain?
     *
     * @return The IData from the service.
     *
     * @exception Exception
     *                     Thrown if an error occurred during the invocation.
     */
    public static IData invoke(NSName svc, IData pipe, boolean reinvoke) throws Exception {
        BaseService service = Namespace.getService(svc);

        // service null if it could not be found
        if (service == null) {
            throw new UnknownServiceException(UnknownServiceExceptionBundle.class,UnknownServiceExceptionBundle.UNKNOWN_SERVICE, "", svc.toString());
        }

        // Unlike the Values overload, the caller's reinvoke flag is passed through unchanged.
        return invoke(service, pipe, reinvoke);
    }

    /**
     * Invoke the named service.
     *
     * <DT><b>Returned Exceptions:</b></DT>
     * <DD><code>UnknownServiceException</code>--Service cannot be found.</DD>
     *
     * @param svc                 The fully qualified service name.
     * @param pipe                The 'pipeline' of Values for the service.
     * @param reinvoke            Is this call part of a re-invoke chain?
     * @param fromCircuitBreaker  True, if REST API call forwarded by Circuit Breaker. 
     * 							  False otherwise.
     *
     * @return The IData from the service.
     *
     * @exception Exception 
     * 					  Thrown if an error occurred during the invocation.
     */
    public static IData invoke(NSName svc, IData pipe, boolean reinvoke,
    		boolean fromCircuitBreaker) throws Exception {
        BaseService service = Namespace.getService(svc);

        // service null if it could not be found
        if (service == null) {
            throw new UnknownServiceException(UnknownServiceExceptionBundle.class,UnknownServiceExceptionBundle.UNKNOWN_SERVICE, "", svc.toString());
        }

        return invoke(service, pipe, reinvoke, fromCircuitBreaker);
    }


    /**
     * Invoke the given service object.
     *
     * @param service   The service object to invoke.
     * @param pipe      The Values for the service.
     * @param reinvoke  If the service invoke call is part of a re-invoke chain.
     *
     * @return The Values from the service.
     *
     * @exception ServiceException
     *                If an error occurred during the invocation.
     * @exception Exception
     *                If an error occurred during the invoke.
     */
    public static Values invoke(BaseService service, Values pipe, boolean reinvoke) throws Exception {
        // A null pipeline is replaced with an empty Values so the IData overload always gets a
        // non-null input.
        if (pipe == null) {
            pipe = new Values();
        }

        // Passed as IData, so the IData overload runs it through the default invoke manager.
        IData output = invoke(service, (IData) pipe, reinvoke);
        if (output instanceof Values) {
            return (Values) output;
        }
        // Callers of this overload expect Values, so other IData results are wrapped rather than
        // cast.
        return Values.use(output);
    }

    /**
     * Invoke service directly.
     *
     * @param service             The service object to invoke.
     * @param input               The IData for the service.
     * @param fireExceptionEvents Should the exception events be fired?
     *
     * @return The IData from the service.
     *
     * @exception ServiceException
     *                If an error occurred during the invocation.
     * @exception Exception
     *                If an error occurred during the invoke.
     */
    public static IData rawInvoke(BaseService service, IData input, boolean fireExceptionEvents)
    throws Exception {
        IData output;
        iContext saved = null;
        InvokeState state = InvokeState.getCurrentState();
        if (state != null) {
            // The caller's iContext policy is saved and the service's own policy applied for the
            // call; every exit path below must restore the saved one.
            saved = state.getIContextPolicy();
            state.setIContext(service.getIContextPolicy());
        }

        // Event handlers run as a configured user, "Administrator" by default, not as the caller,
        // and are checked against the service's ACL group.
        String user = Config.getProperty("Administrator", "watt.server.eventHandlerUser");
        User aclUser = new User(user);
        String aclGroup = service.getAclGroup();

        // throw an exception if not allowed
        if (!ACLManager.allow(aclGroup, aclUser)) {
            // Access denied exits before the try block, so the iContext has to be restored here by
            // hand.
            if (saved != null && state != null) {
                state.setIContext(saved);
            }
            JournalLogger.logWarning(4, 15, service.toString(), aclUser.toString());
            throw new AccessException(AccessExceptionBundle.class,AccessExceptionBundle.ACCESS_DENY, "");
        }

        boolean auditEvents = false;
        boolean exceptionEvents = false;
        if (state != null) {
            //
            // Turn off ACL checks since we just checked this user for this ACL group
            //
            state.setCheckAccess(false);

            // Turn off auditing and set exception handling as requested
            auditEvents = state.getAuditEvents();
            // Caller audit and exception settings are saved here and put back in the finally
            // below, on every exit.
            exceptionEvents = state.getExceptionEvents();
            // The service runs with auditing off and with exception events as the caller asked.
            state.setAuditEvents(false);
            state.setExceptionEvents(fireExceptionEvents);

            // create a temporary session on which
            // this service will run
            boolean createSession = Config.getBooleanProperty(false, "watt.server.eventHandlerCreateSession");
            // A temporary session is made only when the property is set; its timeout defaults to
            // 60000 ms.
            if (createSession) {
                int timeout = Config.getIntProperty(60000, "watt.server.eventHandlerSessionTimeout");
                Session ctx = StateManager.createContext(timeout, "system", aclUser, false);
                InvokeState.setCurrentSession(ctx);
                InvokeState.setCurrentUser(aclUser);
            }

            // The state user is switched to the handler user whether or not a session was created,
            // and is not switched back here.
            state.setUser(aclUser);
        }

        if (input == null) {
            // A null input becomes an empty IData so baseInvoke never receives null.
            input = IDataFactory.create(0);
        }

        NSName svcName = service.getNSName();
        NSService saveSvc = InvokeState.getCurrentService();
        // The previous current service is saved and restored in finally so nested invokes unwind
        // correctly.
        InvokeState.setCurrentService(service);

        long time = 0;
        output = null;

        // Update stats
        time = Statistics.startInvoke(svcName);

        // Invoke the service
        Throwable exc = null;
        try {
            // Which exceptions escape depends on the exception-events flag set above from
            // fireExceptionEvents.
            output = service.baseInvoke(input);

        } catch (ServiceException ex) {
            exc = ex;
            if (state != null && state.getExceptionEvents()) {
                // A ServiceException is rethrown only when exception events are on; otherwise it
                // is swallowed and an empty output is returned.
                throw ex;
            }

        } catch (Exception t) {
            exc = t;
            if (state != null) {
                if (state != null && state.getExceptionEvents()) {
                    // Other exceptions are turned into error details instead of being thrown, and
                    // that result is returned as the output.
                    return ErrorManager.handleError(t, service, Values.use(input));
                }
            }
        } finally {
            // Update the statistics
            if (exc == null) {
                // The finally block runs on every exit, including the rethrow and the early error
                // return, so statistics always end with success or failure status.
                Statistics.endInvoke(svcName, time, Statistics.createStatus(InvokeState.getCurrentState()));
            } else {
                Statistics.endInvoke(svcName, time, Statistics.createStatus(exc));
            }

            if (state != null && saved != null) {
                state.setIContext(saved);
            }
            InvokeState.setCurrentService(saveSvc);

            // Re-enable audit settings, on the rethrow and the error return as well
            if (state != null) {
                state.setAuditEvents(auditEvents);
                state.setExceptionEvents(exceptionEvents);
            }
        }

        // A swallowed failure or a null result from the service both leave output null, which
        // becomes an empty IData.
        if (output == null)
            output = IDataFactory.create(0);

        return output;
    }

    /**
     * Invoke the given service object through the default invoke manager.
     *
     * @param service   The service object to invoke.
     * @param pipe      The 'pipeline' of Values for the service.
     * @param reinvoke  Is this call part of a re-invoke chain?
     *
     * @return The IData from the service.
     *
     * @exception Exception
     *                     Thrown if an error occurred during the invocation.
     */
    public static IData invoke(BaseService service, IData pipe, boolean reinvoke) throws Exception {
        // This only logs the full service name before handing the call to the invoke manager.
        JournalLogger.logDebugPlus(3, 5, 15, service.getNSName().getFullName());

        InvokeManager invokeManager = InvokeManager.getDefault();
        return invokeManager.invoke(service, pipe, reinvoke);
    }
    
    /**
     * Invoke the given service object through the default invoke manager.
     *
     * @param service             The service object to invoke.
     * @param pipe                The 'pipeline' of Values for the service.
     * @param reinvoke            Is this call part of a re-invoke chain?
     * @param fromCircuitBreaker  True, if REST API call forwarded by Circuit Breaker. 
     * 							  False otherwise.
     *
     * @return The IData from the service.
     *
     * @exception Exception 
     * 					  Thrown if an error occurred during the invocation.
     */
    public static IData invoke(BaseService service, IData pipe, boolean reinvoke,
    		boolean fromCircuitBreaker) throws Exception {
        JournalLogger.logDebugPlus(3, 5, 15, service.getNSName().getFullName());

        InvokeManager invokeManager = InvokeManager.getDefault();
        // Same as the three-argument form, but also passes whether the call was forwarded by the
        // circuit breaker.
        return invokeManager.invoke(service, pipe, reinvoke, fromCircuitBreaker);
    }

    /**
     * Send a notification letter.
     *
     * @param error        Contains output from handleError.
     */
    public static void oldExceptionHandler(IData error) {
        // Report all the errors
        logAllErrors(error);

        // Errors are always logged; mail is sent only when an address was configured at init.
        if (mailto != null) {
            // Send the error by mail
            IDataCursor cursor = error.getCursor();
            // The subject holds the error type and localized message, and the body holds the error
            // dump.
            Server.sendMail("ServerError: (" + IDataUtil.getString(cursor, "errorType") + ": " + IDataUtil.getString(cursor, "localizedError") + ")",
            		IDataUtil.getString(cursor, "errorDump"));
            cursor.destroy();
        }
    }

    /**
     * Log each level of error.
     *
     * @param error  Detailed error information in IData format.
     */
    private static void logAllErrors(IData error) {
        if (error != null) {
            IDataCursor cursor = error.getCursor();
            Server.logError(IDataUtil.getString(cursor, "errorDump"), IDataUtil.getString(cursor, "error"));
            // Walks the nested errorInfo chain, logging each level, and stops at the first level
            // that has no errorInfo.
            logAllErrors(IDataUtil.getIData(cursor, "errorInfo"));
            cursor.destroy();
        }
    }

    /**
     * Process thrown exception.
     *
     * @param ex The Exception to be handled.
     *
     * @return   Detailed error information in Values format.
     * @deprecated
     */
    @Deprecated
    public static Values handleError(Throwable ex) {
        return ErrorManager.handleError(ex, null, null, null);
    }

    /**
     * Process thrown exception.
     *
     * @param ex         The Exception to be handled.
     * @param exService  Name of the service under whose control the exception occurred
     *                   (may be null).
     *
     * @return Detailed error information in Values format.
     * @deprecated
     */
    @Deprecated
    public static Values handleError(Throwable ex, String exService) {
        return ErrorManager.handleError(ex, exService, null, null);
    }

    /**
     * Process thrown exception.
     *
     * @param ex      The Exception to be handled.
     * @param service The service object associated with the exception.
     * @param pipe    The service pipeline.
     *
     * @return Detailed error information in Values format.
     * @deprecated
     */
    @Deprecated
    public static Values handleError(Throwable ex, BaseService service, Values pipe) {
        return ErrorManager.handleError(ex, null, service, pipe);
    }

    /**
     * Process thrown exception.
     * <P>
     *
     * @param ex         Exception thrown.
     * @param exService  Name of service (null okay).
     * @param service    Service object (null okay).
     * @param pipe       Values upon entry to the service (null okay).
     *
     * @return Detailed exception information in Values format.
     * @deprecated
     */
    @Deprecated
    public static Values handleError(Throwable ex, String exService, BaseService service, Values pipe) {
        return ErrorManager.handleError(ex, exService, service, pipe);
    }

    /**
     * See if a user may invoke a specific service.
     * <P>
     *
     * @param user     User being tested.
     * @param service  Service being tested.
     *
     * @return True if the user may invoke the service.
     * @deprecated
     */
    @Deprecated
    public static boolean permitInvoke(User user, NSService service) {
        return ACLManager.permitInvoke(user, service);
    }

    /**
     * Get ACL group for the specified name.
     * <P>
     *
     * @param name     Node name whose ACL we want.
     * @param service  Result values passed to the ACL lookup.
     *
     * @return The ACL group name.
     * @deprecated
     */
    @Deprecated
    public static String getAclGroup(String name, Values service) {
        return ACLManager.getAclGroup(name, service);
    }

    /**
     * Get default ACL group for the specified name.
     *
     * @param key Node name whose ACL we want.
     *
     * @return The ACL group name.
     * @deprecated
     */
    
    @Deprecated
    public static String getAuthAclGroup(String key) {
        return ACLManager.getAuthAclGroup(key);
    }

    /**
     * Get ACL group for the specified name.
     *
     * @param key Node name whose ACL we want.
     *
     * @return The ACL group name.
     * @deprecated
     */
    @Deprecated
    public static String getAclGroup(String key) {
        return ACLManager.getAclGroup(key);
    }


    /**
     * Set the associated ACL of the name given.
     * <P>
     *
     * @param key      Node name to be mapped.
     * @param aclGroup ACL that should be used.
     *
     * @return The previous ACL if any.
     * @deprecated
     */
    @Deprecated
    public static String setAclGroup(String key, String aclGroup) {
        return ACLManager.setAclGroup(key, aclGroup);
    }

    /**
     * Determine if the current ACL group name is being used in ACL map.
     * <P>
     *
     * @param aclGroup ACL group name to check.
     *
     * @return True if the specified ACL group name is in use (exists).
     * @deprecated
     */
    @Deprecated
    public static boolean aclInUse(String aclGroup) {
        return ACLManager.aclInUse(aclGroup);
    }

    /**
     * Delete an ACL group from the ACL map.
     *
     * @param aclGroup The name of the ACL group to delete.
     *
     * @exception IOException
     *                If an I/O error occurred.
     * @deprecated
     */
    @Deprecated
    public static void deleteAclFromMap(String aclGroup) throws IOException {
        ACLManager.deleteAclFromMap(aclGroup);
    }

    /**
     * Save the current ACL map to the file given.
     *
     * @param aclFile The destination ACL file name.
     *
     * @return True if saved successfully.
     * @deprecated
     */
    @Deprecated
    public static boolean saveAclMap(File aclFile) {
        boolean result = false;
        try {
            // Any IOException during the save is swallowed, so callers see only false.
            result = ACLManager.saveAclMap(aclFile);
        } catch (IOException ex) {
            // Ignore
        }

        return result;
    }
}
