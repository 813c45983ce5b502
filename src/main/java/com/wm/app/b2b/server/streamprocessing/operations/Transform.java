/*
 * Runs one mapping service per stream event and reports whether it succeeded and how long it took.
 * performOperation first binds the shared invoke state to the current thread, then calls invoke
 * with the service name from the config. invoke looks the service up in the namespace, obtains the
 * default InvokeManager, builds audit info from the processing rules and times only the service
 * call itself. A failure of the lookup or of the call is recorded in the result, logged as an
 * error and rethrown to the caller.
 */
package com.wm.app.b2b.server.streamprocessing.operations;

import com.wm.app.b2b.server.AuditRuntimeInfo;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.UnknownServiceException;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.StreamingBundle;
import com.wm.app.b2b.server.resources.UnknownServiceExceptionBundle;
import com.wm.app.b2b.server.streaming.StreamingSubsystemException;
import com.wm.app.b2b.server.streamprocessing.ProcessingRules;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.streamprocessing.operations.IntermediateConfig;
import com.wm.streamprocessing.operations.TransformConfig;
import com.wm.util.JournalLogger;

/**
 * An intermediate operation that invokes a mapping service for each event.
 */
public class Transform extends Intermediate {
    /**
     * Supplies the operation type, its type data, the name of the service to call and the
     * validation rules.
     */
    private final TransformConfig config;

    public Transform(final TransformConfig config) {
        this.config = config;
    }

    @Override
    public IntermediateConfig.OperationType getType() {
        return config.getType();
    }

    public IData getTypeData() {
        return config.getTypeData();
    }

    @Override
    public IntermediateOperationResult performOperation(IData event, ProcessingRules rules,
            InvokeState sharedState) throws Exception {
        // Starts as a failure with zero duration; it is marked successful only after invoke
        // returns normally.
        IntermediateOperationResult result = new IntermediateOperationResult(false, 0L);
        // Binds the caller's shared invoke state so the service runs under it. A ServerThread
        // holds the state directly, and any other thread receives it through a thread-local.
        if (Thread.currentThread() instanceof ServerThread) {
            ServerThread svr_thread = (ServerThread)Thread.currentThread();
            svr_thread.setInvokeState(sharedState);
        }else{
            InvokeState.setStateInThreadLocal(sharedState); 
        }

        // Taken before the service lookup, so the failure duration also covers the lookup and any
        // error that invoke raises early.
        long startTime = System.currentTimeMillis();
        
        try {
            // On success, the recorded duration is the value invoke measured around the service
            // call alone, which leaves out the namespace lookup.
            long duration = invoke(config.getServiceName(), event, rules);
            result.setIntermediateOpDurationMs(duration);
            result.setSuccess(true);

            JournalLogger.logDebugPlus(2, 120, 180, new Object[] { rules.getName(), config.getServiceName(),
                    Boolean.valueOf(rules.useParallelStreams()) });

            return result;
        } catch (Exception e) {
            long endTime = System.currentTimeMillis();

            // For example, a start at 1000 ms and a failure caught at 1040 ms give a duration of
            // 40 ms.
            long duration = endTime - startTime;

            result.setIntermediateOpDurationMs(duration);
            result.setSuccess(false);
            result.setErrorOccurred(true);
            result.setErrorMessage(e.getMessage());

            String msg = "MAP Operation failed while invoking mapping service " + config.getServiceName()
                    + "; errorInfo: " + e.getMessage();

            JournalLogger.logError(998, 180, msg);

            // Rethrown after logging, so the caller sees the original exception.
            throw e;
        }
    }

    /**
     * Invoke the specified service.
     * 
     * 
     * @param svc
     *            The service to invoke.
     * @param inputs
     *            The service input pipeline.
     * @param rules
     *            The processing rules.
     * @return The duration of the service invocation in milliseconds.
     * @throws Exception
     *             If there was an error while invoking the service.
     */
    private long invoke(NSName svc, IData inputs, ProcessingRules rules) throws Exception {
        // An unknown service name fails here, before any audit info is built or any timing starts.
        BaseService baseService = Namespace.getService(svc);
        if (baseService == null) {
            throw new UnknownServiceException(UnknownServiceExceptionBundle.class,
                    UnknownServiceExceptionBundle.UNKNOWN_SERVICE, "", svc.toString());
        }

        InvokeManager invokeManager = InvokeManager.getDefault();
        if (invokeManager != null) {
            // Get an AuditRuntimeInfo object for the service.
            AuditRuntimeInfo art = AuditRuntimeInfo.createAuditRuntimeInfo(rules.getAuditNSNode(), baseService);
            // The timing wraps only the InvokeManager call, so creating the audit info is not
            // counted in the returned duration.
            long startTime = System.currentTimeMillis();
            invokeManager.invoke(svc, inputs, art);
            long endTime = System.currentTimeMillis();
            long duration = endTime - startTime;

            return duration;
        } else {
            // Oops. We should be able to get an InvokeManager
            throw new StreamingSubsystemException(StreamingBundle.TRIGGER_UNEXPECTED_ERROR,
                    new String[] { rules.getName(),
                            "[invokeService] can't get a reference to the InvokeManager." });
        }
    }

    public void validate() {
        config.validate();
    }
}
