package com.dormelio.net;

import com.dormelio.util.I18n;

import java.io.IOException;
import java.util.HashMap;

/**
 * The ProxyAuthDataStore provides a central repository for proxy authorization
 * username/password values.
 */
public class ProxyAuthDataStore {
	/**
	 * Internal storage of the ProxyAuthDataProvider instance that the
	 * application has set
	 */
	private static ProxyAuthDataProvider provider = null;
	
	/**
	 * Internal storage for proxy authorization data that has been validated
	 */
	private static HashMap map = new HashMap();
	
	/**
	 * Internal storage to prevent multiple lookups of the same proxy realm
	 */
	private static HashMap pending = new HashMap();

	/** Internationalization object for the ProxyAuthDataStore class */
	private static I18n i18n = new I18n(ProxyAuthDataStore.class);

	/**
	 * Private constructor to prevent inappropriate instantiation
	 */
	private ProxyAuthDataStore() {
	}

	/**
	 * Set the data provider for the ProxyAuthDataStore instance
	 * 
	 * @param   src		An object that implements ProxyAuthDataProvider
	 */
	public static void setProvider(ProxyAuthDataProvider src) {
		// The provider is a single static shared by every caller. A thread already inside
		// getAuthData may still use the provider it read earlier.
		provider = src;
	}
	
	/**
	 * Get the current ProxyAuthDataProvider implementation instance 
	 * 
	 * @return	The object that is managing authorization data
	 * 			or null if none is set
	 */
	public static ProxyAuthDataProvider getProvider() {
		return provider;
	}
	
	/**
	 * Indicates to the system that authorization data for a given proxy
	 * server and authorization realm does not work and should be discarded.
	 * Future connections using this server and realm will result in another
	 * call to the ProxyAuthDataProvider to get valid authorization data.
	 * 
	 * @param   data	The ProxyAuthData object which has been found to
	 * 					contain invalid authorization data
	 */
	public static void voidAuthData(ProxyAuthData data) {
		synchronized (map) {
			// The entry is removed only when the stored data equals the data passed in, so voiding
			// an old copy leaves a newer replacement in place.
			ProxyAuthData curr = (ProxyAuthData) map.get(data.getKey());
			if (curr != null && curr.equals(data)) {
				map.remove(data.getKey());
			}
		}
	}
	
	/**
	 * Get the authorization information for the given scheme and realm
	 * 
	 * @param	scheme		The authorization scheme
	 * @param	realm		The authorization realm
	 * 
	 * @return	The ProxyAuthData for the given scheme and realm
	 * 
	 * @throws	IOException	Thrown if the data store has not been configured
	 * 					with a ProxyAuthData provider or if the data provider
	 * 					is unable to get the required data
	 */
	public static ProxyAuthData getAuthData(String scheme, String realm)
	throws IOException {
		ProxyAuthData data = null;
		WaitInfo info = null;
		boolean query = false;
		String key = null;
		
		// First, check the map to see if we already have this request
		synchronized (map) {
			// Lookup and pending registration happen under one lock. This makes exactly one caller
			// per key the querier, while every other caller waits on the same WaitInfo.
			data = new ProxyAuthData(scheme, realm);
			key = data.getKey();
			if (map.containsKey(key)) {
				return (ProxyAuthData) map.get(key);
			} else if (pending.containsKey(key)) {
				info = (WaitInfo) pending.get(key);
				query = false;
			} else {
				info = new WaitInfo();
				pending.put(key, info);
				query = true;
			}
		}
		
		// No provider is configured, so the data cannot be obtained
		if (provider == null) {
			// Only the querier owns the pending entry. If it left the entry in place, callers
			// already waiting on it and every later caller for this key would block forever.
			if (query) {
				// Release the pending entry so waiters and later calls don't block
				synchronized (map) {
					pending.remove(key);
				}
				synchronized (info) {
					info.done = true;
					info.notifyAll();
				}
			}
			throw new IOException(i18n.getString("ProxyAuthDataStore.noProvider"));
		}
		
		// If first one in, do the query
		if (query) {
			boolean ok = false;
			RuntimeException failure = null;
			// A RuntimeException from the provider is held back until the cleanup and notify below
			// have run, then rethrown, so waiters are never stranded.
			try {
				ok = provider.getProxyAuthData(data);
			} catch (RuntimeException ex) {
				failure = ex;
			}
			if (ok) {
				info.data = data;
			}
			
			// Remove from the pending and store to the map
			synchronized (map) {
				// Only successful data is cached. After a failure the pending entry is still
				// removed, so the next call starts a fresh query.
				if (info.getData() != null) {
					map.put(key, info.getData());
				}
				pending.remove(key);
			}
			
			// Update, and signal others to try again
			synchronized (info) {
				info.done = true;
				info.notifyAll();
			}
			if (failure != null) {
				throw failure;
			}
			
		} else {
			// Otherwise just wait for the query to finish
			synchronized (info) {
				// The loop guards against spurious wakeups. An interrupt ends the wait with an
				// IOException, and catching it clears the thread's interrupt status.
				while (! info.isDone()) {
					try {
						info.wait();
					} catch (InterruptedException ex) {
						throw new IOException(i18n.getString("ProxyAuthDataStore.interrupted"));
					}
				}
			}
		}
		
		// A null result means the query failed or was cancelled
		if (info.data == null) {
			throw new IOException(i18n.getString("ProxyAuthDataStore.cancelled"));
		}
		
		// Return a clone of the data
		return (ProxyAuthData) info.data.clone();
	}
	
	
	/**
	 * Simple class to store the current status of an auth request
	 */
	static class WaitInfo {
		private boolean done = false;
		private ProxyAuthData data = null;
		
		/**
		 * Simple constructor for the WaitInfo class
		 */
		public WaitInfo() {
  		}
		
		/**
		 * Determine if the requested data is done
		 * 
		 * @return	True if the data has been retrieved (or at least an
		 * 			attempt has been made to retrieve it), false if it
		 * 			has not been retrieved
		 */
		public boolean isDone() {
			return done;
		}

		/**
		 * Set the done state of the information
		 * 
		 * @param			flag		New status of the wait request
		 */
		void setDone(boolean flag) {
			done = flag;
		}

		/**
		 * Get the data that is (hopefully) stored by this instance of
		 * WaitInfo.
		 * 
		 * @return	The stored data, null if the retrieval failed
		 */
		public ProxyAuthData getData() {
			return data;
		}
	}
}
