/*
 * Flattens an exception chain into one line for logs, following getCause and, for a JMSException
 * with no cause, its linked exception.
 */
package com.wm.app.b2b.server.jms;

import javax.jms.JMSException;

/**
 * Helpers of the JMS subsystem.
 */
public class JMSUtil
{
	/**
	 * The exception and its causes (a JMSException's linked exception too) as one line.
	 */
	public static String exceptionToString(Throwable ex)
	{
		StringBuilder sb = new StringBuilder();
		Throwable t = ex;
		while (t != null)
		{
			if (sb.length() > 0)
			{
				sb.append(" Caused by: ");
			}
			sb.append(t.toString());
			Throwable next = t.getCause();
			if (next == null && t instanceof JMSException)
			{
				next = ((JMSException)t).getLinkedException();
			}
			// A throwable that names itself as its next ends the walk. For example, a JMSException
			// linked to an IOException gives the JMSException's toString, then " Caused by: ",
			// then the IOException's toString.
			t = next == t ? null : next;
		}
		return sb.toString();
	}
}
