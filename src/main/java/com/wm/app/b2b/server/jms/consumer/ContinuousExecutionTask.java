package com.wm.app.b2b.server.jms.consumer;

import com.pcbsys.nirvana.nJMS.MessageConsumerImpl;
import com.wm.app.b2b.server.dispatcher.wmmessaging.MessagingLogger;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;

/**
 * Runs one batch of delivered messages on a pooled thread and, for HS aliases or when continuous
 * run is on, keeps pulling further messages from the same pooled consumer before giving the thread
 * and consumer back.
 */
class ContinuousExecutionTask extends ExecutionTask implements Runnable {
	
	protected ControlledConsumerThreadPool _threadPool;							//Thread pool notified once this task is complete
	private final PooledConsumerContext _pooledConsumerContext;					//Returned to pool on completion
	private boolean _hasCachedMethod;											//Indicates if cache API is present (needed for HS Enabled triggers)
	private int _nextMessageCount = 0;											//Number of msg consumed during continuous retrieve. Tracing and error messaging related only.  
	int _outstandingHsRequests;													//Outstanding push requests for HS trigger. >0 indicates messages are cached. 
	static final boolean ENABLE_CONTINUOUS_RUN = Config.getBooleanProperty(false,"watt.beta.jms.trigger.caching.enableContinuousConsumer" );
	/**
	 * Clamped to at least 100 ms, so a configured value of 0 or 50 becomes 100; a value of 3000
	 * makes each non-HS receive block for up to 3 seconds.
	 */
	static final int POLLING_INTERVAL = Math.max (Config.getIntProperty(3000,"watt.server.jms.trigger.caching.pollingInterval" ), 100);		//Polling interval in ms for non-HS triggers (default 3000, minimum 100)

	
	/**
	 * Constructor 
	 * 
	 * @param alias Connection alias
	 * @param messages The messages to process
	 * @param trigger The trigger that received the messages
	 * @param destinationIndex The index of the destination that received the messages
	 * @param pooledConsumerContext The context in which this trigger is ran
	 * @param threadPool the shared thread pool to notify when completed
	 * @param msgLogger Messaging logger
	 */
	public ContinuousExecutionTask(ConnectionAlias alias, Message[] messages, JMSTrigger trigger, int destinationIndex, PooledConsumerContext pooledConsumerContext, ControlledConsumerThreadPool threadPool, MessagingLogger msgLogger) {
		super(alias, messages, trigger, destinationIndex, pooledConsumerContext.getConsumerContext().getSession(), msgLogger);
		_pooledConsumerContext = pooledConsumerContext;
		_threadPool = threadPool;
	}

	
	/**
	 * Message consume and process
	 * 
	 * Processes the initial messages. If the alias is HS enabled or continuous execution is enabled, 
	 * further messages are then retrieved from the consumer and processed while the trigger is started.
	 */
	@Override
	public void run() {		
		try {			
			// The trigger name is appended to the existing thread name on every run, so a reused
			// pool thread whose name is never reset gains one suffix per task.
			Thread.currentThread().setName(Thread.currentThread().getName() + " - Trigger Execution Task - " + _trigger.getName() );
			processMessages(_messages);
			
			// Without HS and with continuous run off, only the initially delivered messages are
			// processed.
			if(_alias.isHorizontalScalabilityEnabled() || ENABLE_CONTINUOUS_RUN ) {			
				MessageConsumer consumer = _pooledConsumerContext.getConsumerContext().getMessageConsumer(_destinationIndex);	
				processNext(consumer);
			}
		} finally {
			
			//return this thread, but for safety, trap errors around it
			if(_threadPool != null) {					
				try {
					// Runs before the consumer is returned, and any Throwable here is caught so
					// that poolReturn below is still reached.
					_threadPool.onComplete();
				} catch (Throwable t) {
					JournalLogger.logError(999, 134, "ContinuousExecutionTask#run unable to return thread to pool: " + t); //log error and continue
				}
			}
			
			//Return the shared consumer for re-use, flagging whether HS push requests are still outstanding.
			_pooledConsumerContext.poolReturn(false, (_outstandingHsRequests > 0) ? true : false );	
		}
	}
	
	
	/**
	 * Process subsequent messages. For HS enabled triggers, messages in the cache are retrieved and processed 
	 * until none are left; otherwise a single message is received and processed. Processing stops when the 
	 * trigger is no longer started.
	 * 
	 * @param consumer The message consumer from which to retrieve messages.
	 */
	void processNext(MessageConsumer consumer) {

		// Assumed true until a cache call raises NoSuchMethodError inside receiveHsCachedMessages.
		_hasCachedMethod = true;												//Indicates if the cache API is present
		boolean continueProcessing = true; 										//Cleared when only a single retrieval should happen
		
		// State 0 is the only state in which retrieval continues; a trigger that is stopped or
		// changes state ends the loop before the next receive.
		while(continueProcessing && _trigger.isConsumerStarted() && (_trigger.getState() == 0 )) {
			List<Message> nextMessageList;
			try {
				if (_alias.isHorizontalScalabilityEnabled() ) {
					
					nextMessageList = receiveHsCachedMessages( (MessageConsumerImpl)consumer );
					
					// Without the cache API each pass falls back to a single receive, so the loop
					// stops after one retrieval, the same as the non-HS path.
					if (!_hasCachedMethod) {
						continueProcessing = false;
					}
				} else {
					// Log trace message because continuous feature is enabled for non-HS enabled trigger
					if (_messagingLogger.isLoggable()) {
						_messagingLogger.logTrace(472, _alias.getName(), _trigger.getName(), new String[] {String.valueOf(_pooledConsumerContext.getID()), String.valueOf( POLLING_INTERVAL)});
					}
					nextMessageList = receiveMessage(consumer);
					// A non-HS trigger performs one polling receive per task; the loop does not
					// repeat even when a message arrives.
					continueProcessing = false;										//Only process one message when continuous execution enabled for non-HS enabled trigger
				}
			} catch (JMSException jmse) {
				JournalLogger.logError(998, 134, "JMS trigger " + _trigger.getAliasName() + " failed continuous message retrieval: " + jmse);
				// A retrieval failure ends processing quietly after logging; run's finally block
				// still returns the thread and consumer.
				return;																//Return because messages cant be retrieved
			} 
							
			// An empty cache read or a receive timeout ends the loop, even while HS push requests
			// are outstanding.
			if(nextMessageList == null || nextMessageList.size() <= 0) { //No messages, exit processing
				break;		
			} else{
				processMessages(nextMessageList);		//Process subsequent message(s) if available
			}
		}
	}

	
	/**
	 * Retrieve a message for Non-HS enabled triggers, and return message in List
	 * 
	 * @param consumer The message consumer from which to retrieve message
	 * @return List containing the newly retrieved message or null if none retrieved
	 * @throws JMSException Thrown by receive() 
	 */
	private List<Message> receiveMessage(MessageConsumer consumer) throws JMSException {
		// Blocks for up to POLLING_INTERVAL ms and returns null on timeout.
		Message message = consumer.receive(POLLING_INTERVAL);
		if (message == null) { // Log trace message to indicate no message found
			if (_messagingLogger.isLoggable()) {
				_messagingLogger.logTrace(473, _alias.getName(), _trigger.getName(), 
						new String[] { String.valueOf(_pooledConsumerContext.getID()),
						String.valueOf( (long)POLLING_INTERVAL),
						String.valueOf(_nextMessageCount)});
			}
			return null;
		}
		
		// Log informational message to indicate message found
		_messagingLogger.logInfoWithoutUUID(474, _alias.getName(),
				message.getJMSDestination().toString(), 
				message.getJMSMessageID(), _trigger.getName(),
				new String[] { String.valueOf(_pooledConsumerContext.getID()), 
				String.valueOf(++_nextMessageCount) });
				
		List<Message> l = new ArrayList<Message>();
		l.add(message);
		return l;
	}
	

	
	/**
	 * Retrieve all messages in the cache for the supplied horizontally scalable enabled subscription and return 
	 * them in a List. If the cache API is not available, falls back to receiving a single message.
	 * 
	 * @param consumer HS enabled consumer from which to retrieve messages.
	 * @return List containing all the newly retrieved messages; empty or null if none retrieved
	 * @throws JMSException Thrown by the consumer when retrieving messages
	 */
	private List<Message> receiveHsCachedMessages(MessageConsumerImpl consumer) throws JMSException {
		List<Message> nextMessages = new ArrayList<Message>();
		// Reset before the call so that a NoSuchMethodError leaves the count at 0 and the consumer
		// is not flagged as having pending requests.
		_outstandingHsRequests = 0;
		

		if (_messagingLogger.isLoggable()) {
			_messagingLogger.logTrace(468, _alias.getName(), _trigger.getName(), new String[]{String.valueOf(_pooledConsumerContext.getID())});
		}

		try {
			
			boolean hasCached = consumer.hasMessagesCached(); 
			// Fills nextMessages with every cached message and returns the number of outstanding
			// push requests, where 0 means none.
			_outstandingHsRequests = consumer.receiveCacheReturnOutstandingRequests(nextMessages); //0: no outstanding requests, > 0 for outstanding push requests
			// Any value below 1 is shown as "none", for example 0 gives "none" and 3 gives "3".
			String outstandingReqStr = _outstandingHsRequests < 1 ? "none" :  String.valueOf(_outstandingHsRequests);

			if (_messagingLogger.isLoggable()) {
				if (nextMessages == null || nextMessages.isEmpty()) {	//if no messages, log trace
					_messagingLogger.logTrace(471, _alias.getName(), _trigger.getName(), new String[]{String.valueOf(_pooledConsumerContext.getID()), String.valueOf(_nextMessageCount), outstandingReqStr, String.valueOf(hasCached)});
				}else{											//log info of received msgs
					_messagingLogger.logInfo(469, _alias.getName(), _trigger.getName(), new String[]{String.valueOf(nextMessages.size()), String.valueOf(_pooledConsumerContext.getID()), outstandingReqStr});
					for(int i =0; i < nextMessages.size(); i++) {
						Message message = nextMessages.get(i);
						// The counter only advances when logging is enabled, because it sits
						// inside the isLoggable block.
						_nextMessageCount++;
						_messagingLogger.logInfoWithoutUUID(470, _alias.getName(), message.getJMSDestination().toString(), message.getJMSMessageID(), _trigger.getName(), new String[]{String.valueOf(i), String.valueOf(_pooledConsumerContext.getID())});
					}
				}
			}
		} catch(NoSuchMethodError umFixNotInstalled) {
			//Cache API not available, fall back to receiving a single message
			_hasCachedMethod = false;
			// Falls back to a single blocking receive only if the partial call added nothing, so
			// no cached messages are lost or fetched twice.
			if (nextMessages == null || nextMessages.size() <  1) {
				nextMessages = receiveMessage(consumer);
			}
		}
		
		return nextMessages;
	}

	
	
