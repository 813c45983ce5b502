/*
 * Turns a Throwable raised while a service runs into nested Values, reports it, and trims it for
 * responses. handleError builds an outer map with message, type, dump and context ID, plus an
 * inner "$errorInfo" map with user, service, time, pipeline, details and one nested "$errorInfo"
 * per wrapped cause. processError calls handleError and then drives statistics, invoke-state
 * storage, audit logging, mail, alerts and events. dataToErrorInfo and formatRecursiveData walk
 * that chain into ErrorInfo objects, while getExceptionResponseLevel and removeErrorDetails strip
 * fields according to a system property.
 */
package com.wm.app.b2b.server;

import com.wm.app.audit.IAuditRuntime;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSService;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedException;
import com.wm.util.SpecifiedLocale;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

/**
  * ErrorManager is a utility class designed to take a Throwable
  * that gets thrown by the evaluation of a flow service and to format
  * it into an IData object suitable for logging and exporting to other
  * services.
  */
public class ErrorManager {

	static final boolean debug = false;
        
        /**
         * Response level used when sending back an exception, read from the
         * property "watt.server.http.returnException".
         * Possible values:
         * true or verbose - returns error dump that includes stack trace.
         * false or brief - no error dump.
         * webMethods - verbose if the "User-Agent" is "webMethods" or the configured
         * user agent, otherwise message only.
         * anything else - message only.
         */
        
        public enum EXCEPTION_RESPONSE_LEVEL {
            MESSAGE, BRIEF, VERBOSE;
        }

	/**
	  * Time stamp format
	  */
static final DateTimeFormatter errorDateFormat = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss.SS");
	/**
	 * Expects the outer map from handleError and formats its "$errorInfo" entry, so passing the
	 * inner map directly would find no such key at the top level. A null argument or a missing
	 * entry both give null, and the cursor is released before the recursion starts.
	 */
	public static ErrorInfo dataToErrorInfo( IData errorInfo,String fullErrorDump ) {
            if (errorInfo == null) {
                return null;
            }   
            IDataCursor ic = errorInfo.getCursor();
            IData errorDetail = IDataUtil.getIData( ic, "$errorInfo" );
            ic.destroy();
            return formatRecursiveData(errorDetail, fullErrorDump);
	}
        
