// Stands in for the maker's metering agent: a measurement could not be set up.
package com.talrero.metering.agent;

public class MeasurementException extends Exception {

    private static final long serialVersionUID = 1L;

    public MeasurementException(String message) {
        super(message);
    }
}
