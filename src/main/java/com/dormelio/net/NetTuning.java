package com.dormelio.net;

/**
 * Tuning values of the network classes. Each has a default, which the
 * system property <code>com.dormelio.net.</code><i>name</i> may override
 * (e.g. <code>com.dormelio.net.AsyncIODispatchPoolSize=8</code>).
 */
public class NetTuning {
	/** Number of entries in the queue of asynchronous I/O callbacks */
	public static final NetTuning AsyncIODispatchQueueSize
			= new NetTuning("AsyncIODispatchQueueSize", 1024);

	/** Number of threads running asynchronous I/O callbacks */
	public static final NetTuning AsyncIODispatchPoolSize
			= new NetTuning("AsyncIODispatchPoolSize", 4);

	/** Milliseconds between checks for asynchronous read timeouts */
	public static final NetTuning AsyncIOTimeoutCheckInterval
			= new NetTuning("AsyncIOTimeoutCheckInterval", 500);

	/** The value in force */
	private int value;

	/**
	 * Create a tuning value, read from its system property if set.
	 *
	 * @param   name		The name of the value
	 * @param   dft			The default value
	 */
	private NetTuning(String name, int dft) {
		// Read once when the class loads. If the property is unset or not a valid integer, the
		// default is used. No range is checked, so 0 or a negative value is taken as it stands.
		value = Integer.getInteger("com.dormelio.net." + name, dft).intValue();
	}

	/**
	 * Get the value in force.
	 *
	 * @return  The value
	 */
	public int getIntValue() {
		return value;
	}
}
