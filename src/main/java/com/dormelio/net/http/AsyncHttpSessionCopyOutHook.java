/*
 * Bridges a circular buffer's blocked-read callback to a session endpoint: each readAvailable call
 * is forwarded to the owner's copyOut.
 */
package com.dormelio.net.http;

class AsyncHttpSessionCopyOutHook implements CircularBuffer.BlockedReadHook {
    /** our owner. */
    private final AsyncHttpSession.HDSessionEndpoint owner;


    AsyncHttpSessionCopyOutHook(AsyncHttpSession.HDSessionEndpoint owner) {
        this.owner = owner;
    }


    /** begin copy out for reading. */
    public void readAvailable() {
        owner.copyOut();
    }
}
