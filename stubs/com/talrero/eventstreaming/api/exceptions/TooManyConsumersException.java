// Stand-in for the maker's event-streaming API: a group has as many consumers as its topic has partitions.
package com.talrero.eventstreaming.api.exceptions;

public class TooManyConsumersException extends StreamingException {

    private static final long serialVersionUID = 1L;

    public TooManyConsumersException(String message) {
        super(message);
    }
}
