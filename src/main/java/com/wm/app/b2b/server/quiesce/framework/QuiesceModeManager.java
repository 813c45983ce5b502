/*
 * Keeps one process-wide record of whether the server is quiesced, and drives the switch between
 * ACTIVE and QUIESCE through handlers registered per AssetType. Construction reads and resets a
 * startup indicator, initialize loads the saved port alias and four disable options, and the
 * setters validate a listener and write those settings back. goQuiet checks the quiesce port at
 * runtime, suspends triggers through a QuiesceModeRequestStopper, runs each required handler in
 * enum order and then resumes the triggers; goActive runs the required handlers in reverse order
 * and resumes the scheduler. quiesceParams exists only during either switch, so handlers can read
 * it through getQuiesceParams.
 */
package com.wm.app.b2b.server.quiesce.framework;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.PortManager;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;
import com.wm.app.b2b.server.quiesce.handlers.SchedulerQuiesceHandler;
import com.wm.data.IData;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This finds out all the server activities in IS like trigger processing, scheduler processing so
 * that all the services in package quiesce port can be executed successfully in IS QUIESCE mode.
 *
 */
public final class QuiesceModeManager {
	
	/**
	 * Created eagerly; with the private constructor this is the only instance, which
	 * enableOptionalQuiesceHandlers relies on when it goes through getInstance.
	 */
	private static QuiesceModeManager qManager = new QuiesceModeManager();

	/**
	 * Null until initialize reads a saved config or a setter stores an alias; getQuiescePort and
	 * getQuiescePortPackage resolve the listener from it on each call.
	 */
	private String qPortAlias;
	/**
	 * Changed only through setISStatus; goQuiet and goActive update isInQuiesceMode instead.
	 */
	private IS_STATUS ISStatus = IS_STATUS.ACTIVE;

	/**
	 * Holds handlers in registration order within each type; a type that was never registered has
	 * no key.
	 */
	private Map<AssetType, List<QuiesceAssetHandler>> assetHandlerMap = new HashMap<AssetType, List<QuiesceAssetHandler>>();
	boolean isInQuiesceMode = false;
	private boolean systemTasksDisabled = false;
	private boolean auditingDisabled = false;
	private boolean alertingDisabled = false;
	private boolean statisticsDataCollectorDisabled = false;
	/**
	 * Non-null only while goQuiet or goActive runs; their finally blocks reset it to null.
	 */
	private QuiesceParams quiesceParams = null;
	/**
	 * Assigned only in initialize, so reading or saving the config file needs initialize to have
	 * run first.
	 */
	private Resources resources;

	private QuiesceModeManager() {
		// The indicator counts for this start only; shutdown sets it to true again only while the
		// server is quiesced.
		String mode = Config.getProperty(QuiesceModeConstants.QUIESCE_MODE_INDICATOR);
		if(mode != null ) {
			// Only the exact lowercase value "true" marks a quiesced start; any other value gives
			// ACTIVE.
			isInQuiesceMode = "true".equals(mode);
			//wipe off the indicator
			Config.setProperty(QuiesceModeConstants.QUIESCE_MODE_INDICATOR, null);
		} else {
			isInQuiesceMode = false;
		}
	}
	
	public static QuiesceModeManager getInstance() {
		return qManager;
	}
	
	public boolean isQuiesceMode() {
		return isInQuiesceMode;
	}
	
	public void setQuiesceMode(boolean quiesce) {
		isInQuiesceMode = quiesce;
	}
	
	public void initialize() throws QuiesceException {
		resources = new Resources(Server.getHomeDir(),true);
		readQuiesceConfig();
		JournalLogger.logDebugPlus(1, 145);
		
	}
	
