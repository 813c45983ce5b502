package com.wm.app.b2b.server.jms.consumer;

/**
 * The pool of threads JMS triggers consume on. The thread manager looks for it on the stack to
 * tell trigger threads apart; the messaging code adds what it runs.
 */
public class ControlledConsumerThreadPool {
}
