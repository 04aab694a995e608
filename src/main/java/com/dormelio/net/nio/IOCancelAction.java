/*
 * Cancels a selection key when the AsyncIOManager dispatcher runs it, then calls resume() to pair
 * with the suspend() in cancel().
 */
package com.dormelio.net.nio;

import java.nio.channels.SelectionKey;

/**
 * Cancel pending IO, retiring the key.
 * <p>
 */
public class IOCancelAction extends IOStateAction
{
    SelectionKey key;

    public IOCancelAction(SelectionKey key)
    {
        this.key = key;
    }

    public void execute()
    {
        key.cancel();
        resume();
    }

    public void cancel()
    {
        suspend(key.selector());
    }

}
