package com.dormelio.net.http;

/**
 * Write hook for a CircularBuffer: it calls the owner's resumeCopyIn once the buffer has room
 * again.
 */
class AsyncHttpSessionResumeCopyInHook implements CircularBuffer.BlockedWriteHook {
    /** our owner. */
    private final AsyncHttpSession.HDSessionEndpoint owner;


    AsyncHttpSessionResumeCopyInHook(AsyncHttpSession.HDSessionEndpoint owner) {
        this.owner = owner;
    }


    /** Resume copy in following space available. */
    public void writeAvailable() {
        owner.resumeCopyIn();
    }
}
