/*
 * Hands out equal-sized direct ByteBuffer slices carved from one preallocated block; acquire
 * blocks until a slice is free and release returns one and wakes a single waiter.
 */
package com.nhn.android.maps.opt;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class BufferPool {
	private final ArrayList<ByteBuffer> pool;
	private int poolSize = 5;
	private int bufferSize = 8192; //use default 8K

	public BufferPool(int poolSize, int bufferSize) {
		this.poolSize = poolSize;
		this.bufferSize = bufferSize;
		
		pool = new ArrayList<ByteBuffer>();
		allocateBuffers();
	}
	
	private void allocateBuffers() {
		// One allocation backs every slice, e.g. 5 × 8192 gives a 40960-byte block cut into five
		// 8192-byte views that share its memory.
		ByteBuffer out = ByteBuffer.allocateDirect(poolSize * bufferSize);
		int index = 0;
		for (int i = 0; i < poolSize; i++) {
			index += bufferSize;
			out.limit(index);
			pool.add(out.slice());
			out.position(index);
		}
	}
	
	public ByteBuffer acquire() {
		synchronized (pool) {
			while (pool.size() == 0) {
				try {
					pool.wait();
				} catch (InterruptedException e) {
					Log.e("BufferPool", "poolArray can't wait~");
					// An interrupted wait yields null instead of a buffer, so callers must check.
					return null;
				}
			}

			ByteBuffer byteBuffer = pool.remove(0);
			byteBuffer.clear();
			return byteBuffer;
		}
	}
	
	public void release(ByteBuffer buf) {
		synchronized (pool) {
			pool.add(buf);
			pool.notify();
		}
	}
}
