/*
 * Records server errors as audit records and serves them back for display. writeLog builds a
 * record from the stack trace, message, service name and the current invoke's call stack. It
 * publishes the record through the invoke's audit runtime, or a server runtime with a pushed
 * context, and then notifies ErrorEvent subscribers. getLogEntries reads stored records and splits
 * their multi-line fields into arrays of lines. Failures while writing go to the journal instead
 * of being thrown.
 */
package com.wm.app.b2b.server.audit;

import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditRuntime;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.audit.util.FedRampAuditFieldUtil;
import com.wm.app.b2b.server.event.ErrorEvent;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.util.Iterator;
import java.util.Stack;
import java.util.StringTokenizer;

public class ErrorAuditLogger extends AbstractAuditLogger {

    public ErrorAuditLogger() throws AuditException {
        super("Error Logger");
    }

    /**
     * Read error audit entries from the source based on the request parameters.
     * @param numLines Number of lines to read.
     * @param reverse Start retrieving from the end of the source if true.
     *                Retrieve from the beginning of the source if false.
     * @param startDate The date to start the read.
     * @param endDate The date to stop the read.
     * @return The requested error entries, with message, stack trace and
     *         service stack split into lines.
     */
    @Override
    public IData[] getLogEntries(int numLines, boolean reverse, String startDate,
			      String endDate) throws AuditException {
        // Read the entries
        IData[] entries = auditReader.readAuditEntries(numLines, reverse,
                                                       startDate, endDate);

       
        // Each record is edited in place, so the returned array is the one the reader produced.
        for (IData entry : entries) {
            IDataCursor cursor = entry.getCursor();

            // Only fields that are present are converted, and each value is replaced by a String[]
            // of its lines.
            if (cursor.first("ErrorMessage")) {
                String msg = (String)cursor.getValue();
                cursor.setValue(stringToArray(msg));
            }

            if (cursor.first("ErrStackTrace")) {
                String stack = (String)cursor.getValue();
                cursor.setValue(stringToArray(stack));
            }

            if (cursor.first("ServiceStack")) {
                String stack = (String)cursor.getValue();
                // A null ServiceStack stays null here, whereas a null message or stack trace
                // becomes an empty array through stringToArray.
                cursor.setValue(stack == null ? (Object)null : stringToArray(stack));
            }
            
            AuditUtils.replaceNullValue(cursor, "ParentContextID");

            cursor.destroy();
        }

        return entries;
    }

    /**
     * Helper method to convert a string into a string array based on newline
     * characters
     */
    private String[] stringToArray(String str) {
        // StringTokenizer skips empty tokens, so blank lines are dropped: "a\n\nb\n" yields
        // {"a","b"}. A carriage return before a newline stays at the end of its line.
        String[] arr;
        if (str == null) {
            arr = new String[0];
        } else {
            StringTokenizer tokenizer = new StringTokenizer(str, "\n");
            int lines = tokenizer.countTokens();

            arr = new String[lines];
            for (int j = 0; j < lines; ++j) {
                arr[j] = tokenizer.nextToken();
            }
        }
        return arr;
    }

    /**
     * Constructs a error record and writes it to the log.
     * @param stackTrace A stack trace representing the error.
     * @param message An error message.
     * @param nodeName The node name of the service that is producing the error,
     * or null.
     */
    public void writeLog(String stackTrace, String message, String nodeName) {
        
        // No record is produced when the logger is disabled or the current invoke has exception
        // events turned off.
        if(!isLoggerEnabled()) {
            return;
        }
        
        IAuditRuntime auditRt = null;
        InvokeState invokeState = InvokeState.getCurrentState();
        if (invokeState != null) {
            if (!invokeState.getExceptionEvents()) {
                return;
            }
            auditRt = invokeState.getAuditRuntime();
        }

        IData audit = null;
        // Without a runtime, or with an empty context stack, the server-level runtime is used and
        // a new context is pushed before publishing.
        try {
            // If there is no audit runtime or it has no context, create a new context
            if (auditRt == null ||
                auditRt.getContextStack().length < 1) {
                auditRt = AuditLogManager.getAuditRuntime();
                auditRt.pushContext();
            }
         
            audit = IDataFactory.create();
            IDataCursor cursor = audit.getCursor();

            // Set error mandatory fields
            cursor.insertAfter("AuditRecordType","com.wm.app.b2b.server.audit.type.ErrorRecordType");

            byte[] barray = null;
            if (stackTrace != null) {
                cursor.insertAfter("ErrStackTrace", stackTrace);
            }
            if (message != null) {
                cursor.insertAfter("ErrorMessage", message);
            }
            if (nodeName != null) {
                cursor.insertAfter("ServiceName", nodeName);
            }
            // getServiceStack returns null when there is no invoke state or no recorded call
            // stack, so the field is omitted.
            String svcStack = getServiceStack(invokeState);
            if (svcStack != null) {
                cursor.insertAfter("ServiceStack", svcStack);
            }
            FedRampAuditFieldUtil.addFedRampAuditFieldsValues(cursor);
            cursor.destroy();

            // Publish the audit record
            auditRt.publishAudit(audit);

            // Send the ErrorEvent if there are subscribers
            if (EventManager.hasSubscribers("com.wm.app.b2b.server.event.ErrorEvent")) {
                ErrorEvent event = new ErrorEvent(stackTrace, message,
                                                  nodeName);
                EventManager.sendEvent(event);
            }
        } catch (AuditException ae) {
            if (audit == null) {
                JournalLogger.logError(9998, 95,new Object[] {Strings.getErrorText(ae, false)});
            } else {
                JournalLogger.logError(10, 95,new Object[] {ae.getLocalizedMessage(), audit, Strings.getErrorText(ae, false)});
            }
        } catch (Exception e) {
            JournalLogger.logError(9998, 95,Strings.getErrorText(e, false));
        }
    }

    /**
     * Convenience method for extracting the call stack of a given state
     */
    private String getServiceStack(InvokeState invokeState) {
        // Builds one line per frame from $errorInfo/$callStack: the $service value, followed by
        // $currentPath in parentheses when the path is not empty. For example, service svc with
        // path /x gives "svc(/x)", and frames are joined by newlines.
        if (invokeState == null) {
            return null;
        }

        StringBuffer output = new StringBuffer();

        Values errorInfo = invokeState.getErrorInfo();
        if (errorInfo != null) {
            IData ei = (IData)errorInfo.get("$errorInfo");
            IDataCursor eiCursor = ei.getCursor();
            Stack<Values> callStack = (Stack<Values>)IDataUtil.get(eiCursor,
                                                                   "$callStack");
            eiCursor.destroy();

            if (callStack != null && callStack.size() > 0) {
                Values stackFrame;
                String path;
                for (Iterator<Values> i = callStack.iterator(); i.hasNext();) {
                    stackFrame = i.next();
                    if (output.length() > 0) {
                        output.append('\n');
                    }
                    output.append(stackFrame.get("$service"));
                    path = stackFrame.getString("$currentPath");
                    if (!"".equals(path)) {
                        output.append('(');
                        output.append(stackFrame.get("$currentPath"));
                        output.append(')');
                    }
                }
            }
        }

        // An empty result becomes null, so writeLog leaves out ServiceStack.
        return output.length() == 0 ? null : output.toString();
    }
}