	/**
	 * For each message contained in provided List, calls {@link ExecutionTask#processMessages(Message[])}
	 * @param messageList List of messages to process individually.
	 */
	private void processMessages(List<Message> messageList){

		if (messageList != null) {
			for(Message m : messageList ) {
				// Each message goes through the overriding processMessages(Message[]) one at a
				// time, so batch size has no effect on this list path.
				super.processMessages(new Message[] {m});
			}
		}
	}
	
	
	
	/**
	 *  Process messages for the trigger, respecting setting of batch size. 
	 *  
	 *  If the batch size is 1 or less, messages are processed individually; otherwise they are processed as one batch.
	 *  @param messages Batch of messages to process
	 *  @return Always true
	 */
	@Override
	public boolean processMessages(Message[] messages) {
		
		if(messages != null) {
			if(_trigger.getBatchSize() <= 1) {
				for(Message m : messages) { //process in individually
					if (!super.processMessages(new Message[] {m}) ) { 
						// Processing stops at the first failed message, and the rest of the array
						// is skipped; the return value is true either way, so callers cannot
						// detect the failure.
						return true; //Processing failed, stop processing remaining messages
					}
				}
				return true; // all individual messages processed successfully 
			} else {
				// The result of batch processing is ignored.
				super.processMessages(messages); // Process as a single batch
			}
		}
		
		return true;
	}
}
