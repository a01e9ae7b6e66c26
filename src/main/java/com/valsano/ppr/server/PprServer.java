/*
 * Runs the TCP side of the PPR protocol on port 18889, using one seven-thread pool for its accept
 * loop, the discovery loop (when start() creates it) and one ClientConnection per connected
 * client. Each connection wraps its socket in StreamCrypto streams keyed by the discovery UUID,
 * parses JSON requests and passes them to RequestHandler together with that client's JsonWriter.
 * Answers come back through the send*Response methods, which queue ResponseTask objects onto a
 * single HandlerThread, so response writes happen on that thread one at a time. stop() shuts
 * things down in order: discovery, the listening socket, the response thread, the request handler,
 * then each open client.
 */
package com.valsano.ppr.server;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * PprServer implements the server part of the PPR protocol.
 *
 *
 */
public class PprServer implements Runnable {
    private static final String tag = "e";
    /**
     * Set by start() and cleared by stop(); getInstance() returns null between the two.
     */
    private static PprServer instance;

    private volatile boolean stopped = false;
    private ServerSocket serverSocket = null;
    /**
     * Ordered oldest first and guarded by this object's monitor, which addClient, removeClient and
     * the loop in stop() all take.
     */
    private LinkedList<ClientConnection> clientConnections = new LinkedList<>();

    private ThreadPoolExecutor clientServicePool;
    private RequestHandler requestHandler;

    private DiscoveryServer discoveryServer;
    private HandlerThread txThread;
    /**
     * Set to null in stop(); the send*Response methods check it, so calls after shutdown are
     * dropped.
     */
    private Handler txHandler;

    private PprServer(final Context context, final ThreadPoolExecutor executor,
                      Looper deliveryLooper, AppData appData) {
        clientServicePool = executor;
        // The discovery loop shares this pool and takes one of its seven threads when this call
        // creates it.
        discoveryServer = DiscoveryServer.start(context, executor);
        requestHandler = new RequestHandler(deliveryLooper, appData);

        txThread = new HandlerThread("PprServer.TxThread");
        txThread.start();

// Response processor
        txHandler = new Handler(txThread.getLooper()) {
            // Runs on txThread. Exceptions are logged rather than thrown, so one failed send does
            // not end the response thread.
            @Override
            public void handleMessage(Message msg) {
                try {
                    ((ResponseTask)msg.obj).send();
                } catch (IOException | IllegalStateException e) {
                    Log.e(tag, e.toString());
                }
            }
        };
    }

