package com.dormelio.util;

/**
 * A bounded ring of work items, run by a {@link WorkerPool}.
 * {@link #execute(Runnable)} waits while the ring is full.
 */
public class CircularWorkQueue {
	private Runnable[] ring;
	private int head = 0;
	private int count = 0;

	/**
	 * Create a queue.
	 * 
	 * @param	size		Number of items the queue holds.
	 */
	public CircularWorkQueue(int size) {
		ring = new Runnable[size];
	}

	/**
	 * Queue an item to be run by a worker.
	 * 
	 * @param	r			The work.
	 */
	public synchronized void execute(Runnable r) {
		boolean interrupted = false;

		while (count == ring.length) {
			try {
				wait();
			} catch (InterruptedException ix) {
				// Keep waiting for room so the item is never dropped; the interrupt is restored
				// before returning.
				interrupted = true;
			}
		}
		// The free slot is the one after the count items that start at head, wrapping round the
		// array.
		ring[(head + count) % ring.length] = r;
		count++;
		notifyAll();
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	/** Take the next item, waiting for one. */
	synchronized Runnable take() throws InterruptedException {
		while (count == 0) {
			wait();
		}
		Runnable r = ring[head];

		// Clear the slot so the taken item can be collected once it has run.
		ring[head] = null;
		head = (head + 1) % ring.length;
		count--;
		// Wakes producers waiting for room; they share this monitor with the takers.
		notifyAll();
		return r;
	}
}
