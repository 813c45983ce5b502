/*
 * Suspends the server's sources of new work and later restores them: JMS triggers, retrieval and
 * processing of native triggers, and the scheduler. It can also wait for running service threads
 * to finish, or interrupt them. pauseAllTriggersAndSchedulers stores what each suspend method
 * actually changed in the four public fields. resumeAllTriggersAndSchedulers passes those same
 * fields back, so only what this object suspended is resumed. Pause must run before resume;
 * otherwise the trigger lists are still null, and each resume method logs that and does nothing. A
 * failure on one trigger is logged as a warning and the loop moves on to the next name.
 */
package com.wm.app.b2b.server.quiesce.framework;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerFacade;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManagementUtil;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerResourceMonitor;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.consumer.JMSTriggerFacade;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.scheduler.ScheduleManager;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.lang.ns.NSNode;
import com.wm.util.JournalLogger;
import com.wm.util.lifecycle.LifecycleHandler;
import com.wm.util.lifecycle.LifecycleManager;

import java.util.ArrayList;
import java.util.Optional;
import java.util.Stack;

public class QuiesceModeRequestStopper {
	/**
	 * These three lists and the flag below are written by pauseAllTriggersAndSchedulers and read
	 * by resumeAllTriggersAndSchedulers; they stay null or false until a pause has run.
	 */
	public ArrayList<String> suspendedJMSTriggers;
	public ArrayList<String> suspendedRetrievalTriggers;
	public ArrayList<String> suspendedProcessingTriggers;
	/**
	 * True only when this object paused the scheduler itself, so a scheduler that was already
	 * paused stays paused after resume.
	 */
	public boolean schedulerPaused;
	
	/**
	 * Suspends the active JMS triggers and returns their names.
	 * @return ArrayList<String>
	 */
	public ArrayList<String> getSuspendedJMSTriggers() {
		ArrayList<String> suspendedTriggers = new ArrayList<String>();
		
		String[] triggerNameList = JMSTriggerFacade.getSortedJMSTriggerNames();
		// A null or empty trigger list returns an empty list rather than null, so the matching
		// resume method loops zero times instead of taking its null branch.
		if (triggerNameList == null || triggerNameList.length < 1) {
			JournalLogger.logDebugPlus(300, 145);
			
			return suspendedTriggers;
		}
		
		for (int i = 0; i < triggerNameList.length; i++) {
			try {
				JMSTriggerFacade facade = new JMSTriggerFacade(triggerNameList[i]);
						
                if (facade != null) {
                    int triggerState = facade.getState();
                    // Only triggers reporting state 0 are suspended and recorded; triggers in any
                    // other state are left alone and are not touched on resume.
                    if (triggerState == 0) {
                        // suspend the trigger
                        facade.suspendTrigger();
        				// The name is added only after suspendTrigger returns, so a trigger whose
        				// suspend throws is never resumed later.
        				suspendedTriggers.add(triggerNameList[i]);
        				
        				JournalLogger.logDebugPlus(301, 145, "JMS trigger " + triggerNameList[i]);      				
                    }
                }
			} catch (Exception e) {
				JournalLogger.logWarning(302, 145,
                		new Object[]{"JMS trigger " + triggerNameList[i], e.getMessage()});
			}
		}
		
		JournalLogger.logInfo(303, 145,
                new Object[]{"JMS"});
		return suspendedTriggers;
	}
	
	/**
	 * Resume all the JMS trigger names for a given list
	 * @param suspendedJMSTriggers
	 */
	public void resumeSuspendedJMSTriggers(ArrayList<String> suspendedJMSTriggers) {
		if (suspendedJMSTriggers == null) {
			JournalLogger.logDebugPlus(1, 304, 145,
                    new Object[]{"JMS"});

			return;				
		}
			
		for (int i = 0; i < suspendedJMSTriggers.size(); i++) {
			try {
				JMSTriggerFacade facade = null;
				// A failure to build the facade for one name is logged at debug level and skipped;
				// exceptions from resumeTrigger fall to the outer catch and are logged as
				// warnings.
				try {
					facade = new JMSTriggerFacade(suspendedJMSTriggers.get(i));
				} catch(JMSSubsystemException jse) {
					JournalLogger.logDebugPlus(1, 308, 145,
		                    new Object[]{"JMS trigger " + suspendedJMSTriggers.get(i)});
					continue;
				}
				
				facade.resumeTrigger();
				
				JournalLogger.logDebugPlus(305, 145,
	                    "JMS trigger " + suspendedJMSTriggers.get(i));
			} catch(Exception e) {
                JournalLogger.logWarning(306, 145,
                		new Object[]{"JMS trigger " + suspendedJMSTriggers.get(i), e.getMessage()});
			}
		}
		
		JournalLogger.logDebugPlus(307, 145,
                new Object[]{"JMS"});
	}
	
