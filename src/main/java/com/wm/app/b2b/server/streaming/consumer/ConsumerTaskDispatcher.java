package com.wm.app.b2b.server.streaming.consumer;

import com.talrero.eventstreaming.api.ConnectionGroup;
import com.talrero.eventstreaming.api.Consumer;
import com.talrero.eventstreaming.api.PartitionAssignmentHandler;
import com.talrero.eventstreaming.api.TopicPartition;
import com.talrero.eventstreaming.api.exceptions.TooManyConsumersException;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.resources.StreamingBundle;
import com.wm.app.b2b.server.streaming.StreamingSubsystemException;
import com.wm.app.b2b.server.streaming.admin.ConnectionAlias;
import com.wm.app.b2b.server.streamprocessing.ProcessingEngineSnapshot;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.JournalLogger;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Dispatches each consumer to its own thread pool thread, along with making calls out to
 * getters and methods which start, stop, pause, etc. the consumers.
 */
public class ConsumerTaskDispatcher implements PartitionAssignmentHandler {

	/** Name of bundle */
	private static final String _bundleName = "com.wm.app.b2b.server.resources.StreamingBundle";

	// Public Static Inner Types
	/**
	 * Listener status
	 */
	public enum Status {

		/** Initial (not in use, not in operation) */
		INIT("TRIGGER_STATUS_INIT"),

		/** Initializing listener */
		STARTING("TRIGGER_STATUS_STARTING"),

		/** Running (some consumers in use) */
		RUNNING("TRIGGER_STATUS_RUNNING"),

		/** Rebalancing */
		REBALANCING("TRIGGER_STATUS_REBALANCING"),

		/** Preparing to stop, waiting for consumers to close */
		PREPARING_TO_STOP("TRIGGER_STATUS_PREPARING_TO_STOP"),

		/** Suspended (listener not taking new consumers) */
		SUSPENDED("TRIGGER_STATUS_SUSPENDED"),

		/** Stopping (consumers closing) */
		STOPPING("TRIGGER_STATUS_STOPPING"),

		/** Stopped (not taking consumers) */
		STOPPED("TRIGGER_STATUS_STOPPED"),

		;

		private final String displayName;

		Status (String display) {
			displayName = display;
		}

		@Override
		public String toString() {
			// The display name is a bundle key, so the text is looked up in the resource bundle on
			// every toString call.
			return BundleUtil.getString( BundleUtil.getBundle( _bundleName ), displayName );
		}

	}

	// Private Members
	/** Status */
	private Status _status;

	/** Last time a status change occured */
	private Instant _lastStatusChangeTime;

	/** Connection Alias */
	final private ConnectionAlias _alias;

	/** Trigger being served by this listener */
	final private Trigger _trigger;

	/** Thread Pool */
	final private ConsumerThreadPool _threadPool;

	/** map of consumer ID -> consumer task */
	final private Map<String, ConsumerTask> _activeTaskMap;

	/** map of consumer ID -> consumer task */
	final private Map<String, ConsumerTask> _deadTaskMap;

	// Private Locks
	private final Object _startStopLock = new Object();

	public ConsumerTaskDispatcher(ConnectionAlias alias, Trigger trigger, ConsumerThreadPool threadPool) {
		setStatus( Status.INIT );
		_alias = alias;
		_trigger = trigger;
		_threadPool = threadPool;
		// Both maps are synchronized per call, but the forEach walks over them below run without
		// any extra lock.
		_activeTaskMap = Collections.synchronizedMap( new HashMap<>( ));
		_deadTaskMap = Collections.synchronizedMap( new HashMap<>( ));
	}


