/*
 * Maps between document type names and channel names, and pairs each channel with a subscription
 * filter. of collects one pair for every message type of the trigger's SimpleConditions and skips
 * conditions of any other kind. channelName and pdtName convert in the two directions.
 */
package com.wm.app.b2b.server.dispatcher.um.trigger;

import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.msg.ICondition;
import com.wm.msg.MessageTypeFilterPair;
import com.wm.msg.SimpleCondition;

import java.util.ArrayList;
import java.util.List;

/**
 * A channel a messaging-realm trigger subscribes to, with the filter of its subscription and the
 * document type the channel carries. A document type a.b:Doc travels on channel wm::is::a::b::Doc.
 */
public class UMChannelFilterPair {

	static final String CHANNEL_PREFIX = "wm::is::";

	private final String channelName;
	private final String umFilter;
	private final String pdtName;

	public UMChannelFilterPair(String pdtName, String umFilter) {
		this.pdtName = pdtName;
		this.umFilter = umFilter;
		this.channelName = channelName(pdtName);
	}

	/** One pair for each document type the trigger's conditions subscribe to, with its provider filter. */
	public static List<UMChannelFilterPair> of(Trigger trigger) {
		List<UMChannelFilterPair> pairs = new ArrayList<UMChannelFilterPair>();
		if (trigger.getConditions() != null) {
			for (ICondition c : trigger.getConditions()) {
				if (c instanceof SimpleCondition) {
					for (MessageTypeFilterPair pair : c.getMessageTypeFilterPairs()) {
						pairs.add(new UMChannelFilterPair(pair.getMessageType(), pair.getUMFilter()));
					}
				}
			}
		}
		return pairs;
	}

	public static String channelName(String pdtName) {
		// Colons become dots, then each dot becomes ::. Example: a.b:Doc becomes a.b.Doc, then
		// a::b::Doc, giving wm::is::a::b::Doc.
		return CHANNEL_PREFIX + pdtName.replace(':', '.').replace(".", "::");
	}

	/** The document type a channel carries. */
	public static String pdtName(String channelName) {
		// A name without the prefix is taken as it stands.
		String name = channelName.startsWith(CHANNEL_PREFIX) ? channelName.substring(CHANNEL_PREFIX.length()) : channelName;
		int last = name.lastIndexOf("::");
		// The last :: separates the type's local name, and earlier ones become dots. Example:
		// a::b::Doc gives a.b, then :, then Doc, so a.b:Doc; a name with no :: is returned
		// unchanged.
		return last < 0 ? name : name.substring(0, last).replace("::", ".") + ":" + name.substring(last + 2);
	}

	public String getChannelName() {
		return channelName;
	}

	public String getUMFilter() {
		return umFilter;
	}

	public String getPdtName() {
		return pdtName;
	}
}
