/*
 * Turns an array of IData documents into byte-array streaming events and sends them to the topic
 * of an event source configured on a connection alias. sendEvents checks the inputs, looks up the
 * alias and event source, and picks a send strategy from the alias publish mode. Each strategy
 * fills in missing coders with a shared RawCoder and encodes every document through
 * createStreamingEvent before sending any of them. The strategies differ in how the producer is
 * obtained and closed, and in whether a partial send counts as success.
 */
package com.wm.app.b2b.server.streaming.producer;

import com.talrero.eventstreaming.api.Producer;
import com.talrero.eventstreaming.api.StreamingEvent;
import com.talrero.eventstreaming.api.Transaction;
import com.talrero.eventstreaming.api.exceptions.StreamingException;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.resources.StreamingBundle;
import com.wm.app.b2b.server.streaming.StreamingSubsystem;
import com.wm.app.b2b.server.streaming.StreamingSubsystemException;
import com.wm.app.b2b.server.streaming.admin.ConnectionAlias;
import com.wm.app.b2b.server.streaming.admin.EventSource;
import com.wm.app.b2b.server.streamprocessing.serialization.Coder;
import com.wm.app.b2b.server.streamprocessing.serialization.RawCoder;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Facade class with functions to send IData documents as streaming events
 * through a {@link Producer}.
 */
public class ProducerFacade {

	/**
	 * Shared coder used for keys or values when the event source defines no coder of its own.
	 */
	private static final RawCoder defaultCoder = new RawCoder();

	/**
	 * The inputs are checked in the order alias name, events, event source id, so the first
	 * missing one is the one reported; an empty string counts as missing.
	 */
	public static void sendEvents(IData[] events, final String aliasName, final String eventSourceReferenceId) throws StreamingSubsystemException {

		if (aliasName == null || aliasName.length() < 1) {
			throw new IllegalArgumentException("Cannot send events. Missing required input: aliasName");
		}

		if(events == null) {
			throw new IllegalArgumentException("Cannot send events. Missing required input: events");
		}

		if (eventSourceReferenceId == null || eventSourceReferenceId.length() < 1 ) {
			throw new IllegalArgumentException("Cannot send events. Missing required input: eventSourceName");
		}

		ConnectionAlias alias = StreamingSubsystem.getInstance().getRuntimeConfiguration().getConnectionAlias(aliasName);
		EventSource source = alias.getEventSource(eventSourceReferenceId);

		if(source==null) {
			throw new StreamingSubsystemException(StreamingBundle.EVENT_SOURCE_NOT_FOUND_FOR_SEND, eventSourceReferenceId);
		}


		// SYNCHRONOUS uses a new producer that is closed after sending, TRANSACTED wraps all sends
		// in one transaction, and any other mode uses the alias's cached producer, which is left
		// open.
		switch(alias.getPublishMode() ) {
		case SYNCHRONOUS:
			sendEventsAsyncAndClose(events, alias, source.getTopicName(), source.getKeyCoder(), source.getValueCoder());
			break;

		case TRANSACTED:
			sendEventsTransacted(events, alias, source.getTopicName(), source.getKeyCoder(), source.getValueCoder());
			break;
				
		default: 
			sendEventsAsync(events, alias, source.getTopicName(), source.getKeyCoder(), source.getValueCoder());
		}
		return;
	}