	/**
	 * Start Consumer and Task threads for trigger
	 */
	public void startConsumers() throws StreamingSubsystemException {

		synchronized (_startStopLock) {

			if (_status.equals( Status.RUNNING )) { // already running if true, return
				return;
			}

			setStatus( Status.STARTING );

			// create all of your consumers
			List<Consumer<String, Object>> consumerList = new ArrayList<>( );
			for (int i=0; i<_trigger.getMinConsumers(); i++) {
				try {

					ConnectionGroup connection = _alias.getConnectionGroup( );
					if (connection == null) {
						throw new StreamingSubsystemException( new RuntimeException( "Cannot start consumer: ConnectionGroup is null" ));
					}

					Consumer<String,Object> consumer =
							connection.createConsumer( _trigger.getConsumerConfig( true ));
					consumerList.add( consumer );
				}
				catch (TooManyConsumersException tooManyConsumers) {
					// TooManyConsumersException on the very first consumer is retried once outside
					// the try, so a trigger always gets at least one consumer; a second failure
					// there propagates out of this method without setting STOPPED.
					if (i == 0) { // on the first consumer let it through
						ConnectionGroup connection = _alias.getConnectionGroup( );
						if (connection == null) {
							throw new StreamingSubsystemException( new RuntimeException( "Cannot start consumer: TooManyConsumersException: ConnectionGroup is null" ));
						}
						Consumer<String,Object> consumer =
								connection.createConsumer( _trigger.getConsumerConfig( true ));
						consumerList.add( consumer );
					} else { // trigger has set the minimum to a value higher than the number of partitions for the topic
						JournalLogger.logWarning(
								223, 179,
								new Object[]{_trigger.getName(),
										Integer.valueOf( _trigger.getMinConsumers() ),
										Integer.valueOf( consumerList.size() )}
						);
					}
					// Either branch ends the loop, so consumers beyond the first refusal are never
					// attempted.
					break;
				} catch (Throwable e) {

					// Any other failure while creating consumers stops the whole start; consumers
					// already created in this pass are not added to the task map or started.
					setStatus( Status.STOPPED );
					_trigger.setLastError( e, Trigger.FailureType.RUNTIME_ERROR );
					JournalLogger.logError( 233, 179,
							new String[]{_trigger.getName(), e.toString()});
					Server.logError( e );
					throw new StreamingSubsystemException( e );
				}
			}
			// downcasting fun
			@SuppressWarnings( "unchecked" )
			Consumer<byte[],byte[]>[] consumers = new Consumer[consumerList.size()];
			consumerList.toArray(consumers);

			if (consumers.length > 0) {

				JournalLogger.logDebugPlus(
						2, 224, 179, new Object[]{_trigger.getName(), Integer.valueOf( consumers.length )});

				try {

					// for each minConsumer, create a consumer and an associated task
					int index=0;
					for (Consumer<byte[],byte[]> consumer : consumers) {

						// create your consumer task
						ConsumerTask consumerTask = new ConsumerTask( this, consumer, getThreadPool(), index++  );

						// put them in the map
						ConsumerTask oldTask =
								_activeTaskMap.put( String.valueOf( consumer.getIdentifier()), consumerTask );

						if (oldTask != null) {

							// is the consumer running already? Should not have any
							ConsumerTask.Status oldStatus = oldTask.getStatus();
							if (oldStatus.equals( ConsumerTask.Status.PROCESSING )) {

								JournalLogger.logWarning(
										225, 179,
										new Object[]{_trigger.getName(),
												Long.valueOf( consumer.getIdentifier() )}
								);
							}
						}
					}

					// put those tasks in the thread pool
					_activeTaskMap.forEach(( key, value ) -> {

						// is this a dead 'stuck' task still in processing?
						if (_deadTaskMap.containsKey( key )) {

							ConsumerTask deadTask = _deadTaskMap.get( key );

							// A dead task that has reached STOPPED is dropped from the dead map;
							// one still running is only logged, and the new task with the same key
							// is started anyway.
							if (deadTask.getStatus().equals( ConsumerTask.Status.STOPPED )) { // processing got unstuck, remove from 'dead' list

								// remove from dead task list
								_deadTaskMap.remove( key );

							} else {

								// still running, log it
								JournalLogger.logInfo(
										226, 179,
										new Object[]{_trigger.getName(),
												Long.valueOf( value.getConsumerId() )}
								);
							}
						}

						JournalLogger.logDebugPlus(
								4, 227, 179,
								new Object[]{_trigger.getName(),
										Long.valueOf( value.getConsumerId() )}
						);

						getThreadPool( ).runTarget( value );
					} );

				} catch (Throwable e) {
					setStatus( Status.STOPPED );
					// Tasks have not been sent stop here, so endAllTasks(0) checks once and then
					// force-closes whatever is not yet STOPPED.
					endAllTasks( 0 );
					_trigger.setLastError( e, Trigger.FailureType.RUNTIME_ERROR );
					JournalLogger.logError( 234, 179,
							new String[]{_trigger.getName(), e.toString()});
					Server.logError( e );
					throw new StreamingSubsystemException( e );
				}

			} else {

				JournalLogger.logInfo(
						229, 179, _trigger.getName()
				);
				// Reaching this branch means the loop produced no consumers, for example when
				// getMinConsumers() is 0 or less; the status stays STARTING.
				throw new StreamingSubsystemException( StreamingBundle.TRIGGER_NOT_ASSIGNED_CONSUMERS_EX,
						_trigger.getName());
			}

			setStatus( Status.RUNNING );
		}
	}