	private void readQuiesceConfig() throws QuiesceException {
		File configfile = resources.getQuiesceConf();
		// A missing, empty or non-regular file leaves every field at its current value; a read
		// failure is rethrown as QuiesceException.
		if(configfile != null && configfile.exists() && configfile.isFile() && configfile.length() > 0) {
			IDataXMLCoder reader = new IDataXMLCoder();
			try {
				IDataMap quiesceConfigMap = new IDataMap(reader.readFromFile(configfile));
				if(quiesceConfigMap.getIData() != null) {
					// get all values
					this.qPortAlias = quiesceConfigMap.getAsString(QuiesceModeConstants.PORT_ALIAS,"");
					// Absent keys fall back to an empty alias and false options. Only the fields
					// are set here; the handlers' required flags follow these options only when
					// enableOptionalQuiesceHandlers runs.
					this.systemTasksDisabled = quiesceConfigMap.getAsBoolean(QuiesceModeConstants.SYSTEMTASKS_DISABLED, Boolean.valueOf(false));
					this.alertingDisabled =  quiesceConfigMap.getAsBoolean(QuiesceModeConstants.ALERTING_DISABLED, Boolean.valueOf(false));
					this.auditingDisabled =  quiesceConfigMap.getAsBoolean(QuiesceModeConstants.AUDITING_DISABLED, Boolean.valueOf(false));
					this.statisticsDataCollectorDisabled =  quiesceConfigMap.getAsBoolean(QuiesceModeConstants.STATISTICS_DATA_COLLECTOR_DISABLED, Boolean.valueOf(false));
				}
			} catch (IOException e) {
				throw new QuiesceException(e);
			}
		}
	}
	
	/**
	 * A handler whose interestedAssetType is null is ignored. Otherwise it is appended to its
	 * type's list, so handlers of one type run in registration order, and registering the same
	 * handler twice makes it run twice.
	 */
	public void registerHandler(QuiesceAssetHandler handler) {
		AssetType type = handler.interestedAssetType();
		if(type == null) {
			return;
		}
		
		if(assetHandlerMap.containsKey(type)) {
			List<QuiesceAssetHandler> lHandlers = assetHandlerMap.get(type);
			// A key mapped to null gets a fresh list, which the put below stores.
			if(lHandlers != null) {
				lHandlers.add(handler);
			} else {
				lHandlers = new ArrayList<QuiesceAssetHandler>();
				lHandlers.add(handler);
			}
			assetHandlerMap.put(type,lHandlers);
		} else {
			List<QuiesceAssetHandler> lHandlers = new ArrayList<QuiesceAssetHandler>();
			lHandlers.add(handler);
			assetHandlerMap.put(type,lHandlers);
		}
		JournalLogger.logDebugPlus(3, 145, new Object[] {handler,type});
	}
	
	/**
	 * Returns the stored list itself, so changes made through it affect later runs, or an
	 * immutable empty list for an unregistered type.
	 */
	public List<QuiesceAssetHandler> getHandler(AssetType assetType) {
		if(assetHandlerMap.containsKey(assetType)) {
			return assetHandlerMap.get(assetType);
		}
		return Collections.emptyList();
	}
	
