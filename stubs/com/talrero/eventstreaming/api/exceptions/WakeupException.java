// Stand-in for the maker's event-streaming API: a blocked receive was woken up.
package com.talrero.eventstreaming.api.exceptions;

public class WakeupException extends StreamingException {

    private static final long serialVersionUID = 1L;

    public WakeupException(Throwable cause) {
        super(cause);
    }
}
