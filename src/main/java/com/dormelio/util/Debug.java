package com.dormelio.util;

/**
 * Debug output to standard error, as <code>[ClassName.method] text</code>.
 * The source is an object or a Class.
 */
public class Debug {
	private Debug() {
	}

	/**
	 * Print a debug message.
	 * 
	 * @param	src			Object or Class that reports.
	 * @param	method		Name of the reporting method.
	 * @param	text		Message text.
	 */
	public static void message(Object src, String method, String text) {
		System.err.println(prefix(src, method) + text);
	}

	/**
	 * Print an error message.
	 * 
	 * @param	src			Object or Class that reports.
	 * @param	method		Name of the reporting method.
	 * @param	text		Message text.
	 */
	public static void error(Object src, String method, String text) {
		System.err.println(prefix(src, method) + text);
	}

	/**
	 * Print an exception, with its stack trace if asked.
	 * 
	 * @param	src			Object or Class that reports.
	 * @param	method		Name of the reporting method.
	 * @param	t			The exception.
	 * @param	stack		Print the stack trace too.
	 */
	public static void exception(Object src, String method, Throwable t, boolean stack) {
		// Holding System.err keeps another thread's line out of the middle of this stack trace.
		synchronized (System.err) {
			System.err.println(prefix(src, method) + t);
			if (stack) {
				t.printStackTrace(System.err);
			}
		}
	}

	/** Build the <code>[ClassName.method] </code> prefix. */
	private static String prefix(Object src, String method) {
		// A Class reports as itself, so static code can pass Foo.class. A null src throws.
		Class<?> cls = src instanceof Class ? (Class<?>) src : src.getClass();
		String name = cls.getName();

		// The package is dropped, so com.dormelio.util.Debug prints as Debug. A nested class keeps
		// its $ form, e.g. Outer$Inner.
		return "[" + name.substring(name.lastIndexOf('.') + 1) + "." + method + "] ";
	}
}
