/*
 * Turns lines of a log file into events through a SampleLogReader that is opened at construction
 * and closed in close. receive ignores its duration argument: when a read yields nothing, it
 * pauses five seconds and reads once more. Acknowledgement and wakeup do nothing, and the
 * identifier is always 0.
 */
package com.talrero.is.eventstreaming.mock;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrero.eventstreaming.api.Consumer;
import com.talrero.eventstreaming.api.EventId;
import com.talrero.eventstreaming.api.StreamingEvents;
import com.talrero.eventstreaming.api.Transaction;
import com.talrero.eventstreaming.api.exceptions.StreamingException;

import java.io.IOException;
import java.time.Duration;

public class ConsumerImpl implements Consumer {

    @SuppressWarnings("unused")
	private static ObjectMapper objectMapper = new ObjectMapper();
    
    int _partition = 0;
    
    SampleLogReader logReader;
    
    public ConsumerImpl(String logPath, int requestSize, long startingPosition) {
        logReader = new SampleLogReader(logPath, requestSize, startingPosition);
    }

    @Override
    public long getIdentifier() {
        return _partition;
    }

    @Override
    public StreamingEvents<byte[], byte[]> receive(Duration duration)
            throws StreamingException {
        
        // The reader ignores its duration, so zero only fills the parameter.
        StreamingEvents<byte[], byte[]>  events = logReader.receive(Duration.ofMillis(0));
        if  (events == null || events.isEmpty()) {
            try {
                // An interrupt ends the pause early and is swallowed, which clears the thread's
                // interrupt flag before the retry runs.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
            }
            // The retry result is returned as it is, possibly empty again.
            return logReader.receive(Duration.ofMillis(0));
        }
        return events;
    }

    @Override
    public void wakeup() {
    }

    public void acknowledge() throws StreamingException {
    }

    @Override
    public void acknowledge(EventId eventId) throws StreamingException {
    }

    public void acknowledge(Transaction transaction, EventId... eventIds) {
    }

    @Override
    public void close() throws IOException {
        logReader.close();
        
    }
}
