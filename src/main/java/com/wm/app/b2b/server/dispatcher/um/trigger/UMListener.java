package com.wm.app.b2b.server.dispatcher.um.trigger;

import com.pcbsys.nirvana.client.nAsyncExceptionListener;
import com.pcbsys.nirvana.client.nBaseClientException;
import com.pcbsys.nirvana.client.nChannel;
import com.pcbsys.nirvana.client.nConsumeEvent;
import com.pcbsys.nirvana.client.nDurable;
import com.pcbsys.nirvana.client.nEventListener;
import com.pcbsys.nirvana.client.nIllegalArgumentException;
import com.pcbsys.nirvana.client.nNameDoesNotExistException;
import com.pcbsys.nirvana.client.nRealmUnreachableException;
import com.pcbsys.nirvana.client.nReconnectHandler;
import com.pcbsys.nirvana.client.nSecurityException;
import com.pcbsys.nirvana.client.nSession;
import com.pcbsys.nirvana.client.nSessionAlreadyInitialisedException;
import com.pcbsys.nirvana.client.nSessionAttributes;
import com.pcbsys.nirvana.client.nSessionFactory;
import com.pcbsys.nirvana.client.nSessionNotConnectedException;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.AbstractListener;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingCoderException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.exceptions.ResourceUnavailableException;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.control.ControlledTriggerSvcThreadPool;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.MessagingLogger;
import com.wm.app.b2b.server.dispatcher.wmmessaging.TriggerStatTracker;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMClientAuthSettings;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMConnectionAlias;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.app.b2b.server.um.UMSessionUtils;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.security.SecureRandom;
import java.util.List;

/**
 * The UMListener consumes messages from a UM realm for a given UM trigger
 * through an asynchronous UM subscription callback.
 */
public class UMListener extends AbstractListener<nConsumeEvent> {

	private UMConnectionAlias _alias;
	private nSession _session;
	private final ReconnectHandler _reconnectHandler = new ReconnectHandler();
	private final AsyncExceptionListener _asyncExceptionListener = new AsyncExceptionListener();
	private UMListener.MessageListener _messageListener = null;
	private nChannel[] _messageListenerChannelAry = null;
	private String _namedObjectString = null;
	private MessagingLogger _messagingLogger;  
	private boolean _isResumingListener = false;
	
	final static SecureRandom _random = new SecureRandom();
	
	public static final String ALLOW_PRIORITY_NO_PROP = "watt.server.messaging.trigger.allowPriorityNamedObjects";
	private static final boolean _allowPriorityNamedObjects = Config.getBooleanProperty(true, ALLOW_PRIORITY_NO_PROP);
	
	/**
	 * @param alias UMAlias instance
	 * @param trigger Parent Trigger
	 * @param threadPool ServicePool instance to use for service execution
	 * @throws CommException   
	 */
	public UMListener( UMConnectionAlias alias, Trigger trigger, ControlledTriggerSvcThreadPool threadPool) throws CommException {
		super(trigger, threadPool);

		 _alias = alias;
		 _messagingLogger = new MessagingLogger(alias, MessagingLogger.Type.MSG_CONSUMER, 
					_trigger.getName());
		 
	}// constructor

	/**
	 * Creates a listener for the given channel/filter pairs; the alias is taken from the trigger.
	 * @param trigger
	 * @param channelFilterPairs
	 * @throws CommException
	 */
	public UMListener(Trigger trigger, List<UMChannelFilterPair> channelFilterPairs) throws CommException {
		super(trigger, channelFilterPairs);
		
		if (trigger.getConnectionAlias() instanceof UMConnectionAlias) {
			_alias = (UMConnectionAlias) trigger.getConnectionAlias();
			_messagingLogger = new MessagingLogger(_alias, MessagingLogger.Type.MSG_CONSUMER, 
					_trigger.getName());
		}
		
	}

	/**
	 * Creates the UM session, retrying with an initial retry count of 2 if the realm is unavailable.
	 * @throws Exception
	 */
	@Override
	protected void init() throws Exception {
		super.init();
		try {
			// Get a session to a realm.
			_session = createSession(_alias.getRnameString(), 0);
		} catch (ResourceUnavailableException e) {
			// On an unreachable realm the session is created once more with an initial retry count
			// of 2. Any failure on this second attempt propagates out of init.
			_session = createSession(_alias.getRnameString(), 2);
		}
	}