        /**
         * Formats the error details.
         */
        protected static ErrorInfo formatRecursiveData(IData errorDetail, String fullErrorDump) {
            // Returning null here is what ends the recursion once a level has no nested
            // "$errorInfo".
            if (errorDetail == null) {
                return null;
            }
            ErrorInfo errorInfoFormatted = (ErrorInfo) ErrorInfo.create();

            IDataCursor ic = errorDetail.getCursor();
		
            Date time = (Date)IDataUtil.get( ic, "$time");
            String user = IDataUtil.getString( ic, "$user");
            String service = IDataUtil.getString( ic, "$service" );
            String errorMsg = IDataUtil.getString( ic, "$error" );
            String locErrorMsg = IDataUtil.getString( ic, "$localizedError" );
            String errorType = IDataUtil.getString( ic, "$errorType" );
                
            Vector errorStack = (Vector)IDataUtil.get( ic, "$callStack" );
            IData pipeline = (IData)IDataUtil.get( ic, "$pipeline" );
            IData details = (IData)IDataUtil.get( ic, "$details");
            // The dump is resolved only once, from the argument or else this level's "$errorDump",
            // and then passed down unchanged, so every nested ErrorInfo carries the outermost dump
            // rather than its own.
            if (fullErrorDump == null) {
                fullErrorDump = IDataUtil.getString( ic, "$errorDump" );
            }
                        
		// The pattern keeps two fractional-second digits, so 14:05:09.123 prints as 14:05:09.12,
		// in the JVM default zone. A missing "$time" falls back to the current time, so the field
		// is always filled.
		if (time != null) {				
                    errorInfoFormatted.setTime(errorDateFormat.format(ZonedDateTime.ofInstant(time.toInstant(), ZoneId.systemDefault())));
		} else {
                    errorInfoFormatted.setTime(errorDateFormat.format(LocalDateTime.ofInstant(Instant.now(), ZoneId.systemDefault())));
		}
                errorInfoFormatted.setErrorMsg(errorMsg);
                errorInfoFormatted.setLocalizedMsg(locErrorMsg);
                errorInfoFormatted.setErrorType(errorType);
                errorInfoFormatted.setErrorDump(fullErrorDump);
                errorInfoFormatted.setUser(user);
                errorInfoFormatted.setService(service);
                errorInfoFormatted.setPipeline(pipeline);
                errorInfoFormatted.setErrorDetails(details);

                // The session ID and thread name come from the thread doing the formatting, with
                // "system" when that thread has no session.
                String ssnid;
                Session context =
                        com.wm.app.b2b.server.InvokeState.getCurrentSession();
                if (context != null) {
                    ssnid = context.getSessionID();
                } else {
                    ssnid = "system";
                }
                errorInfoFormatted.setSSNID(ssnid);
                errorInfoFormatted.setTID(Thread.currentThread().getName());
                // Each call-stack entry becomes a two-field record of service and flowStep, copied
                // in stack order. A missing "$currentPath" becomes "", so flowStep is never null,
                // though service may be.
                if (errorStack != null) {
                    int count = errorStack.size();
                    IData[] eStack = new IData[count];
                    Enumeration e = errorStack.elements();
                    int i = 0;
                    while (e.hasMoreElements()) {
                        IData v = (IData)e.nextElement();
                        IDataCursor ivc = v.getCursor();

                        Object flowStep = IDataUtil.get(ivc, "$currentPath");
                        if (flowStep==null) {
                            flowStep = "";
                        }
                        
                        Object[][] fields = {
                            { "service", IDataUtil.get( ivc, "$service" ) },
                            { "flowStep", flowStep }
                        };
                        ivc.destroy();
                        eStack[i] = IDataFactory.create(fields);
                        i++;
                    }
                    errorInfoFormatted.setCallStack(eStack);
                }
                // The nested entry is read before the cursor is destroyed; the recursive call then
                // adds one ErrorInfo level per wrapped cause.
                IData nestedErrorDetail = IDataUtil.getIData(ic, "$errorInfo");
		ic.destroy();

                errorInfoFormatted.setNestedErrorInfo(formatRecursiveData(nestedErrorDetail, fullErrorDump));

               
            return errorInfoFormatted;
	}

    /**
     * These overloads pass null for what they lack: with no BaseService the service name falls
     * back to the invoke state, and with no input no pipeline is stored.
     */
    public static Values handleError(Throwable e) {
        return handleError(e, null, null, null);
	}

    public static Values handleError(Throwable e, String url) {
        return handleError(e, url, null, null);
	}

    public static Values handleError(Throwable e, BaseService se, Values input) {
        return handleError(e, null, se, input);
    }
        
