package com.valsano.ppr.server;

import android.util.JsonWriter;

import java.io.IOException;

/**
 * One response to a client, written on PprServer's TX thread into the client's open top-level
 * JSON object.
 */
abstract class ResponseTask {
    private final JsonWriter ppr;

    ResponseTask(JsonWriter ppr) {
        this.ppr = ppr;
    }

    /** Responses to one client are written whole, one after the other. */
    void send() throws IOException {
        // Locks on the client's writer, so two responses to one client never interleave in its
        // JSON object, while other clients' writers stay free.
        synchronized (ppr) {
            write(ppr);
        }
    }

    abstract void write(JsonWriter ppr) throws IOException;
}
