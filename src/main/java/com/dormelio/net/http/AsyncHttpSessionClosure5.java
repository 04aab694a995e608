package com.dormelio.net.http;

class AsyncHttpSessionClosure5 implements CircularBuffer.BlockedWriteHook {
    /** our owner. */
    private final AsyncHttpSession.HDSessionEndpoint owner;


    AsyncHttpSessionClosure5(AsyncHttpSession.HDSessionEndpoint owner) {
        this.owner = owner;
    }


    /** Resume copy in following space available. */
    public void writeAvailable() {
        owner.resumeCopyIn();
    }
}
