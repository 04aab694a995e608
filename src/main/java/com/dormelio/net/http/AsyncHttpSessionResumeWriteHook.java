/*
 * Forwards a circular buffer's blocked-write callback to a session endpoint, so each
 * writeAvailable call invokes the owner's resumeWrite method.
 */
package com.dormelio.net.http;

class AsyncHttpSessionResumeWriteHook implements CircularBuffer.BlockedWriteHook {
    /** our owner. */
    private final AsyncHttpSession.HDSessionEndpoint owner;


    AsyncHttpSessionResumeWriteHook(AsyncHttpSession.HDSessionEndpoint owner) {
        this.owner = owner;
    }


    /** Resume write. */
    public void writeAvailable() {
        owner.resumeWrite();
    }
}
