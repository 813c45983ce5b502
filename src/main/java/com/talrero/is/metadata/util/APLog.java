package com.talrero.is.metadata.util;

import com.talrero.is.log.Message;
import com.talrero.is.metadata.resources.APMessageBundle;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Session;
import com.wm.util.JournalLogger;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class APLog 
{
	public static final String MSG_BUNDLE = "com.talrero.is.metadata.resources.APMessageBundle";
	public static final String EXCEPTION_BUNDLE = "com.talrero.is.metadata.resources.APExceptionBundle";

	/**
	 * Facility number for asset publisher journal entries.
	 */
	public static final int AP_FAC = 138;

	/**
	 * Lower numbers are more severe; the values are passed straight to JournalLogger as the
	 * severity.
	 */
	public static final int CRITICAL		= 0;
	public static final int ERROR			= 1;
	public static final int WARN			= 2;
	public static final int INFO			= 3;
	public static final int DEBUG4			= 4;
	public static final int DEBUG5			= 5;
	public static final int DEBUG6			= 6;
	public static final int DEBUG7			= 7;
	public static final int DEBUG8			= 8;
	public static final int DEBUG9			= 9;
	public static final int DEBUG10			= 10;
	public static final int DEBUG11			= 11;
	public static final int DEBUG12			= 12;
	public static final int DEBUG13			= 13;
	public static final int DEBUG14			= 14;

	/**
	 * LOG A MESSAGE, GIVING SEVERITY AND MESSAGE (WITH MESSAGE FORMAT SUPPORT)
	 * @param sev the severity
	 * @param msg the message
	 * @param args values for formatting tokens in message string
	 */
	public static void log(int sev, Message msg, Object ... args)
	{
		// The message ID's minor part goes first and the major part second, matching the
		// JournalLogger argument order.
		JournalLogger.log(msg.getID().getMinor(), msg.getID().getMajor(), sev, args);
	}

	/**
	 * LOG CRITICAL MESSAGE
	 * @param msg the message
	 * @param args values for formatting tokens in message string
	 */
	public static void critical(Message msg, Object ... args)
	{
		log(CRITICAL, msg, args);
	}

	/**
	 * LOG ERROR MESSAGE
	 * @param msg the message
	 * @param args values for formatting tokens in message string
	 */
	public static void error(Message msg, Object ... args)
	{
		log(ERROR, msg, args);
	}

	/**
	 * LOG WARN MESSAGE
	 * @param msg the message
	 * @param args values for formatting tokens in message string
	 */
	public static void warn(Message msg, Object ... args)
	{
		log(WARN, msg, args);
	}

	/**
	 * LOG INFO MESSAGE
	 * @param msg the message
	 * @param args values for formatting tokens in message string
	 */
	public static void info(Message msg, Object ... args)
	{
		log(INFO, msg, args);
	}

	/**
	 * LOG DEBUG MESSAGE
	 * 
	 * @param msg the message
	 * @param args values for formatting tokens in message string
	 */
	public static void debug(Message msg, Object ... args)
	{
		// Ordinary debug logs at level 8, while debugPlus logs at level 5, so debugPlus output
		// shows at a lower debug setting.
		log(DEBUG8, msg, args);
	}

	/**
	 * LOG DEBUG PLUS MESSAGE
	 *
	 * @param msg the message
	 * @param args values for formatting tokens in message string
	 */
	public static void debugPlus(Message msg, Object ... args)
	{
		log(DEBUG5, msg, args);
	}

	/**
	 * LOG DEBUG MESSAGE
	 * 
	 * @param args values for formatting tokens in the general message
	 */
	public static void debug(Object ... args)
	{
		// Wraps free-form arguments in the general message so callers need no specific message
		// key.
		log(DEBUG8, APMessageBundle.GENERAL_MSG, args);
	}

	/**
	 * LOG TRACE SERVICE INVOCATION
	 * 
	 * @param args values for formatting tokens in the general message
	 */
	public static void trace(Object ... args)
	{
		// Logs exactly like debug(Object...) at the same level and with the same message.
		log(DEBUG8, APMessageBundle.GENERAL_MSG, args);
	}

	public static String getMessage(Message msg, Object ... args)
	{
		return APLog.getLocalizedMessage(MSG_BUNDLE, msg.getMajorMinor(), args);
	}
	
	/**
	 * get a localized message 
	 * the message is identified by msgBundle (message bundle) and msgKey (message key)
	 * 
	 * @param msgBundle  the message resource bundle
	 * @param msgKey the message key
	 * @param args values for formatting tokens in message string
	 * @return a localized message
	 */
	protected static String getLocalizedMessage(String msgBundle, String msgKey, Object ... args)
	{
		// Needs a current invoke session for the locale; calling this outside one would fail on
		// sess.
		Session sess = InvokeState.getCurrentSession();
		Locale locale = sess.getLocale();
		ResourceBundle bundle = ResourceBundle.getBundle(msgBundle, locale);
		if (bundle != null)
		{
			// ResourceBundle.getObject throws MissingResourceException for an unknown key rather
			// than returning null.
			String format = (String) bundle.getObject(msgKey);
			if (format != null)
			{
				// create formatter and formulate message
				MessageFormat mformat = new MessageFormat(format);
				return (mformat.format(args));
			}
		}
		// Reached only if the bundle or its format is null.
		return null;
	}
}
