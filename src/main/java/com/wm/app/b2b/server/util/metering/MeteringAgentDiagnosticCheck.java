/*
 * Runs diagnostics of the metering agent and reports them to the server's journal, error log and
 * alert channel. Each status passes through logToServer. A success is logged at debug level and
 * marks matching unread MeteringLog alerts read. A failure is logged as an error and raises such
 * an alert with the same subject. runMTACheck, reached from run and MTACheckForUI, stores a
 * comma-joined list of failed check names in shared static state. getInterval supplies the log
 * interval, clamped to 1..1440 minutes.
 */
package com.wm.app.b2b.server.util.metering;

import com.talrero.is.alert.AlertConstants;
import com.talrero.is.util.IDataMap;
import com.talrero.metering.agent.diagnostic.Diagnoser;
import com.talrero.metering.agent.diagnostic.DiagnosticStatus;
import com.talrero.metering.agent.diagnostic.DiagnosticType;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.resources.UtilExceptionBundle;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

public class MeteringAgentDiagnosticCheck implements Runnable {

	/**
	 * Comma-separated names of the checks that failed in the last run, or null when that run found
	 * none or no run has happened yet with metering enabled.
	 */
	private static String MTA_DRYRUN_RESULT = null;
	/**
	 * Set true after the first run made while transaction metering is enabled, and never reset.
	 */
	private static boolean MTA_DRYRUN_CHECKED = false;
	public static String WATT_METERING_LOG_INTERVAL = "watt.server.meteringAgent.logInterval";
	private static final String CHANNEL_ID = "channelIds";
	private static final String ALERT_ID = "alertId";
	private static final String ALERTS = "alerts";
	private static final String SUBJECT = "subject";
	private static final String ID = "id";
	private static final String MARKREAD = "pub.alert:markAsRead";
	private static final String FETCHUNREAD = "pub.alert:fetchUnread";
	private static final String PAGE_SIZE = "pageSize";
	private static final String PAGE_NUMBER = "pageNumber";
	private static final String FILTER = "filter";
	private static final String ADMIN = "Administrator";
	
	// Default thread run
	public void run() {
		runMTACheck();
	}

	/**
	 * Runs the agent version, configuration and measurement log checks once. Their statuses are
	 * rebuilt with success true and the same traces, so all three take the success path of
	 * logToServer: debug logging and clearing of unread alerts of each type.
	 */
	public static void logOneTimeData() {

		DiagnosticStatus logStatus;
		DiagnosticStatus agentStatus;
		DiagnosticStatus configStatus;
		
		agentStatus = Diagnoser.checkAgentVersion();
		configStatus = Diagnoser.checkAgentConfiguration();
		logStatus = Diagnoser.checkMeasurementLogFiles();

		// If false, replace with true to print the traces for the successful
		// validations
		logStatus = new DiagnosticStatus(DiagnosticType.MEASUREMENT_LOG, true, logStatus.getTraceMessages());
		agentStatus = new DiagnosticStatus(DiagnosticType.AGENT_VERSION, true, agentStatus.getTraceMessages());
		configStatus = new DiagnosticStatus(DiagnosticType.CONFIGURATION, true, configStatus.getTraceMessages());

		logToServer(agentStatus, "Metering : Agent version");
		logToServer(configStatus, "Metering : Configuration");
		logToServer(logStatus, "Metering : Measurement log files");
	}

	/**
	 * On success, writes the description, status and each numbered trace at debug level, then
	 * marks matching alerts read. On failure, writes the same lines as journal errors, passes the
	 * newline-joined traces and a description/status summary to Server.logError, and emits an
	 * alert. An empty trace list still logs the two header lines but raises no alert.
	 */
	protected static void logToServer(DiagnosticStatus diag, String description) {
		List<String> trace = diag.getTraceMessages();

		if (diag.getStatus()) // Success cases.
		{
			JournalLogger.logDebugPlus(4, 9999, 176, description);
			JournalLogger.logDebugPlus(4, 9999, 176, "\t\tStatus success: " + diag.getStatus());
			for (int i = 0; i < trace.size(); i++) {
				JournalLogger.logDebugPlus(4, 9999, 176, "\t\ttrace(" + i + ") : " + trace.get(i));
			}
			readNotificationsForMeteringLogChannel(diag.getDiagnosticType().getName());
		} else // Failure cases.
		{
			StringBuilder traceMessage = new StringBuilder();
			JournalLogger.logError(9998, 176, description);
			JournalLogger.logError(9998, 176, "\t\tStatus success: " + diag.getStatus());
			for (int i = 0; i < trace.size(); i++) {
				JournalLogger.logError(9998, 176, "\t\ttrace(" + i + ") : " + trace.get(i));
				traceMessage.append(trace.get(i));
				traceMessage.append("\n");
			}
			StringBuilder message = new StringBuilder();
			message.append(description);
			message.append("\n");
			message.append("\t\tStatus success: ");
			message.append(diag.getStatus());
			Server.logError(traceMessage.toString(), message.toString());
			notifyMeteringLogError(diag.getDiagnosticType().getName(), trace);
		}
	}
	
