package com.dormelio.net.http;

import com.dormelio.net.AsyncIOAdapter;
import com.dormelio.net.AsyncIORequest;

/**
 * Routes read and write completions to the SessionEndpoint fixed at construction.
 */
class AsyncHttpSessionClosure extends AsyncIOAdapter {
    /** our owner. */
    private final AsyncHttpSession.SessionEndpoint owner;


    AsyncHttpSessionClosure(AsyncHttpSession.SessionEndpoint owner) {
        this.owner = owner;
    }


    /** Pass read completion to the owner. */
    public void readComplete(AsyncIORequest req) {
        owner.readDone(req);
    }


    /** Pass write completion to the owner. */
    public void writeComplete(AsyncIORequest req) {
        owner.writeDone(req);
    }
}