    /**
     * Suspends retrieval for the native triggers whose retrieval is active
     * and returns their names.
     * @return ArrayList<String>
     */
    public ArrayList<String> getRetrievalSuspendedNativeTriggers() {
		ArrayList<String> suspendedRetrievalTriggers = new ArrayList<String>();

		String[] triggerNameList = TriggerManagementUtil.getTriggerList();
		if (triggerNameList == null || triggerNameList.length < 1) {
			JournalLogger.logDebugPlus(309, 145);
			
			return suspendedRetrievalTriggers;
		}

		for (int i = 0; i < triggerNameList.length; i++) {
			try {
				TriggerFacade facade = new TriggerFacade(triggerNameList[i]);
				
				if (null != facade) {
					TriggerFacade.TriggerRunTimeStatus status = facade.getTriggerRunTimeStatus();
					String retrievalState = status.getRetrievalState();
					// Both "active" and "active-temp" count as running; a trigger already
					// suspended is not recorded, so a later resume leaves it suspended.
					if (retrievalState.equals("active") || retrievalState.equals("active-temp")) {
						facade.setRetrievalSuspended(true, false, true);
						suspendedRetrievalTriggers.add(triggerNameList[i]);
						JournalLogger.logDebugPlus(301, 145,
								"Retrieval for native trigger " + triggerNameList[i]);
					}
				}
			} catch (Exception e) {
				JournalLogger.logWarning(302, 145,
						new Object[] { "Retrieval for native trigger " + triggerNameList[i], e.getMessage() });
			}			
		}
		
		JournalLogger.logInfo(303, 145,
                new Object[]{"native trigger retrieval "});

		return suspendedRetrievalTriggers;
    }
    
    /**
     * Suspends processing for the native triggers whose processing is active
     * and returns their names.
     * @return ArrayList<String>
     */
    public ArrayList<String> getPrcessingSuspendedNativeTriggers() {
		// Walks the trigger list again, separately from the retrieval pass, and checks the
		// processing state rather than the retrieval state; a trigger may end up in both lists.
		ArrayList<String> suspendedProcessingTriggers = new ArrayList<String>();

		String[] triggerNameList = TriggerManagementUtil.getTriggerList();
		if (triggerNameList == null || triggerNameList.length < 1) {
			JournalLogger.logDebugPlus(309, 145);
			
			return suspendedProcessingTriggers;
		}

		for (int i = 0; i < triggerNameList.length; i++) {
			try {
				TriggerFacade facade = new TriggerFacade(triggerNameList[i]);
				
				if (null != facade) {
					TriggerFacade.TriggerRunTimeStatus status = facade.getTriggerRunTimeStatus();
					String processingState = status.getProcessingState();
					if (processingState.equals("active") || processingState.equals("active-temp")) {
						facade.setProcessingSuspended(true, false, true);
						suspendedProcessingTriggers.add(triggerNameList[i]);
						JournalLogger.logDebugPlus(301, 145,
								"Processing for native trigger " + triggerNameList[i]);
					}
				}
			} catch (Exception e) {
				JournalLogger.logWarning(302, 145,
						new Object[] { "Processing for native trigger " + triggerNameList[i], e.getMessage() });
			}			
		}
		
		JournalLogger.logInfo(303, 145,
                new Object[]{"native trigger processing "});

		return suspendedProcessingTriggers;
    }

    
    /**
     * Resume retrieval for the native triggers in the given list and remove
     * them from the trigger resource monitor unless temporarily suspended.
     * @param suspendedRetrievalTriggers
     */
    public  void resumeSuspendedRetrievalNativeTriggers(ArrayList<String> suspendedRetrievalTriggers) {
		if (suspendedRetrievalTriggers == null) {
			JournalLogger.logDebugPlus(1, 304, 145, new Object[] { "retrieval of native" });

			return;			
		}

		for (int i = 0; i < suspendedRetrievalTriggers.size(); i++) {
			String triggerName = suspendedRetrievalTriggers.get(i);
			try {
				TriggerFacade facade = null;
				try {
					facade = new TriggerFacade(triggerName);
				} catch(ServiceException se) {	
					JournalLogger.logDebugPlus(1, 308, 145,
                  new Object []{"Retrieval for native trigger " + triggerName});
                  continue;
				}
				
                // The retrieval flag is reset before the monitor check, so
                // isRetrievalSuspendedTemp below reads the state after this call.
                facade.setRetrievalSuspended(false, true, true);
                TriggerResourceMonitor trm = null;
                // When the monitor is not initialized, no removal is attempted and only the resume
                // is done.
                if (TriggerResourceMonitor.isInitialized()) {
                	trm = TriggerResourceMonitor.getInstance();

                	/*
                	 * Remove the trigger only if perm suspended
                	 */
					if (trm.size() >= 1 && !facade.isRetrievalSuspendedTemp()) {
						trm.removeTrigger(triggerName);
					}
                }
                
				JournalLogger.logDebugPlus(305, 145,
						"Retrieval for native trigger " + triggerName);
			} catch (Exception e) {
				JournalLogger.logWarning(306, 145,
						new Object[] { "Retrieval for native trigger " + triggerName, e.getMessage() });
			}
		}

		JournalLogger.logDebugPlus(307, 145, new Object[] { "retrieval of native"});
    }
    
