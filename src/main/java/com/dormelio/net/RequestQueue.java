package com.dormelio.net;

/**
 * A thread safe FIFO queue of requests, linked through the requests
 * themselves. The head is the request being worked on.
 */
public class RequestQueue {
	/**
	 * An element of a RequestQueue.
	 */
	public interface Queueable {
		/**
		 * @param	q			The element after this one.
		 */
		public void setNext(Queueable q);

		/**
		 * @return the element after this one
		 */
		public Queueable getNext();
	}

	private Queueable head = null;
	private Queueable tail = null;

	/**
	 * Add an element at the tail.
	 *
	 * @param	q			The element.
	 * @return	true if the queue was empty, so that q is now the head.
	 */
	public synchronized boolean add(Queueable q) {
		// Next is cleared first so that an element reused from an earlier run does not bring its
		// old successors along. An element can be in only one queue at a time, since the link
		// lives in the element.
		q.setNext(null);
		if (tail == null) {
			head = q;
			tail = q;
			return true;
		}
		tail.setNext(q);
		tail = q;
		return false;
	}

	/**
	 * Drop the head.
	 *
	 * @return	true if more elements wait.
	 */
	public synchronized boolean remove() {
		if (head == null) {
			return false;
		}
		Queueable q = head;
		head = q.getNext();
		q.setNext(null);
		if (head == null) {
			// Tail is cleared with head so the next add sees an empty queue and reports the new
			// element as head.
			tail = null;
		}
		return head != null;
	}

	/**
	 * @return the head, or null if the queue is empty
	 */
	public synchronized Queueable getHead() {
		return head;
	}
}
