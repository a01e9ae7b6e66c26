/*
 * Answers UDP discovery requests so that clients on the local network can find this server and
 * learn its persistent identifier. start() creates a single instance, whose constructor loads or
 * creates the UUID in shared preferences, and hands that instance to the caller's executor. There,
 * run() loops on port 18888, receiving datagrams and replying to the sender's address and port.
 * stop() only sets the volatile stopped flag and drops the singleton; the loop notices within
 * about one second because receive() times out. PprServer reads the same UUID through getUuid()
 * and uses it as the stream-encryption password.
 */
package com.valsano.ppr.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * DiscoveryServer implements discovery service for the PPR server.
 * The service is implemented in a separate thread.
 *
 * <p>It's listen UDP packets on the port 18888.
 * When service receives request in format:
 *     DISCOVER_PPSERVER_REQUEST
 *
 * <p>It reply with format:
 *     DISCOVER_PPSERVER_RESPONSE:NAME="phone_name";UUID="ppr_uuid";VER="protocol_version"
 *
 * <p>where:
 *     NAME - mobile phone name
 *     UUID - ID of PPR server application
 *     VER - version of PPR protocol.
 *
 */

class DiscoveryServer implements Runnable {
    private static final String tag = "c";
    /**
     * Cleared by stop(), so a later start() builds and runs a fresh instance.
     */
    private static DiscoveryServer instance;

    private String uuid;

    private DatagramSocket socket = null;
    private volatile boolean stopped = false;

    private DiscoveryServer(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.belrivio.ppremote.server_data", Context.MODE_PRIVATE);

        // The UUID is reused across restarts, so clients that saw it earlier still recognise the
        // server, and the password PprServer derives from it stays the same.
        uuid = prefs.getString("UUID", null);

        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // apply() writes in the background; the in-memory value is used right away either way.
            prefs.edit().putString("UUID", uuid).apply();
        }
    }

    public static DiscoveryServer start(Context context, Executor executor) {
        // the server is created only once, so we have a singleton
        if (instance == null) {
            instance = new DiscoveryServer(context);
            // The loop runs on the caller's executor; when started from PprServer, that is the
            // client pool.
            executor.execute(instance);
        }

        return instance;
    }

    public static void stop() {
        if (instance == null) {
            return;
        }

        // The running loop checks this flag between receives and closes its own socket on the way
        // out.
        instance.stopped = true;
        instance = null;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public void run() {
        // receive() cuts longer datagrams to this many bytes.
        final int MAX_DISCOVERY_PACKET_LEN = 128;
        byte[] buffer = new byte[MAX_DISCOVERY_PACKET_LEN];
        String requestPattern = "DISCOVER_PPSERVER_REQUEST";
        String responseHeader = "DISCOVER_PPSERVER_RESPONSE:";
        int protocolVersion = 4;

        String name = Build.MODEL;  // use device model as a name

        final int MAX_NAME_LEN = 64;
        if (name.length() > MAX_NAME_LEN) {
            name = name.substring(0, MAX_NAME_LEN);
        }

        // '=' and '"' delimit fields in the reply, so they are replaced; a model reported as A"B=C
        // is sent as NAME="A'B-C".
        name = name.replaceAll("=", "-").replaceAll("\"", "'");

        Log.d(tag, "PPR: DiscoveryServer THREAD STARTED.");

        while (!Thread.currentThread().isInterrupted() && !stopped) {
            try {
                if (socket == null) {
                    // The socket is bound on all interfaces with broadcast enabled. The one-second
                    // timeout makes receive() return regularly so the stopped flag is rechecked.
                    socket = new DatagramSocket(18888, InetAddress.getByName("0.0.0.0"));
                    socket.setBroadcast(true);
                    socket.setSoTimeout(1000);
                }

                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);

                Log.d(tag, "PPR: Discovery request received from: " + packet.getAddress().getHostAddress());

                // trim() lets a request padded with whitespace or a trailing newline still match
                // the pattern.
                String request = new String(packet.getData(), 0, packet.getLength(), "UTF-8").trim();

                if (request.equals(requestPattern)) {
                    // The capacity is only the initial size. Example reply:
                    // DISCOVER_PPSERVER_RESPONSE:NAME="Model-1";UUID="<the stored uuid>";VER="4";
                    String replyMessage = new StringBuilder(MAX_DISCOVERY_PACKET_LEN)
                            .append(responseHeader)
                            .append("NAME=").append('"').append(name).append('"').append(';')
                            .append("UUID=").append('"').append(uuid).append('"').append(';')
                            .append("VER=").append('"').append(protocolVersion).append('"').append(';')
                            .toString();

                    byte[] replyData = replyMessage.getBytes("UTF-8");

                    // The reply goes unicast to the source address and port of the request.
                    packet = new DatagramPacket(replyData, replyData.length,
                            packet.getAddress(), packet.getPort());

                    socket.send(packet);

                    Log.d(tag, "PPR: Discovery reply sent to: " + packet.getAddress().getHostAddress());
                }
            } catch (SocketException e) {
                // A socket error such as a failed bind leaves socket untouched (still null after a
                // failed constructor). The two-second pause keeps a busy port from being retried
                // in a tight loop.
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ie) { /* ignore */ }

                Log.d(tag, e.toString());
            } catch (InterruptedIOException e) {
                // socket timed out
            } catch (IOException e) {
                // Any other I/O error discards the socket, so the next pass binds a new one.
                if (socket != null) {
                    socket.close();
                }

                socket = null;

                Log.d(tag, e.toString());
            }
        }

        // Closing on exit frees port 18888 for a later start().
        if (socket != null) {
            socket.close();
            socket = null;
        }

        Log.d(tag, "PPR: DiscoveryServer THREAD STOPPED.");
    }
}