	/**
	 * Returns null when already quiesced, an empty list when no usable quiesce port is configured,
	 * and otherwise one report per required handler that ran.
	 */
	public List<QuiesceAssetHandlerReport> goQuiet(int timeoutInMinutes) {	
		List<QuiesceAssetHandlerReport> reports = null;
		if(isQuiesceMode()) {
			/* Server is in QUIESCE */
			JournalLogger.logInfo(4, 145, QuiesceModeConstants.MODE_QUIESCE);
			return reports;
		}
		QuiesceAssetHandlerReport report = null;
		reports = new ArrayList<QuiesceAssetHandlerReport>();
		
		QuiesceModeRequestStopper stopper = new QuiesceModeRequestStopper();
		
		ArrayList<String> suspendedJMSTriggers = null;
		ArrayList<String> suspendedRetrievalTriggers = null;
		ArrayList<String> suspendedProcessingTriggers = null;
		
		//check quiesce port
		String qPort = getQuiescePort();
		String qPortPackage = getQuiescePortPackage();
		boolean isQuiescePortSet = false;
		
		// An alias that resolves to no listener gives a null port, so the server stays ACTIVE and
		// only an info entry is logged.
		if(qPort != null && qPort.length() != 0) {
			// Runtime validation also needs the listener enabled, listening, not suspended and in
			// include access mode.
			isQuiescePortSet = validateQuiescePort(qPort, qPortPackage, true);
		} 			
		if(isQuiescePortSet) {
			try {
				// A missing or non-numeric timeout property falls back to the default of 1000.
				boolean force = Boolean.getBoolean(QuiesceModeConstants.QUIESCE_MODE_FORCE);
				long forceTimeoutMilli = Long.getLong(QuiesceModeConstants.QUIESCE_MODE_FORCE_TIMEOUT, QuiesceModeConstants.QUIESCE_MODE_FORCE_TIMEOUT_DEFAULT);
				quiesceParams = new QuiesceParams(force, forceTimeoutMilli);
				JournalLogger.logDebugPlus(7, 145, new Object[] {qPort});
				
				// stop jms, retrieval, processing triggers and pause scheduler. server scheduling in package quiesce port
				// will be handled by quiesce handler implementations.
				suspendedJMSTriggers = stopper.getSuspendedJMSTriggers();
				// The triggers stay suspended from here until the finally block, so they remain
				// stopped while every handler quiesces its assets.
				suspendedRetrievalTriggers = stopper.getRetrievalSuspendedNativeTriggers();
				suspendedProcessingTriggers = stopper.getPrcessingSuspendedNativeTriggers();
				
				// The stopper's scheduler state goes into quiesceParams so handlers can read it
				// during this run.
				boolean schedulerPaused = stopper.isSchedulerPaused();
				quiesceParams.setSchedulerPaused(schedulerPaused);
				
				// enumerate all the handlers to quiesce different activities from IS 
				for(AssetType type: AssetType.values()) {
					//handlers run in the order of the enum.
					List<QuiesceAssetHandler> lHandlers = assetHandlerMap.get(type);
					// Types with no registered handlers are skipped; only handlers flagged as
					// required run, and enableOptionalQuiesceHandlers sets that flag for the four
					// optional types.
					int size = lHandlers == null? 0: lHandlers.size();
					for(int index = 0; index < size; index++) {
						QuiesceAssetHandler handler = lHandlers.get(index);
						if(handler.isRequiredHandler()) {
							JournalLogger.logDebugPlus(10, 145, new Object[] {handler,type});
							// quiesceHandler turns a handler's exception into a failure report, so
							// one failing handler does not stop the rest.
							report  = quiesceHandler(handler, stopper, timeoutInMinutes);
							reports.add(report);
							JournalLogger.logDebugPlus(11, 145, new Object[] {handler,type});
						}
					}				
				}
				
				// Reached only when the loop has finished; failed handlers do not block this,
				// since their errors are already reports.
				isInQuiesceMode = true;
				/* Server is in QUIESCE */
				JournalLogger.logInfo(2, 145, QuiesceModeConstants.MODE_QUIESCE);

			} catch (Exception e) {
				// Exceptions that reach here come from the stopper or the loop itself; the server
				// then stays ACTIVE, and the reports gathered so far are returned.
				Server.logError(e);
				JournalLogger.logError(9, 145, e.getMessage());
			} finally {
				
				//resume all stopped requests/triggers here
				stopper.resumeSuspendedJMSTriggers(suspendedJMSTriggers);
				// Runs after both success and failure; a list is still null if the failure came
				// before that list was obtained.
				stopper.resumeSuspendedPrcessingNativeTriggers(suspendedProcessingTriggers);
				stopper.resumeSuspendedRetrievalNativeTriggers(suspendedRetrievalTriggers);
				// Clears the shared params so getQuiesceParams returns null outside a switch.
				quiesceParams = null;
			}
			
			JournalLogger.logDebugPlus(8, 145, new Object[] {qPort});
		} else {
			JournalLogger.logInfo(5, 145);
		}	
		return reports;
	}

	
	/**
	 * For PACKAGE handlers it first waits up to timeoutInMinutes for running services, using the
	 * force flag from quiesceParams, which goQuiet has already set. Any exception becomes a
	 * failure report for the handler's type instead of propagating.
	 */
	private QuiesceAssetHandlerReport quiesceHandler(QuiesceAssetHandler handler, QuiesceModeRequestStopper stopper, int timeoutInMinutes) {
		QuiesceAssetHandlerReport report;
		try {
			if(handler.interestedAssetType() ==  AssetType.PACKAGE) {
				stopper.waitForServicesToComplete(timeoutInMinutes, this.quiesceParams.isForce());
			}
			
			report = handler.quiesceAssets(IS_STATUS.ACTIVE);
		} catch(Exception e) {
			Server.logError(e);
			report = new QuiesceAssetHandlerReport(handler.interestedAssetType(),"");
			report.setStatusFailure(e.getMessage());
			JournalLogger.logWarning(12, 145, new Object[] {handler,handler.interestedAssetType(),e.getMessage()});
		}
		return report;
	}
	
