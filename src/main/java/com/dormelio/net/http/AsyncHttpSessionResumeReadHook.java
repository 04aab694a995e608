/*
 * Forwards a circular buffer's blocked-read callback to a session endpoint, so each readAvailable
 * call invokes the owner's resumeRead.
 */
package com.dormelio.net.http;

class AsyncHttpSessionResumeReadHook implements CircularBuffer.BlockedReadHook {
    /** our owner. */
    private final AsyncHttpSession.HDSessionEndpoint owner;


    AsyncHttpSessionResumeReadHook(AsyncHttpSession.HDSessionEndpoint owner) {
        this.owner = owner;
    }


    /** Resume read. */
    public void readAvailable() {
        owner.resumeRead();
    }
}
