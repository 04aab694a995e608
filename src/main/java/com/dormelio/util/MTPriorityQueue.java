package com.dormelio.util;

import java.util.LinkedList;

/**
 * A queue with one worker thread that hands its items, in order, to a
 * {@link QueuedProcessor}. A disabled queue takes no more items; a stopped
 * queue ends its thread. Items it does not take or never reaches go to
 * <code>discard</code>.
 */
public class MTPriorityQueue {
	private String name;
	private QueuedProcessor processor;
	private LinkedList<Object> items = new LinkedList<Object>();
	private boolean enabled = true;
	private boolean stopped = false;
	private Thread thread = null;

	/**
	 * Create a queue; its thread starts with the first item.
	 * 
	 * @param	name		Name of the worker thread.
	 * @param	processor	Processor for the items.
	 */
	public MTPriorityQueue(String name, QueuedProcessor processor) {
		this.name = name;
		this.processor = processor;
	}

	/**
	 * Queue an item for processing. A disabled or stopped queue discards
	 * it at once (a null item is just ignored).
	 * 
	 * @param	item		The item.
	 */
	public void process(Object item) {
		synchronized (this) {
			if (enabled && !stopped) {
				items.addLast(item);
				// The worker starts with the first accepted item and is never started again.
				if (thread == null) {
					thread = new Thread(new Runnable() {
						public void run() {
							work();
						}
					}, name);
					thread.setDaemon(true);
					thread.start();
				}
				// Wakes the worker if it waits on an empty list.
				notifyAll();
				return;
			}
		}
		// discard() runs without the queue's lock. An accepted null is queued and processed like
		// any other item.
		if (item != null) {
			processor.discard(item);
		}
	}

	/**
	 * Enable or disable the queue. A disabled queue takes no new items;
	 * those already queued are still processed.
	 * 
	 * @param	on			true to enable.
	 */
	public synchronized void setEnabled(boolean on) {
		enabled = on;
	}

	/**
	 * Stop the queue: its thread ends after the current item and the
	 * items still queued are discarded.
	 * 
	 * @param	wait		true to wait until the current item is done.
	 */
	public void stop(boolean wait) {
		Thread t;
		Object[] left;

		synchronized (this) {
			// Set before the items are taken, so process() refuses anything that comes later.
			stopped = true;
			t = thread;
			left = items.toArray();
			items.clear();
			notifyAll();
		}
		for (int i = 0; i < left.length; i++) {
			if (left[i] != null) {
				processor.discard(left[i]);
			}
		}
		// No join on the worker itself: stop() called from inside process() would wait forever.
		if (wait && t != null && t != Thread.currentThread()) {
			try {
				t.join();
			} catch (InterruptedException ix) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** The worker thread: process the items in order until stopped. */
	private void work() {
		while (true) {
			Object item;

			synchronized (this) {
				while (items.isEmpty() && !stopped) {
					try {
						wait();
					} catch (InterruptedException ix) {
						// keep waiting; only stop() ends the thread
					}
				}
				// stop() wins over queued items; it has already taken them for discard.
				if (stopped) {
					return;
				}
				item = items.removeFirst();
			}
			try {
				// Runs without the lock, so process() and stop() can be called meanwhile.
				processor.process(item, this);
				synchronized (this) {
					// idle() only when nothing arrived during process(); otherwise go straight to
					// the next item.
					if (!items.isEmpty()) {
						continue;
					}
				}
				processor.idle();
			} catch (Throwable t) {
				// A failing item or idle() is logged and the thread goes on.
				Debug.exception(this, "work", t, true);
			}
		}
	}
}