	/**
	 * When not quiesced it only logs and returns null; otherwise it returns one report per
	 * required handler resumed.
	 */
	public List<QuiesceAssetHandlerReport> goActive() {
		List<QuiesceAssetHandlerReport> reports = null;
		if(isQuiesceMode()) {
			reports = new ArrayList<QuiesceAssetHandlerReport>();
			QuiesceAssetHandlerReport report = null;
			boolean schedulerPaused = false;
			boolean forceResume = false;
			try {
				JournalLogger.logDebugPlus(13, 145);
				// Resuming never forces, so handlers see force as false.
				quiesceParams = new QuiesceParams(forceResume);
				// enumerate all the handlers in reverse enum order to resume the activities in IS
				AssetType[] types = AssetType.values();
				// Reverse enum order undoes goQuiet: with values A, B, C quiesced as A, B, C,
				// resuming runs C, B, A; within one type the registration order is kept.
				for(int i = types.length - 1; i >= 0; i--) {
					AssetType type = types[i];
					List<QuiesceAssetHandler> lHandlers = assetHandlerMap.get(type);
					int size = lHandlers == null? 0: lHandlers.size();
					for(int index = 0; index < size; index++) {
						QuiesceAssetHandler handler = lHandlers.get(index);
						if(handler.isRequiredHandler()) {
							// Every handler registered for SCHEDULED_TASK must be a
							// SchedulerQuiesceHandler for this cast. The last non-null paused
							// state seen decides how the scheduler is resumed.
							if(handler.interestedAssetType() ==  AssetType.SCHEDULED_TASK) {
								Boolean paused = ((SchedulerQuiesceHandler)handler).isSchedulerPaused();
								if(paused != null) {
									schedulerPaused = paused;
								}
							}
							JournalLogger.logDebugPlus(16, 145, new Object[] {handler,type});
							report  = resumeHandler(handler);
							reports.add(report);
							JournalLogger.logDebugPlus(17, 145, new Object[] {handler,type});
						}
					}				
				}
				JournalLogger.logDebugPlus(14, 145);
				
			} catch (Exception e) {
				Server.logError(e);
				JournalLogger.logError(15, 145, e.getMessage());
			} finally {
				// A fresh stopper resumes the scheduler even if the loop failed, passing false
				// when no scheduler handler reported a state.
				QuiesceModeRequestStopper stopper = new QuiesceModeRequestStopper();
				stopper.resumeScheduler(schedulerPaused);
				quiesceParams = null;
			}
			
			// resume server activity 
			isInQuiesceMode = false;
			// The mode has been cleared even after a failure in the loop above, before the server
			// is notified.
			Server.notifyForActiveMode();
			
			/* Server is in ACTIVE */
			JournalLogger.logInfo(2, 145, QuiesceModeConstants.MODE_ACTIVE);
		} else {
			//No resuming is needed.. not in quiesce mode
			JournalLogger.logInfo(4, 145, QuiesceModeConstants.MODE_ACTIVE);
		}
		return reports;
	}
	
