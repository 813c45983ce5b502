package com.wm.app.b2b.server.streamprocessing.direct;

import com.talrero.eventstreaming.api.EventId;
import com.talrero.eventstreaming.api.StreamingEvent;
import com.talrero.is.eventstreaming.mock.EventIdImpl;
import com.talrero.is.eventstreaming.mock.StreamingEventImpl;
import com.talrero.is.eventstreaming.mock.TopicPartitionImpl;
import com.wm.app.b2b.server.resources.StreamingBundle;
import com.wm.app.b2b.server.streaming.ProcessingInterruptedException;
import com.wm.app.b2b.server.streaming.StreamingSubsystem;
import com.wm.app.b2b.server.streaming.StreamingSubsystemException;
import com.wm.app.b2b.server.streaming.admin.ConnectionAlias;
import com.wm.app.b2b.server.streaming.admin.EventSource;
import com.wm.app.b2b.server.streaming.consumer.Trigger;
import com.wm.app.b2b.server.streamprocessing.ProcessingEngine;
import com.wm.app.b2b.server.streamprocessing.ProcessingResultHandler;
import com.wm.app.b2b.server.streamprocessing.ProcessingRules;
import com.wm.app.b2b.server.streamprocessing.serialization.Coder;
import com.wm.app.b2b.server.streamprocessing.serialization.RawCoder;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Implementation of an engine to directly invoke specified operations on a specified message for
 * a given trigger.
 * <p>
 * This class is used internally by the server and not exposed publicly.
 *
 */
public class DirectProcessEngine implements ProcessingResultHandler {

	/**
	 * Counter for the event IDs built in createStreamingEvent; the first ID handed out is 1, and
	 * it keeps counting across calls for the life of this engine.
	 */
	AtomicLong nextId = new AtomicLong(); //used to auto generate event IDs (as we don't get one from the provider) 
	
	ProcessingEngine engine;

	private static final RawCoder defaultCoder = new RawCoder();
	
