/*
 * Looks up health indicator message texts by number and fills in their arguments.
 */
package com.talrero.is.health;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Texts of the health indicator messages (facility 67).
 */
public class SagHealthIndicatorHelper
{
	private static final String BUNDLE = "com.talrero.is.health.resources.HealthIndicatorMsgBundle";

	private SagHealthIndicatorHelper()
	{
	}

	/** The text of message 67.id filled with args. */
	public static String getMessage(int id, Object[] args)
	{
		// The key is "67." plus id, so 9 reads "67.9". An unknown key makes getString throw
		// MissingResourceException.
		String text = ResourceBundle.getBundle(BUNDLE).getString("67." + id);
		// With null args the text comes back raw, markers included. Otherwise MessageFormat fills
		// the markers.
		return args == null ? text : MessageFormat.format(text, args);
	}
}
