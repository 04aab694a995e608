package com.dormelio.util;

/**
 * The work done for the items of an {@link MTPriorityQueue}.
 */
public interface QueuedProcessor {
	/**
	 * Process one item, on the queue's thread.
	 * 
	 * @param	item		The item.
	 * @param	context		The queue that hands the item over.
	 */
	public void process(Object item, Object context);

	/**
	 * Drop an item that will not be processed (the queue is disabled
	 * or stopped).
	 * 
	 * @param	item		The item.
	 */
	public void discard(Object item);

	/**
	 * Called on the queue's thread when the queue becomes empty.
	 */
	public void idle();
}
