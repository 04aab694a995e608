package com.dormelio.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Localized strings from the <code>Messages</code> resource bundle of
 * the package of a class.
 */
public class I18n {
	/** The bundle */
	private ResourceBundle bundle;

	/**
	 * Create an I18n for the package of an object's class.
	 * 
	 * @param	o			An object or a Class.
	 */
	public I18n(Object o) {
		Class<?> cls = o instanceof Class ? (Class<?>) o : o.getClass();
		String name = cls.getName();
		// Keeps the trailing dot: com.dormelio.util.I18n gives "com.dormelio.util.", so the bundle
		// is com.dormelio.util.Messages. A class in no package gives just "Messages".
		String pkg = name.substring(0, name.lastIndexOf('.') + 1);

		// A missing bundle throws MissingResourceException here.
		bundle = ResourceBundle.getBundle(pkg + "Messages",
				Locale.getDefault(), cls.getClassLoader());
	}

	/**
	 * Get a string, formatted with MessageFormat. A missing key
	 * returns the key itself.
	 * 
	 * @param	key			Key of the string.
	 * @param	args		Arguments for the <code>{0}</code> style fields.
	 * @return	The formatted string.
	 */
	public String getString(String key, Object... args) {
		if (!bundle.containsKey(key)) {
			return key;
		}
		// MessageFormat rules apply: a literal single quote must be written twice.
		return MessageFormat.format(bundle.getString(key), args);
	}
}