	private static void readNotificationsForMeteringLogChannel(String diagnosticTypeName){
	
		try{
			// The subject is built exactly as in notifyMeteringLogError, so only alerts raised for
			// this diagnostic type pass the equality check below.
			ResourceBundle bundle = ResourceBundle.getBundle(UtilExceptionBundle.class.getCanonicalName());
			String subject = bundle.getString(UtilExceptionBundle.METERING_LOG_STATUS_FAILURE);
			subject = MessageFormat.format(subject, diagnosticTypeName);
			IDataMap filterMap = new IDataMap();
			Integer[] chanelArray = new Integer[1];
			chanelArray[0] = AlertConstants.Channel.MeteringLog.getId();
			filterMap.put(CHANNEL_ID, chanelArray);
			
			
			// Only the first page of at most 100 unread MeteringLog alerts is fetched; matches
			// beyond that page stay unread.
			IData fetchServiceData = IDataFactory.create();
			IDataCursor fetchServiceDataCursor = fetchServiceData.getCursor();
			IDataUtil.put(fetchServiceDataCursor, PAGE_SIZE, 100);
			IDataUtil.put(fetchServiceDataCursor, PAGE_NUMBER, 0);
			IDataUtil.put(fetchServiceDataCursor, FILTER, filterMap);
			IData alerteventData = invokeAlertservices(NSName.create(FETCHUNREAD), fetchServiceData);
			fetchServiceDataCursor.destroy();
			
			IDataMap alertEventMap = new IDataMap(alerteventData);
			IData[] alertsArray = alertEventMap.getAsIDataArray(ALERTS);
			if(alertsArray != null) {
				for(IData alert : alertsArray) {
					IDataCursor alertCursor = alert.getCursor();
					String subValue = IDataUtil.getString(alertCursor, SUBJECT);
					if(subject.equals(subValue)) {
						IData readServiceData = IDataFactory.create();
						IDataCursor readServiceDataCursor = readServiceData.getCursor();
						IDataUtil.put(readServiceDataCursor, ALERT_ID, IDataUtil.getString(alertCursor, ID));
						invokeAlertservices(NSName.create(MARKREAD), readServiceData);
						readServiceDataCursor.destroy();
					}
					alertCursor.destroy();
				}
			}
		}catch(Exception e){
			// Any failure here, such as a missing bundle key or a failed invoke, is logged and not
			// rethrown, so the caller's logging goes on.
			Server.logError(e);
		}
	}
	
	/**
	 * Invokes an alert service as Administrator with access checks off. A missing or
	 * non-administrator current user is replaced, and a temporary invoke state is installed when
	 * the thread has none. The finally block restores the access-check flag and the original user,
	 * which may be null, and clears a temporary state. An invoke error is logged and an empty
	 * IData is returned.
	 */
	private static IData invokeAlertservices(NSName serviceName, IData input){
		IData outputData = IDataFactory.create();
		boolean isInvokeStateNull = false;
		User stateUser = null;
		stateUser = InvokeState.getCurrentUser();
		if (stateUser == null || !stateUser.isAdministrator()) {
			InvokeState.setCurrentUser(UserManager.getUser(ADMIN));
		}
		InvokeState invokeState = InvokeState.getCurrentState();
		boolean origAccessCheck = false;
		try {
			if (invokeState != null) {
				origAccessCheck = invokeState.needAccessCheck();
				invokeState.setCheckAccess(false);
			} else {
				isInvokeStateNull = true;
				invokeState = InvokeState.create();
				invokeState.setCheckAccess(false);
				InvokeState.setCurrentState(invokeState);
				InvokeState.setCurrentUser(UserManager.getUser(ADMIN));
			}
			outputData = Service.doInvoke(serviceName, input);
		}catch(Exception e){
			Server.logError(e);
		}finally {
			if (invokeState != null) {
				invokeState.setCheckAccess(origAccessCheck);
			}
			InvokeState.setCurrentUser(stateUser);
			if (isInvokeStateNull) {
				invokeState = null;
				InvokeState.setCurrentState(invokeState);
			}
		}
		return outputData;
	}

