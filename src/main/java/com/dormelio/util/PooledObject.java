package com.dormelio.util;

/**
 * Base of objects kept in an {@link ObjectPool}. Get one with
 * <code>ObjectPool.alloc()</code>, give it back with {@link #dispose()}.
 */
public class PooledObject {
	/** Link in the pool's free list; subclasses may use it while the object is out */
	protected PooledObject poNext = null;

	/** The pool this object returns to */
	ObjectPool poPool = null;

	/**
	 * Clean up the object and return it to its pool.
	 */
	public void dispose() {
		// Cleaned before it goes back, since another thread may alloc it right after.
		poCleanup();
		// poPool is set only by ObjectPool.alloc(); an object made with new throws here.
		poPool.free(this);
	}

	/**
	 * Called by {@link #dispose()} before the object returns to the pool;
	 * subclasses drop their references here.
	 */
	public void poCleanup() {
	}
}
