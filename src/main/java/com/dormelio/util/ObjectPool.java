package com.dormelio.util;

import java.lang.reflect.Constructor;
import java.util.HashMap;

/**
 * A pool of reusable {@link PooledObject}s of one class, one pool per class.
 */
public class ObjectPool {
	/** The pools, by class */
	private static HashMap<Class<?>, ObjectPool> pools = new HashMap<Class<?>, ObjectPool>();

	/** No-arg constructor of the pooled class */
	private Constructor<?> ctor;

	/** Head of the free list */
	private PooledObject free = null;

	private ObjectPool(Class<?> cls) {
		try {
			// Also finds a private constructor, but newInstance() on it then fails unless it is
			// accessible.
			ctor = cls.getDeclaredConstructor();
		} catch (NoSuchMethodException nsmx) {
			throw new IllegalArgumentException(cls.getName() + " has no no-arg constructor");
		}
	}

	/**
	 * Get the pool for a class.
	 * 
	 * @param	cls			A subclass of PooledObject with a no-arg constructor.
	 * @return	The pool for that class.
	 */
	public static ObjectPool getInstance(Class<?> cls) {
		// HashMap is not thread-safe; the lock also ensures one pool per class.
		synchronized (pools) {
			ObjectPool pool = pools.get(cls);

			if (pool == null) {
				pool = new ObjectPool(cls);
				pools.put(cls, pool);
			}
			return pool;
		}
	}

	/**
	 * Get an object: a freed one if there is one, else a new instance.
	 */
	public PooledObject alloc() {
		PooledObject o;

		synchronized (this) {
			o = free;
			if (o != null) {
				free = o.poNext;
				// Cleared so subclasses can use poNext while the object is out.
				o.poNext = null;
				return o;
			}
		}
		// The constructor runs outside the lock, so slow construction does not hold up free() or
		// other allocs.
		try {
			o = (PooledObject) ctor.newInstance();
		} catch (Exception x) {
			throw new RuntimeException("Cannot create " + ctor.getDeclaringClass().getName(), x);
		}
		// Only new objects need poPool; reused ones keep it from their first alloc.
		o.poPool = this;
		return o;
	}

	/** Put a disposed object on the free list. */
	synchronized void free(PooledObject o) {
		// Last in, first out: the object freed last is handed out first.
		o.poNext = free;
		free = o;
	}
}