    /**
     * Resume processing for the native triggers in the given list and remove
     * them from the trigger resource monitor unless temporarily suspended.
     * @param suspendedProcessingTriggers
     */
    public void resumeSuspendedPrcessingNativeTriggers(ArrayList<String> suspendedProcessingTriggers) {
		if (suspendedProcessingTriggers == null) {
			JournalLogger.logDebugPlus(1, 304, 145, new Object[] { "processing of native" });

			return;			
		}

		for (int i = 0; i < suspendedProcessingTriggers.size(); i++) {
			String triggerName = suspendedProcessingTriggers.get(i);
			try {
				TriggerFacade facade = null;
				try {
					facade = new TriggerFacade(triggerName);
				} catch(ServiceException se) {	
					JournalLogger.logDebugPlus(1, 308, 145,
                  new Object []{"Processing for native trigger " + triggerName});
                  continue;
				}
				
                // Mirrors the retrieval resume: the processing flag is reset first, then the
                // monitor removal is decided on the resulting temp-suspended state.
                facade.setProcessingSuspended(false, true, true);
                TriggerResourceMonitor trm = null;
                if (TriggerResourceMonitor.isInitialized()) {
                	trm = TriggerResourceMonitor.getInstance();

                	/*
                	 * Remove the trigger only if perm suspended
                	 */
					if (trm.size() >= 1 && !facade.isProcessingSuspendedTemp()) {
						trm.removeTrigger(triggerName);
					}
                }
                
				JournalLogger.logDebugPlus(305, 145,
						"Processing for native trigger " + triggerName);
			} catch (Exception e) {
				JournalLogger.logWarning(306, 145,
						new Object[] { "Processing for native trigger " + triggerName, e.getMessage() });
			}
		}

		JournalLogger.logDebugPlus(307, 145, new Object[] { "processing of native"});
    }
	
	/**
	 * This suspends the Scheduler if not paused  
	 * @return true if Scheduler paused, false otherwise.
	 */
	public boolean isSchedulerPaused() {
		// Pauses the scheduler as a side effect; the result is true only when this call did the
		// pausing, and that result feeds resumeScheduler.
		boolean schedulerPaused = false;
		
		if (!ScheduleManager.isPaused()) {
			ScheduleManager.pause();
			schedulerPaused = true;

			JournalLogger.logInfo(310, 145);
		} else {
			JournalLogger.logDebugPlus(1, 311, 145);
		}
		
		return schedulerPaused;
	}
	
	/**
	 * This resumes the scheduler if the boolean resume is true. 
	 * @param resume
	 */
	public void resumeScheduler(boolean resume) {
		// A false flag means this object did not pause the scheduler, so it is left as it is.
		if (resume) {
			ScheduleManager.resume();

			JournalLogger.logDebugPlus(312, 145);
		} else {
			JournalLogger.logDebugPlus(1, 313, 145);
		}
	}