	/**
	 * Stop all consumers and end all tasks
	 */
	public void stopConsumers( int timeoutInSeconds ) {

		JournalLogger.logDebugPlus(
				2, 300, 179,
				new String[]{_trigger.getName(), _status.toString()}
		);

		synchronized ( _startStopLock ) {

			// Only STOPPED short-circuits; a dispatcher in INIT, PREPARING_TO_STOP or SUSPENDED
			// still goes through the full stop.
			if ( _status.equals(Status.STOPPED)) { // already stopped, short-circuit
				return;
			}

			setStatus(Status.STOPPING);

			// send shutdown message to consumer (no wait)
			_activeTaskMap.forEach(( key, value ) -> {
				// Stop is sent to every task first so they wind down in parallel; endAllTasks then
				// waits on them together.
				value.stop( );
			} );

			endAllTasks(timeoutInSeconds);

			// The active map is cleared even when some tasks were force-closed while still
			// processing; those stay in the dead map.
			_activeTaskMap.clear( );

			setStatus(Status.STOPPED);

			JournalLogger.logInfo(
					211, 179, _trigger.getName()
			);

		}
	}


	/**
	 * Get consumers ready for a shutdown, but don't block on their completion
	 */
	public void prepareToStop () {

		// This runs without the start/stop lock and does not wait; stopConsumers still has to be
		// called to wait for the tasks and clear the map.
		if (_status.equals(Status.STOPPED)) return;

		setStatus(Status.PREPARING_TO_STOP);

		_activeTaskMap.forEach((key, value) -> {
			value.stop();
		});

	}

