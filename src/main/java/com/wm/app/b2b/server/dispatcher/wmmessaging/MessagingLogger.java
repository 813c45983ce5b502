package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.wm.util.JournalLogger;

/**
 * Logs what one messaging client (a trigger's consumer or a producer) does with its messages,
 * under the messaging facility, naming the alias and the client in each entry.
 */
public class MessagingLogger {

	public enum Type { MSG_CONSUMER, MSG_PRODUCER }

	private static final int FAC = 153;

	private final String _aliasName;
	private final Type _type;
	private final String _clientName;

	public MessagingLogger(ConnectionAlias alias, Type type, String clientName) {
		this(alias == null ? null : alias.getAliasName(), type, clientName);
	}

	public MessagingLogger(String aliasName, Type type, String clientName) {
		_aliasName = aliasName;
		_type = type;
		_clientName = clientName;
	}

	public Type getType() {
		return _type;
	}

	/** Whether message entries are written at all. */
	public boolean isLoggable() {
		return JournalLogger.isLogEnabled(FAC, JournalLogger.INFO);
	}

	public void logTrace(int id, String aliasName, String clientName, String[] details) {
		JournalLogger.log(id, FAC, JournalLogger.TRACE, entry(aliasName, clientName, details));
	}

	public void logInfo(int id, String aliasName, String clientName, String[] details) {
		JournalLogger.log(id, FAC, JournalLogger.INFO, entry(aliasName, clientName, details));
	}

	/** An entry about one received event: its tag, alias, channel, event id and client. */
	public void logInfo(int id, Object eventTag, String aliasName, String channelName, String eventID,
			String clientName) {
		JournalLogger.log(id, FAC, JournalLogger.INFO,
				entry(aliasName, clientName, new String[] {channelName, eventID, String.valueOf(eventTag)}));
	}

	/** An entry about one message, named by its destination and message id. */
	public void logInfoWithoutUUID(int id, String aliasName, String destination, String messageID,
			String clientName, String[] details) {
		String[] all = new String[details.length + 2];
		all[0] = destination;
		all[1] = messageID;
		System.arraycopy(details, 0, all, 2, details.length);
		JournalLogger.log(id, FAC, JournalLogger.INFO, entry(aliasName, clientName, all));
	}

	private Object[] entry(String aliasName, String clientName, String[] details) {
		StringBuilder sb = new StringBuilder();
		for (String d : details) {
			sb.append(sb.length() == 0 ? "" : ", ").append(d);
		}
		return new Object[] {aliasName == null ? _aliasName : aliasName,
				clientName == null ? _clientName : clientName, sb.toString()};
	}
}
