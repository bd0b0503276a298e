/*
 * Wraps a direct NIO buffer with the usual clear, flip, remaining and get calls, and a put that
 * swaps in a larger direct buffer when the bytes do not fit.
 */
package calnovan.utils;

import java.nio.ByteBuffer;

/**
 * A byte buffer that grows when a put does not fit.
 */
public class ExByteBuffer {
    private ByteBuffer buf;

    private ExByteBuffer(ByteBuffer buf) {
        this.buf = buf;
    }

    public static ExByteBuffer allocateDirect(int capacity) {
        return new ExByteBuffer(ByteBuffer.allocateDirect(capacity));
    }

    public void clear() {
        buf.clear();
    }

    public void flip() {
        buf.flip();
    }

    public int remaining() {
        return buf.remaining();
    }

    public void get(byte[] dst) {
        buf.get(dst);
    }

    public void put(byte[] src) {
        if (buf.remaining() < src.length) {
            // The new capacity is double the old or just enough, whichever is larger: capacity 16
            // with 10 bytes used and 20 more to put gives max(32, 30) = 32; flipping and copying
            // keeps the bytes already written.
            ByteBuffer bigger = ByteBuffer.allocateDirect(Math.max(buf.capacity() * 2, buf.position() + src.length));
            buf.flip();
            bigger.put(buf);
            buf = bigger;
        }
        buf.put(src);
    }
}
