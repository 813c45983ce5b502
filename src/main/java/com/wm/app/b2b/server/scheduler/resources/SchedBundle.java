/*
 * Supplies the scheduler's message texts for facility 137, keyed as "137." plus the message
 * number.
 */
package com.wm.app.b2b.server.scheduler.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the scheduler (facility 137).
 */
public class SchedBundle extends B2BListResourceBundle
{
    /** The id of the scheduler's trace entries, which carry their own text. */
    public static final int DEBUG = 9999;

    public static final int TASK_FAILED = 1;
    public static final int NO_DATABASE = 2;

    public String getProdComponent()
    {
        return "S";
    }

    public int getFacility()
    {
        return 137;
    }

    public Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each key joins the facility and a message id, e.g. "137.1" for TASK_FAILED; the {n} slots
     * take the arguments passed when logging.
     */
    static final Object[][] contents = {
        { "137." + DEBUG, "{0}" },
        { "137." + TASK_FAILED, "Scheduled task {0} running service {1} failed: {2}" },
        { "137." + NO_DATABASE, "The scheduler cannot read the user tasks from the ISInternal database: {0}" },
    };
}
