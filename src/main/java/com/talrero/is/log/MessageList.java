/*
 * Collects messages in insertion order and returns them as key/text rows for a resource bundle.
 */
package com.talrero.is.log;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages of a bundle, in the order they were added.
 */
public class MessageList {

    private final List<Message> messages = new ArrayList<Message>();

    /**
     * Both methods lock the list, so contents built during an add see it before or after the add,
     * never midway; a duplicate id is added again as a separate row.
     */
    public synchronized Message addMessage(String id, String text) {
        Message m = new Message(id, text);
        messages.add(m);
        return m;
    }

    /** The messages as bundle contents: each id with its text. */
    public synchronized Object[][] getContents() {
        Object[][] c = new Object[messages.size()][];
        for (int i = 0; i < c.length; i++) {
            c[i] = new Object[] { messages.get(i).getID().toString(), messages.get(i).getText() };
        }
        return c;
    }
}
