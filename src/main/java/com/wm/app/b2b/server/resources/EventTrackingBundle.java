package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

public class EventTrackingBundle extends B2BListResourceBundle {

    /**
     * Keys in contents are written as "FAC.number", for example "181.3", so the constants below
     * only resolve if FAC stays 181 and the literal keys are edited together with it.
     */
    public static final int FAC = 181;

    /**
     * Each constant is the number part of a key; TRIGGER_ACKNOWLEDGED = 4 matches "181.4".
     */
    public static final int TRIGGER_POLLING                                = 0;
    public static final int TRIGGER_RECEIVED_EVENTS                        = 1;
    public static final int TRIGGER_RECEIVED_NO_EVENTS                     = 2;

    /**
     * Message 3 takes four arguments: trigger, consumer, the last event id and the commit mode.
     */
    public static final int TRIGGER_ACKNOWLEDGING                          = 3;
    public static final int TRIGGER_ACKNOWLEDGED                           = 4;
    public static final int TRIGGER_ON_SUCCESS_AUTO_COMMIT                 = 5;

    /**
     * Get the product component.
     *
     * @return product component.
     */
    public String getProdComponent() {
        return "S";
    }

    /**
     * Get the facility.
     *
     * @return facility.
     */
    public int getFacility() {
        // This returns the same value as FAC, which the literal keys in contents assume.
        return FAC;
    }

    /**
     * Return an array of the component messages.
     *
     * @return array of messages.
     */
    public Object[][] getContents() {
        // The shared static array is returned directly, not copied.
        return contents;
    }

    /**
     * The component message keys ("facility.number"), which correspond with
     * constants defined earlier in this file, and the associated message text.
     */
    static final Object[][] contents = {
        //---------------------------------------------------------------------------
        // Trigger polling messages
        //---------------------------------------------------------------------------
        {"181.0", "Event trigger {0} consumer-{1} is polling for events"},
        {"181.1", "Event trigger {0} consumer-{1} received {2} event(s)"},
        {"181.2", "Event trigger {0} consumer-{1} received no events"},

        //---------------------------------------------------------------------------
        // Trigger acknowledgement messages
        //---------------------------------------------------------------------------
        {"181.3", "Event trigger {0} consumer-{1} is acknowledging events ending with eventId: {2}. Commit mode = {3}"},
        {"181.4", "Event trigger {0} consumer-{1} successfully processed events ending with eventId: {2}"},
        {"181.5", "Event trigger {0} consumer-{1} successfully processed events ending with eventId: {2} (auto-commit)"}
    };
}
