package com.wm.app.b2b.server.jms.consumer;

/**
 * A JMS trigger: consumes messages from JMS destinations and hands them to services. The thread
 * manager looks for it on the stack to tell trigger threads apart; the messaging code adds what
 * it runs.
 */
public class JMSTrigger {
}
