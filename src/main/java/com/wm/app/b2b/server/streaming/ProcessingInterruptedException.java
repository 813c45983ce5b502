package com.wm.app.b2b.server.streaming;

/**
 * Thrown when processing is interrupted, or interruption of processing is requested.
 */
public class ProcessingInterruptedException extends StreamingSubsystemException {

    /**
     * Wraps the cause of the interruption.
     */
    public ProcessingInterruptedException(Throwable t) {
        super(t);
    }    
}
