package com.dormelio.platform;

/**
 * Facts about the Java platform the code runs on.
 */
public class Platform {
	private Platform() {
	}

	/**
	 * Check the Java version against a pattern: <code>"1.4*"</code> is
	 * true for version 1.4, <code>"1.5+"</code> for version 1.5 or later.
	 * Versions such as <code>17</code> count as <code>1.17</code>.
	 * 
	 * @param	pattern		Version followed by <code>*</code> or <code>+</code>.
	 * @return	true if the running version matches.
	 */
	public static boolean checkJavaVersion(String pattern) {
		int running = major(System.getProperty("java.specification.version"));
		// Dropping the last character removes the * or + marker, so "1.5+" checks against 5. An
		// empty pattern throws.
		int wanted = major(pattern.substring(0, pattern.length() - 1));

		if (pattern.endsWith("+")) {
			return running >= wanted;
		}
		return running == wanted;
	}

	/** The major version of "1.x" or "x.y..." version strings. */
	private static int major(String v) {
		String[] parts = v.split("\\.");

		// "1.8" gives 8 and "17" gives 17, so both version schemes compare on one scale.
		if (parts[0].equals("1") && parts.length > 1) {
			return Integer.parseInt(parts[1]);
		}
		return Integer.parseInt(parts[0]);
	}
}
