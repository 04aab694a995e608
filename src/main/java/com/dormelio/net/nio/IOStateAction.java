package com.dormelio.net.nio;

import com.dormelio.util.PooledObject;

import java.nio.channels.Selector;

/**
 * A change to a selector's keys, run by the {@link AsyncIOManager}
 * dispatcher thread between selects. The manager queues the action; the
 * caller then wakes the selector with {@link #start(Selector)}, or with
 * {@link #suspend(Selector)} to wait until the action calls {@link #resume()}.
 */
public abstract class IOStateAction extends PooledObject {
	private IOStateAction next = null;
	private boolean resumed = false;

	/**
	 * @param	next		The next action in the manager's queue.
	 */
	public void setNext(IOStateAction next) {
		this.next = next;
	}

	/**
	 * @return the next action in the manager's queue
	 */
	public IOStateAction getNext() {
		return next;
	}

	/**
	 * Do the work; called on the dispatcher thread.
	 */
	public abstract void execute();

	/**
	 * Wake the selector so that the queued action runs soon.
	 *
	 * @param	sel			The manager's selector.
	 */
	public void start(Selector sel) {
		sel.wakeup();
	}

	/**
	 * Wake the selector and wait until the queued action calls resume().
	 *
	 * @param	sel			The manager's selector.
	 */
	public void suspend(Selector sel) {
		sel.wakeup();
		boolean interrupted = false;

		synchronized (this) {
			// The loop covers spurious wakeups. If resume() came before this point, resumed is
			// already true and there is no wait.
			while (!resumed) {
				try {
					wait();
				} catch (InterruptedException ix) {
					// An interrupt does not end the wait. The flag is restored only once the
					// action has resumed this thread.
					interrupted = true;
				}
			}
			// Reset so the same pooled action can be suspended again.
			resumed = false;
		}

		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Let the thread waiting in suspend() go on.
	 */
	public void resume() {
		synchronized (this) {
			resumed = true;
			notifyAll();
		}
	}
}
