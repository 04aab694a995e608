package com.dormelio.net.http;

class AsyncHttpSessionClosure4 implements CircularBuffer.BlockedReadHook {
    /** our owner. */
    private final AsyncHttpSession.HDSessionEndpoint owner;


    AsyncHttpSessionClosure4(AsyncHttpSession.HDSessionEndpoint owner) {
        this.owner = owner;
    }


    /** begin copy out for reading. */
    public void readAvailable() {
        owner.copyOut();
    }
}