	protected void addConsumers ( int requestSize ) throws StreamingSubsystemException {

		if (requestSize < 1) {

			JournalLogger.logDebugPlus(4,
					230, 179, new String[]{_trigger.getName(), getStatus().toString()});

			return; // can't be <1 consumer
		}

		// This is an unlocked early check using equality only; when count() is above the maximum,
		// the locked block below caps additions through availableSize.
		if (count() == _trigger.getMaxConsumers()) { // at max, don't do anything

			JournalLogger.logDebugPlus(4,
					231, 179, new String[]{_trigger.getName(),
							getStatus().toString()});

			return;
		}

		JournalLogger.logDebugPlus( 2,
				232, 179, new Object[]{_trigger.getName(),
						Integer.valueOf(requestSize), getStatus()} );

		synchronized ( _startStopLock ) {

			// Added consumers are only created while RUNNING, so a suspended, starting or stopping
			// dispatcher ignores the request.
			if (!_status.equals(Status.RUNNING)) { // only applies on running
				return;
			}

			int usedSize = count();
			int availableSize = Math.max( _trigger.getMaxConsumers( ) - usedSize, 0 );
			// Example: max 5, used 3, request 4 gives available 2 and add 2.
			int addSize = Math.min( availableSize, requestSize );

			// create all of your consumers
			List<Consumer<String, Object>> consumerList = new ArrayList<>();
			for (int i=0;i<addSize; i++) {
				try {

					ConnectionGroup connection = _alias.getConnectionGroup( );
					if (connection == null) {
						throw new StreamingSubsystemException( new RuntimeException( "Cannot start consumer: ConnectionGroup is null" ));
					}

					Consumer<String,Object> consumer =
							connection.createConsumer( _trigger.getConsumerConfig( true ));
					consumerList.add( consumer );
				} catch (TooManyConsumersException tooManyConsumers) {

					JournalLogger.logInfo(
							998, 179,
							"Event trigger "
									+ _trigger.getName()
									+ " is configured to use more consumers than there are partitions [maxConsumers: "
									+ _trigger.getMaxConsumers()
									+ ", partitions: "
									+ consumerList.size()
									+ "]"
					);

					break;
				} catch (Throwable e) {

					stopConsumers( 0 );
					_trigger.setLastError( e, Trigger.FailureType.RUNTIME_ERROR );
					JournalLogger.logError( 235, 179,
							new String[]{_trigger.getName(), e.toString()});
					Server.logError( e );
					throw new StreamingSubsystemException( e );
				}
			}
			// downcasting fun
			@SuppressWarnings ( "unchecked" )
			Consumer<byte[],byte[]>[] consumers = new Consumer[consumerList.size()];
			consumerList.toArray(consumers);

			if (consumers.length > 0) {

				JournalLogger.logInfo(
						998, 179,
						"Event trigger "
								+ _trigger.getName()
								+ " was assigned "
								+ consumers.length
								+ " additional consumer(s)"
				);

				try {

					// for each consumer, create a consumer and an associated task
					int index=usedSize;
					for (Consumer<byte[],byte[]> consumer : consumers) {

						// create your consumer task
						ConsumerTask consumerTask = new ConsumerTask( this, consumer, getThreadPool(), index++ );
						// put them in the map
						ConsumerTask oldTask =
								_activeTaskMap.put( String.valueOf( consumer.getIdentifier()), consumerTask );

						if (oldTask != null) {

							// is the consumer running already? Should not have any
							ConsumerTask.Status oldStatus = oldTask.getStatus();
							if (oldStatus.equals( ConsumerTask.Status.PROCESSING )) {

								JournalLogger.logWarning(
										225, 179,
										new Object[]{_trigger.getName(),
												Long.valueOf( consumer.getIdentifier() )}
								);
							}
						}

						JournalLogger.logDebugPlus(4,
								228, 179, new Object[]{_trigger.getName(),
										Long.valueOf( consumerTask.getConsumerId() )});

						// Unlike startConsumers, only the newly created tasks are submitted here,
						// one at a time.
						getThreadPool().runTarget(consumerTask);
					}

				} catch (Throwable e) {

					setStatus( Status.STOPPED );
					endAllTasks( 0 );
					_trigger.setLastError( e, Trigger.FailureType.RUNTIME_ERROR );
					JournalLogger.logError( 236, 179,
							new String[]{_trigger.getName(), e.toString()});
					Server.logError( e );
					throw new StreamingSubsystemException( e );
				}

			} else {

				JournalLogger.logInfo(
						229, 179, _trigger.getName()
				);
				// When the cap or the first refusal leaves nothing to add, this throws even though
				// the existing consumers keep running.
				throw new StreamingSubsystemException( StreamingBundle.TRIGGER_NOT_ASSIGNED_CONSUMERS_EX,
						_trigger.getName());
			}

			setStatus( Status.RUNNING );

		}
	}


