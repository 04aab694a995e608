/*
 * Registers a channel with the manager's selector on the dispatcher thread, which drains queued
 * actions after select. register() is called after the action is queued, and it rethrows any
 * failure.
 */
package com.dormelio.net.nio;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;

/**
 * Register an association for a key and OS SelectableChannel.
 * <p>
 */
public class IORegisterAction extends IOStateAction
{
    AsyncIOManager mgr = null;
    SelectableChannel chnl = null;
    AsyncIOState state = null;
    IOException iox = null;

    public IORegisterAction(AsyncIOManager mgr, SelectableChannel chnl,
                            AsyncIOState state)
    {
        this.mgr = mgr;
        this.chnl = chnl;
        this.state = state;
    }

    public void execute()
    {
        try {
            // Registers with no interest ops and the state as the attachment, so addOp enables
            // events later.
            SelectionKey key = chnl.register(mgr.getSelector(), 0, state);
            state.setKey(key);
        } catch (IOException iox) {
            // The failure is kept so register() can rethrow it to its own caller.
            this.iox = iox;
        }

        resume();
    }

    public void register() throws IOException {
        suspend(mgr.getSelector());

        if (iox != null) {
            throw iox;
        }
    }
}
