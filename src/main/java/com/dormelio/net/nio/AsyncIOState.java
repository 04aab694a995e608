package com.dormelio.net.nio;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;

/**
 * The state of a channel registered with the {@link AsyncIOManager}: its
 * key, its read deadline and the procedures the manager runs when the
 * channel is ready. Subclasses return the procedures they need.
 */
public class AsyncIOState {
	private AsyncIOManager mgr;
	/**
	 * volatile because the manager's dispatcher thread and the callers' threads both read and set
	 * the key and the deadline.
	 */
	private volatile SelectionKey key = null;
	private volatile long timeout = 0;

	/**
	 * Register a channel with the manager, with no interest yet.
	 *
	 * @param	chnl		A non-blocking channel.
	 * @throws	IOException if there is no manager or registration fails.
	 */
	public AsyncIOState(SelectableChannel chnl) throws IOException {
		mgr = AsyncIOManager.getInstance();
		// Registered with no interest, so nothing is dispatched until addOp is called.
		mgr.register(chnl, this);
	}

	/**
	 * @return what to run when a connection can be accepted, or null
	 */
	public Runnable getAcceptProc() {
		// null tells the manager there is nothing to run. A subclass overrides only the procedures
		// for the operations it adds interest in.
		return null;
	}

	/**
	 * @return what to run when a connect can be finished, or null
	 */
	public Runnable getConnectProc() {
		return null;
	}

	/**
	 * @return what to run when the channel can be read, or null
	 */
	public Runnable getReadProc() {
		return null;
	}

	/**
	 * @return what to run when the channel can be written, or null
	 */
	public Runnable getWriteProc() {
		return null;
	}

	/**
	 * @return what to run when a read passes its deadline, or null
	 */
	public Runnable getTimeoutProc() {
		return null;
	}

	/**
	 * @return the deadline of the waiting read (clock millis), 0 for none
	 */
	public long getTimeout() {
		return timeout;
	}

	/**
	 * @param	timeout		The deadline of the waiting read (clock millis), 0 for none.
	 */
	public void setTimeout(long timeout) {
		// 0 clears the deadline, so the timeout procedure matters only while a read deadline is
		// set.
		this.timeout = timeout;
	}

	/**
	 * @return the selection key of the channel
	 */
	public SelectionKey getKey() {
		return key;
	}

	/**
	 * @param	key			The selection key of the channel.
	 */
	public void setKey(SelectionKey key) {
		this.key = key;
	}

	/**
	 * Add interest in operations.
	 *
	 * @param	mask		SelectionKey.OP_* bits.
	 */
	public void addOp(int mask) {
		mgr.addOp(this, mask);
	}

	/**
	 * Remove interest in operations.
	 *
	 * @param	mask		SelectionKey.OP_* bits.
	 */
	public void removeOp(int mask) {
		mgr.removeOp(this, mask);
	}

	/**
	 * Cancel the key; returns once it is cancelled.
	 */
	public void unregister() {
		mgr.unregister(this);
	}

	/**
	 * Run something on the manager's worker pool.
	 *
	 * @param	r			What to run.
	 */
	public void run(Runnable r) {
		mgr.run(r);
	}
}
