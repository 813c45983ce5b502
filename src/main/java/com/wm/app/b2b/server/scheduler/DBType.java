/*
 * Supplies SQL text for the IS_USER_TASKS task table: a fixed list of column names, that list
 * joined with commas, a matching list of "?" placeholders, and two fixed statements that read and
 * write each task's time columns.
 */
package com.wm.app.b2b.server.scheduler;

import com.talrero.is.lang.ArrayExt;
import com.talrero.is.util.CollectionExt;

import java.util.Collections;
import java.util.List;

public class DBType {

    /**
     * Both enumerate methods derive from this array, so a statement that combines them gets one
     * placeholder per column, in this order: 29 columns in all.
     */
    public static final String[] COLUMNS = {
        "UUID", "DESCRIPTION", "SERVICE", "TARGET", "RUNASUSER",

        "RUNFROMEND", "TASKTYPE", "STARTTIME", "ENDTIME",
        "TIMEINTERVAL", "MONTHMASK", "DAYOFWEEKMASK", "DAYOFMONTHMASK",
        "HOURMASK", "MINUTEMASK", "STATE", "RUNNINGON", "UUIDREF",
        "NEXTRUN", "LATENESS", "LATENESSACTION", "LASTERROR",
        "LASTSTACKTRACE", "INPUTS",

        "INCLUDECLUSTERNODES", "INTERNALTASK", "START_AT", "END_AT", "RUN_AT"
    };

    public static final String enumerateColumns() {
        return ArrayExt.join(", ", COLUMNS);
    }

    public static final String enumerateValues() {
        // For the 29 columns this yields "?, ?, ..., ?" with 29 marks, so the placeholder count
        // always tracks the column count.
        List<String> qmarks = Collections.nCopies(COLUMNS.length, "?");
        return CollectionExt.join(", ", qmarks);
    }

    private final String name;

    public DBType(String name) {
        this.name = name;
    }

    /**
     * The six time values bind first, then UUID as the seventh parameter.
     */
    public String getUpdateTimes() {
        return "UPDATE IS_USER_TASKS SET STARTTIME=?, ENDTIME=?, NEXTRUN=?, START_AT=?, END_AT=?, RUN_AT=? WHERE UUID=?";
    }

    public String getLegacyTimes() {
        return "SELECT UUID, STARTTIME, ENDTIME, NEXTRUN, START_AT, END_AT, RUN_AT FROM IS_USER_TASKS";
    }
}
