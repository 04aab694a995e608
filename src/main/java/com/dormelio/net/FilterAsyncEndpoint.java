package com.dormelio.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * An {@link AsyncEndpoint} that passes every call on to another one.
 * Subclasses override the calls they change.
 */
public class FilterAsyncEndpoint implements AsyncEndpoint {
	/** The endpoint calls are passed on to */
	protected AsyncEndpoint real;

	/**
	 * @param	real		The endpoint calls are passed on to.
	 */
	public FilterAsyncEndpoint(AsyncEndpoint real) {
		// Stored as given with no null check, so a null endpoint only fails at the first passed-on
		// call.
		this.real = real;
	}

	/**
	 * @see com.dormelio.net.AsyncEndpoint#getInetAddress()
	 */
	public InetAddress getInetAddress() {
		return real.getInetAddress();
	}

	/**
	 * @see com.dormelio.net.AsyncEndpoint#getPort()
	 */
	public int getPort() {
		return real.getPort();
	}

	/**
	 * @see com.dormelio.net.AsyncEndpoint#getLocalAddress()
	 */
	public InetAddress getLocalAddress() {
		return real.getLocalAddress();
	}

	/**
	 * @see com.dormelio.net.AsyncEndpoint#getLocalPort()
	 */
	public int getLocalPort() {
		return real.getLocalPort();
	}

	/**
	 * @see com.dormelio.net.AsyncEndpoint#isConnected()
	 */
	public boolean isConnected() {
		return real.isConnected();
	}

	/**
	 * @see com.dormelio.net.AsyncEndpoint#isSecure()
	 */
	public boolean isSecure() {
		return real.isSecure();
	}

	/**
	 * @see com.dormelio.net.AsyncEndpoint#isFullDuplex()
	 */
	public boolean isFullDuplex() {
		return real.isFullDuplex();
	}

	/**
	 * @see com.dormelio.net.AsyncEndpoint#getTunnelingMethod()
	 */
	public String getTunnelingMethod() {
		return real.getTunnelingMethod();
	}

	/**
	 * @see com.dormelio.net.AsyncEndpoint#getCipher()
	 */
	public String getCipher() {
		return real.getCipher();
	}

	/**
	 * @see com.dormelio.net.AsyncEndpoint#beginConnect(String, int, AsyncIOListener)
	 */
	public void beginConnect(String address, int port, AsyncIOListener lst)
		throws UnknownHostException {
		// This goes straight to real, not through this object's InetAddress overload. A subclass
		// that overrides one overload does not see calls made through the other.
		real.beginConnect(address, port, lst);
	}

	/**
	 * @see com.dormelio.net.AsyncEndpoint#beginConnect(InetAddress, int, AsyncIOListener)
	 */
	public void beginConnect(InetAddress address, int port, AsyncIOListener lst) {
		real.beginConnect(address, port, lst);
	}

	/**
	 * @see com.dormelio.net.AsyncEndpoint#beginWrite(byte[], int, int, AsyncIOListener)
	 */
	public int beginWrite(byte[] buffer, int off, int len, AsyncIOListener lst)
		throws IOException {
		// Only calls made on this object reach an override. The fully variants below call real
		// directly, not this beginWrite or beginRead.
		return real.beginWrite(buffer, off, len, lst);
	}

	/**
	 * @see com.dormelio.net.AsyncEndpoint#beginRead(byte[], int, int, AsyncIOListener)
	 */
	public int beginRead(byte[] buffer, int off, int len, AsyncIOListener lst)
		throws IOException {
		return real.beginRead(buffer, off, len, lst);
	}

	/**
	 * @see com.dormelio.net.AsyncEndpoint#beginReadFully(byte[], AsyncIOListener)
	 */
	public boolean beginReadFully(byte[] buffer, AsyncIOListener lst)
		throws IOException {
		// Passed on to real's two-argument form, not to this object's four-argument form. A
		// subclass must override both to catch every full read.
		return real.beginReadFully(buffer, lst);
	}

	/**
	 * @see com.dormelio.net.AsyncEndpoint#beginReadFully(byte[], int, int, AsyncIOListener)
	 */
	public boolean beginReadFully(byte[] buffer, int off, int len, AsyncIOListener lst)
		throws IOException {
		return real.beginReadFully(buffer, off, len, lst);
	}

	/**
	 * @see com.dormelio.net.AsyncEndpoint#beginWriteFully(byte[], AsyncIOListener)
	 */
	public boolean beginWriteFully(byte[] buffer, AsyncIOListener lst)
		throws IOException {
		// Same as for beginReadFully: each overload is passed on separately, so each must be
		// overridden on its own.
		return real.beginWriteFully(buffer, lst);
	}

	/**
	 * @see com.dormelio.net.AsyncEndpoint#beginWriteFully(byte[], int, int, AsyncIOListener)
	 */
	public boolean beginWriteFully(byte[] buffer, int off, int len, AsyncIOListener lst)
		throws IOException {
		return real.beginWriteFully(buffer, off, len, lst);
	}

	/**
	 * @see com.dormelio.net.AsyncEndpoint#unread(byte[], int, int)
	 */
	public void unread(byte[] buffer, int off, int len) {
		real.unread(buffer, off, len);
	}

	/**
	 * @see com.dormelio.net.AsyncEndpoint#beginClose(AsyncIOListener)
	 */
	public void beginClose(AsyncIOListener lst) {
		// Closing passes on to real. This wrapper holds no state of its own to release.
		real.beginClose(lst);
	}

	/**
	 * @see com.dormelio.net.AsyncEndpoint#getTimeout()
	 */
	public int getTimeout() {
		return real.getTimeout();
	}

	/**
	 * @see com.dormelio.net.AsyncEndpoint#setTimeout(int)
	 */
	public void setTimeout(int timeout) {
		// The timeout is kept by real, so getTimeout reflects changes made directly on real too.
		real.setTimeout(timeout);
	}

	/**
	 * @see com.dormelio.net.AsyncEndpoint#getLinger()
	 */
	public int getLinger() throws SocketException {
		return real.getLinger();
	}

	/**
	 * @see com.dormelio.net.AsyncEndpoint#setLinger(int)
	 */
	public void setLinger(int linger) throws SocketException {
		real.setLinger(linger);
	}

	/**
	 * @see com.dormelio.net.AsyncEndpoint#getTcpNoDelay()
	 */
	public boolean getTcpNoDelay() throws SocketException {
		return real.getTcpNoDelay();
	}

	/**
	 * @see com.dormelio.net.AsyncEndpoint#setTcpNoDelay(boolean)
	 */
	public void setTcpNoDelay(boolean on) throws SocketException {
		real.setTcpNoDelay(on);
	}

	/**
	 * @see com.dormelio.net.AsyncEndpoint#getCalledName()
	 */
	public String getCalledName() {
		return real.getCalledName();
	}

	/**
	 * @see com.dormelio.net.AsyncEndpoint#getCalledPort()
	 */
	public int getCalledPort() {
		return real.getCalledPort();
	}
}