	/**
	 * Remove one or more extra consumers if frozen
	 *
	 * @param consumerId id of the consumer to stop
	 */
	public void removeExtraConsumers( long consumerId ) {

		// consumer could be stuck, try to shut it off

		JournalLogger.logDebugPlus( 2,
				998, 179,
				"Event trigger "
						+ _trigger.getName()
						+ " is checking if consumer-"
						+ consumerId
						+ " should be stopped because of inactivity [status: "
						+ _status
						+ ", count = "
						+ _activeTaskMap.size()
						+ ", minConsumer = "
						+ _trigger.getMinConsumers()
						+ "]"
		);

		// This unlocked check uses the trigger minimum, and the locked recheck below repeats it
		// while always keeping at least one task.
		if (( _status.equals( Status.STOPPED )) ||
				(_status.equals( Status.STOPPING )) ||
				(_activeTaskMap.size() <= _trigger.getMinConsumers())) {

			JournalLogger.logDebugPlus( 4,
					998, 179,
					"inactive check code = 0"
			);

			return; // short-circuit, nothing to do
		}

		JournalLogger.logDebugPlus( 4,
				998, 179,
				"inactive check code = 1"
		);

		synchronized (_startStopLock) {

			JournalLogger.logDebugPlus( 4,
					998, 179,
					"inactive check code = 2"
			);

			// race condition
			if (( _status.equals( Status.STOPPED )) ||
					(_status.equals( Status.STOPPING )) ||
					(_activeTaskMap.size() <= Math.max( _trigger.getMinConsumers(), 1 ))) {
				return;
			}

			JournalLogger.logDebugPlus( 4,
					998, 179,
					"inactive check code = 3"
			);

			ConsumerTask task = _activeTaskMap.get(String.valueOf(consumerId));
			if (task != null) {

				JournalLogger.logDebugPlus( 4,
						998, 179,
						"inactive check code = 4"
				);

				// Stop is only signalled here; the removed task is not waited on or force-closed
				// by this dispatcher.
				task.stop();

				JournalLogger.logDebugPlus( 4,
						998, 179,
						"inactive check code = 5"
				);

				_activeTaskMap.remove(String.valueOf(consumerId));
			}
		}

		// This is logged even if no task matched consumerId.
		JournalLogger.log(
				998, 179,
				"Event trigger "
						+ _trigger.getName()
						+ " has stopped consumer-"
						+ consumerId
						+ " because of inactivity [status: "
						+ _status
						+ "] count = "
						+ _activeTaskMap.size()
						+ "]"
		);
	}





	/**
	 * Every task is suspended before the status changes, so SUSPENDED is only reported once all of
	 * them have been told.
	 */
	public void suspendAllTasks() {
		_activeTaskMap.forEach(( key, value ) -> value.suspend() );
		// The status changes even when the map is empty.
		setStatus( Status.SUSPENDED );
	}

	public void resumeAllTasks() {
		_activeTaskMap.forEach(( key, value ) -> value.resume() );
		setStatus( Status.RUNNING );
	}

	public void suspendTask(String id) {
		// An unknown id is ignored without logging.
		ConsumerTask task = _activeTaskMap.get( id );
		if (task != null) {
			task.suspend();
		}
	}

	public void resumeTask(String id) {
		ConsumerTask task = _activeTaskMap.get( id );
		if (task != null) {
			task.resume();
		}
	}


	/**
	 * Wait consumer tasks to complete, then close. Note the calls have
	 * already been made to stop the consumer
	 */
	private void endAllTasks( int timeoutInSeconds ) {

		// The timeout is clamped to 0..30 seconds, so a negative value means no wait and anything
		// above 30 waits at most 30 one-second polls; the status is also checked once before the
		// first sleep, so tasks that have already stopped cost no delay.
		timeoutInSeconds = Math.max( Math.min( timeoutInSeconds, 30 ),0 );

		int retryCount=0;
		boolean stopped = areAllConsumersStopped();
		while (!stopped && retryCount++ < timeoutInSeconds) {
			try {
				Thread.sleep(1000);  // sleep 1
			} catch (InterruptedException e) {
			}
			stopped = areAllConsumersStopped();
		}

		// not closed and we have waited long enough, force a close
		if (!stopped) {

			JournalLogger.log(
					998, 179,
					"Event trigger "
							+ _trigger.getName()
							+ " is forcing all consumers to stop after "
							+ timeoutInSeconds
							+ " seconds"
			);

			// force every consumer closed
			_activeTaskMap.forEach(( key, value ) -> {
				value.forceClosed( );
			} );

			// keep track of consumers that are still running after forced shutdown
			_activeTaskMap.forEach(( key, value ) -> {

				// Tasks still PROCESSING after forceClosed are kept in the dead map by key, so a
				// later startConsumers can tell whether a stuck task with the same consumer
				// identifier has since finished.
				if (value.getStatus().equals(ConsumerTask.Status.PROCESSING)) {
					_deadTaskMap.put(key,value);
				}

			});
		}

	}

