package com.dormelio.net.http;

class AsyncHttpSessionClosure2 implements CircularBuffer.BlockedReadHook {
    /** our owner. */
    private final AsyncHttpSession.HDSessionEndpoint owner;


    AsyncHttpSessionClosure2(AsyncHttpSession.HDSessionEndpoint owner) {
        this.owner = owner;
    }


    /** Resume read. */
    public void readAvailable() {
        owner.resumeRead();
    }
}
