package com.solrelio.mcs.common;

import java.util.ArrayDeque;

/**
 * Stand-in for the com.solrelio.mcs library: a pool of equal-sized byte buffers. A request larger than
 * the pool's size, or one made when the pool is empty, gets a new array; only pool-sized buffers go back.
 */
public class MemoryPool {

	public static final int BufferSizeBig = 64 * 1024;

	private static final ArrayDeque<byte[]> s_free = new ArrayDeque<byte[]>();
	private static int s_bufferSize = 0;

	public static synchronized boolean isInitialized() {
		return s_bufferSize > 0;
	}

	public static synchronized void init(int bufferSize, int count) throws MCSException {
		if (bufferSize <= 0) {
			throw new MCSException("Bad buffer size " + bufferSize);
		}
		s_bufferSize = bufferSize;
		s_free.clear();
		for (int i = 0; i < count; i++) {
			s_free.push(new byte[bufferSize]);
		}
	}

	public static synchronized byte[] getMem(int size, String tag) {
		if (size <= s_bufferSize && !s_free.isEmpty()) {
			return s_free.pop();
		}
		return new byte[Math.max(size, s_bufferSize)];
	}

	public static synchronized void freeMem(byte[] buffer, String tag) {
		if (buffer != null && buffer.length == s_bufferSize) {
			s_free.push(buffer);
		}
	}
}