	/**
	 * Create a new direct process engine for the specified Trigger.
	 * @param trigger The trigger for which to create the direct process engine
	 */
	public DirectProcessEngine(Trigger trigger) {
		if (trigger == null) {
			throw new IllegalArgumentException("missing trigger");
		}
		
		// Create processing rules
		try {
			ProcessingRules rules = trigger.createProcessingRules();
			// The engine is bound to a fixed partition named "na", number 0, matching the
			// EventIdImpl values built in createStreamingEvent; this object is passed in as the
			// result handler.
			engine = ProcessingEngine.newInstance(rules, this, 0L, 
	                new TopicPartitionImpl("na", 0),
	                trigger.getFailureAction());
		} catch (Exception e) {
			// Checked failures from rule creation are rethrown unchecked so the constructor
			// declares no exceptions.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Send an array of events that will be immediately processed by this engine.
	 * @param events Array of events to be sent
	 * @param aliasName The Event Streaming alias name
	 * @param eventSourceReferenceId	Event source reference name
	 * @throws StreamingSubsystemException
	 */
	public void sendEvents(IData[] events,
			String aliasName,
			String eventSourceReferenceId) throws StreamingSubsystemException {
		
		 //parameters 
		if (aliasName == null || aliasName.length() < 1) {
			throw new IllegalArgumentException("Cannot send events. Missing required input: aliasName");
		}
		if (events == null) {
			throw new IllegalArgumentException("Cannot send events. Missing required input: events");
		}
		if (eventSourceReferenceId == null || eventSourceReferenceId.length() < 1) {
			throw new IllegalArgumentException("Cannot send events. Missing required input: eventSourceName");
		}
		
		// An unknown alias name is not checked here before getEventSource is called on the result.
		ConnectionAlias alias = StreamingSubsystem.getInstance().getRuntimeConfiguration().getConnectionAlias(aliasName);
		EventSource source = alias.getEventSource(eventSourceReferenceId);
		
		if (source==null) {
			throw new StreamingSubsystemException(StreamingBundle.EVENT_SOURCE_NOT_FOUND_FOR_SEND, eventSourceReferenceId);
		}
		// Events are resolved against the event source's topic and coders, not against anything
		// carried in the event data.
		sendEventsNonTransacted(events, alias, source.getTopicName(),source.getKeyCoder(), source.getValueCoder());
	}
	
	private void sendEventsNonTransacted(IData[] eventDataArray,
			ConnectionAlias alias,
			String topicName, Coder<?> keyCoder, Coder<?> valueCoder) throws StreamingSubsystemException {
		 
		// The error names "sourceName" because a topic missing from the event source means the
		// source cannot be used for sending.
		if(topicName==null) {
			throw new StreamingSubsystemException(StreamingBundle.CANNOT_SEND_MISSING_REQUIRED_INPUT, "sourceName");
		}
		// A missing key or value coder falls back to the shared RawCoder instance.
		if(keyCoder==null) {
			keyCoder=defaultCoder;
		}
		if(valueCoder==null) {
			valueCoder=defaultCoder;
		}
		List<StreamingEvent<byte[], byte[]>> streamingEventList = new ArrayList<StreamingEvent<byte[], byte[]>>();
		int successCount = 0;
		StreamingSubsystemException ignoredEx = null;
		// All events are converted before any are processed, so one encoding failure aborts the
		// whole batch with nothing sent. Null entries and entries with neither key nor value
		// become null list elements.
		for (IData eventData : eventDataArray) {
			
			StreamingEvent<byte[], byte[]> streamingEvent = createStreamingEvent(eventData, keyCoder, valueCoder);
			streamingEventList.add(streamingEvent);
		}
		
		try {
			// The whole list goes through the engine in one call; a fatal or transient error
			// reaches the handler methods below, which throw and end the call.
			engine.processEvents(streamingEventList);
			
			// Success is all-or-nothing: either every event in the list counts, or none do.
			successCount += streamingEventList.size();
		} catch (Throwable e) {
			ignoredEx = new StreamingSubsystemException(e);
		}
		
		// An empty input array also ends up here and throws "no events sent", because successCount
		// stays 0.
		if (successCount == 0) {
			if (ignoredEx != null) {
				throw ignoredEx;
			} else {
				throw new StreamingSubsystemException(StreamingBundle.CANNOT_SEND, "no events sent");
			}
		}
	}

	
	private StreamingEvent<byte[], byte[]> createStreamingEvent(IData eventDataArray, Coder<?> keyCoder, Coder<?> valueCoder) throws StreamingSubsystemException{
		StreamingEvent<byte[], byte[]> streamingEvent = null;
		if (eventDataArray != null ) {
			
			IDataCursor dc = eventDataArray.getCursor();
			
			// Only the "timestamp" string is read from the optional "header" document; the cursor
			// is then reset to the top-level event so that "key" and "value" can be read.
			IData header = IDataUtil.getIData(dc, "header");
			String timestampStr = null;
			if (header != null){
				dc = header.getCursor();
				timestampStr = IDataUtil.getString( dc, "timestamp" );
				dc = eventDataArray.getCursor();
			}
			
			Object key = IDataUtil.get(dc, "key");
			Object value = IDataUtil.get(dc, "value");
			
			// An event with neither key nor value produces no StreamingEvent, and null is
			// returned.
			if(key!=null || value!=null) {
			
              try {
            	  
                  // Encoding only checks that key and value can be encoded; the event carries them as supplied
            	  keyCoder.genericEncode(key);
            	  valueCoder.genericEncode(value);

			  } catch (Exception se) {
                  throw new StreamingSubsystemException(StreamingBundle.UNABLE_TO_ENCODE, se.toString());
			  }
              
              try {
            	  
            	  if ( timestampStr != null) {
            		  // A non-numeric timestamp makes parseLong throw, which is reported below as
            		  // UNABLE_TO_CREATE_STREAMING_EVENT. For example, "1700" becomes 1700L.
            		  long timestamp =  Long.parseLong(timestampStr);
            		  streamingEvent = new StreamingEventImpl(key, value, new EventIdImpl("na", 0, nextId.incrementAndGet()), timestamp);
            	  } else {
            		  // Without a header timestamp, the event is stamped with the current
            		  // wall-clock time in milliseconds.
            		  streamingEvent = new StreamingEventImpl(key, value, new EventIdImpl("na", 0, nextId.incrementAndGet()), System.currentTimeMillis());
            	  }
            	  
            
              } catch (Exception se) {
                  throw new StreamingSubsystemException(StreamingBundle.UNABLE_TO_CREATE_STREAMING_EVENT, se.toString());
              }
			}
		}
		return streamingEvent;	
	}
	
	/**
	 * Close all resources referenced by this engine.
	 */
	public void close() {
		engine.close("direct");
	}

	
	/* *********************************
	 * ProcessingResultHandler interface
	 * *********************************
	 */
	@Override
	public void onSuccess(EventId eventId) {
		// It's a success
	}

	/**
	 * Any fatal error interrupts processing of the batch; sendEventsNonTransacted then wraps it
	 * and rethrows.
	 */
	@Override
	public void onFatalError(EventId eventId, Throwable t, String step)	throws ProcessingInterruptedException {
		throw new ProcessingInterruptedException(t);
	}

	/**
	 * Transient errors are treated the same as fatal ones, with no retry.
	 */
	@Override
	public void onTransientError(EventId eventId, Throwable t, String step)	throws ProcessingInterruptedException {
		throw new ProcessingInterruptedException(t);
	}
}