	/**
	 * This waits for the given time(in mins) for the active services to get stopped.
	 * If "forceStop" flag is passed as 'true', then the remaining lifecycle service threads,
	 * trigger task threads and scheduler threads are interrupted.
	 * @param timeoutInMinutes
	 */
	public void waitForServicesToComplete(int timeoutInMinutes, boolean forceStop) {
		// With a timeout of zero or less and no force, the method logs and returns early and skips
		// the completion message at the end.
		if (timeoutInMinutes > 0 || forceStop) {
			/*
			 * Sleep for the given time or till active service threads drop to zero.
			 */
			if (timeoutInMinutes > 0) {
				long startTime = System.currentTimeMillis();
				// The long literal makes the product a long, e.g. 5 minutes gives 300000 ms.
				long duration = timeoutInMinutes * 60 * 1000L;
				
				long runningServices = Statistics.getServiceThreadCount();
				// Polls every 10 seconds until the service thread count reaches zero or the
				// elapsed time passes the duration, so the wait can overrun the timeout by up to
				// one poll. An interrupt during sleep is ignored and polling continues.
				while (runningServices > 0) {
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						// ignore
					}
					
					runningServices = Statistics.getServiceThreadCount();
					if (runningServices == 0) {
						break;
					}
					
					long currentTime = System.currentTimeMillis();
					if ((currentTime - startTime) > duration) {
						break;
					}
					// Logged only when the loop will poll again, with the count still running.
					JournalLogger.logDebugPlus(1, 317, 145, new Object[]{ runningServices});
				}
				
				/*
				 * Log a message if any active threads still exist
				 */
				if (runningServices > 0) {
					JournalLogger.logWarning(315, 145, 
			                new Object[]{timeoutInMinutes, runningServices});
				}
			}
			
			/*
			 * Force stop the active threads that still exists
			 */
			if (forceStop && LifecycleManager.isLifecycleSupported()) {
				// The force phase runs only when forceStop is set and lifecycle is supported;
				// otherwise no thread is interrupted even if services remain.
				long runningServices = Statistics.getServiceThreadCount();
				if (runningServices > 0) {
					// Check if any active thread supports lifecycle
					Thread[] list = Server.getThreadList();	
					
					for (int i = 0; i < list.length; i++) {
						Thread t = list[i];
						// The calling thread is excluded so it never interrupts itself while
						// running this stop sequence.
						if (t instanceof LifecycleHandler && (t.getId() != Thread.currentThread().getId())) {
							LifecycleHandler lcHandler = (LifecycleHandler) t;
							String svcName = lcHandler.getServiceName();
							if (svcName != null) {
								// The cast requires every LifecycleHandler thread here to be a
								// ServerThread; the thread is interrupted only if its call stack
								// holds at least one NSNode.
								Stack callStack = ((ServerThread) lcHandler).getInvokeState().getCallStack();
								Optional optional = callStack.stream().filter(o -> o instanceof NSNode).findAny();

								if (optional.isPresent()) {
									long threadId = t.getId();
									// The package name comes from looking up the service name in
									// the current namespace, and is logged with the thread id
									// before the interrupt.
									JournalLogger.logWarning(515, 145, 
											new Object[]{svcName, 
											((BaseService)Namespace.current().getNode(svcName)).getPackageName(), threadId});
									t.interrupt();    								
								}
							}
						}
					}
				}

				// For Non - Supporting Lifecycle services/tasks 
				Thread[] list = Server.getThreadList();	
				// This second pass runs whenever the force phase runs, even if the service count
				// was zero. It interrupts by thread-name prefix: trigger task threads and
				// scheduler pool threads.
				for (int i = 0; i < list.length; i++) {
					Thread t = list[i];
					
					String threadName = t.getName();
					if (threadName.startsWith("TriggerTask:")) {
						long threadId = t.getId();
						JournalLogger.logWarning(517, 145, 
								new Object[] {threadName, threadId});
						t.interrupt();    								
						
					} else if (threadName.startsWith("Service Thread Pool - Scheduler -")) {
						long threadId = t.getId();
						JournalLogger.logWarning(518, 145, 
								new Object[] {threadName, threadId});
						t.interrupt();    								
						
					}
				}
			} 
		} else {
			JournalLogger.logInfo(314, 145);
			return;
		}
		
		// Reached after the wait, the force pass, or both, whenever a timeout or forceStop was
		// given.
		JournalLogger.logInfo(316, 145);
	}
	
	/**
	 * pause all triggers and scheduler.
	 */
	public void pauseAllTriggersAndSchedulers() {
		// Suspends in the order JMS, native retrieval, native processing, scheduler. A second call
		// overwrites the fields with what that call changed, which leaves out triggers already
		// suspended by the first call.
		suspendedJMSTriggers = getSuspendedJMSTriggers();
		suspendedRetrievalTriggers = getRetrievalSuspendedNativeTriggers();
		suspendedProcessingTriggers = getPrcessingSuspendedNativeTriggers();
		schedulerPaused = isSchedulerPaused();
	}
	
	/**
	 * resume all triggers and unpause scheduler if paused.
	 */
	public void resumeAllTriggersAndSchedulers() {
		// Resumes JMS first, then native processing before retrieval, and the scheduler last, each
		// followed by an info log.
		resumeSuspendedJMSTriggers(suspendedJMSTriggers);
		
		JournalLogger.logInfo(8, 91);

		
		resumeSuspendedPrcessingNativeTriggers(suspendedProcessingTriggers);
		JournalLogger.logInfo(9, 91);

		
		resumeSuspendedRetrievalNativeTriggers(suspendedRetrievalTriggers);
		JournalLogger.logInfo(10, 91);

		
		resumeScheduler(schedulerPaused);
		JournalLogger.logInfo(11, 91);

	}
	
	/**
	 * Waits only; with no force flag no thread is interrupted, and a timeout of zero or less just
	 * logs and returns.
	 */
	public void waitForServicesToComplete(int timeoutInMinutes) {
		waitForServicesToComplete(timeoutInMinutes, false);
	}
}
