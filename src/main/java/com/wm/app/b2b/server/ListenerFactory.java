/*
 * Builds listeners of one kind from saved properties; getKey identifies the factory and getName
 * labels it.
 */
package com.wm.app.b2b.server;

import com.wm.util.Values;

/**
 * Makes listeners of one kind from their saved settings. Its key is saved with each listener
 * ("factoryKey") so the listener can be made again when its package loads.
 */
public interface ListenerFactory {

	String getKey();

	String getName();

	ServerListenerIf createListener(Values props) throws ServerListenerException;
}