    /**
     * status must be non-null, since the top-service check further down is evaluated on every
     * call, not only on server threads.
     */
    public static void processError(Throwable t, BaseService se, IData pipeline, ServiceStatus status) {
        // Boolean.getBoolean is true only when the property equals "true" ignoring case, so by
        // default every error is counted, per service when se is known.
        boolean serviceErrorsAsLogged =
				Boolean.getBoolean("watt.server.serviceErrorsAsLogged");
                
			if (!serviceErrorsAsLogged) {
				if (se != null) {
					Statistics.addServiceError(se.getNSName());
				} else {
					Statistics.addServiceError();
				}
			}
            Values errorValues = handleError(t, null, se, Values.use(pipeline));
            boolean isDeveloper=false;
            boolean isServerThread = false;
            User u = null;
            // A current InvokeState marks a server thread; only then are the user, stored error
            // info, audit log, mail, alerts and exception events considered.
            InvokeState state = InvokeState.getCurrentState();
            ErrorInfo ei;
            if (state != null) {
                isServerThread = true;
            }
            if (isServerThread) {
                u = state.getUser();
            }
            // Membership in either the Developers or the Administrators group counts as developer;
            // the flag goes to setErrorInfo.
            if (u != null) {
                isDeveloper = ((u.hasMember(UserManager.getGroup("Developers")))
                                    || (u.hasMember(UserManager.getGroup("Administrators"))));
            }
            // On a server thread the formatted info is read back from the state after setErrorInfo
            // stores the values; elsewhere it is built directly from the values with no override
            // dump.
            if (isServerThread) {
                state.setErrorInfo(errorValues, isDeveloper);
                ei = state.getErrorInfoFormatted();
            } else {
                ei = ErrorManager.dataToErrorInfo(errorValues, null);
            }
            // The audit log is written only when exception events are enabled, then for the
            // top-level service or, with watt.server.deprecatedExceptionLogging set to "true", for
            // every level.
            if (isServerThread && state.getExceptionEvents()) {
                boolean redundantLogging =
                        Boolean.getBoolean("watt.server.deprecatedExceptionLogging");
                if (redundantLogging || status.isTopService()) {
                    AuditLogManager.errorLog(t);
                }
            }
            String svcname = se != null ? se.getNSName().getFullName() : null;
			// Mail and alerts need the top-level service on a server thread with exception events
			// enabled, and then either an enabled service-error alert channel or a non-blank
			// watt.server.serviceMail.
			if (status.isTopService() && isServerThread &&
					state.getExceptionEvents()) {

				boolean emissionEnabled =
						Server.isEmissionEnabled(com.talrero.is.alert.AlertConstants.Channel.ServiceError.getId());
				String to = Config.getProperty("watt.server.serviceMail");
				if (emissionEnabled || (to != null && to.trim().length() > 0)) {
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss z");
					Date date = new Date(System.currentTimeMillis());
					String now = simpleDateFormat.format(date);
					String body= "";
					// Services whose full name does not start with "wm." get a header line with
					// name and time before the dump; "wm." services get the bare dump; with no
					// service the body stays empty.
					if (svcname != null && !svcname.isEmpty() && !svcname.startsWith("wm.")) {
						body = "Service Error : " + svcname +
							" occurred at " + now + "\n " +
								ei.getErrorDump();
					} else if (svcname != null && !svcname.isEmpty()) {
                                            body = ei.getErrorDump();
                                        }
					String subj = "Service Error: (" +
							   ei.getErrorType() + ": " + ei.getErrorMsg() + ")";
					// A 250-character subject keeps its first 200 characters plus "...", giving
					// 203.
					if (subj.length() > 200) {
						StringBuffer subjBuf = new StringBuffer(subj.substring(0, 200));
						subjBuf.append("...");
						subj = subjBuf.toString();
					}
					// Mail and alert are decided separately, and either or both are sent with the
					// same subject and body.
					if (to != null && to.trim().length() > 0) {
						Server.sendMail(to, subj, body);
					}
					if (emissionEnabled) {
						Server.emitAlert(com.talrero.is.alert.AlertConstants.Channel.ServiceError.getId(),
							com.talrero.is.alert.AlertConstants.Severity.Error,
							subj,
							body);
					}
				}
			}

            // An ExceptionEvent needs a server thread, at least one subscriber and exception
            // events enabled.
            if (isServerThread && com.wm.app.b2b.server.event.EventManager.hasSubscribers("com.wm.app.b2b.server.event.ExceptionEvent") && state.getExceptionEvents()) {
                com.wm.app.b2b.server.event.ExceptionEvent xv = 
                                new com.wm.app.b2b.server.event.ExceptionEvent(ei, svcname);
                com.wm.app.b2b.server.event.EventManager.sendEvent(xv);
            }
            // The AlarmEvent does not need a server thread: it fires for a ServerException of
            // severity 1 when alarm subscribers exist, with text "class name: message" and session
            // "system" if there is none.
            if (com.wm.app.b2b.server.event.EventManager.hasSubscribers("com.wm.app.b2b.server.event.AlarmEvent") && t instanceof com.wm.util.ServerException && (((com.wm.util.ServerException)t).getSeverity() == 1)) {

                String ssnid;
                Session context =
                        com.wm.app.b2b.server.InvokeState.getCurrentSession();
                if (context != null) {
                    ssnid = context.getSessionID();
                } else {
                    ssnid = "system";
                }
                com.wm.app.b2b.server.event.AlarmEvent alrm =
                        new com.wm.app.b2b.server.event.AlarmEvent(new Date(), svcname, ssnid, ((com.wm.util.ServerException)t).getClass().getName() + ": " + t.getMessage());
                com.wm.app.b2b.server.event.EventManager.sendEvent(alrm);

            }
    }    
	/**
	  * Wrap a throwable instance in an IData for export to
	  * other services.
	  */
	public static Values handleError(Throwable e, String url, BaseService se, 
                                        Values input) {
            // Two maps are built: v is returned, and errorInfo is nested under its "$errorInfo";
            // "$error", "$errorType" and "$errorDump" go into both.
            String errorString = e.getMessage();
            String eType = e.getClass().getName();
            String eMsg = null;
		
            // get error message depending on context
            String locError;

            InvokeState state = InvokeState.getCurrentState();
            // For SpecifiedLocale exceptions the localized text uses the session locale when a
            // session exists, otherwise the JVM default.
            if (e instanceof SpecifiedLocale) {
                Locale loc = Locale.getDefault();
                if (state != null) {
                    Session session = state.getSession();
                    if (session != null) {
                        loc = session.getLocale();
                    }
                }
                locError = ((SpecifiedLocale)e).getLocalizedMessage( loc );
            } else {
                locError = e.getLocalizedMessage();
            }
		
            Values errorInfo = new Values();
            Values v = new Values();
            v.put("$error",errorString);

            v.put("$errorType", eType);
			
            eMsg = Server.getErrorText(e);

            // ServerException and RuntimeException get the full text from Server.getErrorText; any
            // other type gets "type:localized message", e.g. "java.io.IOException:disk full".
            if (e instanceof com.wm.util.ServerException) {
                v.put("$errorDump", eMsg);
                errorInfo.put("$errorDump", eMsg);
            } else if (e instanceof RuntimeException) {
                v.put("$errorDump", eMsg);
                errorInfo.put("$errorDump", eMsg);
            } else {
                String ShortDump = eType + ":" + locError;
                v.put("$errorDump", ShortDump);
                errorInfo.put("$errorDump", ShortDump);					
            }

            // put both error string and localized error string
            errorInfo.put("$error",errorString);
            errorInfo.put("$localizedError", locError);
            errorInfo.put("$errorType", eType);
			
            // The BaseService argument wins, then the current state's service; with neither,
            // "$service" is absent.
            if (se != null) {
		errorInfo.put("$service",se.toString());
            } else if (state != null) {
		NSService nse = state.getService();
		if (nse != null) {
                    errorInfo.put("$service",nse.toString());
		}
            }
		
            // "$user" is stored as "" rather than left out when there is no user.
            String xv_user = "";
            User u = (state != null) ? state.getUser() : null;
            if (u != null) {
		xv_user = u.getName();
            }
            errorInfo.put("$user", xv_user);
            errorInfo.put("$time",new Date());
			
            // The pipeline is stored as the result of IDataUtil.deepClone; if that throws
            // IOException a warning is logged, "$pipeline" is omitted and handling continues.
            if (input != null) {
		try {
                    IData deepCopyOfPipeline = IDataUtil.deepClone(input);				
                    errorInfo.put("$pipeline",deepCopyOfPipeline);
		} catch (IOException ioe) {
                    JournalLogger.logWarning(9998, 62, ioe);
		}
            }
			
            // For LocalizedException and BasisRuntimeException the wrapped cause is handled
            // recursively and only its inner "$errorInfo" is attached, so A wrapping B wrapping C
            // yields A's info, then B's, then C's. Nested levels get no BaseService or pipeline,
            // only what the current state supplies.
            if (e instanceof LocalizedException) {
                LocalizedException le = (LocalizedException)e;
                errorInfo.put("$details", le.getErrorDetails());
                errorInfo.put("$errorMsgId",le.getMsgId());
                // handle nested throwables
                Throwable t = le.getWrappedException();
                if (t != null) {
                    Values nested = handleError(t);

                    errorInfo.put("$errorInfo", nested.get("$errorInfo"));
                }
            } else if (e instanceof com.wm.util.BasisRuntimeException) {
                com.wm.util.BasisRuntimeException bre =
                        (com.wm.util.BasisRuntimeException) e;
                errorInfo.put("$details", bre.getAsData());
                errorInfo.put("$errorMsgId", bre.getId());
                // handle nested throwables
                Throwable t = bre.getWrappedException();
                if (t != null) {
                    Values nested = handleError(t);

                    errorInfo.put("$errorInfo", nested.get("$errorInfo"));
                }
            } else if (e instanceof ValuesCodable) {
                ValuesCodable vc = (ValuesCodable)e;
                errorInfo.put("$details", vc.getValues());
            }
			
            v.put( "$errorInfo", errorInfo );
                
            // The context ID is "" when no audit runtime is available.
            String contextId = getContextId();
            v.put( "$contextID", contextId);
            v.setPrivate("$exception", e);
					
            return v;
	}
		