	private static void sendEventsAsync(IData[] eventDataArray, ConnectionAlias alias, final String topicName, Coder<?> keyCoder, Coder<?> valueCoder) throws StreamingSubsystemException {

		if(topicName == null) {
			throw new StreamingSubsystemException(StreamingBundle.CANNOT_SEND_MISSING_REQUIRED_INPUT, "sourceName");
		}

		if(keyCoder==null) {
			keyCoder = defaultCoder;
		}
		if(valueCoder==null) {
			valueCoder = defaultCoder;
		}

		List<StreamingEvent<byte[], byte[]>> streamingEventList = new ArrayList<>();
		// This producer comes from the alias cache and is never closed by this method.
		Producer<byte[], byte[]> producer = alias.getProducerFromCache(topicName);
	
		int successCount=0;
		StreamingSubsystemException ignoredEx = null;

		// Every document is encoded before the first send, so an encoding error throws before
		// anything has been sent.
		for(IData eventData: eventDataArray) {
			StreamingEvent<byte[], byte[]> streamingEvent = createStreamingEvent(producer, eventData, keyCoder, valueCoder);
			streamingEventList.add(streamingEvent);
		}
		
		// send events until the first failure; an error is reported only if none were sent
		try {
			for(StreamingEvent<byte[], byte[]> streamingEvent: streamingEventList) {
				producer.send(streamingEvent);
				successCount++;
			}
		} catch(Throwable e) {
			ignoredEx = new StreamingSubsystemException(e);
		}

		// Partial delivery counts as success: with five events where the third send fails,
		// successCount is 2 and nothing is thrown. With an empty events array, successCount stays
		// 0 and ignoredEx is null, so CANNOT_SEND is thrown.
		if(successCount==0) {
			if(ignoredEx != null) {
				throw ignoredEx;
			}
			throw new StreamingSubsystemException(StreamingBundle.CANNOT_SEND, "no events sent");
		}
	}



	private static void sendEventsTransacted(IData[] eventDataArray, ConnectionAlias alias, final String topicName, Coder<?> keyCoder, Coder<?> valueCoder) throws StreamingSubsystemException {

		if(topicName == null) {
			throw new StreamingSubsystemException(StreamingBundle.CANNOT_SEND_MISSING_REQUIRED_INPUT, "sourceName");
		}

		if(keyCoder==null) {
			keyCoder = defaultCoder;
		}
		if(valueCoder==null) {
			valueCoder = defaultCoder;
		}

		// A new transacted producer is created for each call, and the finally block closes it on
		// every path, including early throws.
		Producer<byte[], byte[]> producer = alias.createTransactedProducer(topicName);
		try {
			
			List<StreamingEvent<byte[], byte[]>> streamingEventList = new ArrayList<>();
			// Events are built before the transaction starts, so an encoding failure never leaves
			// a transaction open.
			for(IData eventData: eventDataArray) {
				StreamingEvent<byte[], byte[]> streamingEvent = createStreamingEvent(producer, eventData, keyCoder, valueCoder);
				streamingEventList.add(streamingEvent);
			}

			Transaction transaction = alias.createTransaction();
			try {
				// The producer must be enlisted in the transaction before begin so that its sends
				// belong to it.
				transaction.withProducers(producer);
				transaction.begin();
			} catch(Throwable t) {
				throw new StreamingSubsystemException(StreamingBundle.UNABLE_TO_START_TRANSACTION, t.toString());
			}

			try {
				for(StreamingEvent<byte[], byte[]> streamingEvent: streamingEventList) {
					producer.send(streamingEvent);
				}
			} catch(Throwable t) {
				// Any send failure aborts the whole batch. If the abort also fails, the thrown
				// error carries both the abort and the send messages instead of the send-only
				// error.
				try {
					transaction.abort();
				} catch( StreamingException se) {
					throw new StreamingSubsystemException(StreamingBundle.UNABLE_TO_ABORT_TRANSACTION, new String[] {se.toString(), t.toString()});
				}
				throw new StreamingSubsystemException(StreamingBundle.UNABLE_TO_SEND_TRANSACTION, t.toString());
			}

			try {
				// Commit is reached only after every event has been sent without error.
				transaction.commit();
			} catch(StreamingException se) {
				throw new StreamingSubsystemException(StreamingBundle.UNABLE_TO_COMMIT_TRANSACTION,  se.toString());
			}

		} finally {
			// Close failures are logged rather than thrown, so they cannot replace the result or
			// exception of the send.
			try {
				producer.close();
			} catch(Throwable t) {
				Server.logError(t);
			}
		}
	}

