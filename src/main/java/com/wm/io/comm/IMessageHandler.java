/*
 * Declares one callback that gets the link and message and may throw any exception.
 */
package com.wm.io.comm;

/**
 * Serves the messages of one kind that come on a link, answering on the same link.
 */
public interface IMessageHandler {

	void handleMessage(ILink link, IMessage msg) throws Exception;
}
