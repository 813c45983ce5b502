// Stand-in for the maker's event-streaming API: a failure of the broker or the provider.
package com.talrero.eventstreaming.api.exceptions;

public class StreamingException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public StreamingException(String message) {
        super(message);
    }

    public StreamingException(String message, Throwable cause) {
        super(message, cause);
    }

    public StreamingException(Throwable cause) {
        super(cause);
    }
}
