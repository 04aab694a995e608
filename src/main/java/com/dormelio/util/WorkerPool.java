package com.dormelio.util;

/**
 * A set of daemon threads that run the items of a {@link CircularWorkQueue}.
 */
public class WorkerPool {
	/**
	 * Create the pool and start its threads.
	 * 
	 * @param	name		Base name of the threads.
	 * @param	queue		Queue the threads take their work from.
	 * @param	threads		Number of threads.
	 */
	public WorkerPool(String name, final CircularWorkQueue queue, int threads) {
		for (int i = 0; i < threads; i++) {
			Thread t = new Thread(name + "-" + i) {
				public void run() {
					while (true) {
						Runnable r;

						try {
							r = queue.take();
						} catch (InterruptedException ix) {
							// Interrupts are ignored; the threads run until the JVM exits.
							continue;
						}
						try {
							r.run();
						} catch (Throwable x) {
							// A failing item is logged and the worker goes on to the next one.
							Debug.exception(WorkerPool.class, "run", x, true);
						}
					}
				}
			};
			t.setDaemon(true);
			t.start();
		}
	}
}
