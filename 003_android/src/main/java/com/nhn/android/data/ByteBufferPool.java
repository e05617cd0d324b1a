package com.nhn.android.data;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Keeps a fixed set of equal-sized ByteBuffers cut from one direct allocation. acquire blocks
 * until a buffer is free, and release returns a buffer and wakes one waiting thread.
 */
public class ByteBufferPool {
    private int poolSize = 5;
    private int bufferSize = 8192;
    private final ArrayList<ByteBuffer> buffers;

    public ByteBufferPool(int poolSize, int bufferSize) {
        this.poolSize = poolSize;
        this.bufferSize = bufferSize;
        buffers = new ArrayList<ByteBuffer>();

        allocateBuffers();
    }

    // one direct buffer split into poolSize slices of bufferSize bytes
    private void allocateBuffers() {
        // The whole pool is a single int-sized allocation, so 5 buffers of 8192 bytes take 40960
        // bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect(poolSize * bufferSize);
        int position = 0;
        int limit = 0;

        for (int i = 0; i < poolSize; i++) {
            limit = position + bufferSize;
            buffer.limit(limit);
            // Each slice shares memory with the backing buffer and covers the window from position
            // to limit. With 8192-byte buffers, slice 1 covers bytes 8192 to 16383.
            buffers.add(buffer.slice());

            position = limit;
            buffer.position(position);
        }
    }

    public ByteBuffer acquire() {
        synchronized (buffers) {
            while (buffers.size() == 0) {
                try {
                    buffers.wait();
                } catch (InterruptedException e) {
                    Log.e("BufferPool", "poolArray can't wait~");
                    // An interrupted wait returns null instead of a buffer, so callers must check
                    // for null.
                    return null;
                }
            }

            ByteBuffer obj = buffers.remove(0);
            // clear resets position and limit from the previous use but does not zero the
            // contents.
            obj.clear();

            return obj;
        }
    }

    public void release(ByteBuffer buffer) {
        synchronized (buffers) {
            buffers.add(buffer);
            buffers.notify();
        }
    }

}