	public IData[] getConsumerReport() {

		// A TreeMap keyed by consumer id returns the report sorted by id, and a later entry
		// replaces an earlier one with the same id.
		Map<Long, IData> consumers = new TreeMap<>( );

		_activeTaskMap.forEach(( key, value ) -> {

			IData entry = IDataFactory.create( );
			IDataCursor ic = entry.getCursor( );

			// The time is taken once per task, so both durations for one entry are measured from
			// the same instant.
			Instant now = Instant.now( );

			IDataUtil.put( ic, "consumerKey", key );
			IDataUtil.put( ic, "consumerId", value.getConsumerId( ) );
			IDataUtil.put( ic, "consumerIndex", value.getConsumerIndex() );
			IDataUtil.put( ic, "consumerStatus", value.getStatus( ) );
			IDataUtil.put( ic, "partitionsState", value.getPartitionsState() );
			IDataUtil.put( ic, "partitionsDisplay", value.getPartitionsDisplay( ) );
			IDataUtil.put( ic, "consumerActiveEvents", value.getActiveEventCount() );
			IDataUtil.put( ic, "consumerSessionEvents", value.getSessionEventCount() );

			Duration duration = Duration.between( value.getLastStatusChangeTime(), now );
			IDataUtil.put( ic, "lastTaskStatusChange", duration.toMillis( ) );
			IDataUtil.put( ic, "lastTaskStatusChangeDisplay", Trigger.formatDurationDisplay( duration ) );

			IDataUtil.put( ic, "inactivePollingAttempts", value.getInactivePollingAttempts() );

			if ( value.getLastReceiveTime( ) != null ) {
				Duration lastReceiveDuration = Duration.between( value.getLastReceiveTime( ), now );
				IDataUtil.put( ic, "lastReceive", lastReceiveDuration.toMillis( )  );
				IDataUtil.put( ic, "lastReceiveDisplay", Trigger.formatDurationDisplay( lastReceiveDuration ) );
			} else {
				// A task that has never received anything reports 0 and an empty display instead
				// of a duration.
				IDataUtil.put( ic, "lastReceive", 0  );
				IDataUtil.put( ic, "lastReceiveDisplay", "" );
			}

			ProcessingEngineSnapshot cumulativeSnapshot = value.getCumulativeEngineSnapshot( );

			IDataUtil.put( ic, "consumerTotalEvents", cumulativeSnapshot.getTotalInvokeCount() );
			IDataUtil.put( ic, "consumerPreProcessingEvents", cumulativeSnapshot.getTotalPreprocessingCount() );
			IDataUtil.put( ic, "consumerBufferedEvents", cumulativeSnapshot.getWindowBufferSize() );
			IDataUtil.put( ic, "consumerFilteredEvents", cumulativeSnapshot.getTotalFilteredCount() );
			IDataUtil.put( ic, "consumerErrorEvents", cumulativeSnapshot.getTotalErrorCount() );
			IDataUtil.put( ic, "consumerDroppedExpiredEvents", cumulativeSnapshot.getTotalDroppedCount() );
			IDataUtil.put( ic, "consumerDuplicateDroppedEvents", cumulativeSnapshot.getTotalDuplicateDroppedCount() );
			IDataUtil.put( ic, "consumerProcessingEvents", cumulativeSnapshot.getTotalProcessingCount() );
			IDataUtil.put( ic, "consumerCombinedDroppedEvents",
					cumulativeSnapshot.getTotalDroppedCount() + cumulativeSnapshot.getTotalDuplicateDroppedCount());

			consumers.put( value.getConsumerId( ), entry );
		});

		IData[] itemData = new IData[consumers.size()];
		itemData = consumers.values().toArray( itemData );

		return itemData;
	}

	/**
	 * Are any consumer tasks processing or waiting for new data?
	 * <p>
	 * true if yes, false otherwise
	 */
	public boolean areAnyConsumersRunning( ) {
		// Only POLLING and PROCESSING count as running; a suspended or otherwise idle task does
		// not.
		return _activeTaskMap.entrySet().stream()
				.anyMatch( e -> e.getValue().getStatus( ).equals( ConsumerTask.Status.POLLING )
						|| e.getValue().getStatus( ).equals( ConsumerTask.Status.PROCESSING ) );
	}


