/*
 * Resource bundle base whose contents come from a subclass's MessageList. A subclass supplies only
 * getMessages, and the product component is always "S".
 */
package com.talrero.is.resources;

import com.talrero.is.log.MessageList;
import com.wm.util.B2BListResourceBundle;

/**
 * A bundle of exception messages kept as a MessageList; the keys are the message ids
 * ("ISS.0157.0006").
 */
public abstract class ExceptionBundle extends B2BListResourceBundle {

    public abstract MessageList getMessages();

    public String getProdComponent() {
        return "S";
    }

    protected Object[][] getContents() {
        // A null MessageList from getMessages would throw NullPointerException here.
        return getMessages().getContents();
    }
}
