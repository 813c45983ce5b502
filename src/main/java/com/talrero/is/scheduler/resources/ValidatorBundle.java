/*
 * Declares two out-of-range warning templates whose placeholders take the offending value or
 * values, the minimum and the maximum, and exposes the list holding them through getMessages().
 */
package com.talrero.is.scheduler.resources;

import com.talrero.is.log.Message;
import com.talrero.is.log.MessageList;
import com.talrero.is.resources.ExceptionBundle;

public class ValidatorBundle extends ExceptionBundle {
	
    /**
     * Declared before the message constants because static initializers run in textual order;
     * addMessage would otherwise find this field still null.
     */
    private static MessageList MESSAGES = new MessageList();
    
    		
    public static final Message VALUE_OUT_OF_RANGE = addMessage("ISS.0137.0037", 
    				"Value {0} is not in the valid range of {1} through {2}");
    public static final Message VALUES_OUT_OF_RANGE = addMessage("ISS.0137.0038", 
		    		"Values {0} are not in the valid range of {1} through {2}");
    
    public static Message addMessage (String messageId, String messageText)
    {
        return MESSAGES.addMessage(messageId, messageText);
    }

    @Override
    public MessageList getMessages ()
    {
        return MESSAGES;
    }
	
}
