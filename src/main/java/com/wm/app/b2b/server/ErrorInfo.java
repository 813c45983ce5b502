/*
 * An error document built as a Values map. Each setter stores one field under a fixed key such as
 * error, errorType or pipeline, and getters read text fields back as strings. Because the error is
 * plain pipeline data, the call stack and the nested error are held as documents inside it and are
 * encoded like any other output.
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.util.Values;

/**
 * The error document of a failed request or service: what failed, for whom, when and why, with
 * the call stack, the pipeline and the error that caused it. It is data, so it is sent to the
 * client like any output.
 */
public class ErrorInfo extends Values {

    private static final long serialVersionUID = 1L;

    /**
     * Returns an empty document; its fields are added through the setters.
     */
    public static ErrorInfo create() {
        return new ErrorInfo();
    }

    /**
     * Reads a field as text through toString, or gives null when the field is absent.
     */
    private String str(String key) {
        Object o = get(key);
        return o == null ? null : o.toString();
    }

    public void setTime(String time) {
        // The time is stored as given; no format is imposed.
        put("time", time);
    }

    public void setErrorMsg(String msg) {
        put("error", msg);
    }

    public String getErrorMsg() {
        return str("error");
    }

    public void setLocalizedMsg(String msg) {
        put("localizedError", msg);
    }

    public void setErrorType(String type) {
        put("errorType", type);
    }

    public String getErrorType() {
        return str("errorType");
    }

    public void setErrorDump(String dump) {
        // A text dump of the failure, read back by getErrorDump.
        put("errorDump", dump);
    }

    public String getErrorDump() {
        return str("errorDump");
    }

    public void setUser(String user) {
        put("user", user);
    }

    public void setService(String service) {
        put("service", service);
    }

    public void setSSNID(String ssnid) {
        put("ssnid", ssnid);
    }

    public void setTID(String tid) {
        put("tid", tid);
    }

    public void setPipeline(IData pipeline) {
        put("pipeline", pipeline);
    }

    public void setErrorDetails(IData details) {
        put("errorDetails", details);
    }

    public void setCallStack(IData[] callStack) {
        // One document per entry of the call stack.
        put("callStack", callStack);
    }

    /** The error that caused this one. */
    public void setNestedErrorInfo(ErrorInfo nested) {
        // Storing one ErrorInfo inside another chains the causes; the nested one is itself a
        // Values document and can hold its own nested error.
        put("nestedErrorInfo", nested);
    }
}
