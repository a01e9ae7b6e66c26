/*
 * Decrypts a byte stream by XOR with a position-dependent keystream: byte n is combined with key[n
 * % key.length] and with a counter, taken modulo 251, that starts at key[0] + key[2] and rises by
 * one per byte. pos and state advance only as bytes are returned. The reader must therefore
 * consume exactly the bytes XorOutputStream produced, in order, for the two sides to stay aligned.
 */
package com.valsano.ppr.server;

import java.io.IOException;
import java.io.InputStream;

public class XorInputStream extends InputStream {
    private InputStream in;
    private byte[] key;
    private int pos;
    private int state;
    private byte buffer[] = null;

    XorInputStream(InputStream in, byte[] key) {
        this.in = in;
        this.key = key;
        // Key bytes are signed, so the start value ranges from -256 to 254, and a negative state
        // gives a negative remainder whose extra sign bits are dropped by the & 0xFF mask or the
        // byte cast. Example: key[0]=10 and key[2]=20 give 30, so byte 0 is XORed with key[0] and
        // 30, and byte 1 with key[1] and 31.
        state = key[0] + key[2];
        pos = 0;
    }

    private int xor(int x) {
        int res = x ^ key[pos % key.length] ^ (state % 251);
        ++pos;
        ++state;
        return res;
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    @Override
    public synchronized void mark(final int readlimit) {
        in.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return in.markSupported();
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        return b < 0 ? -1 : xor(b) & 0xFF;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }

        if (buffer == null || buffer.length < off + len) {
            // The scratch array is reused between calls and indexed from off, mirroring the
            // caller's array, so it is grown to off + 2*len.
            buffer = new byte[off + (len * 2)];
        }

        int readed = in.read(buffer, off, len);

        // -1 at end of stream and 0 are returned as they are, without advancing the keystream.
        if (readed > 0) {
            for (int i = 0; i < readed; ++i) {
                b[off + i] = (byte)xor(buffer[off + i]);
            }
        }

        return readed;

    }

    @Override
    public synchronized void reset() throws IOException {
        in.reset();
    }

}