	/**
	* Creates an instance of the UM message listener and registers it as a subscriber for 
	* each of the channels associated with the trigger.
	* @throws CommException
	*/
	@Override
	protected void createListener() throws CommException {
		if (_debugTrace) {
			String msg = "[WMM.UM.LISTENER.TRACE.03] createListener: name= " + _trigger.getName();
			JournalLogger.logDebugPlus(2, 998, 153, msg);
		}
		
		if (_channelFilterPairs == null || _channelFilterPairs.isEmpty()) {
			throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "Listener#createListener channelFilterPairs");
		}

		_messageListener = new MessageListener();
		_messageListenerChannelAry = new nChannel[_channelFilterPairs.size()];

		// Encode trigger name and append to connectionAliasName (prefix) in UM native form
		String nameStr = createSubscriptionNameString(_alias.getPrefix());

		// Register one or more subscribers
		for (int i = 0; i < _channelFilterPairs.size(); i++) {
			
			try {
				String channelName = _channelFilterPairs.get(i).getChannelName();
				String umFilter = _channelFilterPairs.get(i).getUMFilter();
				
			    if (_debugTrace) {
					String msg = "[WMM.UM.LISTENER.TRACE.04] createListener entry: name= " 
						+ _trigger.getName() + ", channelName= " + channelName
						+ ", umFilter= " + umFilter;
					JournalLogger.logInfo(998, 153, msg);	            
			    }

			    // Lookup channel
				_messageListenerChannelAry[i] = _alias.lookupChannel(_session, channelName);

				// Register a serial named object for non-concurrent triggers (when priority
				// named objects are allowed), otherwise a shared named object.
				nDurable nameObj;
				// A serial named object is used only when the trigger is non-concurrent and the
				// priority property is on, which it is unless the property is set to false.
				// Otherwise the shared named object is registered, even for serial triggers.
				if (!(_trigger.allowsConcurrent()) && _allowPriorityNamedObjects) {
					nameObj = _alias.registerSerialNamedObject(_messageListenerChannelAry[i], nameStr, _trigger);
				} else {
					nameObj = _alias.registerSharedNamedObject(_messageListenerChannelAry[i], nameStr, _trigger);
				}
				// Only the last channel's named object name is kept. unsubscribe later uses this
				// name against the first channel only.
				_namedObjectString = nameObj.getName();
				
			    String msg = "[WMM.UM.LISTENER.TRACE.05] createListener named object entry: name= " 
						+ _trigger.getName() + ", channelName= " + channelName
						+ ", nameStr= " + _namedObjectString;
				JournalLogger.logDebugPlus(2, 998, 153, msg);	            
			    
				/*
				 * For non-protobuf documents, strip the _properties. and _env. prefixes from the filter
				 */
				if(umFilter != null && umFilter.length() > 0 && !isProtobuf(_channelFilterPairs.get(i).getPdtName())) {
					umFilter = umFilter.replace("_properties.", "");
					umFilter = umFilter.replace("_env.", "");
				}
				
				// Try registering a subscriber
				int clientWindowSize = 1;
				if (_trigger.allowsConcurrent()) {
					// Concurrent triggers get a window of queue capacity plus max threads plus 5,
					// so the session can hold enough unread events to fill the local queue and
					// busy every worker. With a capacity of 10 and 4 threads the window is 19.
					clientWindowSize = _queueCapacity + _trigger.getMaxConcurrentThreads() + 5;
					// The sum can fall below 1 only if capacity or thread count is zero or
					// negative. A window of at least 1 is kept so the subscriber still receives
					// events.
					if (clientWindowSize < 1) {
						clientWindowSize = 1;
					}
				}
					
				// The client window size sets how many events the session requests ahead
				// of the application reading them.
				_messageListenerChannelAry[i].addSubscriber(_messageListener, nameObj, umFilter, clientWindowSize);

				// Error free, log informational message
				JournalLogger.logDebugPlus(2, 998, 153, "webMethods Messaging trigger "
								+ _trigger.getName() + " added subscriber on channel " + channelName
								+ ": nameStr = " + _namedObjectString + ", windowSize = "
								+ clientWindowSize);
			} catch (Throwable e) {
				JournalLogger.logError(108, 153,
						new String[] {_trigger.getName(), e.toString()});
				Server.logError(e);

				// If we fail here, remove any subscribers we already added
				if (i > 0) {
					for (int j = 0; j < i; j++) {
						try {
							_messageListenerChannelAry[j].removeSubscriber(_messageListener);

							if (_debugTrace) {
								String msg = "[WMM.UM.LISTENER.TRACE.08] createListener subscriber removed because of error: name= " 
											+ _trigger.getName() + ", channelName= "
											+ _messageListenerChannelAry[j].getChannelAttributes().getName();
								JournalLogger.logError(998, 153, msg);	            
							}
							
							JournalLogger.logInfo(998, 153, 
									"[WMM.UM.LISTENER.05] createListener subscriber removed because of error: name= " 
							+ _trigger.getName() + ", channelName= "
							+ _messageListenerChannelAry[j].getChannelAttributes().getName());

						} catch (Throwable t) {
							JournalLogger.logCritical(999, 153,
									"WMM.UM.LISTENER.06] Unable to remove subscription " + _messageListenerChannelAry[j].getName()
											+ " after multiple subscriptions were registered:" + t);
						}
						// Each slot is cleared even when removeSubscriber fails, so stopListener
						// never retries that channel later.
						_messageListenerChannelAry[j] = null;
					}
					_messageListener = null;
					_messageListenerRunning = false;
				}

				// The array is dropped on any failure. Because of this, stop, pause and resume see
				// no channels and do nothing until createListener succeeds again.
				_messageListenerChannelAry = null;
				throw new MessagingSubsystemException(e);
			}

			// The running flag is set after each successful channel. It is already true before the
			// later channels are added, so go() can accept events from earlier channels during the
			// loop.
			_messageListenerRunning = true;
		}
	}

	private boolean isProtobuf(String pdtName) throws MessagingCoderException{
		if (pdtName == null) {
			throw new MessagingCoderException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "Listener#isProtobuf pdtName is null");
		}

		NSName pdt = NSName.create(pdtName);
		NSNode node = Namespace.current().getNode(pdt);

		// The cast assumes the name resolves to an NSRecord. A missing node gives a
		// NullPointerException, and any other node type gives a ClassCastException.
		return ((NSRecord) node).isProtobuf();
	}

	/**
	 * Stops the listener and removes the subscriber from each of its UM channels.
	 */
	@Override
	protected void stopListener(boolean deleteSubscription) throws Exception {
		if (_messageListenerChannelAry != null && _messageListenerChannelAry.length > 0 && _messageListener != null) {
			
			// Destroy the message listener to block any more message deliveries
			_messageListener.destroy();

			// Unhook subscriber(s) for this trigger
			Exception e = null;
			for(int i=0; i < _messageListenerChannelAry.length; i++) {
				if (_messageListenerChannelAry[i] != null) {
					try {
						JournalLogger.logDebugPlus(2, 998, 153,
								"[WMM.UM.LISTENER.07] Trigger: " + _trigger.getName() + " removing subscriber from channel: " +
					    		 _messageListenerChannelAry[i].getName());
					    
						_messageListenerChannelAry[i].removeSubscriber(_messageListener);
					 } catch (nIllegalArgumentException iae) {
						 if (!_messageListenerChannelAry[i].isStoreObjectInvalid()) {
							 e = iae;
							 Server.logError(iae);
						 }
					 } catch (nBaseClientException e1) {
						 e = e1;
						 Server.logError(e1);
					 }
					 // The slot is cleared even if removal failed. Only the last error is
					 // rethrown, and only after stopListener has run.
					 _messageListenerChannelAry[i] = null;
				}
			}

			_messageListener = null;
			stopListener();
			
	      	if (e != null) {
	      		throw e;
	      	}
		}
	}
	
	@Override
	protected void pauseListener() throws Exception {
		if (_messageListenerChannelAry != null && _messageListenerChannelAry.length > 0 && _messageListener != null) {
			nBaseClientException pauseError = null;
		
			for(nChannel channel : _messageListenerChannelAry) {
				if (channel != null) {
					try {
						JournalLogger.logDebugPlus(2, 998, 153,
								 "Pausing subscription " + channel.getName() + " for trigger " + _trigger.getName());
						// Every channel is attempted even if an earlier pause fails. Only the last
						// error is rethrown, after stopListener.
						channel.pauseSubscriber(_messageListener);
					} catch (nBaseClientException e) {
						 pauseError = e;
					}
				}
			}
						
			stopListener();

			if (pauseError != null) {
				throw pauseError;
			}
		}
	}

	@Override
	protected void resumeListener() throws Exception {
		// The flag lets go() queue events while resume is still running, before
		// _messageListenerRunning is set back to true. It is reset in finally, so a failed resume
		// never leaves it on.
		_isResumingListener = true;
		try {
			if (_messageListenerChannelAry != null && _messageListenerChannelAry.length > 0 && _messageListener != null) {

				nBaseClientException resumeError = null;
				for(nChannel channel : _messageListenerChannelAry) {
					if (channel != null) {

						try {
							JournalLogger.logDebugPlus(2, 998, 153,
									 "Resuming subscription " + channel.getName() + " for trigger " + _trigger.getName());
							channel.resumeSubscriber(_messageListener);
						} catch (nBaseClientException e) {
							 resumeError = e;
							 Server.logError(e);
						}
					}
				}
				// The listener is marked running and the stop latch is reset even when a channel
				// failed to resume, and then the error is thrown.
				_messageListenerRunning = true;
				_stopLatch.semReset();
				if (resumeError != null) {
					throw resumeError;
				}
			} else if (_messageListener == null) {
				createListener();
			}
		} finally {
			_isResumingListener = false;
		}
	}

	/**
	 * Creates a new UM session using the passed in UM realm name information
	 * @param realmDetails
	 *            The UM realm to connect to.
	 * @param initialRetryCount
	 *            The number of initial retry attempts.
	 * @return A UM Session.
	 */
	private nSession createSession(String realmDetails, int initialRetryCount) throws MessagingSubsystemException {
		
		nSessionAttributes sa;
		try {
			 sa = new nSessionAttributes(realmDetails, initialRetryCount);
			 _alias.setSessionAttributesForSSL(sa);
			 sa.setName("IS Trigger: " + _trigger.getName());
	
			 sa.setFollowTheMaster(_alias.isFollowTheMasterEnabledForSubscribe());
			 UMSessionUtils.configureAutoReconnect(sa, "UMListener");
		} catch (Exception ex) {
			throw new MessagingSubsystemException(MessagingBundle.ERROR_CREATING_UM_SESSION_ATTRIBUTES, new String[] {_alias.getName(), ex.toString()});
		}
		
		// Create UM session
		nSession session;
		try {
			if (_alias.isAuthTypeBasic() && _alias.getUser() != null) {
				// Basic auth is used only when a user is also configured. Otherwise the session is
				// created without credentials.
				session = nSessionFactory.create(sa, _reconnectHandler, _alias.getUser(), UMClientAuthSettings.retrievePassword(_alias.getName()));
			} else {
				session = nSessionFactory.create(sa, _reconnectHandler);
			}
			
			session.addAsyncExceptionListener(_asyncExceptionListener);

			// Add additional principals
			String[] addlPrincipals = _trigger.getAdditionalPrincipals(_alias);
			if (addlPrincipals != null && addlPrincipals.length > 0) {
				try {
					session.setAdditionalPrincipals(addlPrincipals);
					for (String principal : addlPrincipals) {
						JournalLogger.logDebugPlus(2, 40, 153, new String[] {_trigger.getName(), principal});
					}
				} catch ( NoSuchMethodError e ){
					// client API without setAdditionalPrincipals, ignore
				}
			}
		} catch (Exception e) {
			throw new MessagingSubsystemException(MessagingBundle.ERROR_CREATING_SESSION, e.toString());
		}
		
		try {
			session.init();
		} catch (nSecurityException sec) {
			session.close();
			throw new MessagingSubsystemException(MessagingBundle.ERROR_CREATING_UM_SESSION, sec.toString());
		} catch (nRealmUnreachableException | nSessionNotConnectedException e) {
			session.close();
			throw new ResourceUnavailableException(MessagingBundle.ERROR_CREATING_UM_SESSION, e.toString());
		} catch (nSessionAlreadyInitialisedException ex) {
			// Session was already initialised; log it and keep using the session.
			JournalLogger.logError(47, 153);

		}

		return session;
	}

	@Override
	public boolean isRetrievalSuspended() {
		return _session != null && super.isRetrievalSuspended();
	}

	@Override
	public void suspendRetrieval() throws MessagingSubsystemException {
		// Only suspend when the UM session is connected
		if (_session != null && _session.isConnected()) {
			super.suspendRetrieval();
		}
	}

	@Override
	public void resumeRetrieval() throws MessagingSubsystemException {
		// Only resume when the UM session is connected
		if (_session != null && _session.isConnected()) {
			super.resumeRetrieval();
		}
	}

	@Override
	protected void destroy(boolean deleteSubscription) {
		super.destroy(deleteSubscription);
		if (_session != null) {
			_session.close();
		}
	}

	/**
	 * Deletes the trigger's named object on its first channel, unless the client prefix is shared.
	 */
	@Override
	public void unsubscribe() {
		// A shared client prefix means other clients may use the same named object, so it is never
		// deleted here.
		if (_alias.isClientPrefixShared()) {
			JournalLogger.logInfo(107, 153);
			return;
		}
		if (!isStoppedOrStopping()) {
			stop(1000);
		}
		// The name stored at registration is preferred. The name is rebuilt from the prefix only
		// when no listener was ever created.
		String nameStr = _namedObjectString != null && _namedObjectString.length() > 0 ? _namedObjectString
				: createSubscriptionNameString(_alias.getPrefix());
		if (_channelFilterPairs == null || _channelFilterPairs.isEmpty()) {
			JournalLogger.logInfo(105, 153,
					new String[] {nameStr, "---", _alias.getName(), "Missing required input _channelFilterPairs"});
			return;
		}
		String channelName = _channelFilterPairs.get(0).getChannelName();
		if (!_alias.isConnected()) {
			JournalLogger.logInfo(106, 153, new String[] {nameStr, channelName, _alias.getName()});
			return;
		}
		// Use a temporary session to delete the named object
		nSession tempSession = null;
		// A short-lived session is used so the delete does not depend on this listener's own
		// session, which has just been stopped. It is always closed in finally.
		try {
			tempSession = createSession(_alias.getRnameString(), 0);
			nChannel channel = _alias.lookupChannel(tempSession, channelName);
			try {
				// get throws nNameDoesNotExistException when the object is absent. That case
				// counts as already unsubscribed and is not logged.
				channel.getDurableManager().delete(channel.getDurableManager().get(nameStr));
				JournalLogger.logInfo(104, 153, new String[] {nameStr, channelName, _alias.getName()});
			} catch (nNameDoesNotExistException e) {
				// nothing to delete
			}
		} catch (Throwable e1) {
			JournalLogger.logError(105, 153,
					new String[] {nameStr, channelName, _alias.getName(), e1.toString()});
		} finally {
			if (tempSession != null) {
				tempSession.close();
			}
		}
	}

	@Override
	protected ConnectionAlias getConnectionAlias() {
		return _alias;
	}

	@Override
	protected void initMessageDispatcher() {
		UMMessageDispatcher dispatcher = new UMMessageDispatcher("0", this, _messagingLogger);
		if (_trigger.isProcessingSuspended()) {
			suspendProcessing();
		}
		dispatcher.consumeAndProcessMessages();
	}
	
	/**
	 * UM Message Listener provided to nSession API during remote channel subscription.
	 */
	class MessageListener implements nEventListener {
	
		/**
		 * Puts the received event on the listener's message queue for processing.
		 * Events received while the listener is stopped are rolled back.
		 * 
		 * @param event The UM message that was produced into the remote UM subscription.
		 *
		 */
		public void go(nConsumeEvent event) {
			
			if (_messagingLogger.isLoggable()) {
				_messagingLogger.logInfo(100,	
				                        event.getEventTag(), _alias.getName(), event.getChannelName(), 
				                        String.valueOf(event.getEventID()), _trigger.getName());
			}	    
			
			// Events arriving after stop are rolled back instead of queued, except during a
			// resume. If the rollback throws, the event falls through and is queued anyway.
			if(!_messageListenerRunning && !_isResumingListener) {
				try {
					JournalLogger.logDebugPlus(2, 998, 153,
							"Trigger " + _trigger.getName() + " is rolling back message " + event.getEventTag() + " because the message was received after the subscription was stopped.");
					event.rollback(true, true);
					return;
				} catch(Exception e) {
					Server.logError(e);
				}
			}

			_stats.increment(TriggerStatTracker.Type.RECEIVE);

			if (_debugTrace) {
				String msg;
				
				if (_isThrottled) {
					msg = " [queueSize: " + _messageQueue.size() 
					  	+ ", queueCapacity: " + _queueCapacity 
					  	+ ", throttledCapacity: " + _throttledQueueCapacity + "]";					
				} else {
					msg = " [queueSize: " + _messageQueue.size() 
							+ ", queueCapacity: " + _queueCapacity + "]";
				}
				JournalLogger.logDebugPlus(2, 998, 153, 
						             "[WMM.UM.LISTENER.DT.010] Listener.go ---> trigger " + _trigger.getName()
								     + " received event " + event.getEventTag() +  msg);
			}
				
			// Check capacity and put message to the queue
			try {
				_messageQueue.put(event);
			} catch (InterruptedException e1) {
				// Only retry while the listener is still running
				if (isRunning()) { 
					// we were interrupted and it wasn't part of a shutdown
					try {Thread.sleep(1000);} catch (InterruptedException e) {/*ignore*/}
					try {
						 _messageQueue.put(event);						
					} catch (InterruptedException e3) {
						Server.logError(e3);
						JournalLogger.logCritical(999, 153, e3);
						// go ahead and rollback, the message could not be queued
						if (event.isPersistant()) {
							try {
								event.rollback(true, true);
							} catch (Exception e4) {
								Server.logError(e4);
								JournalLogger.logCritical(999, 153, e4);
							}					
						}
					}
				}
			}

            // pauseProcessing runs after every event, including ones that failed to queue.
            pauseProcessing();		
		}

		/**
		 * Stops message processing.
		 */
		void destroy() {
			stopProcessing();
		}
	}
	
   /**
    * The ReconnectHandler implementation receives notifications on when the trigger 
    * disconnects from the UM realm and if the trigger should attempt to reconnect.
    */
	private class ReconnectHandler implements nReconnectHandler {
		  
		/**
	     * Disconnected callback. Handle this event to be notified of a realm disconnect.
	    */
		public void disconnected(nSession session) {
			JournalLogger.logDebugPlus(2, 61, 153, _trigger.getName());
			
			MessagingSubsystemException e = 
					new MessagingSubsystemException(MessagingBundle.TRIGGER_DISCONNECTED, _trigger.getName());
		
			// A disconnect is recorded as a runtime error on the trigger. It does not stop the
			// trigger, and reconnection is left to tryAgain.
			_trigger.setLastError(e, Trigger.ErrorType.RUNTIME);			   
		}

		/**
	     * Reconnected callback. Handle this event to be notified when the UM session is reconnected.
	     */
		public void reconnected(nSession session) {
			JournalLogger.logDebugPlus(2, 62, 153, _trigger.getName());
		}

	    /**
	     * Should I try again? This callback provides the opportunity to abort the reconnection attempt.
	     * Returns false if the alias does not reconnect in time, in which case the trigger is stopped.
		 */
		public boolean tryAgain(nSession session) {
			// The number of milliseconds to wait for the alias to reconnect
			final int waitTime = 60000;

			JournalLogger.logDebugPlus(2, 998, 153,
								"[WMM.UM.LISTENER.18] tryAgain called for trigger " + _trigger.getName());

			// block until the reconnect manager returns
			boolean shouldTryAgain = _alias.waitForReconnect(waitTime);
					
			if (!shouldTryAgain) {
			    JournalLogger.logDebugPlus(2, 998, 153,
			    					"[WMM.UM.LISTENER.19] tryAgain ended for trigger " + _trigger.getName());

			  // we're not going to try again, so go ahead and stop this trigger
			  stop(0);
			  
			} else  {
			    // sleep for random period of time of between 100ms and 4999ms before another retry
				int randomWaitTime = _random.nextInt(4900) + 100;
			    JournalLogger.logDebugPlus(2, 998, 153,
									"[WMM.UM.LISTENER.20] trigger " + _trigger.getName()
										+ " will attempt another retry after a delay of " + randomWaitTime
										+ " milliseconds");

			  try {
			    Thread.sleep(randomWaitTime);
			  } catch (InterruptedException e) {
			    /* ignore */
			  }
			}
			
			return shouldTryAgain;
		}		
	}

    /**
     * Receives asynchronous error notifications from the UM session. A channel delete
     * notification (ID 38) for a channel outside /temp/ restarts the trigger; any other
     * notification is logged as a warning.
     */
	private class AsyncExceptionListener implements nAsyncExceptionListener {
	    public void handleException(nBaseClientException ex) {
	        if (ex != null) {
	        	
	        	// ID 38 is treated as a channel delete. Channels whose description contains
	        	// "/temp/" are excluded and only logged as warnings.
	        	if (ex.getID() == 38 && !ex.toString().contains("/temp/")) {
	        		JournalLogger.logError(998, 153, 
							"webMethods Messaging trigger " + _trigger.getName()
							+ " has received notification of a UM channel delete event. The trigger will now be restarted: " + ex);
	        		
	        		try {
						// brief pause before restarting the trigger
						Thread.sleep(500);
					} catch (InterruptedException e) {
						// ignore interrupted exception
					}
	        		
	            	// The restart runs on the UM callback thread, which blocks for at least 1.5 s
	            	// and up to about 5.5 s.
	            	refreshTrigger();
	        	} else {
		            JournalLogger.logWarning(998, 153,
						"webMethods Messaging trigger " + _trigger.getName()
						+ " has received an asynchronous listener notification: " + ex);
	        	}
	        }
	        
	    }
	}
	
	
	@Override
	public boolean isRunningOrPreparingToStop() {
		// also report true while a reconnect attempt is in progress
		return super.isRunningOrPreparingToStop() || _state.equals(STATE.RECONNECTING);
	}
	
	
	/**
	 * Stops the trigger and starts it back up again after a UM channel delete notification.
	 */
	private void refreshTrigger() {
		
		/* Stop the UM consumer thread */
    	_trigger.stopTrigger(false);
		boolean canRestart = false;
 		int retryAttempt = 0;

		try {
			Thread.sleep(1500);
		} catch (InterruptedException e) {
			// ignore interrupted exception
		}

		// Once the trigger no longer has a consumer, go ahead and restart it.
		while ((!canRestart) && (retryAttempt++ < 4)) {
   			canRestart = !_trigger.hasConsumer();

    		try {
   				Thread.sleep(1000);
    		} catch (InterruptedException e) {
    				/* ignore */
    		}
    	}
    	
		if (canRestart) {
			try {
				_trigger.startTrigger(_alias, ControlledTriggerSvcThreadPool.getInstance());
				JournalLogger.logInfo(116, 153, _trigger.getName());
			} catch (Exception e) {
				MessagingSubsystemException mse = new MessagingSubsystemException(MessagingBundle.TRIGGER_FAILED_RESTART_AFTER_CHANNEL_UPDATE, 
						                                                                  new String[] {_trigger.getName(), e.toString()});
	        	JournalLogger.logInfo(998, 153, e);
		    	_trigger.setLastError(mse, Trigger.ErrorType.RUNTIME);
			}
		} else {
			// When the consumer never goes away, the trigger stays stopped and a timeout error is
			// recorded on it.
			MessagingSubsystemException mse = new MessagingSubsystemException(MessagingBundle.TRIGGER_TIMEOUT_AFTER_CHANNEL_UPDATE, _trigger.getName());
        	JournalLogger.logInfo(998, 153, mse);
	    	_trigger.setLastError(mse, Trigger.ErrorType.RUNTIME);
		}
    }	
}
