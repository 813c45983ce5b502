/*
 * Holds the on-demand consumers an invoke opened, so they can be closed together later.
 */
package com.wm.app.b2b.server.jms.consumer;

import java.util.ArrayList;

/**
 * The on-demand consumers an invoke has opened.
 */
public class OnDemandConsumerList extends ArrayList<OnDemandConsumer> {

	private static final long serialVersionUID = 1L;
}
