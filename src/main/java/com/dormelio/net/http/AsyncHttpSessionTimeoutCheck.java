/*
 * Runnable calling the owning session endpoint's checkTimeout each time it runs; the owner is
 * fixed at construction.
 */
package com.dormelio.net.http;

class AsyncHttpSessionTimeoutCheck implements Runnable {
    /** our owner. */
    private final AsyncHttpSession.HDSessionEndpoint owner;


    AsyncHttpSessionTimeoutCheck(AsyncHttpSession.HDSessionEndpoint owner) {
        this.owner = owner;
    }


    /** Check the owner's timeout. */
    public void run() {
        owner.checkTimeout();
    }
}