	/**
	 * As in quiesceHandler, an exception from resumeAssets becomes a failure report for the
	 * handler's type.
	 */
	private QuiesceAssetHandlerReport resumeHandler(QuiesceAssetHandler handler) {
		QuiesceAssetHandlerReport report;
		try {
			report = handler.resumeAssets();
		} catch(Exception e) {
			Server.logError(e);
			JournalLogger.logWarning(18, 145, new Object[] {handler,handler.interestedAssetType(),e.getMessage()});
			report = new QuiesceAssetHandlerReport(handler.interestedAssetType(),"");
			report.setStatusFailure(e.getMessage());
		}
		return report;
	}
	
	/**
	 * Acts only when quiesced; a failure to save is logged as a warning and does not interrupt
	 * shutdown.
	 */
	public void shutdown() {
		if(isQuiesceMode()) {
			try {
				// Sets and saves the indicator so the next start comes up quiesced.
				Config.setProperty(QuiesceModeConstants.QUIESCE_MODE_INDICATOR, "true");
				Server.saveConfiguration();
				JournalLogger.logInfo(19, 145);
			} catch(Exception e) {
				Server.logError(e);
				JournalLogger.logWarning(20, 145, e.getMessage());
			}
		}
	}
	
	/**
	 * Looks the listener up by alias and validates it in non-runtime mode, where an empty port
	 * passes, so a null or unknown alias also succeeds and is stored. On success the alias is kept
	 * and the whole config saved; a save failure is logged, but the method still returns true.
	 */
	public boolean setQuiescePort(String portAlias) {
		boolean success = false;		
		ServerListenerIf quiesceListener = ListenerAdmin.getListenerByAlias(portAlias);
		String quiescePort = "";
		String pkgName = "";
		if(quiesceListener != null) {
			
			quiescePort = quiesceListener.getKey();
			pkgName = quiesceListener.getPackage();
		}

		success = validateQuiescePort(quiescePort, pkgName, false);
		if(success) {
			this.qPortAlias = portAlias;
			JournalLogger.logInfo(21, 145, 
					(quiescePort != null && quiescePort.length() != 0)? quiescePort+ " in "+ pkgName : " None");
			try {
				saveQuiesceConfig();
			} catch(QuiesceException e) {
				JournalLogger.logError(22, 145, new Object[] {quiescePort, e.getMessage()});
			}
		}
		
		return success;
	}

	// Sets the quiesce port together with all the quiesce options.
	public boolean setQuiesceConfig(String portAlias, boolean disableSystemTasks, boolean disableAuditLogs, boolean disableAlerting, boolean disableStatisticsDataCollector) {
		// Validates and saves the same way as setQuiescePort. The four options and the handlers'
		// required flags change only when validation succeeds, and they stay changed in memory
		// even if saving fails.
		boolean success = false;

		ServerListenerIf quiesceListener = ListenerAdmin.getListenerByAlias(portAlias);
		String quiescePort = "";
		String pkgName = "";
		if (quiesceListener != null) {

			quiescePort = quiesceListener.getKey();
			pkgName = quiesceListener.getPackage();
		}

		success = validateQuiescePort(quiescePort, pkgName, false);
		if (success) {
			this.qPortAlias = portAlias;
			this.systemTasksDisabled = disableSystemTasks;
			this.auditingDisabled = disableAuditLogs;
			this.alertingDisabled = disableAlerting;
			this.statisticsDataCollectorDisabled = disableStatisticsDataCollector;
			enableOptionalQuiesceHandlers();
			JournalLogger.logInfo(21, 145,
					(quiescePort != null && quiescePort.length() != 0) ? quiescePort + " in " + pkgName : " None");
			try {
				saveQuiesceConfig();
			} catch (QuiesceException e) {
				JournalLogger.logError(22, 145,
						new Object[] { quiescePort, e.getMessage() });
			}
		}

		return success;
	}
	
