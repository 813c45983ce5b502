/*
 * Stores a response's content type on the message context and extracts its charset parameter,
 * which getCharsetEncoding reads back. A content type without a charset parameter leaves that
 * property as it was.
 */
package com.wm.app.b2b.server.wss;

import org.apache.axis2.Constants;
import org.apache.axis2.context.MessageContext;

/**
 * The content type of a SOAP response, and the character set it names, as the message builder
 * reads them from the message context.
 */
public class ISTransportUtils {

	public static void setContentTypeInfo(MessageContext msgContext, String contentType) {
		if (contentType == null) {
			return;
		}
		msgContext.setProperty(Constants.Configuration.CONTENT_TYPE, contentType);
		// Every ';' part is checked, so when several charset parameters appear the last one wins.
		for (String part : contentType.split(";")) {
			String p = part.trim();
			if (p.toLowerCase().startsWith("charset=")) {
				// The 8 is the length of "charset="; e.g. text/xml; charset="UTF-8" yields UTF-8
				// once the quotes are stripped.
				String charset = p.substring(8).trim();
				if (charset.length() > 1 && charset.startsWith("\"") && charset.endsWith("\"")) {
					charset = charset.substring(1, charset.length() - 1);
				}
				msgContext.setProperty(Constants.Configuration.CHARACTER_SET_ENCODING, charset);
			}
		}
	}

	public static String getCharsetEncoding(MessageContext msgContext) {
		return (String) msgContext.getProperty(Constants.Configuration.CHARACTER_SET_ENCODING);
	}
}
