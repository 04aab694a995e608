package com.dormelio.util;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * A one-shot timer that runs a task on a shared daemon thread.
 */
public class LightweightTimer {
	/** The thread shared by all timers */
	private static ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1,
			new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "LightweightTimer");
					// Daemon, so a pending timer never keeps the JVM alive.
					t.setDaemon(true);
					return t;
				}
			});

	static {
		// Cancelled runs leave the queue at once, not at their due time; scheduleIn() cancels on
		// every call, so they would otherwise pile up.
		timer.setRemoveOnCancelPolicy(true);
	}

	/** The task to run */
	private Runnable task;

	/** The pending run, or null */
	private ScheduledFuture<?> pending = null;

	/**
	 * Create a timer; it does nothing until scheduled.
	 * 
	 * @param	type		Kind of timer (not used).
	 * @param	task		Task to run when the timer expires.
	 */
	public LightweightTimer(byte type, Runnable task) {
		this.task = task;
	}

	/**
	 * Run the task once, after a delay; a pending run is replaced.
	 * 
	 * @param	ms			Delay in milliseconds.
	 */
	public synchronized void scheduleIn(long ms) {
		if (pending != null) {
			// false lets a run that has already started finish; only a run not yet started is
			// dropped.
			pending.cancel(false);
		}
		pending = timer.schedule(new Runnable() {
			public void run() {
				try {
					task.run();
				} catch (Throwable t) {
					Debug.exception(LightweightTimer.this, "run", t, true);
				}
			}
		}, ms, TimeUnit.MILLISECONDS);
	}

	/**
	 * Cancel the pending run, if any.
	 */
	public synchronized void cancel() {
		if (pending != null) {
			pending.cancel(false);
			pending = null;
		}
	}
}
