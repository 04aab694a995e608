/*
 * Changes a selection key's interest set through pooled actions that AsyncIOManager.addOp and
 * removeOp queue. A factory fills in the key and an AND/OR mask pair, and change() hands the key's
 * selector to start(). The dispatcher runs execute() after it drains its pending list, then the
 * action returns to the pool.
 */
package com.dormelio.net.nio;

import com.dormelio.util.ObjectPool;

import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;

/**
 * Change the interest ops of a key.
 * <p>
 */
public class IOChangeOpAction extends IOStateAction
{
    static ObjectPool pool = ObjectPool.getInstance(IOChangeOpAction.class);


    volatile SelectionKey key = null;
   int and = 0;
    int or = 0;

    public void poCleanup()
    {
        super.poCleanup();
        // Dropping the key on return to the pool leaves a reused instance empty until initAdd or
        // initRemove runs.
        key = null;
    }

    public void initAdd(SelectionKey k, int mask)
    {
        key = k;
        and = -1;
        or = mask;
    }

    public void initRemove(SelectionKey k, int mask)
    {
        key = k;
        and = ~mask;
        or = 0;
    }

    public void execute()
    {
        try {
            int ops = key.interestOps();

            // Example: removing OP_READ (1) from ops 5 uses and = ~1, so (5 & ~1) | 0 = 4; adding
            // uses and = -1, which keeps every bit.
            ops = (ops & and) | or;
            key.interestOps(ops);
        } catch (CancelledKeyException ckx) {
            // Been cancelled, nothing to do
        }

        dispose();
    }

    public void change()
    {
        try {
            // A null key makes key.selector() throw, which is swallowed here.
            start(key.selector());
        } catch (NullPointerException npx) {
            // Key already cleared, nothing to do
        }
    }

    public static IOChangeOpAction addOpInstance(SelectionKey key,
                                                 int mask)
    {
        if (key == null)
            throw new IllegalArgumentException();

        IOChangeOpAction action = (IOChangeOpAction)pool.alloc();

        action.initAdd(key, mask);
        return action;
    }

    public static IOChangeOpAction removeOpInstance(SelectionKey key,
                                                    int mask)
    {
        if (key == null)
            throw new IllegalArgumentException();

        IOChangeOpAction action = (IOChangeOpAction)pool.alloc();

        action.initRemove(key, mask);
        return action;
    }
}