       // Sets the quiesce options only.
	public boolean setQuiesceOptions(boolean disableSystemTasks, boolean disableAuditLogs, boolean disableAlerting,
			boolean disableStatisticsDataCollector) {
		// The fields change before saving, so they hold even when the save fails; the true result
		// and the update of the handlers' required flags follow only a successful save.
		boolean success = false;

		this.systemTasksDisabled = disableSystemTasks;
		this.auditingDisabled = disableAuditLogs;
		this.alertingDisabled = disableAlerting;
		this.statisticsDataCollectorDisabled = disableStatisticsDataCollector;
		// Builds the log text in a fixed order: for example, system tasks and alerting disabled
		// gives "System Tasks Interacting with Database,Alerts and Notifications", and nothing
		// disabled gives "None".
		List<String> quiesceOptionsList = new ArrayList<String>();

		if (this.auditingDisabled) {
			quiesceOptionsList.add("Audit Logging");
		}

		if (this.systemTasksDisabled) {
			quiesceOptionsList.add("System Tasks Interacting with Database");
		}

		if (this.alertingDisabled) {
			quiesceOptionsList.add("Alerts and Notifications");
		}

		if (this.statisticsDataCollectorDisabled) {
			quiesceOptionsList.add("Statistics Data Collector");
		}

		if (quiesceOptionsList.isEmpty()) {
			quiesceOptionsList.add("None");
		}
		try {
			// Writes the options together with the current port alias.
			saveQuiesceOptions();
			success = true;
			JournalLogger.logInfo(43, 145,
					String.join(",", quiesceOptionsList));
			enableOptionalQuiesceHandlers();
		} catch (QuiesceException e) {
			JournalLogger.logError(44, 145,
					new Object[] { String.join(",", quiesceOptionsList), e.getMessage() });
		}

		return success;
	}
	/**
	 * Marks each handler of the four optional types as required exactly when its option is
	 * disabled; for example, alertingDisabled true makes every ALERTING handler run in goQuiet and
	 * goActive. Handlers of other types keep their flag, and only handlers registered before this
	 * call are affected.
	 */
	public void enableOptionalQuiesceHandlers() {
		QuiesceModeManager quiesceModeManager = QuiesceModeManager.getInstance();
        
		// Handlers of the disabled options are required while quiescing
		if (quiesceModeManager.isStatisticsDataCollectorDisabled()) {
			quiesceModeManager.getHandler(AssetType.STATISTICS_DATA_COLLECTOR)
					.forEach(handler -> handler.setRequiredHandler(true));
		} else {
			quiesceModeManager.getHandler(AssetType.STATISTICS_DATA_COLLECTOR)
					.forEach(handler -> handler.setRequiredHandler(false));
		}
		if (quiesceModeManager.isSystemTasksDisabled()) {
			quiesceModeManager.getHandler(AssetType.SYSTEM_TASKS).forEach(handler -> handler.setRequiredHandler(true));
		} else {
			quiesceModeManager.getHandler(AssetType.SYSTEM_TASKS).forEach(handler -> handler.setRequiredHandler(false));
		}
		if (quiesceModeManager.isAlertingDisabled()) {
			quiesceModeManager.getHandler(AssetType.ALERTING).forEach(handler -> handler.setRequiredHandler(true));
		} else {
			quiesceModeManager.getHandler(AssetType.ALERTING).forEach(handler -> handler.setRequiredHandler(false));
		}
		if (quiesceModeManager.isAuditingDisabled()) {
			quiesceModeManager.getHandler(AssetType.AUDIT_LOGGING).forEach(handler -> handler.setRequiredHandler(true));
		} else {
			quiesceModeManager.getHandler(AssetType.AUDIT_LOGGING).forEach(handler -> handler.setRequiredHandler(false));
		}
	}
	              
	
	
