package com.dormelio.net.http;

class AsyncHttpSessionClosure3 implements CircularBuffer.BlockedWriteHook {
    /** our owner. */
    private final AsyncHttpSession.HDSessionEndpoint owner;


    AsyncHttpSessionClosure3(AsyncHttpSession.HDSessionEndpoint owner) {
        this.owner = owner;
    }


    /** Resume write. */
    public void writeAvailable() {
        owner.resumeWrite();
    }
}