	private static void sendEventsAsyncAndClose(IData[] eventDataArray, ConnectionAlias alias, final String topicName, Coder<?> keyCoder, Coder<?> valueCoder) throws StreamingSubsystemException {

		if(topicName == null) {
			throw new StreamingSubsystemException(StreamingBundle.CANNOT_SEND_MISSING_REQUIRED_INPUT, "sourceName");
		}

		if(keyCoder==null) {
			keyCoder = defaultCoder;
		}
		if(valueCoder==null) {
			valueCoder = defaultCoder;
		}

		// Unlike the cached path, this producer is created for this call alone and is closed in
		// the finally block.
		Producer<byte[], byte[]> producer = alias.createProducer(topicName);
		try {

			List<StreamingEvent<byte[], byte[]>> streamingEventList = new ArrayList<>();
			int successCount=0;
			StreamingSubsystemException ignoredEx = null;

			for(IData eventData: eventDataArray) {
				StreamingEvent<byte[], byte[]> streamingEvent = createStreamingEvent(producer, eventData, keyCoder, valueCoder);
				streamingEventList.add(streamingEvent);
			}

			// send events until the first failure; an error is reported only if none were sent
			try {
				for(StreamingEvent<byte[], byte[]> streamingEvent: streamingEventList) {
					producer.send(streamingEvent);
					successCount++;
				}
			} catch(Throwable e) {
				ignoredEx = new StreamingSubsystemException(e);
			}


			if(successCount==0) {
				if(ignoredEx != null) {
					throw ignoredEx;
				}
				throw new StreamingSubsystemException(StreamingBundle.CANNOT_SEND, "no events sent");
			}

		} finally {
			try {
				producer.close();
			} catch(Throwable t) {
				Server.logError(t);
			}
		}
	}


	
	/***
	 * Create a single StreamingEvent from the supplied iData document 
	 */
	private static StreamingEvent<byte[], byte[]> createStreamingEvent(Producer<byte[], byte[]> producer, IData eventDataArray, Coder<?> keyCoder, Coder<?> valueCoder) throws StreamingSubsystemException {
		
		// Stays null when the document is null or has neither a key nor a value.
		StreamingEvent<byte[], byte[]> streamingEvent = null;
		if(eventDataArray !=null ) {
	
			IDataCursor dc = eventDataArray.getCursor();
			// The header is optional. Its timestamp is read through a separate cursor, and the
			// cursor is then pointed back at the top-level document so that key and value are read
			// from there.
			IData header = IDataUtil.getIData(dc, "header");
			String timestampStr = null;
			if(header!=null) {
				dc = header.getCursor();
				timestampStr = IDataUtil.getString(dc, "timestamp");
				dc = eventDataArray.getCursor();
			}
	
			Object key = IDataUtil.get(dc, "key");
			Object value = IDataUtil.get(dc, "value");
				
			// Only one of key or value needs to be present; the absent one is passed to its coder
			// as null.
			if(key != null || value != null) {    // User is allowed to send null key and/or value
				byte[] keyBytes;
				byte[] valueBytes;
				try {
					keyBytes = keyCoder.genericEncode(key);
					valueBytes = valueCoder.genericEncode(value);
				} catch(Exception se)  {
					throw new StreamingSubsystemException(StreamingBundle.UNABLE_TO_ENCODE,  se.toString());
				}
	
				try {
					if(timestampStr !=null) {
						// The timestamp string must parse as a long. For example, "1000" becomes
						// 1000, while a non-numeric value throws NumberFormatException, which is
						// reported as UNABLE_TO_CREATE_STREAMING_EVENT.
						long timestamp = Long.parseLong(timestampStr);
						streamingEvent = producer.createStreamingEvent(keyBytes, valueBytes, timestamp);
					} else {
						streamingEvent = producer.createStreamingEvent(keyBytes, valueBytes);
					}
				} catch(Exception se) {
					throw new StreamingSubsystemException(StreamingBundle.UNABLE_TO_CREATE_STREAMING_EVENT,  se.toString());
				}
			}
		}
		
		return streamingEvent;
	}

}
