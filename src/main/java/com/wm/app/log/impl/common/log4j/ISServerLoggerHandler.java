/*
 * Builds one JSON line per call from four fixed fields, the caller's extra fields and an optional
 * stack trace, and prints it to standard output through one shared Jackson ObjectMapper. The
 * LinkedHashMap keeps the fields in insertion order in the output.
 */
package com.wm.app.log.impl.common.log4j;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes a server log line to the console as one JSON object, for servers started with JSON
 * console logging: time, level, logger, message, the caller's extra fields and the stack trace.
 */
public final class ISServerLoggerHandler {

    /**
     * Indexed by severity: 0 FATAL, 1 ERROR, 2 WARN, 3 INFO, 4 to 7 DEBUG, 8 to 10 TRACE.
     */
    private static final String[] LEVELS = { "FATAL", "ERROR", "WARN", "INFO", "DEBUG", "DEBUG", "DEBUG", "DEBUG", "TRACE",
            "TRACE", "TRACE" };
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private ISServerLoggerHandler() {
    }

    /**
     * @param severity journal severity, 0 (critical) to 10 (trace)
     */
    public static void log(int severity, String loggerName, Map<String, Object> fields, String message, Throwable t) {
        Map<String, Object> line = new LinkedHashMap<>();
        line.put("timestamp", Instant.now().toString());
        // Severity is clamped into the table, so -2 gives FATAL and 15 gives TRACE.
        line.put("level", LEVELS[Math.max(0, Math.min(severity, LEVELS.length - 1))]);
        line.put("logger", loggerName);
        line.put("message", message);
        if (fields != null) {
            // putIfAbsent keeps the fixed fields: a caller field named level or message is
            // dropped.
            fields.forEach(line::putIfAbsent);
        }
        if (t != null) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            line.put("stackTrace", sw.toString());
        }
        try {
            System.out.println(MAPPER.writeValueAsString(line));
        } catch (JsonProcessingException e) {
            // If Jackson cannot serialise a caller value, only the bare message text is printed.
            System.out.println(message);
        }
    }
}
