package com.dormelio.net.nio;

import com.dormelio.net.NetTuning;
import com.dormelio.util.AtomicRef;
import com.dormelio.util.CircularWorkQueue;
import com.dormelio.util.Debug;
import com.dormelio.util.WorkerPool;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;

/**
 * This class manages the Java NIO SelectableChannel = AsyncIOState mapping via
 * a Selector, and executes the SelectableChannel = AsyncIOState callbacks
 * using a WorkerPool.
 * <p>
 */
public class AsyncIOManager
{
    private static Object instanceLock = new Object();
    private static AsyncIOManager instance = null;

    /**
     * Lock-free stack of IOStateAction objects linked through getNext(). Any thread pushes onto it
     * in queue(), and only the dispatcher thread drains it after each select.
     */
    private AtomicRef pending = AtomicRef.getInstance(null);
    private Selector selector = null;
    private Thread dispatcher = null;
    private CircularWorkQueue queue;
    private WorkerPool pool;
    private long checkTime;
    /**
     * Volatile because dump() sets it from any thread and only the dispatcher thread reads it.
     */
    private volatile boolean dump = false;

    /**
     * These counters are written and read only on the dispatcher thread, so they need no locking.
     */
    private long nAccept = 0;
    private long nConnect = 0;
    private long nRead = 0;
    private long nWrite = 0;

    /**
     * Use getInstance() instead.
     */
    private AsyncIOManager() throws IOException
    {
        queue = new CircularWorkQueue(NetTuning.AsyncIODispatchQueueSize.getIntValue());
        pool = new WorkerPool("AsyncIODispatchWorker", queue,
                NetTuning.AsyncIODispatchPoolSize.getIntValue());
        selector = Selector.open();
        // The dispatcher is a daemon, so it does not keep the JVM alive. It loops for the life of
        // the process.
        dispatcher = new Thread(() -> runDispatcher(), "AsyncIO Dispatcher");
        dispatcher.setDaemon(true);
        dispatcher.start();
    }

    /**
     * Runs on the dispatcher thread. A timeout of 0 or less means none is set. Clearing OP_READ
     * before queueing the timeout proc stops the selector from also dispatching a read for the
     * same request. It also stops the next check from reporting the timeout again until OP_READ is
     * re-enabled.
     */
    private void checkTimeouts(long clk)
    {
        Iterator i = selector.keys().iterator();

        while (i.hasNext()) {
            SelectionKey k = (SelectionKey)i.next();
            AsyncIOState s = (AsyncIOState)k.attachment();
            long t = s.getTimeout();
            int o = 0;

            try {
                o = k.interestOps();
            } catch (CancelledKeyException ckx) {
                // This collection is unordered, so just carry on
                continue;
            }

            if ((o & SelectionKey.OP_READ) != 0 && t > 0 && t <= clk) {
                // Key is actually waiting for read, and times out in the past
                o &= ~SelectionKey.OP_READ;

                try {
                    k.interestOps(o);
                } catch (CancelledKeyException ckx) {
                    // Cancelled meanwhile; the timeout is still reported
                }

                queue.execute(s.getTimeoutProc());
            }
        }
    }

    void runDispatcher()
    {
        checkTime = System.currentTimeMillis() +
            NetTuning.AsyncIOTimeoutCheckInterval.getIntValue();

        while (true) {
            try {
                long now = System.currentTimeMillis();
                long delay = checkTime - now;

                // select(0) would block with no limit and a negative value throws, so an overdue
                // check still gets a 1 ms select.
                if (delay <= 0) {
                    delay = 1;
                }

                selector.select(delay);

                if (dump) {
                    doDump();
                }

                Set selected = selector.selectedKeys();
                Iterator i = selected.iterator();

                while (i.hasNext()) {
                    SelectionKey key = (SelectionKey)i.next();
                    AsyncIOState state = (AsyncIOState)key.attachment();

                    // Remove the key from the selected-keys directly to
                    // prevent any chance of a CME.  Isolate to just this
                    // mutation.

                    i.remove();

                    try {
                        if (key.isValid()) {
                            // Defer further notifications on this key until someone re-enables it

                            synchronized (key) {
                                int ready = key.readyOps();
                                int interest = key.interestOps();

                                // There are times when ready and interest don't overlap.
                                // This is most commonly when interest is 0 but ready is set
                                // from the last time.  Either case, ANDing the two together
                                // does the right thing.

                                interest &= ~ready;
                                key.interestOps(interest);
                            }

                            // A key may be ready for several ops at once, and each ready op gets
                            // its own proc on the worker pool.
                            if (key.isAcceptable()) {
                                queue.execute(state.getAcceptProc());
                                nAccept += 1;
                            }

                            if (key.isConnectable()) {
                                queue.execute(state.getConnectProc());
                                nConnect += 1;
                            }

                            if (key.isReadable()) {
                                queue.execute(state.getReadProc());
                                nRead += 1;
                            }

                            if (key.isWritable()) {
                                queue.execute(state.getWriteProc());
                                nWrite += 1;
                            }
                        }
                    } catch (CancelledKeyException ccx) {
                        // The key was cancelled meanwhile; just ignore it
                    }
                }

                // After select, catch up on other registration work

                IOStateAction work = (IOStateAction)pending.getAndSet(null);

                // The drained chain runs newest first, the reverse of push order, because queue()
                // pushes onto the head.
                while (work != null) {
                    IOStateAction action = work;
                    work = work.getNext();
                    action.execute();
                }

                // now was taken before select, so when select sleeps right up to checkTime the
                // check waits one more pass with a 1 ms select.
                if (now >= checkTime) {
                    checkTime = now + NetTuning.AsyncIOTimeoutCheckInterval.getIntValue();
                    checkTimeouts(now);
                }
            } catch (IOException iox) {
                // Only IOException is caught here; the loop then carries on with the next select.
                Debug.exception(this, "runDispatcher", iox, true);
            }
        }
    }

