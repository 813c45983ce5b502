/*
 * Message catalog for circuit breaker logging, which getContents serves through
 * B2BListResourceBundle. The int constants name message numbers from 7001 to 7040. Each template
 * in contents is keyed by that number with a 20. prefix, using {0} for the service and sometimes
 * {1} or {2} for further arguments. For five numbers the table also holds a second entry keyed by
 * the bare number, so either key form finds text.
 */
package com.talrero.is.resources;

import com.wm.util.B2BListResourceBundle;

public class CircuitBreakerResourceBundle extends B2BListResourceBundle {

    /**
     * Returns the static table itself rather than a copy.
     */
    protected Object[][] getContents() {
        return contents;
    }
    
    /**
     * 7001 to 7005 each take the service name as their only argument.
     */
    public static final int CIRCUIT_BREAKER_OPENED                    = 7001;
    public static final int CIRCUIT_BREAKER_CLOSED                    = 7002;
    public static final int CIRCUIT_BREAKER_HALF_OPENED               = 7003;
    public static final int CIRCUIT_BREAKER_ENABLED                   = 7004;
    public static final int CIRCUIT_BREAKER_DISABLED                  = 7005;

    /**
     * 7006 takes three arguments: the service, the old state and the new state. 7007 to 7011 trace
     * a service waiting for, then running and leaving, its turn in half-open state.
     */
    public static final int CIRCUIT_BREAKER_STATE                     = 7006;
    public static final int CIRCUIT_BREAKER_ENTERING_HALFOPEN_STATE   = 7007;
    public static final int CIRCUIT_BREAKER_WAIT_HALFOPEN_STATE       = 7008;
    public static final int CIRCUIT_BREAKER_ENTERED_HALFOPEN_STATE    = 7009;
    public static final int CIRCUIT_BREAKER_WAIT_HALFOPEN_STATE_DONE  = 7010;
    public static final int CIRCUIT_BREAKER_EXIT_HALFOPEN_STATE       = 7011;

    /**
     * 7013 and 7014 carry the error message as {1}; 7012 takes only the service.
     */
    public static final int CIRCUIT_BREAKER_INVOKING_SERVICE          = 7012;
    public static final int CIRCUIT_BREAKER_INVOKING_SERVICE_TIMEOUT  = 7013;
    public static final int CIRCUIT_BREAKER_INVOKING_SERVICE_EXCEPTION  = 7014;

    /**
     * Unlike 7013, 7015 has no message argument.
     */
    public static final int CIRCUIT_BREAKER_INVOKING_SERVICE_TIMEOUT_ON_DATA_READ = 7015;
    public static final int CIRCUIT_BREAKER_INVOKING_SERVICE_SUCCESS  = 7016;

    /**
     * 7019 reports its message as {1}, while 7017 and 7018 take only the service.
     */
    public static final int CIRCUIT_BREAKER_INVOKING_SERVICE_CLOSED_CIRCUIT  = 7017;
    public static final int CIRCUIT_BREAKER_INVOKING_SERVICE_CLOSED_CIRCUIT_SUCCESS  = 7018;
    public static final int CIRCUIT_BREAKER_INVOKING_SERVICE_CLOSED_CIRCUIT_ERROR  = 7019;

    /**
     * Both 7020 and 7021 appear twice in contents, under "20.7020" and the bare "7020" and
     * likewise for 7021, with the same text each time.
     */
    public static final int CIRCUIT_BREAKER_INVOKING_SERVICE_TIMEOUT_ERROR  = 7020;
    public static final int CIRCUIT_BREAKER_INVOKING_SERVICE_UNKNOWN_ERROR  = 7021;

    /**
     * In 7022 {1} is the open-circuit action that is set; in 7023 {1} is the other service that
     * gets invoked.
     */
    public static final int CIRCUIT_BREAKER_INVOKING_SERVICE_OPEN_CIRCUIT  = 7022;
    public static final int CIRCUIT_BREAKER_INVOKING_ANOTHER_SERVICE_OPEN_CIRCUIT  = 7023;

    public static final int CIRCUIT_BREAKER_INVOKING_SERVICE_HALFOPEN_CIRCUIT  = 7024;
    public static final int CIRCUIT_BREAKER_INVOKING_SERVICE_UNKNOWN_ERROR_ON_WAIT  = 7025;

    /**
     * The 7026 text uses {0} twice, so one argument fills both places.
     */
    public static final int CIRCUIT_BREAKER_CANNOT_DISABLE            = 7026;
    
