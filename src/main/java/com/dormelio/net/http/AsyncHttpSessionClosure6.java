package com.dormelio.net.http;

class AsyncHttpSessionClosure6 implements Runnable {
    /** our owner. */
    private final AsyncHttpSession.HDSessionEndpoint owner;


    AsyncHttpSessionClosure6(AsyncHttpSession.HDSessionEndpoint owner) {
        this.owner = owner;
    }


    /** Check the owner's timeout. */
    public void run() {
        owner.checkTimeout();
    }
}
