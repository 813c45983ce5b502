/*
 * Checks a service's pipeline against its declared input signature before the rest of the invoke
 * chain runs, and against its output signature afterwards. Output is checked only if the status
 * carries no exception. Each direction is checked only when the service's option for it is 2, and
 * a failed check throws a ServiceException.
 */
package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.resources.FlowExceptionBundle;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.schema.Validator;
import com.wm.lang.schema.ValidatorOptions;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;

import java.util.Iterator;

public class ValidateProcessor
implements InvokeChainProcessor {
    private static final int VALIDATE_IN = 0;
    private static final int VALIDATE_OUT = 1;
    static boolean running;

    public ValidateProcessor() {
        ValidateProcessor.init();
    }

    static synchronized void init() {
        if (running) {
            return;
        }
        JournalLogger.logInfo(20, 25);
        running = true;
    }

    public void process(Iterator chain, BaseService se, IData pipeline, ServiceStatus status) throws ServerException {
        // Invalid input throws here, so no later processor and not the service itself runs.
        ValidateProcessor.validateData(se, pipeline, 0);
        if (chain.hasNext()) {
            ((InvokeChainProcessor)chain.next()).process(chain, se, pipeline, status);
        }
        ValidateProcessor.validateData(se, pipeline, 1, status);
    }

    /**
     * Skips output validation once the service has failed, so a validation error does not replace
     * the service's own error.
     */
    private static void validateData(NSService se, IData data, int opt, ServiceStatus status) throws ServerException {
        if (status.getException() != null) {
            return;
        }
        ValidateProcessor.validateData(se, data, opt);
    }

    private static void validateData(NSService se, IData data, int opt) throws ServerException {
        boolean inOpt = opt == 0;
        int vo = inOpt ? se.getInputValidatorOptions() : se.getOutputValidatorOptions();
        // Any other option value turns validation off for that direction.
        if (vo == 2) {
            NSRecord nsr = inOpt ? se.getSignature().getInput() : se.getSignature().getOutput();
            ValidatorOptions vtorOpts = Validator.getDefaultOptions();
            Validator vtor = Validator.create(data, nsr, vtorOpts);
            vtor.setLocale(InvokeState.getCurrentLocale());
            vtor.setNamespace(Namespace.current());
            IData val = null;
            try {
                // A failure inside the validator itself is wrapped in a ServiceException, kept
                // apart from an invalid-data result.
                val = vtor.validate();
            }
            catch (Exception e) {
                throw new ServiceException(e);
            }
            IDataCursor ic = val.getCursor();
            boolean valid = false;
            // A result with no isValid entry counts as invalid.
            if (ic.first("isValid")) {
                valid = IDataUtil.getBoolean(ic);
            }
            ic.destroy();
            if (!valid) {
                Object[] subs = new Object[]{se.getNSName().getFullName(), FlowInvoke.getValidationMsgs(val)};
                // With this property on, which is the default, input failures carry HTTP status
                // 400; output failures never do.
                boolean http400BadReq = Config.getBooleanProperty(true, "watt.server.http.return400forInvalidInput");
                if (http400BadReq && inOpt) {
                    ServiceException serviceEx = new ServiceException(FlowExceptionBundle.class, FlowExceptionBundle.FAILED_INPUT_VALIDATION, "", subs);
                    serviceEx.setStatusCode(400);
                    throw serviceEx;
                }
                throw new ServiceException(FlowExceptionBundle.class, inOpt ? FlowExceptionBundle.FAILED_INPUT_VALIDATION : FlowExceptionBundle.FAILED_OUTPUT_VALIDATION, "", subs);
            }
        }
    }
}