    /**
     * No constant or entry uses 7027, and 7031 to 7039 are skipped before 7040.
     */
    public static final int CIRCUIT_BREAKER_OPEN_EXCEPTION = 7028;
    public static final int CIRCUIT_BREAKER_CANCEL_THREAD = 7029;
    public static final int CIRCUIT_BREAKER_INVOKING_SERVICE_CANCEL  = 7030;
    
    public static final int CIRCUIT_BREAKER_INVOKING_SAME_SERVICE_OPEN_CIRCUIT  = 7040;

    /**
     * Each row pairs a key with a template. Most keys are literal "20.NNNN" strings, while rows
     * built as "" + constant produce the bare number; for example, "" +
     * CIRCUIT_BREAKER_OPEN_EXCEPTION gives "7028". Only 7020, 7021, 7025, 7028 and 7029 have such
     * a bare-key row.
     */
    static final Object[][] contents = 
        {
            { "20.7001"                   , "Circuit breaker opened for service {0}."                                          },
            { "20.7002"                   , "Circuit breaker closed for service {0}."                                          },
            { "20.7003"                   , "Circuit breaker for service {0} is in half-open state."                           },
            { "20.7004"                   , "Enabled circuit breaker for service {0}."                                         },
            { "20.7005"                   , "Disabled circuit breaker for service {0}."                                        },
            { "20.7006"                   , "Changing circuit breaker state for service {0} from {1} to {2}."                  },
            { "20.7007"                   , "Checking to see if service {0} can execute in half-open state."                 },
            { "20.7008"                   , "Service {0} already executing in half-open state. Waiting for service to exit half-open state."},
            { "20.7009"                   , "Executing service {0} in half-open state."                                        },
            { "20.7010"                   , "Exiting wait of service {0} in half-open state."          },
            { "20.7011"                   , "Execution of service {0} in half-open state is complete."                         },
            { "20.7012"                   , "Invoking service {0} configured for circuit breaker."                          },
            { "20.7013"                   , "Service {0} configured for circuit breaker timed out with an exception. Message : {1}"                          },
            { "20.7014"                   , "Service {0} configured for circuit breaker returned with an exception. Message : {1}"                          },
            { "20.7015"                   , "Service {0} configured for circuit breaker timed out on receiving results from service."                          },
            { "20.7016"                   , "Service {0} configured for circuit breaker completed successfully."                          },
            { "20.7017"                   , "Circuit for service {0} is closed. Executing the service."                          },
            { "20.7018"                   , "Service {0} executed successfully in closed state."                          },
            { "20.7019"                   , "Service {0} completed with an error in closed state. Message {1}"                          },
            { "20.7020"                   , "Timeout occurred during execution of a service {0} configured for circuit breaker."},
            { ""+(CIRCUIT_BREAKER_INVOKING_SERVICE_TIMEOUT_ERROR) , "Timeout occurred during execution of a service {0} configured for circuit breaker."},
            { "20.7021"                   , "Error occurred during execution of a service {0} configured for circuit breaker. Message : {1}"}, 
            { ""+(CIRCUIT_BREAKER_INVOKING_SERVICE_UNKNOWN_ERROR) , "Error occurred during execution of a service {0} configured for circuit breaker. Message : {1}"},
            { "20.7022"                   , "Circuit for service {0} is open. Action for throw an exception is set as {1}."},
            { "20.7023"                   , "Circuit for service {0} is open. Invoking service {1}."},
            { "20.7024"                   , "Circuit for service {0} is half-open. Executing the service."},
            { "20.7025"                   , "An error occurred while waiting to execute the service {0} configured for circuit breaker."},
            { ""+(CIRCUIT_BREAKER_INVOKING_SERVICE_UNKNOWN_ERROR_ON_WAIT) , "An error occurred while waiting to execute the service {0} configured for circuit breaker."},
            { "20.7026"                   , "Circuit breaker is not enabled for service {0}. Cannot disable circuit breaker for service {0}."                          },
            { "20.7028"                   , "Circuit breaker for service {0} is opened. Service is configured to throw a ServiceException."                           },
            { ""+CIRCUIT_BREAKER_OPEN_EXCEPTION                  , "Circuit breaker for service {0} is opened. Service is configured to throw a ServiceException."},
            { "20.7029"                   , "Circuit breaker for service {0} has timed out. Canceling execution of service."                           },
            { ""+CIRCUIT_BREAKER_CANCEL_THREAD                  , "Circuit breaker for service {0} has timedo ut. Canceling execution of service."},
            { "20.7030"                   , "Circuit breaker for service {0} has timed out. Canceling service execution." },
            { "20.7040"                   , "Service {0} cannot specify itself as the Circuit open service." },
            };
}