    public static PprServer start(Context context, Looper deliveryLooper, AppData appData) {
        // the server is created only once, so we have a singleton
        if (instance == null) {
            // Core and maximum sizes are both seven and the queue is unbounded, so the pool never
            // grows past seven threads and extra tasks wait in the queue. The server's own accept
            // loop is submitted next and holds one thread for its whole life.
            ThreadPoolExecutor pool = new ThreadPoolExecutor(7, 7, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
            instance = new PprServer(context, pool, deliveryLooper, appData);
            pool.execute(instance);
        }

        return instance;
    }

    /**
     * Static and synchronized on the class, so concurrent calls run one after another; the second
     * finds instance null and returns after the no-op discovery stop.
     */
    public static synchronized void stop() {
        DiscoveryServer.stop();

        if (instance == null) {
            return;
        }

        instance.stopped = true;

        if (instance.serverSocket != null) {
            try {
                // Closing the listening socket makes the blocked accept() throw; run() then sees
                // stopped and leaves its loop.
                instance.serverSocket.close();
            } catch (IOException e) { /* ignore */ }
        }

        if (instance.txThread != null) {
            // quit() ends the looper without delivering pending responses. Clearing the handler
            // next makes later send*Response calls return early.
            instance.txThread.quit();
            instance.txThread = null;
        }

        if (instance.txHandler != null) {
            instance.txHandler.removeCallbacksAndMessages(null);
            instance.txHandler = null;
        }

        if (instance.requestHandler != null) {
            instance.requestHandler.stop();
        }

        // The lock is held while iterating, so a client thread finishing at the same moment blocks
        // in removeClient instead of changing the list mid-loop. Each client's stop() closes its
        // socket, which ends its blocked read.
        synchronized (instance) {
            for (ClientConnection client: instance.clientConnections) {
                client.stop();
            }
        }

        instance = null;
    }

    /**
     * The active count covers every running pool task, not just clients. Example: accept loop +
     * discovery loop + five clients = seven active, so a sixth client stops the oldest one and
     * then waits in the queue until that thread frees. The evicted client's own run() later calls
     * removeClient, which finds nothing to remove.
     */
    private synchronized void addClient(ClientConnection client) {
        if (!clientConnections.contains(client)) {
            // Check if maximum possible active clients connections are exceeded.
            // If so, close first (oldest) client connection and add one more connection.
            if (clientServicePool.getActiveCount() >= 7) {
                clientConnections.removeFirst().stop();
            }

            clientConnections.add(client);

            Log.d(tag, "PPR: addClientConnection: num=" + clientConnections.size());
        } else {
            Log.e(tag, "PPR: attempt to add duplicated client connection!");
        }
    }

    public static PprServer getInstance() {
        return instance;
    }

    private synchronized void removeClient(ClientConnection client) {
        Log.d(tag, "PPR: removeClientConnection");
        clientConnections.remove(client);
    }

    /**
     * The data is wrapped in a ResponseTask and posted to txThread; the caller returns at once,
     * and the icon file is read later on that thread. Messages are handled in posting order, so
     * responses to one client leave in the order they were posted.
     */
    public synchronized void sendIconResponse(JsonWriter ppr, int itemId, File iconFile) {
        if (txHandler == null) {
            return;
        }

        Message msg = txHandler.obtainMessage(0, new IconResponse(ppr, itemId, iconFile));
        msg.sendToTarget();
    }

    /**
     * The list reference is stored as is and read only when txThread writes it, so changes made
     * after this call show up in the response.
     */
    public synchronized void sendEpgResponse(JsonWriter ppr, int itemId, List<AppData.EpgItem> epgItems) {
        if (txHandler == null) {
            return;
        }

        Message msg = txHandler.obtainMessage(0, new EpgResponse(ppr, itemId, epgItems));
        msg.sendToTarget();
    }

    /**
     * The checksum is always echoed; a null or empty playlist produces a response carrying only
     * the checksum.
     */
    public synchronized void sendPlaylistResponse(JsonWriter ppr, List<AppData.PlaylistItem> playlist, int checksum) {
        if (txHandler == null) {
            return;
        }

        Message msg = txHandler.obtainMessage(0, new PlaylistResponse(ppr, playlist, checksum));
        msg.sendToTarget();
    }

    /**
     * As with the playlist, a null or empty list yields a response with only the checksum.
     */
    public synchronized void sendFavoritesResponse(JsonWriter ppr, List<AppData.FavoriteItem> favorites, int checksum) {
        if (txHandler == null) {
            return;
        }

        Message msg = txHandler.obtainMessage(0, new FavoritesResponse(ppr, favorites, checksum));
        msg.sendToTarget();
    }

    @Override
    public void run() {
        // Discovery advertises no port, so clients reach this fixed one.
        final int listenPort = 18889;
        Log.d(tag, "PPR server THREAD STARTED and is listening on port " + listenPort);

        while (!Thread.currentThread().isInterrupted() && !stopped) {
            Socket clientSocket = null;
            try {
                // Recreated after any accept or bind failure, because the catch block closes and
                // clears it.
                if (serverSocket == null) {
                    serverSocket = new ServerSocket(listenPort);
                }

                clientSocket = serverSocket.accept();
                // Keep-alive lets the OS notice peers that vanished without closing the
                // connection.
                clientSocket.setKeepAlive(true);
                ClientConnection client = new ClientConnection(clientSocket);

                // Registered before it is queued, so stop() can reach the client even while it
                // still waits for a free thread.
                addClient(client);
                clientServicePool.execute(client);
            } catch (IOException e) {
                // Any failure, including the close done by stop(), drops both sockets. If the
                // server was not stopped, the loop binds again at once.
                if (clientSocket != null) {
                    try {
                        clientSocket.close();
                    } catch (IOException ce) { /* ignore */ }
                }

                if (serverSocket != null) {
                    try {
                        serverSocket.close();
                    } catch (IOException se) { /* ignore */ }
                }

                serverSocket = null;
                Log.d(tag, e.toString() + "| mStopped = " + stopped);
            }
        }

        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) { /* ignore */ }
        }