	/*******************************************************************************************
	 * Saves the quiesce port alias and options to the quiesce config file so they survive a restart of IS
	 *******************************************************************************************/
	private IData saveQuiesceConfig() throws QuiesceException {
		// Writes the keys that readQuiesceConfig reads back; resources must already be set by
		// initialize.
		IDataMap quiesceConfigMap = new IDataMap();
		quiesceConfigMap.put(QuiesceModeConstants.PORT_ALIAS, qPortAlias);
		quiesceConfigMap.put(QuiesceModeConstants.AUDITING_DISABLED, Boolean.valueOf(this.auditingDisabled));
		quiesceConfigMap.put(QuiesceModeConstants.SYSTEMTASKS_DISABLED, Boolean.valueOf(this.systemTasksDisabled));
		quiesceConfigMap.put(QuiesceModeConstants.ALERTING_DISABLED, Boolean.valueOf(this.alertingDisabled));
		quiesceConfigMap.put(QuiesceModeConstants.STATISTICS_DATA_COLLECTOR_DISABLED, Boolean.valueOf(this.statisticsDataCollectorDisabled));
		IDataXMLCoder writer = new IDataXMLCoder();
		File configfile =  resources.getQuiesceConf();
		try {
			writer.writeToFile(configfile, quiesceConfigMap.getIData());
		} catch (IOException e) {
			throw new QuiesceException(e);
		}
		return quiesceConfigMap.getIData();
	}
	
     // Saves the quiesce options, keeping the current port alias.
	private IData saveQuiesceOptions() throws QuiesceException {
		// Writes the same five keys from the same fields as saveQuiesceConfig, so both produce the
		// same file content.
		IDataMap quiesceConfigMap = new IDataMap();        
		quiesceConfigMap.put(QuiesceModeConstants.PORT_ALIAS, qPortAlias);
		quiesceConfigMap.put(QuiesceModeConstants.AUDITING_DISABLED, Boolean.valueOf(this.auditingDisabled));
		quiesceConfigMap.put(QuiesceModeConstants.SYSTEMTASKS_DISABLED, Boolean.valueOf(this.systemTasksDisabled));
		quiesceConfigMap.put(QuiesceModeConstants.ALERTING_DISABLED, Boolean.valueOf(this.alertingDisabled));
		quiesceConfigMap.put(QuiesceModeConstants.STATISTICS_DATA_COLLECTOR_DISABLED, Boolean.valueOf(this.statisticsDataCollectorDisabled));
	
		IDataXMLCoder writer = new IDataXMLCoder();
		File configFile =  resources.getQuiesceConf();
		try {
			writer.writeToFile(configFile, quiesceConfigMap.getIData());
		} catch (IOException e) {
			throw new QuiesceException(e);
		}
		return quiesceConfigMap.getIData();
	}
	
