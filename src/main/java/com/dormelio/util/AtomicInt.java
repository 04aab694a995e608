package com.dormelio.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * An int that is read and changed atomically.
 */
public class AtomicInt {
	private final AtomicInteger value;

	/**
	 * Instances come only from getInstance().
	 */
	private AtomicInt(int v) {
		value = new AtomicInteger(v);
	}

	/**
	 * Create a new AtomicInt.
	 * 
	 * @param	v			Initial value.
	 */
	public static AtomicInt getInstance(int v) {
		return new AtomicInt(v);
	}

	/** @return the current value */
	public int get() {
		return value.get();
	}

	/** Set the value. */
	public void set(int v) {
		value.set(v);
	}

	/**
	 * Set the value to <code>update</code> if it is <code>expect</code>.
	 * 
	 * @return	true if the value was changed.
	 */
	public boolean compareAndSet(int expect, int update) {
		// On false the value is left as another thread set it.
		return value.compareAndSet(expect, update);
	}
}