        Log.d(tag, "PPR server THREAD STOPPED");
    }

    /**
     * Runs within a thread executor to service client connection
     *
     */
    private class ClientConnection implements Runnable {
        /**
         * Per-connection flag, separate from the server-wide stopped field it hides; set only by
         * stop().
         */
        private volatile boolean stopped = false;
        private Socket socket;

        public ClientConnection(Socket socket) {
            this.socket = socket;
        }

        /**
         * Consumes exactly this request's value object and skips unknown members, so afterwards
         * the reader sits at the next request name. A missing checksum is passed on as 0.
         */
        private void handlePlaylistRequest(JsonReader mppr, JsonWriter ppr) throws IOException {
            Log.d(tag, "PPR: process ppr_playlist_req");
            int checksum = 0;

            mppr.beginObject();

            while (mppr.hasNext()) {
                String objName = mppr.nextName();

                if (objName.equals("checksum")) {
                    checksum = mppr.nextInt();
                } else {
                    mppr.skipValue();
                }
            }

            mppr.endObject();

            requestHandler.onPlaylistRequest(ppr, checksum);
        }

        /**
         * Parsed the same way as the playlist request; a missing checksum is passed on as 0.
         */
        private void handleFavoritesRequest(JsonReader mppr, JsonWriter ppr) throws IOException {
            Log.d(tag, "PPR: process ppr_favorites_req");
            int checksum = 0;

            mppr.beginObject();

            while (mppr.hasNext()) {
                String objName = mppr.nextName();

                if (objName.equals("checksum")) {
                    checksum = mppr.nextInt();
                } else {
                    mppr.skipValue();
                }
            }

            mppr.endObject();

            requestHandler.onFavoritesRequest(ppr, checksum);
        }

        /**
         * -1 marks each field the client left out, so RequestHandler can tell absent values from
         * zero.
         */
        private void handlePlayRequest(JsonReader mppr, JsonWriter ppr) throws IOException {
            Log.d(tag, "PPR: process ppr_play_req");
            int itemId = -1;
            long start = -1;    // value -1 means "value is not present in message"
            long stop = -1;
            long playPos = -1;
            int checksum = -1;

            mppr.beginObject();

            while (mppr.hasNext()) {
                String objName = mppr.nextName();

                switch (objName) {
                case "item_id":
                    itemId = mppr.nextInt();
                    break;
                case "start":
                    start = mppr.nextLong();
                    break;
                case "stop":
                    stop = mppr.nextLong();
                    break;
                case "play_pos":
                    playPos = mppr.nextLong();
                    break;
                case "checksum":
                    checksum = mppr.nextInt();
                    break;
                default:
                    mppr.skipValue();
                    break;
                }
            }

            mppr.endObject();

            requestHandler.onPlayRequest(ppr, itemId, start, stop, playPos, checksum);
        }

        private void handleButtonClick(JsonReader mppr, JsonWriter ppr) throws IOException {
            Log.d(tag, "PPR: process ppr_btn_click_req");
            String btnName = null;

            mppr.beginObject();

            while (mppr.hasNext()) {
                String objName = mppr.nextName();

                if (objName.equals("btn_code")) {
                    btnName = mppr.nextString();
                } else {
                    mppr.skipValue();
                }
            }

            mppr.endObject();

            // A request without btn_code is read and dropped with no answer.
            if (btnName != null) {
                requestHandler.onButtonClick(ppr, btnName);
            }
        }

        /**
         * Missing depth and time_now default to 0; a missing or negative item_id drops the
         * request.
         */
        private void handleEpgRequest(JsonReader mppr, JsonWriter ppr) throws IOException {
            Log.d(tag, "PPR: process ppr_epg_req");
            int itemId = -1;
            int depth = 0;
            long timeNow = 0;

            mppr.beginObject();

            while (mppr.hasNext()) {
                String objName = mppr.nextName();

                if (objName.equals("item_id")) {
                    itemId = mppr.nextInt();
                } else if (objName.equals("depth")) {
                    depth = mppr.nextInt();
                } else if (objName.equals("time_now")) {
                    timeNow = mppr.nextLong();
                } else {
                    mppr.skipValue();
                }
            }

            mppr.endObject();

            if (itemId >= 0) {
                requestHandler.onEpgRequest(ppr, itemId, depth, timeNow);
            }
        }

        private void handleIconRequest(JsonReader mppr, JsonWriter ppr) throws IOException {
            Log.d(tag, "PPR: process ppr_icon_req");
            int itemId = -1;
            String iconId = null;

            mppr.beginObject();

            while (mppr.hasNext()) {
                String objName = mppr.nextName();

                if (objName.equals("item_id")) {
                    itemId = mppr.nextInt();
                } else if (objName.equals("icon_id")) {
                    iconId = mppr.nextString();
                } else {
                    mppr.skipValue();
                }
            }

            mppr.endObject();

            // Both item_id and icon_id are required; otherwise nothing is sent back.
            if ((itemId >= 0) && (iconId != null)) {
                requestHandler.onIconRequest(ppr, itemId, iconId);
            }
        }

        /**
         * Synchronized with the setup block in run(): stopping before setup makes run() abort, and
         * stopping after it closes the socket so the blocked reader throws.
         */
        public synchronized void stop() {
            Log.d(tag, "ClientConnection.stop()");
            stopped = true;

            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) { /* ignore */ }
            }
        }

        @Override
        public void run() {
            Log.d(tag, "PPR: New client THREAD STARTED");

            try {
                JsonReader clientReader;
                JsonWriter clientWriter;

                synchronized (this) {
                    if (stopped) {
                        throw new IOException("ClientConnected was interrupted");
                    }

                    // The password is the discovery UUID, so both ends derive the same key only if
                    // the client learned that UUID.
                    String password = discoveryServer.getUuid();

                    // wrapInput blocks until the client's signature bytes arrive and throws if
                    // they do not match, which ends this connection.
                    clientReader = new JsonReader(new InputStreamReader(
                            StreamCrypto.wrapInput(socket.getInputStream(), password), "UTF-8"));
                    clientWriter = new JsonWriter(new OutputStreamWriter(
                            StreamCrypto.wrapOutput(socket.getOutputStream(), password), "UTF-8"));
                }

                // open the top-level object of the response stream
                clientWriter.beginObject();

                // Each response from txThread adds a named member to the object opened above, so
                // that object must be open before any request is handled.
                while (!Thread.currentThread().isInterrupted() && !stopped) {
                    // wait for a message from client
                    clientReader.beginObject();

                    // Each member name selects a handler that reads its value; unknown requests
                    // are skipped whole.
                    while (clientReader.hasNext()) {
                        String objName = clientReader.nextName();
                        Log.d(tag, "PPR: request:" + objName);

                        if (objName.equals("ppr_playlist_req")) {
                            handlePlaylistRequest(clientReader, clientWriter);
                        } else if (objName.equals("ppr_favorites_req")) {
                            handleFavoritesRequest(clientReader, clientWriter);
                        } else if (objName.equals("ppr_play_req")) {
                            handlePlayRequest(clientReader, clientWriter);
                        } else if (objName.equals("ppr_btn_click_req")) {
                            handleButtonClick(clientReader, clientWriter);
                        } else if (objName.equals("ppr_epg_req")) {
                            handleEpgRequest(clientReader, clientWriter);
                        } else if (objName.equals("ppr_icon_req")) {
                            handleIconRequest(clientReader, clientWriter);
                        } else {
                            clientReader.skipValue();
                        }
                    }

                    clientReader.endObject();
                }

                // Reached only when the loop ends through the stopped flag or an interrupt, not
                // after an exception.
                clientWriter.endObject();
            } catch (IOException | IllegalStateException e) {
                // Malformed JSON, a bad signature or a closed socket all end the connection here.
                Log.d(tag, e.toString());
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                        socket = null;
                    } catch (IOException e) { /* ignore */ }
                }

                Log.d(tag, "PPR: PprClient THREAD STOPPED");
                // removeClient runs last, so the list no longer holds a connection whose socket is
                // closed.
                removeClient(this);
            }
        }
    }

    /**
     * Written on txThread and produces a member like
     * "ppr_playlist_resp":{"checksum":7,"playlist":[{"id":...}]} inside the client's outer object.
     * Items whose isValid() is false are left out, so the array can be empty even when the list is
     * not.
     */
    private class PlaylistResponse extends ResponseTask {
        private List<AppData.PlaylistItem> playlist;
        private int checksum;

        PlaylistResponse(JsonWriter ppr, List<AppData.PlaylistItem> playlist, int checksum) {
            super(ppr);
            this.playlist = playlist;
            this.checksum = checksum;
        }

        @Override
        public void write(JsonWriter ppr) throws IOException {
            Log.d(tag, "PPR: ppr_playlist_resp");
            ppr.name("ppr_playlist_resp");
            ppr.beginObject();
            ppr.name("checksum").value(checksum);

            if (playlist != null && playlist.size() > 0) {
                ppr.name("playlist");
                ppr.beginArray();

                for (AppData.PlaylistItem item : playlist) {
                    if (!item.isValid()) {
                        Log.d(tag, "ppr_playlist_resp: skip invalid item.");
                        continue;
                    }

                    ppr.beginObject();
                    ppr.name("id").value(item.id);
                    ppr.name("title").value(item.title);
                    ppr.name("pl_id").value(item.playlistId);
                    ppr.name("grp_name").value(item.groupName);
                    ppr.name("url_hash").value(item.urlHash);
                    ppr.name("played_num").value(item.playedNum);
                    ppr.name("icon_id").value(item.iconId);
                    ppr.endObject();
                }

                ppr.endArray();
            }

            ppr.endObject();
            // flush pushes the text through the encrypting stream to the socket, so the client
            // gets the response now rather than when a buffer fills.
            ppr.flush();
        }
    }

    /**
     * Each favorite carries only its title and pl_id; the checksum is always written.
     */
    private class FavoritesResponse extends ResponseTask {
        private List<AppData.FavoriteItem> favorites;
        private int checksum;

        FavoritesResponse(JsonWriter ppr, List<AppData.FavoriteItem> favorites, int checksum) {
            super(ppr);
            this.favorites = favorites;
            this.checksum = checksum;
        }

        @Override
        public void write(JsonWriter ppr) throws IOException {
            Log.d(tag, "PPR: ppr_favorites_resp");
            ppr.name("ppr_favorites_resp");
            ppr.beginObject();
            ppr.name("checksum").value(checksum);

            if (favorites != null && favorites.size() > 0) {
                ppr.name("favorites");
                ppr.beginArray();

                for (AppData.FavoriteItem item : favorites) {
                    if (!item.isValid()) {
                        Log.d(tag, "ppr_favorites_resp: skip invalid item.");
                        continue;
                    }

                    ppr.beginObject();
                    ppr.name("title").value(item.title);
                    ppr.name("pl_id").value(item.playlistId);
                    ppr.endObject();
                }

                ppr.endArray();
            }

            ppr.endObject();
            ppr.flush();
        }
    }

    /**
     * item_id is always written, so the client can match the answer to its request even when no
     * programme data follows.
     */
    private class EpgResponse extends ResponseTask {
        private int itemId;
        private List<AppData.EpgItem> epgItems;

        EpgResponse(JsonWriter ppr, int itemId, List<AppData.EpgItem> epgItems) {
            super(ppr);
            this.itemId = itemId;
            this.epgItems = epgItems;
        }

        @Override
        public void write(JsonWriter ppr) throws IOException {
            Log.d(tag, "PPR: ppr_epg_resp");
            ppr.name("ppr_epg_resp");
            ppr.beginObject();

            ppr.name("item_id").value(itemId);

            if (epgItems != null && epgItems.size() > 0) {
                ppr.name("epg");
                ppr.beginArray();

                for (AppData.EpgItem epgItem : epgItems) {
                    if (!epgItem.isValid()) {
                        Log.d(tag, "ppr_epg_resp: skip invalid item.");
                        continue;
                    }

                    ppr.beginObject();
                    ppr.name("title").value(epgItem.title);
                    ppr.name("category").value(epgItem.category);
                    ppr.name("descr").value(epgItem.description);
                    ppr.name("start").value(epgItem.start);
                    ppr.name("stop").value(epgItem.stop);
                    ppr.endObject();
                }

                ppr.endArray();
            }

            ppr.endObject();
            ppr.flush();
        }
    }

    private class IconResponse extends ResponseTask {
        private int itemId;
        private File iconFile;

        IconResponse(JsonWriter ppr, int itemId, File iconFile) {
            super(ppr);
            this.itemId = itemId;
            this.iconFile = iconFile;
        }

        @Override
        public void write(JsonWriter ppr) throws IOException {
            // The whole file is read into memory. An unset file, or one that fails to open or has
            // an unusable size, still yields a response holding only item_id.
            Log.d(tag, "PPR: ppr_icon_resp");
            byte[] iconData = null;

            try {
                if (iconFile != null) {
                    RandomAccessFile raf = new RandomAccessFile(iconFile, "r");

                    int iconSize = (int) raf.length();

                    // The int cast is compared with the long length: a 3 GiB file (3221225472
                    // bytes) casts to -1073741824 and is rejected, and an empty file is rejected
                    // as well.
                    if ((iconSize == raf.length()) && (iconSize > 0)) {
                        iconData = new byte[iconSize];

                        try {
                            raf.readFully(iconData);
                            raf.close();
                        } catch (IOException e) { /* ignore */ }
                    } else {
                        raf.close();
                        throw new IOException("Icon file is too long or empty.");
                    }
                }
            } catch (IOException e) { /* ignore */ }

            ppr.name("ppr_icon_resp");
            ppr.beginObject();
            ppr.name("item_id").value(itemId);

            if (iconData != null && iconData.length > 0) {
                // Base64 turns the binary icon into a JSON string; the DEFAULT flag wraps lines,
                // and JsonWriter escapes those newlines inside the string.
                ppr.name("icon_data").value(Base64.encodeToString(iconData, Base64.DEFAULT));
            }

            ppr.endObject();
            ppr.flush();
        }
    }
}
