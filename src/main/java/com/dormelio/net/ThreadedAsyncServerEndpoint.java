package com.dormelio.net;

import com.dormelio.util.CircularWorkQueue;
import com.dormelio.util.Debug;
import com.dormelio.util.WorkerPool;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * The ThreadedAsyncServerEndpoint class uses a listener thread and a
 * worker pool to implement an asynchronous AsyncServerEndpoint that does
 * not use any native code, i.e. it is portable to all Java platforms.
 */
public class ThreadedAsyncServerEndpoint extends AsyncServerEndpoint
{
	private volatile boolean isOpen = true;
	/**
	 * Shared by every server endpoint: 8 workers over a 512-entry queue run all listener
	 * callbacks.
	 */
	private static CircularWorkQueue queue = new CircularWorkQueue(512);
	private static WorkerPool pool = new WorkerPool(
			"ThreadedAsyncEndpointWorker", queue, 8);
	private EndpointListener lst;
	private Thread thread;

	class ExRun implements Runnable
	{
		IOException iox;
		
		public ExRun(IOException x) {
			iox = x;
		}
		/**
		 * Listener errors are logged here so they do not propagate into the worker pool.
		 */
		public void run() {
			try {
				listener.asyncException(ThreadedAsyncServerEndpoint.this,
						iox);
			} catch (Throwable t) {
				Debug.exception(this, "run", t, true);
			}
		}
	}
	
	class AcceptRun implements Runnable
	{
		AsyncEndpoint aep;
		public AcceptRun(AsyncEndpoint ep) {
			aep = ep;
		}
		public void run() {
			try {
				listener.asyncAccept(aep);
			} catch (Throwable t) {
				Debug.exception(this, "run", t, true);
			}
		}
	}
	
	private Runnable closer = new Runnable() {
		public void run() {
			try {
				listener.asyncClose(ThreadedAsyncServerEndpoint.this);
			} catch (Throwable t) {
				Debug.exception(this, "run", t, true);
			}
		}
	};

	private Runnable runnable = new Runnable() {
		public void run() {
			doListen();
		}
	};
	
	/**
	 * Method to implement to parse out the string from the ListenOn call.
	 * 
	 * @param		protocols		A list of protocols to be used
	 */
	public void parseProtocols(String protocols)
	throws IOException {
		// port is replaced with the port actually bound, which differs when the requested port
		// left the choice open.
		lst = new EndpointListener(protocols, port, backlog, bindAddr);
		port = lst.getLocalPort();
		thread = new Thread(runnable, "ThreadedAsyncServerEndpoint listener");
		thread.start();
	}

	/**
	 * @see com.dormelio.net.AsyncServerEndpoint#beginClose()
	 */
	public void beginClose() {
		// isOpen is cleared first, so when the interrupt and close make accept fail, the loop
		// exits instead of reporting an error.
		isOpen = false;
		thread.interrupt();
		lst.close();
	}

	/**
	 * Actual implementation of listening loop for the AsyncServerEndpoint,
	 * not a standard part of the API.
	 */
	public void doListen() {
		while (isOpen) {
			Endpoint ep = null;
			try {
				try {
					ep = lst.accept();
				} catch (InterruptedIOException ix) {
					// An interrupted or timed-out accept just loops back to check isOpen.
					continue;
				} catch (IOException t) {
					// Any other accept error is reported once, and then accepting stops. The
					// thread parks until beginClose's interrupt lets it see isOpen false.
					if (isOpen) {
						queue.execute(new ExRun(t));
					}
					while (isOpen) {
						synchronized (this) {
							try {
								wait();
							} catch (InterruptedException ix) {
							}
						}
					}
					continue;
				}

				// If wrapping fails, the accepted endpoint is force-closed in the catch below.
				AsyncEndpoint aep = new ThreadedAsyncEndpoint(ep);
				queue.execute(new AcceptRun(aep));

			} catch (Throwable t) {
				Debug.exception(this, "doListen", t, true);
				if (ep != null) {
					ep.closeForce();
				}
			}
		}

		// asyncClose is delivered exactly once, after the loop ends, on the worker pool.
		queue.execute(closer);
	}
}
