/*
 * Unchecked exception whose message describes a broken limit or, when the JSON processor wraps it,
 * a read or parse error.
 */
package com.talrero.is.enterprisegateway.processors.threatprotection.exception;

/**
 * A payload broke one of the threat protection limits of a filter.
 */
public class ThreatDetectedRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public ThreatDetectedRuntimeException(String message)
    {
        super(message);
    }
}
