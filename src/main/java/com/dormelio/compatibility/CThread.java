package com.dormelio.compatibility;

/**
 * A Thread, kept as the common base of the library's threads.
 */
public class CThread extends Thread {
	/** Create a thread. */
	public CThread() {
		// Each constructor only hands its argument to the matching Thread constructor.
		super();
	}

	/**
	 * Create a named thread.
	 * 
	 * @param	name		Name of the thread.
	 */
	public CThread(String name) {
		super(name);
	}

	/**
	 * Create a thread that runs a Runnable.
	 * 
	 * @param	target		What the thread runs.
	 */
	public CThread(Runnable target) {
		super(target);
	}
}