	/**
	 * 
	 * Returns the metering log interval in milliseconds.
	 * 
	 */
	public static long getInterval() {
		// Convert minutes to ms.
		return getIntervalInMinutes() * 60 * 1000;
	}

	/**
	 * 
	 * Read the interval length from the config file. NOT in milliseconds!
	 * 
	 */
	private static long getIntervalInMinutes() {
		long val, defaultVal, maxValue;

		defaultVal = 60; // 1 hr == 60 minutes
		maxValue = 1440; // 1 day == 24 hrs == 6 * 4 * 60 minutes

		// Long.getLong falls back to the default when the property is absent or not a number.
		// Example: 0 becomes 60 and 2000 becomes 1440, each written back with Config.setProperty;
		// 30 is kept, and getInterval turns it into 1,800,000 ms.
		val = Long.getLong(WATT_METERING_LOG_INTERVAL, defaultVal);

		if (val < 1) {
			val = defaultVal;
			Config.setProperty(WATT_METERING_LOG_INTERVAL, val);
		} else if (val > maxValue) {
			val = maxValue;
			Config.setProperty(WATT_METERING_LOG_INTERVAL, val);
		}

		return val;
	}

	public static void shutdown() {
		JournalLogger.logDebugPlus(4, 9999, 176, "Metering Agent Log shutting down.");
	}

	/**
	 * Raises an error alert only when there are trace messages. The content is the traces joined
	 * with the platform line separator.
	 */
	private static void notifyMeteringLogError(String name, List<String> trace) {
		if( trace != null && !trace.isEmpty() )
		{
			ResourceBundle bundle = ResourceBundle.getBundle(UtilExceptionBundle.class.getCanonicalName());
			String subject = bundle.getString(UtilExceptionBundle.METERING_LOG_STATUS_FAILURE);
			subject = MessageFormat.format(subject, name);
			String content = trace.stream().collect(Collectors.joining(System.lineSeparator()));
			Server.emitAlert(AlertConstants.Channel.MeteringLog.getId(), AlertConstants.Severity.Error, subject,
					content);
		}
	}

	public static String MTACheckForUI() {
		// The check runs when it has not run yet or when a failure result is already stored;
		// otherwise the stored null is returned as is.
		if (!MTA_DRYRUN_CHECKED || MTA_DRYRUN_RESULT != null) {
			runMTACheck();
		}
		return MTA_DRYRUN_RESULT;
	}

	/**
	 * Does nothing while transaction metering is disabled, leaving the stored result and flag as
	 * they were. All four checks run, but only the dry run status is logged through logToServer.
	 */
	private static void runMTACheck() {
		if (Server.isTransactionMeteringEnabled()) {
			StringBuilder failureList = new StringBuilder();
			DiagnosticStatus agentVersionStatus = Diagnoser.checkAgentVersion();
			failureReason(agentVersionStatus, failureList);
			DiagnosticStatus configStatus = Diagnoser.checkAgentConfiguration();
			failureReason(configStatus, failureList);
			DiagnosticStatus logStatus = Diagnoser.checkMeasurementLogFiles();
			failureReason(logStatus, failureList);
			DiagnosticStatus simulatedMeteringAgent = Diagnoser.dryRunCheck();
			logToServer(simulatedMeteringAgent, "Metering : Metering dry run check.");
			failureReason(simulatedMeteringAgent, failureList);
	
			if (failureList.length() > 0) {
				// Each failed check appended its name plus ", ", so the last two characters are
				// cut: failures A and B give "A, B, " and then "A, B".
				MTA_DRYRUN_RESULT = failureList.substring(0, failureList.length() - 2);
			} else {
				MTA_DRYRUN_RESULT = null;
			}
			if (!MTA_DRYRUN_CHECKED) {
				MTA_DRYRUN_CHECKED = true;
			}
		}
	}

	private static String getServerPathDir(File f) {
		if (f != null) {
			try {
				return f.getCanonicalPath();
			} catch (IOException e) {
				return f.getAbsolutePath();
			}
		}
		return "";
	}

	/**
	 * Appends the check's name and a ", " separator only when the check failed.
	 */
	private static void failureReason(DiagnosticStatus status, StringBuilder msg) {
		if (!status.getStatus()) {
			msg.append(status.getDiagnosticType().getName());
			msg.append(", ");
		}
	}
}
