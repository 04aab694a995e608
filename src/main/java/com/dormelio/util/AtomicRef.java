package com.dormelio.util;

import java.util.concurrent.atomic.AtomicReference;

/**
 * An object reference that is read and changed atomically.
 */
public class AtomicRef {
	private final AtomicReference<Object> value;

	private AtomicRef(Object v) {
		value = new AtomicReference<Object>(v);
	}

	/**
	 * Create a new AtomicRef.
	 * 
	 * @param	v			Initial reference.
	 */
	public static AtomicRef getInstance(Object v) {
		return new AtomicRef(v);
	}

	/** @return the current reference */
	public Object get() {
		return value.get();
	}

	/**
	 * Set a new reference.
	 * 
	 * @return	The previous reference.
	 */
	public Object getAndSet(Object v) {
		// Read and write are one atomic step, so two callers never get the same previous
		// reference.
		return value.getAndSet(v);
	}

	/**
	 * Set the reference to <code>update</code> if it is <code>expect</code>
	 * (compared by identity).
	 * 
	 * @return	true if the reference was changed.
	 */
	public boolean compareAndSet(Object expect, Object update) {
		// Compared with ==, not equals(): an equal but different object as expect fails.
		return value.compareAndSet(expect, update);
	}
}