	private boolean areAllConsumersStopped () {
		// This is true for an empty map, so endAllTasks returns at once when there are no tasks.
		return _activeTaskMap.entrySet().stream().allMatch( e -> e.getValue().getStatus( ).equals( ConsumerTask.Status.STOPPED ) );
	}

	protected ConnectionAlias getConnectionAlias() {
		return _alias;
	}

	protected ConsumerThreadPool getThreadPool() {
		return _threadPool;
	}

	Trigger getTrigger() {
		return _trigger;
	}

	/**
	 * Active thread count is not tracked; always returns 0
	 */
	public int getActiveThreadCount() {
		return 0;
	}

	public int count() {
		return _activeTaskMap.size();
	}

	/**
	 * Return whether the listener has connections that haven't been disabled and could be enabled
	 */
	public boolean isRunnable() {
		// A runnable dispatcher is one that is STARTING, RUNNING or SUSPENDED; STOPPED, STOPPING,
		// PREPARING_TO_STOP, REBALANCING and INIT all count as not runnable.
		return _status.equals( ConsumerTaskDispatcher.Status.STARTING ) ||
				_status.equals( ConsumerTaskDispatcher.Status.RUNNING ) ||
				_status.equals( ConsumerTaskDispatcher.Status.SUSPENDED );
	}

	public boolean isRunning() {
		return _status.equals( ConsumerTaskDispatcher.Status.RUNNING );
	}

	public ConsumerTaskDispatcher.Status getStatus( ) {
	    return _status;
	}

	private void setStatus(ConsumerTaskDispatcher.Status status) {

	    // The log line is written before the field changes, so it shows both the old and the new
	    // status.
	    JournalLogger.logDebugPlus(4, 998, 179, "Listener status changed from " + _status + " to " + status);

	    _status = status;
		_lastStatusChangeTime = Instant.now( );
	}

	public Instant getLastStatusChangeTime() {
		return _lastStatusChangeTime;
	}

	public void onRevoked(Collection<TopicPartition> partitions, Consumer consumer) {
		JournalLogger.logInfo(
				998, 179,
				"Event trigger "
						+ _trigger.getName( )
						+ " received PartitionAssignmentHandler.onRevoke for consumer-"
						+ consumer.getIdentifier()
						+ ", partition(s) "
						+ partitions
		);
		
		// The task is looked up by the same string key used when the task was stored; if no task
		// matches the identifier, the calls below fail with a NullPointerException.
		ConsumerTask t = _activeTaskMap.get( String.valueOf( consumer.getIdentifier() ) );

		// don't wait on these, just interrupt
		t.interruptProcessingEngines( partitions );
		t.clearPartitions( partitions );
	}
	
	public void onAssigned(Collection<TopicPartition> partitions, Consumer consumer) {
		JournalLogger.logInfo(
				998, 179,
				"Event trigger "
						+ _trigger.getName( )
						+ " received PartitionAssignmentHandler.onAssigned for consumer-"
						+ consumer.getIdentifier()
						+ ", partition(s) "
						+ partitions
		);
		
		ConsumerTask t = _activeTaskMap.get( String.valueOf( consumer.getIdentifier() ) );
		// The assigned partitions are recorded on the task for this consumer; there is no null
		// check if the lookup finds nothing.
		t.setPartitions( partitions );
	}
	
	public void onLost(Collection<TopicPartition> partitions, Consumer consumer) {
		JournalLogger.logInfo(
				998, 179,
				"Event trigger "
						+ _trigger.getName( )
						+ " received PartitionAssignmentHandler.onLost for consumer-"
						+ consumer.getIdentifier()
						+ ", partition(s) "
						+ partitions
		);

		// just clear the lost partitions, don't wait
		ConsumerTask t = _activeTaskMap.get( String.valueOf( consumer.getIdentifier() ) );
		// Unlike onRevoked, lost partitions are only cleared and their processing engines are not
		// interrupted.
		t.clearPartitions( partitions );
	}
	
}
