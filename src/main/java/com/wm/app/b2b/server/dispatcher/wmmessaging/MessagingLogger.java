/*
 * Formats entries from a resource bundle keyed by the entry id and writes them through
 * JournalLogger under facility 153. Each logging method builds an argument list whose first two
 * places are the alias name and the client name, followed by its details, and passes it to write.
 * Names given on a call take precedence over those fixed at construction.
 */
package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.wm.util.JournalLogger;

import java.util.ResourceBundle;

/**
 * Logs what one messaging client (a trigger's consumer or a producer) does with its messages,
 * under the messaging facility, naming the alias and the client in each entry.
 */
public class MessagingLogger {

	public enum Type { MSG_CONSUMER, MSG_PRODUCER }

	private static final int FAC = 153;

	/**
	 * Loaded when the class initializes; if the bundle is missing, getBundle throws and the class
	 * fails to initialize.
	 */
	private static final ResourceBundle TEXTS = ResourceBundle.getBundle(
			"com.wm.app.b2b.server.dispatcher.wmmessaging.resources.MessagingLoggerBundle");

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
		// Checks only the INFO level, whatever level an entry later uses.
		return JournalLogger.isLogEnabled(FAC, JournalLogger.INFO);
	}

	public void logTrace(int id, String aliasName, String clientName, String[] details) {
		write(id, JournalLogger.TRACE, aliasName, clientName, details);
	}

	public void logInfo(int id, String aliasName, String clientName, String[] details) {
		write(id, JournalLogger.INFO, aliasName, clientName, details);
	}

	/** An entry about one received event: its tag, alias, channel, event id and client. */
	public void logInfo(int id, Object eventTag, String aliasName, String channelName, String eventID,
			String clientName) {
		// Argument order: alias, client, channel, event id, then the tag; String.valueOf turns a
		// null tag into the text "null".
		write(id, JournalLogger.INFO, aliasName, clientName, new String[] {channelName, eventID, String.valueOf(eventTag)});
	}

	/** An entry about one message, named by its destination and message id. */
	public void logInfoWithoutUUID(int id, String aliasName, String destination, String messageID,
			String clientName, String[] details) {
		// Two extra places go at the front. Example: three details give five entries (destination,
		// message id, then the details), and write then adds the alias and client ahead of them.
		String[] all = new String[details.length + 2];
		all[0] = destination;
		all[1] = messageID;
		System.arraycopy(details, 0, all, 2, details.length);
		write(id, JournalLogger.INFO, aliasName, clientName, all);
	}

	/**
	 * The ids are the clients' own, not the facility's: the entry is the facility's plain text
	 * entry (998) holding the id and its text filled with the alias, the client and the details.
	 */
	private void write(int id, int level, String aliasName, String clientName, String[] details) {
		Object[] args = new Object[details.length + 2];
		// A null argument falls back to the name fixed at construction, so one logger serves calls
		// that leave the names out.
		args[0] = aliasName == null ? _aliasName : aliasName;
		args[1] = clientName == null ? _clientName : clientName;
		System.arraycopy(details, 0, args, 2, details.length);
		// The id is used as a string for the bundle key and is also written in brackets ahead of
		// the text. Example: id 12 looks up key "12" and writes "[12] " followed by the filled
		// text.
		JournalLogger.log(998, FAC, level, "[" + id + "] " + JournalLogger.getString(TEXTS, String.valueOf(id), args));
	}
}
