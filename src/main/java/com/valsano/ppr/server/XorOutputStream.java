/*
 * Encrypts a byte stream with the same keystream as XorInputStream; XOR at matching positions
 * restores the data. pos and state count every byte written, so the reader must start counting
 * from the same first byte. StreamCrypto creates one of these for each connection's output
 * direction.
 */
package com.valsano.ppr.server;

import java.io.IOException;
import java.io.OutputStream;

class XorOutputStream extends OutputStream {

    private OutputStream out;
    private byte[] key;
    private int pos;
    private int state;
    private byte buffer[] = null;

    XorOutputStream(OutputStream out, byte[] key) {
        this.out = out;
        this.key = key;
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
    public void close() throws IOException {
        out.close();
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void write(int b) throws IOException {
        // OutputStream.write(int) keeps only the low eight bits, so a negative xor result still
        // writes the right byte.
        out.write(xor(b));
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return;
        }

        if (buffer == null || buffer.length < len) {
            // The reused scratch array is grown to twice the length when a write is larger than
            // it, so the caller's array is never altered.
            buffer = new byte[len * 2];
        }

        for (int i = 0; i < len; ++i) {
            buffer[i] = (byte)xor(b[off + i]);
        }

        out.write(buffer, 0, len);
    }
}