    void wakeup()
    {
        selector.wakeup();
    }

    /**
     * Retries when another thread changed the head between get and compareAndSet.
     */
    private void queue(IOStateAction action)
    {
        do {
            // Assignment of action's member not subject to CAS because it
            // hasn't been published yet
            action.setNext((IOStateAction)pending.get());
        }  while (!pending.compareAndSet(action.getNext(), action));
    }

    /**
     * Registration runs on the dispatcher thread because SelectableChannel.register blocks while
     * another thread is inside select on the same Selector. An IOException from it is rethrown
     * here.
     */
    void register(SelectableChannel chnl, AsyncIOState state) throws ClosedChannelException, IOException
    {
        IORegisterAction reg = new IORegisterAction(this, chnl, state);

        queue(reg);
        reg.register();
    }

    /**
     * A null key means the state was never registered, so there is nothing to cancel.
     */
    void unregister(AsyncIOState state)
    {
        SelectionKey key = state.getKey();

        if (key != null) {
            IOCancelAction cancel = new IOCancelAction(key);

            queue(cancel);
            cancel.cancel();
        }
    }

    /**
     * The state must already be registered, since a null key makes addOpInstance throw
     * IllegalArgumentException. The change is applied on the dispatcher thread.
     */
    void addOp(AsyncIOState state, int mask)
    {
        SelectionKey key = state.getKey();
        IOChangeOpAction chg = IOChangeOpAction.addOpInstance(key, mask);

        queue(chg);
        chg.change();
    }

    /**
     * Same rules as addOp: the key must be registered and the change is applied on the dispatcher
     * thread.
     */
    void removeOp(AsyncIOState state, int mask)
    {
        SelectionKey key = state.getKey();
        IOChangeOpAction chg = IOChangeOpAction.removeOpInstance(key, mask);

        queue(chg);
        chg.change();
    }

    Selector getSelector()
    {
        return selector;
    }

    /**
     * Run an action on a queued worker pool.
     */
    void run(Runnable r)
    {
        // Runs on the worker pool, not on the dispatcher thread.
        queue.execute(r);
    }

    /**
     * For debugging -- do a dump of the various Selector elements.
     */
    public void dump()
    {
        // The wakeup makes the dispatcher leave select at once and do the dump on its own thread.
        dump = true;

        selector.wakeup();
    }

    /**
     * Returns the singleton instance of the AsyncIOManager.  Your
     * code should check <b>isAvailable()</b> first to avoid the expense
     * of setting up and listening to an unused Selector.
     */
    public static AsyncIOManager getInstance() throws IOException
    {
        AsyncIOManager mgr = null;

        // The first call opens the Selector and starts the dispatcher thread. If construction
        // throws, instance stays null and the next call tries again.
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new AsyncIOManager();
            }

            mgr = instance;
        }

        return mgr;
    }

    /**
     * Checks to see if the AsyncIOManager will be functional.
     */
    public static boolean isAvailable()
    {
        try {
            // Creates the singleton as a side effect; false only when construction throws
            // IOException.
            return getInstance() != null;
        } catch (IOException iox) {
            return false;
        }
    }

    private void doDump()
    {
        // Cleared first, so a dump() request arriving during this dump triggers another one.
        dump = false;

        Debug.message(this, "doDump", selector.keys().size() + " keys:");

        Iterator i = selector.keys().iterator();

        while (i.hasNext()) {
            SelectionKey k = (SelectionKey)i.next();
            AsyncIOState state = (AsyncIOState)k.attachment();

            if (!k.isValid()) {
                Debug.message(this, "doDump", "    " +
                              System.identityHashCode(state) + " - " +
                              k.channel().getClass().getName() + ": invalid");
            } else {
                Debug.message(this, "doDump", "    " +
                              System.identityHashCode(state) + " - " +
                              k.channel().getClass().getName() + ": interest=" +
                              k.interestOps() + ", ready=" + k.readyOps());
            }
        }

        Debug.message(this, "doDump", "Stats: a=" + nAccept + ",c=" + nConnect + ",r=" +
            nRead + ",w=" + nWrite);
    }
}
