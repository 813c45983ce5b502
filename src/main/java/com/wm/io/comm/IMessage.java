/*
 * Exposes a message's command and its IData, which can be replaced.
 */
package com.wm.io.comm;

import com.wm.data.IData;

/**
 * A message of the server's client protocol: a command and its data.
 */
public interface IMessage {

	String getCommand();

	IData getData();

	void setData(IData data);
}