	/*
	 * Validations:
	 * 1. null or empty quiesce port is valid when setting it, used for clearing setting..	Key
	 * 2. Should be something in the running IS											Key
	 * 3. Should be listener in HTTP or HTTPS protocol										Protocol
	 * 4. Listener Type is only 'Regular'													listenerType
	 * 5. Should be part of WmPublic or WmRoot 												package
	 * 6. At runtime, Enable flag and Listening flag should be turned on.  				enabled, listening 
	 * 7. At runtime, Should not be suspended. 												suspended
	 * 8. At runtime, access mode should be include.
	 */
	public boolean validateQuiescePort(String quiescePort, String quiescePortPackage, boolean runTime) {
		// The first failing check logs its own error and returns false. With runTime false, a null
		// or blank port returns true without looking up any listener.
		if(!runTime) {
			//When setting this value, Null and empty is possible value
			if(quiescePort == null || quiescePort.trim().length() == 0) {
				// This clearing is overwritten when setQuiescePort or setQuiesceConfig then store
				// their alias.
				qPortAlias = "";
				return true;
			}
		}
		
		ServerListenerIf qListener = ListenerAdmin.getListener(quiescePort,quiescePortPackage);
		if(qListener == null) {
			JournalLogger.logError(23, 145, quiescePort);
			return false;
		}
		String protocol = qListener.getProtocol();
		Values props = qListener.getProperties();
		String type =(String) props.get("listenerType");
		String suspended = (String) props.get("suspended");
		//whether it is include or exclude, this is used only during runtime
		String accessMode = PortManager.getType(quiescePort);
		// matches requires the whole protocol string to be exactly HTTP or HTTPS, case-sensitive,
		// while the listener type and the package names are compared ignoring case.
		if(protocol.matches("HTTP|HTTPS") && "regular".equalsIgnoreCase(type)) {
			if(!("WmRoot".equalsIgnoreCase(qListener.getPackage()) || "WmPublic".equalsIgnoreCase(qListener.getPackage()))) {
				JournalLogger.logError(25, 145, quiescePort);
				return false;
			}

			if(runTime) {
				if(!qListener.isEnabled() || !qListener.isListening()) {
					JournalLogger.logError(24, 145, quiescePort);
					return false;
				}
				
				// Only a suspended property of "true", in any case, rejects the port; a missing
				// property passes.
				if("true".equalsIgnoreCase(suspended)) {
					JournalLogger.logError(28, 145, quiescePort);
					return false;
				}
				
				if(!accessMode.equals("include")) {
					JournalLogger.logError(29, 145, quiescePort);
					return false;
				}
			}
		} else {
			JournalLogger.logError(27, 145, quiescePort);
			return false;
		}

		return true;
	}

	/**
	 * Resolved from the alias on each call, so it reflects the current listener; null when the
	 * alias matches no listener.
	 */
	public String getQuiescePort() {
		String quiesceKey = null;
		ServerListenerIf qListener = ListenerAdmin.getListenerByAlias(qPortAlias);
		quiesceKey = (qListener == null)? null : qListener.getKey();
		return quiesceKey;
	}
	public String getQuiescePortPackage() {
		String quiescePortPackage = null;
		ServerListenerIf qListener = ListenerAdmin.getListenerByAlias(qPortAlias);
		quiescePortPackage =  (qListener == null)? null : qListener.getPackage();
		return quiescePortPackage;
	}
	
	public String getQuiescePortAlias() {
		return this.qPortAlias;
	}
	
	public void setISStatus(IS_STATUS ISStatus) {
		this.ISStatus = ISStatus;
	}

	public IS_STATUS getISStatus() {
		return this.ISStatus;
	}
	
	public boolean isSystemTasksDisabled() {
		return systemTasksDisabled;
	}

	public void setSystemTasksDisabled(boolean systemTasksDisabled) {
		this.systemTasksDisabled = systemTasksDisabled;
	}

	public boolean isAuditingDisabled() {
		return auditingDisabled;
	}

	public void setAuditingDisabled(boolean auditingDisabled) {
		this.auditingDisabled = auditingDisabled;
	}

	public boolean isAlertingDisabled() {
		return alertingDisabled;
	}

	public void setAlertingDisabled(boolean alertingDisabled) {
		this.alertingDisabled = alertingDisabled;
	}

	/**
	 * @return the statisticsDataCollectorDisabled
	 */
	public boolean isStatisticsDataCollectorDisabled() {
		return statisticsDataCollectorDisabled;
	}
	/**
	 * @param statisticsDataCollectorDisabled the statisticsDataCollectorDisabled to set
	 */
	public void setStatisticsDataCollectorDisabled(boolean statisticsDataCollectorDisabled) {
		this.statisticsDataCollectorDisabled = statisticsDataCollectorDisabled;
	}

	/**
	 * Non-null only during goQuiet or goActive, for handlers that need the force and scheduler
	 * settings of the running switch.
	 */
	public QuiesceParams getQuiesceParams() {
		return quiesceParams;
	}
	
}