        /**
         * Finds the response level for the exception
         * @return EXCEPTION_RESPONSE_LEVEL
         */
        public static EXCEPTION_RESPONSE_LEVEL getExceptionResponseLevel() {
            EXCEPTION_RESPONSE_LEVEL level;
            // The property is read on every call with default "verbose", and the comparisons are
            // case-sensitive, so "Verbose" falls through to MESSAGE. A current state marked
            // isWmMessage forces VERBOSE whatever the property says.
            String returnException = System.getProperty("watt.server.http.returnException", "verbose");

            if (returnException.equals("true") || returnException.equals("verbose")	|| (InvokeState.getCurrentState() != null && InvokeState.getCurrentState().isWmMessage())) {
                level = EXCEPTION_RESPONSE_LEVEL.VERBOSE;
            } else if (returnException.equals("false") || returnException.equals("brief")) {
                level = EXCEPTION_RESPONSE_LEVEL.BRIEF;
            }else if (returnException.equals("webMethods")) { 
                    // The User-Agent header is checked only when the protocol info is a
                    // ProtocolState, and must equal the literal agent name or watt.net.userAgent
                    // exactly. Any other agent, no header value, or non-ProtocolState protocol
                    // info gives MESSAGE.
                    InvokeState state = InvokeState.getCurrentState();
                    ProtocolInfoIf pii = state == null ? null : state.getProtocolInfoIf();
                    if(pii instanceof ProtocolState) {
                        String agent = ((ProtocolState)pii).getRequestHeader().getFieldValue("User-Agent");
                        if (agent != null && (agent.equals("webMethods") || agent.equals(System.getProperty("watt.net.userAgent")))) {
                            level = EXCEPTION_RESPONSE_LEVEL.VERBOSE;
                        } else {
                            level = EXCEPTION_RESPONSE_LEVEL.MESSAGE;
                        }
                    } else {
                        level = EXCEPTION_RESPONSE_LEVEL.MESSAGE;
                    }
            }else {
                level = EXCEPTION_RESPONSE_LEVEL.MESSAGE;
            }
            return level;
        }
        
