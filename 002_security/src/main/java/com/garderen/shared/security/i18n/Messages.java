/*
 * Looks up message texts by key in a bundle loaded once for the default locale; the second form
 * puts arg into the text's {0} placeholder through MessageFormat.
 */
package com.garderen.shared.security.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The texts of the messages, from the bundle com.garderen.shared.security.i18n.messages.
 */
public class Messages {

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.garderen.shared.security.i18n.messages");

	public static String getMessage(String key) {
		return BUNDLE.getString(key);
	}

	public static String getMessage(String key, String arg) {
		return MessageFormat.format(BUNDLE.getString(key), arg);
	}
}
