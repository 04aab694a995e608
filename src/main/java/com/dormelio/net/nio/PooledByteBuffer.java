/*
 * Hands out reusable 2048-byte direct buffers from an ObjectPool; SelectorAsyncEndpoint clamps
 * each read or write to that capacity.
 */
package com.dormelio.net.nio;

import com.dormelio.util.ObjectPool;
import com.dormelio.util.PooledObject;

import java.nio.ByteBuffer;

/**
 * Pooled byte buffer.
 * <p>
 */
public class PooledByteBuffer extends PooledObject
{
    private static final int BUFFER_SIZE = 2048;
    private static ObjectPool pool = ObjectPool.getInstance(PooledByteBuffer.class);
    private ByteBuffer buffer = ByteBuffer.allocateDirect(BUFFER_SIZE);

    public void poCleanup()
    {
        // clear() resets position and limit so the next user sees the full capacity.
        buffer.clear();
    }

    public ByteBuffer getBuffer()
    {
        return buffer;
    }

    public static PooledByteBuffer getInstance()
    {
        return (PooledByteBuffer)pool.alloc();
    }
}