        /**
         * Removes the error details - error dump or whole error info - from the response
         * based on the exception response level.
         * 
         * Brief - removes the error dump, also from the nested error info.
         * Message - removes the error dump, error type and error info.
         * Verbose - keeps all error details and removes only the context ID.
         */
        public static void removeErrorDetails(Values output) {
            // At BRIEF the recursive call re-reads the level and strips the nested dump, walking
            // the whole "$errorInfo" chain. This needs "$errorInfo" to be a Values, as handleError
            // stores it. MESSAGE still keeps "$error" and "$contextID".
            EXCEPTION_RESPONSE_LEVEL responseLevel = getExceptionResponseLevel();
            if (responseLevel == EXCEPTION_RESPONSE_LEVEL.BRIEF) {
                output.remove("$errorDump");
                Values errorInfo = (Values) output.get("$errorInfo");
                if (errorInfo != null) {
                    ErrorManager.removeErrorDetails(errorInfo);
                }
            } else if (responseLevel == EXCEPTION_RESPONSE_LEVEL.MESSAGE) {
                output.remove("$errorDump");
                output.remove("$errorType");
                output.remove("$errorInfo");
            } else {
                output.remove("$contextID");
            }
        }
        
        
        /**
         * Returns "" when there is no invoke state or audit runtime. An empty context stack gets a
         * generated ID pushed onto it, so later calls on the same runtime return that stack's
         * first element instead of generating again.
         */
        private static String getContextId() {
            String ctxId =  "";
            InvokeState is = InvokeState.getCurrentState();
            if(is != null) {
                IAuditRuntime auditRuntime = is.getAuditRuntime();
                if( auditRuntime != null ) {
                     String[] ctxs = auditRuntime.getContextStack();
                     if(ctxs.length == 0) {
                        //Create a new exec context and push it into runtime stack.
                        ctxId = auditRuntime.generateContextId();
                        auditRuntime.pushContext(ctxId);
                    } else {
                        ctxId = ctxs[0];
                    }
                }
            }
            return  ctxId;
        }
}
