/*
 * Wraps a socket's two streams in the keyed XOR streams and checks a fixed signature at the start
 * of each direction. Both ends derive the same 16-byte key from the shared password. The sending
 * side writes the signature first, and the receiving side reads and compares it before returning,
 * so a mismatched password fails the connection with an IOException.
 */
package com.valsano.ppr.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * StreamCrypto is used for data encryption of the PPR protocol.
 * Currently data encrypted by trivial XOR cipher.
 *
 */
public class StreamCrypto {
    private static final byte[] signature = "Bltfkmysq_Gekmn".getBytes();

    public static InputStream wrapInput(InputStream in, String password) throws IOException {
        try {
            InputStream wrappedStream = new XorInputStream(in, deriveKey(password));
            byte[] checkSignature = new byte[signature.length];
            new DataInputStream(wrappedStream).readFully(checkSignature);

            if (!Arrays.equals(checkSignature, signature)) {
                throw new IOException("Invalid signature!");
            }

            return wrappedStream;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public static OutputStream wrapOutput(OutputStream out, String password) throws IOException {
        try {
            OutputStream wrappedStream = new XorOutputStream(out, deriveKey(password));
            wrappedStream.write(signature);
            wrappedStream.flush();

            return wrappedStream;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static byte[] deriveKey(String password) throws NoSuchAlgorithmException {
        // SHA-1 yields 20 bytes and only the first 16 are kept. getBytes() uses the platform
        // default charset, so both ends need the same one for non-ASCII passwords.
        byte[] key = MessageDigest.getInstance("SHA1").digest(password.getBytes());
        byte[] reducedKey = new byte[16];
        System.arraycopy(key, 0, reducedKey, 0, reducedKey.length);
        return reducedKey;
    }
}
